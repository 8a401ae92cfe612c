/*
 * Collects a nickname, birth date, sex, height and weight for the user named by the "userid"
 * extra, sends them to the server, and returns to the UserLogin screen. onCreate binds the views
 * and routes every tap to onClick. onClick either opens a picker dialog that writes its choice
 * straight back into the matching TextView, or calls saveinfo. saveinfo treats those TextViews as
 * the form's state: it checks them through checkEdit, then posts them with a blocking call on the
 * main thread, which the relaxed StrictMode policy set in onCreate allows. The back key and a tap
 * on the title both leave for UserLogin and finish this screen.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.User;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善用户信息
 */
public class PerfectUserInfo extends Activity implements View.OnClickListener {

	/**
	 * These TextViews are the form's storage: the pickers write into them and saveinfo reads from
	 * them, so no separate fields hold the chosen values.
	 */
	private TextView tv_perfect_date, tv_perfect_height, tv_perfect_sex,
			tv_perfect_weight, tv_title;

	private EditText et_perfect_nick;

	private Button perfect_save_btn;

	/**
	 * Refilled with today's date on each tap of the date row, and used only to seed the
	 * DatePickerDialog.
	 */
	private int year, monthOfYear, dayOfMonth;

	private AppContext app;

	private Intent intent;
	/**
	 * Read from the launching intent, sent as "id" with the save request, and handed back to
	 * UserLogin after a successful save.
	 */
	String userid;

