/*
 * Shows a pull-to-refresh list of hot articles under a header carousel that advances by itself.
 * loadData fetches one page on a worker thread and posts the JSONObject to the handler, using the
 * action code as the message's what value. The handler stores json, then either builds a new list
 * adapter and calls refreshView, or appends rows to the existing one. refreshView rebuilds the
 * carousel, its dots, the ticker timer and the load-more state. The field page is shared by the
 * refresh listener, the worker thread and the handler; onDestroyView stops the ticker.
 */
package net.lorlarel.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.PostDetails;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.AdPagerAdapter;
import net.velsaro.app.adapter.TopicListAdapter;

import org.json.JSONObject;

public class HotTopicFragment extends Fragment {

	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private ImageView[] indicators;
	private AppContext app;
	private AdPagerAdapter adAdapter;
	private TopicListAdapter listAdapter;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private JSONObject json;
	private ViewPager viewPager;
	private LinearLayout llIndicator;
	private Timer timer;
	private View view;
	private Context context;
	/**
	 * page is the last requested page, currentPager is the index of the focused dot, and retryTime
	 * counts automatic refreshes of stale data (capped at 3).
	 */
	private int page = 1, currentPager = 0, retryTime = 0;
	/**
	 * Held in seconds, not milliseconds.
	 */
	private long refreshTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
		context = inflater.getContext();
		app = (AppContext) context.getApplicationContext();
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(params);
		// pull-to-refresh list
		pullListView = new PullToRefreshListView(context);
		pullListView.setLayoutParams(params);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page = 1;
						loadData(true, 131073);
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// page is raised before loading; the handler lowers it again on failure,
						// so the next pull-up asks for the same page.
						page += 1;
						loadData(true, 131107);
					}
				});
		listView = pullListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setCacheColorHint(0);
		listView.setDivider(getResources().getDrawable(R.color.black_e5));
		listView.setSelector(R.color.transparent);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows whose adapter id is positive open details, and that id is passed on as
				// the article id.
				if(id>0){
					Intent intent = new Intent(context, PostDetails.class);
					intent.putExtra("fsArtId", (int) id);
					intent.putExtra("fsType", 0);
					startActivity(intent);
				}
			}
		});
		//header
		view = inflater.inflate(R.layout.hot_topic, null);
		viewPager = (ViewPager)view.findViewById(R.id.topic_viewpager);
		llIndicator = (LinearLayout)view.findViewById(R.id.topic_ll_indicator);
		// listAdapter outlives the view, so a recreated view is rebuilt without a network call.
		if (listAdapter != null) {
			refreshView();
		} else {
			// The first load passes isRefresh false to getJSONObject; both pull gestures pass
			// true.
			loadData(false, 131073);
		}
		frameLayout.addView(pullListView);
		return frameLayout;
	}
	
	/**
	 * Needs json and listAdapter to be set already, by a successful first-page load or by a
	 * previous view.
	 */
	private void refreshView(){
		adAdapter = new AdPagerAdapter(context, json.optString("lunboArr",
				"[]"));
		viewPager.setAdapter(adAdapter);
		// Stops the header from being added twice when refreshView runs again on the same list.
		if(listView.getHeaderViewsCount()<1)
		listView.addHeaderView(view);
		// Cancels the previous ticker so that only one timer posts ticks.
		if(timer != null){
			timer.cancel();
		}
		llIndicator.removeAllViews();
		// With zero or one slide, no dots are drawn and no timer runs.
		if(adAdapter.getCount()>1){
			indicators = new ImageView[adAdapter.getCount()];
			LinearLayout.LayoutParams indicatorsParams = new LinearLayout.LayoutParams(
					10, 10);
			indicatorsParams.setMargins(10, 0,
					10, 0);
			for (int i = 0; i < indicators.length; i++) {
				indicators[i] = new ImageView(context);
				indicators[i].setLayoutParams(indicatorsParams);
				indicators[i].setImageResource(R.drawable.dot_normal);
				llIndicator.addView(indicators[i]);
			}
			currentPager = 0;
			indicators[currentPager].setImageResource(R.drawable.dot_focused);
			timer = new Timer();
			// Timer runs on its own thread, so it only posts a message, first after 5000 ms and
			// then every 5000 ms.
			timer.schedule(new TimerTask() {
	
				@Override
				public void run() {
					handler.sendEmptyMessage(131090);
				}
			}, 5000, 5000);
		}
		listView.setAdapter(listAdapter);
		long current = new Date().getTime();
		// If the server sends no time, it falls back to now. If refresh_time is 4000 seconds old,
		// 4000 > 3600 triggers a pull refresh, at most three times per fragment while the network
		// is up.
		refreshTime = json.optLong("refresh_time", current/1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new Date(refreshTime*1000)));
		if(current/1000-refreshTime>3600L && app.isNetworkConnected() && retryTime<3){
			pullListView.doPullRefreshing(true, 0);
			retryTime++;
		}
		// With pagesize 5, page 1 enables load-more and page 5 disables it; a missing pagesize
		// equals page and disables it.
		if (json.optInt("pagesize", page) > page) {
			pullListView.setPullLoadEnabled(true);
		} else {
			pullListView.setPullLoadEnabled(false);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 131073:
				// obj is null when getJSONObject threw or returned nothing.
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						listAdapter = new TopicListAdapter(context, json);
						refreshView();
					} else {
						Util.showToastS(context, json.optString("msg",
								getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(context, R.string.load_failed);
				}
				// Runs in every outcome so the pull-down spinner always stops.
				pullListView.onPullDownRefreshComplete();
				break;
			case 131107:
				if (msg.obj != null) {
					json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						// Appends this page's artArr to the adapter built by the first-page load.
						listAdapter.addData(json.optJSONArray("artArr"));
						listAdapter.notifyDataSetChanged();
						if (json.optInt("pagesize", page) > page) {
							pullListView.setPullLoadEnabled(true);
						} else {
							pullListView.setPullLoadEnabled(false);
						}
					} else {
						page -= 1;
						Util.showToastS(context, json.optString("msg",
								getString(R.string.unknow_error)));
					}
				} else {
					page -= 1;
					Util.showToastS(context, R.string.load_failed);
				}
				pullListView.onPullUpRefreshComplete();
				break;
			case 131090:
				// Wraps around: with 3 slides, index 2 goes to (2+1)%3 = 0.
				viewPager.setCurrentItem((currentPager + 1)
						% adAdapter.getCount());
				// Moves the dots only when the indicator array has entries at both indices.
				if(indicators != null && indicators[currentPager] != null && indicators[(currentPager + 1)
						% adAdapter.getCount()] != null){
					indicators[currentPager].setImageResource(R.drawable.dot_normal);
					currentPager = (currentPager + 1) % adAdapter.getCount();
					indicators[currentPager].setImageResource(R.drawable.dot_focused);
				}
				break;
			}
		};
	};

	private void loadData(final boolean isRefresh, final int action) {
		new Thread(new Runnable() {

			public void run() {
				// Using action as the what value lets one handler send first-page and append
				// results to separate branches.
				Message msg = handler.obtainMessage(action);
				HashMap<String, Object> param = new HashMap<String, Object>() {
					{
						put("action", "getHotArticle");
						put("pages", page);
					}
				};
				// Each page gets its own key, for example page 2 gives "getHotArticle2".
				String cacheKey = "getHotArticle" + page;
				try {
					msg.obj = app
							.getJSONObject(
									cacheKey,
									"http://api.example/action/json_201411/guanai_quanzi.jsp",
									isRefresh, param);
				} catch (Exception e) {
					// obj stays null, and the message is still sent so the handler shows the
					// load-failed toast and ends the spinner.
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Cancels the timer and drops queued ticks so that no tick reaches the old viewPager; json
		// and listAdapter stay for the next view.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler.removeMessages(131090);
		super.onDestroyView();
	}

}
