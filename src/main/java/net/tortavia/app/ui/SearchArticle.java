/*
 * Shows articles matching a label passed in the intent, searched with the
 * getFriendSterArticleSearch action, in a pull-to-refresh list. loadData fetches the page held in
 * the page field on a worker thread and posts the result under the message code it was given. Code
 * 131073 replaces the adapter with a new one built over the whole response, and 131107 appends the
 * next page to the existing adapter. Both paths enable pull-up only while the server's pagesize
 * exceeds page, and a failed pull-up steps page back.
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

import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.PostListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchArticle extends BaseActivity {
	private JSONObject data;
	private PostListAdapter listAdapter;
	private AppContext app;
	/**
	 * Current page, starting at 1; pull-down resets it and pull-up raises it before loading.
	 */
	private int page = 1;
	private PullToRefreshListView pullListView;
	private ListView listView;
	/**
	 * Search label from the intent, shown in the title and URL-encoded into both the request and
	 * the cache key.
	 */
	private String label;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:// 加载文章列表
				if (msg.obj != null) {
					data = (JSONObject) msg.obj;
					if (data.optBoolean("type", false)) {
						JSONArray jsonArray = data.optJSONArray("artArr");
						// A non-empty result replaces the adapter outright; an empty one only
						// shows a toast and keeps the old list.
						if (jsonArray.length() > 0) {
							listAdapter = new PostListAdapter(SearchArticle.this, data);
							refreshView();
						} else {
							Util.showToastS(SearchArticle.this, R.string.load_empty);
						}
					} else {
						Util.showToastS(SearchArticle.this, data.optString("msg", getString(R.string.load_failed)));
					}
				} else {
					Util.showToastS(SearchArticle.this, R.string.load_failed);
				}
				pullListView.onPullDownRefreshComplete();
				break;
			case 131107:
				if (msg.obj != null) {
					data = (JSONObject) msg.obj;
					if (data.optBoolean("type", false)) {
						// Appends to the adapter created by the last 131073 load.
						listAdapter.addData(data.optJSONArray("artArr"));
						listAdapter.notifyDataSetChanged();
						// Defaulting pagesize to page turns pull-up off when the field is absent;
						// e.g. pagesize 4 with page 2 keeps it on.
						if (data.optInt("pagesize", page) > page)
							pullListView.setPullLoadEnabled(true);
						else
							pullListView.setPullLoadEnabled(false);
					} else {
						// Step back so the next pull-up retries the failed page.
						page--;
						Util.showToastS(SearchArticle.this, data.optString("msg", getString(R.string.load_failed)));
					}
				} else {
					page--;
					Util.showToastS(SearchArticle.this, R.string.load_failed);
				}
				pullListView.onPullUpRefreshComplete();
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.pulllistview_frame);
		label = getIntent().getStringExtra("label");
		((TextView) findViewById(R.id.pull_tv_title)).setText(label + "专题");
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				loadData(true, 131073);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				loadData(true, 131107);
			}
		});
		listView = pullListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.color.dark10));
		listView.setSelector(R.color.transparent);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchArticle.this, PostDetails.class);
				// The adapter's row id, narrowed to int, is passed as the article id.
				intent.putExtra("fsArtId", (int) id);
				intent.putExtra("fsType", 0);
				startActivity(intent);

			}
		});
		// The first load passes isRefresh false, while gestures pass true.
		loadData(false, 131073);

	}

	private void refreshView() {
		listView.setAdapter(listAdapter);
		if (data.optInt("pagesize", page) > page)
			pullListView.setPullLoadEnabled(true);
		else
			pullListView.setPullLoadEnabled(false);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pull_ib_back:
			finish();
			break;
		}
	}

	// 读取指定页码的列表数据
	private void loadData(final boolean isRefresh, final int action) {
		new Thread() {
			public void run() {
				// The handler branches on this code, so the caller chooses between replace and
				// append.
				Message msg = handler.obtainMessage(action);
				try {
					HashMap<String, Object> params = new HashMap<String, Object>() {
						{
							put("action", "getFriendSterArticleSearch");
							put("userid", app.getLoginUid());
							put("fs_id", 0);
							// page is read when the thread runs, after the gesture callback has
							// already changed it.
							put("pages", page);
							put("fs_type", 0);
							put("search_key", URLEncoder.encode(label, "utf-8"));
							put("is_tag", 0);
						}
					};
					// Built from the same values as params and hashed with MD5Lower16, so each
					// user, page and label combination is cached separately. For page 2 the
					// unhashed key joins the action name, the user id, 0, 2, 0, the encoded label
					// and 0.
					String key = "getFriendSterArticleSearch" + app.getLoginUid() + "0" + page + "0" + URLEncoder.encode(label, "utf-8") + "0";
					msg.obj = app.getJSONObject(Util.MD5Lower16(key), "http://api.example/action/json_201411/guanai_quanzi.jsp", isRefresh, params);
				} catch (Exception e) {
					// Any failure leaves obj null, so the handler takes its failure branch.
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
