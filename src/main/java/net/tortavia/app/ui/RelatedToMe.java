/*
 * Shows a paged, pull-to-refresh list fetched with the sterUserRelated action for one user, who
 * defaults to the logged-in user. onCreate and the pull gestures call loadData, which fetches on a
 * worker thread and always posts message 131081 to the handler. The handler reads the shared
 * action field to decide how to use the page. A pull-up appends the next page, while a pull-down
 * reloads pages 1 through page one after another. A broadcast receiver patches single entries or
 * starts a refresh, and onDestroy writes the adapter's current list back to disk under the page-1
 * cache key.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.PlazaListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedToMe extends BaseActivity {

	/**
	 * Formats the last-updated label; refresh times are kept in seconds and multiplied by 1000
	 * before formatting.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Most recent non-null response; onDestroy puts the adapter's merged list into it before
	 * caching it.
	 */
	private JSONObject jsonObject;
	private int userid;
	private PlazaListAdapter listAdapter;
	private AppContext app;
	/**
	 * Highest page loaded so far, starting at 1; a pull-up raises it before loading and a failed
	 * pull-up lowers it again.
	 */
	private int page;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private long refreshTime;
	/**
	 * Holds 131081 or 131107, set before each load so the handler knows whether a response belongs
	 * to a pull-down reload or a pull-up.
	 */
	private int action;
	private BroadcastReceiver myRecever;


	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131081:// 加载文章列表
				if (msg.obj != null) {
					jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						pageSize = jsonObject.optInt("pagesize", 1);
						long time = new Date().getTime();
						// Defaults to the current time in seconds, so a response without
						// refresh_time counts as fresh.
						refreshTime = jsonObject.optLong("refresh_time", time / 1000);
						// Data more than an hour old is fetched again with isRefresh true when
						// online; e.g. refresh_time two hours ago gives 7200 > 3600. Setting
						// action here also sends the current response into the head-insert branch
						// below.
						if (time / 1000 - refreshTime > 60 * 60 && app.isNetworkConnected()) {
							action = 131081;
							loadData(page, true);
						}
						pullListView.setLastUpdatedLabel(dateFormat.format(new Date(refreshTime * 1000)));
						if (action == 131107) {
							listAdapter.addData(jsonObject.optJSONArray("artArr").toString());
						} else {
							// Pull-down path: pages come back one at a time and pageCount counts
							// them. With page 3, pages 1, 2 and 3 are requested in turn, and only
							// when pageCount reaches 3 is putTempToData called.
							listAdapter.addDataToHead(jsonObject.optJSONArray("artArr").toString());
							pageCount++;
							if (pageCount >= page)
								listAdapter.putTempToData();
							else
								loadData(pageCount + 1, true);

						}
						listAdapter.notifyDataSetChanged();
						// Pull-up stays enabled only while pages remain, e.g. page 2 of pageSize
						// 5.
						if (page >= pageSize)
							pullListView.setPullLoadEnabled(false);
						else
							pullListView.setPullLoadEnabled(true);
					} else {
						Util.toastS(RelatedToMe.this, jsonObject.optString("msg"));
						// Undo the pull-up increment so the next pull-up asks for the same page
						// again; page never drops below 1.
						if (action == 131107 && page > 1)
							page--;
					}
				} else {
					Util.toastS(RelatedToMe.this, R.string.load_failed);
					if (action == 131107 && page > 1)
						page--;
				}
				// Runs on every outcome, including a null result, so the indicator for the gesture
				// that started the load is released.
				if (action == 131107) {
					pullListView.onPullUpRefreshComplete();
				} else {
					pullListView.onPullDownRefreshComplete();
				}
				break;
			}

		}
	};
	private int pageCount;
	private int pageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		// Shows another user's list when a userid extra is passed, else the logged-in user's.
		userid = getIntent().getIntExtra("userid", app.getLoginUid());
		setContentView(R.layout.invite_friend);
		((TextView) findViewById(R.id.tv_title)).setText("回复");
		pullListView = (PullToRefreshListView) findViewById(R.id.invite_friend_list);
		pullListView.setBackgroundResource(R.color.tweet_list_btn_up);
		// Pull-up stays off until a response reports more pages than are loaded.
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset the counter so the handler reloads pages 1 to page in sequence.
				pageCount = 0;
				action = 131081;
				loadData(1, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Advance before loading; the handler steps back on failure.
				page++;
				action = 131107;
				loadData(page, true);
			}
		});
		listView = pullListView.getRefreshableView();
		listAdapter = new PlazaListAdapter(this, "[]");
		listView.setDividerHeight(Util.dip2px(this, 12));
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows whose view carries a string tag open details, with the tag passed as
				// the tweet extra.
				if (view.getTag() != null) {
					Intent intent = new Intent(RelatedToMe.this, TweetDetailsNew.class);
					intent.putExtra("tweet", (String) view.getTag());
					startActivity(intent);
				}
			}
		});
		page = 1;
		pageSize = 1;
		pageCount = 0;
		action = 131081;
		// The first load passes isRefresh false, while gestures pass true; the page-1 key is the
		// same one onDestroy writes.
		loadData(page, false);
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		myRecever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getIntExtra("action", 0)) {
				// Both 131083 and 131084 carry a tweet JSON string, and the result of putObject
				// decides whether the list is redrawn; malformed JSON is logged and ignored.
				case 131083:
					if (listAdapter != null) {
						try {
							JSONObject oldjson = new JSONObject(intent.getStringExtra("tweet"));
							if (listAdapter.putObject(oldjson))
								listAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 131093:
					// Refresh only when this screen shows the logged-in user's own list.
					if (userid == app.getLoginUid() && pullListView != null) {
						pullListView.doPullRefreshing(true, 0);
					}
					break;
				case 131084:
					if (listAdapter != null) {
						try {
							JSONObject oldjson = new JSONObject(intent.getStringExtra("tweet"));
							if (listAdapter.putObject(oldjson))
								listAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}

		};
		registerReceiver(myRecever, intentFilter);
	}

	/**
	 * 读取指定页码的列表数据
	 *
	 * @param page
	 * @param isRefresh
	 */
	private void loadData(final int page, final boolean isRefresh) {
		// Work runs off the UI thread, and the result always returns as 131081; obj stays null
		// when getJSONObject throws, so the handler still completes the refresh.
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(131081);
				// Cache key per user and page; e.g. user 12, page 2 gives sterUserRelated12_2.
				String key = "sterUserRelated" + userid + "_" + page;
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "sterUserRelated");
						put("userid", userid);
						put("pages", page);
						put("pic", "all");
					}
				};
				try {
					msg.obj = app.getJSONObject(key, "http://api.example/action/json_201411/jigou.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_title:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(myRecever);
		super.onDestroy();
		try {
			// Stores the adapter's whole current list under artArr and caches it with the key
			// loadData builds for page 1.
			if (jsonObject != null && listAdapter != null) {
				jsonObject.put("artArr", listAdapter.getData());
				String key = "sterUserRelated" + userid + "_" + 1;
				app.setDiskCache(key, jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity and consumes the key event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
