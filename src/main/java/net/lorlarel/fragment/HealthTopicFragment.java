/*
 * Shows a paged list of topics in a PullToRefreshListView built in code and backed by
 * HealthTopicListAdapter. loadData fetches one page on a worker thread and posts it under message
 * code 131073 or 131107. For 131073, handler builds a new adapter and calls refreshView. For
 * 131107, it appends to the existing adapter. The gestures, the worker and the handler share json,
 * page and listAdapter. refreshView sets the last-updated label from the response and can start
 * one more refresh if the data is old.
 */
package net.lorlarel.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.SearchArticle;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.HealthTopicListAdapter;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONObject;

public class HealthTopicFragment extends Fragment {
	private JSONObject json;
	private ListView listView;
	private Context context;
	private PullToRefreshListView pullListView;
	private AppContext app;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private long refreshTime;
	private BitmapManager bmpManager;
	private int page = 1;
	private HealthTopicListAdapter listAdapter;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		android.view.ViewGroup.LayoutParams flp = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		context = inflater.getContext();
		this.inflater = inflater;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.pic1));
		app = (AppContext) context.getApplicationContext();
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(flp);
		pullListView = new PullToRefreshListView(context);
		pullListView.setLayoutParams(flp);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up raises page before requesting it, and the handler lowers it
						// again if the append fails. This way page always equals the number of
						// pages loaded.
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
		listView.setCacheColorHint(0);
		listView.setDivider(getResources().getDrawable(R.color.transparent));
		listView.setSelector(R.color.transparent);
		listView.setDividerHeight(1);
		// 打开话题
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows with a positive id open a search. The row's tag must be a JSONObject;
				// its "fs_tag" becomes the label, with 健康 as the default.
				if (id > 0) {
					JSONObject ster = (JSONObject) view.getTag();
					Intent intent = new Intent(context, SearchArticle.class);
					intent.putExtra("label",
							ster.optString("fs_tag", "健康"));
					startActivity(intent);
				}
			}
		});
		// listAdapter outlives the view, so a rebuilt view reuses the loaded adapter instead of
		// fetching again.
		if (listAdapter != null) {
			refreshView();
		} else {
			// First creation requests page 1 with refresh false, which is passed on to
			// getJSONObject; pull gestures pass true.
			loadData(false, 131073);
		}
		frameLayout.addView(pullListView);
		return frameLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Counts automatic refreshes started by refreshView. It is never reset, so the fragment starts
	 * at most three of them.
	 */
	private int retryTime = 0;

	private void refreshView() {
		listView.setAdapter(listAdapter);
		long crtTime = new Date().getTime();
		// refresh_time is in seconds. When it is missing, the current time is used, so the label
		// shows "now" and no automatic refresh starts. Example: a refresh_time two hours old gives
		// 7200 > 3600, so with a network connection and retryTime below 3 a pull-down starts.
		refreshTime = json.optLong("refresh_time", crtTime / 1000);
		pullListView.setLastUpdatedLabel(dateFormat
				.format(new Date(refreshTime * 1000)));
		if (crtTime / 1000 - refreshTime > 3600 && app.isNetworkConnected()
				&& retryTime < 3) {
			pullListView.doPullRefreshing(true, 0);
			retryTime++;
		}
		// pagesize is compared with page as a count of pages. Example: pagesize 5 at page 2 keeps
		// pull-up on. A missing pagesize falls back to page, which turns pull-up off.
		if (json.optInt("pagesize", page) > page) {
			pullListView.setPullLoadEnabled(true);
		} else {
			pullListView.setPullLoadEnabled(false);
		}
	}

	private void loadData(final boolean refresh, final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message is sent even if the request throws, leaving obj null. The handler
				// then shows load_failed.
				Message msg = handler.obtainMessage(action);
				try {
					HashMap<String, Object> params = new HashMap<String, Object>() {
						{
							put("action", "getZhuantiList");

							put("pages", page);

						}
					};
					// Each page gets its own filename, so each page is stored under a separate
					// name.
					String filename = "getZhuantiList" + page;
					msg.obj = app
							.getJSONObject(
									filename,
									"http://jk.service.example/action/json_201411/guanai_quanzi.jsp",
									refresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 131073 replaces the adapter with one built from the fresh "jsondata". The pull-down
			// indicator is closed whatever the result.
			case 131073:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter = new HealthTopicListAdapter(context,
								json.optJSONArray("jsondata"));
						refreshView();
					} else {
						Util.showToastS(context,
								json.optString("msg", context.getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(context, R.string.load_failed);
				}
				pullListView.onPullDownRefreshComplete();
				break;
			// 131107 appends to the existing adapter, so it needs an earlier successful 131073. On
			// failure, page is lowered again so the same page is requested on the next pull-up.
			case 131107:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter.addData(
								json.optJSONArray("jsondata"));
						listAdapter.notifyDataSetChanged();
						if (json.optInt("pagesize", page) > page) {
							pullListView.setPullLoadEnabled(true);
						} else {
							pullListView.setPullLoadEnabled(false);
						}
					} else {
						page--;
						Util.showToastS(context,
								json.optString("msg", context.getString(R.string.unknow_error)));
					}
				} else {
					page--;
					Util.showToastS(context, R.string.load_failed);
				}
				pullListView.onPullUpRefreshComplete();
				break;
			}
		}
	};
}
