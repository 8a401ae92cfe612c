/*
 * Holds the app's endpoint addresses as compile-time string constants, with private helpers that
 * normalize a link and cut an id or key out of a detail link. Most addresses join the HTTP prefix,
 * HOST and a path; others are full literals. Callers read the constants directly, and there is no
 * mutable state and no setup.
 */
package net.velsaro.app.bean;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLs implements Serializable{
	//应用服务器接口
	public final static String HOST = "health-portal.example";
	//公共接口
	public final static String HTTP = "http://";
		
	public final static String HTTPS = "http://";
	// 接口协议数据类型
	public final static String SYSAPP = HTTP+HOST+"/action/json/sysapp.jsp";
	public final static String TIJIAN = HTTP+HOST+"/action/json/tijian.jsp";
	/**
	 * Written as a full literal on a second host, so changing HOST leaves it as it is.
	 */
	public final static String YISHIHU = "http://www.care-service.example/wap/yishihu.jsp";
	public final static String CHUNYU_YSH = HTTP+HOST+"/action/json/chunyu.jsp";
	public final static String YISHIHU_DEVICE = HTTP+HOST+"/action/json/deveice.jsp";
	
	
	public final static String CALL_MY = HTTP+HOST+"/action/json/call/call_my.html";
	
	public final static String ACTION_BLOOD_GLUCOSE = HTTP+HOST+"/action/json_201411/bloodglucose.jsp";
	public final static String ACTION_BLOOD_PRESSURE = HTTP+HOST+"/action/json_201411/bloodpressure.jsp";
	public final static String ACTION_SPORTS = HTTP+HOST+"/action/json_201411/sports.jsp";
	public final static String ACTION_SLEEP = HTTP+HOST+"/action/json/sleep.jsp";

	public final static String ACTION_UP_PIC = HTTP+HOST+"/action/json_201411/uppicpagepost.jsp";
	public final static String  ACTION_LOGIN= HTTP+HOST+"/action/json_201411/login.jsp";
	public final static String ACTION_PUSHMSG = HTTP+HOST+"/action/ajax/apppush.jsp";
	public final static String ACTION_XUEYA = HTTP+HOST+"/action/json/xueya.jsp";
	public final static String ACTION_XUETANG = HTTP+HOST+"/action/json/xuetang.jsp";
	public final static String ACTION_YISHIHU = HTTP+HOST+"/action/json/yishihu.jsp";
	public final static String ACTION_FRIENDSTER = HTTP+HOST+"/action/json_201411/jigou.jsp";
	public final static String ACTION_FRIENDS = HTTP+HOST+"/action/json_201411/friendster.jsp";
	public final static String ACTION_CARE = HTTP+HOST+"/action/json_201411/care.jsp";
	public final static String ACTION_USER_DATA = HTTP+HOST+"/action/json_201411/userdata.jsp";
	public final static String ACTION_TASK = HTTP+HOST+"/action/json/task.jsp";
	public final static String ACTION_SHARE = HTTP+HOST+"/action/json_201411/share.jsp";
	public final static String ACTION_UPPAGEPOST = HTTP+HOST+"/action/json_201411/uppagepost.jsp";
	public final static String ACTION_USER_PIC = HTTP+HOST+"/action/json/uppicpagepost.jsp";
	
	/**
	 * These full literals repeat the host rather than using HOST, so a host change must edit each
	 * of them as well.
	 */
	public final static String UPPAGEPOST ="http://health-portal.example/action/json_201411/uppagepost.jsp";
	public final static String LOGIN="http://health-portal.example/action/json_201411/login.jsp";
	public final static String  BLOODPRESSURE= "http://health-portal.example/action/json_201411/bloodpressure.jsp";
	public final static String BLOODGLUCOSE = "http://health-portal.example/action/json_201411/bloodglucose.jsp";
	public final static String Sports_index = "http://health-portal.example/action/json_201411/sports.jsp";
	public final static String SPORT = "http://health-portal.example/action/json_201411/sports.jsp";
	public final static String SLEEP = "http://health-portal.example/action/json_201411/sleep.jsp";
	public final static String Apppush = "http://health-portal.example/action/json_201411/apppush.jsp";
	public final static String HEALTHSERVER="http://health-portal.example/action/json_201411/healthserver.jsp";
	public final static String FRIENDSTER="http://health-portal.example/action/json_201411/friendster.jsp";
	public final static String TWO_FRIENDSTER= "http://health-portal.example/action/json_201411/guanai.jsp";
	public final static String GUANAI_QUANZI="http://health-portal.example/action/json_201411/guanai_quanzi.jsp";
	public final static String Family_index="http://health-portal.example/action/json_201411/userdata.jsp";
	public final static String UPDATE_VERSION = "http://health-portal.example/action/json/MobileAppVersion.jsp";
	public final static String  CARE_REMAIN=  "http://health-portal.example/html/conncern.html";
	public final static String YSH_JGSB = "http://www.care-service.example/wap/yishihu.jsp";
	public final static String HOST2 = "www.care-service.example";
	public final static String TIJIAN_INDEX = "http://health-portal.example/html/conncern/tijian_index.html";
	public final static String URL_YSH_XUETANG = "http://health-portal.example/html/report/xuetangRport.html";
	public final static String URL_YSH_XUEYA = "http://health-portal.example/html/report/xueyaRport.html";
	public final static String URL_YSH_SLEEP = "http://health-portal.example/html/report/sleepRport.html";
	public final static String URL_YSH_SPORT = "http://health-portal.example/html/report/sportRport.html";
	public final static String URL_YSH_GUANAI="http://health-portal.example/html/share/guanai.html";
	
	public final static String CALL_INDEX="http://health-portal.example/html/conncern/guanai_index.html";
	public final static String SHOP_INDEX="http://health-portal.example/html/conncern/market_index.html";
	
	public final static String SHOP_ORDER="http://health-portal.example/html/shop_dingdan.html";
	
	
	/**
	 * Points at a separate server with an explicit port, independent of both HOST and HOST2.
	 */
	public final static String HOSPITAL="http://repo.hospital-query.example:8099/abc/view/hospital/query";
	
	
	/**
	 * Separator that parseObjId uses to end the id at the next path segment.
	 */
	private final static String URL_SPLITTER = "/";
	
	/**
	 * 格式化url
	 * @param url
	 * @return
	 */
	private final static String formatURL(String url){
		
		if(!url.startsWith(HTTP) && !url.startsWith("https://"))
		{
			url = HTTP + URLEncoder.encode(url);
		}
		
		return url;
	}
	
	
	
	/**
	 * 解析参数
	 * @param url 详情链接地址
	 * @param obj_id 对象ID
	 * @return
	 */
	private final static String parseObjId(String url,String obj_id){
		String ret = null;
		// The value starts right after the first occurrence of obj_id. If obj_id is absent,
		// indexOf yields -1, so the cut starts at obj_id.length()-1. An empty obj_id gives the
		// whole url.
		int index = url.indexOf(obj_id)+obj_id.length();
		ret = url.substring(index);
		// Keeps only the first path segment: .../topic/123/detail with obj_id "topic/" gives
		// "123/detail", then "123".
		if(ret.contains(URL_SPLITTER))
			ret = ret.split(URL_SPLITTER)[0];
		
		return ret;
	}

	/**
	 * 解析参数
	 * @param url 详情链接地址
	 * @param obj_key 对象ID
	 * @return
	 */
	private final static String parseObjKey(String url,String obj_key){
		String ret = null;
		// Decodes first so that obj_key is matched against the plain text rather than its
		// percent-encoded form.
		url = URLDecoder.decode(url);
		int index = url.indexOf(obj_key)+obj_key.length();
		ret = url.substring(index);
		// Drops any query part. split takes a regex, so ? must be escaped; "k1?ref=2" yields "k1".
		if(ret.contains("?"))
			ret = ret.split("\\?")[0];
		
		return ret;
	}
	
	
}
