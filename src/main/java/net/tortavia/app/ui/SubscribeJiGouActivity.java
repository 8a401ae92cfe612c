/*
 * Shows one organization's profile and lets the user follow or unfollow it. When "isload" is true,
 * onCreate fetches the profile by the "id" extra; otherwise it parses a JSON string from the
 * "jsono" extra. Both paths end in refData, which fills the views, sets the button for the current
 * follow state and swaps the layouts. Load, follow and unfollow requests run on background threads
 * and pass their JSON replies to the handler, which acts according to the REF, JIAFUWU and JBFUWU
 * codes.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeJiGouActivity extends BaseActivity implements OnClickListener {

	/**
	 * Message codes the worker threads put in Message.what for the handler to switch on.
	 */
	static final int REF = 100;
	static final int JIAFUWU = 101;
	static final int JBFUWU = 102;

	TextView textView, textView2, textView3, textView4, textView5, textView6;
	ImageView imageView;
	Button button;
	String id;
	LinearLayout layout, layout2, layout3,layout4;
	AppContext mAppContext;
	BitmapManager bitmapManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe_jigou);
		mAppContext = (AppContext) getApplication();
		Intent intent = getIntent();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		initView();
		// With "isload", the profile comes from the server; otherwise the caller supplies it
		// already in the fs_* key form that refData reads.
		if (intent.getBooleanExtra("isload", false)) {
			id = intent.getStringExtra("id");
			loadData(id);
		} else {

			try {
				JSONObject jsonObject = new JSONObject(intent.getStringExtra("jsono"));
				refData(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private void initView() {
		textView = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);
		textView5 = (TextView) findViewById(R.id.textView5);
		textView6 = (TextView) findViewById(R.id.textView6);
		imageView = (ImageView) findViewById(R.id.imageView1);
		button = (Button) findViewById(R.id.button1);
		layout = (LinearLayout) findViewById(R.id.layot1);
		layout2 = (LinearLayout) findViewById(R.id.layot2);
		layout3 = (LinearLayout) findViewById(R.id.layot3);
		layout4 = (LinearLayout) findViewById(R.id.layot4);
		// Only the first layout is visible until refData calls showLayout, so a failed load leaves
		// the screen in this state.
		layout.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.GONE);
		layout3.setVisibility(View.GONE);
		layout4.setVisibility(View.GONE);
		
	}

	private void showLayout() {
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.VISIBLE);
		layout3.setVisibility(View.VISIBLE);
		layout4.setVisibility(View.VISIBLE);
	}

	private void refData(final JSONObject jsonObject) {
		textView.setText(jsonObject.optString("fs_name", ""));
		System.out.println(jsonObject.toString());
		textView2.setText("");
	
		textView4.setText(jsonObject.optString("fs_note", ""));
		textView6.setText(jsonObject.optString("company", ""));
		bitmapManager.loadBitmap(jsonObject.optString("fs_headpic", ""), imageView);
		// A missing "is_guanzhu" counts as not followed. Each listener holds this object and sends
		// its fs_id.
		if (jsonObject.optInt("is_guanzhu", 0) == 0) {
			button.setText("关注");
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addsubscribe(jsonObject.optString("fs_id"));
				}

			});
		} else {
			button.setText("取消关注");
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					removeSub(jsonObject.optString("fs_id"));
				}

			});
		}

		showLayout();

	}

	private void removeSub(final String id) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Unfollow request parameters. The reply is posted only when it is non-null, so
				// after a failure nothing reaches the handler and the button keeps its label.
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("action", "jigou_fuwu_jb");
				hashMap.put("userid", mAppContext.getLoginUid() + "");
				hashMap.put("jg_id", id);
				hashMap.put("laiyuan", "1");
				String signString = "http://www.portal.example/wap/portal.jsp" + hashMap.get("action")
						+ hashMap.get("userid");
				Util.MD5Lower16(signString);
				try {
					JSONObject jsonObject = mAppContext.getJSONObject(null,
							"http://www.portal.example/wap/portal.jsp", true, hashMap);
					if (jsonObject != null) {
						Message message = new Message();
						message.what = JBFUWU;
						message.obj = jsonObject;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same request as removeSub but with action "jigou_fuwu"; the reply is posted as JIAFUWU.
	 */
	private void addsubscribe(final String jgId) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("action", "jigou_fuwu");
				hashMap.put("userid", mAppContext.getLoginUid() + "");
				hashMap.put("jg_id", jgId);
				hashMap.put("laiyuan", "1");
				String signString = "http://www.portal.example/wap/portal.jsp" + hashMap.get("action")
						+ hashMap.get("userid");
				Util.MD5Lower16(signString);
				try {
					JSONObject jsonObject = mAppContext.getJSONObject(null,
							"http://www.portal.example/wap/portal.jsp", true, hashMap);
					if (jsonObject != null) {
						Message message = new Message();
						message.what = JIAFUWU;
						message.obj = jsonObject;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	private void loadData(final String id) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("action", "showjigou");
				hashMap.put("userid", mAppContext.getLoginUid() + "");
				hashMap.put("fs_id", id);
				String signString = "http://www.portal.example/wap/portal.jsp" + hashMap.get("action")
						+ hashMap.get("userid");
				Util.MD5Lower16(signString);
				try {
					JSONObject jsonObject = mAppContext.getJSONObject(null,
							"http://api.app.example/action/json_201411/jigou.jsp", true, hashMap);
					// Posts REF in every case, with a null obj when the reply is null or the
					// request throws, so the handler can report the failure.
					if (jsonObject != null) {
						Message message = new Message();
						message.what = REF;
						message.obj = jsonObject;
						handler.sendMessage(message);
					} else {
						handler.sendEmptyMessage(REF);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(REF);
				}
			}
		}).start();

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REF:

				JSONObject jsonObject = (JSONObject) msg.obj;

				// The reply is accepted only when its boolean "type" is true. Otherwise the toast
				// shows the reply's "msg" text, or a fixed message when there was no reply.
				if (jsonObject == null || !jsonObject.optBoolean("type")) {
					Util.showToastS(mAppContext, jsonObject == null ? "加载失败" : jsonObject.optString("msg", ""));
					return;
				}
				// Server fields such as "name", "beizhu", "id" and "logo" are copied into the fs_*
				// keys that refData expects, matching the "jsono" path.
				JSONObject info = new JSONObject();
				try {
					info.put("fs_name", jsonObject.optString("name", ""));
					info.put("fs_note", jsonObject.optString("beizhu", ""));
					info.put("is_guanzhu", jsonObject.optInt("is_guanzhu"));
					info.put("fs_id", jsonObject.optString("id", ""));
					info.put("fs_headpic", jsonObject.optString("logo", ""));
					info.put("company", jsonObject.optString("company", ""));
					refData(info);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				break;
			case JIAFUWU:
				final JSONObject msgJson = (JSONObject) msg.obj;

				// After following, the button switches to unfollow; its new listener reads fs_id
				// from this reply object.
				Util.showToastS(mAppContext, msgJson.optString("msg", ""));
				button.setText("取消关注");
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						removeSub(msgJson.optString("fs_id"));
					}

				});

				break;
			case JBFUWU:
				final JSONObject msgJsonResult = (JSONObject) msg.obj;

					// Mirrors JIAFUWU: the button goes back to follow, with a listener reading
					// fs_id from this reply.
					Util.showToastS(mAppContext, msgJsonResult.optString("msg", ""));
					button.setText("关注");
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							addsubscribe(msgJsonResult.optString("fs_id"));
						}

					});
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Only the title view is handled, and tapping it closes the screen.
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		default:
			break;
		}
	}
}
