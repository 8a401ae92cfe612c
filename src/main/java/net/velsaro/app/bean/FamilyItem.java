/*
 * Models one family-member entry with health readings, body measurements, region and position, and
 * linked devices, and builds a list of these entries from a JSON reply. myServicefromJSON checks
 * the "type" flag, walks "memArray", and reads required keys with throwing getters and optional
 * ones with opt getters. It substitutes defaults for a missing head picture, province or city, and
 * attaches a Device list only when "deveiceList" is present. getCityCode packs province, city and
 * area into one integer. The no-arg constructor zeroes the numeric fields and blanks the string
 * fields; the two-argument constructor sets only the name and icon.
 */
package net.velsaro.app.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyItem extends Entity{
	private String name;
	private Drawable familylisticon;
	//图片资源
	public Bitmap iconBitmap;
	private String mobile;
	//健康描述
	private int health;
	private String healthstatus;
	private String healthdate;
	private int fsmemid;
	private int memuseid;
	private String fsname;
	private int fsid;	
	//memheadpic
	private String memheadpic;
	private int bushu;
	private int shuimian;
	
	private int bpsbp;
	private int bpdbp;
	private int bppulse;
	
	private int height;
	private int weight;
	//关爱提醒
	private  String careRemind;

	//所在地区信息
	private int provice;
	private int city;
	private int area;
	//所在地点信息
	private double latitude;
	private double longitude;


	//关联设备信息
	public List<Device> devices;

	//当前观察者对象是否展开显示
	private boolean isShow = false;


	public FamilyItem() {
		super();
		health = 0;
		healthstatus = "";
		healthdate = "";
		fsmemid = 0;
		memuseid = 0;
		fsname = "";
		fsid = 0;
		memheadpic = "";
		bushu = 0;
		shuimian = 0;
		bpsbp = 0;
		bpdbp = 0;
		bppulse = 0;
		height = 0;
		weight = 0;
	}

	/**
	 * All other fields keep their Java defaults here, so the string fields are null rather than
	 * the empty strings the no-arg constructor assigns.
	 */
	public FamilyItem(String name, Drawable familylisticon) {
		super();
		this.name = name;
		this.familylisticon = familylisticon;
	}

	public int getProvice() {
		return provice;
	}

	public void setProvice(int provice) {
		this.provice = provice;
	}

	public int getCity() {
		return city;
	}

	public void setCity(int city) {
		this.city = city;
	}

	public int getArea() {
		return area;
	}

	public void setArea(int area) {
		this.area = area;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getHealth() {
		return health;
	}
	public void setHealth(int health) {
		this.health = health;
	}
	public String getHealthstatus() {
		return healthstatus;
	}
	public void setHealthstatus(String healthstatus) {
		this.healthstatus = healthstatus;
	}
	public String getHealthdate() {
		return healthdate;
	}
	public void setHealthdate(String healthdate) {
		this.healthdate = healthdate;
	}
	public int getFsmemid() {
		return fsmemid;
	}
	public void setFsmemid(int fsmemid) {
		this.fsmemid = fsmemid;
	}
	public int getMemuseid() {
		return memuseid;
	}
	public void setMemuseid(int memuseid) {
		this.memuseid = memuseid;
	}
	public String getFsname() {
		return fsname;
	}
	public void setFsname(String fsname) {
		this.fsname = fsname;
	}
	public int getFsid() {
		return fsid;
	}
	public void setFsid(int fsid) {
		this.fsid = fsid;
	}
	public String getMemheadpic() {
		return memheadpic;
	}
	public void setMemheadpic(String memheadpic) {
		this.memheadpic = memheadpic;
	}
	public int getBushu() {
		return bushu;
	}
	public void setBushu(int bushu) {
		this.bushu = bushu;
	}
	public int getShuimian() {
		return shuimian;
	}
	public void setShuimian(int shuimian) {
		this.shuimian = shuimian;
	}
	public int getBpsbp() {
		return bpsbp;
	}
	public void setBpsbp(int bpsbp) {
		this.bpsbp = bpsbp;
	}
	public int getBpdbp() {
		return bpdbp;
	}
	public void setBpdbp(int bpdbp) {
		this.bpdbp = bpdbp;
	}
	public int getBppulse() {
		return bppulse;
	}
	public void setBppulse(int bppulse) {
		this.bppulse = bppulse;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public Drawable getFamilylisticon() {
		return familylisticon;
	}
	public void setFamilylisticon(Drawable familylisticon) {
		this.familylisticon = familylisticon;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * Computes province*10000 + city*100 + area; for example, province 12, city 3 and area 5 give
	 * 120305. City and area stay separate only while each is below 100. With int arithmetic, a
	 * province of 214749 or more overflows.
	 */
	public int getCityCode(){
		return getProvice()*10000+getCity()*100+getArea();
	}

	public static List<FamilyItem> myServicefromJSON(String json) throws AppException{
	        List<FamilyItem> myFamilyist = new ArrayList<FamilyItem>();
	        try {
	            JSONObject jsonObject = new JSONObject(json);
	            // A false flag yields an empty list, not an exception.
	            boolean ifsuccess = jsonObject.getBoolean("type");
	            if (ifsuccess) {
	            	JSONArray array = jsonObject.getJSONArray("memArray");
	            	for(int i=0;i<array.length();i++){
	            		JSONObject object = array.getJSONObject(i);
	            		FamilyItem family = new  FamilyItem(); 
	            		// getInt and getString throw when a key is missing, which aborts the whole
	            		// list through the AppException below.
	            		family.setHealth(object.getInt("health"));
	            		family.setHealthstatus(object.getString("healthstatus"));
	            		family.setHealthdate(object.getString("health_date"));	            		
	            		family.setFsmemid(object.getInt("fs_mem_id"));
	            		family.setMemuseid(object.getInt("mem_userid"));
	            		family.setFsname(object.getString("fs_name"));
	            		family.setMobile(object.getString("mem_mobile"));
	            		// optString returns an empty string for a missing key, so the null test
	            		// rarely matters.
	            		String headpic = object.optString("mem_headpic");
	            		if(headpic!=null && !headpic.equals("") && headpic.length()>=7 && headpic.startsWith("http://")){
	            			family.setMemheadpic(headpic);
	            		}else{
	            			family.setMemheadpic("http://health.example");
	            		}

						family.setCareRemind(object.optString("guanai_remind"));
						// optDouble returns NaN when the key is absent, so missing coordinates
						// surface as NaN rather than 0.
						family.setLatitude(object.optDouble("mem_now_y"));
						family.setLongitude(object.optDouble("mem_now_x"));
						// optInt returns 0 for a missing or non-numeric value, which the next
						// check replaces.
						family.setProvice(object.optInt("mem_province"));

						// Replacing 0 with this fixed default guarantees that getCityCode never
						// works from a zero province.
						if(family.getProvice()==0){
							family.setProvice(10101);
						}
						family.setCity(object.optInt("mem_city"));
						// A missing city becomes 1, while a missing area below is left at 0.
						if(family.getCity()==0){
							family.setCity(1);
						}
						family.setArea(object.optInt("mem_area"));

	            		// The key is matched exactly as spelled; any other spelling leaves devices
	            		// null.
	            		if(object.has("deveiceList")){
							JSONArray deviceJsonArray = object.getJSONArray("deveiceList");
							List<Device> devices = new ArrayList<Device>();
							for (int j = 0;j<deviceJsonArray.length();j++){
								JSONObject deviceJsonObject = deviceJsonArray.getJSONObject(j);
								Device device = new Device();
								// The opt getters with explicit fallbacks keep a partial device
								// record from failing the parse.
								device.setId(deviceJsonObject.optInt("id",0));
								device.setDeviceID(deviceJsonObject.optInt("deve_id",0));
								device.setUserID(deviceJsonObject.optInt("userid",0));
								device.setAddTime(deviceJsonObject.optString("sb_addtime",""));
								device.setName(deviceJsonObject.optString("sb_name",""));
								// Unlike the neighbouring reads, getString throws when "sb_pic" is
								// missing, which fails the entire member list.
								device.setPicUrl(deviceJsonObject.getString("sb_pic"));
								device.setMemName(deviceJsonObject.optString("mem_name"));
								devices.add(device);
							}
							family.devices = devices;
						}
	            		
	            		myFamilyist.add(family);
	            	}
	            }
	        } catch (JSONException e) { 
				 // Any JSON error discards the entries collected so far; callers get either the
				 // whole list or the exception.
				 e.printStackTrace();
				 throw AppException.xml(e);
			}
	        return myFamilyist;
	}

	public String getCareRemind() {
		return careRemind;
	}

	public void setCareRemind(String careRemind) {
		this.careRemind = careRemind;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
