/*
 * Collects one day's step count, distance and calories, checks them, and posts them to the sports
 * service. The date starts at today; the date picker can change it, and inputStatusOK rejects days
 * later than today. Submit first runs inputStatusOK, which also stores the parsed numbers in
 * fields. It then disables the button and calls uploadData, whose background thread reports back
 * through message 131111. The handler shows the server message, finishes with RESULT_OK on
 * success, and re-enables submit.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

/**
 * 运动记录,默认为当前时间
 */
public class SportsRecord extends BaseActivity{
	
	private TextView tvSubmit,tvDate;
	private EditText etSteps,etDistance,etCalorie;
	private AppContext app;
	private Handler handler;
	private ProgressBar progressBar;
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * mMonth is 1-based like the formatted date; DatePickerDialog's month is 0-based, which is why
	 * it is shifted by one going in and out.
	 */
	private int steps,distance,calorie,mYear,mMonth,mDay;
	/**
	 * Today's date as ["yyyy","MM","dd"]; it is the upper bound for the date check in
	 * inputStatusOK.
	 */
	private String[] currentTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app=(AppContext)getApplication();
		setContentView(R.layout.sports_input);
		tvSubmit=(TextView)findViewById(R.id.sports_input_tv_submit);
		tvDate=(TextView)findViewById(R.id.sports_input_tv_date);
		etSteps=(EditText)findViewById(R.id.sports_input_et_steps);
		etDistance=(EditText)findViewById(R.id.sports_input_et_distance);
		etCalorie=(EditText)findViewById(R.id.sports_input_et_calorie);
		progressBar=(ProgressBar)findViewById(R.id.sports_input_progress);
		
		currentTime=dateFormat.format(new Date(new Date().getTime())).split("-");
		mYear=Integer.parseInt(currentTime[0]);
		mMonth=Integer.parseInt(currentTime[1]);
		mDay=Integer.parseInt(currentTime[2]);
		tvDate.setText(Util.getData(mYear, mMonth, mDay));
		
		handler=new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Sent by uploadData; obj is null if the request threw.
				case 131111:
					if(msg.obj!=null){
						Result result=(Result)msg.obj;
						Util.toastS(SportsRecord.this, result.getMessage());
						if(result.OK()){
							setResult(Activity.RESULT_OK);
							finish();
						}
					}else{
						Util.toastS(SportsRecord.this, R.string.load_failed);
					}
					progressBar.setVisibility(View.GONE);
					// Submit is turned back on after every reply, so the user can resend after a
					// failure.
					tvSubmit.setClickable(true);
					break;
				}
				
			}
		};
	}

	public void onClick(View v){
		
		switch(v.getId()){
		case R.id.sports_input_ll_date:
			DatePickerDialog datePickerDialog=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month,
						int day) {
					mYear=year;
					// The picker gives 0-based months, so 0 is stored as 1.
					mMonth=month+1;
					mDay=day;
					tvDate.setText(Util.getData(mYear,mMonth,mDay));
				}
			}, mYear, mMonth-1, mDay);
			datePickerDialog.setCancelable(true);
			datePickerDialog.setCanceledOnTouchOutside(true);
			datePickerDialog.show();
			break;
		case R.id.sports_input_tv_title:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.sports_input_tv_submit:
			if(inputStatusOK()){
				tvSubmit.setClickable(false);
				uploadData();
			}
			break;
		}
	}
	
	public void uploadData(){
		// Uses MyFamily.currentMember for the user id. With no member nothing is sent, so submit
		// is turned back on here because no reply will come to do it.
		if(MyFamily.currentMember!=null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg=handler.obtainMessage(131111);
					try {
						HashMap<String, Object> params=new HashMap<String, Object>(){{
							put("action", "addsportdata");
							put("userid", MyFamily.currentMember.optInt("mem_userid"));
							// The date string is URL-encoded before it is put in the parameters.
							put("uploadtime", URLEncoder.encode(Util.getData(mYear, mMonth, mDay), "utf-8"));
							put("bushu",steps);
							put("distance", distance);
							put("kcal", calorie);
						}};
						msg.obj=app.getResult("http://api.example/action/json_201411/sports.jsp", params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			progressBar.setVisibility(View.VISIBLE);
		}else{
			tvSubmit.setClickable(true);
		}
	}
	
	/**
	 * Checks the fields in order and stops at the first failure, showing a toast. On success it
	 * leaves the parsed numbers in steps, distance and calorie for uploadData. Allowed ranges are
	 * 1 to 99999 for steps and distance and 1 to 1999 for calories.
	 */
	public boolean inputStatusOK(){
		String input=etSteps.getText().toString().trim();
		if(StringUtils.isEmpty(input)){
			Util.toastL(this,"请输入步数");
			return false;
		}
		try{
			steps=Integer.parseInt(input);
		}catch(NumberFormatException e){
			e.printStackTrace();
			Util.toastL(this,"步数数据格式有误");
			return false;
		}
		if(steps<=0||steps>99999){
			Util.toastL(this,"步数不在正常范围");
			return false;
		}
		
		input=etDistance.getText().toString().trim();
		if(StringUtils.isEmpty(input)){
			Util.toastL(this,"请输入距离");
			return false;
		}
		try{
			distance=Integer.parseInt(input);
		}catch(NumberFormatException e){
			e.printStackTrace();
			Util.toastL(this,"距离数据格式有误");
			return false;
		}
		if(distance<=0||distance>99999){
			Util.toastL(this,"距离不在正常范围");
			return false;
		}
		
		input=etCalorie.getText().toString().trim();
		if(StringUtils.isEmpty(input)){
			Util.toastL(this,"请输入卡路里");
			return false;
		}
		try{
			calorie=Integer.parseInt(input);
		}catch(NumberFormatException e){
			e.printStackTrace();
			Util.toastL(this,"卡路里数据格式有误");
			return false;
		}
		if(calorie<=0||calorie>1999){
			Util.toastL(this,"卡路里不在正常范围");
			return false;
		}
		
		//验证日期正确性
		if(mYear>Integer.parseInt(currentTime[0])){
			Util.toastL(this,"日期不能超过今天");
			return false;
		}else if(mYear==Integer.parseInt(currentTime[0])&&mMonth>Integer.parseInt(currentTime[1])){
			Util.toastL(this,"日期不能超过今天");
			return false;
		}else if(mYear==Integer.parseInt(currentTime[0])&&mMonth==Integer.parseInt(currentTime[1])&&mDay>Integer.parseInt(currentTime[2])){
			Util.toastL(this, "日期不能超过今天");
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press returns true after finishing with RESULT_CANCELED; other keys use the
		// default handling.
		boolean result=true;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			result=super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
