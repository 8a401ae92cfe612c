/*
 * Collects a record date, a wake-up time and hours of effective sleep from a form, checks them
 * against the time the screen was opened, and posts them as a sleep record on a worker thread.
 * onClick opens pickers that write the date and time fields, and its submit branch runs
 * inputStatusOK, which also stores the parsed hours, before uploadData. The worker's Result comes
 * back through handler message 0x20027 on the UI thread, which closes the screen with RESULT_OK on
 * success. currentTime is captured once in onCreate and serves both as the initial field values
 * and as the upper bound for the "not in the future" checks.
 */
package net.tortavia.app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

public class TizhongRecord extends BaseActivity {
	private AppContext app;
	private TextView tvDate;
	private TextView tvEtime;
	private TextView tvSubmit;
	private ProgressBar progressBar;
	private EditText etEffective;
	/**
	 * qualityIndex picks the label from this array, which uploadData URL-encodes and sends as
	 * sleep_zhiliang.
	 */
	private String[] qualitys = new String[] { "非常好", "比较好", "一般", "不好" };// "sleep_zhiliang"

	/**
	 * Dash-separated pattern so that format(...).split("-") yields five numeric strings: year,
	 * month, day, hour, minute.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	private int mYear;
	/**
	 * mMonth is 1-based here, while the date picker is 0-based, so the picker callback adds one
	 * and the dialog constructor subtracts one.
	 */
	private int mMonth;
	private int mDay;
	private int sHour;
	private int sMinute;
	private int eHour;
	private int eMinute;
	/**
	 * Snapshot taken once in onCreate, so a screen left open keeps the "now" bound it had when it
	 * was created.
	 */
	private String[] currentTime;// 当前系统的时间
	private int qualityIndex;
	private double effectiveSleep;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.tizhong_input);
		tvDate = (TextView) findViewById(R.id.tizhong_input_tv_date);
		tvEtime = (TextView) findViewById(R.id.tizhong_input_tv_wakeup);
		tvSubmit = (TextView) findViewById(R.id.tizhong_input_tv_submit);
		progressBar = (ProgressBar) findViewById(R.id.tizhong_input_progress);
		etEffective = (EditText) findViewById(R.id.tizhong_input_et_effective);
		currentTime = dateFormat.format(new Date(new Date().getTime())).split("-");
		mYear = Integer.parseInt(currentTime[0]);
		mMonth = Integer.parseInt(currentTime[1]);
		mDay = Integer.parseInt(currentTime[2]);
		// Start and end time both begin at the creation hour and minute.
		sHour = eHour = Integer.parseInt(currentTime[3]);
		sMinute = eMinute = Integer.parseInt(currentTime[4]);
		qualityIndex = 1;
		tvDate.setText(Util.getData(mYear, mMonth, mDay));
		tvEtime.setText(Util.getTime(eHour, eMinute));
		// Created in onCreate on the UI thread, so handleMessage runs there and may touch views;
		// the worker thread in uploadData only sends messages to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A null obj means the request threw or no member was chosen. Only a Result whose
				// OK() is true closes the screen. In every other case the submit button is
				// re-enabled so the user can retry.
				case 0x20027:
					if (msg.obj != null) {
						Result res = (Result) msg.obj;
						Util.toastS(TizhongRecord.this, res.getMessage());
						if (res.OK()) {
							setResult(RESULT_OK);
							finish();
						}
					} else {
						Util.toastS(TizhongRecord.this, R.string.load_failed);
					}
					progressBar.setVisibility(View.GONE);
					tvSubmit.setClickable(true);
					break;
				default:
					break;
				}
			}
		};
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tizhong_input_tv_title:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.tizhong_input_tv_submit:
			if (inputStatusOK()) {
				// Disabling submit before the upload keeps a second tap from starting a second
				// request; the handler makes it clickable again when the result arrives.
				tvSubmit.setClickable(false);
				uploadData();
			}
			break;
		case R.id.tizhong_input_ll_wakeup:
			TimePickerDialog eTimePickerDialog = new TimePickerDialog(TizhongRecord.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						eHour = hourOfDay;
						eMinute = minute;
						tvEtime.setText(Util.getTime(eHour, eMinute));
						
					}
				}, eHour, eMinute, true);
			eTimePickerDialog.setCancelable(true);
			eTimePickerDialog.setCanceledOnTouchOutside(true);
			eTimePickerDialog.show();
			break;
		case R.id.tizhong_input_ll_date:
			DatePickerDialog datePickerDialog = new DatePickerDialog(TizhongRecord.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mYear = year;
						mMonth = monthOfYear + 1;
						mDay = dayOfMonth;
						tvDate.setText(Util.getData(mYear, mMonth, mDay));
						
					}
				}, mYear, mMonth - 1, mDay);
			datePickerDialog.setCancelable(true);
			datePickerDialog.setCanceledOnTouchOutside(true);
			datePickerDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * With no current member no thread starts; an empty 0x20027 message makes the handler toast a
	 * load failure and re-enable submit. The progress bar is shown after the worker starts and
	 * hidden by the handler.
	 */
	public void uploadData() {
		if (MyFamily.currentMember != null) {
			new Thread() {
				public void run() {
					// The message is obtained before the try, so if building params or the request
					// throws, it is still sent with a null obj and the handler reports failure.
					Message msg = handler.obtainMessage(0x20027);
					try {
						// The anonymous subclass fills the map in an instance initializer, reading
						// effectiveSleep and the date and time fields when the thread runs.
						HashMap<String, Object> params = new HashMap<String, Object>() {
							{
								put("action", "addsleepdata");
								put("userid", MyFamily.currentMember.optInt("mem_userid"));
								put("sleep_youxiao", effectiveSleep);
								// Only the date and quality label are URL-encoded as UTF-8; the
								// times and numbers go in as they are.
								put("sleepdate", URLEncoder.encode(Util.getData(mYear, mMonth, mDay), "utf-8"));
								put("sleep_zhiliang", URLEncoder.encode(qualitys[qualityIndex], "utf-8"));
								put("s_sleeptime", Util.getTime(sHour, sMinute));
								put("e_sleeptime", Util.getTime(eHour, eMinute));
							}
						};
						msg.obj = app.getResult("http://api.healthapp.example/action/json/sleep.jsp", params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}.start();
			progressBar.setVisibility(View.VISIBLE);
		} else {
			handler.sendEmptyMessage(0x20027);
		}
	}

	/**
	 * Checks run in order and the first failure toasts a message and returns false; on success
	 * effectiveSleep holds the parsed value for uploadData.
	 */
	public boolean inputStatusOK() {
		String tmp = etEffective.getText().toString().trim();
		if (StringUtils.isEmpty(tmp)) {
			Util.toastL(this, "请输入有效睡眠时间");
			return false;
		}
		try {
			effectiveSleep = Double.parseDouble(tmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Util.toastL(this, "有效睡眠时间数据格式有误");
			return false;
		}
		// Accepted range is 0 to 23 hours inclusive.
		if (effectiveSleep < 0 || effectiveSleep > 23) {
			Util.toastL(this, "有效睡眠时间不在正常范围");
			return false;
		}
		// Times become minutes since midnight. Example: start 23:00 is 1380, end 07:00 is 420;
		// since s > e, e becomes 1860, the span is 480 minutes or 8.0 hours, so an effective value
		// up to 8 passes.
		int s = sHour * 60 + sMinute;
		int e = eHour * 60 + eMinute;
		// 跨过午夜的睡眠
		if (s > e) {
			e += 24 * 60;
		}
		if (((e - s) / 60.0) < effectiveSleep) {
			Util.toastL(this, "有效睡眠时间不能大于总睡眠");
			return false;
		}
		// Compares year, month, day, then end hour and end minute against the snapshot in that
		// order, so only the wake-up time is held to "not later than now".
		if (mYear > Integer.parseInt(currentTime[0])) {
			Util.toastL(this, "日期不能超过今天");
			return false;
		} else if (mYear == Integer.parseInt(currentTime[0]) && mMonth > Integer.parseInt(currentTime[1])) {
			Util.toastL(this, "日期不能超过今天");
			return false;
		} else if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1]) && mDay > Integer.parseInt(currentTime[2])) {
			Util.toastL(this, "日期不能超过今天");
			return false;
		} else if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1]) && mDay == Integer.parseInt(currentTime[2]) && eHour > Integer.parseInt(currentTime[3])) {
			Util.toastL(this, "时间不能超过现在");
			return false;
		} else if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1]) && mDay == Integer.parseInt(currentTime[2]) && eHour == Integer.parseInt(currentTime[3]) && eMinute > Integer.parseInt(currentTime[4])) {
			Util.toastL(this, "时间不能超过现在");
			return false;
		}

		return true;
	}

	/**
	 * Back cancels the screen; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
