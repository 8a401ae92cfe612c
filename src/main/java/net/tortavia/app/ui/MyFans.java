/*
 * Lists a user's fans in a pull-to-refresh list; the user id comes from the intent extra, or the
 * logged-in uid if there is none. loadData fetches one page on a background thread through
 * app.getJSONObject, using a cache key built from user and page. It posts the result to the
 * handler as message 131081, with arg1 marking a refresh. The handler hands the page's friArr to
 * the adapter, updates the last-updated label and enables pull-up only while more pages remain. It
 * then closes the matching pull indicator and rolls page back when a pull-up fails. Tapping a row
 * opens MyProfile for that row's id.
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
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.SearchUserAdapterNew;

import org.json.JSONObject;

public class MyFans extends BaseActivity {
	private AppContext app;
	private int userid;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private int page, pageSize;
	private SearchUserAdapterNew listAdapter;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private long refreshTime;
	private JSONObject jsonObject;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131081:
				if (msg.obj != null) {
					jsonObject = (JSONObject) msg.obj;
					// A true type marks a usable reply; otherwise the reply's msg text is shown as
					// a toast.
					if (jsonObject.optBoolean("type", false)) {
						pageSize = jsonObject.optInt("pagesize", 1);
						long currentTime = new Date().getTime();
						// refresh_time is in seconds; when it is absent, the current time is used,
						// so the staleness test below fails.
						refreshTime = jsonObject.optLong("refresh_time", currentTime / 1000);

						// Data older than a day (86400 s) starts an automatic pull-down refresh
						// while online; for example, a refresh_time 100000 s in the past triggers
						// it.
						if (currentTime / 1000 - refreshTime > 3600 * 24 && app.isNetworkConnected()) {
							pullListView.doPullRefreshing(true, 0);
						}

						pullListView.setLastUpdatedLabel(dateFormat.format(new Date(refreshTime * 1000)));
						listAdapter.addData(jsonObject.optJSONArray("friArr").toString());
						listAdapter.notifyDataSetChanged();

						// For example, page 2 of pagesize 2 turns pull-up off, while page 1 of 3
						// leaves it on.
						if (page >= pageSize) {
							pullListView.setPullLoadEnabled(false);
						} else {
							pullListView.setPullLoadEnabled(true);
						}
					} else {
						Util.toastS(MyFans.this, jsonObject.optString("msg"));
					}
				} else {
					Util.toastS(MyFans.this, R.string.load_failed);
				}

				// A non-refresh reply with page above 1 means a pull-up is pending; otherwise the
				// pull-down indicator is closed.
				if (page > 1 && msg.arg1 == 0) {
					pullListView.onPullUpRefreshComplete();
					if (msg.obj == null || !jsonObject.optBoolean("type", false)) {
						// Undoing the increment made in onPullUpToRefresh lets the next pull-up
						// request the same page again.
						page--;
					}
				} else {
					pullListView.onPullDownRefreshComplete();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		userid = getIntent().getIntExtra("userid", app.getLoginUid());

		setContentView(R.layout.invite_friend);
		((TextView) findViewById(R.id.tv_title)).setText("粉丝");
		pullListView = (PullToRefreshListView) findViewById(R.id.invite_friend_list);
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down re-requests every page loaded so far, from 1 up to page, each with
				// isRefresh set.
				for (int i = 1; i <= page; i++) {
					loadData(i, true);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// page is raised before the request; the handler lowers it again if the reply is
				// missing or not usable.
				page++;
				loadData(page, false);
			}
		});
		listView = pullListView.getRefreshableView();
		listAdapter = new SearchUserAdapterNew(MyFans.this, "[]");
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyFans.this, MyProfile.class);
				// The adapter's item id for the row is narrowed to an int and passed as the
				// profile's user id.
				intent.putExtra("userid", (int) id);
				startActivity(intent);
			}
		});

		// pageSize stays 1 until the first successful reply supplies pagesize.
		page = 1;
		pageSize = 1;
		loadData(page, false);
	}

	private void loadData(final int page, final boolean isRefresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(131081);
				msg.arg1 = isRefresh ? 1 : 0;
				// For example, user 42, page 3 gives the key userfriendfans42_3.
				String key = "userfriendfans" + userid + "_" + page;
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "userfriendfans");
						put("userid", userid);
						put("pages", page);
						put("pic", "all");
					}
				};
				try {
					// On an exception, msg.obj stays null and the handler shows load_failed.
					msg.obj = app.getJSONObject(key, "http://health.example/action/json_201411/userdata.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even on failure, so the pull indicators are always closed.
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_title:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		// Only Back is handled here; other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
