/*
 * Loads one family member's sleep history, shows it in a pull-to-refresh list, and opens a report
 * screen for either the loaded records or a date range the user picks. onCreateView inflates the
 * layout and calls initview, which wires the report button, sets up the list, starts a load and
 * hooks up the two date pickers. loadHistoryList calls getHistoryData on a new thread and posts
 * the result to handler2 on the main thread. handler2 then calls initHistoryList, which rebuilds
 * the rows, fills both date labels and keeps the raw array text in mString for the report button.
 */
package net.tortavia.app.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.HistoryShuimianActivity;
import net.tortavia.app.ui.IndexActivity;
import net.tellatra.util.DateUtil;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.SleepBehaviourListAdapter;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepHistoryFragment extends Fragment implements View.OnClickListener{
	Activity activity;
	AppContext mAppContext;
	private final int REF=100; 
	ListView mListView;
	View view;
	PullToRefreshListView mRefreshListView; 
	/**
	 * Each row map holds sleep_zhiliang, sleep_zong, time and sleep_youxiao. initHistoryList
	 * clears this same list and wraps it in a new adapter.
	 */
	ArrayList<HashMap<String, Object>> mHistoryList=new ArrayList<HashMap<String,Object>>();
	private final static int REFHISTORY=1002;
	SleepBehaviourListAdapter sleepBehaviourListAdapter;
	private TextView start_date,end_date;
	/**
	 * Set to true whenever either picker accepts a date, and nothing here resets it. Once it is
	 * true, the report button sends the label dates instead of mString, even after later
	 * refreshes.
	 */
	private boolean isByHand=false;
	/**
	 * The negative button sets this and the positive button clears it. onDateSet ignores the
	 * picked date while it is set.
	 */
	private boolean isCancel=false;
	/**
	 * 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. This is above Integer.MAX_VALUE, so the long
	 * literals keep the product from overflowing.
	 */
	private final static long DAY30=30L*24L*3600L*1000L;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.my_family_sleep_history, null);
		activity=this.getActivity();
		mAppContext=(AppContext) activity.getApplication();
		initview();

		return view;
	}  
	private void initview(){

		Button btn_history=(Button)view.findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In manual mode the label text goes out as-is, which may still be the
				// "----/--/--" placeholder. Otherwise an empty mString (nothing loaded yet, or an
				// empty result) blocks the report with a toast.
				if (isByHand) {
					String start=start_date.getText().toString();
					String end=end_date.getText().toString();
					Intent mIntent=new Intent(activity, HistoryShuimianActivity.class);
					mIntent.putExtra("hand", true);
					mIntent.putExtra("start", start);
					mIntent.putExtra("end", end);
					startActivity(mIntent);
				}else {
					if (StringUtils.isEmpty(mString)) {
						Toast.makeText(mAppContext, "无数据，无法查看数据报表", Toast.LENGTH_SHORT).show();
					}else {
						Intent mIntent=new Intent(activity, HistoryShuimianActivity.class);
						mIntent.putExtra("hand",false);
						mIntent.putExtra("data",mString);
						startActivity(mIntent);
					}
				}
			}
		});

		initPull();
		// The first load passes isRef false to the cache lookup, and pull-down refreshes pass
		// true. The result reaches handler2 on the main thread only after initview returns, so
		// start_date and end_date are assigned before initHistoryList uses them.
		loadHistoryList(false);
		mRefreshListView.doPullRefreshing(true, 20);

		start_date=(TextView)view.findViewById(R.id.tv_time_start);
		end_date=(TextView)view.findViewById(R.id.tv_time_end);
		start_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR); // 获取当前年份
				int mMonth = c.get(Calendar.MONTH);// 获取当前月份
				int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
				DatePickerDialog mstartTimePickerDialog=new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						if (!isCancel) {
							// DatePicker months are zero-based, so month 0 is written as 01. This
							// gives yyyy-MM-dd, which is then suffixed with " 00:00:00" for
							// DateUtil.
							String start=String.format("%4d-%02d-%02d", year,month+1,dayOfMonth);
							String end=end_date.getText().toString();
							long start_timestamp=DateUtil.getTimestamp(start+" 00:00:00");
							long now_timestamp=System.currentTimeMillis();
							// Once an end date is set, a start is rejected if it comes after the
							// end, lies in the future, or is more than DAY30 before the end. A
							// 31-day gap is 2,678,400,000 ms and is rejected; exactly 30 days
							// passes, because the test is a strict greater-than.
							if (!end.equals("----/--/--")) {
								long end_timestamp=DateUtil.getTimestamp(end+" 00:00:00");
								if (start_timestamp>end_timestamp) {
									Toast.makeText(activity, "起始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
								}else if (start_timestamp>now_timestamp) {
									Toast.makeText(activity, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
								}else if (end_timestamp-start_timestamp>DAY30) {
									Toast.makeText(activity, "时间间隔不能超过30天", Toast.LENGTH_SHORT).show();
								}else {

									isByHand=true;
									isCancel=false;
									start_date.setText(start);
								}
							}else {
								if (end.equals("----/--/--")) {
									if (start_timestamp>now_timestamp) {
										Toast.makeText(activity, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
									}else {
										isByHand=true;
										isCancel=false;
										start_date.setText(start);
									}
								}
							}
						}
					}
				}, mYear, mMonth, mDay);
				// This replaces the default positive button. It clears isCancel and then forwards
				// to the dialog's own onClick, which makes the date listener run.
				mstartTimePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isCancel=false;
						((DatePickerDialog) dialog).onClick(dialog, which);
					}
				});
				mstartTimePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isCancel=true;
					}
				});
				// Not cancelable, so the dialog can only close through one of the two buttons, and
				// each of them sets isCancel.
				mstartTimePickerDialog.setCancelable(false);
				mstartTimePickerDialog.setTitle("选择起始时间");
				mstartTimePickerDialog.show();
			}
		});
		end_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR); // 获取当前年份
				int mMonth = c.get(Calendar.MONTH);// 获取当前月份
				int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
				DatePickerDialog mendTimePickerDialog=new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						// Same checks as the start picker with the roles swapped: the end must not
						// precede the start, lie in the future, or be more than DAY30 after the
						// start.
						if (!isCancel) {
							String start=start_date.getText().toString();
							String end=String.format("%4d-%02d-%02d", year,month+1,dayOfMonth);
							long end_timestamp=DateUtil.getTimestamp(end+" 00:00:00");
							long now_timestamp=System.currentTimeMillis();
							if (!start.equals("----/--/--")) {
								long start_timestamp=DateUtil.getTimestamp(start+" 00:00:00");
								if (start_timestamp>end_timestamp) {
									Toast.makeText(activity, "结束时间不能小于开始时间", Toast.LENGTH_SHORT).show();
								}else if (end_timestamp>now_timestamp) {
									Toast.makeText(activity, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
								}else if (end_timestamp-start_timestamp>DAY30) {
									Toast.makeText(activity, "时间间隔不能超过30天", Toast.LENGTH_SHORT).show();
								}else {
									isByHand=true;
									isCancel=false;
									end_date.setText(end);
								}
							}else {
								if (start.equals("----/--/--")) {
									if (end_timestamp>now_timestamp) {
										Toast.makeText(activity, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
									}else {
										isByHand=true;
										isCancel=false;
										end_date.setText(end);
									}
								}
							}
						}
					}
				}, mYear, mMonth, mDay);
				mendTimePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isCancel=false;
						((DatePickerDialog) dialog).onClick(dialog, which);
					}
				});
				mendTimePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isCancel=true;
					}
				});
				// Same as the start dialog: it can only be closed through the two buttons that set
				// isCancel.
				mendTimePickerDialog.setCancelable(false);
				mendTimePickerDialog.setTitle("选择结束时间");
				mendTimePickerDialog.show();
			}
		});
	}
	/**
	 * Queries the member selected in IndexActivity.currentMember on behalf of the logged-in user.
	 * isRef is passed to getJSONObject along with the cache key, and any exception propagates to
	 * loadHistoryList.
	 */
	JSONObject getHistoryData(boolean isRef) throws Exception{
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getsleeplist");
		params.put("userid", mAppContext.getLoginUid()+"");
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		JSONObject jsonObject=null;
		// The cache key is the MD5 of the URL, the action, userid and foruserid.
		String cacheKey=Util.MD5Lower16("http://api.health.example/action/json_201411/sleep.jsp"+params.get("action")+params.get("userid")+params.get("foruserid"));
		jsonObject=mAppContext.getJSONObject(cacheKey, "http://api.health.example/action/json_201411/sleep.jsp", isRef,params);

		return jsonObject;
	}
	private void loadHistoryList(final boolean isREF){
		new Thread(new Runnable(){

			@Override
			public void run() {
				// If getHistoryData throws, the message is still sent but its what stays 0.
				// handler2 then stops the refresh indicator and updates the label, but matches no
				// case, so no toast is shown.
				Message msgMessage=new Message();
				try {
					msgMessage.what=REFHISTORY;
					msgMessage.obj=getHistoryData(isREF);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler2.sendMessage(msgMessage);
			}

		}).start();
	}
	private void initPull(){

		mRefreshListView=(PullToRefreshListView) view.findViewById(R.id.tab4listviewRefresh);
		// Only pull-down is active, so onPullUpToRefresh is never reached.
		mRefreshListView.setPullLoadEnabled(false);
		mRefreshListView.setPullRefreshEnabled(true);
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadHistoryList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

		mListView=mRefreshListView.getRefreshableView();
		mListView.setVerticalScrollBarEnabled(false);
		// A transparent divider and selector remove separators and the press highlight.
		mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
		mListView.setSelector(android.R.color.transparent);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
			}


		});
	}
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Shows the msg text from the JSON result for REF messages, or a generic error when
			// there is no object.
			switch(msg.what){
				case REF:
					JSONObject json2=(JSONObject) msg.obj;
					if (json2!=null) {
						Util.showToastS(mAppContext, json2.optString("msg", "发生未知错误"));
					}else {
						Util.showToastS(mAppContext, "发生未知错误");
					}
					break;
			}
		}
	};
	private void initHistoryList(JSONArray jsonArray){
		// The old rows and the stored report data are cleared even when the new array is null or
		// empty. The adapter is replaced in every case.
		mHistoryList.clear();
		mString="";
		if(jsonArray!=null){
			if (jsonArray.length()==0) {
				Util.showToastS(mAppContext, "暂时未有信息");
			}else {
				// The oldest record is taken from the last element and the newest from the first,
				// so the array is read as newest first. substring(0, 10) keeps the yyyy-MM-dd
				// part; the "----/--/--" fallback is exactly 10 characters and passes through
				// unchanged.
				start_date.setText(jsonArray.optJSONObject(jsonArray.length()-1).optString("createtime", "----/--/--").substring(0, 10));
				end_date.setText(jsonArray.optJSONObject(0).optString("createtime", "----/--/--").substring(0, 10));
				// The full array text is kept for the report button, while each row keeps only
				// four fields.
				mString=jsonArray.toString();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject=jsonArray.optJSONObject(i);

					HashMap<String, Object> map=new HashMap<String, Object>();
					map.put("sleep_zhiliang", jsonObject.optString("sleep_zhiliang", ""));
					map.put("sleep_zong", jsonObject.optString("sleep_zong", ""));
					map.put("time", jsonObject.optString("createtime", ""));
					map.put("sleep_youxiao", jsonObject.optString("sleep_youxiao", ""));
					mHistoryList.add(map);
				}
			}
		}
		sleepBehaviourListAdapter=new SleepBehaviourListAdapter(mHistoryList, mAppContext);
		mListView.setAdapter(sleepBehaviourListAdapter);

	}
	Handler handler2=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The refresh is completed before the result is checked, so the indicator stops and
			// the "MM-dd HH:mm" label updates on success, failure and exceptions alike.
			SimpleDateFormat mSimpleDateFormat= new SimpleDateFormat("MM-dd HH:mm");
			mRefreshListView.onPullDownRefreshComplete();
			mRefreshListView.onPullUpRefreshComplete();
			mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat.format(new Date()));
			switch(msg.what){
				case REFHISTORY:
					JSONObject json2=(JSONObject) msg.obj;
					if (json2!=null) {
						// A true "type" marks success and the rows come from "jsonarray".
						// Otherwise the server's msg is shown and the current rows stay as they
						// are.
						if (json2.optBoolean("type")) {
							initHistoryList(json2.optJSONArray("jsonarray"));
						}else {
							Util.showToastS(mAppContext, json2.optString("msg", "发生未知错误"));
						}
					}else {
						Util.showToastS(mAppContext, "发生未知错误");
					}
					break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			default:
				break;
		}
	}
	String mString="";
}
