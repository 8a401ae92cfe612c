/*
 * Settings screen for a user's height, weight, daily step goal and a start and end time. initViews
 * starts a ProfileLoader thread and a DeviceLoader thread with the "userId" and "deviceID" intent
 * extras, shows the loading bar and fills the views with defaults. The retry label starts a
 * RefreshTask thread. Each settings row opens a NumberPicker dialog or a TimePickerDialog, and
 * each of those gets listener objects constructed with this activity.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.ui.util.BodyMetrics;
import net.tellatra.util.Util;
import net.velsaro.app.bean.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceHideSetting extends BaseActivity implements OnClickListener {
	private LinearLayout userLayout, heightLayout, endTimeLayout,
			startTimeLayout, stepGoalLayout, weightLayout, deviceLayout;
	JSONObject settingsJson, reportJson, dataJson;

	User profile;
	ProgressBar loadingBar;
	TextView retryText;
	private TextView backText;
	JSONArray recordArray;
	String endTime, startTime;
	TextView endTimeText, startTimeText, heightText, weightText,
			idealHeightText, stepsText, userNameText;
	TextView[] textViews;
	String userId = null;
	String deviceId = null;
	AppContext appContext;
	int lastValue = -1;
	int stepGoal = 10000;
	int defaultAge = 65;
	int defaultWeight = 60;
	int defaultHeight = 170;
	int hour, minute;

	String[] dialogLabels;
	/**
	 * Fifteen labels shown by the step picker; the picker's value is an index from 0 to 14 into
	 * this array.
	 */
	String[] stepGoalOptions = new String[] { "1000", "2000", "3000", "4000",
			"5000", "6000", "7000", "8000", "9000", "10000", "12000", "14000",
			"16000", "18000", "20000" };

	private NumberPicker numberPicker;
	private AlertDialog pickerDialog;

	/**
	 * Created by the field initialiser, so it exists before onCreate runs.
	 */
	Handler handler = new DeviceHandler(this);

	private void initViews() {
		loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
		retryText = (TextView) findViewById(R.id.text_button_retry);
		backText = (TextView) findViewById(R.id.text_title_back);
		userLayout = (LinearLayout) findViewById(R.id.vw_head_user);
		stepsText = (TextView) findViewById(R.id.text_steps);
		idealHeightText = (TextView) findViewById(R.id.text_height_ideal);
		weightText = (TextView) findViewById(R.id.text_weight_curt);
		userNameText = (TextView) findViewById(R.id.text_user_name);
		startTimeText = (TextView) findViewById(R.id.text_time_start);
		endTimeText = (TextView) findViewById(R.id.text_time_end);
		heightText = (TextView) findViewById(R.id.text_height_cur);
		heightLayout = (LinearLayout) findViewById(R.id.vw_height_cur);
		userLayout = (LinearLayout) findViewById(R.id.vw_head_user);
		stepGoalLayout = (LinearLayout) findViewById(R.id.vw_steps_goal);
		deviceLayout = (LinearLayout) findViewById(R.id.vw_head_device);
		weightLayout = (LinearLayout) findViewById(R.id.vw_weight_curt);
		endTimeLayout = (LinearLayout) findViewById(R.id.vw_time_end);
		startTimeLayout = (LinearLayout) findViewById(R.id.vw_time_start);

		// The profile thread gets no IDs, while the device thread gets the user and device IDs
		// read just below; both threads start before profile is created.
		this.startProfileThread(false);
		this.userId = this.getIntent().getStringExtra("userId");
		this.deviceId = this.getIntent().getStringExtra("deviceID");
		this.startDeviceThread(true, userId, deviceId);
		loadingBar.setVisibility(View.VISIBLE);
		retryText.setVisibility(View.GONE);
		// profile starts as a fresh User that fillViews fills with defaults, so the height and
		// weight pickers open at 170 cm and 60 kg until those values change.
		profile = new User();
		// 展示数据
		this.fillViews();
	}

	private void startProfileThread(boolean showind) {
		ProfileLoader profileLoader = new ProfileLoader(this, showind);
		new Thread(profileLoader).start();
	}

	private void startDeviceThread(boolean indicator, String userId,
			String deviceID) {
		DeviceLoader deviceLoader = new DeviceLoader(this, indicator, userId,
				deviceID);
		new Thread(deviceLoader).start();
	}

	/**
	 * Puts fixed defaults (age 65, 170 cm, 60 kg) into the profile and shows the 10000-step goal.
	 * It captures the current hour and minute, which become both displayed times and the initial
	 * values of both time pickers.
	 */
	private void fillViews() {

		Calendar calendar = Calendar.getInstance();
		this.hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.minute = calendar.get(Calendar.MINUTE);
		userNameText.setText(this.appContext.getLoginInfo().getName());
		profile.setAge(defaultAge);
		// 保存默认值
		profile.setHeight(defaultHeight);
		profile.setWeight(defaultWeight);
		// 设置信息
		heightText.setText(new StringBuilder().append(profile.getHeight())
				.append("cm").toString());
		stepsText.setText(new StringBuilder().append(stepGoal)
				.append("步").toString());
		idealHeightText.setText(new StringBuilder().append(
				BodyMetrics.idealHeight(profile.getHeight())).append("cm")
				.toString());
		weightText.setText(new StringBuilder().append(profile.getWeight())
				.append("kg").toString());

		endTime = Util.getTime(hour, minute);
		startTime = Util.getTime(hour, minute);
		startTimeText.setText(startTime);
		endTimeText.setText(endTime);

		textViews = new TextView[3];
		// 事件
		retryText.setOnClickListener(this);
		backText.setOnClickListener(this);
		userLayout.setOnClickListener(this);
		stepGoalLayout.setOnClickListener(this);
		deviceLayout.setOnClickListener(this);
		weightLayout.setOnClickListener(this);
		heightLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		startTimeLayout.setOnClickListener(this);
	}

	/**
	 * Runs RefreshTask on a new thread; onClick shows the loading bar again when it starts.
	 */
	private void refreshData() {
		RefreshTask refreshTask = new RefreshTask(this);
		new Thread(refreshTask).start();
	}

	/**
	 * Allows 120 to 250 cm and opens at the stored height, or at 170 when the stored height is 0;
	 * changes go to HeightChangeListener.
	 */
	private void showHeightPicker() {
		numberPicker = new NumberPicker(this);
		// 身高为120-250cm
		numberPicker.setMinValue(120);
		numberPicker.setMaxValue(250);
		numberPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		if (profile.getHeight() == 0) {
			numberPicker.setValue(170);
		} else {
			numberPicker.setValue(profile.getHeight());
		}
		numberPicker.setOnValueChangedListener(new HeightChangeListener(this));
		// The confirm label and HeightConfirmListener sit on the negative button, and the cancel
		// label and HeightCancelListener sit on the positive one, so the listeners decide the
		// outcome, not the button roles; the weight and step dialogs follow the same pattern.
		pickerDialog = new AlertDialog.Builder(this)
		// Set Dialog Title
				.setTitle("修改身高 (cm)")
				// Set Dialog Box View as numeric picker
				.setView(numberPicker)
				// Set Dialog Box in cancellable
				.setCancelable(true)
				.setNegativeButton("确定", new HeightConfirmListener(this))
				.setPositiveButton("取消", new HeightCancelListener(this))
				.create();
		pickerDialog.show();
	}

	/**
	 * Same pattern as the height picker, for 10 to 100 kg, falling back to 60 when the stored
	 * weight is 0.
	 */
	private void showWeightPicker() {
		numberPicker = new NumberPicker(this);
		// 体重为10 - 100
		numberPicker.setMinValue(10);
		numberPicker.setMaxValue(100);
		numberPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		if (profile.getWeight() == 0) {
			numberPicker.setValue(60);
		} else {
			numberPicker.setValue(profile.getWeight());
		}
		numberPicker.setOnValueChangedListener(new WeightChangeListener(this));
		pickerDialog = new AlertDialog.Builder(this)
		// Set Dialog Title
				.setTitle("修改体重 (kg)")
				// Set Dialog Box View as numeric picker
				.setView(numberPicker)
				// Set Dialog Box in cancellable
				.setCancelable(true)
				.setNegativeButton("确定", new WeightConfirmListener(this))
				.setPositiveButton("取消", new WeightCancelListener(this))
				.create();
		pickerDialog.show();
	}

	/**
	 * The picker works on indices 0 to 14, displayed through stepGoalOptions. Up to 10000 the
	 * index is stepGoal / 1000 - 1, so 10000 gives 9 ("10000") and 7000 gives 6 ("7000"). Above
	 * that, goals round up to the next option, so 11000 gives 10 ("12000"). A goal above 20000
	 * sets no value.
	 */
	private void showStepGoalPicker() {
		numberPicker = new NumberPicker(this);
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(14);
		numberPicker.setDisplayedValues(stepGoalOptions);
		numberPicker.setFocusable(false);
		numberPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		if (this.stepGoal == 0) {
			numberPicker.setValue(10000);
		} else {
			if (stepGoal <= 10000) {
				numberPicker.setValue(stepGoal / 1000 - 1);
			} else if (stepGoal <= 12000) {
				numberPicker.setValue(10);
			} else if (stepGoal <= 14000) {
				numberPicker.setValue(11);
			} else if (stepGoal <= 16000) {
				numberPicker.setValue(12);
			} else if (stepGoal <= 18000) {
				numberPicker.setValue(13);
			} else if (stepGoal <= 20000) {
				numberPicker.setValue(14);
			}
		}
		numberPicker.setOnValueChangedListener(new StepGoalChangeListener(this));
		pickerDialog = new AlertDialog.Builder(this)
		// Set Dialog Title
				.setTitle("修改目标(步)")
				// Set Dialog Box View as numeric picker
				.setView(numberPicker)
				// Set Dialog Box in cancellable
				.setCancelable(true)
				.setNegativeButton("确定", new StepGoalConfirmListener(this))
				.setPositiveButton("取消", new StepGoalCancelListener(this))
				.create();
		pickerDialog.show();
	}

	/**
	 * Opens in 24-hour mode at the hour and minute captured in fillViews, not at the time of the
	 * click.
	 */
	private void showStartTimePicker() {
		TimePickerDialog startPicker = new TimePickerDialog(this,
				new StartTimeListener(this), this.hour, this.minute, true);
		startPicker.setCancelable(true);
		startPicker.setCanceledOnTouchOutside(true);
		startPicker.show();
	}

	/**
	 * Mirrors showStartTimePicker but reports to EndTimeListener.
	 */
	private void showEndTimePicker() {
		TimePickerDialog endTimePicker = new TimePickerDialog(this,
				new EndTimeListener(this), this.hour, this.minute, true);
		endTimePicker.setCancelable(true);
		endTimePicker.setCanceledOnTouchOutside(true);
		endTimePicker.show();
	}

	@Override
	public void onClick(View view) {
		// Back finishes the activity, and retry starts a refresh and shows the loading bar again.
		// The user and device header rows are registered as well but reach default and do nothing.
		switch (view.getId()) {
		case R.id.text_title_back:
			this.finish();
			break;
		case R.id.text_button_retry: {
			this.refreshData();
			this.loadingBar.setVisibility(View.VISIBLE);
			this.retryText.setVisibility(View.GONE);
		}
			break;
		case R.id.vw_steps_goal:
			showStepGoalPicker();
			break;
		case R.id.vw_weight_curt:
			showWeightPicker();
			break;
		case R.id.vw_height_cur:
			showHeightPicker();
			break;
		case R.id.vw_time_end:
			showEndTimePicker();
			break;
		case R.id.vw_time_start:
			showStartTimePicker();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before initViews because fillViews reads the login name through it.
		this.appContext = (AppContext) this.getApplication();
		setContentView(R.layout.activity_devicehide);
		initViews();
	}
}
