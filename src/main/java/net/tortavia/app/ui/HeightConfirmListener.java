package net.tortavia.app.ui;

import android.content.DialogInterface;

import net.tortavia.app.ui.util.BodyMetrics;

/**
 * Keeps the height scrolled to (cm) in DeviceHideSetting's profile and shows it with its stride;
 * without scrolling the height stays.
 */
class HeightConfirmListener implements DialogInterface.OnClickListener {

	private DeviceHideSetting activity;

	HeightConfirmListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.lastValue != -1) {
			activity.profile.setHeight(activity.lastValue);
			activity.heightText.setText(activity.lastValue + "cm");
			activity.idealHeightText.setText(BodyMetrics.idealHeight(activity.lastValue) + "cm");
		}
		activity.lastValue = -1;
	}
}
