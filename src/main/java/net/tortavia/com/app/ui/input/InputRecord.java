/*
 * Collects one day's step count, distance and calories for the currently selected family member
 * and posts them to a server. The date starts as today and can be changed in a DatePickerDialog.
 * Submit runs inputStatusOK, which parses and range-checks the three fields into int fields and
 * rejects future dates. uploadData then posts from a background thread and hands the Result back
 * through handler with what 131111. On success the screen returns RESULT_OK and closes; otherwise
 * the submit button becomes clickable again.
 */
package net.tortavia.com.app.ui.input;

import android.app.DatePickerDialog;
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
import net.tortavia.app.ui.BaseActivity;
import net.tortavia.app.ui.MyFamily;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

public class InputRecord extends BaseActivity {

	private TextView tvSubmit;
	private AppContext app;
	private EditText etSteps, etDistance, etCalorie;
	private Handler handler;
	private ProgressBar progressBar;
	/**
	 * Filled only by inputStatusOK and read by uploadData, so validation must run before the
	 * upload.
	 */
	private int steps, distance, calorie;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * mMonth is 1-based (1 to 12), while DatePickerDialog works with 0-based months.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Today's yyyy-MM-dd string split into year, month and day parts when the screen is created;
	 * it serves as the upper bound for the date check.
	 */
	private String[] currentTime;
	private TextView tvDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();

		// 设置布局内容
		setContentView(R.layout.sports_input);

		tvSubmit = (TextView) findViewById(R.id.sports_input_tv_submit);
		tvDate = (TextView) findViewById(R.id.sports_input_tv_date);
		etSteps = (EditText) findViewById(R.id.sports_input_et_steps);
		etDistance = (EditText) findViewById(R.id.sports_input_et_distance);
		etCalorie = (EditText) findViewById(R.id.sports_input_et_calorie);
		progressBar = (ProgressBar) findViewById(R.id.sports_input_progress);

		currentTime = dateFormat.format(new Date(new Date().getTime())).split("-");
		mYear = Integer.parseInt(currentTime[0]);
		mMonth = Integer.parseInt(currentTime[1]);
		mDay = Integer.parseInt(currentTime[2]);
		tvDate.setText(Util.getData(mYear, mMonth, mDay));

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// obj is the Result from getResult, or null if the request threw. A null result
				// shows load_failed. In every case the progress bar is hidden and submit is
				// re-enabled, although a successful result has already called finish.
				switch (msg.what) {
				case 131111:
					if (msg.obj != null) {
						Result res = (Result) msg.obj;
						Util.toastS(InputRecord.this, res.getMessage());
						if (res.OK()) {
							setResult(RESULT_OK);
							finish();
						}
					} else
						Util.toastS(InputRecord.this, R.string.load_failed);
					// 失去进度条
					progressBar.setVisibility(View.GONE);
					// 提交按钮可点
					tvSubmit.setClickable(true);
					break;
				}
			}
		};
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sports_input_ll_date:
			// The dialog receives mMonth - 1 and the chosen month is stored as monthOfYear + 1;
			// for example, picking the fourth month gives monthOfYear 3, which is stored as 4.
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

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
		case R.id.sports_input_tv_title:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.sports_input_tv_submit:// 提交按钮的逻辑
			// Submit stays unclickable until the handler answers or uploadData finds no current
			// member, which blocks duplicate posts.
			if (inputStatusOK()) {
				// 设置提交按钮不可点击,防止同一时间点击多次提交
				tvSubmit.setClickable(false);
				// 关于上传数据的业务
				uploadData();
			}
			break;
		}
	}

	public void uploadData() {
		// Without a selected member no request is sent; a failure toast is shown and submit is
		// re-enabled.
		if (MyFamily.currentMember != null) {
			new Thread(new Runnable() {
				public void run() {
					// The message is sent even when building or running the request throws,
					// leaving obj null, which the handler treats as failure.
					Message msg = handler.obtainMessage(131111);
					try {
						HashMap<String, Object> params = new HashMap<String, Object>() {
							{
								put("action", "addsportdata");
								put("userid", MyFamily.currentMember.optInt("mem_userid"));
								// The formatted date is URL-encoded as UTF-8 before it goes into
								// the parameters.
								put("uploadtime", URLEncoder.encode(Util.getData(mYear, mMonth, mDay), "utf-8"));
								put("bushu", steps);
								put("distance", distance);
								put("kcal", calorie);
							}
						};
						msg.obj = app.getResult("http://api.example/action/json_201411/sports.jsp", params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			// 显示进度条
			progressBar.setVisibility(View.VISIBLE);
		} else {
			Util.toastS(InputRecord.this, R.string.load_failed);
			// 提交按钮可点
			tvSubmit.setClickable(true);
		}
	}

	public boolean inputStatusOK() {
		// Checks steps, then distance, then calories, then the date, and the first failure shows a
		// toast and returns false. Steps and distance must be 1 to 99999 and calories 1 to 1999;
		// for example, "abc" fails parsing with a format message, and "0" parses but fails the
		// range check.
		boolean isOK = false;
		String strSteps = etSteps.getText().toString().trim();
		if (StringUtils.isEmpty(strSteps)) {
			Util.toastL(this, "请输入步数");
			return isOK;
		}
		try {
			steps = Integer.parseInt(strSteps);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Util.toastL(this, "步数数据格式有误");
			return isOK;
		}
		if (steps <= 0 || steps > 99999) {
			Util.toastL(this, "步数不在正常范围");
			return isOK;
		}

		String strDistance = etDistance.getText().toString().trim();
		if (StringUtils.isEmpty(strDistance)) {
			Util.toastL(this, "请输入距离");
			return isOK;
		}
		try {
			distance = Integer.parseInt(strDistance);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Util.toastL(this, "距离数据格式有误");
			return isOK;
		}
		if (distance <= 0 || distance > 99999) {
			Util.toastL(this, "距离不在正常范围");
			return isOK;
		}

		String strCalorie = etCalorie.getText().toString().trim();
		if (StringUtils.isEmpty(strCalorie)) {
			Util.toastL(this, "请输入卡路里");
			return isOK;
		}
		try {
			calorie = Integer.parseInt(strCalorie);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Util.toastL(this, "卡路里数据格式有误");
			return isOK;
		}
		if (calorie <= 0 || calorie > 1999) {
			Util.toastL(this, "卡路里不在正常范围");
			return isOK;
		}
		
		// Compares year, then month, then day against today. For example, the same year and month
		// with a day one past today is rejected by the third branch.
		if (mYear > Integer.parseInt(currentTime[0])) {
			Util.toastL(this, "日期不能超过今天");
			return isOK;
		} else if (mYear == Integer.parseInt(currentTime[0]) && mMonth > Integer.parseInt(currentTime[1])) {
			Util.toastL(this, "日期不能超过今天");
			return isOK;
		} else if (mYear == Integer.parseInt(currentTime[0]) && mMonth == Integer.parseInt(currentTime[1])
				&& mDay > Integer.parseInt(currentTime[2])) {
			Util.toastL(this, "日期不能超过今天");
			return isOK;
		}

		isOK = true;
		return isOK;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels without uploading and consumes the key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
