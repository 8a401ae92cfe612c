/*
 * Shows the signed-in user's value history as a list of rows, each with an operation name and a
 * signed amount. onResume starts loadData on a worker thread, which builds request parameters and
 * a cache key and hands the result to the handler as a JSON object. The handler swaps out the rows
 * from the previous response and inflates new ones into linearLayout. The is_init flag is read and
 * written by both the worker thread and the main thread. It decides whether a second load follows
 * the first and whether later resumes load at all.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 价值来源页面
 * 
 *
 */
public class ValueFromActivity extends BaseActivity {
	/**
	 * Serves both as the message code the handler switches on and as the request selector in
	 * loadData; a message with any other code carries no data and is ignored.
	 */
	private static final int LOAD = 1;
	private AppContext appcontext;
	/**
	 * Starts true so the first onResume loads; it is true again after a load only when a cache
	 * file already existed.
	 */
	private boolean is_init = true;
    private ProgressDialog dialog;
    private LinearLayout linearLayout;
    /**
     * Rows inflated for the last successful response, kept so the next response removes exactly
     * these views and leaves the layout's other children alone.
     */
    private ArrayList<LinearLayout> add_view_list;
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD:
				if (msg.obj != null) {
					JSONObject rootObject = (JSONObject) msg.obj;
					// A true "type" means success; otherwise the server's "msg" is shown, or a
					// default text if it is absent.
					if (rootObject.optBoolean("type", false)) {
						JSONArray jsonArray = rootObject.optJSONArray("dateArr");
						if (null == add_view_list) {
							add_view_list = new ArrayList<LinearLayout>();
						}
						//移除部分
						if (add_view_list.size() > 0) {
							for (int i = 0; i < add_view_list.size(); i++) {
								linearLayout.removeView(add_view_list.get(i));
							}
						}
						if (jsonArray != null && jsonArray.length() > 0) {
							add_view_list.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								if (jsonObject != null) {
									LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.care_piety_item, null);
									add_view_list.add(layout);
									TextView tv_describtion = (TextView) layout.findViewById(R.id.tv_describtion);
									TextView tv_get_value = (TextView) layout.findViewById(R.id.tv_get_value);
									tv_describtion.setText(jsonObject.optString("operating_name", ""));
									String prefix = "";
									//日志类型(1获得经验,否则消耗经验)
									if(jsonObject.optInt("in_or_de", -1) == 1) {
										prefix = "+";
									} else {
										prefix = "-";
									}
									tv_get_value.setText(prefix + jsonObject.optString("operating_value", ""));
									// Appending at the current child count keeps the rows in array
									// order after any children already in the layout.
									linearLayout.addView(layout, linearLayout.getChildCount());
								}
							}
						}
						// When the cache existed, this first pass showed that data; clearing the
						// flag and loading again brings a second response whose rows replace
						// these, and the cleared flag stops a third load.
						if(is_init) {
							is_init = false;
							loadData(LOAD);
						}
					} else {
						Toast.makeText(appcontext, rootObject.optString("msg", "未知错误"), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(appcontext, "获取数据失败", Toast.LENGTH_SHORT)
							.show();
				}
				// Runs on both success and failure, so the spinner shown in onResume is closed
				// either way.
				dialog.dismiss();
				break;
			default:
				break;
			}

		}
	};
	private void loadData(final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Message msg = handler.obtainMessage(what);
				HashMap<String, Object>param = new HashMap<String, Object>();
				switch (what) {
				case LOAD:
					// Same fields as the cache key below, so the key changes only with the
					// logged-in user id.
					param.put("action", "getSystemExperience");
					param.put("userid", appcontext.getLoginUid());
					param.put("operating_type", 2);
					break;
				}
				try {
					if(what == LOAD) {
						String login_url = "http://service.example/action/json_201411/guanai.jsp";
						// The key is the URL, action name, user id and operating type joined and
						// then hashed with MD5Lower16, giving each user a separate cache entry.
						String cache_name = login_url + "getSystemExperience" + appcontext.getLoginUid() +  "2";
						cache_name = Util.MD5Lower16(cache_name);
						//缓存类型,false信息已经存在或者正在获取中,true需要获取网络信息
						if(is_init) {
							//判断是否已经获取到了json数据
							if(appcontext.isExistDatafile(cache_name)) {//当前缓存存在
								msg.obj = appcontext.getJSONObject(cache_name, login_url, param);
								is_init = true;
							} else {//当前缓存不存在
								msg.obj = appcontext.getJSONObject(cache_name, login_url, param);
								is_init = false;
							}
						} else {
							msg.obj = appcontext.getJSONObject(cache_name, login_url, param);
							is_init = false;
						}
					}
				} catch (Exception e) {
					// On an exception msg.obj stays null, and the handler shows the failure toast.
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_value_from);
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("加载中...");
		appcontext = (AppContext) getApplicationContext();
		linearLayout = (LinearLayout)findViewById(R.id.ll_detail_values);
	}
	
	public void back(View view) {
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Once is_init is false, coming back to this screen does not reload.
		if(is_init) {
			dialog.show();
			loadData(LOAD);
		}
	}
}
