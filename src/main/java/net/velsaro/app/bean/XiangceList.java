/*
 * Turns an XML response into a page of Xiangce records plus an optional notice block, using one
 * forward pass of an Android pull parser. parse() builds a fresh XiangceList and keeps at most one
 * Xiangce open at a time. It fills that record's public fields from matching child tags and
 * appends the record to the list when the closing xiangce tag arrives. Notice counts are read only
 * after a notice tag has created the Notice, and only while no record is open. parse() closes the
 * stream whatever the outcome, so callers must not read it afterwards.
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

public class XiangceList extends Entity {
	public final static int TYPE_ALL = 0;

	private int pageSize;     //取回的个数

	/**
	 * getFavoritelist() returns this list object itself, and parse() appends to it;
	 * setXiangcelist() swaps the reference.
	 */
	private List<Xiangce> xiangcelist = new ArrayList<Xiangce>();

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pagesize) {
		this.pageSize = pagesize;
	}

	public List<Xiangce> getFavoritelist() {
		return xiangcelist;
	}

	public void setXiangcelist(List<Xiangce> xiangcelist) {
		this.xiangcelist = xiangcelist;
	}

	/**
	 * Tag names are compared case-insensitively, and a repeated child tag inside one record
	 * overwrites the earlier value, so the last occurrence wins.
	 */
	public static XiangceList parse(InputStream inputStream) throws IOException, AppException
	{
		XiangceList xiangcelist = new XiangceList();
		// Holds the record under construction; null means no xiangce element is open, which is
		// what sends tags to the notice branch instead.
		Xiangce xiangce = null;
		// 获得XmlPullParser解析器
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, "UTF-8");
			// 获得解析到的事件类别，这里有开始文档，结束文档，开始标签，结束标签，文本等等事件。
			int evtType = xmlParser.getEventType();
			// 一直循环，直到文档结束
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if (tag.equalsIgnoreCase("pagesize")) {
						// nextText() consumes the element's text and its end tag, so that END_TAG
						// event never reaches the switch; an element holding child elements makes
						// it throw, which surfaces as AppException.
						xiangcelist.setPageSize(StringUtils.toInt(xmlParser.nextText(), 0));
					}
					else if (tag.equalsIgnoreCase("xiangce")) {
						// Starting a new record while one is still open drops the unfinished one,
						// since it was never added to the list.
						xiangce = new Xiangce();
					}
					else if (xiangce != null) {
						if (tag.equalsIgnoreCase("id")) {
							xiangce.id = StringUtils.toInt(xmlParser.nextText(), 0);
						}
						else if (tag.equalsIgnoreCase("title")) {
							xiangce.title = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("content")) {
							xiangce.content = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("url")) {
							xiangce.url = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("author")) {
							xiangce.author = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("authorpic")) {
							xiangce.authorpic = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("addtime")) {
							xiangce.addtime = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("picnum")) {
							xiangce.picnum = StringUtils.toInt(xmlParser.nextText(), 0);
						}
						else if (tag.equalsIgnoreCase("updatetime")) {
							xiangce.updatetime = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("img1")) {
							xiangce.img1 = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("img2")) {
							xiangce.img2 = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("img3")) {
							xiangce.img3 = xmlParser.nextText();
						}
					}
					else if (tag.equalsIgnoreCase("notice")) {
						xiangcelist.setNotice(new Notice());
					}
					else if (xiangcelist.getNotice() != null) {
						if(tag.equalsIgnoreCase("atmeCount")){
							xiangcelist.getNotice().setAtmeCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}else if(tag.equalsIgnoreCase("msgCount")){
							xiangcelist.getNotice().setMsgCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}
						else if(tag.equalsIgnoreCase("reviewCount")){
							xiangcelist.getNotice().setReviewCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}
						else if(tag.equalsIgnoreCase("newFansCount")){
							xiangcelist.getNotice().setNewFansCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}						
					}
					break;

				case XmlPullParser.END_TAG:
					// Only here is a record added, so an item whose closing tag never arrives is
					// lost; e.g. <xiangce><id>7</id><title>A</title></xiangce> yields one Xiangce
					// with id 7, title A and the other fields left null or 0.
					if (tag.equalsIgnoreCase("xiangce") && xiangce != null) {
						xiangcelist.getFavoritelist().add(xiangce);
						xiangce = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}

		return xiangcelist;
	}

	public static class Xiangce implements Serializable{
		public int id;
		public String title;
		public String content;
		public String url;
		public String author;
		public String authorpic;
		public String addtime;
		public int picnum;
		public String updatetime;
		public String img1;
		public String img2;
		public String img3;
	}
}
