/*
 * Books a health-check appointment. The launching Intent supplies the package id, the package name
 * and any earlier invoice values. The hospital and the invoice details come back through
 * onActivityResult, from TijianHospitalList as request 1 and from Tijianfapiaoxinxi as request 2.
 * Submitting checks the form with checkEdit, posts it on a worker thread through
 * AppContext.getJSONArray, and sends the outcome to mHandler on the main thread. On success the
 * screen records state 1 for the package in SharedPreferences and opens TijianIntro as request 3;
 * when that returns RESULT_OK, the state becomes 5.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class Tijianyuyuexinxi extends BaseActivity {
	private String id,taocan,leixing,taitou,title,sjr,fapiaotel,address;
	private AppContext app;
	User user;
	private Button btn_submit;
	private TextView tv_yuyuexinxi_date,tv_yuyuexinxi_tijianyiyuan;
    private TextView tv_yuyuexinxi_sex;
    private EditText ed_yuyuexinxi_name;
    private EditText tv_yuyuexinxi_phone,et_yuyuexinxi_age,et_yuyuexinxi_idcard;
    Intent intent;
    private String[] items= null;
    /**
     * monthOfYear is zero-based, as in Calendar and DatePicker, so the displayed text adds one: 7
     * is shown as 8.
     */
    private int year = 2014, monthOfYear = 7, dayOfMonth = 15;
    private Handler mHandler = null;
    /**
     * Stays 0 until a hospital is picked, and checkEdit refuses any value below 1.
     */
    int  yiyuanid;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tijianyuyuexinxi);
		initview();
		initData();
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK replies are used, so a cancelled picker leaves the current values in
        // place. Request 1 reads the hospital name and id, using 0 when the id extra is missing.
        // Request 2 overwrites the invoice fields first taken from the launching Intent. Request 3
        // marks the package with state 5.
        if (resultCode == RESULT_OK) //确定按钮
        {
            switch (requestCode) {
                case 1: 	//选择医院
                	
                	tv_yuyuexinxi_tijianyiyuan.setText(data.getStringExtra("name"));
                	yiyuanid = data.getIntExtra("yiyuan_id", 0);
                    break;
                case 2:	//发票信息
                    leixing = data.getStringExtra("leixing");
                    taitou = data.getStringExtra("taitou");
                    title = data.getStringExtra("title");
                    sjr = data.getStringExtra("sjr");
                    fapiaotel = data.getStringExtra("fapiaotel");
                    address = data.getStringExtra("address");
                    break;
                case 3:
                    saveMode("state", id, 5);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @SuppressLint("NewApi")
	private void initview(){
		app = (AppContext) getApplication();
		intent = getIntent();
		// id is the package id. It is used as pro_id, in the hospital-list request and in the
		// SharedPreferences keys.
		id = intent.getStringExtra("id");
		taocan = intent.getStringExtra("taocan");
		leixing = intent.getStringExtra("leixing");
		taitou = intent.getStringExtra("taitou");
		title = intent.getStringExtra("title");
		sjr = intent.getStringExtra("sjr");
		fapiaotel = intent.getStringExtra("fapiaotel");
		address = intent.getStringExtra("address");
		
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	    }
		
		btn_submit = (Button) findViewById(R.id.btn_submit);
		
		tv_yuyuexinxi_sex = (TextView)findViewById(R.id.tv_yuyuexinxi_sex);
		tv_yuyuexinxi_date = (TextView) findViewById(R.id.tv_yuyuexinxi_date);
		tv_yuyuexinxi_tijianyiyuan = (TextView) findViewById(R.id.tv_yuyuexinxi_tijianyiyuan);
		ed_yuyuexinxi_name = (EditText) findViewById(R.id.ed_yuyuexinxi_name);
		et_yuyuexinxi_age = (EditText) findViewById(R.id.et_yuyuexinxi_age);
		tv_yuyuexinxi_phone = (EditText) findViewById(R.id.tv_yuyuexinxi_phone);
		et_yuyuexinxi_idcard = (EditText) findViewById(R.id.et_yuyuexinxi_idcard);
		// This text is what gets submitted as tijian_date, in year-month-day form without zero
		// padding.
		tv_yuyuexinxi_date.setText(new StringBuilder().append(year).append("-")
                .append(monthOfYear+1).append("-").append(dayOfMonth));
	}
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.ll_fapiaoxinxi:
			Intent intent = new Intent(Tijianyuyuexinxi.this,Tijianfapiaoxinxi.class );
			startActivityForResult(intent, 2);
			break;
		case R.id.tv_yuyuexinxi_tijianyiyuan:
			startActivityForResult(new Intent(this, TijianHospitalList.class).putExtra("id", id), 1);
			break;
		case R.id.tv_yuyuexinxi_title:
			finish();
			break;
		case R.id.tv_yuyuexinxi_sex: //修改性别click
            // The dialog writes the chosen label into the sex field. submityuyue later maps the
            // text "女" to 2 and any other text to 1.
            items = new String[]{getString(R.string.male), getString(R.string.female)};
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
                    .setTitle("修改性别")
                    .setCancelable(true)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tv_yuyuexinxi_sex.setText(items[which]);
                        }
                    }).show();
			break;

		case R.id.tv_yuyuexinxi_date:
			 Calendar calendar = Calendar.getInstance();
	         // The dialog opens on the year, monthOfYear and dayOfMonth fields, and onDateSet does
	         // not change them. Reopening therefore shows the default date, while the text keeps
	         // the last pick.
	         calendar.set(year, monthOfYear, dayOfMonth);
	         DatePickerDialog datePickerDialog = new DatePickerDialog(this,
	                 new DatePickerDialog.OnDateSetListener() {
	                     @Override
	                     public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                         tv_yuyuexinxi_date.setText(new StringBuilder().append(year).append("-")
	                                 .append(monthOfYear + 1).append("-").append(dayOfMonth));
	                     }
	                 }, year, monthOfYear, dayOfMonth);
	         datePickerDialog.show();
	         break;
		case R.id.btn_submit:
			// The button stays disabled until mHandler runs (or the form is refused), and mHandler
			// re-enables it for every outcome. Repeat submits are blocked meanwhile.
			btn_submit.setEnabled(false);
			submityuyue();
			break;
		default:
			break;
		}
	}
	private void initData() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The button is re-enabled first, so every reply, success or failure, frees the
                // submit button.
                btn_submit.setEnabled(true);
                // what 100 means success, with the new booking id in arg1. -1 carries an
                // AppException. -2 carries either a message string from the server or the parse
                // error text.
                if (msg.what == 100) {
                    //设置为已报名
                    saveMode("state",id, 1);
                    //跳转到活动介绍页
                    intent = new Intent(Tijianyuyuexinxi.this, TijianIntro.class);
                    intent.putExtra("taocan",taocan);
                    // The booking id is passed as a string. Using request 3 lets onActivityResult
                    // mark the package with state 5 when TijianIntro returns RESULT_OK.
                    intent.putExtra("yuyueid", msg.arg1+"");
                    intent.putExtra("yuyue_state", 0);
                    startActivityForResult(intent, 3);
                } else {
                if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(Tijianyuyuexinxi.this);
                } else if (msg.what == -2) {
                    Toast.makeText(Tijianyuyuexinxi.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }
                }
            }
        };
    }
	/**
	 * The sex code and the login user are read on the main thread before validation. The other
	 * form values are read inside the worker thread, when the map is built.
	 */
	public void submityuyue(){
		int memsex ;
		if(tv_yuyuexinxi_sex.getText().toString().trim().equals("女")){
			memsex = 2;
		}else{
			memsex = 1;
		}
		// The invoice flag is always sent as 0, whatever invoice fields are filled.
		int fapiao = 0;
		
		user = app.getLoginInfo();
		if (  checkEdit() ) {
			final int f_fapiao = fapiao, f_memsex = memsex;
			new Thread() {
				@Override
				public void run() {
					final Message msg = new Message();
					try { 
						HashMap<String, Object> cansu = new HashMap<String, Object>(){
							{
								put("action", "addYuyue");
								put("pro_id",id);
								put("yiyuan_id", yiyuanid);
								put("userid", user.getUid());
								put("tijian_name", ed_yuyuexinxi_name.getText().toString().trim());
								put("tijian_mobile", tv_yuyuexinxi_phone.getText().toString().trim());
								put("tijian_date", tv_yuyuexinxi_date.getText().toString().trim());
								put("sex", f_memsex);
								put("age", et_yuyuexinxi_age.getText().toString().trim());
								put("idcard", et_yuyuexinxi_idcard.getText().toString().trim());
								put("fapiao", f_fapiao);
								put("fapiao_leixing",leixing);
								put("fapiao_taitou", taitou);
								put("fapiao_neirong", title);
								put("fapiao_ren", sjr);
								put("fapiao_dianhua", fapiaotel);
								put("fapiao_dizhi", address);
							}
						}; 
						
						//post请求
						String key = "JSON_TIJIAN_addYuyue_" + app.getLoginUid()+"_" +id ;
						// The cache key combines the login uid and the package id.
						JSONString favoriteList = app.getJSONArray(0, key,
								"http://jk.tijian-service.example/action/json/tijian.jsp", true, cansu);
						JSONObject jo = favoriteList.getObject();
						// Failure is assumed until the reply has a true type. Then arg1 takes
						// yuyue_id, parsed by AjaxXml.getInt with 0 passed as the default.
						msg.what = -2; 
						if ( jo.has("type") && jo.getBoolean("type")){
							msg.what = 100;
							msg.arg1 = AjaxXml.getInt( jo.getString("yuyue_id"), 0);
						}
						// obj defaults to an empty string, so a -2 reply without msg shows an
						// empty toast.
						msg.obj = "";
						if ( jo.has("msg")  ){ 
							msg.obj = jo.get("msg") ;
						}
					} catch (AppException e) {
						msg.what = -1;
						msg.obj = e;
						e.printStackTrace();
					} catch (JSONException e) {
						msg.what = -2;
						msg.obj = "JSON error" ;
						e.printStackTrace();
					}
					mHandler.sendMessage(msg);
				}
			}.start();

		} else {
			// A refused form sends nothing, so no reply would enable the button again.
			btn_submit.setEnabled(true);
		}
	}
	
	/**
	 * Checks name, sex, age, phone and hospital in that order and toasts only the first problem;
	 * the id card and the date are not checked. Example: with an empty name and no hospital, only
	 * the name message appears.
	 */
	public boolean checkEdit() {
        boolean b = false;
        if (ed_yuyuexinxi_name.getText().toString().trim().equals("")) {
        	Toast.makeText(this, "体检人名称不能为空", Toast.LENGTH_SHORT).show();
        } else if (tv_yuyuexinxi_sex.getText().toString().trim().equals("")) { 
        	Toast.makeText(this, "性别不能为空", Toast.LENGTH_SHORT).show();
        } else if (et_yuyuexinxi_age.getText().toString().trim().equals("")) { 
        	Toast.makeText(this, "年龄不能为空", Toast.LENGTH_SHORT).show();
        } else if (tv_yuyuexinxi_phone.getText().toString().trim().equals("")) { 
        	Toast.makeText(this, "联系电话不能为空", Toast.LENGTH_SHORT).show();
        } else if (yiyuanid < 1) { 
        	Toast.makeText(this, "体检机构不能为空", Toast.LENGTH_SHORT).show();
        } else {
        	b = true;
        }
        return b;
    }
	   /**
	    * Reads the value saveMode wrote under the same tijian_<uid>_<key>_<id> key and returns 0
	    * when it is absent. user must already be loaded, which submityuyue does.
	    */
	   public int readMode(String key, String id) {
	        SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
	        return Integer.parseInt(sharedata.getString("tijian_" + user.getUid() + "_"+key+"_"+id, "0"));
	    }

	    public void saveMode(String key, String id, int state) {
	        SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE).edit();
	        sharedata.putString("tijian_" + user.getUid()+"_"+key+"_"+id, state+"");
	        // commit writes synchronously, so the state is stored before TijianIntro is started.
	        sharedata.commit();
	    }
}
