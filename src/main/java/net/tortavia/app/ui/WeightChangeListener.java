package net.tortavia.app.ui;

import android.widget.NumberPicker;

/**
 * Remembers the value scrolled to in DeviceHideSetting's weight picker until it is confirmed.
 */
class WeightChangeListener implements NumberPicker.OnValueChangeListener {

	private DeviceHideSetting activity;

	WeightChangeListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		activity.lastValue = newVal;
	}
}
