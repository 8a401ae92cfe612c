/*
 * Shows a member's sleep records one day per page in a ViewPager and keeps edits on exit. loadData
 * fetches the record set for MyFamily.currentMember on a background thread and posts it to
 * handler. The handler reads day labels from dayArr and records from datajson, removes fragments
 * left from an earlier load, and installs a fresh SleepPagerAdapter opened on the last page. With
 * n days, page position p shows days[n-1-p] and record n-1-p, so days[0] sits on the last page,
 * and the arrows, the day picker and the back-to-today control move between pages. On destroy,
 * saveData copies each created fragment's data back into the records by id and writes the whole
 * reply to the disk cache.
 */
package net.tortavia.app.ui;

import android.app.Activity;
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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sleep extends FragmentActivity {
	private AppContext app;
	private ViewPager viewPager;
	private SleepPagerAdapter pagerAdapter;
	/**
	 * Fragments by page position; each new adapter reallocates the array, and getItem and
	 * instantiateItem fill it.
	 */
	private SleepFragment[] fragment;
	private PopupMenu popupMenu;
	private Handler handler;
	private TextView tvTime;
	private TextView tvBack;
	/**
	 * Last successful reply; saveData writes it back to the disk cache.
	 */
	private JSONObject sleepData;
	private ProgressBar progressBar;
	/**
	 * Records from datajson, indexed like days.
	 */
	private JSONArray array;
	/**
	 * Day labels from dayArr; its length sets the page count.
	 */
	private String[] days;
	/**
	 * Selected page position, updated by the page listener and used by the arrow buttons.
	 */
	private int currentPage = 0;
	private long refreshTime;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.sleep);
		viewPager = (ViewPager) findViewById(R.id.sleep_vp);
		tvTime = (TextView) findViewById(R.id.sleep_tv_time);
		progressBar = (ProgressBar) findViewById(R.id.sleep_pb);
		tvBack = (TextView) findViewById(R.id.sleep_tv_backtoday);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131081:
					if (msg.obj != null) {
						sleepData = (JSONObject) msg.obj;
						if (sleepData.optBoolean("type", false)) {
							JSONArray jsonArray = sleepData
									.optJSONArray("dayArr");
							// 获取有效天数
							days = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray
										.optJSONObject(i);
								days[i] = jsonObject.optString("day");
							}
							array = sleepData.optJSONArray("datajson");
							// An empty datajson keeps the previous pager and only shows no_data.
							if (array.length() > 0) {
								// 清除已生成的fragment
								if (fragment != null) {
									// FragmentPagerAdapter finds existing fragments in the
									// FragmentManager by a tag built from the pager id and
									// position, so old fragments would be reused for the new data
									// unless they are removed first.
									FragmentTransaction transaction = getSupportFragmentManager()
											.beginTransaction();
									for (int i = 0; i < fragment.length; i++) {
										if (fragment[i] != null)
											transaction.remove(fragment[i]);
									}
									try {
										// Allowing state loss lets the removal go through even if
										// the reply arrives after the activity has saved its
										// state.
										transaction.commitAllowingStateLoss();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
								}
								// The adapter constructor reallocates fragment to days.length, so
								// days must be filled before this line.
								pagerAdapter = new SleepPagerAdapter(
										getSupportFragmentManager());
								viewPager.setAdapter(pagerAdapter);
								// The last page holds days[0], which is also the label set next.
								viewPager.setCurrentItem(days.length - 1);
								tvTime.setText(days[0]);
								long currentTime = new Date().getTime();
								// refresh_time is compared in seconds, but its default here is in
								// milliseconds, so a reply without it gives a negative age and
								// never triggers a reload.
								refreshTime = sleepData.optLong("refresh_time",
										currentTime);
								// cached data older than one day is reloaded
								if ((currentTime / 1000 - refreshTime) > 3600 * 24
										&& app.isNetworkConnected()) {
									// Reloads with isRefresh true; that reply rebuilds the pager
									// again.
									loadData(true);
								}
							} else {
								Util.toastS(Sleep.this, R.string.no_data);
							}
						} else {
							Util.toastS(
									Sleep.this,
									sleepData
											.optString(
													"msg",
													getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(Sleep.this, R.string.load_failed);
					}
					// The progress bar is hidden after every reply, whether it succeeded or not.
					progressBar.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			}
		};
		loadData(false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// Positions run opposite to days; for example, with 7 days, position 6 shows
				// days[0] and position 0 shows days[6].
				tvTime.setText(days[days.length - 1 - position]);
				// The back-to-today control is shown only away from the last page.
				if (position == days.length - 1) {
					tvBack.setVisibility(View.GONE);
				} else {
					tvBack.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int status) {
			}
		});
		popupMenu = new PopupMenu(this, R.layout.health_data_popup_menu,
				findViewById(R.id.sleep_ib_more));
		// Each id is a row in the popup layout, and every click also dismisses the menu.
		int[] ids = new int[] { R.id.popup_ll_record, R.id.popup_ll_history,
				R.id.popup_ll_ranking, R.id.popup_ll_share };
		popupMenu.setOnClickListener(ids, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.popup_ll_record:
					// Request code 4 is matched in onActivityResult, which reloads on RESULT_OK.
					startActivityForResult(
							new Intent(Sleep.this, SleepRecord.class), 4);
					break;
				case R.id.popup_ll_history:
					startActivity(new Intent(Sleep.this, SleepHistory.class));
					break;
				case R.id.popup_ll_ranking:
					Util.toastS(Sleep.this, "ranking");
					break;
				case R.id.popup_ll_share:
					Util.toastS(Sleep.this, "share");
					break;
				}
				popupMenu.dismiss();
			}
		});
	}

	public void loadData(final boolean isRefresh) {
		// Without a selected member nothing is requested, and the progress bar is left as it is.
		if (MyFamily.currentMember != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = handler.obtainMessage(131081);
					// The key joins the action with mem_userid; for example, member 42 gives
					// 7daysleeplist42. saveData builds the same key.
					final String field = "7daysleeplist"
							+ MyFamily.currentMember.optInt("mem_userid");
					HashMap<String, Object> params = new HashMap<String, Object>() {
						{
							put("action", "7daysleeplist");
							put("userid",
									MyFamily.currentMember.optInt("mem_userid"));
						}
					};
					try {
						msg.obj = app
								.getJSONObject(
										field,
										"http://api.health.example/action/json/sleep.jsp",
										isRefresh, params);
					} catch (Exception e) {
						// On failure msg.obj stays null, and handler shows load_failed.
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			// Runs on the calling thread right after the request starts; handler hides the bar
			// again.
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public class SleepPagerAdapter extends FragmentPagerAdapter {

		public SleepPagerAdapter(FragmentManager fm) {
			super(fm);
			// Replacing the array drops references to the previous adapter's fragments, which
			// handler has just removed from the manager.
			fragment = new SleepFragment[days.length];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns either a fragment the FragmentManager already holds or one from
			// getItem; recording it keeps fragment in step with the instances actually shown.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof SleepFragment)
				fragment[position] = (SleepFragment) obj;
			return obj;
		}

		@Override
		public Fragment getItem(int position) {
			if (fragment[position] == null) {
				// Page position p takes record n-1-p, matching the label shown for that page.
				fragment[position] = SleepFragment.newInstance(array
						.optJSONObject(getCount() - position - 1).toString());
			}
			return fragment[position];

		}

		/**
		 * Merges each created fragment's current data into array and returns that same array,
		 * which saveData stores.
		 */
		public JSONArray getData() {
			for (int i = 0; i < fragment.length; i++) {
				if (fragment[i] != null)
					putObject(fragment[i].getData());
			}
			return array;
		}

		/**
		 * 更新数据
		 */
		public boolean putObject(JSONObject object) {
			// Replaces the record with the same id in place; if no record has that id, nothing
			// changes and false is returned.
			int index = containsObject(object.optInt("id"));
			if (index != -1) {
				try {
					array.put(index, object);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		/**
		 * 判断数据是否存在
		 */
		public int containsObject(long id) {
			// Scans only the first days.length records, so array needs an object at each of those
			// indices; returns the first match.
			for (int i = 0; i < days.length; i++) {
				if (array.optJSONObject(i).optInt("id") == id) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return days.length;
		}
	}

	public void saveData() {
		try {
			// Nothing is saved until a load has built an adapter.
			if (pagerAdapter != null) {
				// The merged records go under jsonarray, and the whole reply is cached under the
				// key loadData uses.
				sleepData.put("jsonarray", pagerAdapter.getData());
				String field = "7daysleeplist"
						+ MyFamily.currentMember.optInt("mem_userid");
				app.setDiskCache(field, sleepData.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sleep_tv_title:
			finish();
			break;
		case R.id.sleep_ib_more:
			popupMenu.show();
			break;
		case R.id.sleep_ib_left:
			// Left moves to a lower position, which is a higher index in days; at position 0 a
			// no_more toast is shown instead.
			if (currentPage > 0) {
				viewPager.setCurrentItem(currentPage - 1);
			}else{
				Util.toastS(this, R.string.no_more);
			}
			break;
		case R.id.sleep_rl_time:
			if (days != null && days.length > 0) {
				// Picking entry i of days maps to page n-1-i; for example, with 7 days entry 0
				// maps to page 6. A page already shown is left alone.
				new AlertDialog.Builder(this).setItems(days,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (pagerAdapter != null
										&& viewPager.getCurrentItem() != days.length
												- 1 - which) {
									viewPager.setCurrentItem(days.length - 1
											- which);
								}
							}
						}).show();
			}
			break;
		case R.id.sleep_tv_backtoday:
			// Goes to the last page, which holds days[0].
			viewPager.setCurrentItem(days.length - 1);
			break;
		case R.id.sleep_ib_right:
			// Right stops at the last page.
			if (days != null && currentPage < days.length - 1) {
				viewPager.setCurrentItem(currentPage + 1);
			}else{
				Util.toastS(this, R.string.no_more);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				// Reloads with isRefresh true when SleepRecord returns RESULT_OK.
				loadData(true);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Fragment edits are merged and cached before super.onDestroy runs.
		saveData();
		super.onDestroy();
	}
}
