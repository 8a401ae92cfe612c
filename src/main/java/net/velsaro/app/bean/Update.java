/*
 * Describes an available app update and builds one from an XML stream using a pull parser. parse
 * walks the events to the end of the document and creates the object when an android element
 * opens. It then fills fields from the matching child elements. It returns null if no android
 * element appears, and the finally block closes the stream whether parsing succeeds or fails.
 */
package net.velsaro.app.bean;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import net.tortavia.app.AppException;
import net.velsaro.app.common.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Update implements Serializable{ 
	public static final String UTF8 = "UTF-8";
	private int versionCode;// 版本id 
	private String versionName;// 版本名称 
	private String downloadUrl;// 下载地址 
	private String updateLog;// 升级日志

	public int getVersionCode(){ 
		return versionCode; 
	} 
	public void setVersionCode(int versionCode){
		this.versionCode = versionCode;
	} 

	public String getVersionName(){
		return versionName; 
	} 

	public void setVersionName(String versionName){ 
		this.versionName = versionName; 
	} 

	public String getDownloadUrl() { 
		return downloadUrl; 
	} 

	public void setDownloadUrl(String downloadUrl){
		this.downloadUrl = downloadUrl; 
	}
	public String getUpdateLog() {
		return updateLog;
	}
	public void setUpdateLog(String updateLog){
		this.updateLog = updateLog;
	}
	
	/**
	 * 解析下来的xml成update对象
	 */
	public static Update parse(InputStream inputStream) throws IOException,AppException {
		// 更新对象
		Update update = null;
		// 获得xml解析类的实例
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inputStream, UTF8);
			// 获得当前指向的事件类型
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				// 由于不用处理文本类型的事件，所以直接获取标记名字
				String tag = xmlParser.getName(); 
				switch (evtType) {
				// Tag names are compared case-insensitively. A second android element replaces the
				// object and discards the fields read so far. Children seen before the first
				// android element are ignored.
				case XmlPullParser.START_TAG:
					if (tag.equalsIgnoreCase("android")){
						update = new Update();
					} else if (update != null) {
						if (tag.equalsIgnoreCase("versionCode")) {
							update.setVersionCode(StringUtils.toInt(xmlParser.nextText(),0));
						} else if (tag.equalsIgnoreCase("versionName")) {
							// nextText leaves the parser on the element's end tag, so the next()
							// call below continues after this element.
							update.setVersionName(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("downloadUrl")) {
							update.setDownloadUrl(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("updateLog")) {
							update.setUpdateLog(xmlParser.nextText());
						}
					}
					break;
				}
				// 继续下一结点
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Parser errors are wrapped in AppException, while an IOException passes through as it
			// is.
			throw AppException.xml(e);
		}finally{
			inputStream.close();
		}
		return update;
	}
}
