/*
 * Shows a paged, pull-to-refresh list of PrivateCustom entries and opens PrivatecustomDetail for a
 * tapped row. Each load runs RefreshDataAsyncTask. Its doInBackground fetches the page held in the
 * shared page field, and its onPostExecute, on the main thread, replaces or extends privateCustoms
 * and rebinds or refreshes the adapter. Pulling down resets page to 1, pulling up advances it, and
 * a failed pull-up rolls the increment back. The public static handler lets other code request a
 * page-1 reload while this activity is alive.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.PrivateCustomListAdapter;
import net.velsaro.app.bean.PrivateCustom;

public class CareRemind extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "CareRemind";
	private AppContext app;
	private List<PrivateCustom> privateCustoms;
	private PrivateCustomListAdapter listAdapter;
	private int page = 1;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private View progressView;
	private View emptyRefreshView;
	private boolean noData;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Set to this instance's handler in onCreate. onDestroy clears it only if it still points
	 * there, so a newer instance that replaced it keeps working.
	 */
	public static Handler handler;
	private Handler ownHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		handler = ownHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Receiving this what code reloads from page 1, the same as pulling down.
				case 131081:
					page = 1;
					new RefreshDataAsyncTask().execute(app.getLoginUid());
					break;
				}
			}
		};
		setContentView(R.layout.care_remind);
		FrameLayout.LayoutParams lfp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lfp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lfp.gravity = Gravity.CENTER;

		pullListView = (PullToRefreshListView) findViewById(R.id.care_remind_listview);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setPullLoadEnabled(true);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page = 1;
						new RefreshDataAsyncTask().execute(app.getLoginUid());
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page++;
						new RefreshDataAsyncTask().execute(app.getLoginUid());
					}
				});
		listView = pullListView.getRefreshableView();
		listView.setScrollingCacheEnabled(false);
		
		listView.setDividerHeight(0);
		// Until the first load finishes, the progress view acts as the list's empty view.
		// onPostExecute then swaps in emptyRefreshView.
		progressView = findViewById(R.id.empty_progress_view);
		listView.setEmptyView(progressView);

		emptyRefreshView = findViewById(R.id.empty_refresh_view);
		emptyRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the empty view starts a pull-down programmatically, which runs
				// onPullDownToRefresh and reloads page 1.
				pullListView.doPullRefreshing(true, 0L);
			}
		});

		privateCustoms = new ArrayList<PrivateCustom>();
		// 点击事件
		listView.setOnItemClickListener(this);

		// noData stays true until the first successful load. doInBackground passes its negation,
		// so only requests before that success send false.
		noData = true;
		new RefreshDataAsyncTask().execute(app.getLoginUid());
	}

	@Override
	protected void onDestroy() {
		// Dropping queued messages keeps a pending reload from starting after the activity is
		// destroyed.
		ownHandler.removeCallbacksAndMessages(null);
		if (handler == ownHandler) {
			handler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Only rows whose view carries a tag are opened. The tag is cast to PrivateCustom and
		// passed as the privateCustom extra.
		if (v.getTag() != null) {
			Intent intent = new Intent(this,PrivatecustomDetail.class);
			PrivateCustom privateCustom = (PrivateCustom) v.getTag();
			intent.putExtra("privateCustom", privateCustom);
			startActivity(intent);
		}
	}

	private class RefreshDataAsyncTask extends
			AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Written on the worker thread in doInBackground and read on the main thread in
		 * onPostExecute.
		 */
		private List<PrivateCustom> tempData;

		protected void onPostExecute(Boolean result) {
			if (result) {
				noData = false;// 有数据
				// An empty page leaves privateCustoms unchanged. A non-empty page 1 replaces the
				// list, while a later page is appended to it.
				if (tempData.size() > 0) {
					if (page > 1) {
						privateCustoms.addAll(tempData);
					} else {
						privateCustoms = tempData;
					}
				}
				if (page > 1) {
					pullListView.onPullUpRefreshComplete();
					// An empty later page disables pull-up loading, and the adapter keeps its
					// current rows.
					if (tempData == null || tempData.size() < 1) {
						pullListView.setPullLoadEnabled(false);
					} else if (listAdapter == null) {
						listAdapter = new PrivateCustomListAdapter(getParent(),
								privateCustoms);
						listView.setAdapter(listAdapter);
					} else {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					// Page 1 always gets a new adapter over privateCustoms, built with getParent()
					// as its context.
					listAdapter = new PrivateCustomListAdapter(getParent(),
							privateCustoms);
					listView.setAdapter(listAdapter);
				}
			} else {
				Util.toastS(CareRemind.this, "刷新失败");
				if (page > 1) {
					// Undoing the increment made in onPullUpToRefresh means the next pull-up asks
					// for the same page again. For example, a failed page 3 leaves page at 2.
					page--;
					pullListView.onPullUpRefreshComplete();
				}
			}
			// 刷新完毕
			pullListView.onPullDownRefreshComplete();
			// 将最后更新时间设置为当前时间
			long currentTime = (new Date()).getTime();
			pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(currentTime)));
			progressView.setVisibility(View.GONE);
			// From now on an empty list shows the tap-to-refresh view instead of the spinner.
			listView.setEmptyView(emptyRefreshView);

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// page is read when the task runs, so the value set just before execute() is the
				// one requested.
				tempData = app.getPrivateCustomService(params[0], page,
						!noData);
				return true;
			} catch (AppException e) {
				e.printStackTrace();
				return false;
			}
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
}
