package net.tortavia.app.ui;

import android.content.DialogInterface;

/**
 * Closes DeviceHideSetting's step goal picker and drops the value scrolled to.
 */
class StepGoalCancelListener implements DialogInterface.OnClickListener {

	private DeviceHideSetting activity;

	StepGoalCancelListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.lastValue = -1;
	}
}
