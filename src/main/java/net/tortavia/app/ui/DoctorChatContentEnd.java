/*
 * Lets the user rate a question, given by the problem_id intent extra, with zero to five stars and
 * an optional comment, then submits the rating. onCreate runs init, initview and initData in that
 * order, so the views and mHandler exist before any click can reach SendMsg. SendMsg sends the
 * request on a new thread and reports back through mHandler. On the main thread, mHandler
 * dismisses the loading dialog and then either finishes with RESULT_OK or shows a toast.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorChatContentEnd extends BaseActivity implements
		View.OnClickListener {

	public static final String TAG = "DoctorChatContentEnd";

	private AppContext app;
	int problem_id;// 传过来的问题ID
	private Intent intent;
	private EditText edit_content;
	private TextView tv_title;
	private Button btn_ok;

	private ImageView[] iv_xings;

	private LoadingDialog loading;

	private Handler mHandler = null;

	private String content;

	private String[] items;

	private boolean isShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctorchat_content_end);

		init();
		initview();
		initData();
	}

	public void initview() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(UIHelper.finish(this));

		btn_ok = (Button) findViewById(R.id.btn_ok);
		edit_content = (EditText) findViewById(R.id.edit_content);
		iv_xings = new ImageView[] {
				(ImageView) findViewById(R.id.iv_xing1),
				(ImageView) findViewById(R.id.iv_xing2),
				(ImageView) findViewById(R.id.iv_xing3),
				(ImageView) findViewById(R.id.iv_xing4),
				(ImageView) findViewById(R.id.iv_xing5) };

		btn_ok.setOnClickListener(this);
		iv_xings[0].setOnClickListener(this);
		iv_xings[1].setOnClickListener(this);
		iv_xings[2].setOnClickListener(this);
		iv_xings[3].setOnClickListener(this);
		iv_xings[4].setOnClickListener(this);

	}

	public void init() {
		app = (AppContext) getApplication();
		intent = getIntent();
		// 这里的问题id是这个
		problem_id = getIntent().getIntExtra("problem_id", 0);
	}

	/* 以下为回调重写方法 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_xing1:
			changestarBackground(1);
			break;
		case R.id.iv_xing2:
			changestarBackground(2);
			break;
		case R.id.iv_xing3:
			changestarBackground(3);
			break;
		case R.id.iv_xing4:
			changestarBackground(4);
			break;
		case R.id.iv_xing5:
			changestarBackground(5);
			break;
		// 确定的按钮
		case R.id.btn_ok:
			// An empty comment is sent as an empty string; any other text gets the
			// questioner-comment prefix.
			String pinglun = edit_content.getText().toString();
			if (!pinglun.equals("")) {
				pinglun = "提问者评论：" + pinglun;
			}
			SendMsg(pinglun);
			break;
		}
	}

	/**
	 * Current rating, kept within 0..5; it starts at 3 and is sent as is when the user never
	 * touches the stars.
	 */
	public int star = 3;

	/**
	 * Tapping above the current rating fills the stars up to the tapped one; tapping at or below
	 * it empties the tapped star and all above it, leaving position-1. Example: with star 3,
	 * tapping 5 fills stars 4 and 5 and sets 5; tapping 2 then empties stars 2 to 5 and sets 1.
	 */
	public void changestarBackground(int position) {
		if (star < position) {
			for (int i = star + 1; i <= position; ++i) {
				iv_xings[i - 1].setImageResource(R.drawable.dc_xing1);
			}
			star = position;
		} else {
			for (int i = position; i <= star; ++i) {
				iv_xings[i - 1].setImageResource(R.drawable.dc_xing2);
			}
			star = position - 1;
		}
	}

	private void initData() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (loading != null)
					loading.dismiss();
				// Success is signalled with what 0; -1 carries an AppException and -2 a message
				// string.
				if (msg.what >= 0) {
					setResult(RESULT_OK, new Intent());
					finish();
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(DoctorChatContentEnd.this);
				} else if (msg.what == -2) {
					Toast.makeText(DoctorChatContentEnd.this, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 提交评价
	 */
	public void SendMsg(final String sendmessage) {
		loading = new LoadingDialog(this);
		loading.setLoadText("正在提交");
		loading.show();

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The comment is URL-encoded before it goes into the parameter map, and star
					// is read when the map is built on this worker thread.
					String sendmessageUTF8 = URLEncoder.encode(sendmessage,
							"UTF-8");
					final boolean isRefresh = true;
					@SuppressWarnings("serial")
					HashMap<String, Object> cansu = new HashMap<String, Object>() {
						{
							put("action", "createProblemAssess");
							put("userid", app.getLoginUid());
							put("problem_id", problem_id);
							put("star", star);
							put("text", sendmessageUTF8);
						}
					};
					// The key combines user id and problem id; for example, user 7 and problem 42
					// give JSON_CHUNYU_createProblemAssess_7_42.
					String key = "JSON_CHUNYU_createProblemAssess_"
							+ app.getLoginUid() + "_" + problem_id;
					String url = "http://api.example/action/json/chunyu.jsp";

					JSONString favoriteList = app.getJSONArray(0, key, url,
							isRefresh, cansu);

					JSONObject jo = favoriteList.getArrry().getJSONObject(0);
					System.out.println("favoriteList>>>" + favoriteList.getfanhui());

					// The submit counts as done only when the first array element has a true type
					// field; otherwise its msg, or an empty string, is shown.
					if (jo.has("type") && jo.getBoolean("type")) {
						msg.what = 0;
					} else {
						msg.what = -2;
						msg.obj = "";
						if (jo.has("msg"))
							msg.obj = jo.get("msg");
					}

				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
					e.printStackTrace();
				} catch (JSONException e) {
					msg.what = -2;
					msg.obj = "JSON error";
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					msg.what = -2;
					msg.obj = "Encoding error";
					e.printStackTrace();
				}
				// Each caught error path also ends here, so the handler still dismisses the
				// loading dialog and shows the error.
				mHandler.sendMessage(msg);
			}
		}.start();
	}
}
