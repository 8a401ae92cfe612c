/*
 * Runs the login screen: it reads an account and password, checks their lengths locally, then logs
 * in on a background task with the device ID. On success it saves the user through the application
 * object, opens MainActivity and closes itself. onCreate calls init, initView and initData in that
 * order; clicks are dispatched by view id to start a login, toggle password visibility, or open
 * the registration and forgot-password screens. isInputStatusOK fills account and psw.
 * LoginAsyncTask later reads these fields, so the credentials saved after login are the ones
 * checked when the task started.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.User;

public class UserLogin extends Activity {

    public static final String TAG = "UserLogin";

    private EditText editAccount, editPsw;
    private ImageView ivEye;
    private String account, psw;
    private AppContext app;
    private TextView tvRegister;
    private TextView tvForgotpwd;
    private String mStrDeviceID = "";
    private boolean  isvisible = false;

    /**
     * Sets the focused field's underline to opaque white and the unfocused one back to the other
     * colour; views other than the two edit fields are ignored.
     */
    final View.OnFocusChangeListener focusChangeListener= new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == editAccount) {
                findViewById(R.id.login_username_line).setBackgroundColor(
                        hasFocus ? 0xFFFFFFFF : 0xFF00A3A5);
            } else if (v == editPsw) {
                findViewById(R.id.login_password_line).setBackgroundColor(
                        hasFocus ? 0xFFFFFFFF : 0xFF00A3A5);
            }
        }
    };

    /**
     * Back finishes this activity and returns true to consume the key; every other key gets the
     * default handling and its result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        init();
        initView();
        initData();
    }

    /**
     * Must run before any login, because LoginAsyncTask uses app and sends the device ID stored
     * here.
     */
    public void init() {
        app = (AppContext) getApplication();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        mStrDeviceID = tm.getDeviceId();
    }

    public void initView() {
        editAccount = (EditText) findViewById(R.id.login_username);
        editPsw = (EditText) findViewById(R.id.login_password);
        ivEye = (ImageView) findViewById(R.id.login_iv_isvisible);
        editAccount.setOnFocusChangeListener(focusChangeListener);
        editPsw.setOnFocusChangeListener(focusChangeListener);
    }

    public void initData() {

    }

    /**
     * Does nothing for ids not listed. The account, password and device ID become params 0, 1 and
     * 2 of the task.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.user_login_button:{
                if (isInputStatusOK()) {
                    new LoginAsyncTask().execute(account, psw, mStrDeviceID);
                }
                break;
            }
            case R.id.login_iv_isvisible:{
                // isvisible holds the current state, and each click flips it. From false, the
                // input switches to visible-password text with the open-eye icon, and the flag
                // becomes true.
                if (!isvisible) {
                    editPsw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivEye.setBackgroundResource(R.drawable.ico_eye_open);
                    isvisible = true;
                } else {
                    editPsw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivEye.setBackgroundResource(R.drawable.ico_eye_close);
                    isvisible = false;
                }

                break;
            }

            case R.id.login_tv_register: {
                Intent intent = new Intent(UserLogin.this, UserRegister.class);
                startActivity(intent);
                break;
            }

            case R.id.login_tv_forgotpwd: {
                Intent intent = new Intent(this, ForgotPassword.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows one long toast. Both strings
     * must be 3 to 32 characters inclusive. For example, account "ab" fails the minimum check, so
     * the password is never examined.
     */
    public boolean isInputStatusOK() {
        boolean result = false;
        account = editAccount.getText().toString();
        psw = editPsw.getText().toString();

        if (account == null || account.length() < 1) {
            Util.toastL(this, "帐号不能为空");
        } else if (account.length() < 3) {
            Util.toastL(this, "帐号最小长度为3");
        } else if (account.length() > 32) {
            Util.toastL(this, "帐号最大长度为32");
        } else if (psw == null || psw.length() < 1) {
            Util.toastL(this, "密码不能为空");
        } else if (psw.length() < 3) {
            Util.toastL(this, "密码最小长度为3");
        } else if (psw.length() > 32) {
            Util.toastL(this, "密码最大长度为32");
        } else {
            result = true;
        }
        return  result;
    }

    /**
     * Shows a cancellable progress dialog, runs the login off the UI thread, then handles the
     * Result back on the UI thread.
     */
    private class LoginAsyncTask extends AsyncTask<String, Integer, Result> {

        ProgressDialog progressDialog;
        User user;
        /**
         * The dialog is dismissed first and the result message is always toasted. Only on OK is
         * the returned user given the entered account and password and saved; the main screen is
         * then opened and this activity finished, so Back won't return to it.
         */
        @Override
        protected void onPostExecute(Result result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Util.toastS(UserLogin.this, result.getMessage());
            if (result.OK()) {
                user.setAccount(account);
                user.setPwd(psw);
                app.saveLoginInfo(user);
                Intent intent = new Intent(UserLogin.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling the dialog cancels the task with interruption allowed. Touching outside
            // is disabled, so only Back cancels it.
            progressDialog = ProgressDialog.show(UserLogin.this,
                    null, "登录中", true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Result doInBackground(String... params) {
            // Starts as a failure with code -1. It is returned unchanged if ApiClient.login throws
            // AppException, because the exception is only printed.
            Result result = new Result();
            result.setCode(-1);
            result.setMessage("登录失败");

            // With no network, no request is made and code -1 comes back with a network message.
            if (!app.isNetworkConnected()) {
                result.setCode(-1);
                result.setMessage("未能连接到网络");
            } else {
                try {
                    user = ApiClient.login(app, params[0], params[1], params[2], null);
                    // user is kept in the field so onPostExecute can fill in and save it when the
                    // result is OK.
                    result = user.getValidate();
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Clickable text span that routes by event code: 1 opens registration, 2 opens
     * forgot-password, and any other value does nothing.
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
            if (mnEvent == 1) {
                Intent intent = new Intent(UserLogin.this, UserRegister.class);
                startActivity(intent);
            } else if (mnEvent == 2) {
                Intent intent = new Intent(UserLogin.this, ForgotPassword.class);
                startActivity(intent);
            }
        }
    }
}
