package net.tortavia.app.ui;

import android.os.Message;

import java.util.HashMap;

/**
 * Loads the login user's profile (userdata: men_shengao, men_tizhong) for DeviceHideSetting; the
 * reply, or null on failure, goes to its handler as what 1. showind (arg1) says whether the load
 * drives the progress bar.
 */
class ProfileLoader implements Runnable {

	private DeviceHideSetting activity;
	private boolean showind;

	ProfileLoader(DeviceHideSetting activity, boolean showind) {
		this.activity = activity;
		this.showind = showind;
	}

	@Override
	public void run() {
		Message msg = activity.handler.obtainMessage(1, showind ? 1 : 0, 0);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "userdata");
		params.put("userid", activity.appContext.getLoginUid());
		params.put("mem_userid", activity.appContext.getLoginUid());
		params.put("pic", "all");
		try {
			msg.obj = activity.appContext.getJSONObject("userdata" + activity.appContext.getLoginUid(),
					"http://service.example:8099/act/json_201411/userdata.jsp", true, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
}
