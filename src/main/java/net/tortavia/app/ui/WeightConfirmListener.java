package net.tortavia.app.ui;

import android.content.DialogInterface;

/**
 * Keeps the weight scrolled to (kg) in DeviceHideSetting's profile and shows it; without scrolling
 * the weight stays.
 */
class WeightConfirmListener implements DialogInterface.OnClickListener {

	private DeviceHideSetting activity;

	WeightConfirmListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.lastValue != -1) {
			activity.profile.setWeight(activity.lastValue);
			activity.weightText.setText(activity.lastValue + "kg");
		}
		activity.lastValue = -1;
	}
}
