/*
 * Reads an XML response into a page of Xuesheng student records and an optional notice block,
 * using the same pull-parser pass as the other list beans here. parse() holds one open Xuesheng at
 * a time, fills it from child tags, and adds it to the list on the matching end tag. The numeric
 * tags (sex, classid, carid, waibao_id) go through StringUtils.toInt with 0 as the fallback
 * argument. stuid, the coordinate pairs and the times stay as raw text. parse() closes the input
 * stream whatever happens.
 */
package net.velsaro.app.bean;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;
import net.velsaro.app.common.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XueshengList extends Entity {
	public final static int TYPE_ALL = 0;

	private int pageSize;     //取回的个数

	/**
	 * getFavoritelist() hands out this list itself, so parse() and callers share the same object.
	 */
	private List<Xuesheng> Xueshenglist = new ArrayList<Xuesheng>();

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pagesize) {
		this.pageSize = pagesize;
	}

	public List<Xuesheng> getFavoritelist() {
		return Xueshenglist;
	}

	public void setXueshenglist(List<Xuesheng> Xueshenglist) {
		this.Xueshenglist = Xueshenglist;
	}

	public static XueshengList parse(InputStream inputStream) throws IOException, AppException
	{
		XueshengList Xueshenglist = new XueshengList();
		// This local has the same name as the nested type; in expressions like Xuesheng.stuid the
		// variable obscures the type, so they write to the current instance, while new Xuesheng()
		// still names the class.
		Xuesheng Xuesheng = null;
		// 获得XmlPullParser解析器
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, "UTF-8");
			// 获得解析到的事件类别，这里有开始文档，结束文档，开始标签，结束标签，文本等等事件。
			int evtType = xmlParser.getEventType();
			// 一直循环，直到文档结束
			while (evtType != XmlPullParser.END_DOCUMENT) {
				// getName() gives null for text and document events, but tag is only dereferenced
				// in the START_TAG and END_TAG cases, where it is set.
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// Checked before the record test, so a pagesize tag nested inside a Xuesheng
					// still sets the list's page size rather than being ignored.
					if (tag.equalsIgnoreCase("pagesize")) {
						Xueshenglist.setPageSize(StringUtils.toInt(xmlParser.nextText(), 0));
					}
					else if (tag.equalsIgnoreCase("Xuesheng")) {
						Xuesheng = new Xuesheng();
					}
					else if (Xuesheng != null) {
						if (tag.equalsIgnoreCase("stuid")) {
							// stuid keeps the raw text as a String, unlike the int id fields
							// parsed in the other list beans.
							Xuesheng.stuid = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("username")) {
							Xuesheng.username = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("userpic")) {
							Xuesheng.userpic = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("sex")) {
							Xuesheng.sex = StringUtils.toInt(xmlParser.nextText(), 0);
						}
						else if (tag.equalsIgnoreCase("classid")) {
							Xuesheng.classid = StringUtils.toInt(xmlParser.nextText(), 0);
						}
						else if (tag.equalsIgnoreCase("classname")) {
							Xuesheng.classname = xmlParser.nextText();						
						}
						else if (tag.equalsIgnoreCase("carid")) {
							Xuesheng.carid = StringUtils.toInt(xmlParser.nextText(), 0);
						}
						else if (tag.equalsIgnoreCase("waibao_id")) {
							Xuesheng.waibao_id = StringUtils.toInt(xmlParser.nextText(), 0);
						}
						else if (tag.equalsIgnoreCase("stu_birth")) {
							Xuesheng.stu_birth = xmlParser.nextText();								
						}
						else if (tag.equalsIgnoreCase("stu_home_x")) {
							// Coordinates are stored as strings exactly as sent; nothing here
							// checks that they are numeric.
							Xuesheng.stu_home_x = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("stu_home_y")) {
							Xuesheng.stu_home_y = xmlParser.nextText();						
						}
						else if (tag.equalsIgnoreCase("now_x")) {
							Xuesheng.now_x = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("now_y")) {
							Xuesheng.now_y = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("stu_health")) {
							Xuesheng.stu_health = xmlParser.nextText();						
						}
						else if (tag.equalsIgnoreCase("stu_health_time")) {
							Xuesheng.stu_health_time = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("stu_xinqing")) {
							Xuesheng.stu_xinqing = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("startpic")) {
							Xuesheng.startpic = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("startname")) {
							Xuesheng.startname = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("startmobile")) {
							Xuesheng.startmobile = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("kaoqing_start")) {
							Xuesheng.kaoqing_start = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("endpic")) {
							Xuesheng.endpic = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("endname")) {
							Xuesheng.endname = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("endmobile")) {
							Xuesheng.endmobile = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("kaoqing_end")) {
							Xuesheng.kaoqing_end = xmlParser.nextText();
						}						
						
					}
					else if (tag.equalsIgnoreCase("notice")) {
						Xueshenglist.setNotice(new Notice());
					}
					else if (Xueshenglist.getNotice() != null) {
						if(tag.equalsIgnoreCase("atmeCount")){
							Xueshenglist.getNotice().setAtmeCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}else if(tag.equalsIgnoreCase("msgCount")){
							Xueshenglist.getNotice().setMsgCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}
						else if(tag.equalsIgnoreCase("reviewCount")){
							Xueshenglist.getNotice().setReviewCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}
						else if(tag.equalsIgnoreCase("newFansCount")){
							Xueshenglist.getNotice().setNewFansCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}						
					}
					break;

				case XmlPullParser.END_TAG:
					// Case-insensitive too; e.g.
					// <Xuesheng><stuid>s1</stuid><sex>1</sex></Xuesheng> adds one record with
					// stuid s1, sex 1, and every unlisted field left null or 0.
					if (tag.equalsIgnoreCase("Xuesheng") && Xuesheng != null) {
						Xueshenglist.getFavoritelist().add(Xuesheng);
						Xuesheng = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse errors are rethrown wrapped by AppException.xml; an IOException from the
			// stream passes through unwrapped.
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}

		return Xueshenglist;
	}

	public static class Xuesheng implements Serializable{
		public String stuid;
		public String username;
		public String userpic;
		public int sex;
		public int classid;
		public String classname;
		public int carid;
		public int waibao_id;
		public String stu_birth;
		public String stu_home_x;
		public String stu_home_y;
		public String now_x;
		public String now_y;
		public String stu_health;
		public String stu_health_time;
		public String stu_xinqing;
		public String startpic;
		public String startname;
		public String startmobile;
		public String kaoqing_start;
		public String endpic;
		public String endname;
		public String endmobile;
		public String kaoqing_end;
	}
}
