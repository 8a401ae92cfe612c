/*
 * Registers an account by mobile number: the user first requests a verification code, which locks
 * the code button in a 60-second countdown, then submits number, password and code. Both server
 * calls run on new threads and report back through handlers built in init on the main thread:
 * handler gets the code reply as a Result, and mHandler gets a what code from registerThread. The
 * fields mstrRet and userid are written on the worker thread before its message is sent and read
 * by mHandler afterwards. The terms checkbox governs whether the register button is clickable, and
 * checkEdit checks it again before submitting.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.InputType;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class UserRegister extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private  TextView tv_title, register_tv_login;
    private TimeCount time;
    private Button user_register_button;
    private CheckBox cb_register_tiaokuan;
    private EditText et_register_username, et_register_yzm, et_register_password;
    /**
     * Whether the password is currently shown as plain text; flipped only by the eye icon.
     */
    Boolean isvisible = false;
    private ImageView iv_mobilereg_isvisible;
    private TextView tv_register_mobile_tiaokuan;
    private Button user_getmsg_button;
    /**
     * Text that mHandler toasts for what 2 and 3: the server's msg, or a fixed error text when the
     * request failed.
     */
    String mstrRet = "";
    private AppContext app;
    private Handler handler;
	private TextView tv_login;
	/**
	 * Starts as the intent extra "userid" (null when absent) and is replaced by the server's
	 * userid when registration succeeds; mHandler passes it on to PerfectUserInfo.
	 */
	private String userid = "";
	private Handler mHandler = null;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register_mobile);
		userid = getIntent().getStringExtra("userid");
        // initView must run before any code reply arrives, because handler starts the timer that
        // initView creates.
        init();
        initView();
        initData();
    }

    @SuppressLint("NewApi")
	private void init() {
        app = (AppContext) getApplication();
		// Created on the main thread without a Looper argument, so it binds to the main looper and
		// may show toasts and start activities. what 1 means accepted, 2 means status 200 but type
		// false, 3 means a non-200 status or an AppException; values below 1 are ignored.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= 1) {
					switch (msg.what) {
					case 1:
						Intent intent = new Intent(UserRegister.this,PerfectUserInfo.class);
						intent.putExtra("userid", userid);
						startActivity(intent);
						break;
					case 2:
					case 3:
						Toast.makeText(UserRegister.this, mstrRet, Toast.LENGTH_SHORT).show();
						break;
					}
				}

			}
		};

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    // Matches the what that getResult obtains the message with.
                    case 131087: {
                        Result result = (Result)msg.obj;
                        // obj stays null when app.getResult threw, so this also covers network
                        // failures.
                        if (result == null) {
                            Util.toastS(UserRegister.this, "请求错误");
                            break;
                        }
                        Util.toastS(UserRegister.this, result.getMessage());
						// The countdown starts only on an OK result, so after a failure the button
						// stays usable for another try.
						if (result.OK()) {
							time.start();
						}
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
        // Lets blocking work such as getyzm's HTTP call run on the main thread without StrictMode
        // raising an error.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setOnClickListener(this);
        register_tv_login = (TextView) findViewById(R.id.register_tv_login);
        user_register_button = (Button) findViewById(R.id.user_register_button);
        cb_register_tiaokuan = (CheckBox) findViewById(R.id.cb_register_tiaokuan);
        iv_mobilereg_isvisible = (ImageView) findViewById(R.id.iv_mobilereg_isvisible);
        iv_mobilereg_isvisible.setOnClickListener(this);
        tv_register_mobile_tiaokuan = (TextView) findViewById(R.id.tv_register_mobile_tiaokuan);
        tv_register_mobile_tiaokuan.setOnClickListener(this);
        cb_register_tiaokuan.setOnCheckedChangeListener(this);
        register_tv_login.setOnClickListener(this);
        user_register_button.setOnClickListener(this);
        et_register_username = (EditText) findViewById(R.id.et_register_username);
        et_register_yzm = (EditText) findViewById(R.id.et_register_yzm);
        et_register_password = (EditText) findViewById(R.id.et_register_password);
        // 60000 ms in 1000 ms ticks; onTick shows whole seconds by integer division, e.g. 42500 ms
        // left shows 42.
        time = new TimeCount(60000, 1000);
        user_getmsg_button = (Button) findViewById(R.id.user_getmsg_button);
        user_getmsg_button.setOnClickListener(this);
    }

    private void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title:
                finish();
                break;
            case R.id.user_getmsg_button:
                // An empty or all-blank number sends no request.
                if (et_register_username.getText().toString().trim().equals("")) {//输入手机号不能为空
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else {// 获取验证码
                    getResult();
                }
                break;
            case R.id.iv_mobilereg_isvisible:
                if (!isvisible) {
                    // VISIBLE_PASSWORD shows the characters; the eye image is switched to match.
                    et_register_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_mobilereg_isvisible.setBackgroundResource(R.drawable.ico_eye_open);
                    isvisible = true;
                } else {
                    et_register_password.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_mobilereg_isvisible.setBackgroundResource(R.drawable.ico_eye_close);
                    isvisible = false;
                }
                break;
            case R.id.user_register_button:
                /**  注册*/
                register();
                break;
            case R.id.tv_register_mobile_tiaokuan:
                Intent intent = new Intent(this, Clause.class);
                startActivity(intent);
                break;
            case R.id.register_tv_login:
                Intent intent1 = new Intent(this, UserLogin.class);
                startActivity(intent1);
                break;
        }
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Before the box is first toggled, the button keeps the clickability setOnClickListener
        // gave it, which is why checkEdit repeats the terms check.
        if (isChecked) {
            user_register_button.setBackgroundResource(R.drawable.login_selector);
            user_register_button.setClickable(true);
        } else {
            user_register_button.setBackgroundResource(R.color.register_disable_bg);
            user_register_button.setClickable(false);
        }
    }
