/*
 * Parses an XML response into a page of Zhuapai entries, each carrying only an id, a title and a
 * url, plus an optional notice block. A single pull-parser pass opens an entry on a zhuapai start
 * tag and fills the three fields from child tags. It appends the entry on the closing tag, and
 * other tags inside an entry are ignored. parse() closes the stream in all cases.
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

public class ZhuapaiList extends Entity {
	public final static int TYPE_ALL = 0;

	private int pageSize;     //取回的个数

	private List<Zhuapai> zhuapailist = new ArrayList<Zhuapai>();

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pagesize) {
		this.pageSize = pagesize;
	}

	public List<Zhuapai> getFavoritelist() {
		return zhuapailist;
	}

	/**
	 * Replaces the list reference outright; later calls to getFavoritelist() return whatever list
	 * was passed here.
	 */
	public void setFavoritelist(List<Zhuapai> zhuapailist) {
		this.zhuapailist = zhuapailist;
	}

	public static ZhuapaiList parse(InputStream inputStream) throws IOException, AppException
	{
		ZhuapaiList zhuapailist = new ZhuapaiList();
		Zhuapai zhuapai = null;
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
						zhuapailist.setPageSize(StringUtils.toInt(xmlParser.nextText(), 0));
					}
					else if (tag.equalsIgnoreCase("zhuapai")) {
						zhuapai = new Zhuapai();
					}
					else if (zhuapai != null) {
						// id goes through StringUtils.toInt with 0 as the fallback argument; e.g.
						// <zhuapai><id>12</id><url>u</url></zhuapai> gives id 12, url u and a null
						// title.
						if (tag.equalsIgnoreCase("id")) {
							zhuapai.id = StringUtils.toInt(xmlParser.nextText(), 0);
						}
						else if (tag.equalsIgnoreCase("title")) {
							zhuapai.title = xmlParser.nextText();
						}
						else if (tag.equalsIgnoreCase("url")) {
							zhuapai.url = xmlParser.nextText();
						}
					}
					else if (tag.equalsIgnoreCase("notice")) {
						zhuapailist.setNotice(new Notice());
					}
					else if (zhuapailist.getNotice() != null) {
						if(tag.equalsIgnoreCase("atmeCount")){
							zhuapailist.getNotice().setAtmeCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}else if(tag.equalsIgnoreCase("msgCount")){
							zhuapailist.getNotice().setMsgCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}
						else if(tag.equalsIgnoreCase("reviewCount")){
							zhuapailist.getNotice().setReviewCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}
						else if(tag.equalsIgnoreCase("newFansCount")){
							zhuapailist.getNotice().setNewFansCount(StringUtils.toInt(xmlParser.nextText(), 0));
						}						
					}
					break;

				case XmlPullParser.END_TAG:
					if (tag.equalsIgnoreCase("zhuapai") && zhuapai != null) {
						zhuapailist.getFavoritelist().add(zhuapai);
						zhuapai = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} finally {
			// Runs on success and on failure, so the stream is closed before parse() returns or
			// throws.
			inputStream.close();
		}

		return zhuapailist;
	}

	public static class Zhuapai implements Serializable{
		public int id;
		public String title;
		public String url;
	}
}
