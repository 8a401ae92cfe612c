/*
 * Keeps eight on/off message-reminder preferences in the SettingsMsg shared preferences file.
 * onCreate reads them into the mb fields, each defaulting to true, and binds each to its
 * Draw_SwitchButton; one shared listener writes a switch's new state back to its field. The all
 * switch gates the six sound, vibrate, movement and health switches: switch2Changed enables or
 * disables them and greys their labels, while the night switch stays independent. The fields are
 * written back to preferences on pause and again on destroy.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.velsaro.app.widget.Draw_SwitchButton;

/**
 * Class: SettingsMsg.java
 * Description: 设置消息提醒页面
 * 
 */

public class SettingsMsg extends Activity {
    /**
     * Name of the preferences file passed to getSharedPreferences; the constants below are the
     * keys inside it, and they are public constants that other classes can read.
     */
    public static final String ALARM_PREFS_NAME = "SettingsMsg";
    public static final String ALARM_NIGHT = "night";
	public static final String ALARM_ALL = "all";
	public static final String ALARM_SOUND = "sound";
	public static final String ALARM_VIBRATE = "vibrate";
	public static final String ALARM_MYMOVEMENT = "mymovement";
	public static final String ALARM_MYHEALTH = "myhealth";
	public static final String ALARM_FMMOVEMENT = "fmmovement";
	public static final String ALARM_FMHEALTH = "fmhealth";

