package net.tortavia.app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import net.tellatra.util.Util;

/**
 * Keeps the end time set in DeviceHideSetting's time picker ("HH:mm") and shows it.
 */
class EndTimeListener implements TimePickerDialog.OnTimeSetListener {

	private DeviceHideSetting activity;

	EndTimeListener(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		activity.endTime = Util.getTime(hourOfDay, minute);
		activity.endTimeText.setText(activity.endTime);
	}
}
