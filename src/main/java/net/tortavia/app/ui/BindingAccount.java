/*
 * Binds a phone number to the logged-in account: the user asks the server for a verification code
 * for a number, then submits the number and code together. getyzm runs the code request on a plain
 * thread and reports through mHandler, which starts the 60-second TimeCount that locks the request
 * button. UploadProfileAsyncTask sends the binding and, on success, saves the mobile into the
 * stored login info and returns RESULT_OK. The skip link instead logs in through LoginAsyncTask
 * with the name, password and device ID. initData must run before any code request so that
 * mHandler exists.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.User;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class BindingAccount extends BaseActivity {
	LinearLayout ll_binding_jump;
	Intent intent;
	User user;
	String userid,mobile;
	/**
	 * Intent extra that sets the visibility of ll_binding_jump: "isjump" hides it, "jump" shows
	 * it, and any other value leaves the layout's default.
	 */
	String isjump;
	String name;
	String password;
	private EditText et_binding_id,et_binding_yzm;
	private Button btn_binding_getyzm;
	private TimeCount time;
	private TextView btnSkip;
	/**
	 * Device ID from TelephonyManager, sent as the third login argument when the user skips
	 * binding.
	 */
	private String mStrDeviceID = "";
	Boolean type;
	Handler mHandler;
	private AppContext app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_account);
		app = (AppContext) getApplication();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
		mStrDeviceID = tm.getDeviceId();
		user=app.getLoginInfo();
		Intent intent=getIntent();
		userid=intent.getStringExtra("userid");
		mobile=intent.getStringExtra("mobile");
		isjump=intent.getStringExtra("isjump");

		name = intent.getStringExtra("name");
		password = intent.getStringExtra("password");
		ll_binding_jump=(LinearLayout)findViewById(R.id.ll_binding_jump);

		// The starting intent must carry the isjump extra, because equals is called on it
		// directly.
		if(isjump.equals("isjump")){
			ll_binding_jump.setVisibility(View.GONE);
		}else if(isjump.equals("jump")){
			ll_binding_jump.setVisibility(View.VISIBLE);
		}

		// Lifts all StrictMode thread checks on API levels above Gingerbread, so network or disk
		// work on the main thread is not reported.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		}
		et_binding_id=(EditText)findViewById(R.id.et_binding_id);
		et_binding_id.setInputType(InputType.TYPE_CLASS_PHONE);
		if(mobile!=""){
			et_binding_id.setText(mobile);
		}

		et_binding_yzm=(EditText)findViewById(R.id.et_binding_yzm);
		et_binding_yzm.setInputType(InputType.TYPE_CLASS_PHONE);
		btn_binding_getyzm=(Button)findViewById(R.id.btn_binding_getyzm);
		// Sixty-second countdown with one-second ticks; it starts only after the server confirms
		// that a code was sent.
		time = new TimeCount(60 * 1000,1000);

		btnSkip = (TextView) this.findViewById(R.id.tvSkip);
		btnSkip.setClickable(true);
		btnSkip.setFocusable(true);
		btnSkip.setOnClickListener(new ClickEvent());

		initData(); 
	}
	/**
	 * Requests a code on a new thread and posts the outcome to handler: what 0 with the JSONString
	 * on success, -2 with a text when the server answers type false or sends no type field, and -1
	 * with the exception when the call throws. The cache key embeds the number and the same opt
	 * value 3 that is sent as a parameter, and isRefresh is always true.
	 */
	public void getyzm(final String mobile,final Handler handler){
		final boolean isRefresh=true;	
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {                            

					HashMap<String, Object> cansu = new HashMap<String, Object>() {
						{
							put("action", "getverify");
							put("opt",3);
							put("mobile", mobile);
						}
					};
					String key="JSONArray_getverify_"+mobile+"_3";
					JSONString favoriteList = ((AppContext)getApplication()).getJSONArray(0, key,
							"http://jk.app.example/action/json_201411/login.jsp", isRefresh, cansu);
					JSONObject jo=favoriteList.getObject();
					if (jo!=null&&jo.has("type")){//json不为空
						if(jo.getBoolean("type")){
							msg.what=0;	
							msg.obj = favoriteList;	
						}else{
							msg.what=-2;
							msg.obj = AjaxXml.getString(jo.getString("msg"));
						}

					} else {//解析错误
						msg.what=-2;
						msg.obj = "请求错误";
					}

				} catch (Exception e) {
					e.printStackTrace();
					msg.what=-1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * The title cancels with RESULT_CANCELED, the code button requests a code for the trimmed
	 * number unless it is empty, and the submit button starts the binding upload with the current
	 * login user.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_binding_getyzm:
			if(et_binding_id.getText().toString().trim().equals("")){
				Toast.makeText(BindingAccount.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			}else{//手机号码不为空
				getyzm(et_binding_id.getText().toString().trim(),mHandler);
			}

			break;
		case R.id.btn_binging_success://输入手机号及验证码后提交绑定
			new UploadProfileAsyncTask().execute(user);
			break;
		default:

			break;
		}
	}


	/**
	 * Built on the main thread so that messages from getyzm's worker run here. Only what 0 starts
	 * the countdown, so a failed request leaves the button usable.
	 */
	private void initData() {	
		this.mHandler = new Handler(){
			public void handleMessage(Message msg) {  
				if(msg.what == 0){
					//请求成功
					Toast.makeText(BindingAccount.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
					time.start();
				}
				if(msg.what == -1){
					//请求异常
					Toast.makeText(BindingAccount.this, "发现异常", Toast.LENGTH_SHORT).show();
				}
				if(msg.what == -2){
					//其它错误
					Toast.makeText(BindingAccount.this, (String)msg.obj, Toast.LENGTH_SHORT).show();	
				}		
			};
		};
	}

	/**
	 * Returns true only when both fields are non-empty after trimming; otherwise it toasts about
	 * the first empty field, checking the number first.
	 */
	public boolean checkEdit() {
		boolean check = false;
		if (et_binding_id.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (et_binding_yzm.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else {
			check = true;
		}
		return check;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
			onKeyDown = true;
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}

	/**
	 * The argument order name, password, device ID matches voids[0], voids[1] and voids[2] in
	 * LoginAsyncTask.doInBackground.
	 */
	private void startUserLoginActivity() {
		new LoginAsyncTask().execute(name, password, mStrDeviceID);
	}

	class ClickEvent implements View.OnClickListener {

		public void onClick(View v) {
			if (v == btnSkip) {
				startUserLoginActivity();
			}
		}
	}

	/**
	 * Its own user field holds the login response, separate from the activity's user. On success
	 * it stores the entered name and password on that response and saves it as the login info.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Integer, Result> {

		ProgressDialog progressDialog;
		User user;

		@Override
		protected void onPostExecute(Result result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Util.toastS(BindingAccount.this, result.getMessage());
			if (result.OK()) {
				user.setAccount(name);
				user.setPwd(password);
				app.saveLoginInfo(user);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(BindingAccount.this, null,
					"正在加载中", true, true, new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Result doInBackground(String... voids) {
			Result result = new Result();
			try {
				user = ApiClient.login(app, voids[0], voids[1], voids[2], null);
				result = user.getValidate();
			} catch (AppException e) {
				e.printStackTrace();
				// A failed call becomes code -1 with a generic message, so onPostExecute still has
				// a message to toast.
				result.setCode(-1);
				result.setMessage("发现异常");
			}
			return result;
		}
	}

	/**
	 * During the wait each tick disables the code button and shows the whole seconds left, so
	 * 45300 ms shows 45. onFinish restores the label and makes the button clickable again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			btn_binding_getyzm.setText("获取手机验证");
			btn_binding_getyzm.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			btn_binding_getyzm.setClickable(false);
			btn_binding_getyzm.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	/**
	 * Sends the passed User, the activity user's uid, and the trimmed number and code read from
	 * the fields when the task runs.
	 */
	public class UploadProfileAsyncTask extends AsyncTask<User, Integer, Result> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(BindingAccount.this,
					null, "提交中", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
			progressDialog.setCanceledOnTouchOutside(false);
		}


		@Override
		protected Result doInBackground(User... params) {
			Result result = new Result();
			try {
				result = ApiClient.bindingMobile(app, params[0],user.getUid(),et_binding_id.getText().toString().trim(),et_binding_yzm.getText().toString().trim());
			} catch (AppException e) {
				e.printStackTrace();
				result.setCode(-1);
				result.setMessage("发现异常");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Util.toastS(BindingAccount.this, result.getMessage());
			// On success the untrimmed field text becomes the user's mobile and is saved, the
			// countdown is cancelled before the activity finishes, and RESULT_OK tells the caller
			// that the binding happened.
			if (result.OK()) {
				user.setMobile(et_binding_id.getText().toString());
				app.saveLoginInfo(user);
				setResult(RESULT_OK);
				time.cancel();
				finish();
			}
			super.onPostExecute(result);
		}
	}


}
