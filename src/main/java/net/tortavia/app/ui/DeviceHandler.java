package net.tortavia.app.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import net.tortavia.app.ui.util.BodyMetrics;

import org.json.JSONObject;

/**
 * Replies for DeviceHideSetting. what 1, the profile: a known height and weight replace the
 * defaults. what 2, the device list: kept in dataJson/recordArray. A load with the indicator (arg1
 * 1) hides the progress bar when it ends and shows the retry button when it failed.
 */
class DeviceHandler extends Handler {

	private DeviceHideSetting activity;

	DeviceHandler(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		JSONObject json = (JSONObject) msg.obj;
		boolean ok = json != null && json.optBoolean("type", false);
		if (ok && msg.what == 1) {
			activity.settingsJson = json;
			int height = json.optInt("men_shengao"), weight = json.optInt("men_tizhong");
			if (height > 0) {
				activity.profile.setHeight(height);
				activity.heightText.setText(height + "cm");
				activity.idealHeightText.setText(BodyMetrics.idealHeight(height) + "cm");
			}
			if (weight > 0) {
				activity.profile.setWeight(weight);
				activity.weightText.setText(weight + "kg");
			}
		} else if (ok && msg.what == 2) {
			activity.dataJson = json;
			activity.recordArray = json.optJSONArray("deveiceList");
		}
		if (msg.arg1 == 1) {
			activity.loadingBar.setVisibility(View.GONE);
			activity.retryText.setVisibility(ok ? View.GONE : View.VISIBLE);
		}
	}
}