	Draw_SwitchButton btnNight;
	Draw_SwitchButton btnAll;
	Draw_SwitchButton btnSound;
	Draw_SwitchButton btnVibrate;
	Draw_SwitchButton btnMymovement;
	Draw_SwitchButton btnMyhealth;
	Draw_SwitchButton btnFmmovement;
	Draw_SwitchButton btnFmhealth;
	/**
	 * In-memory copies of the switch states: readSetting fills them, the listener updates them,
	 * and saveSetting writes them out.
	 */
	private boolean mbNight;
	private boolean mbAll;
	private boolean mbSound;
	private boolean mbVibrate;
	private boolean mbMymovement;
	private boolean mbMyhealth;
	private boolean mbFmmovement;
	private boolean mbFmhealth;
	private TextView tvAll;
	private TextView tvSound;
	private TextView tvVibrate;
	private TextView tvMymovement;
	private TextView tvMyhealth;
	private TextView tvFmmovement;
	private TextView tvFmhealth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_msg);
		// Order matters: readSetting must fill the fields before initView passes them to setSwitch
		// and switch2Changed.
		init();
		initView();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The process may be killed after pause without onDestroy running, so persist here.
		saveSetting();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Toggles are also saved in onPause. commit writes synchronously, so the
		// values are on disk once the activity is destroyed.
		saveSetting();
	}

	private void init() {
		readSetting();
	}

	/**
	 * Looks up every switch, shows its stored state and attaches the shared listener, then looks
	 * up the labels; switch2Changed runs last because it uses both the switches and the TextViews.
	 */
	private void initView() {
		this.btnNight = (Draw_SwitchButton) findViewById(R.id.btnNight);
		this.btnNight.setSwitch(mbNight);
		this.btnNight.setOnChangeListener(switchOnChangeListener);
		this.btnAll = (Draw_SwitchButton) findViewById(R.id.btnAll);
		this.btnAll.setSwitch(mbAll);
		this.btnAll.setOnChangeListener(switchOnChangeListener);
		this.btnSound = (Draw_SwitchButton) findViewById(R.id.btnSound);
		this.btnSound.setSwitch(mbSound);
		this.btnSound.setOnChangeListener(switchOnChangeListener);
		this.btnVibrate = (Draw_SwitchButton) findViewById(R.id.btnVibrate);
		this.btnVibrate.setSwitch(mbVibrate);
		this.btnVibrate.setOnChangeListener(switchOnChangeListener);
		this.btnMymovement = (Draw_SwitchButton) findViewById(R.id.btnMymovement);
		this.btnMymovement.setSwitch(mbMymovement);
		this.btnMymovement.setOnChangeListener(switchOnChangeListener);
		this.btnMyhealth = (Draw_SwitchButton) findViewById(R.id.btnMyhealth);
		this.btnMyhealth.setSwitch(mbMyhealth);
		this.btnMyhealth.setOnChangeListener(switchOnChangeListener);
		this.btnFmmovement = (Draw_SwitchButton) findViewById(R.id.btnFmmovement);
		this.btnFmmovement.setSwitch(mbFmmovement);
		this.btnFmmovement.setOnChangeListener(switchOnChangeListener);
		this.btnFmhealth = (Draw_SwitchButton) findViewById(R.id.btnFmhealth);
		this.btnFmhealth.setSwitch(mbFmhealth);
		this.btnFmhealth.setOnChangeListener(switchOnChangeListener);
		
		tvAll = (TextView) findViewById(R.id.tvAll);
		tvSound = (TextView) findViewById(R.id.tvSound);
		tvVibrate = (TextView) findViewById(R.id.tvVibrate);
		tvMymovement = (TextView) findViewById(R.id.tvMymovement);
		tvMyhealth = (TextView) findViewById(R.id.tvMyhealth);
		tvFmmovement = (TextView) findViewById(R.id.tvFmmovement);
		tvFmhealth = (TextView) findViewById(R.id.tvFmhealth);
		switch2Changed();
	}

    
	private void initData() {
		
	}

	/**
	 * Declared as a field initializer, so it is assigned before onCreate runs and is non-null when
	 * initView attaches it. Each branch matches the source switch by identity, and only the all
	 * switch also refreshes the dependent controls.
	 */
	private Draw_SwitchButton.OnChangeListener switchOnChangeListener = new Draw_SwitchButton.OnChangeListener() {
		@Override
		public void onChange(Draw_SwitchButton sb, boolean state) {
			if (sb == btnNight) {
				mbNight = state;
			} else if (sb == btnAll) {
				mbAll = state; 
				switch2Changed();
			} else if (sb == btnSound) {
				mbSound = state;
			} else if (sb == btnVibrate) {
				mbVibrate = state;
			} else if (sb == btnMymovement) {
				mbMymovement = state;
			} else if (sb == btnMyhealth) {
				mbMyhealth = state;
			} else if (sb == btnFmmovement) {
				mbFmmovement = state;
			} else if (sb == btnFmhealth) {
				mbFmhealth = state;
			}
		}
	};
	
	/**
	 * Example: with mbAll false, the six dependent switches are disabled, their labels use
	 * black_6, and tvAll offers to turn reminders on, while their own stored flags are left as
	 * they were. btnNight and its state are never touched here.
	 */
	private void switch2Changed() {
		btnSound.setEnabled(mbAll);
		btnVibrate.setEnabled(mbAll);
		btnMymovement.setEnabled(mbAll);
		btnMyhealth.setEnabled(mbAll);
		btnFmmovement.setEnabled(mbAll);
		btnFmhealth.setEnabled(mbAll);

		tvAll.setText(mbAll ? "关闭消息提醒功能" : "开启消息提醒功能");
		tvSound.setTextColor(getResources().getColor(mbAll ? R.color.black_2 : R.color.black_6));
		tvVibrate.setTextColor(getResources().getColor(mbAll ? R.color.black_2 : R.color.black_6));
		tvMymovement.setTextColor(getResources().getColor(mbAll ? R.color.black_2 : R.color.black_6));
		tvMyhealth.setTextColor(getResources().getColor(mbAll ? R.color.black_2 : R.color.black_6));
		tvFmmovement.setTextColor(getResources().getColor(mbAll ? R.color.black_2 : R.color.black_6));
		tvFmhealth.setTextColor(getResources().getColor(mbAll ? R.color.black_2 : R.color.black_6));
	}

	private void saveSetting() {
        SharedPreferences settings = getSharedPreferences(ALARM_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(ALARM_NIGHT, mbNight);
        editor.putBoolean(ALARM_ALL, mbAll);
        editor.putBoolean(ALARM_SOUND, mbSound);
        editor.putBoolean(ALARM_VIBRATE, mbVibrate);
        editor.putBoolean(ALARM_MYMOVEMENT, mbMymovement);
        editor.putBoolean(ALARM_MYHEALTH, mbMyhealth);
        editor.putBoolean(ALARM_FMMOVEMENT, mbFmmovement);
        editor.putBoolean(ALARM_FMHEALTH, mbFmhealth);
        // commit writes on the calling thread, and both callers are lifecycle methods on the UI
        // thread, so the write finishes before they return.
        editor.commit();
    }
	
	private void readSetting() {
        SharedPreferences settings = getSharedPreferences(ALARM_PREFS_NAME, MODE_PRIVATE);
        // A missing key means the value was never saved, so every reminder starts on by default.
        mbNight = settings.getBoolean(ALARM_NIGHT, true);
        mbAll = settings.getBoolean(ALARM_ALL, true);
        mbSound = settings.getBoolean(ALARM_SOUND, true);
        mbVibrate = settings.getBoolean(ALARM_VIBRATE, true);
        mbMymovement = settings.getBoolean(ALARM_MYMOVEMENT, true);
        mbMyhealth = settings.getBoolean(ALARM_MYHEALTH, true);
        mbFmmovement = settings.getBoolean(ALARM_FMMOVEMENT, true);
        mbFmhealth = settings.getBoolean(ALARM_FMHEALTH, true);
    }
	
	/**
	 * Only the title view is handled, and it closes the screen; onPause then saves the switches.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.settingmsg_tv_title:
			finish();
			break;
			
		default:
			break;
		}
	}
}
