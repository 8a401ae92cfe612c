package net.tortavia.app.ui;

import com.android.volley.Response;

import jk.himoli.com.cn.R;

import net.tellatra.util.Util;

import org.json.JSONObject;

/**
 * The server's reply to addEmergencyContactPerson: its message is shown, and a saved contact
 * closes EmergencyContactActivity.
 */
class AddContactSuccessListener implements Response.Listener<JSONObject> {

	private EmergencyContactActivity activity;

	AddContactSuccessListener(EmergencyContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(JSONObject json) {
		Util.toastS(activity, json.optString("msg", activity.getString(R.string.unknow_error)));
		if (json.optBoolean("type", false)) {
			activity.finish();
		}
	}
}
