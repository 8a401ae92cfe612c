/*
 * Turns JSON response text into lists of PrivateCustom. Both static parsers read the top-level
 * boolean "type", and only when it is true do they walk an array ("sterArr" or "myArr"), building
 * one PrivateCustom per element in array order. When "type" is false they return an empty list. A
 * JSONException is printed and rethrown as AppException.xml, so callers get either a full list or
 * an exception, never a partial list.
 */
package net.velsaro.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateCustomList extends Entity {
	
	private int privatecustomCount;
	
	public int getPrivatecustomCount() {
		return privatecustomCount;
	}

	public void setPrivatecustomCount(int privatecustomCount) {
		this.privatecustomCount = privatecustomCount;
	}
	
	public List<PrivateCustom> getPrivatecustomlist() {
		return privatecustomlist;
	}

	public void setPrivatecustomlist(List<PrivateCustom> privatecustomlist) {
		this.privatecustomlist = privatecustomlist;
	}

	/**
	 * Starts as an empty list rather than null, so getPrivatecustomlist is safe to iterate before
	 * any set call.
	 */
	private List<PrivateCustom> privatecustomlist = new ArrayList<PrivateCustom>();
	private int pageSize;
	
	public static final int CATALOG_LASTEST = 0;
	public static final int CATALOG_HOT = -1;
	
	public int getPageSize() {
		return pageSize;
	}

	public static List<PrivateCustom> fromJSON(String response) throws AppException{
		List<PrivateCustom> pcs=new ArrayList<PrivateCustom>();
		
		try{
			JSONObject jsonObject=new JSONObject(response);
			
			// getBoolean throws when "type" is missing or not a boolean, and the catch below turns
			// that into an AppException.
			if (jsonObject.getBoolean("type")) {
				JSONArray jsonArray = jsonObject.getJSONArray("sterArr");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object=jsonArray.getJSONObject(i);
					PrivateCustom privatecustom=new PrivateCustom();
					// id, newstitle and addtime are read with getInt or getString, so one element
					// missing any of them aborts the whole parse; the optString fields fall back
					// to "".
					privatecustom.setId(object.getInt("id"));
					privatecustom.setShopname(object.getString("newstitle"));
					privatecustom.setPaytime(object.getString("addtime"));
					String imgUrl=object.optString("smallfile");
					if (imgUrl==null||imgUrl.equals("")||imgUrl.length()<7||!imgUrl.startsWith("http://")) {
						imgUrl="http://app-host.example";
						privatecustom.setAppfile(imgUrl);
					}else{
						privatecustom.setAppfile(imgUrl);
					}					
					privatecustom.setJs(object.optString("classnavicontent"));
					pcs.add(privatecustom);
				}
			}
				return pcs;
			
		}catch (JSONException e) {
			// The trace is printed before wrapping, so the failure is logged even if the caller
			// ignores the AppException.
			e.printStackTrace();
			throw AppException.xml(e);
		}
		
	}
	
	public static List<PrivateCustom> myServicefromJSON(String response) throws AppException{
		List<PrivateCustom> pcs=new ArrayList<PrivateCustom>();
		
		try{
			JSONObject jsonObject=new JSONObject(response);
			
			if (jsonObject.getBoolean("type")) {
				JSONArray jsonArray = jsonObject.getJSONArray("myArr");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object=jsonArray.getJSONObject(i);
				    PrivateCustom privatecustom=new PrivateCustom();
				    privatecustom.setShopname(object.getString("order_status"));
					// The path is appended directly after the host with no separator added. For
					// example, "/up/a.png" becomes the host followed by "/up/a.png".
					privatecustom.setAppfile("http://app-host.example"+object.getString("appfile"));
					// getInt requires a numeric or numeric-string saleprice; a missing key fails
					// the whole list.
					privatecustom.setSaleprice(object.getInt("saleprice"));
					privatecustom.setGys(object.optString("gys"));
					privatecustom.setOrderstatus(object.optString("order_status"));
					privatecustom.setOrderno(object.optString("order_no"));
					privatecustom.setPaytime(object.optString("pay_time"));
					privatecustom.setBossname(object.optString("bossname"));
					privatecustom.setJs(object.optString("js"));
					privatecustom.setShopname(object.optString("shop_name"));
					pcs.add(privatecustom);
				}
			}
				return pcs;
			
		}catch (JSONException e) {
			e.printStackTrace();
			throw AppException.xml(e);
		}
		
	}
}
