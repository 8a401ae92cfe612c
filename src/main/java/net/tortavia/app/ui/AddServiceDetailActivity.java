/*
 * Lets the user attach a portable device, identified by a code, to the family member passed in the
 * intent. CodeTextWatcher filters the typed text. Once the code is complete, it shows a dialog and
 * runs DeviceInfoTask on a new thread with a message whose what is 1, aimed at the shared
 * DetailHandler. bindDeviceInfo fills the device panel from a JSON result. The confirm button
 * repeats that lookup while the device name or type is empty, and otherwise runs BindDeviceTask
 * with a message whose what is 2. A code placed in the static pendingCode is applied and cleared
 * on the next resume.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareza.Zxing.Demo.CaptureActivity;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.ui.util.MaskTransformation;
import net.tellatra.util.Util;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AddServiceDetailActivity extends BaseActivity implements
		View.OnClickListener {
	Intent intent;
	private ImageView avatarView;
	
	private ImageView scanIcon;
	private TextView relationText;
	TextView deviceIdText;
	TextView deviceNameText;
	TextView productionTimeText;
	TextView companyText;
	private TextView labelText;
	EditText deviceCodeInput;
	ImageView deviceImage;
	Button confirmButton;
	ProgressDialog progressDialog;
	LinearLayout detailLayout;
	LinearLayout resultLayout;
    String userId;
	private BitmapManager imageLoader;
	/**
	 * Stays empty until a lookup result sets it, and while it is empty, confirm looks the code up
	 * again instead of binding.
	 */
	String deviceType = "";
	AppContext appContext;
	String deviceCode;
	private void initViews() {
		imageLoader = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.little_default_avatar));
		appContext = (AppContext) getApplicationContext();

		avatarView = (ImageView) findViewById(2131427526);
		scanIcon = (ImageView) findViewById(R.id.scan_protable_device_icon);
		relationText = (TextView) findViewById(R.id.txtRelationText);
		deviceIdText = (TextView) findViewById(R.id.txtDeviceId);
		deviceNameText = (TextView) findViewById(R.id.txtDeviceName);
		productionTimeText = (TextView) findViewById(R.id.txtProductionTime);
		companyText = (TextView) findViewById(R.id.txtCompanyName);
		labelText = (TextView) findViewById(R.id.txtEnteredCode);
		deviceCodeInput = (EditText) findViewById(R.id.input_protable_device_code);
		deviceImage = (ImageView) findViewById(R.id.imgDeviceImage);
		confirmButton = (Button) findViewById(R.id.confirm_protable_device);
		detailLayout = (LinearLayout)findViewById(R.id.protableDeviceResultLayout);
		resultLayout = (LinearLayout)findViewById(R.id.deviceInfoLayout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_my_family_service_detail);
		initViews();
		setupCodeInput();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadIntentData();
	}

	/**
	 * Static, so it can be set before this activity resumes. loadIntentData consumes it and clears
	 * it.
	 */
	public static String pendingCode;
	
	Handler handler = new DetailHandler(this);

	private void requestDeviceInfo() {
		Message msg = handler.obtainMessage(1);
        
		new Thread(new DeviceInfoTask(this,msg)).start();
	}
	private void requestBindDevice() {
	    
		Message msg = handler.obtainMessage(2);
       
		new Thread(new BindDeviceTask(this,msg)).start();
	}
	public void loadIntentData() {
		// Runs on every resume, so the member's relation and avatar are reapplied from the
		// launching intent each time.
		intent = getIntent();
		userId = intent.getStringExtra("mem_userid");
		relationText.setText(intent.getStringExtra("guanxi"));
		imageLoader.loadBitmap(intent.getStringExtra("mem_headpic"), avatarView);
		
		if(pendingCode!=null){
			deviceCode = pendingCode;
			// This setText runs the code's one watcher, which shows the dialog and looks the code up.
			deviceCodeInput.setText(deviceCode);
			
			pendingCode = null;
		}
	}

	public static class CodeTextWatcher implements TextWatcher {

		AddServiceDetailActivity context;

		public CodeTextWatcher(AddServiceDetailActivity context) {

			this.context = context;
		}

		/**
		 * Keeps only upper-case letters and digits and cuts the result to 16. If that changes the
		 * text, setText reruns this watcher with the filtered text, which then passes the equality
		 * check. E.g. "ab12CD" becomes "12CD", and the rerun sees four characters, hides both
		 * panels and disables the button.
		 */
		public void afterTextChanged(Editable s) {
			String newCode = "";
			for (char c : s.toString().toCharArray()) {
				if (Character.isUpperCase(c) || Character.isDigit(c))
					newCode += c;
			}

			if (newCode.length() > 16) {
				newCode = newCode.substring(0, 16);
			}

			if (!newCode.equals(s.toString())) {
				context.deviceCodeInput.setText(newCode);
				context.deviceCodeInput.setSelection(newCode
						.length());
				return;
			}
			// Text that reaches this point already equals its filtered form, so its length is at
			// most 16, and only a 16-character code starts the lookup.
			if (s.toString().length() == 18 || s.toString().length() == 16
					) {
				context.progressDialog = ProgressDialog.show(context, "",
						"正在请求服务器...");

				context.requestDeviceInfo();
			} else {
				context.detailLayout.setVisibility(View.GONE);
				context.resultLayout.setVisibility(View.GONE);
				context.confirmButton.setText("添加设备");
				context.confirmButton.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s,
				int start, int before, int count) {
		}
	}

	public void bindDeviceInfo(JSONObject result) {
		// getString throws on the first missing key, and the fields after it are left unset.
		// deviceType is read last, so after a partial result it keeps its old value and confirm
		// looks the code up again.
		try {
			detailLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.VISIBLE);
			deviceImage.setVisibility(View.VISIBLE);
			deviceIdText.setText(result.getString("deviceID"));
			deviceNameText.setText(result.getString("shebei_name"));
			String src = "http://device-server.example:8099"
					+ result.getString("pic");
			imageLoader.loadBitmap(src, deviceImage);
			confirmButton.setText("确认设备");
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(detailLayout.getWindowToken(), 0);
			productionTimeText.setText(result.getString("shengchan_time"));
			companyText.setText(result.getString("company"));
			deviceType = result.getString("shebei_type");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public void setupCodeInput() {
		deviceCodeInput.setTransformationMethod(new MaskTransformation());
		deviceCodeInput.addTextChangedListener(new CodeTextWatcher(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2131427525: // 返回按钮
			finish();
			deviceCodeInput.setText("");
			break;
		case R.id.confirm_protable_device:
			// The code is trimmed and upper-cased before the emptiness check, so a blank field
			// shows the toast.
			deviceCode = deviceCodeInput.getText().toString().trim()
					.toUpperCase();
			deviceCodeInput.setSelection(deviceCode.length());

			String deviceName = this.deviceNameText.getText().toString();
			Util.println(deviceType);
			
			if (deviceCode.equals("")) {
			    Util.toastS(this, "设备编号不能为空");
			} else if (deviceName.equals("") || deviceType.equals("")) {
				progressDialog = ProgressDialog.show(this, "", "正在请求服务器...");
				requestDeviceInfo();
			} else {
			
					progressDialog = ProgressDialog.show(this, "", "玩命加载中...");
					requestBindDevice();
				
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field fires the watcher, which hides the panels and disables the button.
		deviceCodeInput.setText("");
	}

	public void openErweima(View view) {
		// Clearing the field first fires the watcher, so the old device panel is hidden before
		// CaptureActivity opens.
		deviceCodeInput.setText("");
		Intent intent;
		intent = new Intent(appContext, CaptureActivity.class);
		intent.putExtra("type","index");
		startActivity(intent);
	}

}
