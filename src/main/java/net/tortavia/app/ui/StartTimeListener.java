package net.tortavia.app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import net.tellatra.util.Util;

/**
 * Keeps the start time set in DeviceHideSetting's time picker ("HH:mm") and shows it.
 */
class StartTimeListener implements TimePickerDialog.OnTimeSetListener {

	private DeviceHideSetting activity;

	StartTimeListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		activity.startTime = Util.getTime(hourOfDay, minute);
		activity.startTimeText.setText(activity.startTime);
	}
}
