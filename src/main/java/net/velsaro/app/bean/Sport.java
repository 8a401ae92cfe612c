/*
 * Parses a response listing members' sport records into Sport objects, each holding name, head
 * picture, sportdata, licheng and week.
 */
package net.velsaro.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sport {
	private String mem_name = "";
	private String mem_headpic = "";
	private String id = "";
	private String sportdata = "";
	private String licheng = "";
	private String week = "";
						
	public String getMem_name() {
		return mem_name;
	}

	public void setMem_name(String mem_name) {
		this.mem_name = mem_name;
	}

	public String getMem_headpic() {
		return mem_headpic;
	}

	public void setMem_headpic(String mem_headpic) {
		this.mem_headpic = mem_headpic;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSportdata() {
		return sportdata;
	}

	public void setSportdata(String sportdata) {
		this.sportdata = sportdata;
	}

	public String getLicheng() {
		return licheng;
	}

	public void setLicheng(String licheng) {
		this.licheng = licheng;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	/**
	 * Entries are built only when "login" is exactly "ok"; any other value gives an empty list,
	 * while a missing key throws. The id field is not read here and stays "".
	 */
	public static List<Sport> SportfromJSON(String response) throws AppException{
		List<Sport> sportlist = new ArrayList<Sport>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			String login = jsonObject.getString("login");
			if(login.equals("ok")){
				JSONArray jsonArray = jsonObject.getJSONArray("jsonarray");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject object = jsonArray.getJSONObject(i);
					Sport sport = new Sport();
					sport.setMem_name(object.getString("mem_name"));
					sport.setSportdata(object.getString("sportdata"));
					sport.setLicheng(object.getString("licheng"));
					sport.setWeek(object.getString("week"));
					// The relative picture path is prefixed with the fixed host, as in the food
					// parsers.
					sport.setMem_headpic("http://health.example" + object.getString("mem_headpic"));
					sportlist.add(sport);
				}
			}
		} catch (JSONException e) {
			// A failure on any element discards the whole list and surfaces as an AppException.
			e.printStackTrace();
			throw AppException.xml(e);
		}
		return sportlist;
	}
}
