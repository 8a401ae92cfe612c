package net.tortavia.app.ui;

import android.os.Message;

import java.util.HashMap;

/**
 * Looks up the device whose code is in AddServiceDetailActivity's code field (deveice
 * getdeveiceinfo: deviceID, shebei_name, pic, shengchan_time, company, shebei_type). The reply, or
 * null on failure, is sent with msg (what 1).
 */
class DeviceInfoTask implements Runnable {

	private AddServiceDetailActivity activity;
	private Message msg;
	// read on the UI thread, where the task is made
	private String code;

	DeviceInfoTask(AddServiceDetailActivity activity, Message msg) {
		this.activity = activity;
		this.msg = msg;
		this.code = activity.deviceCodeInput.getText().toString();
	}

	@Override
	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getdeveiceinfo");
		params.put("userid", activity.appContext.getLoginUid());
		params.put("deveiceid", code);
		try {
			msg.obj = activity.appContext.getJSONObject("getdeveiceinfo" + code,
					"http://device-server.example:8099/act/json/deveice.jsp", true, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
}
