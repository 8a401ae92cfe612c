/*
 * Edits the note of one group, which is described by the JSON in the "ster" intent extra, and
 * saves it to a server. onClick stores the trimmed text in the note field in URL-encoded form, and
 * a worker thread sends it. The handler runs on the main thread and decodes the same field to
 * return the plain text as the activity result. The note field is therefore state shared by submit
 * and the handler, and it must be set before the thread starts.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改圈子备注
 */
public class SterNote extends BaseActivity{

	private AppContext app;

	private TextView tvSubmit;
	private EditText etNote;
	/**
	 * Holds the URL-encoded note from submit until the handler's reply.
	 */
	private String note;
	private ProgressBar progressBar;
	private JSONObject json;
	/**
	 * Receives the worker's Result on the main thread, or null when the request threw; the button
	 * and spinner are restored in every branch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131079:
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					if (result.OK()) {
						try {
							// Reverses the encoding done in onClick; for example, "a b" is sent as
							// "a+b" and returned as "a b".
							String decodeNote = URLDecoder.decode(note, "utf-8");
							Intent data = new Intent();
							data.putExtra("note", decodeNote);
							setResult(RESULT_OK, data);
							finish();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// The server's message is shown whether or not the save succeeded.
					Util.showToastS(SterNote.this, result.getMessage());
				} else {
					Util.showToastS(SterNote.this, R.string.unknow_error);
				}
				tvSubmit.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		try {
			json = new JSONObject(getIntent().getStringExtra("ster"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.ster_note);
		tvSubmit = (TextView) findViewById(R.id.ster_tv_submit);
		etNote = (EditText) findViewById(R.id.ster_et_note);
		progressBar = (ProgressBar) findViewById(R.id.ster_progress);
		// The field starts with the group's current "fs_note".
		etNote.setText(json.optString("fs_note"));
	}
	
	public void onClick(View v){
		switch (v.getId()){
		case R.id.ster_ib_back:
			finish();
			break;
		case R.id.ster_tv_submit:
			note = etNote.getText().toString().trim();
			try {
				// Encoding runs on the main thread before the worker starts, so the request and
				// the handler both read the encoded value.
				note = URLEncoder.encode(note, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			new Thread(new Runnable() {
				public void run() {
					Message msg = handler.obtainMessage(131079);
					HashMap<String, Object> params = new HashMap<String, Object>(){{
						put("action", "setFriendsterNote");
						put("userid", app.getLoginUid());
						put("fs_id", json.optInt("fs_id"));
						put("fs_note", note);
					}};
					try {
						// Any exception leaves msg.obj null, which the handler reports as an
						// unknown error.
						msg.obj = app.getResult("http://api.example/action/json_201411/guanai_quanzi.jsp", params, "errorCode");
					} catch (AppException e) {
						e.printStackTrace();
					} catch (Exception e){
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			// Hiding the submit button until the reply arrives blocks a second submission while
			// one is in flight.
			tvSubmit.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
