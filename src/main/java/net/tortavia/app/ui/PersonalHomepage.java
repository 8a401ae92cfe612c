/*
 * Shows one user's profile header above a pull-to-refresh list of that user's topics, fetching
 * further pages on pull-up. loadData fetches a page on a background thread through
 * app.getJSONObject and posts the reply to handler under the code it was given. Code 131073 builds
 * a new adapter and fills the header through refreshView, replacing the list; 131107 appends a
 * page to the existing adapter. The shared page field picks the page to request: it is reset or
 * raised before each load and lowered again when a pull-up load fails. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reloads the first page when a matching
 * action names the shown user.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.TopicListAdapter;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONObject;

/**
 * 个人主页
 */
public class PersonalHomepage extends BaseActivity {

	private PullToRefreshListView pullListView;
	private ListView listView;
	private TopicListAdapter listAdapter;
	private AppContext app;
	private BroadcastReceiver receiver;
	/**
	 * Taken from the "userID" extra, falling back to the logged-in user's uid.
	 */
	private int userID;
	/**
	 * Seconds since the epoch, from the reply's "refresh_time".
	 */
	private long refreshTime;
	private int page = 1;
	/**
	 * Counts automatic refreshes started for stale data, so refreshView starts no more than three
	 * per activity instance.
	 */
	private int retryTime = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	// Head View
	private View headView;

