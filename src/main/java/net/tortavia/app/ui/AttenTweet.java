/*
 * Shows a pull-to-refresh list of moments from users the logged-in user follows. loadData fetches
 * one page on a worker thread and posts the JSON to handler under an action code. Code 131081
 * rebuilds the list from page 1 up to the current page, and 131107 appends the next page. The
 * fields page, pageCount and pageSize carry the paging state between the pull listeners and the
 * handler. A broadcast receiver updates single items, and onDestroy writes the merged list back
 * through setDiskCache under the page-1 key.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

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

/*
 *我关注的微诊所写的Moment
 */
public class AttenTweet extends BaseActivity{
	public Handler handler;
	private PullToRefreshListView pullListView;
	private ListView tweetListView;
	private BroadcastReceiver myRecever;
	private JSONObject jsonObject;
	private ViewGroup container;
	private PlazaListAdapter plazaListAdapter;
	private AppContext app;
	/**
	 * page is the highest page shown, pageCount counts the pages received during a pull-down
	 * reload, and pageSize is the page total the server reports.
	 */
	private int page, pageCount, pageSize;
	private long refreshTime;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private static final String ARG_TWEETLIST = "friendster";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Resets the reload counter and refetches from page 1, the same as a pull-down.
				case 131073:
					pageCount = 0;
					loadData(131081, true, 1);
					break;
				case 131081:// 下拉刷新加载数据
					if (msg.obj != null) {
						jsonObject = (JSONObject) msg.obj;
						if (jsonObject.optBoolean("type", false)) {
							pageSize = jsonObject.optInt("pagesize", 1);
							long currentTime = new Date().getTime();
							refreshTime = jsonObject.optLong("refresh_time",
									currentTime / 1000);
							// refresh_time is in seconds and getTime() is in milliseconds, hence
							// the /1000. Data older than one hour (3600 s) is fetched again from
							// the network. Without refresh_time the default is the current time in
							// seconds, the difference is zero, and no refetch happens.
							if (currentTime / 1000 - refreshTime > 3600
									&& app.isNetworkConnected()) {
								// A stale reply starts another fetch of the current page with the
								// same action, and that reply comes back through this case.
								loadData(131081, true, page);
							}
							// Pages arrive one at a time: each reply is added with addDataToHead,
							// and until pageCount reaches page the next page is requested. With
							// page 3, replies for pages 1, 2 and 3 come in turn, and putTempToData
							// runs only after the third.
							plazaListAdapter.addDataToHead(jsonObject
									.optJSONArray("artArr").toString());
							pageCount++;
							if (pageCount >= page) {
								plazaListAdapter.putTempToData();
							} else {
								loadData(131081, true,
										pageCount + 1);
							}
							plazaListAdapter.notifyDataSetChanged();
							pullListView.setLastUpdatedLabel(dateFormat
									.format(new java.sql.Date(refreshTime * 1000)));
							// Pull-up stays enabled only while pages remain, e.g. page 2 of
							// pageSize 5.
							if (page >= pageSize) {
								pullListView.setPullLoadEnabled(false);
							} else {
								pullListView.setPullLoadEnabled(true);
							}
						} else {
							Util.toastS(AttenTweet.this,R.string.load_failed);
						}
					} else {
						Util.toastS(AttenTweet.this,R.string.load_failed);
					}
					pullListView.onPullDownRefreshComplete();
					break;
				case 131107:// 上拉加载更多数据
					if (msg.obj != null) {
						JSONObject jsonObject = (JSONObject) msg.obj;
						if (jsonObject.optBoolean("type", false)) {
							pageSize = jsonObject.optInt("pagesize", 1);
							long currentTime = new Date().getTime();
							// Here the fallback is the current time in milliseconds, so a missing
							// refresh_time gives a negative difference and no refetch.
							refreshTime = jsonObject.optLong("refresh_time",
									currentTime);
							if (currentTime / 1000 - refreshTime > 3600
									&& app.isNetworkConnected()) {
								loadData(131107, true,
										page);
							}
							plazaListAdapter.addData(jsonObject.optJSONArray(
									"artArr").toString());
							plazaListAdapter.notifyDataSetChanged();
							if (page >= pageSize) {
								pullListView.setPullLoadEnabled(false);
							} else {
								pullListView.setPullLoadEnabled(true);
							}
						} else {
							// Undoes the page++ from onPullUpToRefresh so the next pull-up asks
							// for the same page.
							page--;
							Util.toastS(AttenTweet.this,R.string.load_failed);
						}
					} else {
						page--;
						Util.toastS(AttenTweet.this,R.string.load_failed);
					}
					pullListView.onPullUpRefreshComplete();
					break;
				}
				super.handleMessage(msg);
			}
		};
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams centerparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		centerparams.gravity = Gravity.CENTER;
		container = new FrameLayout(this);
		container.setLayoutParams(params);
		container.setBackgroundResource(R.color.background);
		// 下拉刷新，上拉加载更多
		pullListView = new PullToRefreshListView(this);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						pageCount = 0;
						loadData(131081, true, 1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page counter is advanced before the request; a failed load steps it
						// back so the same page is requested again.
						page++;
						loadData(131107, true, page);
					}
				});
		tweetListView = pullListView.getRefreshableView();
		page = 1;
		pageCount = 0;
		// Starts from an empty JSON array; rows appear once the first reply is handled.
		plazaListAdapter = new PlazaListAdapter(getParent(), "[]");
		tweetListView.setAdapter(plazaListAdapter);
		tweetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows carry their tweet as a String tag; a row without one opens nothing.
				if (view.getTag() != null) {
					Intent intent = new Intent(AttenTweet.this,
							TweetDetailsNew.class);
					intent.putExtra("tweet",
							(String) view.getTag());
					startActivity(intent);
				}
			}
		});
		tweetListView.setDividerHeight(Util.dip2px(this, 12));
		container.addView(pullListView);
		setContentView(container);
		
		pageCount = 0;
		pageSize = 1;
		page = 1; 
		// The first load passes isRefresh false; every load started by a pull or a stale reply
		// passes true.
		loadData(131081, false, page);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		myRecever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Actions 131083 and 131084 are handled alike: the "tweet" extra is parsed and
				// given to putObject, and the list is redrawn only when that returns true. Bad
				// JSON is logged and ignored.
				switch (intent.getIntExtra("action", 0)) {
				case 131083:
					if (plazaListAdapter != null) {
						try {
							JSONObject jsonObject = new JSONObject(
									intent.getStringExtra("tweet"));
							if (plazaListAdapter.putObject(jsonObject)) {
								plazaListAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 131084:
					if (plazaListAdapter != null) {
						try {
							JSONObject jsonObject = new JSONObject(
									intent.getStringExtra("tweet"));
							if (plazaListAdapter.putObject(jsonObject)) {
								plazaListAdapter.notifyDataSetChanged();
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
	public int getFsID() {
		return 0;
	}

	/**
	 * 获取网络请求的数据
	 */
	public void loadData(final int action, final boolean isRefresh,
			final int page) {
		// The page parameter shadows the field. Any exception leaves msg.obj null, yet the message
		// is still sent, so the handler shows load_failed and ends the pull animation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//关注用户的 获取其moment的信息 
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "sterUserAtten");
						put("userid", app.getLoginUid());
						put("pages", page);
						put("pic", "all");
					}
				};
				// Key is the action, user id and page number, so each page has its own entry;
				// onDestroy writes to the page-1 form of it.
				String key = "sterUserAtten" + app.getLoginUid() + page;
				Message msg = handler.obtainMessage(action);
				try {
					msg.obj = app.getJSONObject(key,
							"http://api.example/action/json_201411/jigou.jsp", isRefresh,
							params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myRecever);
		super.onDestroy();
		try {
			// jsonObject is the last reply handled by case 131081; its artArr is replaced by the
			// full adapter data and stored under the page-1 key, so stored page 1 holds every page
			// shown. Nothing is written if no such reply arrived.
			if (plazaListAdapter != null && jsonObject != null) {
				jsonObject.put("artArr", plazaListAdapter.getData());
				String key = "sterUserAtten" + app.getLoginUid() + "1";
				app.setDiskCache(key, jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
