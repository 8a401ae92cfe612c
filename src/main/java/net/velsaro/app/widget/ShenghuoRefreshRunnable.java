package net.velsaro.app.widget;

import android.os.Message;

import java.util.HashMap;

/**
 * Loads the user's care card for FragmentShenghuo (care getShenghuoCard: type, title,
 * pic_file, summary, opt_type, content_user_id). Without force a card is loaded only once; the
 * reply, or null on failure, goes to the fragment's handler.
 */
class ShenghuoRefreshRunnable implements Runnable {

	private FragmentShenghuo fragment;
	private boolean force;

	ShenghuoRefreshRunnable(FragmentShenghuo fragment, boolean force) {
		this.fragment = fragment;
		this.force = force;
	}

	@Override
	public void run() {
		if (!force && fragment.lastUpdate != 0) {
			return;
		}
		fragment.lastUpdate = System.currentTimeMillis();
		Message msg = fragment.handler.obtainMessage(ShenghuoHandler.CARD);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getShenghuoCard");
		params.put("userid", fragment.appContext.getLoginUid());
		params.put("pic", "all");
		try {
			msg.obj = fragment.appContext.getJSONObject("getShenghuoCard" + fragment.appContext.getLoginUid(),
					"http://service.example:8099/act/json_201411/care.jsp", true, params);
		} catch (Exception e) {
			e.printStackTrace();
			fragment.lastUpdate = 0;
		}
		msg.sendToTarget();
	}
}
