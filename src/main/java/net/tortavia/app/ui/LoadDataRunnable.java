package net.tortavia.app.ui;

import android.os.Message;

import java.util.HashMap;

/**
 * Loads the user's family circle (friendster indexfamily: fs_id and familyArray) for
 * AddMyFamilySettng; the reply, or null on failure, goes to its handler.
 */
class LoadDataRunnable implements Runnable {

	private AddMyFamilySettng activity;

	LoadDataRunnable(AddMyFamilySettng activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Message msg = activity.handler.obtainMessage(1);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "indexfamily");
		params.put("userid", activity.appContext.getLoginUid());
		try {
			msg.obj = activity.appContext.getJSONObject("indexfamily" + activity.appContext.getLoginUid(),
					"http://service.example:8099/act/json_201411/friendster.jsp", true, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
}
