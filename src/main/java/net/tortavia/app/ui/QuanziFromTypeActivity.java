/*
 * Lists the circles that match a type and search key taken from the launching Intent, and opens
 * QuanZi for the row tapped. onStart calls loadData while no result is held. The worker thread
 * fetches JSON through AppContext's cached loader and posts it to mHandler as message 131073.
 * There a true "type" field fills the list from "recomArr", and anything else shows an error
 * toast.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.QuanziSearchAdapter;

import org.json.JSONObject;

public class QuanziFromTypeActivity extends BaseActivity {
	private AppContext mApp;
	private ListView mListView;
	private QuanziSearchAdapter mAdapter;
	private JSONObject mJson;
	/**
	 * Stays -1 when the Intent gives no type.
	 */
	private int mType = -1;
	private String mSearchKey = "";
	private String mTitle = "";
	private TextView mTvTitle;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 131073:
				if (msg.obj != null) {
					mJson = (JSONObject) msg.obj;
					// The default is false, so a reply without "type" counts as an error and shows
					// its "msg" or a generic text.
					if (mJson.optBoolean("type", false)) {
						mAdapter = new QuanziSearchAdapter(QuanziFromTypeActivity.this, mJson.optJSONArray("recomArr"), mApp, 3);
						mListView.setAdapter(mAdapter);
					} else {
						Util.showToastS(QuanziFromTypeActivity.this, mJson.optString("msg", getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(QuanziFromTypeActivity.this, R.string.load_failed);
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quanzi_from_type_activity);
		mApp = ((AppContext) getApplicationContext());
		
		Intent intent = getIntent();
		if (intent != null) {
			mType = intent.getIntExtra("type", -1);
			mTitle = intent.getStringExtra("title");
			try {
				// The key is URL-encoded once here, and that encoded form goes into both the
				// request and the cache key.
				mSearchKey = URLEncoder.encode(intent.getStringExtra("search_key"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		initView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Fetches only on the first start or after a load that returned nothing, so an already
		// loaded list is kept when the user returns.
		if (mJson == null)
			loadData(true, 131073);
	}
	
	private void initView() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		if (mTitle != null && !mTitle.equals("")) {
			mTvTitle.setText(mTitle);
		} else {
			mTvTitle.setText("圈子");
		}
		
		mListView = (ListView) findViewById(R.id.lv_quanzi_from_type);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(QuanziFromTypeActivity.this, QuanZi.class);
				// The row id the adapter reports becomes the fsid that QuanZi uses to pick its
				// circle.
				intent.putExtra("fsid", (int)id);
				startActivity(intent);
			}
		});
	}
	
	public void back(View view) {
		finish();
	}
	
	private void loadData(final boolean isRefresh, final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(action);
				final HashMap<String, Object> params = new HashMap<String, Object>() {{
					put("action", "getFriendSterSearch");
					put("userid", mApp.getLoginUid());
					put("type", mType);
					put("search_key", mSearchKey);
				}};
				// The cache key joins the action, user id, type and encoded key; for example,
				// getFriendSterSearch, 12, 3 and abc give getFriendSterSearch123abc, which
				// MD5Lower16 then hashes.
				String key = "" + params.get("action") + mApp.getLoginUid() + mType + mSearchKey;
				try {
					Util.d("json", key);
					msg.obj = mApp.getJSONObject(Util.MD5Lower16(key), "http://app.example/action/json_201411/guanai_quanzi.jsp", isRefresh, params);
					Util.d("json", msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after an exception, with obj left null, so the handler shows the
				// load-failed toast.
				mHandler.sendMessage(msg);
			}
		}).start();
	}
}
