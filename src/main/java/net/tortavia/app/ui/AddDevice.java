/*
 * A screen that binds a device to a family member. onCreate starts two background loads, one for
 * members and one for device types. Their replies reach a main-thread Handler under codes 131109
 * and 131110, which build the name lists and preselect the first entry of each. Tapping the member
 * or type row opens a list dialog that updates the shown text and the stored userID or deviceType.
 * Submitting posts the encoded device ID and member name with those stored values on another
 * thread. The 131088 reply toasts its message and closes the screen on success.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDevice extends BaseActivity {
	
	private AppContext app;
	private TextView tvMember, tvType;
	private EditText etID;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	/**
	 * Index i of each JSON array matches index i of its name array, so a dialog's selected
	 * position finds the matching record.
	 */
	private JSONArray familyArray, deviceArray;
	private String familyItems[], deviceItems[];
	private JSONObject familyDataObject, deviceDataObject;
	/**
	 * userID is the chosen member's mem_userid and deviceType the chosen type's id. Both stay 0
	 * until a list loads with at least one entry.
	 */
	private int deviceType, userID;
	/**
	 * Counts how many of the two loads have answered; the progress bar hides once this reaches 2.
	 */
	private int loadCount;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.add_device);
		
		tvMember = (TextView) findViewById(R.id.add_device_tv_member);
		tvType = (TextView) findViewById(R.id.add_device_tv_type);
		etID = (EditText) findViewById(R.id.add_device_et_id);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中...");
		
		// The handler is created before loadData starts the threads that post to it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				
				switch(msg.what) {
					
					case 131109:
						if (msg.obj != null) {
							familyDataObject = (JSONObject) msg.obj;
							if (familyDataObject.optBoolean("type", false)) {
								familyArray = familyDataObject
										.optJSONArray("memArray");
								familyItems = new String[familyArray.length()];
								for (int i=0;i<familyItems.length;i++) {
									JSONObject temp = familyArray.optJSONObject(i);
									String name = temp.optString("mem_name");
									if (StringUtils.isEmpty(name)) {
										// A member with no name is shown as a fixed prefix plus
										// its id, so id 12 becomes that prefix followed by "12".
										name = "游客" + temp.optInt("id");
									}
									familyItems[i] = name;
								}
								if (familyItems.length>0) {
									tvMember.setText(familyItems[0]);
									userID = familyArray.optJSONObject(0).optInt("mem_userid");
								}
								// The two replies can arrive in either order, so each branch also
								// fills the other list's text once both lists exist.
								if (deviceItems!=null&&deviceItems.length>0) {
									tvType.setText(deviceItems[0]);
									progressBar.setVisibility(View.GONE);
								}
							} else {
								Util.toastS(
										AddDevice.this,
										familyDataObject.optString("msg",
												getString(R.string.unknow_error)));
							}
						} else {
							// 加载失败
							Util.toastS(
									AddDevice.this,
									R.string.load_failed);
						}
						// The counter rises on success and on failure alike, so a failed load
						// cannot leave the bar showing.
						if (++loadCount >= 2) progressBar.setVisibility(View.GONE);
						break;
					case 131110:
						if (msg.obj != null) {
							deviceDataObject = (JSONObject) msg.obj;
							if (deviceDataObject.optBoolean("type", false)) {
								deviceArray = deviceDataObject
										.optJSONArray("deveiceList");
								deviceItems = new String[deviceArray.length()];
								for (int i=0;i<deviceItems.length;i++) {
									JSONObject temp = deviceArray.optJSONObject(i);
									String name = temp.optString("dev_name");
									if (StringUtils.isEmpty(name)) {
										name = "设备" + temp.optInt("id");
									}
									deviceItems[i] = name;
								}
								if (deviceItems.length>0) {
									tvType.setText(deviceItems[0]);
									deviceType = deviceArray.optJSONObject(0).optInt("id");
								}
								if (familyItems!=null&&familyItems.length>0) {
									tvMember.setText(familyItems[0]);
									progressBar.setVisibility(View.GONE);
								}
							} else {
								Util.toastS(
										AddDevice.this,
										deviceDataObject.optString("msg",
												getString(R.string.unknow_error)));
							}
						} else {
							// 加载失败
							Util.toastS(
									AddDevice.this,
									R.string.load_failed);
						}
						if (++loadCount >= 2) progressBar.setVisibility(View.GONE);
						break;
					case 131088:
						if (msg.obj != null) {
							Result res = (Result) msg.obj;
							Util.toastS(AddDevice.this, res.getMessage());
							// On success the screen closes; otherwise it stays open so the user
							// can retry.
							if(res.OK()){
								AddDevice.this.finish();
							}
						}else{
							Util.toastS(AddDevice.this, R.string.submit_failed);
						}
						// Dismissed in every outcome, closing the dialog shown by the submit
						// click.
						progressDialog.dismiss();
						break;
				}
			}
		};
		
		loadData();
	}
	
	private void loadData() {
		new Thread(new Runnable() {
            public void run() {
                Message msg = handler.obtainMessage(131109);
                // The cache key includes the login id, so each user's member list is cached
                // separately.
                String cacheKey = "sterFamilyMember"+app.getLoginUid();
                // Double-brace initialisation creates an anonymous HashMap subclass filled in its
                // initializer.
                HashMap<String,Object> params = new HashMap<String,Object>(){{
			    	put("action", "sterFamilyMember");
			    	put("userid", app.getLoginUid());
			    	put("pic", "all");
			    }};
                try {
                	msg.obj = app.getJSONObject(
                		cacheKey, "http://health-service.example/action/json/yishihu.jsp", true, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
            }
        }).start();
		
		new Thread(new Runnable() {
            public void run() {
                Message msg = handler.obtainMessage(131110);
                String cacheKey = "getdeveicetype"+app.getLoginUid();
                HashMap<String,Object> params = new HashMap<String,Object>(){{
			    	put("action", "getdeveicetype");
			    	put("userid", app.getLoginUid());
			    }};
                try {
                	msg.obj = app.getJSONObject(
                		cacheKey, "http://health-service.example/action/json/deveice.jsp", true, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
            }
        }).start();
	}
	
	private void putData(final String id, final String name) {
		new Thread() {
	    	@Override
			public void run() {
	    		Message msg = handler.obtainMessage(131088);
			    HashMap<String, Object> params = new HashMap<String, Object>(){{
			    	put("action", "adddeveice");
			    	put("userid", app.getLoginUid());
			    	put("add_userid", userID);
			    	put("deveicetype", deviceType);
			    	put("deveiceid", id);
			    	put("fam_name", name);
			    	put("access_token", "access_token");
			    }};
			    try {
			    	msg.obj = app.getResult("http://health-service.example/action/json/deveice.jsp", params, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			    handler.sendMessage(msg);
	    	}
	    }.start();
	}
	
	/**
	 * Dispatches by view id: the title closes the screen, submit validates and posts, and the two
	 * rows open selection dialogs.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_title:
				finish();
				break;
			case R.id.tv_submit:
				try {
					String id =  URLEncoder.encode(etID.getText().toString().trim(), "utf-8");
					String name =  URLEncoder.encode(tvMember.getText().toString().trim(), "utf-8");
					// An ID that is blank after trimming is rejected with a toast, and no request
					// is made.
					if(!StringUtils.isEmpty(id)){
						progressDialog.show();
						putData(id, name);
					}else{
						Util.toastS(this, "请输入设备ID");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				break;
			case R.id.add_device_ll_type:
				// The dialog opens only after the device-type list has loaded with entries; before
				// that, a tap does nothing.
				if (deviceItems!=null&&deviceItems.length>0) {
					new AlertDialog.Builder(this)
				    .setItems(deviceItems, new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				        	tvType.setText(deviceItems[which]);
				        	deviceType = deviceArray.optJSONObject(which).optInt("id");
				        }
				    })
				    .show();
				}
				break;
			case R.id.add_device_ll_member:
				// The member dialog follows the same rule, and a selection updates both the shown
				// name and userID.
				if (familyItems!=null&&familyItems.length>0) {
					new AlertDialog.Builder(this)
				    .setItems(familyItems, new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				            tvMember.setText(familyItems[which]);
				            userID = familyArray.optJSONObject(which).optInt("mem_userid");
				        }
				    })
				    .show();
				}
				break;
		}
	}
}
