/*
 * Fills a list of people for inviting into a circle whose id, "friendsterId", goes to the adapter.
 * loadData runs one of three requests on a new thread and posts the reply with the request code as
 * msg.what: 131101 searches by keyword, 131102 pages through friends, and 131103 pages through the
 * "userfriendfans" list. The screen starts on 131102 page 1. When that list runs out, the handler
 * switches action to 131103 and restarts at page 1. Pull-up loads the next page of the current
 * action, and the search button restarts on 131101. The handler and listeners share action, page,
 * pageSize and keyword.
 */
package net.tortavia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.InviteFriendAdapterNew;
import net.velsaro.app.bean.Result;

import org.json.JSONObject;

/**
 * 邀请好友加入圈子的列表
 * 
 */
public class InviteFriend extends BaseActivity {

	/**
	 * Request code used by pull-up for the next page; set by onCreate, the search button and the
	 * handler's chaining to 131103.
	 */
	private int action;
	/**
	 * 1-based page number, incremented before each pull-up request.
	 */
	private int page;
	/**
	 * Taken from the reply's "pagesize" and compared with page as a page count: page >= pageSize
	 * means the last page was reached.
	 */
	private int pageSize;
	private String keyword;
	/**
	 * Lets the same keyword be searched again when its first page failed.
	 */
	private boolean searchFailed;

	private ListView listView;
	private JSONObject jsonObject;
	private InviteFriendAdapterNew listAdapter;

