package net.tortavia.app.ui;

import android.content.DialogInterface;

/**
 * Closes DeviceHideSetting's height picker and drops the value scrolled to.
 */
class HeightCancelListener implements DialogInterface.OnClickListener {

	private DeviceHideSetting activity;

	HeightCancelListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.lastValue = -1;
	}
}