	private ImageView ivIcon, ivMale, ivFemale;
	private TextView tvNick, tvSter, tvReply, tvCollection, tvTopic;
	/**
	 * The latest reply; refreshView reads the header fields from it, so it must be set before
	 * refreshView runs.
	 */
	private JSONObject json;
	private BitmapManager bmpManager;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A null obj means getJSONObject threw in loadData; the refresh indicator is closed in
			// every branch.
			case 131073:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter = new TopicListAdapter(
								PersonalHomepage.this, json);
						refreshView();
					} else {
						Util.showToastS(PersonalHomepage.this, json.optString(
								"msg", getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(PersonalHomepage.this, R.string.load_failed);
				}
				pullListView.onPullDownRefreshComplete();
				break;
			case 131107:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						// Pull-up stays enabled while the reply's "pagesize" exceeds the current
						// page: pagesize 4 with page 3 keeps it on, and page 4 turns it off. A
						// missing "pagesize" defaults to page and turns it off.
						listAdapter
								.addData(json.optJSONArray("artArr"));
						listAdapter.notifyDataSetChanged();
						if (json.optInt("pagesize", page) > page) {
							pullListView.setPullLoadEnabled(true);
						} else {
							pullListView.setPullLoadEnabled(false);
						}
					} else {
						Util.showToastS(PersonalHomepage.this, json.optString(
								"msg", getString(R.string.unknow_error)));
					}
				} else {
					// Undoes the increment from onPullUpToRefresh, so the next pull-up asks for
					// the same page again.
					page--;
					Util.showToastS(PersonalHomepage.this, R.string.load_failed);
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
		userID = getIntent().getIntExtra("userID", app.getLoginUid());
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.pic1));

		setContentView(R.layout.pulllistview_frame);
		((TextView) findViewById(R.id.pull_tv_title)).setText("个人主页");
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Reset before loading, because loadData's thread reads page when building
						// its request and cache key.
						page = 1;
						loadData(true, 131073);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Raised before loadData starts, so the background thread requests the
						// next page.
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header row reports a non-positive id, so only topic rows with a positive id
				// open PostDetails. The row view's tag must hold an Integer type for the "fsType"
				// extra.
				if (id > 0) {
					Intent i = new Intent(PersonalHomepage.this,
							PostDetails.class);
					i.putExtra("fsArtId", (int) id);
					i.putExtra("fsType", ((Integer) view.getTag()).intValue());
					startActivity(i);
				}
			}
		});

		// The first load passes false as the refresh flag; pull and broadcast reloads pass true.
		loadData(false, 131073);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		intentFilter.addAction("jk.tortavia.com.cn.STER");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// All four action codes are handled the same way: page 1 is reloaded only when the
				// broadcast's "userID" extra matches the shown user. Other codes are ignored.
				switch (intent.getIntExtra("action", 0)) {
				case 0x20002:
					if (userID == intent.getIntExtra("userID", 0)) {
						page = 1;
						loadData(true, 131073);
					}
					break;
				case 0x2000A:
					if (userID == intent.getIntExtra("userID", 0)) {
						page = 1;
						loadData(true, 131073);
					}
					break;
				case 0x2000D:
					if (userID == intent.getIntExtra("userID", 0)) {
						page = 1;
						loadData(true, 131073);
					}
					break;
				case 0x20015:
					if (userID == intent.getIntExtra("userID", 0)) {
						page = 1;
						loadData(true, 131073);
					}
					break;
				}
			}
		};
		registerReceiver(receiver, intentFilter);
	}

	private void refreshView() {
		// The header is inflated and added on the first call only; later calls reuse the same
		// views.
		if (listView.getHeaderViewsCount() < 1) {
			headView = LayoutInflater.from(this).inflate(
					R.layout.personal_head, null);
			ivIcon = (ImageView) headView.findViewById(R.id.personal_iv_icon);
			ivMale = (ImageView) headView.findViewById(R.id.personal_iv_male);
			ivFemale = (ImageView) headView
					.findViewById(R.id.personal_iv_female);
			tvNick = (TextView) headView.findViewById(R.id.personal_tv_nick);
			tvSter = (TextView) headView.findViewById(R.id.personal_tv_ster);
			tvReply = (TextView) headView.findViewById(R.id.personal_tv_reply);
			tvCollection = (TextView) headView
					.findViewById(R.id.personal_tv_collection);
			tvTopic = (TextView) headView.findViewById(R.id.personal_tv_topic);
			listView.addHeaderView(headView);
		}

		// Set on every call because a 131073 reply builds a new adapter.
		listView.setAdapter(listAdapter);
		String url = json.optString("mem_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			bmpManager.loadBitmap(url, ivIcon);
			ivIcon.setTag(url);
			ivIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = (String) v.getTag();
					List<String> strings = new ArrayList<String>();
					// Opens ImageShower with a single image, swapping a "_100." segment for
					// "_550.", e.g. "a_100.jpg" becomes "a_550.jpg".
					if (url.contains("_100.")) {
						strings.add(url.replace("_100.", "_550."));
					} else {
						strings.add(url);
					}
					Intent intent = new Intent(PersonalHomepage.this,
							ImageShower.class);
					intent.putStringArrayListExtra("images",
							(ArrayList<String>) strings);
					intent.putExtra("position", 0);
					startActivity(intent);
				}
			});
		}
		// mem_sex 1 leaves only the male icon, 2 only the female, and any other value hides both.
		// Nothing here makes them visible again.
		if (json.optInt("mem_sex", 0) != 1) {
			ivMale.setVisibility(View.GONE);
		}
		if (json.optInt("mem_sex", 0) != 2) {
			ivFemale.setVisibility(View.GONE);
		}
		tvNick.setText(json.optString("mem_name", "游客"));
		tvSter.setText(json.optString("user_fs_num", "0"));
		tvReply.setText(json.optString("user_comment_num", "0"));
		tvCollection.setText(json.optString("user_favorites_num", "0"));
		tvTopic.setText("他的话题（"
				+ json.optString("user_article_num", "0") + "）");
		long currentTime = new Date().getTime();
		// A missing "refresh_time" defaults to now, so that reply counts as fresh.
		refreshTime = json.optLong("refresh_time", currentTime / 1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(
				refreshTime * 1000)));
		// Data older than 3600 s, while online and with fewer than three retries, starts a pull
		// refresh: a refresh_time 7200 s old triggers one.
		if (((currentTime / 1000) - refreshTime) > 3600
				&& app.isNetworkConnected() && retryTime < 3) {
			pullListView.doPullRefreshing(true, 0);
			retryTime++;
		}
		if (json.optInt("pagesize", page) > page) {
			pullListView.setPullLoadEnabled(true);
		} else {
			pullListView.setPullLoadEnabled(false);
		}
	}

	/**
	 * Opens the reply, collection or IntrantSter screens for the same userID, and the back button
	 * finishes this screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_ll_ster:
			Intent i = new Intent(this, IntrantSter.class);
			i.putExtra("userID", userID);
			startActivity(i);
			break;
		case R.id.personal_ll_reply:
			i = new Intent(this, MyReply.class);
			i.putExtra("userID", userID);
			startActivity(i);
			break;
		case R.id.personal_ll_collection:
			i = new Intent(this, MyCollection.class);
			i.putExtra("userID", userID);
			startActivity(i);
			break;
		case R.id.pull_ib_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void loadData(final boolean isRefresh, final int action) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The message carries the action code that selects the handler branch; obj stays
				// null if the fetch throws, which the handler treats as a failed load.
				Message msg = handler.obtainMessage(action);
				// page and userID are read when the thread runs, so a value changed before the
				// start is the one sent.
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getUserDetail");
						put("userid", userID);
						put("pages", page);
					}
				};
				// The cache key pairs user and page, e.g. user 42, page 2 gives
				// "getUserDetail42_2".
				String key = "getUserDetail" + userID + "_" + page;
				try {
					msg.obj = app
							.getJSONObject(
									key,
									"http://health.app.example/action/json_201411/guanai_quanzi.jsp",
									isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate, so no broadcast reaches this activity after it
		// is destroyed.
		unregisterReceiver(receiver);
		super.onDestroy();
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
