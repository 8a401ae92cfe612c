package net.tortavia.app.fragment;

import android.os.Message;

import java.util.HashMap;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.IndexActivity;

import org.json.JSONObject;

/**
 * Loads the SOS calls of the current family member (userdata getsoslist) for SosHealthPosition;
 * the reply, or null on failure, goes to its handler as SOS_LIST.
 */
class SosListLoader implements Runnable {

	private SosHealthPosition fragment;

	SosListLoader(SosHealthPosition fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Message msg = fragment.handler.obtainMessage(UiHandler.SOS_LIST);
		msg.obj = load(fragment.appContext);
		msg.sendToTarget();
	}

	/** The member's SOS list, newest first: {type, msg, sos: [...]}; null when the request failed. */
	static JSONObject load(AppContext appContext) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getsoslist");
		params.put("userid", appContext.getLoginUid() + "");
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		try {
			return appContext.requestJson("getsoslist" + params.get("foruserid"),
					"http://service.example:8099/act/json_201411/userdata.jsp", true, params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
