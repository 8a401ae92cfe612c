/*
 * Shows blood glucose readings for MyFamily.currentMember, one measurement date per ViewPager
 * page. loadData fetches a JSON object on a worker thread and hands it to the main-thread handler.
 * The handler reads day labels from dayArr, splits jsonarray into runs of readings that share a
 * date, and builds a new GlucosePagerAdapter whose pages are BloodGlucoseFragment instances. Pages
 * run in reverse order of days, so the last page shows days[0]. On destroy, saveData merges each
 * fragment's data back into glucoseArray by bg_id and writes it to the disk cache under the key
 * loadData uses.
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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodGlucose extends FragmentActivity {
	private ViewPager viewPager;
	private TextView tvTime;
	private TextView tvBack;
	private ProgressBar progressBar;
	private String[] days;
	private PopupMenu popupMenu;
	/**
	 * One JSONArray per measurement date, in the order the dates first appear in glucoseArray;
	 * page p reads element days.length - 1 - p.
	 */
	private List<JSONArray> arrays = new ArrayList<JSONArray>();
	private Handler handler;
	private JSONObject glucoseData;
	private JSONArray glucoseArray;
	/**
	 * Fragments indexed by page position, filled by the adapter and read back by saveData;
	 * reallocated to days.length each time an adapter is built.
	 */
	private BloodGlucoseFragment[] fragment;
	private int currentPage = 0;
	/**
	 * Read from the response's refresh_time and compared in seconds with the current time to
	 * decide whether to reload.
	 */
	private long refreshTime; // 刷新时间（秒）
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private AppContext app;
	private GlucosePagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.blood_glucose);
		viewPager = (ViewPager) findViewById(R.id.glucose_vp);
		progressBar = (ProgressBar) findViewById(R.id.glucose_pb);
		tvTime = (TextView) findViewById(R.id.glucose_tv_time);
		tvBack = (TextView) findViewById(R.id.glucose_tv_backtoday);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Message code shared with loadData. A null obj means the fetch threw, and the
				// load-failed toast is shown.
				case 131081:
					if (msg.obj != null) {
						glucoseData = (JSONObject) msg.obj;
						JSONArray monthArray = glucoseData
								.optJSONArray("dayArr");
						// days comes from dayArr alone, while pages are built from the grouped
						// readings; getItem relies on arrays holding at least as many groups as
						// days has entries.
						days = new String[monthArray.length()];
						for (int i = 0; i < monthArray.length(); i++) {
							JSONObject jsonObject = monthArray
									.optJSONObject(i);
							days[i] = jsonObject.optString("day");
						}
						glucoseArray = glucoseData.optJSONArray("jsonarray");
						if (glucoseArray.length() > 0) {
							arrays = new ArrayList<JSONArray>();
							// 按测量日期分组
							for (int i = 0; i < glucoseArray.length();) {
								JSONArray array = new JSONArray();
								JSONObject object = glucoseArray
										.optJSONObject(i);
								String timeS = object.optString(
										"bg_measure_time").substring(0, 10);
								while (true) {
									array.put(object);
									if (++i >= glucoseArray.length())
										break;
									object = glucoseArray.optJSONObject(i);
									String timeE = object.optString(
											"bg_measure_time")
											.substring(0, 10);
									if (timeS.equals(timeE))
										continue;
									else
										break;
								}
								arrays.add(array);
							}
							// 清除已生成的fragment
							if (fragment != null) {
								FragmentTransaction transaction = getSupportFragmentManager()
										.beginTransaction();
								for (int i = 0; i < fragment.length; i++) {
									if (fragment[i] != null)
										transaction.remove(fragment[i]);
								}
								try {
									transaction.commitAllowingStateLoss();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}
							pagerAdapter = new GlucosePagerAdapter(
									getSupportFragmentManager());
							viewPager.setAdapter(pagerAdapter);
							viewPager.setCurrentItem(days.length - 1);
							long currentTime = new Date().getTime();
							// When refresh_time is absent the default is the current time in
							// milliseconds, so the difference is negative and nothing reloads.
							// Otherwise a refresh_time more than 86400 seconds old forces a
							// network reload, which calls back into this handler.
							refreshTime = glucoseData.optLong("refresh_time",
									currentTime);
							if (currentTime / 1000 - refreshTime > 86400
									&& app.isNetworkConnected())
								loadData(true);
							tvTime.setText(days[0]);
						} else {
							Util.toastS(BloodGlucose.this, R.string.no_data);
						}
					} else {
						Util.toastS(BloodGlucose.this, R.string.load_failed);
					}
					progressBar.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			}
		};
		loadData(false);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// Page p shows days[days.length - 1 - p]; with seven days, page 6 shows days[0]
				// and hides the back-to-today link.
				tvTime.setText(days[days.length - 1 - position]);

				if (position == days.length - 1)
					tvBack.setVisibility(View.GONE);
				else
					tvBack.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageScrollStateChanged(int status) {

			}
		});

		// Record opens BloodGlucoseRecord with request code 4, which onActivityResult answers with
		// a forced reload. Ranking and share only toast, and every choice dismisses the menu.
		popupMenu = new PopupMenu(this, R.layout.health_data_popup_menu,
				findViewById(R.id.glucose_ib_more));
		int[] ids = { R.id.popup_ll_record, R.id.popup_ll_history,
				R.id.popup_ll_ranking, R.id.popup_ll_share };

		popupMenu.setOnClickListener(ids, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.popup_ll_record:
					startActivityForResult(new Intent(BloodGlucose.this,
							BloodGlucoseRecord.class), 4);
					break;
				case R.id.popup_ll_history:
					startActivity(new Intent(BloodGlucose.this,
							BloodGlucoseHistory.class));
					break;
				case R.id.popup_ll_ranking:
					Util.toastS(BloodGlucose.this, "ranking");
					break;
				case R.id.popup_ll_share:
					Util.toastS(BloodGlucose.this, "share");
					break;
				}
				popupMenu.dismiss();
			}
		});
	}

	/**
	 * Does nothing when no member is selected. Otherwise the worker thread fetches under a key
	 * built from mem_userid, passing isRefresh through, and always sends the message, with obj
	 * left null if the call throws. The progress bar stays visible until the handler runs.
	 */
	public void loadData(final boolean isRefresh) {
		if (MyFamily.currentMember != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = handler
							.obtainMessage(131081);
					String key = "7daytanglist"
							+ MyFamily.currentMember.optInt("mem_userid");
					HashMap<String, Object> params = new HashMap<String, Object>() {
						{
							put("action", "7daytanglist");
							put("userid",
									MyFamily.currentMember.optInt("mem_userid"));
						}
					};
					try {
						JSONObject jsonObject = app
								.getJSONObject(
										key,
										"http://jk.app.example/action/json_201411/bloodglucose.jsp",
										isRefresh, params);
						msg.obj = jsonObject;
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();

			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Left and right step one page from currentPage and toast no_more at either end; the right
	 * check also covers days still being null before any data arrives.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.glucose_tv_title:
			finish();
			break;
		case R.id.glucose_ib_more:
			popupMenu.show();
			break;
		case R.id.glucose_ib_left:
			if (currentPage > 0) {
				viewPager.setCurrentItem(currentPage - 1);
			} else {
				Util.toastS(BloodGlucose.this, R.string.no_more);
			}
			break;
		case R.id.glucose_rl_time: {
			if (days != null && days.length > 0) {
				// Lists days in array order; choosing item which jumps to page days.length - 1 -
				// which, but only when the adapter exists and that page is not already shown.
				new AlertDialog.Builder(this).setItems(
						days, new DialogInterface.OnClickListener() {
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
		}
		case R.id.glucose_tv_backtoday: {
			viewPager.setCurrentItem(days.length - 1);
			break;
		}
		case R.id.glucose_ib_right:
			if (days == null || currentPage >= (days.length - 1)) {
				Util.toastS(BloodGlucose.this, R.string.no_more);
			} else {
				viewPager.setCurrentItem(currentPage + 1);
			}
			break;
		}
	}

	/**
	 * getData merges the fragment edits into glucoseArray, which replaces jsonarray in glucoseData
	 * before the whole object is cached. Nothing is saved until an adapter has been built.
	 */
	public void saveData() {
		try {
			if (pagerAdapter != null) {
				glucoseData.put("jsonarray", pagerAdapter.getData());
				String key = "7daytanglist"
						+ MyFamily.currentMember.optInt("mem_userid");
				app.setDiskCache(key, glucoseData.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		switch (requestCode) {
		case 4: {
			if (resultCode == RESULT_OK) {
				loadData(true);
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		saveData();
		super.onDestroy();
	}

	public class GlucosePagerAdapter extends FragmentPagerAdapter {

		public GlucosePagerAdapter(FragmentManager fm) {
			super(fm);
			// Replaces the array, so fragments from an earlier adapter are no longer tracked; the
			// handler removes them before building this adapter.
			fragment = new BloodGlucoseFragment[days.length];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass can return a fragment the FragmentManager already holds without
			// calling getItem, so that instance is recorded here as well.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof BloodGlucoseFragment)
				fragment[position] = (BloodGlucoseFragment) obj;
			return obj;
		}

		@Override
		public Fragment getItem(int position) {
			// Page p gets group arrays[days.length - p - 1] as a JSON string; with three days,
			// page 0 gets arrays[2].
			if (fragment[position] == null) {
				fragment[position] = BloodGlucoseFragment.newInstance(arrays
						.get(days.length - position - 1).toString());
			}
			return fragment[position];
		}

		/**
		 * Replaces matching readings in glucoseArray in place from each tracked fragment, then
		 * returns glucoseArray itself.
		 */
		public JSONArray getData() {
			for (int i = 0; i < fragment.length; i++) {
				if (fragment[i] != null) {
					JSONArray jsonArray = fragment[i].getData();
					for (int j = 0; j < jsonArray.length(); j++) {
						putObject(jsonArray.optJSONObject(j));
					}
				}
			}
			return glucoseArray;
		}

		/**
		 * 如果glucoseArray包含该项则替换，不包含则不做处理。
		 * 
		 * @return 是否已替换
		 */
		public boolean putObject(JSONObject object) {
			// Matching uses bg_id only; an object whose id is not already present is not added.
			int index = containsObject(object.optInt("bg_id"));
			if (index != -1) {
				try {
					glucoseArray.put(index, object);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		/**
		 * 判断glucoseArray中是否包含某一项
		 * 
		 * @param id
		 *            数据库中主键决定唯一数据
		 * @return 包含则返回该数据的下标，不包含返回-1
		 */
		public int containsObject(long id) {
			for (int i = 0; i < glucoseArray.length(); i++) {
				// Returns the first match, and a missing bg_id reads as 0 through optInt.
				if (glucoseArray.optJSONObject(i).optInt("bg_id") == id) {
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
}
