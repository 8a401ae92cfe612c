/*
 * Turns JSON responses into lists of food beans for two payloads: articles with class name,
 * picture and text, and food items with title, small picture and reliang. Both parsers check a
 * boolean "type" flag, walk a named array and build a new bean per element. They prefix picture
 * paths with a fixed host. A single shared instance, separate from the parsed beans, is exposed
 * through getInstanse.
 */
package net.velsaro.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlimmingFoodBean extends Entity {
	/**
	 * Built in the static block when the class loads, so getInstanse does not return null.
	 */
	private static SlimmingFoodBean instance = null;
	static {
		instance = new SlimmingFoodBean();
	}
	public static SlimmingFoodBean getInstanse(){
		return instance;
	}
	
	/**
	 * Fields start as empty strings, so a getter returns "" for anything a parser left unset.
	 */
	private String classname = "";
	private String picpath = "";
	private String content = "";
	private String fdid = "";
	private String title = "";
	private String bieming = "";
	private String smallpic = "";
	private String yyreliang = "";
	private String reliang = "";
	
	public String getClassname() {
		return classname;
	}
	public void setClassname(String classname) {
		this.classname = classname;
	}
	public String getPicpath() {
		return picpath;
	}
	public void setPicpath(String picpath) {
		this.picpath = picpath;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getFdid() {
		return fdid;
	}
	public void setFdid(String fdid) {
		this.fdid = fdid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBieming() {
		return bieming;
	}
	public void setBieming(String bieming) {
		this.bieming = bieming;
	}
	public String getSmallpic() {
		return smallpic;
	}
	public void setSmallpic(String smallpic) {
		this.smallpic = smallpic;
	}
	public String getYy_reliang() {
		return yyreliang;
	}
	public void setYy_reliang(String yyreliang) {
		this.yyreliang = yyreliang;
	}
	public String getReliang() {
		return reliang;
	}
	public void setReliang(String reliang) {
		this.reliang = reliang;
	}
	
	/**
	 * A false "type" yields an empty list. Each element of "artArr" must have id, classname,
	 * picpath and content, or the whole call fails.
	 */
	public static List<SlimmingFoodBean> fromJSON(String response) throws AppException{
		List<SlimmingFoodBean> foods = new ArrayList<SlimmingFoodBean>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			Boolean type = jsonObject.getBoolean("type");
			if(type){
				JSONArray jsonArray = jsonObject.getJSONArray("artArr");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject object = jsonArray.getJSONObject(i);
					SlimmingFoodBean foodbean = new SlimmingFoodBean();
					foodbean.id = object.getInt("id");
					foodbean.setClassname(object.getString("classname"));
					// The relative path is joined to the fixed host; for example "/img/a.jpg"
					// becomes the host followed by "/img/a.jpg".
					foodbean.setPicpath("http://health.example" + object.getString("picpath"));
					foodbean.setContent(object.getString("content"));
					foods.add(foodbean);
				}
			}
		} catch (JSONException e) {
			// A missing key or wrong type anywhere aborts parsing, so no partial list is returned;
			// the error reaches the caller wrapped by AppException.xml.
			e.printStackTrace();
			throw AppException.xml(e);
		}
		return foods;
	}
	public static List<SlimmingFoodBean> foodclassfromJSON(String response) throws AppException{
		List<SlimmingFoodBean> foods = new ArrayList<SlimmingFoodBean>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			Boolean type = jsonObject.getBoolean("type");
			if(type){
				JSONArray jsonArray = jsonObject.getJSONArray("foodList");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject object = jsonArray.getJSONObject(i);
					SlimmingFoodBean foodbean = new SlimmingFoodBean();
					// The "fdid" value is stored in the inherited id, so the fdid field stays "".
					foodbean.id = object.getInt("fdid");
					foodbean.setTitle(object.getString("title"));
					foodbean.setSmallpic("http://health.example" + object.getString("small_pic"));
					foodbean.setReliang(object.getString("reliang"));
					foods.add(foodbean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw AppException.xml(e);
		}
		return foods;
	}
}