	private PullToRefreshListView pullListView;
	private AppContext app;
	private TextView edtSearch;
	private Button btnSearch;
	private View searchHead;
	private int fsid;

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131101:
				if (msg.obj != null) {
					jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						pageSize = jsonObject.optInt("pagesize", 0);
						// On an empty search, a first-page request clears old rows; later pages
						// leave them.
						if (pageSize <= 0) {
							Util.toastS(InviteFriend.this, "没有找到");
							if (page == 1) {
								listAdapter.clearData();
								listAdapter.notifyDataSetChanged();
							}
						} else {
							if (page == 1) {
								listAdapter.clearData();
							}
							listAdapter.addData(jsonObject.optJSONArray(
									"userArr").toString());
							listAdapter.notifyDataSetChanged();
						}
						// Example: page 1 with pagesize 0 or 1 disables pull-up; page 1 with
						// pagesize 3 keeps it on.
						if (page >= pageSize) {
							pullListView.setPullLoadEnabled(false);
						} else {
							pullListView.setPullLoadEnabled(true);
						}
					} else {
						Util.toastS(InviteFriend.this,
								jsonObject.optString("msg"));
						if (page == 1) searchFailed = true;
					}
				} else {
					Util.toastS(InviteFriend.this, R.string.load_failed);
					if (page == 1) searchFailed = true;
				}
				// First pages come from the button, not from a pull-up, so there is no pull-up to
				// complete.
				if (page > 1) {
					pullListView.onPullUpRefreshComplete();
				}
				// Re-enables the button that the search click disabled, whatever the outcome.
				if(!btnSearch.isClickable()){
					btnSearch.setClickable(true);
				}
				break;
			case 131102:
				if (page > 1) {
					pullListView.onPullUpRefreshComplete();
				}
				if (msg.obj != null) {
					jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						pageSize = jsonObject.optInt("pagesize", 0);
						// 好友加载完后接着加载粉丝
						if (pageSize <= 0) {
							page = 1;
							action = 131103;
							loadData(action, page, keyword);
						} else {
							listAdapter.addData(jsonObject.optJSONArray(
									"friArr").toString());
							listAdapter.notifyDataSetChanged();
						}
						// Example: pagesize 2 and page 2 adds the last friends page and then
						// starts 131103 at page 1. This case never disables pull-up, so paging
						// continues into the second list.
						if (pageSize > 0 && page >= pageSize) {
							page = 1;
							action = 131103;
							loadData(action, page, keyword);
						}
					} else {
						Util.toastS(InviteFriend.this,
								jsonObject.optString("msg"));
					}
				} else {
					Util.toastS(InviteFriend.this, R.string.load_failed);
				}
				break;
			case 131103:
				if (msg.obj != null) {
					jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						pageSize = jsonObject.optInt("pagesize", 0);
						if (pageSize <= 0) {
							// The toast shows only when neither list added any rows.
							if(listAdapter.getCount()<1){
								Util.toastS(InviteFriend.this, "没有好友");
							}
						} else {
							listAdapter.addData(jsonObject.optJSONArray(
									"friArr").toString());
							listAdapter.notifyDataSetChanged();
						}
						if (page >= pageSize) {
							pullListView.setPullLoadEnabled(false);
						}else{
							pullListView.setPullLoadEnabled(true);
						}
					} else {
						Util.toastS(InviteFriend.this,
								jsonObject.optString("msg"));
					}
				} else {
					Util.toastS(InviteFriend.this, R.string.load_failed);
				}
				// Unlike 131101, this completes the pull-up even on page 1.
				pullListView.onPullUpRefreshComplete();
				break;
			// loadData never posts this code; it expects a Result in msg.obj, shows its message
			// and closes the screen.
			case 131106:
				Result res = (Result) msg.obj;
				Util.toastS(InviteFriend.this, res.getMessage());
				finish();
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		fsid = getIntent().getIntExtra("friendsterId", 0);
		setContentView(R.layout.invite_friend);
		pullListView = (PullToRefreshListView) findViewById(R.id.invite_friend_list);
		// Only pull-up paging is used; pull-down is disabled on the next line.
		pullListView.setPullLoadEnabled(true);
		pullListView.setPullRefreshEnabled(false);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page = page + 1;
				try {
					// keyword is set to "" in onCreate, so encode never receives null. Only 131101
					// sends the keyword; the other two requests ignore it.
					String inputUTF8 = URLEncoder.encode(keyword, "utf-8");
					loadData(action, page, inputUTF8);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

		});
		listView = pullListView.getRefreshableView();
		searchHead = LayoutInflater.from(this).inflate(R.layout.search_head,
				null);
		edtSearch = (EditText) searchHead.findViewById(R.id.search_edt);
		btnSearch = (Button) searchHead.findViewById(R.id.search_btn_search);
		edtSearch.setHint("手机号码/昵称");
		btnSearch.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				String input = edtSearch.getText().toString();
				// Empty input, or a repeat of the current keyword unless it failed, does nothing.
				// keyword is kept raw and only URL-encoded for the request.
				if (input != null && input.length() > 0
						&& (!input.equals(keyword) || searchFailed)) {
					action = 131101;
					page = 1;
					// Resets the page count so a stale value from an earlier list cannot disable
					// pull-up before the reply arrives.
					pageSize = 1;
					keyword = input;
					searchFailed = false;
					try {
						String inputUTF8 = URLEncoder.encode(keyword, "utf-8");
						loadData(action, page, inputUTF8);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Stays disabled until the handler handles the 131101 reply.
					btnSearch.setClickable(false);
				}
			}
		});
		listView.addHeaderView(searchHead);
		// Starts from an empty JSON array, so getCount is 0 until a reply adds rows.
		listAdapter = new InviteFriendAdapterNew(this, "[]", fsid);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		// Starts on the friends list at page 1, which is requested from onCreate.
		page = 1;
		pageSize = 1;
		action = 131102;
		keyword = "";
		loadData(action, page, keyword);

	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_title:
			finish();
			break;
		}
	}

	private void loadData(final int action, final int page, final String keyword) {
		new Thread(new Runnable() {
			@SuppressWarnings("serial")
			public void run() {
				// Using the action as msg.what makes the handler branch on the same code that
				// chose the request.
				Message msg = handler.obtainMessage(action);
				msg.obj = null;

				// key and params stay null for any action other than the three below.
				HashMap<String, Object> params = null;
				String key = null;
				switch (action) {
				case 131101:
					// Includes keyword and page, so each search page gets its own key.
					key = "searchuserlist" + keyword + page;
					params = new HashMap<String, Object>() {
						{
							put("action", "searchuserlist");
							put("keyword", keyword);
							put("userid", app.getLoginUid());
							put("pages", page);
							put("pic", "all");
						}
					};
					break;
				case 131102:
					key = "userfriend" + app.getLoginUid() + page;
					params = new HashMap<String, Object>() {
						{
							put("action", "userfriend");
							put("userid", app.getLoginUid());
							put("pages", page);
							put("pic", "all");
						}
					};
					break;
				case 131103:
					key = "userfriendfans" + app.getLoginUid() + page;
					params = new HashMap<String, Object>() {
						{
							put("action", "userfriendfans");
							put("userid", app.getLoginUid());
							put("pages", page);
							put("pic", "all");
						}
					};
					break;
				}
				try {
					// Always passes true as the refresh flag, unlike the first load of the circle
					// list.
					msg.obj = app.getJSONObject(key,
							"http://app-server.example/action/json_201411/userdata.jsp", true, params);
				} catch (Exception e) {

					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen. Other keys go to the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
