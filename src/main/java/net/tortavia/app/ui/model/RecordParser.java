package net.tortavia.app.ui.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One SOS call of a member, read from an entry of the "sos" array of the SOS list reply (the same
 * keys IndexActivity.currentMember holds for a single SOS): sos_time, sos_address, sos_linkman,
 * sos_phone, sos_mobile, lat, lng (missing: -1), sos_state and sos_voice, the address of the
 * recorded voice. The marker title starts as the address; SosHealthPosition replaces it by the
 * street address it finds.
 */
public class RecordParser {

	private String sosTime, address, linkman, tel, mobile, voiceUrl, markerTitle;
	private double latitude, longitude;
	private int state;

	public List<RecordParser> parseList(JSONArray array) {
		List<RecordParser> list = new ArrayList<RecordParser>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				RecordParser record = new RecordParser();
				record.sosTime = json.optString("sos_time");
				record.address = json.optString("sos_address");
				record.linkman = json.optString("sos_linkman");
				record.tel = json.optString("sos_phone");
				record.mobile = json.optString("sos_mobile");
				record.voiceUrl = json.optString("sos_voice");
				record.latitude = json.optDouble("lat", -1);
				record.longitude = json.optDouble("lng", -1);
				record.state = json.optInt("sos_state");
				record.markerTitle = record.address;
				list.add(record);
			}
		}
		return list;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTel() {
		return tel;
	}

	public String getLinkman() {
		return linkman;
	}

	public String getMobile() {
		return mobile;
	}

	public String getSosTime() {
		return sosTime;
	}

	public String getAddress() {
		return address;
	}

	public int getState() {
		return state;
	}

	/** The recording, played straight from its address. */
	public String getVoicePath() {
		return voiceUrl;
	}

	/** The recording's address, to download it. */
	public String getVoiceUrl() {
		return voiceUrl;
	}

	public String getMarkerTitle() {
		return markerTitle;
	}

	public void setMarkerTitle(String markerTitle) {
		this.markerTitle = markerTitle;
	}
}
