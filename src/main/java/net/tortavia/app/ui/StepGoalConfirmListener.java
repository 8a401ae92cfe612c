package net.tortavia.app.ui;

import android.content.DialogInterface;

/**
 * Keeps the step goal chosen in DeviceHideSetting's picker (the value is an index into
 * stepGoalOptions) and shows it; without scrolling the goal stays.
 */
class StepGoalConfirmListener implements DialogInterface.OnClickListener {

	private DeviceHideSetting activity;

	StepGoalConfirmListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.lastValue != -1) {
			activity.stepGoal = Integer.parseInt(activity.stepGoalOptions[activity.lastValue]);
			activity.stepsText.setText(activity.stepGoal + "步");
		}
		activity.lastValue = -1;
	}
}
