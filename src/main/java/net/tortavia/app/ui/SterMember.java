/*
 * Shows the paged member list of one group, whose id arrives as the "fsID" intent extra. loadData
 * fetches one page on a background thread through AppContext.getJSONObject, and the handler
 * applies it on the main thread: page 1 replaces the adapter, later pages are appended to it. The
 * page field is shared state. The pull listeners set or advance it before each load, and the
 * handler reads it to choose between replacing and appending, stepping it back when a later page
 * fails. Tapping a row opens that member's personal page.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.SterMemberAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子成员列表
 */
public class SterMember extends BaseActivity {

	private AppContext app;
	private int fsID;
	private JSONObject json;
	private long refreshTime;
	private int retryTime = 0; 		//如果获取数据，但是时间是从未更新，则只重试3次
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private int pageSize;
	private int page;

	private ProgressBar progressBar;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private SterMemberAdapter listAdapter;

	/**
	 * Handles the page reply on the main thread; msg.obj is the parsed JSON, or null when the
	 * fetch threw.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131081:
				pullListView.onPullDownRefreshComplete();
				if (msg.obj != null) {
					json = (JSONObject)msg.obj;
					if (json.optBoolean("type", false)) {
						// "pagesize" acts as the total page count, defaulting to 1; pull-up
						// loading stays enabled only while page < pageSize.
						pageSize = json.optInt("pagesize", 1);
						long currentTime = new Date().getTime();
						// "refresh_time" is in seconds; when it is absent the current time is
						// used, so the data counts as fresh.
						refreshTime = json.optLong("refresh_time", currentTime/1000);
						pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime*1000)));
						// Data more than 86400 seconds (one day) old triggers an automatic
						// pull-down refresh when the network is up. For example, refresh_time
						// 86401 seconds ago passes the check. retryTime caps this at three
						// refreshes for the life of the activity.
						if((currentTime/1000 - refreshTime) > 60*60*24 && app.isNetworkConnected() && retryTime < 3){
							pullListView.doPullRefreshing(true, 0);
							retryTime  = retryTime + 1;
						}
						// Reads the page field rather than the page that was requested, so the
						// listeners must set it before loading.
						if (page == 1) {
							listAdapter = new SterMemberAdapter(SterMember.this, json.optJSONArray("dataArr").toString());
							listView.setAdapter(listAdapter);
						} else {
							// 更新数据列表
							listAdapter.addData(json.optJSONArray("dataArr").toString());
							listAdapter.notifyDataSetChanged();
						}
						if (page < pageSize) {
							pullListView.setPullLoadEnabled(true);
						} else {
							pullListView.setPullLoadEnabled(false);
						}
					} else {
						Util.showToastS(SterMember.this, json.optString("msg"));
					}
				} else {
					Util.showToastS(SterMember.this, R.string.load_failed);
				}
				// A failed later page steps page back, so the next pull-up asks for the same page
				// again. A reply with "type" false keeps the advanced page number.
				if (page > 1) {
					pullListView.onPullUpRefreshComplete();
					if (msg.obj == null) {
						page--;
					}
				}
				pullListView.onPullDownRefreshComplete();
				if (progressBar.isShown()) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		fsID = getIntent().getIntExtra("fsID", 0);
		setContentView(R.layout.ster_member);
		progressBar = (ProgressBar) findViewById(R.id.ster_member_progress_loading);
		pullListView = (PullToRefreshListView) findViewById(R.id.ster_member_list);
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						// Pull-down always restarts at page 1, which makes the handler replace the
						// adapter.
						page = 1;
						loadData(page, true);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// Pull-up advances page before loading; the handler undoes this if the
						// load fails.
						page++;
						loadData(page, true);
					}
				});
		listView = pullListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setCacheColorHint(0);
		listView.setBackgroundResource(R.color.white);
		listView.setDivider(getResources().getDrawable(R.color.dark10));
		listView.setSelector(R.drawable.transparent_dark10_selector_simple);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view.getTag() != null) {
					JSONObject userObject;
					try {
						// Rows without a tag are ignored. The tag is parsed as a JSON string, and
						// its "mem_userid" (0 when absent) is passed on.
						userObject = new JSONObject((String)view.getTag());
						Intent intent = new Intent(SterMember.this, PersonalHomepage.class);
						intent.putExtra("userID", userObject.optInt("mem_userid"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		page = 1;
		// The first load passes isRefresh false, while both pull gestures pass true.
		loadData(page, false);
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ster_member_btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * The page parameter is copied at call time and shadows the field, so the request keeps that
	 * page number even if the field changes afterwards.
	 */
	private void loadData(final int page, final boolean isRefresh) {
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> params = new HashMap<String, Object>() {{
					put("action", "getMemberList");
					put("fs_id", fsID);
					put("pages", page);
				}};
				// The key is different for each group and page; for example, group 7 page 2 gives
				// "setMemberOut7_2".
				String key = "setMemberOut" + fsID + "_" + page;
				Message msg = handler.obtainMessage(131081);
				try {
					msg.obj = (Object)app.getJSONObject(key, "http://api.example/action/json_201411/guanai_quanzi.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/*
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly instead of using the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