    User user;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_info_perfect);

		intent = getIntent();
		userid = intent.getStringExtra("userid");
		

		app = (AppContext) this.getApplication();
		// On API levels above Gingerbread this installs a permit-all thread policy, so the
		// synchronous HTTP call in saveinfo is not stopped by StrictMode on the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		tv_title = (TextView) findViewById(R.id.tv_title);

		perfect_save_btn = (Button) findViewById(R.id.perfect_save_btn);

		tv_perfect_date = (TextView) findViewById(R.id.tv_perfect_date);
		tv_perfect_height = (TextView) findViewById(R.id.tv_perfect_height);
		tv_perfect_sex = (TextView) findViewById(R.id.tv_perfect_sex);
		tv_perfect_weight = (TextView) findViewById(R.id.tv_perfect_weight);

		et_perfect_nick = (EditText) findViewById(R.id.et_perfect_nick);

		tv_title.setOnClickListener(this);
		perfect_save_btn.setOnClickListener(this);

		tv_perfect_date.setOnClickListener(this);
		tv_perfect_height.setOnClickListener(this);
		tv_perfect_sex.setOnClickListener(this);
		tv_perfect_weight.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			startUserLoginActivity();
			break;
		case R.id.perfect_save_btn:
			saveinfo();
			break;
		case R.id.tv_perfect_date:
			// The dialog always opens on today's date, not on a date chosen earlier.
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			monthOfYear = calendar.get(Calendar.MONTH);
			dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// DatePicker months are zero-based, hence the +1; 5 March 1990 arrives
							// as (1990, 2, 5) and is shown as "1990-3-5", without zero padding.
							tv_perfect_date.setText(new StringBuilder()
									.append(year).append("-")
									.append(monthOfYear + 1).append("-")
									.append(dayOfMonth).toString());
						}
					}, year, monthOfYear, dayOfMonth);

			datePickerDialog.show();
			break;
		case R.id.tv_perfect_height:
			NumberPicker mPicker = new NumberPicker(this);
			mPicker.setMinValue(50);
			mPicker.setMaxValue(250);

			// Falls back to 170 when the field is empty. Otherwise the current text is parsed, so
			// it must be a plain integer that suits the 50..250 range.
			int nHeight = 170;
			String strHeight = (String) tv_perfect_height.getText();
			if (strHeight.length() > 0)
				nHeight = Integer.parseInt(strHeight);
			mPicker.setValue(nHeight);

			// The text is updated on every change, so the last scrolled value stays once the
			// dialog closes; the OK button has no listener of its own.
			mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					tv_perfect_height.setText(String.valueOf(newVal));
				}
			});
			AlertDialog mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("身高")
					.setView(mPicker)
					.setPositiveButton("确定",
							null).create();
			mAlertDialog.show();
			break;

		case R.id.tv_perfect_sex:
			// Preselects index 1 only when the text is exactly "女"; any other text, including
			// empty, preselects "男".
			int nSel = 0;

			String strSex = (String) tv_perfect_sex.getText();
			if (strSex.equals("女"))
				nSel = 1;

			final String[] sexItem = { "男", "女" };
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle("性别")
					.setSingleChoiceItems(sexItem, nSel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A choice takes effect as soon as it is tapped; the "确定"
									// button only dismisses the dialog.
									if (which == 0)
										tv_perfect_sex.setText("男");
									else
										tv_perfect_sex.setText("女");
								}
							}).setNegativeButton("确定", null).show();
			break;
		case R.id.tv_perfect_weight:
			NumberPicker weightPicker = new NumberPicker(this);
			weightPicker.setMinValue(15);
			weightPicker.setMaxValue(150);
			// Unlike the height picker, there is no fallback value here; the picker is seeded
			// directly from the current weight text, within 15..150.
			weightPicker.setValue(Integer.parseInt((String) tv_perfect_weight
					.getText()));
			weightPicker
					.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker picker,
								int oldVal, int newVal) {
							tv_perfect_weight.setText(String.valueOf(newVal));

						}
					});
			AlertDialog weightAlertDialog = new AlertDialog.Builder(this)
					.setTitle("体重")
					.setView(weightPicker)
					.setPositiveButton("确定",
							null).create();
			weightAlertDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only when checkEdit passes. It sends the form both in the query string and as a UTF-8
	 * form body, then shows the server's message on a "type" of false, or "保存成功" on success before
	 * opening UserLogin.
	 */
	public void saveinfo() {
		// Anything other than "女" maps to 1; an empty sex field never gets this far, because
		// checkEdit rejects it.
		int memsex;// 性别（0:女，1:男）
		if (tv_perfect_sex.getText().toString().trim().equals("女"))
			memsex = 0;
		else
			memsex = 1;
		user = app.getLoginInfo();
		if (checkEdit()) {
			// Only the nickname is URL-encoded in the query string. The birth date (e.g.
			// "1990-3-5") and the numeric height and weight come from pickers and hold no
			// characters that need escaping.
			String httpUrl = "http://health.app.example/action/json/login.jsp?action=memberinfoedit&id="
					+ userid
					+ "&mem_name="
					+ urlEncode(et_perfect_nick.getText().toString().trim())
					+ "&mem_birth="
					+ tv_perfect_date.getText().toString().trim()
					+ "&mem_sex="
					+ memsex
					+ "&men_shengao="
					+ tv_perfect_height.getText().toString().trim()
					+ "&men_tizhong="
					+ tv_perfect_weight.getText().toString().trim();

			HttpPost httpRequest = new HttpPost(httpUrl);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", userid+""));
			params.add(new BasicNameValuePair("mem_name", et_perfect_nick
					.getText().toString().trim()));
			params.add(new BasicNameValuePair("mem_birth", tv_perfect_date
					.getText().toString().trim()));
			params.add(new BasicNameValuePair("mem_sex", memsex+""));
			params.add(new BasicNameValuePair("men_shengao", tv_perfect_height
					.getText().toString().trim()));
			params.add(new BasicNameValuePair("men_tizhong", tv_perfect_weight
					.getText().toString().trim()));

			HttpEntity httpentity = null;

			try {
				// If the encoding were refused, the entity would stay null and the request would
				// carry only the query string.
				httpentity = new UrlEncodedFormEntity(params, "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			httpRequest.setEntity(httpentity);

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse httpResponse = null;

			try {
				// Blocks until the server answers. Protocol and I/O errors are printed and leave
				// httpResponse null, which leads to the "请求错误" toast below.
				httpResponse = httpclient.execute(httpRequest);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only a 200 status is treated as an answer; any other status or a missing response
			// shows the generic error toast.
			if (httpResponse != null
					&& httpResponse.getStatusLine().getStatusCode() == 200) {
				try {
					JSONObject reply = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
					// A false or missing "type" shows the server's "msg" (or "请求错误") and stops
					// here, with no navigation. A body that can't be read or parsed only prints
					// its exception and falls through to the success path.
					if (!reply.optBoolean("type")) {
						Toast.makeText(this, reply.optString("msg", "请求错误"), Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT)
						.show();
				// Unlike startUserLoginActivity, this passes userid on and does not finish this
				// activity.
				intent = new Intent(PerfectUserInfo.this, UserLogin.class);
				intent.putExtra("userid", userid);
				startActivity(intent);
			} else
				Toast.makeText(this, "请求错误", Toast.LENGTH_SHORT)
						.show();
		}
	}

	/**
	 * Spaces become "+" and non-ASCII characters become %XX UTF-8 escapes; the raw value is
	 * returned if UTF-8 is refused.
	 */
	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Checks the fields in a fixed order and toasts only the first failure. The nickname must be 3
	 * to 32 UTF-16 chars after trimming, so "小明" (length 2) is rejected.
	 */
	public boolean checkEdit() {
		boolean valid = true;
		String name = et_perfect_nick.getText().toString().trim();
		if (name.equals(""))
		{
			valid = false;
			Toast.makeText(this, "昵称不能为空！", Toast.LENGTH_SHORT)
			.show();
		}
		else if (name.length() < 3) {
			valid = false;
			Util.toastS(this,
					"昵称最小长度为3个字符");
		} else if (name.length() > 32) {
			valid = false;
			Util.toastL(this,
					"昵称最大长度为32个字符");
		} else if (tv_perfect_sex.getText().toString().trim().equals("")) {
			valid = false;
			Toast.makeText(this, "性别不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (tv_perfect_date.getText().toString().trim().equals("")) {
			valid = false;
			Toast.makeText(this, "请选择您的出生日期",
					Toast.LENGTH_SHORT).show();
		} else if (tv_perfect_height.getText().toString().trim().equals("")) {
			valid = false;
			Toast.makeText(this, "身高不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (tv_perfect_weight.getText().toString().trim().equals("")) {
			valid = false;
			Toast.makeText(this, "体重不能为空", Toast.LENGTH_SHORT)
					.show();
		}
		return valid;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first press is handled here (repeat count 0); key repeats from a held key go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			startUserLoginActivity();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Calls finish so that this screen leaves the back stack instead of reappearing after
	 * UserLogin.
	 */
	private void startUserLoginActivity() {
		Intent intent = new Intent(this, UserLogin.class);
		startActivity(intent);
		finish();
	}
}