//--------------------------------------------------------------------------------------------------handler获取手机验证的结果
    public void getResult() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(131087);
                // Builds the form for app.getResult; the number is read here on the worker thread.
                HashMap<String, Object> params = new HashMap<String, Object>() {{
                    put("action", "getverify");
                    put("opt", 1);
                    put("mobile", et_register_username.getText().toString().trim());
                }};
                try {
                    // On any exception obj stays null; the message is sent either way, so the
                    // handler always answers the click.
                    msg.obj = app.getResult("http://api.vendor.example/action/json_201411/login.jsp", params, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }).start();
    }
//------------------------------------------------------------------------------------------------------------------
    /**
     * 向服务器发送获取验证码的通知
     */
    public void getyzm() {
        // Sends the number both in the query string and as a form field, blocking the calling
        // thread; toasts need that thread to be the main one.
        String httpUrl = "http://api.vendor.example/action/json/login.jsp?action=getverify&opt=1&mobile=" + et_register_username.getText().toString().trim();
        HttpPost httpRequest = new HttpPost(httpUrl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", et_register_username.getText().toString().trim()));
        HttpEntity httpentity = null;
        try {
            httpentity = new UrlEncodedFormEntity(params, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpRequest.setEntity(httpentity);
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpclient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Success is judged by the status code alone; the body is read but its content is ignored.
        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
            try {
                EntityUtils.toString(httpResponse.getEntity());
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "请求错误", Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * 发送注册请求,结果通过 handler 通知
	 * @param name
	 * @param password
	 * @param yzm
	 * @param myhandler
	 */
	public void registerThread(final String name,
							   final String password,
							   final String yzm,
							   final Handler myhandler) {
		// Runs on the thread started by register. Status 200 sends what 2 with the server text,
		// raised to 1 when type is true; any other status sends 3.
		try {
			Bundle retb = ApiClient.mobileRegisterUser(app, name, password, yzm);
			Message msg = new Message();
			if (retb.getInt("statusCode") == 200) {
				mstrRet= retb.getString("msg");
				msg.what = 2;
				boolean type = retb.getBoolean("type");
				if (type) {
					msg.what = 1;
					// userid is set before sendMessage below, so mHandler's case 1 sees the new
					// value.
					userid = retb.getString("userid");
				}
			} else {
				msg.what = 3;
				mstrRet = "请求错误";
			}
			myhandler.sendMessage(msg);
		} catch (AppException e1)
		{
			e1.printStackTrace();
			mstrRet = "请求错误";
			// A failed call still sends what 3, so the user always gets a toast.
			myhandler.sendEmptyMessage(3);
		}
	}//--------------------------------------------------------------------------提交注册信息
    public void register() {
        if (checkEdit()) {
            // Field text is read on the main thread and handed to the worker as final copies.
            final String name = et_register_username.getText().toString().trim();
            final String password = et_register_password.getText().toString().trim();
            final String yzm = et_register_yzm.getText().toString().trim();
			new Thread(new Runnable() {
				@Override
				public void run() {
					registerThread(name,password, yzm,mHandler);
				}
			}).start();
        }
    }
//-------------------------------------------------------------------------检查输入
    public boolean checkEdit() {
        // Checks run in order and only the first failure is toasted; e.g. with empty name and
        // empty password only the name message appears.
        boolean result = false;
        if (et_register_username.getText().toString().trim().equals("")) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
        } else if (et_register_password.getText().toString().trim().equals("")) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (et_register_yzm.getText().toString().trim().equals("")) {
            Toast.makeText(this, "验证码有误", Toast.LENGTH_SHORT).show();
        } else if (!cb_register_tiaokuan.isChecked()) {
            Toast.makeText(this, "请阅读并且同意《妙健康服务条款》", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }

        return  result;
    }
//---------------------------------------------------------------------定时器
    class TimeCount extends CountDownTimer {
        /**
         * The first argument is the total time and the second the tick interval, both in
         * milliseconds.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            user_getmsg_button.setText("获取手机验证");
            user_getmsg_button.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick keeps the button unclickable; onFinish restores its label and makes it
            // clickable again.
            user_getmsg_button.setClickable(false);
            user_getmsg_button.setText(millisUntilFinished / 1000 + "秒");
        }

    }

	/**
	 * A clickable span whose click opens UserLogin when event is 3; for any other event it does
	 * nothing.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;
		private int mnEvent = 0;

		MyURLSpan(String url, int event) {
			mUrl = url;
			mnEvent = event;
		}

		@Override
		public void onClick(View widget) {
			if (mnEvent == 3) {
				Intent intent = new Intent(UserRegister.this, UserLogin.class);
				startActivity(intent);

			}
		}
	}

}
