/*
 * Parses an XML reply into a MyBanji holding a total count, a list of class entries and optional
 * notice counters. parse walks the pull-parser events once: a banji start tag opens a new
 * MyBanjiInfor, child tags fill it while it is open, and the matching end tag appends it to the
 * list and clears it. Notice counters are read only while no class entry is open. Tag names match
 * ignoring case.
 */
package net.velsaro.app.bean;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;
import net.velsaro.app.common.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyBanji extends Entity {

	private int postCount;
	/**
	 * Filled only by parse, through getPostlist, which hands out this same list.
	 */
	private List<MyBanjiInfor> banjilist = new ArrayList<MyBanjiInfor>();

	
	public int getPostCount() {
		return postCount;
	}

	public List<MyBanjiInfor> getPostlist() {
		return banjilist;
	}

	public static MyBanji parse(InputStream inputStream) throws IOException,
	AppException {
		MyBanji myBanji = new MyBanji();
		// Entry being filled; null outside a banji element, which decides whether child tags go to
		// it or to the notice branch.
		MyBanjiInfor activeBanji = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, "UTF-8");
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// Checked before the entry branch, so a postCount tag inside a banji element
					// still sets the top-level count.
					if (tag.equalsIgnoreCase("postCount")) {
						// nextText reads the element's text and leaves the parser on its end tag;
						// numeric tags go through StringUtils.toInt with 0 as the fallback.
						myBanji.postCount = StringUtils.toInt(xmlParser.nextText(), 0);
					} else if (tag.equalsIgnoreCase("banji")) {
						activeBanji = new MyBanjiInfor();
					} else if (activeBanji != null) {
						if (tag.equalsIgnoreCase("id")) {
							activeBanji.setid(StringUtils.toInt(
									xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("grade")) {
							activeBanji.setgrade(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("classes")) {
							activeBanji.setclasses(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("stu_count")) {
							activeBanji.setstu_count(StringUtils.toInt(
									xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("chiyao_count")) {
							activeBanji.setchiyao_count(StringUtils.toInt(
									xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("guanzhu_count")) {
							activeBanji.setguanzhu_count(StringUtils.toInt(
									xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("curr_count")) {
							activeBanji.setcurr_count(StringUtils.toInt(
									xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("curr_chuqing_date")) {
							activeBanji.setcurr_chuqing_date(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("xueqi_pic")) {
							activeBanji.setxueqi_pic(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher1")) {
							activeBanji.setteacher1(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher2")) {
							activeBanji.setteacher2(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher3")) {
							activeBanji.setteacher3(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher1mb")) {
							activeBanji.setteacher1mb(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher2mb")) {
							activeBanji.setteacher2mb(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("teacher3mb")) {
							activeBanji.setteacher3mb(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("action")) {
							activeBanji.setactionx(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("shengri_str")) {
							activeBanji.setshengri_str(StringUtils.toInt(
									xmlParser.nextText(), 0));
						}
					} else if (tag.equalsIgnoreCase("notice")) {
						// A notice tag reaches this branch only when no entry is open; the new
						// Notice then receives the counter tags below.
						myBanji.setNotice(new Notice());
					} else if (myBanji.getNotice() != null) {
						if (tag.equalsIgnoreCase("atmeCount")) {
							myBanji.getNotice().setAtmeCount(
									StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("msgCount")) {
							myBanji.getNotice().setMsgCount(
									StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("reviewCount")) {
							myBanji.getNotice().setReviewCount(
									StringUtils.toInt(xmlParser.nextText(), 0));
						} else if (tag.equalsIgnoreCase("newFansCount")) {
							myBanji.getNotice().setNewFansCount(
									StringUtils.toInt(xmlParser.nextText(), 0));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Leaf end tags are consumed by nextText; a closing banji with an open entry
					// stores it and resets activeBanji so later tags no longer reach it.
					if (tag.equalsIgnoreCase("banji") && activeBanji != null) {
						myBanji.getPostlist().add(activeBanji);
						activeBanji = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Malformed XML is rethrown as AppException; IOException passes through unchanged.
			throw AppException.xml(e);
		} finally {
			// The stream is closed on every path, so callers cannot reuse it afterwards.
			inputStream.close();
		}
		return myBanji;
	}
}
