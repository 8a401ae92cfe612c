/*
 * Shows a member's sleep history one month per page in a swipeable pager. onCreate starts loadData
 * for the current month, whose worker thread sends the server reply to the main-thread handler;
 * the handler reads the month list, rebuilds the pager adapter and jumps to the last page. The
 * months array, fragment array and currentPage are shared by the handler, the adapter, the page
 * listener and onClick, so months must be filled before the adapter is built. Page p always shows
 * months[length-1-p], so the last page holds months[0].
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepHistory extends FragmentActivity {

	private ViewPager viewPager;
	private TextView tvTime, tvBack;
	private ProgressBar progressBar;
	/**
	 * Month labels in server order; stays null until the first successful reply, which the null
	 * checks in onClick rely on.
	 */
	private String[] months;
	private int currentPage = 0;
	private String currentMonth;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Handler handler;
	private PressurePagerAdapter pagerAdapter;
	private JSONObject pressureData;
	/**
	 * One slot per page, sized by the adapter constructor and filled by getItem or
	 * instantiateItem.
	 */
	private SleepFragmentHistory[] fragment;
	private PopupMenu popupMenu;
	private long refreshTime;
	private AppContext app;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.heath_data_page);
		((TextView) findViewById(R.id.health_tv_title)).setText("睡眠历史数据");
		findViewById(R.id.health_ib_more).setVisibility(View.GONE);
		viewPager = (ViewPager) findViewById(R.id.health_vp);
		tvTime = (TextView) findViewById(R.id.health_tv_time);
		progressBar = (ProgressBar) findViewById(R.id.health_pb);
		tvBack = (TextView) findViewById(R.id.health_tv_backtoday);
		// Created on the main thread, so the reply from the worker thread in loadData is handled
		// on the UI thread, where views can be touched.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A null obj means the request threw in loadData.
				case 131081:
					if (msg.obj != null) {
						pressureData = (JSONObject) msg.obj;
						if (pressureData.optBoolean("type", false)) {
							long currentTime = new Date().getTime();
							refreshTime = pressureData.optLong("refresh_time",
									currentTime);
							// cached data older than one day is reloaded from the server
							if (currentTime / 1000 - refreshTime > 86400
									&& app.isNetworkConnected())
								loadData(true, currentMonth);
							JSONArray monthArray = pressureData
									.optJSONArray("monthArr");
							months = new String[monthArray.length()];
							// An empty month list leaves the old adapter in place and only shows a
							// toast.
							if (monthArray.length() > 0) {
								for (int i = 0; i < monthArray.length(); i++) {
									JSONObject jsonObject = monthArray
											.optJSONObject(i);
									months[i] = jsonObject.optString("month");
								}
								// The first entry becomes the title because the pager opens on the
								// last page, which maps to index 0.
								currentMonth = months[0];
								tvTime.setText(currentMonth);
								// Fragments from an earlier load are removed so the new adapter
								// does not reuse fragments built for the old month list at the
								// same positions.
								if (fragment != null) {
									FragmentTransaction transaction = getSupportFragmentManager()
											.beginTransaction();
									for (int i = 0; i < fragment.length; i++)
										if (fragment[i] != null)
											transaction.remove(fragment[i]);
									try {
										transaction.commitAllowingStateLoss();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
								}
								// Must follow the months assignment, since the constructor sizes
								// the fragment array from months.length.
								pagerAdapter = new PressurePagerAdapter(
										getSupportFragmentManager());
								viewPager.setAdapter(pagerAdapter);
								viewPager.setCurrentItem(months.length - 1);
							} else {
								Util.toastS(SleepHistory.this, R.string.no_data);
							}
						} else {
							Util.toastS(
									SleepHistory.this,
									pressureData.optString("msg",
											getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(SleepHistory.this, R.string.load_failed);
					}
					progressBar.setVisibility(View.GONE);
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		long currentTime = new Date().getTime();
		// The first seven characters of the yyyy-MM-dd form are the year and month, which is the
		// month parameter the server is asked for.
		currentMonth = dateFormat.format(new Date(currentTime)).substring(0, 7);
		loadData(false, currentMonth);
		tvTime.setText(currentMonth);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// Reverses the page index; with three months, page 0 shows months[2] and page 2
				// shows months[0].
				tvTime.setText(months[months.length - 1 - position]);
				// The back-to-latest label is hidden only on the last page, which is already the
				// latest month.
				if (position == months.length - 1)
					tvBack.setVisibility(View.GONE);
				else
					tvBack.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		popupMenu = new PopupMenu(this, R.layout.health_data_popup_menu,
				findViewById(R.id.health_ib_more));
		int[] ids = { R.id.popup_ll_record, R.id.popup_ll_history,
				R.id.popup_ll_ranking, R.id.popup_ll_share };
		popupMenu.setOnClickListener(ids, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.popup_ll_record:
					startActivityForResult(new Intent(SleepHistory.this,
							BloodPressureRecord.class), 4);
					break;
				case R.id.popup_ll_history:
					Util.toastS(SleepHistory.this, "history");
					break;
				case R.id.popup_ll_ranking:
					Util.toastS(SleepHistory.this, "ranking");
					break;
				case R.id.popup_ll_share:
					Util.toastS(SleepHistory.this, "share");
					break;
				}
				popupMenu.dismiss();
			}
		});

	}

	/**
	 * Does nothing when no family member is selected, so neither the request nor the progress bar
	 * starts.
	 */
	public void loadData(final boolean isRefresh, final String month) {
		if (MyFamily.currentMember != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = handler
							.obtainMessage(131081);
					// The key joins the action, the member id and the month, giving each member
					// and month its own entry; isRefresh is passed along with it.
					final String key = "sleeplist"
							+ MyFamily.currentMember.optInt("mem_userid")
							+ month;
					HashMap<String, Object> params = new HashMap<String, Object>() {
						{
							put("action", "sleeplist");
							put("userid",
									MyFamily.currentMember
											.optInt("mem_userid"));
							put("month", month);
						}
					};
					try {
						msg.obj = app.getJSONObject(
								key,
								"http://health.example/action/json/sleep.jsp",
								isRefresh, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent whether or not the call succeeded, so the handler always hides the
					// progress bar.
					handler.sendMessage(msg);
				}
			}).start();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps pager positions to month fragments in reverse order of the months array.
	 */
	public class PressurePagerAdapter extends FragmentPagerAdapter {

		public PressurePagerAdapter(FragmentManager fm) {
			super(fm);
			fragment = new SleepFragmentHistory[months.length];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The library can hand back a fragment it already holds without calling getItem, so
			// the result is stored here to keep the array in step.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof SleepFragmentHistory)
				fragment[position] = (SleepFragmentHistory) obj;
			return obj;
		}

		@Override
		public Fragment getItem(int position) {
			if (fragment[position] == null)
				fragment[position] = SleepFragmentHistory
						.newInstance(months[months.length - position - 1]);
			return fragment[position];
		}

		@Override
		public int getCount() {
			return months.length;
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.health_tv_title:
			finish();
			break;
		case R.id.health_ib_left:
			// Lower pages are later entries of months, so the left button moves back one position
			// and stops at page 0.
			if (currentPage > 0)
				viewPager.setCurrentItem(currentPage - 1);
			else
				Util.toastS(this, R.string.no_more);
			break;
		case R.id.health_ib_right:
			if (months != null && currentPage < months.length - 1)
				viewPager.setCurrentItem(currentPage + 1);
			else
				Util.toastS(this, R.string.no_more);
			break;
		case R.id.health_ib_more:
			popupMenu.show();
			break;
		case R.id.health_rl_time:
			if (months != null && months.length > 0) {
				// The dialog lists months in server order, so choosing item i selects page
				// length-1-i, and the page is set only when it differs from the current one.
				AlertDialog dialog = new AlertDialog.Builder(this).setItems(
						months, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (pagerAdapter != null
										&& viewPager.getCurrentItem() != months.length
												- 1 - which)
									viewPager.setCurrentItem(months.length - 1
											- which);
							}
						}).show();
			}
			break;
		case R.id.health_tv_backtoday:
			viewPager.setCurrentItem(months.length - 1);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
