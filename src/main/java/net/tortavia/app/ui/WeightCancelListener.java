package net.tortavia.app.ui;

import android.content.DialogInterface;

/**
 * Closes DeviceHideSetting's weight picker and drops the value scrolled to.
 */
class WeightCancelListener implements DialogInterface.OnClickListener {

	private DeviceHideSetting activity;

	WeightCancelListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.lastValue = -1;
	}
}
