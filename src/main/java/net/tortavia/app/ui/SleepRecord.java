/*
 * Form for entering one night's sleep (date, bedtime, wake time, hours of effective sleep and a
 * quality label) and sending it to the server. onCreate captures the current time once as strings,
 * and the pickers start from it; inputStatusOK later checks against that same moment. On submit,
 * inputStatusOK validates the input and stores the parsed effective hours, uploadData posts
 * everything from a worker thread, and the handler shows the server message and closes the form
 * with RESULT_OK on success. The submit button is disabled while a request runs and re-enabled
 * when the handler gets the reply.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

public class SleepRecord extends BaseActivity {
	private Handler handler;
	private int mYear,mMonth,mDay;
	private int sHour,sMinute;
	private int eHour,eMinute;
	private TextView tvDate,tvStime,tvEtime,tvSubmit,tvQuality;
	private ProgressBar progressBar;
	/**
	 * Year, month, day, hour and minute at creation, kept as strings for the no-future checks in
	 * inputStatusOK.
	 */
	private String[] currentTime;
	private EditText etEffective;
	private int qualityIndex;
	private String[] qualitys=new String[]{"非常好","比较好","一般","不好"};
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	private AppContext app;
	/**
	 * Set only by inputStatusOK, which must run before uploadData reads it.
	 */
	private double effectiveSleep;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(AppContext) getApplication();
		setContentView(R.layout.sleep_input);
		tvDate=(TextView) findViewById(R.id.sleep_input_tv_date);
		tvStime=(TextView) findViewById(R.id.sleep_input_tv_sleep);
		tvEtime=(TextView) findViewById(R.id.sleep_input_tv_wakeup);
		tvSubmit=(TextView) findViewById(R.id.sleep_input_tv_submit);
		tvQuality=(TextView) findViewById(R.id.sleep_input_tv_quailty);
		progressBar=(ProgressBar)findViewById(R.id.sleep_input_progress);
		etEffective=(EditText)findViewById(R.id.sleep_input_et_effective);
		// Splitting the yyyy-MM-dd-HH-mm form on dashes gives exactly five fields, indexed 0 to 4
		// below.
		currentTime=dateFormat.format(new Date(new Date().getTime())).split("-");
		mYear=Integer.parseInt(currentTime[0]);
		mMonth=Integer.parseInt(currentTime[1]);
		mDay=Integer.parseInt(currentTime[2]);
		eHour=Integer.parseInt(currentTime[3]);
		eMinute=Integer.parseInt(currentTime[4]);
		// Bedtime starts equal to the wake time, so the total sleep is zero until one of them is
		// changed.
		sHour=eHour;
		sMinute=eMinute;
		qualityIndex=1;
		tvQuality.setText(qualitys[qualityIndex]);
		tvDate.setText(Util.getData(mYear, mMonth, mDay));
		tvEtime.setText(Util.getTime(eHour, eMinute));
		tvStime.setText(Util.getTime(sHour, sMinute));
		
		
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				// A null obj comes from an exception in the worker thread or from a missing family
				// member, and both show the load-failed toast.
				case 131111:
					if(msg.obj!=null)
					{
						Result res=(Result)msg.obj;
						Util.toastS(SleepRecord.this, res.getMessage());
						if(res.OK())
						{
							// Only on success does the form close; on failure it stays open with
							// the button re-enabled so the user can retry.
							setResult(RESULT_OK);
							finish();
						}
					}else
					{
						Util.toastS(SleepRecord.this, R.string.load_failed);
					}
					progressBar.setVisibility(View.GONE);
					tvSubmit.setClickable(true);
					break;
				}
			}
			
		};
		
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.sleep_input_tv_title:
			this.setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.sleep_input_ll_quailty:
			AlertDialog qualityDialog=new AlertDialog.Builder(this).setCancelable(true)
					.setItems(qualitys, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							qualityIndex=which;
							tvQuality.setText(qualitys[qualityIndex]);
						}
					}).show();
			break;
		case R.id.sleep_input_tv_submit:
			if(inputStatusOK())
			{
				tvSubmit.setClickable(false);
				uploadData();
			}
			break;
		case R.id.sleep_input_ll_sleep:
			TimePickerDialog sTimePickerDialog=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					sHour=hourOfDay;
					sMinute=minute;
					tvStime.setText(Util.getTime(sHour, sMinute));
				}
			}, sHour , sMinute,true);
			sTimePickerDialog.setCancelable(true);
			sTimePickerDialog.setCanceledOnTouchOutside(true);
			sTimePickerDialog.show();
			break;
		case R.id.sleep_input_ll_wakeup:
			TimePickerDialog eTimePickerDialog=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					eHour=hourOfDay;
					eMinute=minute;
					tvEtime.setText(Util.getTime(eHour, eMinute));
				}
			}, eHour, eMinute,true);
			eTimePickerDialog.setCancelable(true);
			eTimePickerDialog.setCanceledOnTouchOutside(true);
			eTimePickerDialog.show();
			break;
		case R.id.sleep_input_ll_date:
			DatePickerDialog datePickerDialog=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mYear=year;
					// The picker uses zero-based months while mMonth is one-based, so one is added
					// here and subtracted when the dialog opens.
					mMonth=monthOfYear+1;
					mDay=dayOfMonth;
					tvDate.setText(Util.getData(mYear, mMonth, mDay));
				}
			}, mYear, mMonth-1, mDay);
			datePickerDialog.setCancelable(true);
			datePickerDialog.setCanceledOnTouchOutside(true);
			datePickerDialog.show();
			break;
		}
	}
	public void uploadData() {
		if (MyFamily.currentMember != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = handler
							.obtainMessage(131111);
					try {
						HashMap<String, Object> params = new HashMap<String, Object>() {
							{
								put("action", "addsleepdata");
								put("userid",
										MyFamily.currentMember
												.optInt("mem_userid"));
								// The date and quality label are URL-encoded as UTF-8 before being
								// added, while the two times are added as Util.getTime returns
								// them.
								put("sleep_youxiao", effectiveSleep);
								put("sleepdate",
										URLEncoder.encode(Util.getData(mYear,
												mMonth, mDay),"utf-8"));
								put("sleep_zhiliang",
										URLEncoder
												.encode(qualitys[qualityIndex],"utf-8"));
								put("s_sleeptime",
										Util.getTime(sHour, sMinute));
								put("e_sleeptime",
										Util.getTime(eHour, eMinute));
							}
						};
						msg.obj = app
								.getResult(
										"http://health.example/action/json/sleep.jsp",
										params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			progressBar.setVisibility(View.VISIBLE);
		} else {
			// Without a selected member, an empty message reaches the handler with a null obj,
			// which re-enables the button and shows the load-failed toast.
			handler.sendEmptyMessage(131111);
		}
	}
	/**
	 * Returns true only when every check passes; each failure shows its own toast and leaves res
	 * false, and a parse failure returns at once.
	 */
	public boolean inputStatusOK()
	{
		boolean res=false;
		String ests=etEffective.getText().toString().trim();
		if(StringUtils.isEmpty(ests))
			Util.toastL(this, "请输入有效睡眠时间");
		else
		{
			try {
				effectiveSleep=Double.parseDouble(ests);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Util.toastL(this, "有效睡眠时间数据格式有误");
				return res;
			}
			// Effective sleep must lie between 0 and 23 hours inclusive.
			if(effectiveSleep<0||effectiveSleep>23)
				Util.toastL(this, "有效睡眠时间不在正常范围");
			else {
				int timeStartTemp=sHour*60+sMinute;
				int timeEndTemp=eHour*60+eMinute;
				// sleep that crosses midnight ends on the next day
				if(timeStartTemp>timeEndTemp)
					timeEndTemp+=24*60;
				// For a 23:30 bedtime and 07:00 wake time, start is 1410 and end is 420 plus 1440,
				// giving 450 minutes, or 7.5 hours, so an entry of 8 is rejected. Equal times give
				// zero, which only an entry of 0 passes.
				double sleepAllTime=(timeEndTemp-timeStartTemp)/60.0;
				if(sleepAllTime<effectiveSleep)
					Util.toastL(this, "有效睡眠时间不能大于总睡眠");
				else {
					// The date is compared field by field with the creation time, each later field
					// checked only when all earlier fields are equal, so any future date or a wake
					// time later than that moment on the same day is refused.
					boolean sameYear=mYear==Integer.parseInt(currentTime[0]);
					boolean sameMonth=sameYear&&mMonth==Integer.parseInt(currentTime[1]);
					boolean sameDay=sameMonth&&mDay==Integer.parseInt(currentTime[2]);
					if(mYear>Integer.parseInt(currentTime[0]))
						Util.toastL(this, "日期不能超过今天");
					else if(sameYear
							&&mMonth>Integer.parseInt(currentTime[1]))
						Util.toastL(this, "日期不能超过今天");
					else if(sameMonth
							&&mDay>Integer.parseInt(currentTime[2]))
						Util.toastL(this, "日期不能超过今天");
					else if(sameDay
							&&eHour>Integer.parseInt(currentTime[3]))
						Util.toastL(this, "时间不能超过现在");
					else if(sameDay&&eHour==Integer.parseInt(currentTime[3])
							&&eMinute>Integer.parseInt(currentTime[4]))
						Util.toastL(this, "时间不能超过现在");
					else
					res=true;
				}
			}
		}
		return res;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back ends the form as cancelled, just as the title button does.
		case KeyEvent.KEYCODE_BACK:
			this.setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
