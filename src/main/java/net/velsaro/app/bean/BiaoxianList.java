/*
 * Turns an XML stream into a list of Biaoxian records, plus the number read from a postCount
 * element and, optionally, a Notice with four counters. parse makes one pull-parser pass. A
 * biaoxian start tag opens a record, and the child tags that follow fill its fields. The matching
 * end tag adds the record to the list. Notice tags are matched only while no record is open.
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

public class BiaoxianList extends Entity {
	
	public final static int TYPE_ALL = 0;
	
	/**
	 * Set only from the postCount element; it is not the number of records parsed.
	 */
	private int pageSize;
	private List<Biaoxian> biaoxianlist = new ArrayList<Biaoxian>();
	
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pagesize) {
		this.pageSize = pagesize;
	}

	/**
	 * Returns the same list that parse appends to, not a copy.
	 */
	public List<Biaoxian> getFavoritelist() {
		return biaoxianlist;
	}
	public void setXiangcelist(List<Biaoxian> xiangcelist) {
		this.biaoxianlist = xiangcelist;
	}
	
	/**
	 * The stream is closed in the finally block on every path, including when a parse error is
	 * rethrown through AppException.xml. The encoding is fixed to UTF-8 instead of being taken
	 * from the document.
	 */
	public static BiaoxianList parse(InputStream inputStream) throws IOException, AppException {
		BiaoxianList xiangcelist = new BiaoxianList();
		Biaoxian biaoxian = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, "UTF-8");
			int evtType=xmlParser.getEventType();
			while(evtType!=XmlPullParser.END_DOCUMENT){ 
				// getName is null for text and document events, but tag is read only in the
				// START_TAG and END_TAG cases, where it is set.
				String tag = xmlParser.getName();
				switch(evtType){
					case XmlPullParser.START_TAG:
						if(tag.equalsIgnoreCase("postCount")){
							// nextText leaves the parser on this element's end tag, so the next()
							// call at the bottom of the loop moves past it and END_TAG never sees
							// field closings.
							xiangcelist.setPageSize(StringUtils.toInt(xmlParser.nextText(), 0));
						}else if (tag.equalsIgnoreCase("biaoxian")){
							// A second biaoxian start before the first one closes replaces the
							// open record, which is then lost.
							biaoxian = new Biaoxian();
						}else if (biaoxian != null) {
							if (tag.equalsIgnoreCase("id")){
								biaoxian.id = StringUtils.toInt(xmlParser.nextText(), 0);
							}else if (tag.equalsIgnoreCase("title")){
								biaoxian.title = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy1")){
								biaoxian.zy1 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy2")){
								biaoxian.zy2 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy3")){
								biaoxian.zy3 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy4")){
								biaoxian.zy4 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy5")){
								biaoxian.zy5 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy6")){
								biaoxian.zy6 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy7")){
								biaoxian.zy7 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zy8")){
								biaoxian.zy8 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj1")){
								biaoxian.zj1 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj2")){
								biaoxian.zj2 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj3")){
								biaoxian.zj3 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj4")){
								biaoxian.zj4 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj5")){
								biaoxian.zj5 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj6")){
								biaoxian.zj6 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj7")){
								biaoxian.zj7 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("zj8")){
								biaoxian.zj8 = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("laoshipin")){
								biaoxian.laoshipin = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("jiazhangpin")){
								biaoxian.jiazhangpin = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("laoshipinstr")){
								biaoxian.laoshipinstr = xmlParser.nextText();
							}else if (tag.equalsIgnoreCase("jiazhangpinstr")){
								biaoxian.jiazhangpinstr = xmlParser.nextText();
							}
						}else if (tag.equalsIgnoreCase("notice")){
							xiangcelist.setNotice(new Notice());
						}else if (xiangcelist.getNotice() != null) {
							if (tag.equalsIgnoreCase("atmeCount")){
								xiangcelist.getNotice().setAtmeCount(StringUtils.toInt(xmlParser.nextText(), 0));
							}else if (tag.equalsIgnoreCase("msgCount")){
								xiangcelist.getNotice().setMsgCount(StringUtils.toInt(xmlParser.nextText(), 0));
							}else if (tag.equalsIgnoreCase("reviewCount")){
								xiangcelist.getNotice().setReviewCount(StringUtils.toInt(xmlParser.nextText(), 0));
							}else if (tag.equalsIgnoreCase("newFansCount")){
								xiangcelist.getNotice().setNewFansCount(StringUtils.toInt(xmlParser.nextText(), 0));
							}
						}
						break;					
					case XmlPullParser.END_TAG:
						// For example, <biaoxian><id>3</id></biaoxian> adds one record with id 3.
						// Resetting to null sends later tags back to the postCount and notice
						// checks.
						if (tag.equalsIgnoreCase("biaoxian") && biaoxian != null){
							xiangcelist.getFavoritelist().add(biaoxian);
							biaoxian = null;
						}
						break;					
				}
				evtType=xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}
		return xiangcelist;
	}
	
	/**
	 * Fields whose elements are missing keep their defaults, null for strings and 0 for id; the id
	 * text is converted by StringUtils.toInt.
	 */
	public static class Biaoxian implements Serializable{
		public int id;
		public String title;
		public String zy1;
		public String zy2;
		public String zy3;
		public String zy4;
		public String zy5;
		public String zy6;
		public String zy7;
		public String zy8;
		public String zj1;
		public String zj2;
		public String zj3;
		public String zj4;
		public String zj5;
		public String zj6;
		public String zj7;
		public String zj8;
		
		public String laoshipin;
		public String jiazhangpin;
		public String laoshipinstr;
		public String jiazhangpinstr;
	}
}
