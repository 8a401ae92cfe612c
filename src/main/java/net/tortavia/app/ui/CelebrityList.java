/*
 * Lists famous members of the group given by the fsID intent extra and opens PersonalHomepage for
 * a tapped row. loadData fetches the getFriendsterFamous action on a worker thread and posts the
 * result to handler, which binds a CelebrityListAdapter and calls refreshView. refreshView labels
 * the list with the server's refresh_time. When that time is over an hour old and the network is
 * up, it triggers a pull-down, which loads again with isRefresh true, at most three times per
 * activity instance.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.CelebrityListAdapter;

import org.json.JSONObject;

public class CelebrityList extends BaseActivity{
	private AppContext app;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private long refreshTime;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private JSONObject json;
	private CelebrityListAdapter listAdapter;
	/**
	 * Counts the forced refreshes started by refreshView. The cap of 3 keeps persistently old data
	 * from causing endless reloads.
	 */
	private int retryTime = 0;
	private int fsID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext)getApplication();
		// Defaults to 0 when the extra is missing. The value is sent as fs_id and is part of the
		// cache key.
		fsID = getIntent().getIntExtra("fsID", 0);
		setContentView(R.layout.pulllistview_frame);
		((TextView) findViewById(R.id.pull_tv_title)).setText("名人榜");
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});

		listView = pullListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setBackgroundResource(R.color.white); 
		listView.setDivider(getResources().getDrawable(R.color.dark10));  
		listView.setSelector(R.drawable.transparent_dark10_selector_simple);
		listView.setDividerHeight(1);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows with an id of 0 or below open nothing. A positive id is narrowed to int and
				// sent as userID.
				if (id > 0) {
					Intent i = new Intent(CelebrityList.this, PersonalHomepage.class);
					i.putExtra("userID", (int) id);
					startActivity(i);
				}
			}
		});
		loadData(false);
	}

	/**
	 * Initialized with the object, before onCreate runs, so the loadData call in onCreate can
	 * already use it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if(json.optBoolean("type", false)){
						listAdapter = new CelebrityListAdapter(CelebrityList.this, json.optJSONArray("dataArr"));
						refreshView();
					}else{
						Util.showToastS(CelebrityList.this, json.optString("msg", getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(CelebrityList.this, R.string.load_failed);
				}
				// Runs after every reply, so the pull-down spinner stops even on failure.
				pullListView.onPullDownRefreshComplete();
				break;
			}
		}
	};
	private void refreshView() {
		listView.setAdapter(listAdapter);
		long currentTime = (new Date()).getTime();
		// refresh_time is in seconds. Without it, the current time in seconds is used, which makes
		// the age zero and skips the forced refresh.
		refreshTime = json.optLong("refresh_time", currentTime / 1000) ;
		pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000)));
		// 如果刷新时间距离当前超过1小时且网络为可用状态，则强制刷新
		if ((currentTime /1000 - refreshTime) > 60 * 60 && app.isNetworkConnected()) {
			if (retryTime < 3) {
				pullListView.doPullRefreshing(true, 0);
				retryTime++;
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pull_ib_back:
			finish();
			break;
		}
	}

	private void loadData(final boolean isRefresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Message msg = handler.obtainMessage(131073);
				HashMap<String, Object> params = new HashMap<String, Object>(){{
					put("action", "getFriendsterFamous");
					put("userid",app.getLoginUid());
					put("fs_id", fsID);
				}};
				// The key includes fsID and the login uid, so each group and user pair gets its
				// own cache entry.
				String key = "getFriendsterFamous_" + fsID + "_" + app.getLoginUid();
				try {
					msg.obj = app.getJSONObject(key,
							"http://app.example/action/json_201411/guanai_quanzi.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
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
