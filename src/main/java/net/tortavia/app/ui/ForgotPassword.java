/*
 * Resets a password in two steps, each a worker-thread request to login.jsp whose Result returns
 * to the UI thread. Message 1 answers the code request (getverify with opt 2), and message 2
 * answers the reset (setpwd with mobile, code and new password). A successful code request starts
 * a 60-second countdown that locks the code button. A successful reset cancels the countdown and
 * closes the screen. A request that throws leaves obj null, which the handler reports as a
 * connection error.
 */
package net.tortavia.app.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;

/**
 * 找回密码: the code comes from login.jsp getverify (opt=2), the new password is set with setpwd
 * by mobile and code instead of userid and old password. Opened from UserLogin.
 */
public class ForgotPassword extends BaseActivity {

	private AppContext app;
	private EditText et_forgot_id, et_forgot_yzm, et_newpwd;
	private Button btn_forgot_getyzm, forgot_password_btn;
	private TimeCount time;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 获取验证码
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					Util.toastS(ForgotPassword.this, result.getMessage());
					if (result.OK()) {
						// The countdown starts only when the server accepts, so a refused number
						// can be retried at once.
						time.start();
					}
				} else {
					Util.toastS(ForgotPassword.this, R.string.connection_error);
				}
				break;
			case 2:// 重设密码
				// Released on any reply, because onClick locked it before sending the request.
				forgot_password_btn.setClickable(true);
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					Util.toastS(ForgotPassword.this, result.getMessage());
					if (result.OK()) {
						// Cancelled so that no further tick or finish touches the button after the
						// screen closes.
						time.cancel();
						finish();
					}
				} else {
					Util.toastS(ForgotPassword.this, R.string.connection_error);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		app = (AppContext) getApplication();
		et_forgot_id = (EditText) findViewById(R.id.et_forgot_id);
		et_forgot_id.setInputType(InputType.TYPE_CLASS_PHONE);
		et_forgot_yzm = (EditText) findViewById(R.id.et_forgot_yzm);
		et_forgot_yzm.setInputType(InputType.TYPE_CLASS_PHONE);
		et_newpwd = (EditText) findViewById(R.id.et_newpwd);
		btn_forgot_getyzm = (Button) findViewById(R.id.btn_forgot_getyzm);
		forgot_password_btn = (Button) findViewById(R.id.forgot_password_btn);
		// 60 000 ms in all, with a tick every 1 000 ms.
		time = new TimeCount(60 * 1000, 1000);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.btn_forgot_getyzm:
			// Only the phone field is checked here. The button stays clickable until the
			// countdown's first tick.
			if (et_forgot_id.getText().toString().trim().equals("")) {
				Util.toastS(this, "手机号码不能为空");
			} else {
				getyzm(et_forgot_id.getText().toString().trim());
			}
			break;
		case R.id.forgot_password_btn:
			if (checkEdit()) {
				forgot_password_btn.setClickable(false);
				setpwd(et_forgot_id.getText().toString().trim(),
						et_forgot_yzm.getText().toString().trim(),
						et_newpwd.getText().toString().trim());
			}
			break;
		default:
			break;
		}
	}

	public boolean checkEdit() {
		// Fields are checked in the order phone, code, new password, and only the first empty one
		// is toasted. It returns true only when all three have text after trimming.
		boolean check = false;
		if (et_forgot_id.getText().toString().trim().equals("")) {
			Util.toastS(this, "请输入手机号");
		} else if (et_forgot_yzm.getText().toString().trim().equals("")) {
			Util.toastS(this, "请输入验证码");
		} else if (et_newpwd.getText().toString().trim().equals("")) {
			Util.toastS(this, "请输入新密码");
		} else {
			check = true;
		}
		return check;
	}

	/**
	 * 向服务器请求找回密码的验证码
	 */
	public void getyzm(final String mobile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(1);
				HashMap<String, Object> params = new HashMap<String, Object>() {{
					put("action", "getverify");
					put("opt", 2);
					put("mobile", mobile);
				}};
				try {
					msg.obj = app.getResult("http://api.vendor.example/action/json_201411/login.jsp", params, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 用手机号和验证码设置新密码
	 */
	public void setpwd(final String mobile, final String verify, final String newPassword) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(2);
				HashMap<String, Object> params = new HashMap<String, Object>() {{
					put("action", "setpwd");
					put("mobile", mobile);
					put("verify", verify);
					put("newPassword", newPassword);
				}};
				try {
					msg.obj = app.getResult("http://api.vendor.example/action/json_201411/login.jsp", params, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the label and lets the user ask for a new code.
			btn_forgot_getyzm.setText("获取手机验证");
			btn_forgot_getyzm.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Locked on every tick, so no second code can be requested during the countdown.
			btn_forgot_getyzm.setClickable(false);
			// Integer division of the remaining milliseconds, e.g. 45 300 gives "45秒".
			btn_forgot_getyzm.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
