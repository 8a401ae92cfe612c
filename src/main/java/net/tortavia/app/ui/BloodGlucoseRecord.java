/*
 * Form that records one blood glucose reading with a meal time slot and a measurement date, then
 * posts it to the server. onCreate defaults to today and the first slot, and keeps today's year,
 * month and day in currentTime for validation. A submit click runs inputStatusOK, which also
 * stores the parsed value, then disables the button and calls uploadData. Its worker thread posts
 * the Result to the handler, which toasts the message, finishes with RESULT_OK on success and
 * re-enables the button. Leaving by the title or the back key sets RESULT_CANCELED.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

public class BloodGlucoseRecord extends BaseActivity
{
	private AppContext		app;
	private SimpleDateFormat	dateFormat	= new SimpleDateFormat("yyyy-MM-dd");
	private TextView			tvTime, tvDate;

	/**
	 * mMonth is 1-based; timeSlot indexes timeSlots.
	 */
	private int					mYear, mMonth, mDay, timeSlot;
	/**
	 * Today's year, month and day as strings, fixed in onCreate; inputStatusOK compares the chosen
	 * date against them.
	 */
	private String[]			currentTime;
	private String[]			timeSlots	= { "早餐前", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后", "睡前" };
	private TextView			tvSubmit;
	private EditText			etGlucose;
	private Handler				handler;
	private ProgressBar			progressBar;
	/**
	 * Set by inputStatusOK and read by uploadData's thread, so validation must run before each
	 * upload.
	 */
	private double				bloodGlucose;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.blood_glucose_input);
		tvTime = (TextView) findViewById(R.id.glucose_input_tv_time);
		tvDate = (TextView) findViewById(R.id.glucose_input_tv_date);
		tvSubmit = (TextView) findViewById(R.id.glucose_input_tv_submit);
		etGlucose = (EditText) findViewById(R.id.glucose_input_et_glucose);
		progressBar = (ProgressBar) findViewById(R.id.glucose_input_progress);
		long now = new Date().getTime();
		currentTime = dateFormat.format(new Date(now)).split("-");
		mYear = Integer.parseInt(currentTime[0]);
		mMonth = Integer.parseInt(currentTime[1]);
		mDay = Integer.parseInt(currentTime[2]);
		timeSlot = 0;// 默认为早餐前
		tvTime.setText(timeSlots[timeSlot]);
		tvDate.setText(Util.getData(mYear, mMonth, mDay));

		handler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what)
				{
					// Matches obtainMessage(131111) in uploadData; a null obj means the request
					// threw.
					case 131111:
						if (msg.obj != null)
						{
							Result result = (Result) msg.obj;
							Util.toastS(BloodGlucoseRecord.this, result.getMessage());
							if (result.OK())
							{
								setResult(Activity.RESULT_OK);
								finish();
							}
						}
						else
						{
							Util.toastS(BloodGlucoseRecord.this, R.string.load_failed);
						}
						progressBar.setVisibility(View.GONE);
						// Re-enabled after success or failure, so a failed upload can be sent
						// again.
						tvSubmit.setClickable(true);
					break;
				}
			};
		};
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.glucose_input_tv_title:// 标题返回按钮
				setResult(Activity.RESULT_CANCELED);
				finish();
			break;
			case R.id.glucose_input_tv_submit:// 提交按钮
				if (inputStatusOK())
				{
					tvSubmit.setClickable(false);
					uploadData();
				}
			break;
			case R.id.glucose_input_ll_time:// 时间段选择
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setCancelable(true).setItems(timeSlots, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						timeSlot = which;
						tvTime.setText(timeSlots[timeSlot]);
					}
				}).show();
			break;
			case R.id.glucose_input_ll_date:// 日期选择
				// DatePickerDialog months are 0-based while mMonth is 1-based, so the dialog opens
				// at mMonth - 1 and stores monthOfYear + 1. Picking the third month gives
				// monthOfYear 2 and mMonth 3.
				android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						BloodGlucoseRecord.this.mYear = year;
						BloodGlucoseRecord.this.mMonth = monthOfYear + 1;
						BloodGlucoseRecord.this.mDay = dayOfMonth;
						BloodGlucoseRecord.this.tvDate.setText(Util.getData(mYear, mMonth, mDay));
					}
				}, mYear, mMonth - 1, mDay);
				datePickerDialog.setCancelable(true);
				datePickerDialog.setCanceledOnTouchOutside(true);
				datePickerDialog.show();
			break;
		}
	}

	public void uploadData()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				Message msg = handler.obtainMessage(131111);
				try
				{
					HashMap<String, Object> params = new HashMap<String, Object>()
					{
						{
							put("action", "addbgdata");
							put("userid", app.getLoginUid());
							put("foruserid", app.getLoginUid());
							// The formatted date is URL-encoded as UTF-8 before it is sent.
							put("bg_measuretime", URLEncoder.encode(Util.getData(mYear, mMonth, mDay), "utf-8"));
							put("bloodglucosevalue", bloodGlucose);
							// Sent as the timeSlots index, 0 to 6.
							put("timetype", timeSlot);
						}
					};
					msg.obj = app.getResult("http://api.health.example/action/json_201411/bloodglucose.jsp", params, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true only when the text is non-empty, parses as a double, lies in (0, 20] and the
	 * date is not after today. Each failure shows its own toast and returns false. For example, 0
	 * and 20.5 are rejected and 20 is accepted.
	 */
	public boolean inputStatusOK()
	{
		boolean b = false;
		String value = etGlucose.getText().toString().trim();
		if (StringUtils.isEmpty(value))
			Util.toastL(this, "请输入血糖值");
		else
		{
			try
			{
				bloodGlucose = Double.parseDouble(value);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				Util.toastL(this, "血糖值数据格式有误");
				return b;
			}
			if (bloodGlucose <= 0 || bloodGlucose > 20)
				Util.toastL(this, "血糖值不在正常范围");
			else
			{
				// Compares year, then month, then day against currentTime. With month 5 and day 10
				// as today, month 5 day 11 is rejected while month 4 day 30 passes.
				if (mYear > Integer.parseInt(currentTime[0]))
					Util.toastL(this, "日期不能超过今天");
				else if (mYear == Integer.parseInt(currentTime[0]) && mMonth > Integer.parseInt(currentTime[1]))
					Util.toastL(this, "日期不能超过今天");
				else if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1]) && mDay > Integer.parseInt(currentTime[2]))
					Util.toastL(this, "日期不能超过今天");
				else
					b = true;
			}
		}
		return b;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes with RESULT_CANCELED and consumes the key; other keys get default
		// handling.
		boolean flag = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				setResult(Activity.RESULT_CANCELED);
				finish();
			break;
			default:
				flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}
}
