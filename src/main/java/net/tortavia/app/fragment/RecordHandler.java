package net.tortavia.app.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Shows the SOS list reply (obj, null when the request failed) in SosDistoryRecordActivity.
 */
class RecordHandler extends Handler {

	private SosDistoryRecordActivity fragment;

	RecordHandler(SosDistoryRecordActivity fragment) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		fragment.handleResponse((JSONObject) msg.obj);
	}
}
