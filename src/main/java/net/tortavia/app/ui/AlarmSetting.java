/*
 * Lets the user edit one alarm held as an int array from the "settings" extra, then hands the same
 * array back. Index 0 is on/off, 1 and 2 are hour and minute, 3 is the repeat interval in minutes,
 * and 4 to 10 hold one flag per weekday box. Each control writes straight into this shared array
 * as it changes, so there is no separate save step. Tapping the title or pressing Back returns the
 * array with RESULT_OK and finishes.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import jk.himoli.com.cn.R;

import net.tellatra.util.Util;
import net.velsaro.app.widget.Draw_SwitchButton;

/*
 * 闹钟
 * 
 */
public class AlarmSetting extends BaseActivity {
	private Draw_SwitchButton sbSwitch;
	private TextView tvStatus, tvTime, tvRepeat;
	/**
	 * Seven boxes; box i mirrors settings[4 + i], both when loaded and in the shared change
	 * listener.
	 */
	private CheckBox[] cbWeekdays;
	// 普通闹钟
	private int[] settings;
	/**
	 * Interval choices for the picker: picker index i shows timeSlices[i], and the 14 entries give
	 * the index range 0 to 13 used below.
	 */
	private String[] timeSlices = new String[] { "1", "2", "3", "4", "5", "10",
			"15", "20", "25", "30", "35", "40", "50", "60" };
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The incoming array needs at least 11 elements, because indexes 0 to 10 are read below
		// and written by the listeners without a length check.
		setContentView(R.layout.alarm_setting);
		// 获得传递过来的数据
		settings = getIntent().getIntArrayExtra("settings");

		// 初始化数据,0-关闭，1-打开
		sbSwitch = (Draw_SwitchButton) findViewById(R.id.alarm_sb_switch);
		tvStatus = (TextView) findViewById(R.id.alarm_tv_status);
		tvTime = (TextView) findViewById(R.id.alarm_tv_time);
		tvRepeat = (TextView) findViewById(R.id.alarm_tv_repeat);

		// 是否在某一天重复
		cbWeekdays = new CheckBox[7];
		cbWeekdays[0] = (CheckBox) findViewById(R.id.alarm_cb_weekday0);
		cbWeekdays[1] = (CheckBox) findViewById(R.id.alarm_cb_weekday1);
		cbWeekdays[2] = (CheckBox) findViewById(R.id.alarm_cb_weekday2);
		cbWeekdays[3] = (CheckBox) findViewById(R.id.alarm_cb_weekday3);
		cbWeekdays[4] = (CheckBox) findViewById(R.id.alarm_cb_weekday4);
		cbWeekdays[5] = (CheckBox) findViewById(R.id.alarm_cb_weekday5);
		cbWeekdays[6] = (CheckBox) findViewById(R.id.alarm_cb_weekday6);
		// 闹钟开关状态
		if (settings[0] == 0) {
			sbSwitch.setSwitch(false);
			tvStatus.setText("关闭");
		} else {
			sbSwitch.setSwitch(true);
			tvStatus.setText("打开");
		}
		// 闹钟时间
		tvTime.setText(Util.getTime(settings[1], settings[2]));
		tvRepeat.setText(settings[3] + "分钟");
		// 每天是否重复提醒
		for (int i = 0; i < cbWeekdays.length; i++) {
			if (settings[4 + i] == 0) {
				cbWeekdays[i].setChecked(false);
			} else {
				cbWeekdays[i].setChecked(true);
			}
		}

		onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Maps each weekday box id to its slot, 4 to 10, and stores 1 or 0; any other id
				// falls to default and changes nothing.
				switch (buttonView.getId()) {
				case R.id.alarm_cb_weekday0:
					if (isChecked)
						settings[4] = 1;
					else
						settings[4] = 0;
					break;
				case R.id.alarm_cb_weekday1:
					if (isChecked)
						settings[5] = 1;
					else
						settings[5] = 0;
					break;
				case R.id.alarm_cb_weekday2:
					if (isChecked)
						settings[6] = 1;
					else
						settings[6] = 0;
					break;
				case R.id.alarm_cb_weekday3:
					if (isChecked)
						settings[7] = 1;
					else
						settings[7] = 0;
					break;
				case R.id.alarm_cb_weekday4:
					if (isChecked)
						settings[8] = 1;
					else
						settings[8] = 0;
					break;
				case R.id.alarm_cb_weekday5:
					if (isChecked)
						settings[9] = 1;
					else
						settings[9] = 0;
					break;
				case R.id.alarm_cb_weekday6:
					if (isChecked)
						settings[10] = 1;
					else
						settings[10] = 0;
					break;
				default:
					break;
				}
			}
		};

		// Listeners are attached only after the boxes were set from the array, so the setChecked
		// calls above do not fire them.
		for (int i = 0; i < cbWeekdays.length; i++) {
			cbWeekdays[i].setOnCheckedChangeListener(onCheckedChangeListener);
		}

		sbSwitch.setOnChangeListener(new Draw_SwitchButton.OnChangeListener() {
			@Override
			public void onChange(Draw_SwitchButton sb, boolean state) {
				// Keeps settings[0] and the status text in step with the switch; from here the
				// stored value is always 1 or 0, whatever nonzero value came in.
				if (state == true) {
					settings[0] = 1;
					tvStatus.setText("打开");
				} else {
					settings[0] = 0;
					tvStatus.setText("关闭");
				}
			}
		});
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_tv_title:
			Intent data = new Intent();
			data.putExtra("settings", settings);
			AlarmSetting.this.setResult(RESULT_OK, data);
			AlarmSetting.this.finish();
			break;
		case R.id.alarm_ll_time:
			// 24-hour picker opened at the stored hour and minute; only onTimeSet changes the
			// array and label, so cancelling leaves them as they were.
			TimePickerDialog startTimePicker = new TimePickerDialog(
					AlarmSetting.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							settings[1] = hourOfDay;
							settings[2] = minute;
							tvTime.setText(Util.getTime(hourOfDay, minute));
						}
					}, settings[1], settings[2], true);
			startTimePicker.setCancelable(true);
			startTimePicker.setCanceledOnTouchOutside(true);
			startTimePicker.show();
			break;
		case R.id.alarm_ll_repeat:
			NumberPicker numberPicker = new NumberPicker(this);
			numberPicker.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					return timeSlices[value];
				}
			});
			numberPicker.setWrapSelectorWheel(false);
			numberPicker.setMinValue(0);
			numberPicker.setMaxValue(13);
			numberPicker.setDisplayedValues(timeSlices);
			numberPicker.setFocusable(false);

			// Turns stored minutes into a picker index. 1 to 5 give value minus 1 (3 gives index
			// 2, "3"), and 0 or less clamps to 0. 6 to 40 use value / 5 + 3 (10 gives 5, "10"; 40
			// gives 11), and an in-between value lands nearby (7 gives 4, "5"). 41 to 60 use value
			// / 10 + 7 (50 gives 12, 60 gives 13). Above 60 nothing is set and the wheel stays at
			// index 0.
			if (settings[3] <= 5) {
				int pos = settings[3] - 1;
				if (pos <= 0)
					pos = 0;
				numberPicker.setValue(pos);
			} else if (settings[3] <= 40) {
				numberPicker.setValue(settings[3] / 5 + 3);
			} else if (settings[3] <= 60) {
				int pos = settings[3] / 10 + 7;
				if (pos > 13)
					pos = 13;
				numberPicker.setValue(pos);
			}

			numberPicker
					.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker picker,
								int oldVal, int newVal) {
							// Each wheel move is stored at once; the dialog has no confirm button,
							// so closing it keeps the last value picked.
							settings[3] = Integer.parseInt(timeSlices[newVal]);
							tvRepeat.setText(timeSlices[newVal] + "分钟");
						}
					});
			(new AlertDialog.Builder(this)).setTitle(R.string.sports_target)
					.setView(numberPicker).setCancelable(true).create().show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent data = new Intent();
			data.putExtra("settings", settings);
			AlarmSetting.this.setResult(RESULT_OK, data);
			AlarmSetting.this.finish();
			break;
		}
		// Back returns the edited array with RESULT_OK, the same as the title tap; other keys get
		// the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
