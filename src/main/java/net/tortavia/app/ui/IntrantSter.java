/*
 * Loads one user's list of circles off the main thread and shows it in a pull-to-refresh list,
 * opening QuanZi with the tapped row's id as "fsid". loadData runs app.getJSONObject on a new
 * thread and posts the result to the handler, which builds the adapter and calls refreshView.
 * refreshView labels the list with the server's "refresh_time" and, when that is over an hour old,
 * starts a pull-down refresh, which calls loadData again. Pull-down and matching broadcasts force
 * a reload. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import net.velsaro.app.adapter.SterListAdapter;

import org.json.JSONObject;

public class IntrantSter extends BaseActivity {
	private PullToRefreshListView pullListView;
	private ListView listView;
	private SterListAdapter listAdapter;
	private AppContext app;
	private JSONObject json;	
	private BroadcastReceiver receiver;
	/**
	 * Target user: the "userID" intent extra, or the logged-in uid when the extra is absent.
	 */
	private int userID;
	/**
	 * Counts automatic refreshes started by refreshView; it is never reset, so at most 3 happen
	 * while this activity lives.
	 */
	private int retryTime = 0;
	/**
	 * Seconds, not milliseconds; refreshView multiplies by 1000 before formatting.
	 */
	private long refreshTime;
	private SimpleDateFormat dateFormat=new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Created during activity construction, so handleMessage runs on that thread rather than on
	 * the loader thread, and can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:
				if (msg.obj != null) {
					// Kept in a field because refreshView reads "refresh_time" from it.
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter = new SterListAdapter(IntrantSter.this,
								json.optJSONArray("jsondata"));
						refreshView();
					} else {
						Util.showToastS(
								IntrantSter.this,
								json.optString("msg",
										getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(IntrantSter.this, R.string.load_failed);
				}
				// Runs on success and failure alike, so a refresh started by doPullRefreshing
				// always ends.
				pullListView.onPullDownRefreshComplete();
				break;
			}
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) this.getApplication();
		userID = this.getIntent().getIntExtra("userID", app.getLoginUid());
		setContentView(R.layout.pulllistview_frame);
		TextView tv = (TextView) findViewById(R.id.pull_tv_title);
		tv.setText("他加入的圈子");
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Passes true as the refresh flag, whereas the first load in onCreate passes
				// false.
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
		listView.setDivider(this.getResources().getDrawable(R.color.dark10));
		listView.setSelector(R.drawable.transparent_dark10_selector_simple);
		listView.setDividerHeight(1);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows whose adapter id is positive open a circle; the long id is narrowed to
				// int.
				if(id>0){
					Intent i=new Intent(IntrantSter.this,QuanZi.class);
					i.putExtra("fsid", (int)id);
					IntrantSter.this.startActivity(i);
				}
			}
		});
		loadData(false);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.STER");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing "action" extra gives 0, which matches no case.
				switch (intent.getIntExtra("action", 0)) {
				case 131074:
					if (userID == intent.getIntExtra("userID", 0)) {
						loadData(true);					
					}
					break;
				case 131085:
					if (userID == intent.getIntExtra("userID", 0)) {
						loadData(true);
					}
					break;
				case 131080:
					// listAdapter stays null until the first successful load, so this broadcast is
					// ignored before then; otherwise it reloads only if contains returns a
					// non-negative result.
					if (listAdapter != null && listAdapter.contains(intent.getIntExtra("fsID", 0))>=0) {
						loadData(true);
					}
					break;
				}

			}
		};
		this.registerReceiver(receiver, intentFilter);
	}
	
	private void refreshView(){
		this.listView.setAdapter(listAdapter);
		long newTime=new Date().getTime();
		// Falls back to the current time, which makes the age 0 and skips the auto refresh.
		// Example: now 10000 s, refresh_time 6000 gives an age of 4000 > 3600. doPullRefreshing
		// then fires onPullDownToRefresh, which calls loadData(true), which calls refreshView
		// again, and retryTime stops this loop after 3 rounds.
		refreshTime=json.optLong("refresh_time", newTime/1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime*1000)));
		// 数据超过一小时未刷新时自动刷新，最多重试3次
		if(newTime/1000-refreshTime>3600&&app.isNetworkConnected()&&retryTime<3){
			pullListView.doPullRefreshing(true, 0);
			retryTime++;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pull_ib_back:
			finish();
			break;
		}

	}

	@SuppressWarnings("serial")
	private void loadData(final boolean isRefresh) {
		new Thread(new Runnable() {
			public void run() {
				// msg.obj stays null if getJSONObject throws, which the handler reports as
				// load_failed.
				final Message msg = handler
						.obtainMessage(131073);
				final HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getUserFriendSterList");
						put("userid", userID);
					}
				};
				// Key passed to getJSONObject varies with userID, so different users never share
				// an entry.
				String key = "getUserFriendSterList" + userID;
				try {
					msg.obj = app.getJSONObject(key,
							"http://app-server.example/action/json_201411/guanai_quanzi.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		this.unregisterReceiver(receiver);
		super.onDestroy();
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
