/*
 * Shows a user's guanaizhi value with a list of change rows and a sign-in button, loading both
 * over the network on worker threads. loadData builds the request for the chosen action, runs it
 * off the UI thread and posts exactly one message to handler, which updates the views on the main
 * thread. The is_init flag links onResume, loadData and handler. An initial VALUE load made when a
 * data file already exists for its key comes back with arg1 1, and the handler then issues a
 * second VALUE load, which returns arg1 2 and ends automatic loading. A successful sign-in
 * disables the button and reloads the value.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class CarePiety extends BaseActivity {
	/**
	 * These codes serve both as handler's msg.what and as loadData's action selector: 1 posts a
	 * sign-in and 2 fetches the value and its rows.
	 */
	private static final int SIGNIN = 1;
	private static final int VALUE = 2;
	private AppContext appcontext;
	private TextView signin;
	private TextView value;
	private ProgressDialog dialog;
	private LinearLayout linearLayout;
	/**
	 * Stays true until a VALUE reply with arg1 2 arrives or the follow-up load starts. onResume
	 * only loads while it is true, so returning to the screen later does not refetch.
	 */
	private boolean is_init=true;
	/**
	 * Holds the rows inflated for the last reply, so the next reply can remove them from
	 * linearLayout before adding its own.
	 */
	private ArrayList<LinearLayout> add_view_list;
	/**
	 * Created during construction on the main thread, so its messages are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SIGNIN:
				// msg.obj keeps its null default when the network call threw, so null means the
				// request itself failed rather than the server reporting an error.
				if (msg.obj != null) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						signin.setEnabled(false);
						signin.setText("已签到");
						// Reloads the value and rows so they reflect the sign-in.
						loadData(VALUE);
					} else {
						Toast.makeText(appcontext,
								jsonObject.optString("msg", "未知错误"),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(appcontext, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case VALUE:
				// arg1 2 marks a reply that needs no follow-up load, so automatic loading stops
				// here.
				if (msg.arg1 == 2) {
					is_init = false;
				}
				if (msg.obj != null) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					if (jsonObject.optBoolean("type", false)) {
						int is_qiandao = jsonObject.optInt("is_qiandao", 0);
						// The button is also disabled when the server reports is_qiandao 1, so its
						// state matches even if the user never tapped it on this screen.
						if(is_qiandao==1){
							signin.setEnabled(false);
							signin.setText("已签到");
						}
						value.setText(jsonObject.optString("guanaizhi", "0"));
						JSONArray array=jsonObject.optJSONArray("dateArr");
						if(add_view_list==null){
							add_view_list=new ArrayList<LinearLayout>();
						}
						// Old rows leave the layout on every successful reply, even when the new
						// dateArr is empty.
						if(add_view_list.size()>0){
							for(int i=0;i<add_view_list.size();i++){
								linearLayout.removeView(add_view_list.get(i));
							}
						}
						if(array!=null&&array.length()>0){
							add_view_list.clear();
							for(int i=0;i<array.length();i++){
								JSONObject obj=array.optJSONObject(i);
								if(obj!=null){
									// Inflated without a parent, because the row is attached by
									// hand below.
									LinearLayout layout=(LinearLayout) getLayoutInflater().inflate(R.layout.care_piety_item, null);
									add_view_list.add(layout);
									TextView describtion=(TextView) layout.findViewById(R.id.tv_describtion);
									TextView getvalue=(TextView) layout.findViewById(R.id.tv_get_value);
									describtion.setText(obj.optString("operating_name", ""));
									String add="-";
									// An in_or_de of 1 gives a plus sign, and any other or missing
									// value (-1) gives minus. For example, in_or_de 1 with
									// operating_value 5 shows +5, and in_or_de 0 shows -5.
									if(obj.optInt("in_or_de", -1)==1){
										add="+";
									}
									getvalue.setText(add+obj.optString("operating_value", ""));
									// Inserting at getChildCount()-1 places each row before the
									// layout's last child, so that child stays at the bottom and
									// the rows keep array order.
									linearLayout.addView(layout, linearLayout.getChildCount()-1);
								}
							}
						}
						// After a successful arg1 1 reply, a second VALUE load starts with is_init
						// already false, so it comes back with arg1 2. If the first reply failed,
						// is_init stays true and the next onResume tries again.
						if(is_init&&msg.arg1==1){
							is_init=false;
							loadData(VALUE);
						}
					} else {
						Toast.makeText(appcontext,
								jsonObject.optString("msg", "未知错误"),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(appcontext, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				// Runs after every VALUE reply, including the follow-up load and the reload after
				// sign-in.
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.care_piety);
		initView();
	};

	protected void onResume() {
		super.onResume();
		// Only the first visit, or a visit after a failed first load, shows the spinner and loads.
		if (is_init) {
			dialog.show();
			loadData(VALUE);
		}
	};

	private void initView() {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("加载中...");
		appcontext = (AppContext) getApplicationContext();
		signin = (TextView) findViewById(R.id.tv_signin);
		value = (TextView) findViewById(R.id.tv_value);
		linearLayout = (LinearLayout) findViewById(R.id.ll_value);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.piety_ib_back:
			finish();
			break;
		case R.id.tv_signin:
			loadData(SIGNIN);
			break;
		case R.id.tv_know: {
			Intent intent = new Intent(this, ValueFromActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	private void loadData(final int what) {
		// Captured on the calling main thread, so the worker decides arg1 from the value at call
		// time even if the handler changes is_init meanwhile.
		final boolean init = is_init;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(what);
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				switch (what) {
				case SIGNIN: {
					hashMap.put("action", "setQiandaoAdd");
					hashMap.put("userid", appcontext.getLoginUid());
					break;
				}
				case VALUE: {
					hashMap.put("action", "getUserExperience");
					hashMap.put("userid", appcontext.getLoginUid());
					hashMap.put("operating_type", 2);
					break;
				}
				default:
					break;
				}
				try {
					if (what == VALUE) {
						// The cache key joins the endpoint, action, login uid and operating_type
						// 2, then passes through Util.MD5Lower16, so each user gets a separate
						// key.
						String key = "http://app.example/action/json_201411/guanai.jsp"
								+ "getUserExperience"
								+ appcontext.getLoginUid() + "2";
						key=Util.MD5Lower16(key);
						// All three branches make the same getJSONObject call and differ only in
						// arg1. It is 1 for an initial load whose key already has a data file, and
						// 2 otherwise.
						if(init){
							if(appcontext.isExistDatafile(key)){
								msg.obj = appcontext.getJSONObject(key,
										"http://app.example/action/json_201411/guanai.jsp", hashMap);
								msg.arg1=1;
							}else{
								msg.obj = appcontext.getJSONObject(key,
										"http://app.example/action/json_201411/guanai.jsp", hashMap);
								msg.arg1=2;
							}
						}else{
							msg.obj = appcontext.getJSONObject(key,
									"http://app.example/action/json_201411/guanai.jsp", hashMap);
							msg.arg1=2;
						}
					} else {
						// Sign-in is posted with postJSONObject and leaves arg1 unset.
						msg.obj = appcontext.postJSONObject(
								"http://app.example/action/json_201411/guanai.jsp", hashMap, null);
					}
				} catch (Exception e) {
					// The message is still sent after a failure, carrying a null obj, so the
					// handler can show its failure toast.
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
}
