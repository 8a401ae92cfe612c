/*
 * Shows the signed-in user's circle overview inside a pull-to-refresh scroll view: a login prompt,
 * the related topic title, a message-count badge, the user's circles and recommended circles.
 * `onCreate` builds one shared click listener and registers a broadcast receiver. `onCreateView`
 * builds the views, then either renders the already-held `json` or starts `loadData`. `loadData`
 * fetches on a worker thread and posts to `handler`. The handler stores the response in `json` and
 * calls `refreshView`, which rebuilds both circle lists and can start an automatic pull-down
 * refresh when the data is stale.
 */
package net.lorlarel.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.MessageOfMiaoQuan;
import net.tortavia.app.ui.MiaoquanQuanziActivity;
import net.tortavia.app.ui.MyPost;
import net.tortavia.app.ui.QuanZi;
import net.tortavia.app.ui.UserLogin;
import net.tellatra.util.Util;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySterFragment extends Fragment {
	private Context context;
	private LinearLayout llLogin, llWelcome, llTopic, llNotification, llMySter,
			llRecommendSter;
	private TextView tvTopic, tvNotification, tvJoin;
	private ImageView ivJoin;
	private Button btnLogin;
	/**
	 * Formats the pull-to-refresh "last updated" label as month-day hour:minute.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Seconds since the epoch, taken from the response's `refresh_time` or the current time when
	 * that field is absent.
	 */
	private long refreshTime;
	private LayoutInflater inflater;
	private PullToRefreshScrollView pullScrollView;
	private BitmapManager bmpManager;
	private AppContext app;
	/**
	 * Last response from the handler; it outlives the view, so a recreated view can render at once
	 * without a reload.
	 */
	private JSONObject json;
	/**
	 * Counts automatic refreshes started by `refreshView` for stale data. It is only ever
	 * incremented, so at most three happen in this fragment's lifetime.
	 */
	private int retryTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One listener serves the login button, welcome row, topic row, notification row, join
		// text and join icon. The three join targets open the circle screen when logged in;
		// otherwise they show a toast and open the login screen.
		onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ster_btn_login:
					Intent i_my = new Intent(getActivity(), UserLogin.class);
					startActivity(i_my);
					break;
				case R.id.ster_ll_notification:
					Intent i = new Intent(getActivity(),
							MessageOfMiaoQuan.class);

					// Request code 5 is matched in `onActivityResult`, which reloads when the
					// message screen returns `msgchanged`.
					startActivityForResult(i, 5);
					break;
				case R.id.ster_ll_topic:
					Intent i_mypost = new Intent(getActivity(), MyPost.class);
					startActivity(i_mypost);
					break;
				case R.id.ster_ll_welcome:
					if (app.isLogin()) {
						Intent i_jiaru = new Intent(context,
								MiaoquanQuanziActivity.class);
						startActivity(i_jiaru);
					} else {
						Util.showToastS(context, "登录后才能操作哦~");
						Intent i_my1 = new Intent(getActivity(),
								UserLogin.class);
						startActivity(i_my1);
					}
					break;
				case R.id.ster_tv_join:
					if (app.isLogin()) {
						Intent i_jiaru = new Intent(context,
								MiaoquanQuanziActivity.class);
						startActivity(i_jiaru);
					} else {
						Util.showToastS(context, "登录后才能操作哦~");
						Intent i_my1 = new Intent(getActivity(),
								UserLogin.class);
						startActivity(i_my1);
					}
					break;
				case R.id.ster_iv_join:
					if (app.isLogin()) {
						Intent i_jiaru = new Intent(context,
								MiaoquanQuanziActivity.class);
						startActivity(i_jiaru);
					} else {
						Util.showToastS(context, "登录后才能操作哦~");
						Intent i_my1 = new Intent(getActivity(),
								UserLogin.class);
						startActivity(i_my1);
					}
					break;
				default:
					break;
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.USER");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The int extra picks the work: one value reloads from the network, another only
				// re-renders the current `json`. The default 0 and any other value are ignored.
				switch (intent.getIntExtra("action", 0)) {
				case 131075:
					loadData(true);
					break;
				case 131076:
					refreshView();
					break;
				}
			}
		};
		// Registered on the activity here and unregistered in `onDestroy`, so each instance
		// registers exactly once.
		getActivity().registerReceiver(receiver, intentFilter);
	}

	private View.OnClickListener onClickListener;
	private BroadcastReceiver receiver;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.inflater = inflater;
		context = inflater.getContext();
		// The decoded default logo is handed to the bitmap manager used for every circle logo.
		bmpManager = new BitmapManager(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.logo_default1));
		app = (AppContext) context.getApplicationContext();

		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(layoutParams);
		pullScrollView = new PullToRefreshScrollView(context);
		pullScrollView.setLayoutParams(layoutParams);
		// Only pull-down does work; the pull-up callback is empty.
		pullScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						loadData(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});
		ScrollView scrollView = pullScrollView.getRefreshableView();
		scrollView.setVerticalScrollBarEnabled(false);
		// With the scroll view as root, the layout is attached to it and the root is returned, so
		// the lookups below search the scroll view's new content.
		View v = inflater.inflate(R.layout.my_ster, scrollView);
		llTopic = (LinearLayout) v.findViewById(R.id.ster_ll_topic);
		llNotification = (LinearLayout) v.findViewById(R.id.ster_ll_notification);
		llMySter = (LinearLayout) v.findViewById(R.id.ster_ll_my_ster);
		llRecommendSter = (LinearLayout) v
				.findViewById(R.id.ster_ll_recommend_ster);
		llLogin = (LinearLayout) v.findViewById(R.id.ster_ll_login);
		llWelcome = (LinearLayout) v.findViewById(R.id.ster_ll_welcome);
		tvTopic = (TextView) v.findViewById(R.id.ster_tv_topic);
		tvNotification = (TextView) v.findViewById(R.id.ster_tv_notification);
		tvJoin = (TextView) v.findViewById(R.id.ster_tv_join);
		ivJoin = (ImageView) v.findViewById(R.id.ster_iv_join);
		btnLogin = (Button) v.findViewById(R.id.ster_btn_login);
		btnLogin.setOnClickListener(onClickListener);
		llWelcome.setOnClickListener(onClickListener);
		llTopic.setOnClickListener(onClickListener);
		llNotification.setOnClickListener(onClickListener);
		tvJoin.setOnClickListener(onClickListener);
		ivJoin.setOnClickListener(onClickListener);
		// A recreated view with data already held renders directly. A first creation loads with
		// the refresh flag false.
		if (json != null) {
			refreshView();
		} else {
			loadData(false);
		}
		fl.addView(pullScrollView);
		return fl;
	}

	/**
	 * Requires `json` to be non-null and the views from `onCreateView` to exist. Topic and message
	 * count come from the nested `jsondata` object; both lists come from top-level arrays.
	 */
	private void refreshView() {
		if (app.isLogin()) {
			llLogin.setVisibility(View.GONE);
		} else {
			llLogin.setVisibility(View.VISIBLE);
		}
		JSONObject object = json.optJSONObject("jsondata");
		String strTopic = object.optString("fs_art_title");
		if (StringUtils.isEmpty(strTopic)) {
			strTopic = "你暂时还没有关联的话题哦！";
		}
		tvTopic.setText(strTopic);
		int num = object.optInt("fs_message_num", 0);
		// A count of 0 hides the badge. Larger counts are capped for display, so 150 shows "99".
		tvNotification.setVisibility(num == 0 ? View.GONE : View.VISIBLE);
		tvNotification.setText((num > 99 ? 99 : num) + "");
		JSONArray myArray = json.optJSONArray("myArr");
		llMySter.removeAllViews();

		// The welcome row is hidden only when the user is logged in and has at least one circle.
		if (app.isLogin() && myArray != null && myArray.length() > 0) {
			llWelcome.setVisibility(View.GONE);
		} else {
			llWelcome.setVisibility(View.VISIBLE);
		}

		for (int i = 0; myArray != null && i < myArray.length(); i++) {
			JSONObject myster = myArray.optJSONObject(i);
			View msterView = inflater.inflate(R.layout.my_ster_item, null);
			String logo = myster.optString("fs_headpic");
			if (!StringUtils.isEmpty(logo) && logo.startsWith("http://")) {
				ImageView ivLogo = (ImageView) msterView
						.findViewById(R.id.ster_iv_logo);
				bmpManager.loadBitmap(logo, ivLogo);
			}
			TextView tvName = (TextView) msterView
					.findViewById(R.id.ster_tv_name);
			tvName.setText(myster.optString("fs_name", "妙圈"));
			msterView.setTag(myster.optInt("fs_id"));
			msterView.setClickable(true);
			msterView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent msterIntent = new Intent(context, QuanZi.class);
					msterIntent.putExtra("fsid", ((Integer) v.getTag()).intValue());
					startActivity(msterIntent);
				}
			});
			llMySter.addView(msterView);

		}

		// Recommended circles follow the same pattern with their own layout, plus the `fs_note`
		// text as a subtitle.
		JSONArray reArray = json.optJSONArray("recomArr");
		llRecommendSter.removeAllViews();
		for (int i = 0; reArray != null && i < reArray.length(); i++) {
			JSONObject reMyster = reArray.optJSONObject(i);
			View msterView = inflater.inflate(R.layout.my_ster_item_recommend,
					null);
			String logo = reMyster.optString("fs_headpic");
			if (!StringUtils.isEmpty(logo) && logo.startsWith("http://")) {
				ImageView ivLogo = (ImageView) msterView
						.findViewById(R.id.ster_iv_rec_logo);
				bmpManager.loadBitmap(logo, ivLogo);
			}
			TextView tvName = (TextView) msterView
					.findViewById(R.id.ster_tv_rec_name);
			tvName.setText(reMyster.optString("fs_name", "妙圈"));
			TextView tvTitle = (TextView) msterView
					.findViewById(R.id.ster_tv_rec_title);
			tvTitle.setText(reMyster.optString("fs_note"));
			msterView.setTag(reMyster.optInt("fs_id"));
			msterView.setClickable(true);
			msterView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent msterIntent = new Intent(context, QuanZi.class);
					msterIntent.putExtra("fsid", ((Integer) v.getTag()).intValue());
					startActivity(msterIntent);
				}
			});
			llRecommendSter.addView(msterView);

		}
		long nt = new Date().getTime();
		// If `refresh_time` is missing, it defaults to now, so the staleness check below cannot
		// fire. Example: now = 10000 s and `refresh_time` = 6000 s gives 4000 > 3600, which
		// triggers a refresh when online and `retryTime` < 3.
		refreshTime = json.optLong("refresh_time", nt / 1000);
		pullScrollView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(
				refreshTime * 1000)));
		// data older than an hour: refresh automatically, at most three times
		if (nt / 1000 - refreshTime > 1 * 60 * 60 && app.isNetworkConnected()
				&& retryTime < 3) {
			// Starts the pull-down refresh, whose listener calls `loadData(true)`. That leads back
			// into `refreshView`, and `retryTime` stops the loop after three rounds.
			pullScrollView.doPullRefreshing(true, 0);
			retryTime++;
		}
	}

	/**
	 * Returns the index in `myArr` of the circle whose `fs_id` equals `fsid`, or -1. It expects
	 * `json` to hold a `myArr` array.
	 */
	public int contains(int fsid) {
		JSONArray myArray = json.optJSONArray("myArr");
		for (int i = 0; i < myArray.length(); i++) {
			JSONObject myster = myArray.optJSONObject(i);
			if (myster.optInt("fs_id") == fsid) {

				return i;
			}
		}

		return -1;
	}
	public void refreshData() {
		loadData(true);
	}

	/**
	 * Runs the fetch on a new thread and always sends message 131073. If the call throws, `obj`
	 * stays null and the handler reports a load failure. The cache key joins the action name and
	 * user id, so different users get separate cache entries. `hasRefreshing` is passed through as
	 * the refresh flag.
	 */
	private void loadData(final boolean hasRefreshing) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(131073);
				HashMap<String, Object> parameters = new HashMap<String, Object>() {
					{
						put("action", "getMyFriendSter");
						put("userid", app.getLoginUid());
					}
				};
				String cacheKey = "getMyFriendSter" + app.getLoginUid();
				try {
					msg.obj = app.getJSONObject(cacheKey,
							"http://api.quanzi.example/action/json_201411/guanai_quanzi.jsp",
							hasRefreshing, parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Runs on the thread that created the fragment, so view updates happen there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:
				if (msg.obj != null) {
					// The response is stored even when `type` is false, but only a true `type`
					// re-renders. Otherwise the server's `msg` or a generic error is shown.
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						refreshView();
					} else
						Util.showToastS(
								context,
								json.optString("msg",
										getString(R.string.unknow_error)));
				} else {
					Util.showToastS(context, R.string.load_failed);
				}
				// Runs on every outcome, so the pull-down indicator always stops.
				pullScrollView.onPullDownRefreshComplete();
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only for request 5 with `RESULT_OK` and a true `msgchanged` extra.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 5:
				if (data.getBooleanExtra("msgchanged", false))
					loadData(true);
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Balances the registration made in `onCreate`.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
