package net.velsaro.app.widget;

import android.os.Message;

import java.util.HashMap;

/**
 * Sends the answer to FragmentShenghuo's care card (care setShenghuoOption: content_user_id =
 * opt_id, option 2 "现在就去", 1 "完成了", 0 "还没有"). The reply goes to the fragment's handler as
 * message opt_type, the code of the button.
 */
class ShenghuoOptionRunnable implements Runnable {

	private FragmentShenghuo fragment;
	private int opt_id;
	private int opt_type;
	private int option;

	ShenghuoOptionRunnable(FragmentShenghuo fragment, int opt_id, int opt_type, int option) {
		this.fragment = fragment;
		this.opt_id = opt_id;
		this.opt_type = opt_type;
		this.option = option;
	}

	@Override
	public void run() {
		Message msg = fragment.handler.obtainMessage(opt_type);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "setShenghuoOption");
		params.put("userid", fragment.appContext.getLoginUid());
		params.put("content_user_id", opt_id);
		params.put("option", option);
		try {
			msg.obj = fragment.appContext.getJSONObject("setShenghuoOption",
					"http://service.example:8099/act/json_201411/care.jsp", true, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
}
