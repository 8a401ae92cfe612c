/*
 * Collects one blood pressure reading (systolic, diastolic, heart rate) with a measurement date
 * and time, checks it, and posts it on a background thread for the member held in
 * IndexActivity.currentMember. onCreate fills the date and time from the clock and builds the
 * handler. onClick routes taps, and submit runs inputStatusOK and then uploadData. The upload
 * worker sends one message that the handler turns into a toast and, on success, a RESULT_OK
 * finish. sbp, dbp and hr are written only by inputStatusOK and read by uploadData, so validation
 * must come first.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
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

public class BloodPressureRecord extends BaseActivity
{
	private EditText etHr;
	private EditText etSbp;
	private EditText etDbp;
	private TextView tvSubmit;
	private TextView tvDate;
	private TextView tvTime;
	private ProgressBar progressBar;
	private AppContext app;
	/**
	 * Clock parts (year, 1-based month, day, hour, minute) taken once in onCreate; inputStatusOK
	 * compares against them, so "now" means when the screen opened, not when submit is pressed.
	 */
	private String[] currentTime;
	private Handler handler;
	/**
	 * Parsed readings set by inputStatusOK and read later by the upload thread.
	 */
	private int dbp, sbp, hr;

	/**
	 * Chosen measurement moment; mMonth is 1-based, e.g. 3 for March, unlike the picker's 0-based
	 * month.
	 */
	private int mYear, mMonth, mDay, mHour, mMinute;

	/**
	 * The dash-separated pattern lets onCreate split the formatted clock into five numeric parts,
	 * e.g. a time of 09:05 gives "09" and "05", parsed as 9 and 5.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (AppContext) getApplication();
		setContentView(R.layout.blood_pressure_input);

		etSbp = (EditText) findViewById(R.id.pressure_input_et_sbp);
		etDbp = (EditText) findViewById(R.id.pressure_input_et_dbp);
		etHr = (EditText) findViewById(R.id.pressure_input_et_hr);
		tvSubmit = (TextView) findViewById(R.id.pressure_input_tv_submit);
		tvDate = (TextView) findViewById(R.id.pressure_input_tv_date);
		tvTime = (TextView) findViewById(R.id.pressure_input_tv_time);
		progressBar = (ProgressBar) findViewById(R.id.pressure_input_progress);
		currentTime = dateFormat.format(new Date(new Date().getTime())).split("-");
		mYear = Integer.parseInt(currentTime[0]);
		mMonth = Integer.parseInt(currentTime[1]);
		mDay = Integer.parseInt(currentTime[2]);
		mHour = Integer.parseInt(currentTime[3]);
		mMinute = Integer.parseInt(currentTime[4]);
		tvDate.setText(Util.getData(mYear, mMonth, mDay));
		tvTime.setText(Util.getTime(mHour, mMinute));
		// Handles code 131111, the only code uploadData sends. A null obj, sent when no member is
		// chosen or the request threw, shows load_failed; otherwise the result's message is shown
		// and success closes with RESULT_OK. In every case the spinner hides and submit becomes
		// clickable again, undoing what onClick and uploadData set.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 131111:
						if (msg.obj != null)
						{
							Result res = (Result) msg.obj;
							Util.toastS(BloodPressureRecord.this, res.getMessage());
							if (res.OK())
							{
								BloodPressureRecord.this.setResult(RESULT_OK);
								BloodPressureRecord.this.finish();
							}
						}
						else
						{
							Util.toastS(BloodPressureRecord.this, R.string.load_failed);
						}
						progressBar.setVisibility(View.GONE);
						tvSubmit.setClickable(true);
						break;
				}
			}
		};
	}

	/**
	 * 点击事件监听<br>
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.pressure_input_tv_title:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.pressure_input_tv_submit:
				if (inputStatusOK())
				{
					// Submit stays disabled until the handler answers, so repeated taps cannot
					// start more uploads.
					tvSubmit.setClickable(false);
					uploadData();
				}
				break;
			case R.id.pressure_input_ll_sbp:
				etSbp.requestFocus();
				break;
			case R.id.pressure_input_ll_dbp:
				etDbp.requestFocus();
				break;
			case R.id.pressure_input_ll_hr:
				etHr.requestFocus();
				break;
			case R.id.pressure_input_ll_date:
				DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
				{

					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						mYear = year;
						// Picker months are 0-based; they are stored 1-based to match currentTime
						// and turned back (mMonth - 1) when the picker is reopened.
						mMonth = monthOfYear + 1;
						mDay = dayOfMonth;
						tvDate.setText(Util.getData(mYear, mMonth, mDay));
					}
				}, mYear, mMonth - 1, mDay);
				datePickerDialog.setCancelable(true);
				datePickerDialog.setCanceledOnTouchOutside(true);
				datePickerDialog.show();
				break;
			case R.id.pressure_input_ll_time:
				TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
				{

					public void onTimeSet(TimePicker view, int hourOfDay, int minute)
					{
						mHour = hourOfDay;
						mMinute = minute;
						tvTime.setText(Util.getTime(mHour, mMinute));
					}
				}, mHour, mMinute, true);
				timePickerDialog.setCancelable(true);
				timePickerDialog.setCanceledOnTouchOutside(true);
				timePickerDialog.show();
				break;
		}
	}

	/**
	 * 上传血压数据
	 */
	public void uploadData()
	{
		// With no member chosen no request is made; the empty message reaches the handler with obj
		// null, so the failure toast shows and submit is re-enabled.
		if (IndexActivity.currentMember != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Obtained before the try so that a failed request still sends a message, with
					// obj left null, which the handler reports as a load failure.
					Message msg = handler.obtainMessage(131111);
					try
					{
						HashMap<String, Object> cansu = new HashMap<String, Object>()
						{
							{
								put("action", "addbpdata");
								put("userid", app.getLoginUid());
								put("foruserid", IndexActivity.currentMember.get("key_userid"));
								// Date and time are joined with a space and URL-encoded as UTF-8.
								put("bp_measuretime", URLEncoder.encode(Util.getData(mYear, mMonth, mDay) + " " + Util.getTime(mHour, mMinute), "utf-8"));
								put("bp_sbp", sbp);
								put("bp_dbp", dbp);
								// Mean pressure by integer division: sbp 120 and dbp 80 give (120
								// + 160) / 3 = 93.
								put("bp_mp", (sbp + 2 * dbp) / 3);
								put("bp_pulse", hr);
							}
						};
						msg.obj = app.getResult("http://health.example/action/json_201411/bloodpressure.jsp", cansu, null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			// The spinner is shown on the UI thread once the worker has started; the handler hides
			// it again.
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			handler.sendEmptyMessage(131111);
		}
	}

	/**
	 * 检查输入数据合法性
	 */
	public boolean inputStatusOK()
	{
		String s = etSbp.getText().toString().trim();
		if (StringUtils.isEmpty(s))
		{
			Util.toastL(this, "请输入收缩压");
			return false;
		}
		try
		{
			sbp = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			Util.toastL(this, "收缩压数据格式有误");
			return false;
		}
		// Systolic must be 1 to 500; the later checks allow diastolic 1 to 400 and heart rate 1 to
		// 250.
		if (sbp <= 0 || sbp > 500)
		{
			Util.toastL(this, "收缩压不在正常范围");
			return false;
		}

		s = etDbp.getText().toString().trim();
		if (StringUtils.isEmpty(s))
		{
			Util.toastL(this, "请输入舒张压");
			return false;
		}
		try
		{
			dbp = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			Util.toastL(this, "舒张压数据格式有误");
			return false;
		}
		if (dbp <= 0 || dbp > 400)
		{
			Util.toastL(this, "舒张压不在正常范围");
			return false;
		}
		// Equal values are rejected too, e.g. 90 over 90.
		if (dbp >= sbp)
		{
			Util.toastL(this, "舒张压应该小于收缩压");
			return false;
		}

		s = etHr.getText().toString().trim();
		if (StringUtils.isEmpty(s))
		{
			Util.toastL(this, "请输入心率");
			return false;
		}
		try
		{
			hr = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			Util.toastL(this, "心率数据格式有误");
			return false;
		}
		if (hr <= 0 || hr > 250)
		{
			Util.toastL(this, "心率不在正常范围");
			return false;
		}
		// These five checks reject a moment later than currentTime by comparing year, then month,
		// day, hour and minute, each only when all larger units are equal. With currentTime at
		// 14:30 today, 14:31 today fails the minute check, while 15:00 yesterday passes because
		// the day is smaller.
		if (mYear > Integer.parseInt(currentTime[0]))
		{
			Util.toastL(this, "日期不能超过今天");
			return false;
		}
		if (mYear == Integer.parseInt(currentTime[0]) && mMonth > Integer.parseInt(currentTime[1]))
		{
			Util.toastL(this, "日期不能超过今天");
			return false;
		}
		if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1])
				&& mDay > Integer.parseInt(currentTime[2]))
		{
			Util.toastL(this, "日期不能超过今天");
			return false;
		}
		if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1])
				&& mDay == Integer.parseInt(currentTime[2]) && mHour > Integer.parseInt(currentTime[3]))
		{
			Util.toastL(this, "时间不能超过现在");
			return false;
		}
		if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1])
				&& mDay == Integer.parseInt(currentTime[2]) && mHour == Integer.parseInt(currentTime[3])
				&& mMinute > Integer.parseInt(currentTime[4]))
		{
			Util.toastL(this, "时间不能超过现在");
			return false;
		}
		return true;
	}

	/**
	 * 按钮返回事件监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
		// Only back is consumed: it closes the screen, with RESULT_CANCELED.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
