package net.tortavia.app.ui;

import android.widget.NumberPicker;

/**
 * Remembers the value scrolled to in DeviceHideSetting's step goal picker until it is confirmed.
 */
class StepGoalChangeListener implements NumberPicker.OnValueChangeListener {

	private DeviceHideSetting activity;

	StepGoalChangeListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		activity.lastValue = newVal;
	}
}
