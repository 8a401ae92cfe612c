package net.tortavia.app.ui;

import android.os.Handler;
import android.os.Message;

import jk.himoli.com.cn.R;

import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;

import org.json.JSONObject;

/**
 * Replies for AddServiceDetailActivity: what 1, a device lookup, fills in the device and enables
 * the confirm button; what 2, a binding, shows the server's message and closes the screen once the
 * device is bound.
 */
class DetailHandler extends Handler {

	private AddServiceDetailActivity activity;

	DetailHandler(AddServiceDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.progressDialog.dismiss();
		switch (msg.what) {
		case 1:
			if (msg.obj == null) {
				Util.toastS(activity, R.string.load_failed);
			} else if (((JSONObject) msg.obj).optBoolean("type", false)) {
				activity.bindDeviceInfo((JSONObject) msg.obj);
				// the code field's watcher disabled the button while the code was incomplete
				activity.confirmButton.setEnabled(true);
			} else {
				Util.toastS(activity, ((JSONObject) msg.obj).optString("msg", activity.getString(R.string.unknow_error)));
			}
			break;
		case 2:
			if (msg.obj == null) {
				Util.toastS(activity, R.string.submit_failed);
			} else {
				Result res = (Result) msg.obj;
				Util.toastS(activity, res.getMessage());
				if (res.OK()) {
					activity.finish();
				}
			}
			break;
		}
	}
}
