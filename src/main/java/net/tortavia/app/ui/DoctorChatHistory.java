/*
 * Shows the logged-in user's question history in a pull-to-refresh list that loads one page at a
 * time. onCreate builds the views, then initData creates a main-thread Handler and starts the
 * first load. loadData runs the request on a new thread and sends back a Message: what holds the
 * page count (or a negative error code), obj holds the list or the exception, and arg1 holds the
 * action (1 first load, 2 pull-down refresh, 3 next page). The handler merges results into
 * tixinglistData, which the adapter shares by reference. Tapping a row opens DoctorChatContent
 * with counters kept in SharedPreferences.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LoadingDialog;

import org.json.JSONObject;

public class DoctorChatHistory extends BaseActivity {

	private AppContext app;
	private Context context = DoctorChatHistory.this;

	private ListView lvMsg; // 提醒页面列表
	private PullToRefreshListView tixinglist;
	private DoctorChatHistoryAdapter tixinglistAdapter;
	/**
	 * The adapter holds this same list object, so the handler must change its contents in place
	 * rather than assign a new list, or the view stops updating.
	 */
	private List<Doc> tixinglistData = new ArrayList<Doc>();
	private Handler txHandler;

	int mnCurpage = 1; // 加载当前页
	int mnPageCount = 0; // 总页数
	/**
	 * Stored in seconds: it is compared with currentTimeMillis()/1000 and multiplied by 1000 for
	 * the label.
	 */
	long refresh_time = 0; // 最后刷新

	private LoadingDialog loading;
	private TextView tv_title;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();

		setContentView(R.layout.doctorchat_history);

		user = app.getLoginInfo();
		initview();
		initData();
	}

	public void initview() {

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(UIHelper.finish(this));

		tixinglistAdapter = new DoctorChatHistoryAdapter(tixinglistData);
		tixinglist = (PullToRefreshListView) findViewById(R.id.listview);

		tixinglist.setPullLoadEnabled(false);
		tixinglist.setScrollLoadEnabled(true);

		lvMsg = tixinglist.getRefreshableView();
		lvMsg.setDividerHeight(0);
		lvMsg.setAdapter(tixinglistAdapter);

		tixinglist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Resets paging and reloads page index 0 with action 2, which makes
						// loadData pass true as the refresh flag.
						mnCurpage = 1;
						mnPageCount = 0;
						loadData(0, txHandler, 2);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// The page counter is advanced before the request so that a failed load
						// can roll it back in the handler; with mnCurpage 1 and mnPageCount 3,
						// this requests page 2.
						if (mnCurpage < mnPageCount) {
							mnCurpage++;
							loadData(mnCurpage, txHandler, 3);
						}
					}
				});

	}

	public void init() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void initData() {
		txHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (loading != null) {
					loading.dismiss();
				}

				// A non-negative what means success and carries the server's page count; -1 means
				// an exception and -2 means the reply had no dataArr.
				if (msg.what >= 0) {

					mnPageCount = msg.what;

					List<Doc> list = (List) msg.obj;
					switch (msg.arg1) {
					case 1:
					case 2:// 刷新
						tixinglistData.clear();
						tixinglistData.addAll(list);
						break;

					// Appends only items whose problem_id is not already listed; with ids 5,6
					// shown and 6,7 arriving, only 7 is added.
					case 3:// 加载下一页，跳过已有的问题
						if (tixinglistData.size() > 0) {

							for (Doc newDoc : list) {

								boolean b = false;
								for (Doc modelDoc : tixinglistData) {
									if (newDoc.get("problem_id").equals(
											modelDoc.get("problem_id"))) {
										b = true;
										break;
									}
								}

								if (!b)
									tixinglistData.add(newDoc);

							}

						} else
							tixinglistData.addAll(list);

						break;
					}
					tixinglistAdapter.notifyDataSetChanged();
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
					// Scroll loading stays enabled only while pages remain, matching the check in
					// onPullUpToRefresh.
					tixinglist.setHasMoreData(mnCurpage < mnPageCount);
					if (msg.arg1 == 1) {
						// Only the first load sets the label, from the refresh time that loadData
						// stored.
						tixinglist.setLastUpdatedLabel(refresh_time * 1000);
					}
				} else {
					// Only exceptions produce a toast; a reply without dataArr fails silently.
					if (msg.what == -1 && msg.obj instanceof AppException) {
						((AppException) msg.obj).makeToast(context);
					}
					// Undoes the increment made in onPullUpToRefresh so the next pull-up retries
					// the same page.
					if (msg.arg1 == 3) {
						mnCurpage--;
					}
				}

				// User-started loads must stop their spinners on failure too; success already did
				// this above.
				if (msg.arg1 == 2 || msg.arg1 == 3) {
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();

				}
			}
		};
		mnCurpage = 1;
		mnPageCount = 0;

		loadData(0, txHandler, 1);
	}

	private void loadData(final int pageIndex, final Handler handler,
			final int action) {

		new Thread() {
			@SuppressWarnings("serial")
			public void run() {

				Message msg = new Message();
				// The first load passes false as the refresh flag, while user-started loads pass
				// true.
				boolean isRefresh = false;

				if (action == 2 || action == 3)
					isRefresh = true;

				HashMap<String, Object> requestParams = new HashMap<String, Object>() {
					{
						put("action", "questionHistory");
						put("pages", pageIndex);
						put("userid", user.getUid());

					}
				};

				// This field is written from the worker thread while the handler reads it on the
				// main thread.
				if (pageIndex == 1)
					mnPageCount = 0;

				// Each user and page gets its own cache name; user id 42 and page 0 give
				// "questionHistory420".
				String cachename = "questionHistory" + user.getUid() + pageIndex;

				try {
					JSONString favoriteList = app.getJSONArray(pageIndex,
							cachename,
							"http://health.example/action/json/chunyu.jsp",
							isRefresh, requestParams);

					List<Doc> list = new ArrayList<Doc>();
					// Only the first object of the returned array is read; it carries
					// refresh_time, pagesize and dataArr.
					JSONObject jo = favoriteList.getArrry().getJSONObject(0);

					if (jo.has("refresh_time")) {
						refresh_time = jo.getLong("refresh_time");
						// 缓存超过一天则重新刷新
						if (action == 1) {
							// On the first load, data older than 86400 seconds is fetched again
							// with action 2, and this thread returns without sending a message, so
							// only the new thread reports.
							if (System.currentTimeMillis() / 1000
									- refresh_time > 3600 * 24) {
								loadData(0, txHandler, 2);
								return;
							}
						}
					}
					// Defaults to 1 when absent, so the list then counts as a single page.
					int pagesize = 1;
					if (jo.has("pagesize"))
						pagesize = jo.getInt("pagesize");
					if (jo.has("dataArr")) {
						list = JSONString.getlist(jo.getString("dataArr"));
						msg.what = pagesize;
						msg.obj = list;
					} else
						msg.what = -2;

				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
					e.printStackTrace();
				}

				// Set on every path so the handler can tell which action finished, even after an
				// error.
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Keys combine the user id, the key and the item id; a missing entry reads as "0", so it
	 * returns 0. Values are stored as strings and parsed here.
	 */
	public int readMode(String key, int id) {
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		return Integer.parseInt(sharedata.getString("chunyu_" + user.getUid()
				+ "_" + key + "_" + id, "0"));
	}

	/**
	 * commit() writes synchronously on the calling thread, here the UI thread during a click.
	 */
	public void saveMode(String key, int id, int num) {
		android.content.SharedPreferences.Editor sharedata = getSharedPreferences(
				"data", MODE_PRIVATE).edit();
		sharedata.putString("chunyu_" + user.getUid() + "_" + key + "_" + id,
				num + "");
		sharedata.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back always finishes this screen; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public class DoctorChatHistoryAdapter extends BaseAdapter {

		private List<Doc> listItems;

		public DoctorChatHistoryAdapter(List<Doc> listItems) {
			super();
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();// 返回数组的长度
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Doc, and getItemId always returns 0.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a new row on every call and ignores convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final Doc doc = listItems.get(position);

			// 获得一个LayoutInflater实例
			LayoutInflater inflater = LayoutInflater.from(context);
			// 将指定xml资源解析成View对象
			View view = inflater.inflate(R.layout.doctorchat_history_item, null);

			TextView tv_title = (TextView) view.findViewById(R.id.tv_title); // 问题描述

			tv_title.setText(AjaxXml.getString(doc.get("title")));

			TextView tv_time_str = (TextView) view
					.findViewById(R.id.tv_time_str); // 提问时间

			tv_time_str.setText(AjaxXml.getString(doc.get("time_str")));

			TextView tv_problem_status = (TextView) view
					.findViewById(R.id.tv_problem_status); // 状态

			tv_problem_status.setText(AjaxXml.getString(doc
					.get("problem_status")));

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int problem_id = AjaxXml.getInt(doc.get("problem_id"), 0);
					// A stored non-zero count wins; otherwise the item's value is used and saved
					// only if positive. With stored 0 and yi_pinglun 3, 3 is saved and passed, and
					// later taps pass 3 even if the server reports 5.
					int problem_ypl = readMode("ypl", problem_id);
					if (problem_ypl == 0) {
						problem_ypl = AjaxXml.getInt(doc.get("yi_pinglun"), 0);
						if (problem_ypl > 0)
							saveMode("ypl", problem_id, problem_ypl);
					}
					int problem_yhf = readMode("yhf", problem_id);
					if (problem_yhf == 0) {
						problem_yhf = AjaxXml.getInt(doc.get("yi_huifu"), 0);
						if (problem_yhf > 0)
							saveMode("yhf", problem_id, problem_yhf);
					}
					Intent intent = new Intent(context,
							DoctorChatContent.class);
					intent.putExtra("id", problem_id);
					intent.putExtra("yi_pinglun", problem_ypl);
					intent.putExtra("yi_huifu", problem_yhf);
					// Marks the opened conversation as belonging to the current user.
					intent.putExtra("is_my", true);

					context.startActivity(intent);
				}

			});

			return view;
		}

	}

}
