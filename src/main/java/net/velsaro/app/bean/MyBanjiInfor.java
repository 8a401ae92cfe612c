/*
 * Holds one class record (grade, class name, several counts, three teachers with matching "mb"
 * strings and a few extra values) and builds it from an XML stream. The static parse method walks
 * pull-parser events. A "banji" start tag creates the object, and the child tags after it fill its
 * fields through the setters. A "notice" tag attaches a Notice object, and the counter tags that
 * follow fill that Notice.
 */
package net.velsaro.app.bean;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import net.tortavia.app.AppException;
import net.velsaro.app.common.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 班级信息
 * 
 */
public class MyBanjiInfor extends Entity {

	/**
	 * Numeric fields stay 0 and String fields stay null until parse finds their tag.
	 */
	private int id;
	private String grade;
	private String classes;
	private int stu_count;
	private int chiyao_count;
	private int guanzhu_count;
	private int curr_count;
	private String curr_chuqing_date;
	private String xueqi_pic;

	private String teacher1;
	private String teacher2;
	private String teacher3;
	private String teacher1mb;
	private String teacher2mb;
	private String teacher3mb;
	/**
	 * Filled from the XML tag named "action", not "actionx".
	 */
	private String actionx;
	/**
	 * Despite the name this holds an int, converted from the "shengri_str" tag text.
	 */
	private int shengri_str;

	public int getid() {
		return id;
	}

	public void setid(int id) {
		this.id = id;
	}

	public String getgrade() {
		return grade;
	}

	public void setgrade(String grade) {
		this.grade = grade;
	}

	public String getclasses() {
		return classes;
	}

	public void setclasses(String classes) {
		this.classes = classes;
	}

	public void setstu_count(int stu_count) {
		this.stu_count = stu_count;
	}

	public int getstu_count() {
		return stu_count;
	}

	public int getchiyao_count() {
		return chiyao_count;
	}

	public void setchiyao_count(int chiyao_count) {
		this.chiyao_count = chiyao_count;
	}

	public int getguanzhu_count() {
		return guanzhu_count;
	}

	public void setguanzhu_count(int guanzhu_count) {
		this.guanzhu_count = guanzhu_count;
	}

	public int getcurr_count() {
		return curr_count;
	}

	public void setcurr_count(int curr_count) {
		this.curr_count = curr_count;
	}

	public String getcurr_chuqing_date() {
		return curr_chuqing_date;
	}

	public void setcurr_chuqing_date(String curr_chuqing_date) {
		this.curr_chuqing_date = curr_chuqing_date;
	}

	public String getxueqi_pic() {
		return xueqi_pic;
	}

	public void setxueqi_pic(String xueqi_pic) {
		this.xueqi_pic = xueqi_pic;
	}

	public String getteacher1() {
		return teacher1;
	}

	public void setteacher1(String teacher1) {
		this.teacher1 = teacher1;
	}

	public String getteacher2() {
		return teacher2;
	}

	public void setteacher2(String teacher2) {
		this.teacher2 = teacher2;
	}

	public void setteacher1mb(String teacher1mb) {
		this.teacher1mb = teacher1mb;
	}

	public String getteacher1mb() {
		return teacher1mb;
	}

	public void setteacher2mb(String teacher2mb) {
		this.teacher2mb = teacher2mb;
	}

	public String getteacher2mb() {
		return teacher2mb;
	}

	public void setteacher3mb(String teacher3mb) {
		this.teacher3mb = teacher3mb;
	}

	public String getteacher3mb() {
		return teacher3mb;
	}

	public void setteacher3(String teacher3) {
		this.teacher3 = teacher3;
	}

	public String getteacher3() {
		return teacher3;
	}

	/**
	 * parse calls this for the "action" tag, so the tag name and the field name differ.
	 */
	public void setactionx(String action) {
		this.actionx = action;
	}

	public String getactionx() {
		return actionx;
	}

	public void setshengri_str(int shengri_str) {
		this.shengri_str = shengri_str;
	}

	public int getshengri_str() {
		return shengri_str;
	}

	/**
	 * Returns null when the stream has no "banji" tag. If several "banji" tags appear, each one
	 * starts a fresh object, so only the last one is returned. The stream is closed on every path,
	 * and XML errors are rethrown as AppException.xml.
	 */
	public static MyBanjiInfor parse(InputStream inputStream) throws IOException, AppException {
		MyBanjiInfor banjiInfor = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			//使用setInput方法的第二个参数来指定输入的XML文件使用的字符编码
			xmlParser.setInput(inputStream, "UTF-8");
			//获得事件的类型 
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				// getName gives null for text events, but tag is only dereferenced in the
				// START_TAG case, where it is set.
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// The match ignores case, so "BANJI" or "Banji" also starts a new record.
					if (tag.equalsIgnoreCase("banji")) {
						banjiInfor = new MyBanjiInfor();
					} else if (banjiInfor != null) {
						if (tag.equalsIgnoreCase("id")) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the next() at the bottom of the loop moves past that
							// element. Numbers go through StringUtils.toInt with 0 passed as the
							// default.
							banjiInfor.setid(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("grade")) {
							banjiInfor.setgrade(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("classes")) {
							banjiInfor.setclasses(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("stu_count")) {
							banjiInfor.setstu_count(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("chiyao_count")) {
							banjiInfor.setchiyao_count(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("guanzhu_count")) {
							banjiInfor.setguanzhu_count(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("curr_count")) {
							banjiInfor.setcurr_count(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("curr_chuqing_date")) {
							banjiInfor.setcurr_chuqing_date(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("xueqi_pic")) {
							banjiInfor.setxueqi_pic(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher1")) {
							banjiInfor.setteacher1(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher2")) {
							banjiInfor.setteacher2(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher3")) {
							banjiInfor.setteacher3(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher1mb")) {
							banjiInfor.setteacher1mb(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher2mb")) {
							banjiInfor.setteacher2mb(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher3mb")) {
							banjiInfor.setteacher3mb(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("shengri_str")) {
							banjiInfor.setshengri_str(StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("action")) {
							banjiInfor.setactionx(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("notice")) {
							// Each "notice" tag replaces any earlier Notice with an empty one.
							banjiInfor.setNotice(new Notice());
						} else if (banjiInfor.getNotice() != null) {
							if (tag.equalsIgnoreCase("atmeCount")) {
								// For example, a "notice" element containing
								// <atmeCount>3</atmeCount> sets the Notice's atme count to 3.
								banjiInfor.getNotice().setAtmeCount(
										StringUtils.toInt(xmlParser.nextText(), 0));
							} else if (tag.equalsIgnoreCase("msgCount")) {
								banjiInfor.getNotice().setMsgCount(
										StringUtils.toInt(xmlParser.nextText(), 0));
							} else if (tag.equalsIgnoreCase("reviewCount")) {
								banjiInfor.getNotice().setReviewCount(
										StringUtils.toInt(xmlParser.nextText(), 0));
							} else if (tag.equalsIgnoreCase("newFansCount")) {
								banjiInfor.getNotice().setNewFansCount(
										StringUtils.toInt(xmlParser.nextText(), 0));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// End tags need no work, because each field was fully read by nextText.
					break;
				}
				// Moves to the next event. The loop ends once END_DOCUMENT is reached.
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} finally {
			// Runs after success and after failure alike, so callers must not reuse the stream
			// after calling parse.
			inputStream.close();
		}
		// May be null, so callers should check the result before using it.
		return banjiInfor;
	}
}
