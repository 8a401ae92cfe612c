package net.tortavia.app.ui;

import android.os.Message;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Binds the looked-up device to the family member of AddServiceDetailActivity (deveice adddeveice,
 * as AddDevice sends it). The Result, or null on failure, is sent with msg (what 2).
 */
class BindDeviceTask implements Runnable {

	private AddServiceDetailActivity activity;
	private Message msg;

	BindDeviceTask(AddServiceDetailActivity activity, Message msg) {
		this.activity = activity;
		this.msg = msg;
	}

	@Override
	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "adddeveice");
		params.put("userid", activity.appContext.getLoginUid());
		params.put("add_userid", activity.userId);
		params.put("deveicetype", activity.deviceType);
		params.put("deveiceid", activity.deviceCode);
		try {
			params.put("fam_name", URLEncoder.encode(activity.intent.getStringExtra("guanxi"), "utf-8"));
			params.put("access_token", "access_token");
			msg.obj = activity.appContext.getResult("http://device-server.example:8099/act/json/deveice.jsp", params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
}
