/*
 * Shows eight on/off notification switches for the family member in MyFamily.currentMember and
 * stores them in shared preferences named guanaisetting plus that member's mem_userid. onCreate
 * reads the stored values first, so initView can set each switch from them. Every switch shares
 * one listener, which updates the matching boolean and rewrites all eight values. The
 * guanai_shezhi row is hidden unless the member is the logged-in user. Missing keys default to
 * true, so a member with no saved values sees every switch on.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.velsaro.app.widget.Draw_SwitchButton;

import org.json.JSONException;

public class MyFamily_Msg extends Activity {
	Draw_SwitchButton guanai_set;
	Draw_SwitchButton yundong_set;
	Draw_SwitchButton shuimian_set;
	Draw_SwitchButton xueya_set;
	Draw_SwitchButton xuetang_set;
	Draw_SwitchButton tiwen_set;
	Draw_SwitchButton tizhong_set;
	Draw_SwitchButton shuifen_set;
	private TextView tvAll;
	private TextView tvSound;
	private TextView tvVibrate;
	private TextView tvMymovement;
	private TextView tvMyhealth;
	private TextView tvFmmovement;
	private TextView tvFmhealth;

	/**
	 * Current state of each switch, loaded by readSetting and kept in step with the switches by
	 * switchOnChangeListener.
	 */
	private boolean guanai;
	private boolean yundong;
	private boolean shuimian;
	private boolean xueya;
	private boolean xuetang;
	private boolean tiwen;
	private boolean tizhong;
	private boolean shuifen;
	private LinearLayout guanai_shezhi;

	/**
	 * ALARM_Ga is the prefix of the preferences file name; the other constants hold the same
	 * strings that saveSetting and readSetting use as literal keys.
	 */
	public static final String ALARM_Ga = "guanaisetting";
	public static final String ALARM_Guanai = "guanai";
	public static final String ALARM_Yundong = "yundong";
	public static final String ALARM_Shuimian = "shuimian";
	public static final String ALARM_Xueya = "xueya";
	public static final String ALARM_Xuetang = "xuetang";
	public static final String ALARM_Tiwen = "tiwen";
	public static final String ALARM_Tizhong = "tizhong";
	public static final String ALARM_Shuifen = "shuifen";

	private int userid = 0;
	private AppContext app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myfamily_msg);
		app = (AppContext) getApplication();
		// init must run before initView, because initView copies the loaded booleans into the
		// switches.
		init();
		initView();
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		readSetting();
	}

	private void initView() {
		guanai_shezhi = (LinearLayout) findViewById(R.id.guanai_shezhi);
		int memberid = 0;
		try {
			// If mem_userid is missing or not an int, memberid stays 0, and the row is then hidden
			// unless getLoginUid also returns 0.
			memberid = MyFamily.currentMember.getInt("mem_userid");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (memberid != app.getLoginUid()) {
			guanai_shezhi.setVisibility(View.GONE);
		}
		guanai_set = (Draw_SwitchButton) findViewById(R.id.guanai_set);
		guanai_set.setSwitch(guanai);
		guanai_set.setOnChangeListener(switchOnChangeListener);

		yundong_set = (Draw_SwitchButton) findViewById(R.id.yundong_set);
		yundong_set.setSwitch(yundong);
		yundong_set.setOnChangeListener(switchOnChangeListener);

		shuimian_set = (Draw_SwitchButton) findViewById(R.id.shuimian_set);
		shuimian_set.setSwitch(shuimian);
		shuimian_set.setOnChangeListener(switchOnChangeListener);

		xueya_set = (Draw_SwitchButton) findViewById(R.id.xueya_set);
		xueya_set.setSwitch(xueya);
		xueya_set.setOnChangeListener(switchOnChangeListener);

		xuetang_set = (Draw_SwitchButton) findViewById(R.id.xuetang_set);
		xuetang_set.setSwitch(xuetang);
		xuetang_set.setOnChangeListener(switchOnChangeListener);

		tiwen_set = (Draw_SwitchButton) findViewById(R.id.tiwen_set);
		tiwen_set.setSwitch(tiwen);
		tiwen_set.setOnChangeListener(switchOnChangeListener);

		tizhong_set = (Draw_SwitchButton) findViewById(R.id.tizhong_set);
		tizhong_set.setSwitch(tizhong);
		tizhong_set.setOnChangeListener(switchOnChangeListener);

		shuifen_set = (Draw_SwitchButton) findViewById(R.id.shuifen_set);
		shuifen_set.setSwitch(shuifen);
		shuifen_set.setOnChangeListener(switchOnChangeListener);

		tvAll = (TextView) findViewById(R.id.tvAll);
		tvSound = (TextView) findViewById(R.id.tvSound);
		tvVibrate = (TextView) findViewById(R.id.tvVibrate);
		tvMymovement = (TextView) findViewById(R.id.tvMymovement);
		tvMyhealth = (TextView) findViewById(R.id.tvMyhealth);
		tvFmmovement = (TextView) findViewById(R.id.tvFmmovement);
		tvFmhealth = (TextView) findViewById(R.id.tvFmhealth);

	}

	private void initData() {

	}

	/**
	 * The switch is found by reference comparison; a switch matching none of the eight still leads
	 * to saveSetting, which then writes the values unchanged.
	 */
	private Draw_SwitchButton.OnChangeListener switchOnChangeListener = new Draw_SwitchButton.OnChangeListener() {

		@Override
		public void onChange(Draw_SwitchButton sb, boolean state) {
			if (sb == guanai_set) {
				guanai = state;
			} else if (sb == yundong_set) {
				yundong = state;
			} else if (sb == shuimian_set) {
				shuimian = state;
			} else if (sb == xueya_set) {
				xueya = state;
			} else if (sb == xuetang_set) {
				xuetang = state;
			} else if (sb == tiwen_set) {
				tiwen = state;
			} else if (sb == tizhong_set) {
				tizhong = state;
			} else if (sb == shuifen_set) {
				shuifen = state;
			}
			// All eight values are written each time, not only the one that changed; commit writes
			// them synchronously on the UI thread.
			saveSetting();
		}
	};

	private void switch2Changed() {
		guanai_set.setEnabled(guanai);
		yundong_set.setEnabled(yundong);
		shuimian_set.setEnabled(shuimian);
		xueya_set.setEnabled(xueya);
		xuetang_set.setEnabled(xuetang);
		tiwen_set.setEnabled(tiwen);
		tizhong_set.setEnabled(tizhong);
		shuifen_set.setEnabled(shuifen);
	}

	private void saveSetting() {
		String memberid = "";
		try {
			// Read here as a string, although initView reads it as an int; for example, a
			// mem_userid of 42 names the file guanaisetting42, the same one readSetting opens.
			memberid = MyFamily.currentMember.getString("mem_userid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("memberid:" + memberid);
		SharedPreferences settings = getSharedPreferences(ALARM_Ga + memberid, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("guanai", guanai);
		editor.putBoolean("yundong", yundong);
		editor.putBoolean("shuimian", shuimian);
		editor.putBoolean("xueya", xueya);
		editor.putBoolean("xuetang", xuetang);
		editor.putBoolean("tiwen", tiwen);
		editor.putBoolean("tizhong", tizhong);
		editor.putBoolean("shuifen", shuifen);
		editor.commit();

	}

	private void readSetting() {
		String memberid = "";
		try {
			memberid = MyFamily.currentMember.getString("mem_userid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("memberid:" + memberid);
		SharedPreferences settings = getSharedPreferences(ALARM_Ga + memberid, Context.MODE_PRIVATE);
		// Each missing key falls back to true, so switches start on for a member whose file has
		// never been saved.
		guanai = settings.getBoolean("guanai", true);
		yundong = settings.getBoolean("yundong", true);
		shuimian = settings.getBoolean("shuimian", true);
		xueya = settings.getBoolean("xueya", true);
		xuetang = settings.getBoolean("xuetang", true);
		tiwen = settings.getBoolean("tiwen", true);
		tizhong = settings.getBoolean("tizhong", true);
		shuifen = settings.getBoolean("shuifen", true);
	}

	/**
	 * Only the title view is handled: it reports RESULT_OK to the caller and closes the screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settingmsg_tv_title:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
}
