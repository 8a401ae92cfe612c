package net.tortavia.app.ui;

import android.app.TimePickerDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.widget.Draw_SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 设备设置
 * Opened from BindDevice with the device row (JSON string) in extra "device". The settings are
 * kept per device in the AppContext properties under "devicesetting_<id>_bth",
 * "devicesetting_<id>_autoclosebth" ("1"/"0") and "devicesetting_<id>_closetime" ("HH:mm"),
 * with <id> the row's "id" (the same id DeviceListAdapter sends as sb_id when unbinding).
 * Unbinding stays in BindDevice's list (DeviceListAdapter, action deldeveice).
 */
public class DeviceSetting extends BaseActivity {
	private AppContext app;
	private JSONObject device;
	private String key;
	private BitmapManager bmpManager;
	private Draw_SwitchButton sbBth, sbAutoCloseBth;
	private TextView tvCloseTime;
	private int closeHour, closeMinute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);
		app = (AppContext) getApplication();
		try {
			device = new JSONObject(getIntent().getStringExtra("device"));
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}
		key = "devicesetting_" + device.optInt("id");

		// 设备名称和图片
		TextView tvName = (TextView) findViewById(R.id.device_tv_name);
		tvName.setText(device.optString("sb_name", "未知设备"));
		ImageView ivPic = (ImageView) findViewById(R.id.device_iv_pic);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.pic1));
		String imgUrl = device.optString("sb_pic");
		if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
			bmpManager.loadBitmap(imgUrl, ivPic);
		}

		sbBth = (Draw_SwitchButton) findViewById(R.id.device_sb_bth);
		sbAutoCloseBth = (Draw_SwitchButton) findViewById(R.id.device_sb_autoclosebth);
		tvCloseTime = (TextView) findViewById(R.id.device_tv_closetime);

		// 读取保存的设置; a device never set shows both switches off and the current time.
		sbBth.setSwitch("1".equals(app.getProperty(key + "_bth")));
		sbAutoCloseBth.setSwitch("1".equals(app.getProperty(key + "_autoclosebth")));
		if (app.containsProperty(key + "_closetime")) {
			String[] time = app.getProperty(key + "_closetime").split(":");
			closeHour = StringUtils.toInt(time[0], 0);
			closeMinute = StringUtils.toInt(time[1], 0);
		} else {
			Calendar calendar = Calendar.getInstance();
			closeHour = calendar.get(Calendar.HOUR_OF_DAY);
			closeMinute = calendar.get(Calendar.MINUTE);
		}
		tvCloseTime.setText(Util.getTime(closeHour, closeMinute));

		// Attached after the saved state is shown, so restoring does not save again.
		sbBth.setOnChangeListener(new Draw_SwitchButton.OnChangeListener() {
			@Override
			public void onChange(Draw_SwitchButton sb, boolean state) {
				app.setProperty(key + "_bth", state ? "1" : "0");
			}
		});
		sbAutoCloseBth.setOnChangeListener(new Draw_SwitchButton.OnChangeListener() {
			@Override
			public void onChange(Draw_SwitchButton sb, boolean state) {
				app.setProperty(key + "_autoclosebth", state ? "1" : "0");
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.device_tv_title:
			finish();
			break;
		case R.id.device_ll_closetime:
			TimePickerDialog timePicker = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							closeHour = hourOfDay;
							closeMinute = minute;
							String time = Util.getTime(hourOfDay, minute);
							app.setProperty(key + "_closetime", time);
							tvCloseTime.setText(time);
						}
					}, closeHour, closeMinute, true);
			timePicker.setCancelable(true);
			timePicker.setCanceledOnTouchOutside(true);
			timePicker.show();
			break;
		}
	}
}
