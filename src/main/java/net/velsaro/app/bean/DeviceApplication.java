/*
 * Holds one service or application entry as a serializable bean and builds a list of them from a
 * JSON reply. DeviceAppfromJSON reads the boolean "type" flag and, only when it is true, walks the
 * "sbArr" array, copying each element's fields into a new bean through its setters. The parser
 * never sets the package name, the installed flag or appSbfile, so they keep their defaults until
 * a caller sets them. JSON parse failures are rethrown, wrapped by AppException.xml.
 */
package net.velsaro.app.bean;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取服务及应用；
 */
public class DeviceApplication implements Serializable {
	/**
	 * Changing this value stops previously serialized instances from deserializing into this
	 * class.
	 */
	private static final long serialVersionUID = 5314425246482221609L;
	private String appPackageName;//应用包名
	private String appmatch = ""; //匹配条件
	private int appid = 0;
	private String appname = "";
	private String applogo = "";
	/**
	 * Unlike the other string fields, this one has no initializer, so it stays null until
	 * setAppSbfile is called.
	 */
	private String appSbfile ;
	private String appnote  = "";
	private boolean bInstalled = false;	
	
	public boolean isInstalled() {
		return bInstalled;
	}
	public void setInstalled(boolean installed) {
		bInstalled = installed;
	}
	public String getPackageName() {
		return appPackageName;
	}
	public void setPackageName(String packageName) {
		this.appPackageName = packageName;
	}
	public String getAppmatch() {
		return appmatch;
	}
	public void setAppmatch(String appmatch) {
		this.appmatch = appmatch;
	}
	public int getAppid() {
		return appid;
	}
	public void setAppid(int appid) {
		this.appid = appid;
	}
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	public String getAppSbfile() {
		return appSbfile;
	}
	public void setAppSbfile(String appSbfile) {
		this.appSbfile = appSbfile;
	}
	public String getApplogo() {
		return applogo;
	}
	public void setApplogo(String applogo) {
		this.applogo = applogo;
	}
	public String getAppnote() {
		return appnote;
	}
	public void setAppnote(String appnote) {
		this.appnote = appnote;
	}
	
	public static List<DeviceApplication> DeviceAppfromJSON(String json) throws AppException{
		List<DeviceApplication> applist = new ArrayList<DeviceApplication>();
		try {
			JSONObject json_dissect = new JSONObject(json);
			// getBoolean throws JSONException when "type" is missing or not a boolean; a false
			// value returns an empty list instead of an error.
			boolean ifsuccess = json_dissect.getBoolean("type");
			if(ifsuccess){
				JSONArray array = json_dissect.getJSONArray("sbArr");
				for(int i=0;i<array.length();i++){
					JSONObject jsonObject = array.getJSONObject(i);
					DeviceApplication deviceApp = new DeviceApplication();
					deviceApp.setAppnote(jsonObject.getString("sb_note"));
					deviceApp.setAppmatch(jsonObject.getString("sb_match"));
					// The id arrives as a string; parseInt throws NumberFormatException, which the
					// catch below does not handle, so a non-numeric id escapes as an unchecked
					// exception rather than an AppException.
					deviceApp.setAppid(Integer.parseInt(jsonObject.getString("id")));
					deviceApp.setAppname(jsonObject.getString("sb_name")); 
					// The small-logo path is appended to a fixed host prefix with no separator
					// inserted, so the stored value is the prefix followed by the path exactly as
					// received.
					deviceApp.setApplogo("http://health.example"+jsonObject.getString("sb_logo_small"));	
					Log.i("", "Logo:"+deviceApp.getApplogo());
					applist.add(deviceApp);
				}
			}
		} catch (JSONException e) { 
			 e.printStackTrace();
			 // The trace is printed first, so the cause shows in the log even if the caller
			 // discards the wrapped exception.
			 throw AppException.xml(e);
		}
		return applist;
	}
}
