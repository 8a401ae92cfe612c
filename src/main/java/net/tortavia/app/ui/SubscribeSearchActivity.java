/*
 * Searches with the getRecomSter action by the text in et_search and shows the results in a
 * pull-to-refresh list. search starts the pull-down refresh, whose listener fetches through
 * getData on a worker thread. On success a REF message carries the JSON to the handler, which ends
 * the refresh and passes the "fsArr" array to refData. On failure a posted runnable ends the
 * refresh and shows a toast. Each row keeps its whole entry as a JSON string, and a tap sends that
 * string to SubscribeJiGouActivity as "jsono".
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.net.URLEncoder;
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

public class SubscribeSearchActivity extends BaseActivity {

	PullToRefreshListView mRefreshListView;
	QuickAdapter<HashMap<String, Object>> listAdapter;
	ListView mListView;
	AppContext mAppContext;
	ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe_search);

		mAppContext = (AppContext) getApplication();

		initView();
	}

	/**
	 * back and search have the public void name(View) signature that a layout android:onClick
	 * attribute needs.
	 */
	public void back(View view) {
		finish();
	}

	public void search(View view) {
		// Nothing is fetched until this is called; onCreate starts no load.
		mRefreshListView.doPullRefreshing(true, 2);
	}

	private void initView() {
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.refreshListView);
		// 设置是否可以上拉加载
		mRefreshListView.setPullLoadEnabled(false);
		// 设置是否可以下拉刷新
		mRefreshListView.setPullRefreshEnabled(true);
		// 设置下拉刷新监听器
		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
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
									// handler.post runs this on the main thread; no REF is sent,
									// so the list keeps its previous rows.
									handler.post(new Runnable() {
										@Override
										public void run() {
											mRefreshListView.onPullDownRefreshComplete();
											Toast.makeText(SubscribeSearchActivity.this,
													"加载失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}).start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});

		mListView = mRefreshListView.getRefreshableView();

		mListView.setVerticalScrollBarEnabled(false);
		mListView
				.setDivider(getResources().getDrawable(android.R.color.transparent));
        mListView.setSelector(android.R.color.transparent);
		mListView.setDividerHeight(Util.dip2px(this, 1f));

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> map = arrayList.get(position);

				Intent intent = new Intent(SubscribeSearchActivity.this,
						SubscribeJiGouActivity.class);
				// Sends the full JSON of the entry, which refData stored under "jsono", rather
				// than only its id.
				intent.putExtra("jsono", (String) map.get("jsono"));
				startActivity(intent);
			}
		});

	}

	static final int REF = 100;
	/**
	 * Only the success path sends REF, and it puts the getData result in msg.obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REF: {
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
						"MM-dd HH:mm");
				mRefreshListView.onPullDownRefreshComplete();
				mRefreshListView.onPullUpRefreshComplete();
				mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat
						.format(new Date()));
				JSONArray jsonArray = ((JSONObject) msg.obj)
						.optJSONArray("fsArr");
				refData(jsonArray);

				break;
			}
			}
		}
	};

	/**
	 * Reads the search box at call time, so each refresh searches for whatever is typed then.
	 */
	JSONObject getData(boolean isRef) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getRecomSter");
		params.put("userid", mAppContext.getLoginUid() + "");
		// The term is URL-encoded as UTF-8 before it goes in the parameters, for example "a b"
		// becomes "a+b".
		params.put("fs_name", URLEncoder.encode(((EditText) findViewById(R.id.et_search)).getText().toString(),"utf-8"));

		String key = Util.MD5Lower16("http://api.service.example/action/json_201411/jigou.jsp" + params.get("action")
				+ params.get("userid"));
		// Passes null as the key argument, with isRef passed through unchanged.
		JSONObject jsonObject = mAppContext.getJSONObject(null,
				"http://api.service.example/action/json_201411/jigou.jsp", isRef, params);
		return jsonObject;
	}

	/**
	 * Same row-building rule as the list screen: a null array means no rows and a null entry
	 * becomes an empty object. Here company and fs_note fill the second and third text fields.
	 */
	private void refData(JSONArray jsonArray) {
		arrayList.clear();

		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			if (jsonObject == null) {
				jsonObject = new JSONObject();
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", jsonObject.optString("fs_headpic", ""));
			map.put("text1", jsonObject.optString("fs_name", ""));
			map.put("text2", jsonObject.optString("company", ""));
			map.put("text3", jsonObject.optString("fs_note", ""));

			map.put("fs_id", jsonObject.optString("fs_id", ""));
			// The whole entry is kept as a string so that the item click can pass it on unchanged.
			map.put("jsono", jsonObject.toString());
			arrayList.add(map);
		}

		listAdapter = new QuickAdapter<HashMap<String, Object>>(
				getApplicationContext(), R.layout.subscribe_cell, arrayList) {
			@Override
			protected void convert(BaseAdapterHelper helper,
								   HashMap<String, Object> item) {
				helper.setImageUrl(R.id.imageView1, (String) item.get("image"));
				helper.setText(R.id.textView1, (String) item.get("text1"));
				helper.setText(R.id.textView2, (String) item.get("text2"));
				helper.setText(R.id.textView3, (String) item.get("text3"));
				// Search rows carry no count, so the textView4 badge is always hidden.
				helper.setVisible(R.id.textView4, false);
			}
		};
		mListView.setAdapter(listAdapter);
	}
}
