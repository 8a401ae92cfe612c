package net.tortavia.app.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * SosHealthPosition's UI thread side: LOCATION (a fix with an address) refreshes the distance,
 * time and address texts; SOS_LIST shows the reply of the SOS list (obj, null when the request
 * failed).
 */
class UiHandler extends Handler {

	static final int LOCATION = 131089;
	static final int SOS_LIST = 1;

	private SosHealthPosition fragment;

	UiHandler(SosHealthPosition fragment) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case LOCATION:
			fragment.updateInfoText();
			break;
		case SOS_LIST:
			fragment.handleSosResponse((JSONObject) msg.obj);
			break;
		}
	}
}
