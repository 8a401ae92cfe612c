package net.tortavia.app.ui;

import android.os.Message;

import java.util.HashMap;

/**
 * Loads the devices bound for userId (deveice deveicelist) for DeviceHideSetting; the reply, or
 * null on failure, goes to its handler as what 2. indicator (arg1) says whether the load drives the
 * progress bar and the retry button.
 */
class DeviceLoader implements Runnable {

	private DeviceHideSetting activity;
	private boolean indicator;
	private String userId;
	private String deviceID;

	DeviceLoader(DeviceHideSetting activity, boolean indicator, String userId, String deviceID) {
		this.activity = activity;
		this.indicator = indicator;
		this.userId = userId;
		this.deviceID = deviceID;
	}

	@Override
	public void run() {
		Message msg = activity.handler.obtainMessage(2, indicator ? 1 : 0, 0);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "deveicelist");
		params.put("userid", userId);
		params.put("pic", "all");
		try {
			msg.obj = activity.appContext.getJSONObject("deveicelist" + userId + "_" + deviceID,
					"http://service.example:8099/act/json/deveice.jsp", true, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
}
