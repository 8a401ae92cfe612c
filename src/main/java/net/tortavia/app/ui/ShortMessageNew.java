/*
 * Shows a user's messages in a pull-to-refresh list, loaded one page at a time. loadData fetches a
 * page on a background thread through AppContext.getJSONObject and posts it to handler as message
 * 131081. The handler appends the rows, updates the last-updated label, and enables pull-up
 * loading while page is below the server's pagesize. Tapping a row opens a screen chosen by
 * ms_type. Tapping a row whose is_look is 0, or deleting a row by long press, calls the API on a
 * thread and posts 131073, which clears the list and starts a pull-down refresh that reloads pages
 * 1 through page.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.ShortMessageAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortMessageNew extends BaseActivity {
	private PullToRefreshListView pullListView;
	private View emptyProgressView;
	private View emptyRefreshView;
	private AppContext app;
	private int userid;
	private ShortMessageAdapter listAdapter;
	private ListView listView;
	private JSONObject jsonObject;
	/**
	 * Page count from the last successful reply; starts at 1 and is compared with page to decide
	 * whether pull-up loading is allowed.
	 */
	private int pageSize;
	/**
	 * Highest page requested so far; pull-up increments it before loading and handler rolls it
	 * back if that load fails.
	 */
	private int page;
	/**
	 * Server refresh_time in seconds since the epoch; it is multiplied by 1000 for the label.
	 */
	private long refreshTime;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		// Falls back to the logged-in user's id when the launching intent has no userid extra.
		userid = getIntent().getIntExtra("userid", app.getLoginUid());
		setContentView(R.layout.care_remind);
		emptyProgressView = findViewById(R.id.empty_progress_view);
		emptyRefreshView = findViewById(R.id.empty_refresh_view);
		pullListView = (PullToRefreshListView) findViewById(R.id.care_remind_listview);
		pullListView.setBackgroundResource(R.color.tweet_list_btn_up);
		// Pull-up loading stays off until handler learns there is more than one page.
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Reloads every page already shown, each on its own thread with isRefresh true, so
				// handler treats every reply as a pull-down completion.
				for (int i = 1; i <= page; i++) {
					loadData(i, true);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request; a failed reply makes handler decrement
				// it again, so the next pull-up retries the same page.
				page++;
				loadData(page, false);
			}
		});
		listView = pullListView.getRefreshableView();
		// The adapter starts empty from the JSON text "[]" and receives rows through addData.
		listAdapter = new ShortMessageAdapter(getParent(), "[]");
		listView.setDividerHeight(Util.dip2px(this, 12));
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, final long id) {
				// Each row's tag is parsed as the JSON text of its message; rows without a tag do
				// nothing.
				if (view.getTag() != null) {
					JSONObject object;
					try {
						object = new JSONObject((String) view.getTag());
						Intent intent = new Intent();
						// Types 0 to 2 open TweetDetailsNew with a JSON string holding only
						// art_id. Types 3 and 5 open FriendSterNew with fs_id. Any other type
						// opens nothing.
						switch (object.optInt("ms_type")) {
						case 0:
						case 1:
						case 2:
							intent.setClass(
									ShortMessageNew.this,
									TweetDetailsNew.class);
							intent.putExtra("tweet",
									"{\"art_id\":" + object.optInt("art_id")
											+ "}");
							startActivity(intent);
							break;
						case 3:
						case 5:
							intent.setClass(ShortMessageNew.this,
									FriendSterNew.class);
							intent.putExtra("fsid", object.optInt("fs_id"));
							startActivity(intent);
							break;
						default:
							break;
						}
						// is_look defaults to 1, so a message without that field triggers no API
						// call.
						if(object.optInt("is_look", 1)==0){
							new Thread() {
								public void run() {
									Result result = new Result();
									try {
										// With no network the empty Result is still posted, so the
										// list is cleared and refreshed either way.
										if (app.isNetworkConnected()) {
											result = ApiClient.readMiaoMessage(
													app,
													app.getLoginUid(), (int) id);
										}
									} catch (AppException e) {
										e.printStackTrace();
									}
									Message msg = new Message();
									// 131073 makes handler clear the adapter and start a pull-down
									// refresh.
									msg.what = 131073;
									msg.obj = result;
									handler.sendMessage(msg);
								}
							}.start();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, final long id) {
				// A single-item menu; choosing it calls delMiaoMessage with the long-pressed row
				// id and posts 131073, as a tap does.
				String[] items = { getString(R.string.delete) };
				new AlertDialog.Builder(getParent())
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread() {
									public void run() {
										Result result = new Result();
										try {
											if (app.isNetworkConnected()) {
												result = ApiClient
														.delMiaoMessage(
																app,
																app.getLoginUid(),
																(int) id);
											}
										} catch (AppException e) {
											e.printStackTrace();
										}
										Message msg = new Message();
										msg.what = 131073;
										msg.obj = result;
										handler.sendMessage(msg);
									}
								}.start();
							}
						}).show();
				// Returning true consumes the long press, so no item click follows.
				return true;
			}
		});
		// Starts with one known page; the first load passes isRefresh false, and because page is 1
		// its reply still ends the pull-down indicator.
		page = 1;
		pageSize = 1;
		loadData(page, false);
	}

	/**
	 * Runs on the thread that created the activity, so the loader threads touch the UI only
	 * through messages posted here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:
				listAdapter.clearData();
				pullListView.doPullRefreshing(true, 0);
				break;
			case 131081:
				if (msg.obj != null) {
					jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						// pagesize falls back to 1 when absent, which turns pull-up loading off.
						pageSize = jsonObject.optInt("pagesize", 1);
						long currentTime = new Date().getTime();
						// When refresh_time is absent it defaults to the current time in seconds,
						// so the age check below never fires.
						refreshTime = jsonObject.optLong("refresh_time",
								currentTime / 1000);
						// cached data older than one day is reloaded
						if ((currentTime / 1000 - refreshTime) > 3600 * 24
								&& app.isNetworkConnected()) {
							pullListView.doPullRefreshing(true, 0);
						}
						pullListView.setLastUpdatedLabel(dateFormat
								.format(new java.sql.Date(refreshTime * 1000)));
						listAdapter.addData(jsonObject.optJSONArray("messArr")
								.toString());
						listAdapter.notifyDataSetChanged();
						// For example, page 2 with pagesize 3 enables pull-up loading, while page
						// 3 disables it.
						if (page >= pageSize) {
							pullListView.setPullLoadEnabled(false);
						} else {
							pullListView.setPullLoadEnabled(true);
						}
					} else {
						Util.toastS(ShortMessageNew.this,
								jsonObject.optString("msg"));
					}
				} else {
					Util.toastS(ShortMessageNew.this, R.string.load_failed);
				}
				// arg1 is 0 only for non-refresh loads, so this branch ends a pull-up on page 2 or
				// later and rolls page back on failure. The null check short-circuits before
				// jsonObject, which may still hold an earlier reply.
				if (page > 1 && msg.arg1 == 0) {
					pullListView.onPullUpRefreshComplete();
					if (msg.obj == null || !jsonObject.optBoolean("type", false)) {
						page--;
					}
				} else {
					// The initial load and every refresh reply end the pull-down indicator,
					// including each of the several replies from one refresh.
					pullListView.onPullDownRefreshComplete();
				}
				// After the first reply, the progress view is replaced as the list's empty view by
				// a view whose click starts a refresh.
				if (emptyProgressView.isShown()) {
					emptyProgressView.setVisibility(View.INVISIBLE);
					listView.setEmptyView(emptyRefreshView);
				}
				break;
			}
		}
	};

	private void loadData(final int page, final boolean isRefresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// obtainMessage targets handler, so sendMessage delivers the reply back to the UI
				// thread.
				Message msg = handler.obtainMessage(131081);
				// arg1 tells handler whether to end a pull-down (1) or a pull-up (0).
				msg.arg1 = isRefresh ? 1 : 0;
				// The page parameter shadows the field. The key joins userid and page; for
				// example, userid 42 and page 3 give readmessage423.
				final String field = "readmessage" + userid + page;
				HashMap<String, Object> parmas = new HashMap<String, Object>() {
					{
						put("action", "readmessage");
						put("userid", userid);
						put("pages", page);
					}
				};
				try {
					msg.obj = app
							.getJSONObject(
									field,
									"http://api.health.example/action/json_201411/jigou.jsp",isRefresh, parmas);
				} catch (Exception e) {
					// On any failure msg.obj stays null, and handler shows load_failed.
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.empty_refresh_view:
			// Clicking the empty view runs the same refresh as a pull-down.
			pullListView.doPullRefreshing(true, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and simply finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
