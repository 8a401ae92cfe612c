/*
 * Shows four service switches for one user, loads their saved on/off states and writes each change
 * straight into shared preferences. On exit it tells the caller whether the final set of states
 * differs from the loaded one. Each switch owns one decimal digit of a running sum. Comparing the
 * sum taken at start with the one at exit reveals a net change.
 */
package net.tortavia.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import jk.himoli.com.cn.R;

import net.velsaro.app.widget.Draw_SwitchButton;

/**
 * 添加服务
 */
public class AddService extends BaseActivity {
	
	/**
	 * Keys are prefixed with the user id, so userid 7 reads "7service_pressure_on" and each user
	 * keeps separate switch states.
	 */
	public static final String SP_PRESSURE = "service_pressure_on";
	public static final String SP_GLUCOSE = "service_glucose_on";
	public static final String SP_SPORTS = "service_sports_on";
	public static final String SP_SLEEP = "service_sleep_on";
	
	private Draw_SwitchButton sbPressure, sbGlucose, sbSports, sbSleep;
	private Draw_SwitchButton.OnChangeListener changeListener;
	private SharedPreferences sp;
	private int userid;
	/** 各开关打开标记位总和
	 * <li>第四位：睡眠
	 * <li>第三位：运动
	 * <li>第二位：血糖
	 * <li>第一位：血压
	 */
	private int original = 0, modified = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_service);
		userid = getIntent().getIntExtra("userid", 0);
		sp = getSharedPreferences("user_data", MODE_PRIVATE);
		
		sbPressure = (Draw_SwitchButton) findViewById(R.id.service_sb_pressure);
		sbGlucose = (Draw_SwitchButton) findViewById(R.id.service_sb_glucose);
		sbSports = (Draw_SwitchButton) findViewById(R.id.service_sb_sports);
		sbSleep = (Draw_SwitchButton) findViewById(R.id.service_sb_sleep);
		// 设置默认开关状态
		boolean switchValue = sp.getBoolean(userid + SP_PRESSURE, true);
		// A missing key counts as on, so a user with no saved settings starts with all four
		// switches on and original equal to 1111.
		if (switchValue) {
			original ++;
		}
		sbPressure.setSwitch(switchValue);
		switchValue = sp.getBoolean(userid + SP_GLUCOSE, true);
		if (switchValue) {
			original += 10;
		}
		sbGlucose.setSwitch(switchValue);
		switchValue = sp.getBoolean(userid + SP_SPORTS, true);
		if (switchValue) {
			original += 100;
		}
		sbSports.setSwitch(switchValue);
		switchValue = sp.getBoolean(userid + SP_SLEEP, true);
		if (switchValue) {
			original += 1000;
		}
		sbSleep.setSwitch(switchValue);
		// modified starts equal to original and then follows the live switches.
		modified = original;
		
		// 开关点击事件
		changeListener = new Draw_SwitchButton.OnChangeListener() {
			
			@Override
			public void onChange(Draw_SwitchButton sb, boolean state) {
				// Each change is committed at once, so leaving the screen needs no save step; the
				// sums only decide the result code.
				SharedPreferences.Editor editor = sp.edit();
				switch (sb.getId()) {
				case R.id.service_sb_pressure:
					editor.putBoolean(userid + SP_PRESSURE, state);
					// Starting from 1111, turning glucose off gives 1101, and turning it back on
					// restores 1111.
					if (state) {
						modified ++;
					} else {
						modified --;
					}
					break;
				case R.id.service_sb_glucose:
					editor.putBoolean(userid + SP_GLUCOSE, state);
					if (state) {
						modified += 10;
					} else {
						modified -= 10;
					}
					break;
				case R.id.service_sb_sports:
					editor.putBoolean(userid + SP_SPORTS, state);
					if (state) {
						modified += 100;
					} else {
						modified -= 100;
					}
					break;
				case R.id.service_sb_sleep:
					editor.putBoolean(userid + SP_SLEEP, state);
					if (state) {
						modified += 1000;
					} else {
						modified -= 1000;
					}
					break;
				default:
					break;
				}
				editor.commit();
			}
		};
		sbPressure.setOnChangeListener(changeListener);
		sbGlucose.setOnChangeListener(changeListener);
		sbSports.setOnChangeListener(changeListener);
		sbSleep.setOnChangeListener(changeListener);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_tv_title:
			// Equal sums mean the switches ended where they started, even after toggling, so the
			// caller gets RESULT_CANCELED; any difference yields RESULT_OK.
			if (original == modified) {
				setResult(RESULT_CANCELED);
			} else {
				setResult(RESULT_OK);
			}
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back follows the same rule as the title, and returning true consumes the key so the
			// default back handling does not run.
			if (original == modified) {
				setResult(RESULT_CANCELED);
			} else {
				setResult(RESULT_OK);
			}
			finish();
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
