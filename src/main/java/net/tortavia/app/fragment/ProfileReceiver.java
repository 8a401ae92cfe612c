/*
 * Hands every broadcast it receives to the fragment's fetchSosList; the intent's action and extras
 * are never read.
 */
package net.tortavia.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A changed profile (jk.tortavia.com.cn.PROFILE) reloads SosHealthPosition's SOS list.
 */
class ProfileReceiver extends BroadcastReceiver {

	private SosHealthPosition fragment;

	ProfileReceiver(SosHealthPosition fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		fragment.fetchSosList();
	}
}
