/*
 * Shows a service screen with an auto-rotating ad pager above a list of named entries, each
 * fetched as JSON on a background thread. loadData builds the request for a message code, calls
 * AppContext.getJSONObject off the main thread and posts the result to the Handler. The Handler
 * then rebuilds either the pager with its dot indicators or the list rows. A repeating Timer posts
 * the advance-page message every 5 seconds, and onPageSelected keeps currentPager and the focused
 * dot in step with the pager. A broadcast receiver on the STER action and the list's own
 * refresh_time check both trigger a reload of the list.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.AdPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class Service extends BaseActivity {
	
	public static final String TAG = "Service";
	private AppContext app;
	private Handler handler;
	private ViewPager vpAd;
	private LinearLayout llIndicator, llContainer;
	private ImageView[] indicators;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Index of the page whose dot is focused; it is reset to 0 when the ad pager is built, changed
	 * only by onPageSelected, and read to compute the next auto-advance page.
	 */
	private int currentPager;
	private BroadcastReceiver myRecever;
	private AdPagerAdapter pagerAdapter;
	private Timer timer;
	private JSONObject adObject, sterObject;
	private long refreshTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.service);
		
		vpAd = (ViewPager) findViewById(R.id.service_vp_ad);
		llIndicator = (LinearLayout) findViewById(R.id.service_ll_indicator);
		llContainer = (LinearLayout) findViewById(R.id.service_ll_container);
		// Created on the main thread in onCreate, so handleMessage runs there; loadData's worker
		// threads post through it, which is what lets the results touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Ad result: a null obj means the fetch threw, and a false or missing type means
				// the server refused, in which case its msg is toasted.
				case 131108:
					if (msg.obj != null) {
						adObject = (JSONObject) msg.obj;
						if (adObject.optBoolean("type", false)) {
							pagerAdapter = new AdPagerAdapter(Service.this, adObject.optJSONArray("appsyList")
									.toString());
							vpAd.setAdapter(pagerAdapter);
							// One dot per adapter page, each 10 by 10 pixels with 10 pixels of
							// margin on either side, all starting unfocused.
							indicators = new ImageView[pagerAdapter.getCount()];
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
							params.setMargins(10, 0, 10, 0);
							for (int i = 0; i < indicators.length; i++) {
								indicators[i] = new ImageView(Service.this);
								indicators[i].setLayoutParams(params);
								indicators[i].setImageResource(R.drawable.dot_normal);
								llIndicator.addView(indicators[i]);
							}
							currentPager = 0;
							// Index 0 is marked focused and the timer started only when appsyList has an entry.
							if (indicators.length == 0) {
								break;
							}
							indicators[currentPager].setImageResource(R.drawable.dot_focused);
							// Auto-advance starts after a 5 second delay and then repeats every 5
							// seconds; the task runs on the Timer's own thread, so it only posts a
							// message instead of touching the pager.
							timer = new Timer();
							timer.schedule(new TimerTask() {
								public void run() {
									handler.sendEmptyMessage(131090);
								}
							}, 5000, 5000);
						} else {
							Util.toastS(Service.this, adObject.optString("msg", getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(Service.this, R.string.load_failed);
					}
					break;
				case 131090:
					// Wraps to the first page: with 3 pages and currentPager 2, (2 + 1) % 3 gives
					// 0; currentPager itself changes only when onPageSelected fires.
					vpAd.setCurrentItem((currentPager + 1) % pagerAdapter.getCount());
					break;
				case 131097:
					if (msg.obj != null) {
						sterObject = (JSONObject) msg.obj;
						if (sterObject.optBoolean("type", false)) {
							long currentTime = new Date().getTime();
							// When refresh_time is missing, the default is in milliseconds while
							// the left side is in seconds, so the difference is far below an hour
							// and no reload happens. Example: now 1,000,000,000,000 ms is
							// 1,000,000,000 s, and a refresh_time of 999,996,000 is 4,000 seconds
							// old, over 3,600, so a fresh fetch starts if online while the rows
							// are still built from this data.
							refreshTime = sterObject.optLong("refresh_time", currentTime);
							if ((currentTime / 1000 - refreshTime > 60 * 60) && app.isNetworkConnected()) {
								//数据超过一小时且在线，重新拉取
								loadData(131097, true);
							} 
							// Cleared first because the list can be delivered more than once (the
							// initial load, the hourly reload and broadcast reloads), so rows are
							// replaced instead of appended.
							llContainer.removeAllViews();
							JSONArray array = sterObject.optJSONArray("sterArr");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.optJSONObject(i);
								View item = LayoutInflater.from(Service.this).inflate(R.layout.ster_name_item, null);
								TextView textView = (TextView) item.findViewById(R.id.ster_item_tv_name);
								textView.setText(object.optString("fs_name"));
								LinearLayout ll = (LinearLayout) item.findViewById(R.id.ster_item_ll_container);
								// The entry's id rides on the row as its tag; a missing id gives
								// 0, which is still a non-null tag and is passed on as fsid.
								ll.setTag(object.optInt("id"));
								ll.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (v.getTag() != null) {
											Intent intent = new Intent(getParent(), FriendSterNew.class);
											intent.putExtra("fsid", ((Integer) v.getTag()).intValue());
											startActivity(intent);
										}
									}
								});
								llContainer.addView(item);
							}
						} else {
							Util.toastS(Service.this, sterObject.optString("msg", getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(Service.this, R.string.load_failed);
					}
					break;
				}}};
			vpAd.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// A page can be selected before the ad data arrives, while indicators is still
					// null.
					if (indicators != null) {
						if (!(indicators[currentPager] == null || indicators[position] == null)) {
							indicators[currentPager].setImageResource(R.drawable.dot_normal);
							currentPager = position;
							indicators[currentPager].setImageResource(R.drawable.dot_focused);
						}
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			// The list is requested with isRefresh false and the ads with true; each result comes
			// back on the handler in whatever order the threads finish.
			loadData(131097, false);
			loadData(131108, true);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("jk.tortavia.com.cn.STER");
			// Actions 8206 and 131085 both reload the list with isRefresh true; any other value,
			// including the default 0 when the extra is absent, is ignored.
			myRecever = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int actionID = intent.getIntExtra("action", 0);
					switch (actionID) {
					case 8206:
						loadData(131097, true);
						break;
					case 131085:
						loadData(131097, true);
						break;
					}
				}
			};
			registerReceiver(myRecever, intentFilter);
		}

	/**
	 * Runs the request on a new thread and posts exactly one message whose what equals action; obj
	 * stays null if getJSONObject throws, which the handler shows as a load failure.
	 */
	private void loadData(final int action, final boolean isRefresh) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(action);
				msg.obj = null;
				String key = null, url = null;
				HashMap<String, Object> params = null;
				switch (action) {
				case 131108:
					key = "getAPPImg";
					url = "http://app.example/action/json/sysapp.jsp";
					params = new HashMap<String, Object>() {{
							put("action", "getAPPImg");
							put("pic", "all");
						}};
					break;
				case 131097:
					// The list key includes the login uid, so each user gets a separate key, while
					// the ad key is the same for everyone.
					key = "getsterlist" + app.getLoginUid();
					url = "http://app.example/action/json_201411/jigou.jsp";
					params = new HashMap<String, Object>() {{
							put("action", "getsterlist");
							put("userid", app.getLoginUid());
						}};
					break;
				}
				try {
					msg.obj = app.getJSONObject(key, url, isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	protected void onPause() {
		if (timer != null) {
			timer.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts only a timer that the ad load created; a cancelled java.util.Timer cannot take
		// new tasks, so a fresh one is made, and the 5 second delay starts over.
		if (timer != null) {
			timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(131090);
				}
			}, 5000, 5000);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(myRecever);
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the tapped view's id. Three entries open PhoneCareService with a title and a
	 * page address ending in the login uid; two others open their own activities.
	 */
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.service_v_consult://我的咨询
			startActivity(new Intent(this, DoctorChatList.class));
			break;
		case R.id.service_v_medical_examination://体检服务
			intent = new Intent(this, PhoneCareService.class);
			intent.putExtra("http", "http://app.example/html/conncern/tijian_index.html?userid=" + app.getLoginUid());
			intent.putExtra("title", "体检服务");
			startActivity(intent);
			break;
		case R.id.service_v_supermarket://关爱超市
			intent = new Intent(this, PhoneCareService.class);
			intent.putExtra("http", "http://app.example/html/conncern/market_index.html?userid=" + app.getLoginUid());
			intent.putExtra("title", "关爱超市");
			startActivity(intent);
			break;
		case R.id.service_v_add:
			startActivity(new Intent(this, SearchCircle.class));
			break;
		case R.id.service_v_care://一键关爱
			intent = new Intent(this, PhoneCareService.class);
			intent.putExtra("http", "http://app.example/html/conncern/guanai_index.html?userid=" + app.getLoginUid());
			intent.putExtra("title", "一键关爱服务");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
