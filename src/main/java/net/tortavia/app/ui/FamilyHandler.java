package net.tortavia.app.ui;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Builds AddMyFamilySettng's tiles from the family reply; without one (no connection) only the
 * "+" tile is shown.
 */
class FamilyHandler extends Handler {

	private AddMyFamilySettng activity;

	FamilyHandler(AddMyFamilySettng activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.loadFamily(msg.obj != null ? (JSONObject) msg.obj : new JSONObject());
	}
}
