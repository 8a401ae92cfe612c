/*
 * Lists health reports for the member chosen in IndexActivity, fetched with the getReport action.
 * A pull-down gesture, also started from onCreate, calls getData on a worker thread and posts a
 * REF message. The handler stops the refresh indicators and passes the report array to refData,
 * which rebuilds arrayList and installs a new QuickAdapter. Tapping a row opens PhoneCareService
 * with that row's report URL and title. Pull-up is disabled and its callback does nothing.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.BaseAdapterHelper;
import net.velsaro.app.adapter.QuickAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

//健康贴士
public class ReportListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message code shared by the worker thread and the handler for a finished load.
	 */
	static final int REF = 100;
	AppContext mAppContext;
	PullToRefreshListView mRefreshListView;
	ListView mListView;
	/**
	 * Backing rows for both the adapter and the click listener; refData clears and refills it, so
	 * list positions map straight to entries.
	 */
	ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
	QuickAdapter<HashMap<String, Object>> listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppContext = (AppContext) getApplication();
		setContentView(R.layout.report_list_activity);
		initView();
		// Starts a pull-down refresh at launch; nothing else in onCreate loads data.
		mRefreshListView.doPullRefreshing(true, 15);
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("健康建议");
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.refreshListView);
		mRefreshListView.setPullLoadEnabled(false);
		mRefreshListView.setPullRefreshEnabled(true);
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Fetch off the UI thread. On an exception an empty REF message is still sent, so
				// the handler clears the indicators and shows the generic error toast.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject jsonObject = getData(true);
							Message message = new Message();
							message.what = REF;
							message.obj = jsonObject;
							handler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(REF);
						}
					}
				}).start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

		});

		mListView = mRefreshListView.getRefreshableView();

		mListView.setVerticalScrollBarEnabled(false);
		mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
		mListView.setSelector(android.R.color.transparent);
		mListView.setDividerHeight(Util.dip2px(this, 1));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes arrayList directly because the adapter is built over that same
				// list.
				HashMap<String, Object> map = arrayList.get(position);
				Intent intent = new Intent();
				intent.setClass(ReportListActivity.this, PhoneCareService.class);
				intent.putExtra("http", (String) map.get("http"));
				intent.putExtra("title", (String) map.get("title"));
				startActivity(intent);
			}
		});

	}

	/**
	 * Builds the getReport request for the logged-in user about the member in
	 * IndexActivity.currentMember. isRef is forwarded to getJSONObject without a cache key, and
	 * exceptions propagate to the calling thread.
	 */
	JSONObject getData(boolean isRef) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getReport");
		params.put("userid", mAppContext.getLoginUid() + "");
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		String fas = "http://api.example/action/json_201411/guanai.jsp"+params.get("action")+params.get("userid")+params.get("foruserid");
		Util.MD5Lower16(fas);
		JSONObject jsonObject = mAppContext.getJSONObject(null, "http://api.example/action/json_201411/guanai.jsp", isRef, params);
		return jsonObject;

	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REF:

				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
				// Both indicators are completed whatever the result, and the label shows the local
				// time of this response rather than a server value.
				mRefreshListView.onPullDownRefreshComplete();
				mRefreshListView.onPullUpRefreshComplete();
				mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat.format(new Date()));
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					if (jsonObject.optBoolean("type")) {
						// A missing jsonArray leaves the current list untouched, because refData
						// returns early on null.
						refData(jsonObject.optJSONArray("jsonArray"));
					} else {
						Util.showToastS(mAppContext, jsonObject.optString("msg","发生未知错误"));
					}

				} else {
					Util.showToastS(mAppContext, "发生未知错误");
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Rebuilds rows from the server array. An empty array shows a toast but still clears the list
	 * and installs an empty adapter.
	 */
	private void refData(JSONArray jsonArray) {
		HashMap<String, Object> map;
		JSONObject jsonObject;
		if (jsonArray == null) {
			return;
		} else {
			if (jsonArray.length() == 0) {
				Util.showToastS(mAppContext, "暂时未有健康贴士!");
			}
		}
		arrayList.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			jsonObject = jsonArray.optJSONObject(i);
			// Non-object entries become empty objects, so the row gets empty strings and
			// report_type 0.
			if (jsonObject == null)
				jsonObject = new JSONObject();
			map = new HashMap<String, Object>();
			map.put("title", jsonObject.optString("title", ""));
			map.put("http", jsonObject.optString("report_url", ""));
			// Stored as an Integer; convert unboxes it to choose the icon.
			map.put("report_type", jsonObject.optInt("report_type", 0));
			map.put("text1", jsonObject.optString("title", ""));
			map.put("text2", jsonObject.optString("addtime", ""));
			map.put("text4", jsonObject.optString("laiyuan", ""));
			map.put("jsono", jsonObject.toString());
			arrayList.add(map);
		}
		// A new adapter is created on every refresh, bound to the same arrayList.
		listAdapter = new QuickAdapter<HashMap<String, Object>>(getApplicationContext(), R.layout.report_list_cell, arrayList) {
			@Override
			protected void convert(BaseAdapterHelper helper, HashMap<String, Object> item) {
				// report_type 1 to 8 selects an icon; 0 or any other value leaves the image
				// untouched.
				switch ((Integer)item.get("report_type")) {
				case 1://血压
					helper.setImageResource(R.id.imageView1, R.drawable.blood_pressure);
					break;
				case 2://血糖
					helper.setImageResource(R.id.imageView1, R.drawable.blood_sugar);
					break;
				case 3://运动
					helper.setImageResource(R.id.imageView1, R.drawable.sports);
					break;
				case 4://睡眠
					helper.setImageResource(R.id.imageView1, R.drawable.sleep);
					break;
				case 5://瘦身
					helper.setImageResource(R.id.imageView1, R.drawable.slimming);
					break;
				case 6://体温
					helper.setImageResource(R.id.imageView1, R.drawable.body_temperature);
					break;
				case 7://胎心
					helper.setImageResource(R.id.imageView1, R.drawable.fetal_heart);
					break;
				case 8://饮食
					helper.setImageResource(R.id.imageView1, R.drawable.slimming); // 使用瘦身图标
					break;
				default:
					break;
				}
				// Texts come from title, addtime and laiyuan as mapped in refData.
				helper.setText(R.id.textView1, (String) item.get("text1"));
				helper.setText(R.id.textView2, (String) item.get("text2"));
				helper.setText(R.id.textView4, (String) item.get("text4"));
			}
		};

		mListView.setAdapter(listAdapter);

	}

	@Override
	public void onClick(View v) {
		// Tapping the title view closes the screen.
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;

		default:
			break;
		}
	}
}
