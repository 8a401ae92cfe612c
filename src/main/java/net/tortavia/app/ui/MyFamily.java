/*
 * Shows one family member at a time as swipeable pages in a ViewPager, with a left menu and a
 * right menu that lists the family members. Page building runs through two handlers. A posted
 * message goes first to ccHandler, which hands it to djHandler. djHandler rebuilds the fragments
 * and indicator dots from that member's SharedPreferences flags. It then either refreshes the
 * first page or starts the family and service fetches, whose replies arrive at handler under
 * message codes 131081, 131087 and 131082. State lives in static fields (userid, username,
 * actionapp, familyArray, currentMember, fuwuJson) that changePage and the handlers overwrite as
 * the shown member changes.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.FragmentViewPagerAdapter;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.widget.BaseFragmentActivity;
import net.velsaro.app.widget.FragmentBloodPressure;
import net.velsaro.app.widget.FragmentCare;
import net.velsaro.app.widget.FragmentShuifen;
import net.velsaro.app.widget.FragmentSleep;
import net.velsaro.app.widget.FragmentSports;
import net.velsaro.app.widget.FragmentTiwen;
import net.velsaro.app.widget.FragmentTizhong;
import net.velsaro.app.widget.FragmentXuetang;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFamily extends BaseFragmentActivity {
	public static final String ARGUMENTS = "arguments";
	/**
	 * Starts as the login uid, then changePage sets it to the shown member's mem_userid. djHandler
	 * uses it to pick its preferences file and to decide whether the first page is added.
	 */
	public static int userid = 0;
	public static Handler addmemberhandler;
	/**
	 * Key of the selected page, copied from yonghuapp_s in onPageSelected.
	 */
	public static String actionapp = "";
	/**
	 * Display name of the shown member, used as the prefix of every page title set in
	 * onPageSelected and runfragment.
	 */
	public static String username;
	private RotateAnimation mRotateAnimation;
	private AppContext app;
	private JSONObject familyDataObject;
	private JSONObject taskDataObject;
	/**
	 * The memArray of the last successful family response, read by getCurrentMember and
	 * addMemberToMenu.
	 */
	public static JSONArray familyArray;
	/**
	 * The member whose pages are on screen. getCurrentMember picks it after each family load, and
	 * a tap on a right-menu row replaces it.
	 */
	public static JSONObject currentMember;
	public static JSONObject fuwuJson;
	private TextView tvNick;
	private ImageView ivIcon;
	private SlidingMenu slidingMenu;
	private LinearLayout llFamilyContainer;
	private BitmapManager bmpManager;
	/**
	 * Server refresh_time in seconds. The family reply and the service reply both overwrite it.
	 */
	private long refreshTime;
	private ViewPager viewPager;
	private Context context;
	String DEVICE_PREFS_NAME = "com.example.wp808.device";
	private LinearLayout family_ll_wode;
	private ImageView family_item_wode_icon;
	private TextView family_item_wode_name;
	int m_nActivityResult = 0;

	private FragmentCare fragmentCare;
	private FragmentBloodPressure fragmentBp;
	private FragmentXuetang fragmentXt;
	private FragmentSports fragmentSports;
	private FragmentSleep fragmentSleep;
	private FragmentTiwen fragmentTw;
	private FragmentShuifen fragmentSf;
	private FragmentTizhong fragmentTz;

	private FragmentViewPagerAdapter mPagerAdapter;
	/**
	 * Page count of the last djHandler build, equal to the sizes of friendsters and ivIndicators.
	 */
	private int PAGES = 1;
	/**
	 * Index of the bright indicator dot; onPageSelected dims this one before moving on.
	 */
	private int currentPage = 0;
	private ImageView[] ivIndicators;
	private ImageView ivRefresh;
	private static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
	private static final int ROTATION_ANIMATION_DURATION = 1200;
	private static final String IMAGE_FILE_NAME = "tmp_yishihu_icon.jpg";
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	Calendar mCalendar;
	public Handler djHandler;

	public Handler ccHandler;
	private ArrayList<Fragment> friendsters = new ArrayList<Fragment>();
	public String yonghuapp = "";
	/**
	 * One-based build counter: the next page goes into yonghuapp_s[nowpage - 1], so after a build
	 * nowpage - 1 is the page count.
	 */
	private int nowpage = 1;
	private int countpage = 2;
	/**
	 * Maps pager position to page key. The build writes at most 8 of the 9 slots, and slots past
	 * the current page count keep values from earlier builds.
	 */
	private String[] yonghuapp_s = new String[9];

	/**
	 * username and userid are set before initData, so the first djHandler build reads the login
	 * user's preferences and includes the first page.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((AppContext) getApplication());
		context = this;
		setContentView(R.layout.my_family_menu_frame);
		username = "";
		userid = app.getLoginUid();
		init();
		initview();
		initData();
	}

	public void init() {
	}

	/**
	 * Binds views and wires the pager, the sliding menus and the refresh spinner. The pager starts
	 * with an empty fragment list until djHandler fills it.
	 */
	public void initview() {
		slidingMenu = (SlidingMenu) findViewById(R.id.family_slidingmenu);
		viewPager = (ViewPager) findViewById(R.id.family_viewpager);
		family_ll_wode = (LinearLayout) findViewById(R.id.family_ll_wode);
		family_item_wode_icon = (ImageView) findViewById(R.id.family_item_wode_icon);
		family_item_wode_name = (TextView) findViewById(R.id.family_item_wode_name);
		ivIcon = (ImageView) findViewById(R.id.family_iv_icon);
		tvNick = (TextView) findViewById(R.id.family_tv_name);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swaps the bright dot from the old page to the new one. This relies on
				// ivIndicators holding one dot per page, which djHandler keeps true.
				ivIndicators[currentPage]
						.setImageResource(R.drawable.dot_white20);
				currentPage = position;
				ivIndicators[currentPage].setImageResource(R.drawable.dot_white);
				// The checks below set the header to the member name plus a suffix for each key.
				// Only some branches reassign actionapp, which already holds the key.
				actionapp = yonghuapp_s[position];
				if (yonghuapp_s[position].toString().equals("xiaoxi")) {
					actionapp = "xiaoxi";
					tvNick.setText(username + "的消息");
				}
				if (yonghuapp_s[position].toString().equals("yundong")) {
					actionapp = "yundong";
					tvNick.setText(username + "的运动");
					// Of all the pages, only the sports fragment is told to reload its data when
					// it is selected.
					if (fragmentSports != null)
						fragmentSports.changeData();
				}
				if (yonghuapp_s[position].toString().equals("xueya")) {
					actionapp = "xueya";
					tvNick.setText(username + "的血压");

				}
				if (yonghuapp_s[position].toString().equals("xuetang")) {
					tvNick.setText(username + "的血糖");

				}
				if (yonghuapp_s[position].toString().equals("shuimian")) {
					actionapp = "shuimian";
					tvNick.setText(username + "的睡眠");

				}
				if (yonghuapp_s[position].toString().equals("tizhong")) {
					tvNick.setText(username + "的体重");

				}
				if (yonghuapp_s[position].toString().equals("tiwen")) {
					tvNick.setText(username + "的体温");

				}
				if (yonghuapp_s[position].toString().equals("shuifen")) {
					tvNick.setText(username + "的水分");

				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The adapter starts with the empty friendsters list; djHandler later hands it each new
		// list through setFragments.
		mPagerAdapter = new FragmentViewPagerAdapter(
				getSupportFragmentManager(), friendsters);

		viewPager.setAdapter(mPagerAdapter);

		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.logo_default1));
		// Both menus are enabled. addMemberToMenu later replaces this secondary layout with a
		// freshly inflated copy that holds the member rows.
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setSecondaryMenu(R.layout.my_family_menu_right);
		slidingMenu.setSlidingEnabled(true);
		// No touch opens a menu from the content, so menus open only through onClick and
		// onKeyDown.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				// Sliding stays enabled on page 0. On other pages it is turned off when a menu
				// closes and back on when one opens. MainHost.needBackKey is true only while a
				// menu is open.
				if (currentPage != 0) {
					slidingMenu.setSlidingEnabled(true);
				}
				MainHost.needBackKey = true;
			}

		});
		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				if (currentPage != 0)
					slidingMenu.setSlidingEnabled(false);
				MainHost.needBackKey = false;
			}

		});

		// Two full turns about the icon centre every 1200 ms, repeating until handler case 131081
		// cancels it.
		mRotateAnimation = new RotateAnimation(0, 360 * 2,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setFillAfter(true);
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		ivRefresh = (ImageView) findViewById(R.id.family_iv_refresh);
	}

	private void initData() {
		// Rebuilds the page set for the member in userid, then starts the follow-up that msg.arg2
		// selects.
		djHandler = new Handler() {
			public void handleMessage(Message msg) {
				String text = AjaxXml.getString((String) msg.obj);
				Bundle bundle = new Bundle();
				System.out.println("alarm:guanaisetting" + userid);

				// One preferences file per member id, so each member has their own page switches.
				// A missing key counts as true, so every optional page is shown by default.
				SharedPreferences s = getSharedPreferences("guanaisetting"
						+ userid, MODE_PRIVATE);
				// 重新创建fragment数据
				friendsters = new ArrayList<Fragment>();
				// The counter is reset before the build; friendsters is a new list, so the
				// adapter's old list is not modified.
				nowpage = 1;
				// 判断是否显示
				System.out.println("userid" + userid);
				System.out.println("app.getLoginUid()" + app.getLoginUid());
				// The old fragment references are cleared so runfragment and onPageSelected never
				// call changeData on a fragment that is no longer in the pager.
				fragmentCare = null;
				fragmentBp = null;
				fragmentSports = null;
				fragmentSleep = null;
				fragmentTw = null;
				fragmentXt = null;
				fragmentSf = null;
				fragmentTz = null;
				// The first page appears only for the logged-in user's own view, or when userid is
				// still 0. Example: own view with no stored flags gives 8 pages and nowpage ends
				// at 9; another member with "shuimian" set false gives 6.
				if (userid == app.getLoginUid() || userid == 0) {
					yonghuapp_s[nowpage - 1] = "xiaoxi";
					fragmentCare = new FragmentCare();
					friendsters.add(fragmentCare);
					nowpage++;
				}
				if (s.getBoolean("yundong", true)) {
					yonghuapp_s[nowpage - 1] = "yundong";
					fragmentSports = new FragmentSports();
					friendsters.add(fragmentSports);
					nowpage++;
				}
				if (s.getBoolean("shuimian", true)) {
					yonghuapp_s[nowpage - 1] = "shuimian";
					fragmentSleep = new FragmentSleep();
					friendsters.add(fragmentSleep);
					nowpage++;
				}

				if (s.getBoolean("xueya", true)) {
					yonghuapp_s[nowpage - 1] = "xueya";
					fragmentBp = new FragmentBloodPressure();
					friendsters.add(fragmentBp);
					nowpage++;
				}

				if (s.getBoolean("xuetang", true)) {
					yonghuapp_s[nowpage - 1] = "xuetang";
					fragmentXt = new FragmentXuetang();
					friendsters.add(fragmentXt);
					nowpage++;
				}

				if (s.getBoolean("tiwen", true)) {
					yonghuapp_s[nowpage - 1] = "tiwen";
					fragmentTw = new FragmentTiwen();
					friendsters.add(fragmentTw);
					nowpage++;
				}

				if (s.getBoolean("shuifen", true)) {
					yonghuapp_s[nowpage - 1] = "shuifen";
					fragmentSf = new FragmentShuifen();
					friendsters.add(fragmentSf);
					nowpage++;
				}

				if (s.getBoolean("tizhong", true)) {
					yonghuapp_s[nowpage - 1] = "tizhong";
					fragmentTz = new FragmentTizhong();
					friendsters.add(fragmentTz);
					nowpage++;
				}

				// 初始化界面
				currentPage = 0;

				// Example: 6 pages added leaves nowpage at 7, so PAGES is 6 and six dots are made.
				PAGES = nowpage - 1;
				LinearLayout llIndicator = (LinearLayout) findViewById(R.id.family_ll_indicator);
				llIndicator.removeAllViews();
				ivIndicators = new ImageView[PAGES];
				// The first dot is bright and has no margin. Each later dot is dim with a 10-pixel
				// left margin. With no pages the array is empty and neither block adds a dot.
				if (PAGES > 0) {
					ivIndicators[0] = new ImageView(MyFamily.this);
					ivIndicators[0].setLayoutParams(new LinearLayout.LayoutParams(16, 16));
					ivIndicators[0]
							.setImageResource(R.drawable.dot_white);
					llIndicator.addView(ivIndicators[0]);
				}
				LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
						16, 16);
				childParams.setMargins(10, 0, 0, 0);
				for (int i = 1; i < ivIndicators.length; i++) {
					ivIndicators[i] = new ImageView(MyFamily.this);
					ivIndicators[i].setLayoutParams(childParams);
					ivIndicators[i]
							.setImageResource(R.drawable.dot_white20);
					llIndicator.addView(ivIndicators[i]);
				}

				// The dots were rebuilt with index 0 bright, so currentPage must be 0 before the
				// next onPageSelected dims it.
				currentPage = 0;
				mPagerAdapter.setFragments(friendsters);
				mPagerAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(0, false);
				// arg2 1 goes back through ccHandler with arg1 1, which ends in runfragment. arg2
				// 0 starts both network fetches instead.
				if (msg.arg2 == 1) {
					loadData("", ccHandler, 1, 1);
				}

				if (msg.arg2 == 0) {
					loadData(false);
					loadfuwuData(false);
				}

			}
		};
		// Routes by msg.arg1: 1 refreshes the first page, 2 forwards to djHandler for a rebuild,
		// with arg2 deciding the follow-up there. msg.what is read but not used to route.
		ccHandler = new Handler() {
			public void handleMessage(Message msg) {
				int x = msg.what;
				int y = msg.what;
				String jtList = (String) msg.obj;
				if (msg.arg1 == 1) {
					runfragment();
				}
				if (msg.arg1 == 2) {

					// The tag comes back as msg.obj, and arg2 is passed on unchanged so djHandler
					// knows which follow-up to run.
					loadData(jtList, djHandler, 0, msg.arg2);
				}
			}
		};
		// Startup chain: ccHandler with arg1 2 triggers a djHandler rebuild, and arg2 0 then
		// starts the family and service fetches.
		loadData("", ccHandler, 2, 0);

	}

	/**
	 * Does no network work. It only sends tag, arg1 and arg2 back to getUI from a worker thread,
	 * setting what to 1 when offline. Callers pass the handlers built in initData, so the reply is
	 * handled on the main thread.
	 */
	private void loadData(final String tag, final Handler getUI, final int arg1,
			final int arg2) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				if (!app.isNetworkConnected())
					msg.what = 1;
				msg.obj = tag;
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				getUI.sendMessage(msg);
			}
		}.start();

	}

	public void onClick(View v) {
		// Dispatches by view id. The icon toggles the right (secondary) menu and the icon row
		// toggles the left menu.
		switch (v.getId()) {
		case R.id.family_iv_icon:
			if (slidingMenu.isSecondaryMenuShowing())
				slidingMenu.showContent(true);
			else
				slidingMenu.showSecondaryMenu(true);
			return;
		case R.id.family_ll_icon:
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent(true);
			else {
				slidingMenu.showMenu(true);
			}
			return;
		case R.id.family_iv_refresh:

			// Passes the shown member's id. Request code 5 makes onActivityResult rebuild the
			// pages with arg2 1.
			Intent i = new Intent(this, MyFamily_Msg.class);
			i.putExtra("fsid", currentMember.optInt("mem_userid"));
			startActivityForResult(i, 5);
			return;
		case R.id.family_ll_sleep_report:
			startActivity(new Intent(this, Sleep.class));
			return;
		case R.id.family_ll_sleep_input:
			// onActivityResult takes no action for request code 4.
			startActivityForResult(new Intent(this, SleepRecord.class), 4);
			return;
		case R.id.family_ll_sleep_history:
			startActivity(new Intent(this, SleepHistory.class));
			return;
		case R.id.family_ll_bind:
			if (familyDataObject != null) {
				Intent intent = new Intent(this, AddFamilyMember.class);
				intent.putExtra("fsid", familyDataObject.optInt("fs_id"));
				startActivity(intent);
			} else
				Util.toastS(this, "没有家庭数据");
			return;
		case R.id.family_ll_devices_manage:
			startActivity(new Intent(this, BindDevice.class));
			return;
		case R.id.family_ll_add_devices:
			startActivity(new Intent(this, AddDevice.class));
			return;
		case R.id.family_ll_bp_report:
			Log.i("family_ll_bp_report", "family_ll_bp_report");
			startActivity(new Intent(this, BloodPressure.class));
			return;
		case R.id.family_ll_xt_report:
			Log.i("family_ll_xt_report", "family_ll_xt_report");
			startActivity(new Intent(this, BloodGlucose.class));
			return;
		case R.id.family_ll_bp_input:
			startActivityForResult(new Intent(this, BloodPressureRecord.class),
					4);
			return;
		case R.id.family_ll_bp_history:
			startActivity(new Intent(this, BloodPressureHistory.class));
			return;

		case R.id.family_ll_profile:
			Intent intent = new Intent(this, EditMyProfile.class);
			startActivity(intent);
			return;
		case R.id.family_ll_setting:
			intent = new Intent(this, Settings.class);
			startActivity(intent);
			return;
		case R.id.family_ll_exit:
			// On confirm, clears login, cookie, cache and preference state, then starts the login
			// screen and finishes the parent activity.
			new AlertDialog.Builder(this).setTitle("退出")
					.setMessage("退出帐号无法了解家人状况")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							app.Logout();
							app.cleanLoginInfo();
							app.cleanCookie();
							app.clearAppCache();
							app.clearSharedPreferences();
							startActivity(new Intent(MyFamily.this,
									UserLogin.class));
							getParent().finish();
						}
					}).setNegativeButton(R.string.cancel, null).show();
			return;
		case R.id.ll_myfamily_addmember:
			if (familyDataObject != null) {
				intent = new Intent(this, AddFamilyMember.class);
				intent.putExtra("fsid", familyDataObject.optInt("fs_id"));
				startActivity(intent);
			} else
				Util.toastS(this, "没有家庭数据");
			return;
		case R.id.family_ll_invite:
			// 调用ImageUtils提供的截屏方法
			Bitmap bitmap = ImageUtils.takeScreenShot(getParent());
			// The screenshot is written as JPEG, quality 80, to a fixed name at the external
			// storage root, replacing the previous file. Write errors are only printed, and the
			// share below still runs with the same path.
			String strPath = Environment.getExternalStorageDirectory() + "/"
					+ IMAGE_FILE_NAME;
			File file = new File(strPath);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				byte[] byteArray = baos.toByteArray();
				fos.write(byteArray);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			String message = "http://app.example/down_moli.html";
			// The same link text is both copied to the clipboard and sent as EXTRA_TEXT with the
			// image.
			ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cmb.setText(message);
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_SUBJECT, "Hi.茉莉");
			share.putExtra(Intent.EXTRA_TEXT, message);
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(share, getTitle()));
			Util.toastL(getParent(), "内容已复制到剪贴板");

			return;
		case R.id.fuwu_list:
			Intent fwIntent = new Intent(this, FriendSterAbout.class);
			startActivity(fwIntent);
			return;
		default:
			break;
		}

	}

	private void changePage(JSONObject data) {

		String imgUrl = data.optString("mem_headpic");
		if (StringUtils.isEmpty(imgUrl) || !imgUrl.startsWith("http://"))
			ivIcon.setImageResource(R.drawable.logo_default1);
		else {
			bmpManager.loadBitmap(imgUrl, ivIcon);
		}
		String title = data.optString("fs_name");
		if (StringUtils.isEmpty(title))
			title = data.optString("mem_mobile");
		if (StringUtils.isEmpty(title))
			title = "游客" + data.optInt("mem_userid");
		username = title;
		userid = data.optInt("mem_userid");
		tvNick.setText(title);
		// the record and history screens read the member from IndexActivity.currentMember
		IndexActivity.currentMember = new HashMap<String, String>();
		IndexActivity.currentMember.put("key_userid", userid + "");
		IndexActivity.currentMember.put("key_name", title);
		IndexActivity.currentMember.put("key_headpic", imgUrl);

	}

	/**
	 * Refreshes only the first page, and only when its key is one of the two checked here. For any
	 * other first key, neither the title nor the data changes.
	 */
	private void runfragment() {

		if (yonghuapp_s[0].toString().equals("xiaoxi")) {
			tvNick.setText(username + "的消息");
			if (fragmentCare != null)
				fragmentCare.changeData();
		}
		if (yonghuapp_s[0].toString().equals("yundong")) {
			tvNick.setText(username + "的运动");
			if (fragmentSports != null)
				fragmentSports.changeData();
		}

	}

	/**
	 * Inflates a new right-menu layout with one row per family member. Each row's tag holds that
	 * member's JSON, which the click and long-press handlers read back.
	 */
	private void addMemberToMenu() {
		View youce = LayoutInflater.from(this).inflate(
				R.layout.my_family_menu_right, null);
		llFamilyContainer = (LinearLayout) youce
				.findViewById(R.id.family_ll_container);
		llFamilyContainer.removeAllViews();
		System.out.println("familyArray>>>" + familyArray);
		for (int i = 0; i < familyArray.length(); i++) {
			View convertView = LayoutInflater.from(this).inflate(
					R.layout.family_list_item, null);
			JSONObject data = familyArray.optJSONObject(i);
			ImageView ivIcon = (ImageView) convertView
					.findViewById(R.id.family_item_iv_icon);
			String imgUrl = data.optString("mem_headpic");
			if (StringUtils.isEmpty(imgUrl) || !imgUrl.startsWith("http://"))
				ivIcon.setImageResource(R.drawable.logo_default1);
			else {
				bmpManager.loadBitmap(imgUrl, ivIcon);
			}
			TextView tvName = (TextView) convertView
					.findViewById(R.id.family_item_tv_name);
			String title = data.optString("fs_name");
			if (StringUtils.isEmpty(title))
				title = data.optString("mem_mobile");
			if (StringUtils.isEmpty(title))
				title = "游客" + data.optInt("mem_userid");
			tvName.setText(title);
			convertView.setTag(data);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// JSONObject does not override equals, so this compares object identity.
					// Either way the pages are rebuilt with arg2 1 and the menu is closed.
					if (!currentMember.equals(v.getTag())) {
						currentMember = (JSONObject) v.getTag();
						changePage(currentMember);
					}

					loadData("", ccHandler, 2, 1);

					slidingMenu.showContent();
				}

			});
			convertView
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// When mem_userid is missing it defaults to the login uid, so such
							// rows, like the user's own row, get no menu. Returning false leaves
							// the long-press unconsumed.
							selectedMember = (JSONObject) v.getTag();
							if (selectedMember.optInt("mem_userid",
									app.getLoginUid()) != app.getLoginUid()) {
								String[] items = new String[] { "编辑家人资料", "删除家人" };
								new AlertDialog.Builder(MyFamily.this)
										.setItems(items,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														switch (which) {
														case 0:
															Intent intent = new Intent(
																	MyFamily.this,
																	EditMyProfile.class);
															intent.putExtra(
																	"userid",
																	selectedMember
																			.optInt(
																					"mem_userid",
																					0));
															startActivity(intent);
															break;
														case 1:
															new AlertDialog.Builder(
																	MyFamily.this)
																	.setTitle(
																			"确认删除？")
																	.setMessage(
																			"此操作将解除该家人关系")
																	.setPositiveButton(
																			R.string.confirm,
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					new Thread(
																							new Runnable() {

																								@Override
																								public void run() {
																									// The delete request runs off the main thread, and
																									// its Result comes back as 131082. If the call
																									// throws, obj stays null and the handler shows a
																									// connection error.
																									Message msg = handler
																											.obtainMessage(131082);
																									HashMap<String, Object> params = new HashMap<String, Object>() {
																										{
																											put("action",
																													"delmember");
																											put("userid",
																													app.getLoginUid());
																											put("fs_mem_id",
																													selectedMember
																															.optInt("mem_userid"));

																										}
																									};
																									try {
																										msg.obj = app
																												.getResult(
																														"http://app.example/action/json_201411/jigou.jsp",
																														params,
																														null);
																									} catch (Exception e) {
																										e.printStackTrace();
																									}
																									handler.sendMessage(msg);
																								}
																							})
																							.start();
																				}

																			})
																	.setNegativeButton(
																			R.string.cancel,
																			null)
																	.show();
														}

													}
												}).show();
							}
							return false;
						}
					});
			llFamilyContainer.addView(convertView);

			// This is called inside the loop, so when familyArray is empty the previous secondary
			// menu is kept.
			slidingMenu.setSecondaryMenu(youce);
		}

	}

	/**
	 * First fills the "mine" row from the entry whose mem_userid is the login uid. It then returns
	 * the entry matching prev's mem_userid, or entry 0 when prev is null or gone. Example: prev id
	 * 7 with no id 7 in the list returns the first entry.
	 */
	private JSONObject getCurrentMember(JSONObject prev) {
		JSONObject tmp, result = null;
		// 设置温馨小提示底下我的..
		for (int i = 0; i < familyArray.length(); i++) {
			tmp = familyArray.optJSONObject(i);
			if (app.getLoginUid() == tmp.optInt("mem_userid")) {
				String imgUrl = tmp.optString("mem_headpic");
				if (StringUtils.isEmpty(imgUrl)
						|| !imgUrl.startsWith("http://"))
					family_item_wode_icon
							.setImageResource(R.drawable.logo_default1);
				else {
					bmpManager.loadBitmap(imgUrl, family_item_wode_icon);
				}
				String title = tmp.optString("fs_name");
				if (StringUtils.isEmpty(title))
					title = tmp.optString("mem_mobile");
				if (StringUtils.isEmpty(title))
					title = "游客" + tmp.optInt("mem_userid");
				family_item_wode_name.setText(title);
			}
		}
		// 查找上一个数据，设置当前数据
		if (prev != null) {
			for (int i = 0; i < familyArray.length(); i++) {
				tmp = familyArray.optJSONObject(i);
				if (tmp.optInt("mem_userid") == prev.optInt("mem_userid")) {
					result = tmp;
					break;
				}
			}
			if (result == null)
				result = familyArray.optJSONObject(0);
		} else {// 默认数据
			result = familyArray.optJSONObject(0);
			// 则第一个数据是不一定是我
		}
		return result;
	}

	/**
	 * Fetches the family list, cached under a key made from the login uid. forceRefresh is passed
	 * through to getJSONObject, and a thrown error leaves obj null, which the handler reports as
	 * load_failed.
	 */
	private void loadData(final boolean forceRefresh) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = handler.obtainMessage(131081);
				String key = "getfamily"
						+ app.getLoginUid();
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getfamily");
						put("userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					JSONObject object = app
							.getJSONObject(
									key,
									"http://app.example/action/json_201411/apppush.jsp",
									forceRefresh, params);
					msg.obj = object;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Same flow as the family fetch, with its own action, cache key and code 131087.
	 */
	private void loadfuwuData(final boolean forceRefresh) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = handler.obtainMessage(131087);
				String key = "getfuwu"
						+ app.getLoginUid();
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getfuwu");
						put("userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					JSONObject object = app
							.getJSONObject(
									key,
									"http://app.example/action/json_201411/apppush.jsp",
									forceRefresh, params);
					msg.obj = object;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Created as a field of the activity on the main thread, so every worker-thread reply above
	 * runs here on the main thread.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131081:// 家庭初始数据
				if (msg.obj != null) {
					familyDataObject = (JSONObject) msg.obj;
					if (familyDataObject.optBoolean("type", false)) {
						// refresh_time is in seconds and defaults to now, so a reply without it
						// never forces a reload. Example: now 1,000,000 s and refresh_time 950,000
						// s differ by 50,000, more than 43200 (12 hours), so when online a forced
						// reload is sent, and its reply comes back to this case.
						long now = new Date().getTime();
						refreshTime = familyDataObject.optLong("refresh_time",
								now / 1000);
						if (now / 1000 - refreshTime > 43200
								&& app.isNetworkConnected()) {
							loadData(true);
						}
						familyArray = familyDataObject.optJSONArray("memArray");
						// familyArray must be set before getCurrentMember. changePage sets
						// username before runfragment uses it as the title prefix.
						currentMember = getCurrentMember(currentMember);
						changePage(currentMember);
						runfragment();
						addMemberToMenu();
					} else
						Util.toastS(
								MyFamily.this,
								familyDataObject.optString("msg",
										getString(R.string.unknow_error)));
				} else
					Util.toastS(MyFamily.this, R.string.load_failed);
				// Stops the spinner started after a successful delete and makes the refresh icon
				// clickable again.
				if (mRotateAnimation.hasStarted())
					mRotateAnimation.cancel();
				ivRefresh.setClickable(true);
				break;
			case 131087:// 服务数据
				if (msg.obj != null) {
					fuwuJson = (JSONObject) msg.obj;
					if (fuwuJson.optBoolean("type", false)) {
						// Overwrites the refreshTime written by the family branch.
						long now = new Date().getTime();
						refreshTime = fuwuJson.optLong("refresh_time",
								now / 1000);
						if (now / 1000 - refreshTime > 43200
								&& app.isNetworkConnected()) {
							loadfuwuData(true);
						}
					} else
						Util.toastS(
								MyFamily.this,
								fuwuJson.optString("msg",
										getString(R.string.unknow_error)));
				} else
					Util.toastS(MyFamily.this, R.string.load_failed);
				break;
			case 131082: // 删除成员
				Result data = (Result) msg.obj;
				if (data == null) {
					Util.toastS(MyFamily.this, R.string.connection_error);
					break;
				}
				Util.toastS(MyFamily.this, data.getMessage());
				if (data.OK()) {
					// After a successful delete, the spinner runs and the icon stays unclickable
					// until the forced family reload reaches case 131081.
					ivRefresh.startAnimation(mRotateAnimation);
					ivRefresh.setClickable(false);
					loadData(true);
				}
				break;
			}

			super.handleMessage(msg);
		}

	};
	/**
	 * Written by the row long-press and read later by the dialog and the delete thread.
	 */
	private JSONObject selectedMember;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		switch (requestCode) {
		// Only the member-message screen's result triggers a rebuild, with arg2 1, which refreshes
		// the first page and makes no fetch.
		case 5:
			loadData("", ccHandler, 2, 1);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the left menu. Back only closes the left menu, but it is reported
		// as handled even when no menu is open.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent(true);
			else {
				slidingMenu.showMenu(true);
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent(true);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
