/*
 * Turns a JSON reply into a record of two members' total and today distances, a combined distance,
 * gender codes, three head-picture paths, a note, a day count and a partner id. fromJSON parses
 * the string and reads the boolean "type" flag first. Only when that flag is true does it create
 * and fill an instance; otherwise it returns null. Numeric fields use optInt with a default of 0,
 * while the note and picture keys use getString, so a missing one raises JSONException, which is
 * rethrown through AppException.xml.
 */
package net.velsaro.app.bean;

import net.tortavia.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class Ipartment extends Entity {



	private int allDisOne ; //成员1的总距离
	private int todayDisOne ; //成员1的今日距离
	private int allDisTwo ; //成员2的总距离
	private int todayDisTwo ; //成员2的今日距离
	/**
	 * Read as-is from "totalDistance" in fromJSON rather than computed from allDisOne and
	 * allDisTwo, so the three values can disagree if the reply's do.
	 */
	private int totalDis ; //两人总距离
	private String note ; //签名
	private String headPicOne ; //头像path
	private String headPicTwo ; //头像path
	private String headPicFs ; //头像path
	private int genderOne ;//性别
	private int genderTwo ;//性别
	private int dayNum ; //两人签订约定经过天数

	/**
	 * Filled from "love_userid"; 0 when the key is absent or not numeric.
	 */
	private int loverId;
	
	public String getHeadPicOne() {
		return headPicOne;
	}
	public void setHeadPicOne(String headPicOne) {
		this.headPicOne = headPicOne;
	}
	public String getHeadPicTwo() {
		return headPicTwo;
	}
	public void setHeadPicTwo(String headPicTwo) {
		this.headPicTwo = headPicTwo;
	}
	public int getGenderOne() {
		return genderOne;
	}
	public void setGenderOne(int genderOne) {
		this.genderOne = genderOne;
	}
	public int getGenderTwo() {
		return genderTwo;
	}
	public void setGenderTwo(int genderTwo) {
		this.genderTwo = genderTwo;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getHeadPicFs() {
		return headPicFs;
	}
	public void setHeadPicFs(String headPicFs) {
		this.headPicFs = headPicFs;
	}
	public int getDayNum() {
		return dayNum;
	}
	public void setDayNum(int dayNum) {
		this.dayNum = dayNum;
	}
	public int getAllDisOne() {
		return allDisOne;
	}
	public void setAllDisOne(int allDisOne) {
		this.allDisOne = allDisOne;
	}
	public int getTodayDisOne() {
		return todayDisOne;
	}
	public void setTodayDisOne(int todayDisOne) {
		this.todayDisOne = todayDisOne;
	}
	public int getAllDisTwo() {
		return allDisTwo;
	}
	public void setAllDisTwo(int allDisTwo) {
		this.allDisTwo = allDisTwo;
	}
	public int getTodayDisTwo() {
		return todayDisTwo;
	}
	public void setTodayDisTwo(int todayDisTwo) {
		this.todayDisTwo = todayDisTwo;
	}
	public int getTotalDis() {
		return totalDis;
	}
	public void setTotalDis(int totalDis) {
		this.totalDis = totalDis;
	}
	public int getLoverId() {
		return loverId;
	}
	public void setLoverId(int loverId) {
		this.loverId = loverId;
	}
	/**
	 * Callers must handle a null result: a reply whose "type" is false yields no object, while a
	 * reply with no "type" key throws.
	 */
	public static Ipartment fromJSON(String fanhui) throws AppException {
		Ipartment ipartment = null;
		try {
			JSONObject jsonObject = new JSONObject(fanhui);
			boolean type = jsonObject.getBoolean("type");
			
			if(type){
				ipartment = new Ipartment();
				
				ipartment.setAllDisOne(jsonObject.optInt("oneAll", 0));
				ipartment.setAllDisTwo(jsonObject.optInt("twoAll", 0));
				ipartment.setDayNum(jsonObject.optInt("day_num", 0));
				ipartment.setGenderOne(jsonObject.optInt("one_mem_sex", 0));
				ipartment.setGenderTwo(jsonObject.optInt("two_mem_sex", 0));
				// The reply's path text is appended to a fixed host prefix as given; a missing key
				// aborts the whole parse rather than leaving that picture unset.
				ipartment.setHeadPicFs("http://health.example" + jsonObject.getString("fs_headpic"));
				ipartment.setHeadPicOne("http://health.example" + jsonObject.getString("one_mem_headpic"));
				ipartment.setHeadPicTwo("http://health.example" + jsonObject.getString("two_mem_headpic"));
				// The id goes through the inherited setId, taken from "fs_id" and 0 when absent.
				ipartment.setId(jsonObject.optInt("fs_id", 0));
				ipartment.setNote(jsonObject.getString("fs_note"));
				ipartment.setTodayDisOne(jsonObject.optInt("oneToday", 0));
				ipartment.setTodayDisTwo(jsonObject.optInt("twoToday", 0));
				ipartment.setTotalDis(jsonObject.optInt("totalDistance", 0));
				
				ipartment.setLoverId(jsonObject.optInt("love_userid", 0));
			}
		} catch (JSONException e) {
			throw AppException.xml(e);
		}
		return ipartment;
	}
}
