/*
 * Shows a paged, pull-to-refresh list of a user's replies, using the logged-in user when no
 * "userID" extra is given. Each load calls app.getJSONObject on a new thread and posts the result
 * to handler under one of two action codes. One code rebuilds the adapter from page 1; the other
 * appends the next page. The page field is shared by both threads: pull-up increments it before
 * loading, and the handler steps it back when that load fails. refreshView runs after each
 * successful first-page load.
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

public class MyReply extends BaseActivity {
	private long refreshTime;
	private int page = 1;
	private int userID;
	private int retryTime = 0; // 重试加载次数，防止无限制循环更新
	private PullToRefreshListView pullListView;
	private ListView listView;
	private TopicListAdapter listAdapter;
	private JSONObject json;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private AppContext app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 这里获取到全局变量的信息
		app = (AppContext) this.getApplication();
		
		Intent intent = getIntent();
		// Falls back to the logged-in uid, so the screen lists the current user's own replies when
		// no extra is passed.
		userID = intent.getIntExtra("userID", app.getLoginUid());

		setContentView(R.layout.pulllistview_frame);
		((TextView) findViewById(R.id.pull_tv_title)).setText("他的回复");

		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resets to the first page so the reload replaces the list. The worker reads page
				// when it runs, so it must be set before loadData.
				page = 1;
				loadData(true, 131073);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Advances before loading; the handler undoes this on failure so the same page is
				// retried next time.
				page++;
				loadData(true, 131107);
			}
		});

		listView = pullListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(getResources().getDrawable(R.color.transparent));
		listView.setSelector(R.color.transparent);
		listView.setDividerHeight(Util.dip2px(this, 12));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row id is used as the article id, and rows with id 0 or less are not opened.
				// The row view's tag must hold an Integer giving the article type, or the cast
				// fails.
				if (id > 0) {
					Intent intent = new Intent(MyReply.this, PostDetails.class);
					intent.putExtra("fsArtId", (int) id);
					intent.putExtra("fsType", ((Integer) view.getTag()).intValue());
					startActivity(intent);
				}
			}
		});

		// The first load passes false for isRefresh, whereas both pull gestures pass true.
		loadData(false, 131073);
	}

	/**
	 * Created as a field, so it binds to the looper of the thread constructing the activity,
	 * normally the main thread. This is where every view update from a load happens.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					// The boolean "type" key signals success. When it is false or missing, the
					// server's "msg" is shown, or a generic error if that is absent too.
					if (json.optBoolean("type", false)) {
						listAdapter = new TopicListAdapter(MyReply.this, json);
						refreshView();
					} else {
						Util.showToastS(MyReply.this, json.optString("msg", getString(R.string.unknow_error)));
					}
				} else {
					// A null obj means getJSONObject threw or returned nothing.
					Util.showToastS(MyReply.this, R.string.load_failed);
				}
				pullListView.onPullDownRefreshComplete();
				break;
			case 131107:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter.addData(json.optJSONArray("artArr"));
						listAdapter.notifyDataSetChanged();

						// Compares pagesize with the current page. With pagesize 5 and page 3,
						// more pages remain. A missing pagesize defaults to page itself, which
						// disables pull-up.
						if (json.optInt("pagesize", page) > page) {
							pullListView.setPullLoadEnabled(true);
						} else {
							pullListView.setPullLoadEnabled(false);
						}
					} else {
						// Undoes the increment from onPullUpToRefresh.
						page--;
						Util.showToastS(MyReply.this, json.optString("msg", getString(R.string.unknow_error)));
					}
				} else {
					page--;
					Util.showToastS(MyReply.this, R.string.load_failed);
				}
				pullListView.onPullUpRefreshComplete();
				break;
			default:
				break;
			}
		};
	};

	private void refreshView() {
		listView.setAdapter(listAdapter);
		long now = new Date().getTime();
		// refresh_time is in seconds. When it is absent it defaults to now, so the stale check
		// below cannot fire.
		refreshTime = json.optLong("refresh_time", now / 1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new Date(
				refreshTime * 1000)));

		// 60分钟没刷新，则主动刷新一次
		if ((now / 1000) - refreshTime > 60 * 60 && app.isNetworkConnected()
				&& retryTime < 3) {
			// For example, a refresh_time two hours old gives 7200 > 3600, so a pull-down refresh
			// starts. retryTime caps these automatic refreshes at three per activity instance.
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
			// Back button closes the screen; other ids are ignored.
			this.finish();
			break;

		default:
			break;
		}
	}

	private void loadData(final boolean isRefresh, final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message carries the action code as what, which tells the handler which
				// branch to run.
				Message msg = handler.obtainMessage(action);
				HashMap<String, Object> args = new HashMap<String, Object>() {
					{
						put("action", "getUserCommentList");
						put("userid", userID);
						put("pages", page);
					}
				};
				// Cache key joins user and page, e.g. userID 12, page 3 gives
				// "getUserCommentList12_3".
				String tag = "getUserCommentList" + userID + "_" + page;
				try {
					msg.obj = app.getJSONObject(tag,
							"http://api.example/action/json_201411/guanai_quanzi.jsp", isRefresh, args);
				} catch (Exception e) {
					// On failure msg.obj stays null but the message is still sent, so the handler
					// can finish the pull indicator and show an error.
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
