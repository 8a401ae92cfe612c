/*
 * Collects an account, password and relation for a new family member, checks that none is empty
 * and submits them on a worker thread. The result comes back to the UI thread through a Handler.
 * onClick validates the fields, shows the progress dialog and calls putData. putData sends one
 * message whose obj is the server Result, or null if the request threw. handleMessage shows a
 * toast, dismisses the dialog and returns RESULT_OK only for an OK result. Title, skip and back
 * all return RESULT_CANCELED; skip first opens the invite screen with the same fsid.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

/**
 * 添加家庭成员
 */
public class AddFamilyMember extends BaseActivity {
	
	private AppContext app;
	private EditText etAccount, etPsw, etRelation;
	private Handler handler;
	private int fsid;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_family_member);
		app = (AppContext) getApplication();
		etAccount = (EditText) findViewById(R.id.add_member_et_account);
		etPsw = (EditText) findViewById(R.id.add_member_et_psw);
		etRelation = (EditText) findViewById(R.id.add_member_et_relation);
		// Defaults to 0 when the caller passes no "fsid" extra; the value is sent as fs_id and
		// handed on by the skip button.
		fsid = getIntent().getIntExtra("fsid", 0);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		
		// Built in onCreate on the main thread, so messages sent from the worker thread in putData
		// are handled on the UI thread, where toasts and finish may run.
		handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131088:
					// obj stays null when getResult threw in putData, and that case is reported as
					// the generic submit failure.
					if (msg.obj != null) {
						Result result = (Result) msg.obj;
						Util.toastS(AddFamilyMember.this, result.getMessage());
						// A non-OK result keeps the screen open with the server message shown, so
						// the user can correct the input and submit again.
						if (result.OK()) {
							setResult(RESULT_OK);
							finish();
						}
					} else {
						Util.toastS(AddFamilyMember.this, R.string.submit_failed);
					}
					progressDialog.dismiss();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * 提交添加
	 * @param account
	 * @param psw
	 */
	private void putData(final String account, final String psw, final String relation) {
		new Thread() {
			public void run() {
				// The message is obtained before the request, so it is still sent when the request
				// throws and the handler reaches the dismiss call.
				Message msg = handler.obtainMessage(131088);
				HashMap<String, Object> params = new HashMap<String, Object>() {{
					put("action", "friendSterUserFamilyAdd");
					put("userid", app.getLoginUid());
					put("fs_id", fsid);
					put("username", account);
					put("password", psw);
					put("guanxi", relation);
				}};
				try {
					msg.obj = app.getResult("http://app.example/action/json_201411/friendster.jsp", params, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.tv_submit:
			try {
				// Each value is trimmed and URL-encoded with UTF-8 before the checks and is sent
				// in encoded form; whitespace-only input trims to empty and is rejected below.
				String account = URLEncoder.encode(etAccount.getText().toString().trim(), "utf-8");
				String psw = URLEncoder.encode(etPsw.getText().toString().trim(), "utf-8");
				String relation = URLEncoder.encode(etRelation.getText().toString().trim(), "utf-8");
				if (StringUtils.isEmpty(account)) {
					Util.toastS(this, "请填写帐号");
					return;
				}
				if (StringUtils.isEmpty(psw)) {
					Util.toastS(this, "要输入密码哦");
					return;
				}
				if (StringUtils.isEmpty(relation)) {
					Util.toastS(this, "关系也要填哦");
					return;
				}
				progressDialog.show();
				putData(account, psw, relation);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		// A checked box shows the password as plain text, and an unchecked box masks it again.
		case R.id.add_member_cb_psw:
			if (((CheckBox) v).isChecked()) {
				etPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				etPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			etPsw.postInvalidate();
			break;
		case R.id.tv_skip:
			Intent intent = new Intent(this, InviteFriend.class);
			intent.putExtra("friendsterId", fsid);
			startActivity(intent);
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
