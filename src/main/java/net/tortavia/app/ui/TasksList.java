/*
 * Shows a paged list of the logged-in user's task records in a pull-to-refresh list. Each load
 * runs loadTaskListData on a worker thread. That method fetches one page through
 * AppContext.getJSONArray and posts a Message to mHandler. The handler runs on the UI thread,
 * merges the rows into mListDoc (the list TaskAdapter shares) and updates the paging state.
 * Message.what carries the page count or a negative error code, arg1 the action and arg2 the page.
 * onCreate must build the views and adapter before initData starts the first load, because the
 * handler uses both.
 */
package net.tortavia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.adapter.TaskAdapter;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;

import org.json.JSONException;
import org.json.JSONObject;

public class TasksList extends BaseActivity{

	private AppContext app;
	private TaskAdapter mAdapter;
	private List<Doc> mListDoc = new ArrayList<Doc>();

	private ListView mListView;
	private PullToRefreshListView mPullListView;
	private Handler mHandler = null;
	private int mnPageSize = 0; // 总页数
	private int mnCurPage = 1; // 当前页

	/**
	 * Formats the pull-to-refresh "last updated" label as month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private TextView tvTitle;// 页面标题
	private RelativeLayout layoutListview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasklist);
		
		init();
		initViews();
		initData();

	}

	private void init() {
		app = (AppContext) getApplicationContext();
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title closes the screen.
				TasksList.this.finish();
				
			}
		});
		layoutListview = (RelativeLayout) findViewById(R.id.layoutListview);

		initListView();
	}

	private void initData() {

		// Created on the UI thread during onCreate, so handleMessage runs there and may touch the
		// list and views even though every load posts from a worker thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				if (msg.what >= 0) {

					@SuppressWarnings("unchecked")
					List<Doc> docList = (List<Doc>) msg.obj;
					// A non-negative what is the server's page count, or 0 when the reply had no
					// pagesize.
					mnPageSize = msg.what;

					// arg1: 1 = initial load, 2 = refresh, 3 = next page
					switch (msg.arg1) {
					case 1:
					case 2:
						// A null list (type not "true" or no artArr) leaves the current rows
						// untouched.
						if (docList != null) {
							mListDoc.clear();
							mListDoc.addAll(docList);
						}
						break;
					case 3:
						if (docList != null) {
							if (mListDoc.size() > 0) {
								// Next-page rows are appended only when no existing row has the
								// same message_id; e.g. with ids 1 to 6 shown and a page holding
								// 5, 6 and 7, only 7 is added.
								for (Doc newDoc : docList) {
									boolean b = false;
									for (Doc oldDoc : mListDoc) {
										if (newDoc.getI("message_id") == oldDoc
												.getI("message_id")) {
											b = true;
											break;
										}
									}
									if (!b)
										mListDoc.add(newDoc);
								}
							} else {
								mListDoc.addAll(docList);
							}
						}
						break;
					default:
						break;
					}
					// The current page advances only here, on a non-error reply, so a failed
					// next-page load leaves mnCurPage unchanged and the next pull-up asks for the
					// same page again.
					mnCurPage = msg.arg2;
					mAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// More data is offered while pages remain: page 2 of 3 gives true, page 3 of 3
					// gives false, and a missing pagesize (0) gives false.
					mPullListView.setHasMoreData(mnCurPage < mnPageSize);
					setLastUpdateTime();
					// after the cached initial load, fetch fresh data when online
					if (msg.arg1 == 1) {
						if (app.isNetworkConnected()) {
							loadTaskListData(mnCurPage, mHandler, 2);
						}
					}

				} else {
					// Errors still stop both refresh indicators; what -1 carries the AppException
					// in obj, while any other negative code (the JSON failure path sets -2 with no
					// obj) gets a toast from AppException.xml(null).
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					if (msg.what == -1) {
						((AppException) msg.obj).makeToast(TasksList.this);
					} else {
						AppException.xml(null).makeToast(TasksList.this);
					}
				}
			}
		};

		// The first load uses action 1; its reply then triggers a refresh of that same page when
		// the network is up.
		loadTaskListData(mnCurPage, mHandler, 1);

	}

	private void initListView() {

		mPullListView = new PullToRefreshListView(this);
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
		mPullListView.setLayoutParams(lp);
		layoutListview.addView(mPullListView);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always reloads page 1 with action 2, which replaces the whole list.
				loadTaskListData(1, mHandler, 2);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Asks for the page after the last one received; action 3 merges rather than
				// replaces.
				loadTaskListData(mnCurPage + 1, mHandler, 3);
			}
		});

		mListView = mPullListView.getRefreshableView();

		mAdapter = new TaskAdapter(this, mListDoc, R.layout.task_list_item);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Doc item = (Doc) mAdapter.getItem(position);

			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}
		});

	}

	/**
	 * Fetches one page off the UI thread and posts exactly one Message to handler, even on error,
	 * so the refresh indicators get released; action is echoed in arg1 and pageIndex in arg2.
	 */
	private void loadTaskListData(final int pageIndex, final Handler handler,
			final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				// Only a pull-down refresh (action 2) passes isRefresh true; initial and next-page
				// loads pass false.
				boolean isRefresh = false;
				if (action == 2)
					isRefresh = true;
				@SuppressWarnings("serial")
				HashMap<String, Object> cansu = new HashMap<String, Object>() {
					{
						put("action", "sterfamilyindexself");
						put("userid", app.getLoginUid());
						put("pages", pageIndex);
					}
				};
				// The key combines page number and user id, so each page of each user has its own
				// key.
				String key="JSON_getcaretask_pages_" + pageIndex + "_userid_" + app.getLoginUid();
				try {
					JSONString jo = app.getJSONArray(pageIndex,key,"http://health-app.example/action/json_201411/friendster.jsp",isRefresh,cansu);
					List<Doc> doclist=null;
					// When a non-refresh request returns the literal "[]", the page is requested
					// again from the second endpoint with isRefresh true.
					if(!isRefresh&&jo.getfanhui().equals("[]")){
						jo =app.getJSONArray(pageIndex,key,"http://health-app.example/action/json_201411/care.jsp",true,cansu);
					}
					JSONObject joo=jo.getObject();
					if(joo.has("pagesize")){
						msg.what =joo.getInt("pagesize");
					}
					// Rows are read only when type is the string "true"; otherwise obj stays null
					// and the handler keeps the current rows but still applies pagesize and the
					// page number.
					if(joo.getString("type").equals("true")){
						if(joo.has("artArr")){
							doclist=JSONString.getlist(joo.getString("artArr"));
						
						}
					}
					msg.obj=doclist;

				} catch (AppException e) {
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				} catch (JSONException e) {
					msg.what = -2;
					e.printStackTrace();
				}
				msg.arg1 = action;
				msg.arg2 = pageIndex;
				handler.sendMessage(msg);
			}
		}.start();

	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);

	}

	private String formatDateTime(long time) {
		// A zero timestamp yields an empty label instead of a formatted epoch.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

}
