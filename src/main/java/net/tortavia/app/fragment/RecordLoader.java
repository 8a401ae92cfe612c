package net.tortavia.app.fragment;

import android.os.Message;

/**
 * Loads the current member's SOS records for SosDistoryRecordActivity (the same list as
 * SosHealthPosition's); the reply goes to its handler.
 */
class RecordLoader implements Runnable {

	private SosDistoryRecordActivity fragment;

	RecordLoader(SosDistoryRecordActivity fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Message msg = fragment.handler.obtainMessage();
		msg.obj = SosListLoader.load(fragment.appContext);
		msg.sendToTarget();
	}
}
