/*
 * Shows one month of blood glucose history as a line graph inside a pull-to-refresh scroll view.
 * onCreate keeps the month string from the arguments, and onCreateView builds the view and calls
 * loadData(false) unless parsed values already exist. loadData fetches data for
 * IndexActivity.currentMember on a background thread and posts the response to handler. The
 * handler keeps one reading per day, turns the day of the month into an x position and redraws the
 * graph. If the data it received is more than a day old and the network is connected, it also
 * starts a forced reload.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.Draw_Line;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 血糖管理子界面，用于显示历史记录的界面
 */
public class BloodGlucoseFragmentHistory extends Fragment {
	/**
	 * Bundle key for the month string written by newInstance and read in onCreate.
	 */
	private static final String ARG_DATA = "glucose_data";
	//历史数据
	private JSONArray oneMonthArray;
	/**
	 * Last response object handed to the handler, kept whether it reports success or not.
	 */
	private JSONObject oneMonthObject;
	//日数据
	float[] timeScale,glucoseValue;
	
	/**
	 * Response refresh time in seconds, used both for the staleness check and for the label.
	 */
	private long refreshTime;
	/**
	 * Month value sent as the "month" request parameter and used as part of the cache key.
	 */
	private String yearAndMonth;
	
	private Context context;
	private AppContext app;
	private Handler handler;
	
	private Draw_Line graphGlucose;
	private PullToRefreshScrollView pullScrollView;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	public static BloodGlucoseFragmentHistory newInstance(String object){
		BloodGlucoseFragmentHistory fragment = new BloodGlucoseFragmentHistory();
		Bundle args = new Bundle();
		args.putString(ARG_DATA, object);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Created in onCreate on the main thread, so handleMessage can update the graph and the
		// label.
		handler = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what){
				case 131081:
					if (msg.obj!=null){
						oneMonthObject = (JSONObject)msg.obj;
						if (oneMonthObject.optBoolean("type",false)){
							long now = new Date().getTime();
							refreshTime = oneMonthObject.optLong("refresh_time", now/1000);
							// 60*60*24 is 86400 seconds, so data refreshed a day and one second
							// ago triggers a forced reload, while the current data is still drawn
							// meanwhile.
							if ((now/1000-refreshTime) > 60*60*24 && app.isNetworkConnected())
								loadData(true, yearAndMonth);
							pullScrollView.setLastUpdatedLabel(timeFormat.format(new Date(refreshTime*1000)));
							//取得数据
							oneMonthArray = oneMonthObject.optJSONArray("jsonarray");
							//过滤重复的
							if(oneMonthArray.length() > 0){
								ArrayList<JSONObject> tmpList = new ArrayList<JSONObject>();
								//放入第一个数据，否则下边for出错
								tmpList.add(oneMonthArray.optJSONObject(0));
								// Only an entry whose first ten characters of bg_measure_time
								// match the last kept entry is skipped, so a day's sequence
								// A,A,B,A keeps A,B,A.
								for(int i = 1;i < oneMonthArray.length();i++){
									JSONObject tmp = oneMonthArray.optJSONObject(i);
									//跳过与上一条同一天的数据
									if(!tmp.optString("bg_measure_time").substring(0, 10).equals(tmpList.get(tmpList.size() - 1).optString("bg_measure_time").substring(0, 10)))
										//放入集合
										tmpList.add(tmp);
								}
								glucoseValue = new float[tmpList.size()];
								timeScale = new float[tmpList.size()];
								for (int i=0;i<tmpList.size();i++) {
									JSONObject object = tmpList.get(i);
									// optInt drops any fraction, so a reading of 6.8 is plotted as
									// 6.
									glucoseValue[i] = object.optInt("bloodglucose");
									// Characters 8 and 9 of the timestamp are read as the day and
									// divided by 35, e.g. day 15 gives about 0.4286.
									timeScale[i] = Integer.parseInt(object.optString("bg_measure_time").substring(8, 10))/35f;
								}
								graphGlucose.setTable(5, 6, 5, 0, 1, 1);
								graphGlucose.setRange(90, -1);
								//设置数值
								graphGlucose.setValue(glucoseValue, timeScale);
								graphGlucose.invalidate();
							}else {Util.toastS(context, R.string.no_data);}
						}else {
	        				Util.toastS(context, oneMonthObject.optString("msg", context.getString(R.string.unknow_error)));
	        			}
					}else {
						Util.toastS(context, R.string.load_failed);
					}
					// Runs on every branch, so the pull-down indicator always stops.
					pullScrollView.onPullDownRefreshComplete();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// Read here, before onCreateView passes it to loadData.
		yearAndMonth = getArguments().getString(ARG_DATA);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		app = (AppContext)context.getApplicationContext();
		final Resources res = getResources();
		
		//下拉刷新框架
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,
	        	ViewGroup.LayoutParams.MATCH_PARENT);
	    ViewGroup layout = new FrameLayout(getActivity());
	    layout.setLayoutParams(params);
	    pullScrollView = new PullToRefreshScrollView(context);
	    pullScrollView.setLayoutParams(params);
	    pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){
	    	@Override
	        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
	            //刷新界面数据
	        	loadData(true, yearAndMonth);
	        }
	        @Override
	        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
	            
	        }
	    });
	    //将界面内容加载到scrollview中
	    ScrollView scrollView = pullScrollView.getRefreshableView();
	    View view = inflater.inflate(R.layout.blood_glucose_history, scrollView);
	    graphGlucose = (Draw_Line)view.findViewById(R.id.history_glucose_line_graph);
	    // Only the handler fills oneMonthArray, so a rebuilt view reuses the parsed values instead
	    // of loading again.
	    if(oneMonthArray != null && oneMonthArray.length() > 0){
	    	graphGlucose.setTable(5, 6, 5, 0, 1, 1);
	    	graphGlucose.setRange(90, -1);
			//设置数值
			graphGlucose.setValue(glucoseValue, timeScale);
			graphGlucose.invalidate();
	    }else{loadData(false, yearAndMonth);}
	    layout.addView(pullScrollView);
		return layout;
	}
	
	//刷新数据
	public void loadData(final boolean refresh, final String month){
		// Without a current member, nothing is loaded and no message is sent.
		if(IndexActivity.currentMember != null){
			new Thread(new Runnable(){
				public void run(){
					//消息对象
					Message msg = handler.obtainMessage(131081);
					// The cache key combines the member's key_userid and the month, so each member
					// and month gets its own key.
					String cacheName = "xuetanglist"+IndexActivity.currentMember.get("key_userid")+month;
					@SuppressWarnings("serial")
					HashMap<String,Object> param = new HashMap<String,Object>(){{
						put("action","xuetanglist");
						put("userid",IndexActivity.currentMember.get("key_userid"));
						put("month",month);
					}};
					try{
						// On an exception, msg.obj stays null and the handler shows the
						// load-failed toast.
						msg.obj = app.getJSONObject(cacheName,"http://health.example/action/json/xuetang.jsp",refresh,param);
					}catch (Exception e){e.printStackTrace();}
					// The message is sent even after a failure, so the handler can stop the
					// refresh indicator.
					handler.sendMessage(msg);
				}
			}).start();
		}
	}
}
