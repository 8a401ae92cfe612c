/*
 * A fragment form for entering one night's sleep record. Tapping its text fields opens time, date
 * or hours pickers, and each picker writes its result back into the field that opened it. The save
 * button reads those fields and posts them on a background thread. The reply comes back as a
 * Handler message on the main thread, which shows a toast and, on success, sends a local broadcast
 * and calls the registered OnPostListener. The sleepHours field is shared by the hours picker, the
 * quality label and the upload parameters. initview must run after inflation, because every click
 * handler and upData read the views it looks up.
 */
package net.tortavia.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.IndexActivity;
import net.tellatra.util.DateUtil;
import net.tellatra.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepRecordFragment extends Fragment implements View.OnClickListener{
	
	View view;
	TextView sport_input_tv_xm;
	TextView sports_input_tv_date;
	TextView sport_input_tv_time;
	TextView data;
	TextView sport_input_tv_cxtime;
	Button btn_save_data;
	/**
	 * Message code that the handler switches on. SaveData sends the literal 100, so the two values
	 * must stay equal.
	 */
	private final int REF = 100;
	private OnPostListener mOnPostListener = null;
	Activity activity;
	/**
	 * Holds the hours label last picked, for example "7.5". It is sent as sleep_youxiao and parsed
	 * by getSleepMass, so it must stay a numeric string.
	 */
	String sleepHours = "8";
	AppContext mAppContext;
	NumberPicker mPicker;
	AlertDialog mAlertDialog;
	
	 /**
	  * Called on the main thread only after the server reply carries a true "type" flag.
	  */
	 public interface OnPostListener
	  {
	    public  void onPost();
	    
	  }
	public void setOnPostListener(OnPostListener onPostListener)
	  {
	    this.mOnPostListener = onPostListener;
	  }

	
	public SleepRecordFragment() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_family_sleep_record, null);
		activity = this.getActivity();
		// The cast assumes the application object is an AppContext; any other class throws
		// ClassCastException here.
		mAppContext = (AppContext) activity.getApplication();
		initview();
		return view;
	}
	
	
	private void initview() {
		sport_input_tv_xm = (TextView) view.findViewById(R.id.sport_input_tv_xm);
		sport_input_tv_cxtime = (TextView) view.findViewById(R.id.sport_input_tv_cxtime);
		sports_input_tv_date = (TextView) view.findViewById(R.id.sports_input_tv_date);
		sport_input_tv_time = (TextView) view.findViewById(R.id.sport_input_tv_time);
		data = (TextView) view.findViewById(R.id.TextView01);
		// The date field starts as today's date in yyyy-MM-dd form and is sent as sleepdate unless
		// the user changes it.
		data.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		btn_save_data = (Button) view.findViewById(R.id.btn_save_data);
		btn_save_data.setOnClickListener(this);
		sport_input_tv_xm.setOnClickListener(this);
		sport_input_tv_cxtime.setOnClickListener(this);
		sports_input_tv_date.setOnClickListener(this);
		sport_input_tv_time.setOnClickListener(this);
		data.setOnClickListener(this);
	}
	
	/**
	 * A new picker and a new dialog are built on every tap, so the wheel always reopens at the
	 * default rather than at the last choice.
	 */
	@SuppressLint("NewApi")
	private void showSleep() {
		// Labels 0.0 .. 15.9 in steps of 0.1, plus 16.0
		final String[] hourLabels = new String[161];
		for(int i = 0; i<16; i++){
			for(int j = 0; j<10; j++){
				hourLabels[i*10+j]=i+"."+j;
			}
		}
		hourLabels[160]="16.0";
		mPicker = new NumberPicker(activity);
		// Maps a wheel index to its label, so index 75 shows "7.5" and index 160 shows "16.0".
		mPicker.setFormatter(new NumberPicker.Formatter() {
			
			@Override
			public String format(int value) {
				return hourLabels[value];
			}
		});
		
		mPicker.setWrapSelectorWheel(false);
		mPicker.setMinValue(0);
		mPicker.setMaxValue(160);
		// The 161 labels match the 0..160 range set just above, one label per index.
		mPicker.setDisplayedValues(hourLabels);
		mPicker.setFocusable(false);
		// Index 80 is the label "8.0", the same as the default of sleepHours.
		mPicker.setValue(80);
		mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The field and the quality label update as the wheel turns, before the dialog is
				// confirmed. Cancelling the dialog therefore keeps the last value scrolled to.
				sleepHours = hourLabels[newVal];
				sport_input_tv_xm.setText(sleepHours+"h");
				sport_input_tv_cxtime.setText(getSleepMass(sleepHours));
				
			}
		});
		mAlertDialog = new AlertDialog.Builder(activity)
		.setTitle("有效睡眠(小时)")
		.setView(mPicker)
		.setCancelable(true)
		.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// Only an exact "" or "0" is replaced with 8.0 hours. A picked "0.0" does
						// not match either string, so it is kept.
						if(sleepHours.equals("")||sleepHours.equals("0")){
							sport_input_tv_xm.setText("8.0h");
							sport_input_tv_cxtime.setText(getSleepMass("7"));
							sleepHours = "8.0";
						}else{
							sport_input_tv_xm.setText(sleepHours+"h");
							sport_input_tv_cxtime.setText(getSleepMass(sleepHours));
						}
						
					}

				}).create();
		mAlertDialog.show();
	}
	  /**
	   * A Handler built with no Looper binds to the thread that creates the fragment. Its messages
	   * therefore run on the main thread, where toasts and broadcasts are allowed.
	   */
	  Handler handler = new Handler()
	  {
	    public void handleMessage(Message msg)
	    {
	      switch (msg.what)
	      {
	      case REF:
	        JSONObject jsonObject = (JSONObject)msg.obj;
	        if (jsonObject != null)
	        {
	          // On success it broadcasts ACTION_INPUTHEALTHDATA_SUCCEED through
	          // LocalBroadcastManager, so any receivers in the same app can react.
	          if (jsonObject.optBoolean("type", false))
	          {
	            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
	            Intent intent = new Intent("ACTION_INPUTHEALTHDATA_SUCCEED");
	            manager.sendBroadcast(intent);
	          }
	          // The toast shows the server's "msg", or a generic error text when that key is
	          // missing.
	          Util.showToastS(mAppContext, jsonObject.optString("msg", "发生未知错误"));
	          try {
	        	// getBoolean throws when "type" is missing or not a boolean. In that case the
	        	// listener is skipped and only the stack trace is printed.
	        	if (jsonObject.getBoolean("type")) {
		            if (mOnPostListener != null)
		  	          mOnPostListener.onPost();
		          }
	          } catch (JSONException e) {
				e.printStackTrace();
	          }
	        }
	      else{
	        // msg.obj is null when upData threw, because SaveData sends the message anyway.
	        Util.showToastS(mAppContext, "发生未知错误");
	      }
	      }
	  }};
	/**
	 * Opens a 24-hour time picker preset to the current time and writes the choice as zero-padded
	 * HH:mm.
	 */
	private void editTime(final TextView tiemTextView ) {
		Date now = new Date();
		int h = now.getHours();
		int m = now.getMinutes();

		final TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
		{
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				// Each part below 10 gets a leading zero, so hour 7 and minute 5 give "07:05" and
				// hour 23 with minute 40 gives "23:40".
				tiemTextView.setText((hourOfDay >= 10 ? Integer.valueOf(hourOfDay) : "0" + hourOfDay) + ":" + (minute >= 10 ? Integer.valueOf(minute) : "0" + minute));
			}
		}
		, h, m, true);
		timePickerDialog.setCancelable(true);
		timePickerDialog.setCanceledOnTouchOutside(true);
		timePickerDialog.show();
	}

	/**
	 * Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so the picker opens on today.
	 */
	private void editDate(final TextView tiemTextView)
	{
		final  Calendar ca = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// The picker's month is zero-based, so January arrives as 0 and is sent as 1.
				String strTime = Util.getData(year, monthOfYear + 1, dayOfMonth);
				long cur = System.currentTimeMillis();
				long selected = DateUtil.getTimestamp(strTime + " 00:00:00");
				// Midnight of the chosen day is compared with now, so today passes and any later
				// day is rejected with a toast, leaving the field unchanged.
				if(selected > cur){
					Util.toastS(activity, "不能选择未来的时间");
				}else{
					tiemTextView.setText(strTime);
				}

				
			}
		}
		, ca.get(1), ca.get(2), ca.get(5));
		datePickerDialog.show();
	}
	
	
	

	@Override
	public void onClick(View v) {
		// sports_input_tv_date and sport_input_tv_time both open time pickers; upData sends them
		// as the sleep start and end times.
		switch (v.getId()) {
		case R.id.sport_input_tv_xm:
			showSleep();
			break;
		case R.id.sports_input_tv_date:
			editTime(sports_input_tv_date);
			break;
		case R.id.sport_input_tv_time:
			editTime(sport_input_tv_time);
			break;
		case R.id.TextView01:
			editDate(data);
			break;

		case R.id.btn_save_data:
			SaveData();
			break;
		}
		
	}
	/**
	 * Thresholds: above 6.5 is high, (5, 6.5] is medium, (3, 5] is poor and [0, 3] is very poor;
	 * only negative values reach the final branch. For example, "6.5" is medium and "6.6" is high.
	 * Double.valueOf throws NumberFormatException on non-numeric text.
	 */
	String getSleepMass(String effectiveTime){
		double masstime = Double.valueOf(effectiveTime);
		String msgStr = "";
		if(masstime>6.5){
			msgStr = "睡眠质量高";
		}else if(masstime>5&&masstime<=6.5){
			msgStr = "睡眠质量中等";
		}else if(masstime>3&&masstime<=5){
			msgStr = "睡眠质量差";
		}else if(masstime>=0&&masstime<=3){
			msgStr = "睡眠质量极差";
		}else{
			msgStr = "睡眠质量良好";
		}
		return msgStr;
		
	} 
	  /**
	   * Sends the current field texts as they are, with no validation. The cache key is a
	   * 16-character lower-case MD5 of the endpoint, the action and the user id. isRef is passed
	   * straight through to getJSONObject.
	   */
	  JSONObject upData(boolean isRef)
		    throws Exception
		  {
		    HashMap params = new HashMap();
		    params.put("action", "addsleepdata");
		    params.put("userid", ""+mAppContext.getLoginUid());
		    params.put("sleepdate", data.getText().toString());
		    params.put("s_sleeptime", sports_input_tv_date.getText().toString());
		    params.put("e_sleeptime", sport_input_tv_time.getText().toString());
		    params.put("sleep_youxiao", sleepHours);
		    // Reads the member from the static IndexActivity.currentMember map, which must be
		    // filled before saving.
		    params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		    // Only the quality label is URL-encoded as UTF-8, since it holds non-ASCII text.
		    params.put("sleep_zhiliang", URLEncoder.encode(sport_input_tv_cxtime.getText().toString(),"utf-8"));
		    String key = Util.MD5Lower16("http://health-service.example/action/json_201411/sleep.jsp" + (String)params.get("action") + (String)params.get("userid"));
		    JSONObject jsonObject = this.mAppContext.getJSONObject(key, "http://health-service.example/action/json_201411/sleep.jsp", isRef, params);
		    return jsonObject;
		  }

		  private void SaveData()
		  {
		    // The network call runs off the main thread. Its result reaches the UI only through
		    // the handler.
		    new Thread(new Runnable()
		    {
		      public void run()
		      {
		        Message message = new Message();
		        message.what = 100;
		        try
		        {
		          JSONObject jsonObject = upData(true);
		          message.obj = jsonObject;
		        }
		        catch (Exception e)
		        {
		          e.printStackTrace();
		        }
		        // The message is sent even after an exception, with a null obj, so the handler's
		        // failure branch runs.
		        handler.sendMessage(message);
		      }
		    }).start();
		  }
}
