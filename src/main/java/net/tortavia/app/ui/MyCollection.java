/*
 * Shows a pull-to-refresh list of favorites for the user in the intent's "userID" extra, or else
 * the logged-in user. loadData runs the request on a new thread and posts the result to handler
 * under the message code it was given. Code 131073 rebuilds the adapter from page 1 through
 * refreshView, and code 131107 appends the next page to the existing adapter. Both paths share the
 * page field: pulling up raises it before the request, and a failed append lowers it again.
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
import net.velsaro.app.adapter.TopicListAdapter;

import org.json.JSONObject;

public class MyCollection extends BaseActivity {

	private AppContext app;

	private PullToRefreshListView pullListView;
	private ListView listView;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private long refreshTime;
	private int page = 1;
	private int userID;
	/**
	 * Counts the automatic refreshes started by refreshView; it is never reset, so at most three
	 * happen while this activity lives.
	 */
	private int retryTime = 0;
	private TopicListAdapter listAdapter;
	private JSONObject json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		userID = this.getIntent().getIntExtra("userID", app.getLoginUid());
		setContentView(R.layout.pulllistview_frame);

		((TextView) findViewById(R.id.pull_tv_title)).setText("他的收藏");

		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page = 1;
				loadData(true, 131073);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page++;
				loadData(true, 131107);
			}
		});

		listView = pullListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(this.getResources()
				.getDrawable(R.color.transparent));
		listView.setSelector(R.color.transparent);
		listView.setDividerHeight(Util.dip2px(this, 12));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (id > 0) {
					Intent intent = new Intent(MyCollection.this,
							PostDetails.class);
					intent.putExtra("fsArtId", (int) id);
					// The row's tag is cast to Integer, so each clickable row view must carry an
					// Integer tag; it is passed on as fsType.
					intent.putExtra("fsType", ((Integer) view.getTag()).intValue());
					startActivity(intent);
				}
			}
		});

		// The first load passes false for isRefresh, unlike both pull handlers, and uses the
		// page-1 code so the handler builds the adapter.
		loadData(false, 131073);
	}

	private void refreshView() {
		listView.setAdapter(listAdapter);
		long time = new Date().getTime();
		// A missing refresh_time falls back to now, which makes the age zero and skips the
		// automatic refresh.
		refreshTime = json.optLong("refresh_time", time / 1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(
				refreshTime * 1000)));

		// data older than an hour: refresh automatically, at most three times
		if (time / 1000 - refreshTime > 3600 && app.isNetworkConnected()
				&& retryTime < 3) {
			// With refresh_time 1000 and now 5000 seconds the age is 4000, over 3600, so a
			// pull-down refresh starts when online and retryTime is below 3.
			pullListView.doPullRefreshing(true, 0);
			retryTime++;
		}
		// Pull-up loading stays on only while pagesize exceeds the current page, e.g. pagesize 3
		// on page 1; a missing pagesize defaults to page and turns it off.
		if (json.optInt("pagesize", page) > page) {
			pullListView.setPullLoadEnabled(true);

		} else {
			pullListView.setPullLoadEnabled(false);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pull_ib_back:
			finish();
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:
				// obj is null when the request threw, because loadData then leaves it unset, or
				// when getJSONObject returned null.
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter = new TopicListAdapter(MyCollection.this,
								json);
						refreshView();
					} else {
						Util.showToastS(MyCollection.this, json.optString(
								"msg", getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(MyCollection.this, R.string.load_failed);
				}
				pullListView.onPullDownRefreshComplete();
				break;
			case 131107:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						// Appends to the adapter made by an earlier page-1 load, which has to
						// exist before any pull-up result arrives.
						listAdapter.addData(json.optJSONArray("artArr"));
						listAdapter.notifyDataSetChanged();

						if (json.optInt("pagesize", page) > page) {
							pullListView.setPullLoadEnabled(true);
						} else {
							pullListView.setPullLoadEnabled(false);
						}
					} else {
						// Undoes the page++ from onPullUpToRefresh so the next pull-up asks for
						// the same page again.
						page--;
						Util.showToastS(MyCollection.this, json.optString(
								"msg", getString(R.string.unknow_error)));
					}
				} else {
					page--;
					Util.showToastS(MyCollection.this, R.string.load_failed);
				}
				pullListView.onPullUpRefreshComplete();
				break;
			}
		}
	};

	private void loadData(final boolean isRefresh, final int action) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(action);
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getFavoritesList");
						put("userid", userID);
						put("pages", page);
					}
				};
				// Cache key per user and page, e.g. userID 8 on page 2 gives
				// "getFavoritesList8_2".
				String key = "getFavoritesList" + userID + "_" + page;
				try {
					msg.obj = app.getJSONObject(key,
							"http://app-server.example/action/json_201411/guanai_quanzi.jsp", isRefresh,
							map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after an exception, so the handler still ends the pull-down or pull-up
				// animation.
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
