/*
 * Shows a pull-to-refresh list of posts, fetched page by page with action sterUserCommMost for a
 * user id from the intent. loadData runs each fetch on a worker thread and posts the result to
 * handler. handler adds the rows, advances the counters, toggles pull-up loading and swaps the
 * empty view. The fields page, pageSize, pageCount and action are shared between the refresh
 * listener and handler, so each pull sets them before calling loadData. A broadcast receiver
 * removes or updates rows when posts change elsewhere, and onDestroy writes the current list back
 * to the page-1 disk cache.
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

public class HotEvents extends BaseActivity {
	private TextView tvTitle;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private PlazaListAdapter listAdapter;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private View emptyProgressView;
	private View emptyRefreshView;
	private AppContext app;
	private JSONObject jsonObject;// 数据存储、修改、读取、分析
	/**
	 * Either 131081, a reload from the top, or 131107, an append of the next page; handler
	 * branches on this value.
	 */
	private int action;// 当前的操作
	private int page;// 当前页
	private int pageSize;// 总页数
	/**
	 * During a reload, counts the pages received. handler requests page pageCount + 1 until
	 * pageCount reaches page, then commits the gathered rows with putTempToData.
	 */
	private int pageCount;// 请求的页数
	/**
	 * Seconds since the epoch, taken from the response or from the current time.
	 */
	private long refreshTime;// 更新时间
	private int userid;// 请求某人数据
	private BroadcastReceiver myRecever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		// A missing userid extra falls back to the logged-in uid.
		userid = getIntent().getIntExtra("userid", app.getLoginUid());
		setContentView(R.layout.actionbar_pulltorefreshlist);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("大家都在看");
		emptyProgressView = findViewById(R.id.empty_progress_view);
		emptyRefreshView = findViewById(R.id.empty_refresh_view);
		// 查找并初始化下拉刷新控件
		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		pullListView.setBackgroundResource(R.color.background);
		// Pull-up loading starts off; handler turns it on only while more pages remain.
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down resets to page 1 with a zero page counter, so handler
						// rebuilds the list from the first page.
						page = 1;
						pageSize = 1;
						pageCount = 0;
						action = 131081;
						loadData(page, true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page advances before the request, and handler steps it back if the
						// append fails.
						page++;
						action = 131107;
						loadData(page, true);
					}
				});
		listView = pullListView.getRefreshableView();
		listView.setEmptyView(emptyProgressView);
		listAdapter = new PlazaListAdapter(this, "[]");
		listView.setDividerHeight(Util.dip2px(this, 12));
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only rows whose view carries a tag open the details screen, and the tag string
				// is passed on as the tweet extra.
				if (view.getTag() != null) {
					Intent intent = new Intent(HotEvents.this,
							TweetDetailsNew.class);
					intent.putExtra("tweet", (String) view.getTag());
					startActivity(intent);
				}
			}
		});
		page = 1;
		pageSize = 1;
		pageCount = 0;
		action = 131081;
		// The first load passes false while every pull passes true; loadData hands this flag to
		// app.getJSONObject as its third argument.
		loadData(page, false);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		myRecever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Depending on the action extra, the row with the given tweetid is removed, or the
				// tweet JSON is put into the adapter. The list redraws only when the adapter
				// reports a change. A tweet extra that is not valid JSON is logged and ignored.
				switch (intent.getIntExtra("action", 0)) {
				case 131082:
					if (pullListView != null
							&& listAdapter.removeObject(intent.getIntExtra(
									"tweetid", 0))) {
						listAdapter.notifyDataSetChanged();
					}
					break;
				case 131083:
					if (listAdapter != null) {
						try {
							JSONObject tempJson = new JSONObject(
									intent.getStringExtra("tweet"));
							if (listAdapter.putObject(tempJson)) {
								listAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 131084:
					if (listAdapter != null) {
						try {
							JSONObject tempJson = new JSONObject(
									intent.getStringExtra("tweet"));
							if (listAdapter.putObject(tempJson)) {
								listAdapter.notifyDataSetChanged();
							}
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
	 * Runs on the main thread. msg.obj is the JSONObject from loadData, or null when the fetch
	 * threw.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131081:
				/* 业务处理完毕，重新刷新PullListView控件 */
				boolean loadFailed = false;
				if (msg.obj != null) {
					jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						pageSize = jsonObject.optInt("pagesize", 1);
						long stateTime = new Date().getTime();
						refreshTime = jsonObject.optLong("refresh_time",
								stateTime / 1000);
						// If refresh_time is more than 3600 s old and the network is up, a reload
						// of the same page starts while this result is still shown. For example,
						// data 1000 s old is kept, and data 4000 s old triggers the reload.
						if (stateTime / 1000 - refreshTime > 60 * 60 &&// 超过1小时
								app.isNetworkConnected()) {
							action = 131081;
							loadData(page, true);
						}
						// Appends go to the tail. Reload pages are staged at the head and
						// committed only once every page up to page has arrived.
						if (action == 131107) {
							listAdapter.addData(jsonObject.optJSONArray(
									"artArr").toString());
						} else {
							listAdapter.addDataToHead(jsonObject.optJSONArray(
									"artArr").toString());
							pageCount++;
							if (pageCount >= page) {
								listAdapter.putTempToData();
							} else {
								loadData(pageCount + 1, true);
							}
						}
						listAdapter.notifyDataSetChanged();
						// With pagesize 3, pull-up stays enabled on pages 1 and 2 and is turned
						// off on page 3.
						if (page >= pageSize) {
							pullListView.setPullLoadEnabled(false);
						} else {
							pullListView.setPullLoadEnabled(true);
						}
					} else {
						loadFailed = true;
						Util.toastS(HotEvents.this, jsonObject.optString(
								"msg",
								HotEvents.this.getString(R.string.unknow_error)));
					}
				} else {
					loadFailed = true;
					Util.toastS(HotEvents.this, R.string.load_failed);
				}
				// On failure refreshTime keeps its last value, so the label repeats the previous
				// time.
				pullListView.setLastUpdatedLabel(dateFormat.format(new Date(
						refreshTime * 1000)));
				// Which refresh indicator is closed depends on page, not on action.
				if (page > 1) {
					pullListView.onPullUpRefreshComplete();
				} else {
					pullListView.onPullDownRefreshComplete();
				}
				if (loadFailed && action == 131107) {
					page--;
				}
				// After the first result, the spinner placeholder is replaced by the refresh view;
				// clicking it in onClick starts a pull-down.
				if (emptyProgressView.isShown()) {
					emptyProgressView.setVisibility(View.GONE);
					listView.setEmptyView(emptyRefreshView);
				}
				break;
			}
		}
	};

	/**
	 * The cache key joins the action name, user id and page; for example, user 7 and page 2 give
	 * sterUserCommMost72. An Exception from the fetch leaves msg.obj null, which handler reports
	 * as a load failure.
	 */
	private void loadData(final int page, final boolean more) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(131081);
				String cggName = "sterUserCommMost" + userid + page;
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "sterUserCommMost");
						put("userid", userid);
						put("pages", page);
						put("pic", "all");
					}
				};
				try {
					msg.obj = app.getJSONObject(cggName, "http://api.example/action/json_201411/jigou.jsp",
							more, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.empty_refresh_view:
			pullListView.doPullRefreshing(true, 0);
			break;
		}
	}

	/**
	 * Stores the adapter's current rows in the last response under artArr and writes it to disk
	 * under the key loadData uses for page 1. Nothing is saved if no response ever arrived.
	 */
	protected void onDestroy() {
		unregisterReceiver(myRecever);
		super.onDestroy();
		try {
			if (listAdapter != null && jsonObject != null) {
				jsonObject.put("artArr", listAdapter.getData());
				String cggName = "sterUserCommMost" + userid + "1";
				app.setDiskCache(cggName, jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back closes the screen; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
