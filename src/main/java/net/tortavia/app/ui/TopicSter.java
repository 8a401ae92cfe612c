/*
 * Shows a paged list of articles for one group that arrives as the JSON string extra "ster", with
 * a header row for the group's name, note and image. loadData fetches one page on a worker thread
 * through app.getJSONObject, and the handler applies the result on the UI thread: 0x20001 builds a
 * new adapter for the first page, 0x20023 appends a later page. The shared page field is set by
 * the pull listeners before loadData reads it, and is rolled back when an append fails.
 * refreshView starts an automatic refresh when the returned refresh_time is more than an hour old.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.TopicSterListAdapter;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicSter extends BaseActivity {
	private AppContext app;
	private JSONObject json;
	private ListView listView;
	private TopicSterListAdapter listAdapter;
	private PullToRefreshListView pullListView;
	/**
	 * Current page, 1-based; the worker thread reads it for both the request and the cache key.
	 */
	private int page = 1;
	/**
	 * Seconds since the epoch, taken from the response or from the clock.
	 */
	private long refreshTime;
	/**
	 * Counts automatic refreshes started by refreshView, capped at three.
	 */
	private int retryTime = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private View headView;
	private ImageView ivHead;
	private TextView tvName;
	private TextView tvNote;
	private BitmapManager bmpManager;
	private JSONObject ster;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A successful first-page result replaces the adapter; on failure the old adapter and
			// rows stay.
			case 0x20001:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter = new TopicSterListAdapter(TopicSter.this, json.optJSONArray("artArr"));
						refreshView();
					} else {
						Util.showToastS(TopicSter.this, json.optString("msg", getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(TopicSter.this, R.string.load_failed);
				}
				pullListView.onPullDownRefreshComplete();
				break;
			case 0x20023:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter.addData(json.optJSONArray("artArr"));
						listAdapter.notifyDataSetChanged();
						// pagesize is compared as a page count; defaulting to page disables
						// load-more when the field is missing. Example: pagesize 3 with page 2
						// enables it, with page 3 disables it.
						if (json.optInt("pagesize", page) > page) {
							pullListView.setPullLoadEnabled(true);
						} else {
							pullListView.setPullLoadEnabled(false);
						}
					} else {
						// Undoes the increment from onPullUpToRefresh so the next pull-up asks for
						// the same page again.
						page--;
						Util.showToastS(TopicSter.this, json.optString("msg", getString(R.string.unknow_error)));
					}
				} else {
					page--;
					Util.showToastS(TopicSter.this, R.string.load_failed);
				}
				pullListView.onPullUpRefreshComplete();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		try {
			ster = new JSONObject(getIntent().getStringExtra("ster"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.banner));
		setContentView(R.layout.pulllistview_frame);
		((TextView) findViewById(R.id.pull_tv_title)).setText(ster.optString("fs_name"));
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);

		// Pull-down resets to page 1 and pull-up advances page before calling loadData, which
		// reads the new value; both pass true to force a refresh.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				loadData(true, 0x20001);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				loadData(true, 0x20023);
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with no positive id, such as the header, open nothing; the row view's tag
				// must be an Integer holding the article type.
				if (id > 0) {
					Intent intent = new Intent(TopicSter.this, PostDetails.class);
					intent.putExtra("fsArtId", (int) id);
					intent.putExtra("fsType", ((Integer) view.getTag()).intValue());
					startActivity(intent);
				}
			}
		});
		headView = LayoutInflater.from(TopicSter.this).inflate(R.layout.topic_head_item, null);
		ivHead = (ImageView) headView.findViewById(R.id.topic_iv_head);
		tvName = (TextView) headView.findViewById(R.id.topic_tv_title);
		tvNote = (TextView) headView.findViewById(R.id.topic_tv_note);
		tvName.setText(ster.optString("fs_name"));
		tvNote.setText(ster.optString("fs_note"));
		String url = ster.optString("fs_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			bmpManager.loadBitmap(url, ivHead);
		}
		// The header is added here, before refreshView sets the adapter.
		listView.addHeaderView(headView);
		// The first load passes false, so the result may come from cache; refreshView then checks
		// its refresh_time.
		loadData(false, 0x20001);
	}

	private void refreshView() {
		listView.setAdapter(listAdapter);
		long currentTime = new Date().getTime();
		// A missing refresh_time falls back to now, which never triggers an automatic refresh.
		refreshTime = json.optLong("refresh_time", currentTime / 1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000)));
		// 数据超过一小时则自动刷新，最多重试3次
		if (((currentTime / 1000 - refreshTime) > 60 * 60) && app.isNetworkConnected() && retryTime < 3) {
			pullListView.doPullRefreshing(true, 0);
			retryTime++;
		}
		if (json.optInt("pagesize", page) > page) {
			pullListView.setPullLoadEnabled(true);
		} else {
			pullListView.setPullLoadEnabled(false);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pull_ib_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void loadData(final boolean isRefresh, final int action) {
		new Thread() {
			public void run() {
				// Obtained before the try, so a failed request still reaches the handler with a
				// null obj.
				Message msg = handler.obtainMessage(action);
				try {
					HashMap<String, Object> params = new HashMap<String, Object>() {
						{
							put("action", "getFriendSterArticle");
							put("fs_id", ster.optInt("fs_id"));
							put("userid", app.getLoginUid());
							put("pages", page);
						}
					};
					// The key joins the action, fs_id and page, so each page of each group is
					// cached separately.
					String cacheKey = "getFriendSterArticle" + ster.optInt("fs_id") + page;
					msg.obj = app.getJSONObject(cacheKey, "http://api.healthapp.example/action/json_201411/guanai_quanzi.jsp", isRefresh, params);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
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
