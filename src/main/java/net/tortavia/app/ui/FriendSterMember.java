/*
 * Shows a paged, pull-to-refresh list of members for the group whose fsid comes from the starting
 * intent. loadData fetches one page on a background thread, tags the message with whether it was a
 * refresh, and posts it to handler. On the main thread, handler appends the page to
 * SearchUserAdapterNew and keeps page, pageSize and pull-up enabling consistent. A pull-up fetches
 * the next page. A pull-down refetches every page loaded so far. A tapped member row opens
 * MyProfile for that member.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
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
import net.velsaro.app.adapter.SearchUserAdapterNew;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendSterMember extends BaseActivity {

	private AppContext app;
	private int fsid;
	private JSONObject jsonObject;
	private int pageSize;
	private int page;
	/**
	 * Counts automatic refreshes triggered by stale data, capped at three per activity instance.
	 */
	private int retryTime = 0;
	private ListView listUser;
	private PullToRefreshListView pullListView;
	private ProgressBar progressBar;
	private SearchUserAdapterNew listAdapter;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private long refreshTime;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// member page loaded
			case 131081:
				pullListView.onPullDownRefreshComplete();//加载完成
				if (msg.obj != null) {
					
					jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
					// Total page count from the server, treated as 1 when absent.
					pageSize = jsonObject.optInt("pagesize", 1);
					long currentTime = new Date().getTime();
					refreshTime = jsonObject.optLong("refresh_time", currentTime / 1000L);
					
					
					pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000L)));
					
					// Data older than a day (86400 s) starts a pull-refresh, at most three times.
					// For example, refresh_time one day and one second ago, while online, with
					// retryTime 0, triggers a refresh and sets retryTime to 1.
					if (currentTime / 1000L - refreshTime > 86400L && app.isNetworkConnected() && retryTime < 3) {
						pullListView.doPullRefreshing(true, 0);
						retryTime++;
					}
					
					listAdapter.addData(jsonObject.optJSONArray("memArray").toString());
					listAdapter.notifyDataSetChanged();
					// Pull-up stays available only while more pages exist. For example, with
					// pagesize 3 it is enabled on pages 1 and 2 and disabled once page reaches 3.
					if (page >= pageSize){
						pullListView.setPullLoadEnabled(false);
					}else {
						pullListView.setPullLoadEnabled(true);
					}
					
				} else {
					Util.showToastS(FriendSterMember.this, jsonObject.optString("msg"));
				}

				} else {
					Util.showToastS(FriendSterMember.this, R.string.load_failed);
				}
				if (page > 1)
				pullListView.onPullUpRefreshComplete();
				// A failed first-time load of a later page (obj null, arg1 0) rolls page back, so
				// the next pull-up asks for the same page again. For example, a failure on page 2
				// sets page to 1, and the next pull-up requests 2.
				if (page > 1 && msg.obj == null && msg.arg1 == 0)
					page--;
				pullListView.onPullDownRefreshComplete();

				if (progressBar.isShown())
				progressBar.setVisibility(ProgressBar.INVISIBLE);// 隐藏提示条

				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AppContext) getApplication();
		fsid = getIntent().getIntExtra("fsid", 0);
		
		
		setContentView(R.layout.ster_member);

		progressBar = (ProgressBar) findViewById(R.id.ster_member_progress_loading);
		
		
		pullListView = (PullToRefreshListView) findViewById(R.id.ster_member_list);

		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Re-requests pages 1 through the current page with refresh on. Each page arrives
				// as its own message and is merged through addData.
				for (int i = 1; i <= page; i++) {
					loadData(i, true);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Advances page before loading, and the handler undoes this if the load fails.
				page++;
				loadData(page, false);
			}
		});
		listUser = pullListView.getRefreshableView();
		listAdapter = new SearchUserAdapterNew(this, "[]");
		listUser.setAdapter(listAdapter);
		
		listUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without a tag are ignored. The tag must be a member JSON string carrying
				// mem_userid.
				if (view.getTag() != null) {
					JSONObject userObject;
					try {
						userObject = new JSONObject((String) view.getTag());
						Intent intent = new Intent(FriendSterMember.this, MyProfile.class);
						intent.putExtra("userid", userObject.optInt("mem_userid"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		page = 1;
		loadData(page, false);
	}

	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ster_member_btn_back:
			this.finish();
			break;
		}
	}

	private void loadData(final int page, final boolean isRefresh) {
		new Thread() {
			public void run() {
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getstermember");
						put("fs_id", fsid);
						put("pages", page);
						put("pic", "all");
					}
				};

				// The cache key includes the group id and page number, so each page is cached
				// separately.
				String key = "getstermember" + fsid + "_" + page;
				Message msg = handler.obtainMessage(131081);
				// arg1 marks refresh requests (1) so the handler can tell them apart from
				// first-time page loads (0).
				msg.arg1 = isRefresh ? 1 : 0;
				try {
					msg.obj = app.getJSONObject(key, "http://app.example/action/json_201411/jigou.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

	/**
	 * Wraps a load with the progress bar: it is shown before the work and hidden afterwards. A
	 * true result reattaches the adapter, and false shows a failure toast.
	 */
	private class LoadDataAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... pages) {
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				listUser.setAdapter(listAdapter);
			} else {
				Util.showToastS(FriendSterMember.this, "加载失败");
			}

			if (progressBar.isShown()) {
				progressBar.setVisibility(ProgressBar.INVISIBLE);// 隐藏提示条
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!progressBar.isShown()) {// 显示提示条
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
		}

	}
}
