/*
 * Shows one family member's sleep summary for a single day inside a pull-to-refresh scroll view,
 * with arrows that step the day back or forward. Every load runs getHistoryData on a new
 * background thread and posts the JSONObject to handler, which ends the refresh state and passes
 * the first record to ref. ref fills the labels and replaces the effective-sleep figure with hours
 * computed by getEffectiveSleepTime from two hex strings. The fields now and nowdate hold the
 * selected day; onClick changes them and getHistoryData reads nowdate when a load runs.
 */
package net.tortavia.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.IndexActivity;
import net.tellatra.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepBehaviourFragment extends Fragment implements View.OnClickListener {

	PullToRefreshScrollView mPullRefreshScrollView;
	Activity activity;
	View view;
	ScrollView mScrollView;
	LinearLayout linearLayout;
	SimpleDateFormat  mSimpleDateFormat;
	AppContext mAppContext;
	ImageView iv_sports_left;
	ImageView iv_sports_right;
	TextView timeTextView;
	/**
	 * Holds the effective-sleep, quality and total labels, in that order, as filled by ref.
	 */
	TextView[] textView=new TextView[3];
	TextView s_sleeptime;
	TextView e_sleeptime;
	String nowdate;
	/**
	 * Epoch milliseconds of the selected day, keeping the time of day at which the fragment was
	 * created; nowdate is its yyyy-MM-dd form.
	 */
	long now;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
	
		view = inflater.inflate(R.layout.my_family_sleep_pull, null);
		activity = getActivity();
		mAppContext = (AppContext) activity.getApplication();
		mSimpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
		nowdate=mSimpleDateFormat.format(new java.util.Date());
		now=System.currentTimeMillis();
		initview();
		// Loads once with the flag false, then puts the view into its refreshing state; handler
		// clears that state when a result arrives.
		loadHistoryList(false);
		mPullRefreshScrollView.doPullRefreshing(true, 20);
		return view;
	}

	private void intiPullRefreshScrollView() {

		// The inflated root is cast directly, so the layout's root element must be a
		// PullToRefreshScrollView.
		mPullRefreshScrollView = (PullToRefreshScrollView) view;
		mPullRefreshScrollView.setPullRefreshEnabled(true);
		@SuppressWarnings("unused")
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mScrollView = mPullRefreshScrollView.getRefreshableView();
        linearLayout=(LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.my_family_sleep_behaviour, null);
        // The content layout becomes the inner ScrollView's only child, so this setup must run
        // only once per view.
        mScrollView.addView(linearLayout);
		// ScrollView上下拉动监听
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadHistoryList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
	}
	public void doRef(){
		  loadHistoryList(true);
	}
	private void initview() {
		// Must run first, because the labels found below live in the content layout that this call
		// adds under view.
		intiPullRefreshScrollView();
		textView[0]=(TextView)view.findViewById(R.id.tvCurSteps);
		textView[1]=(TextView)view.findViewById(R.id.textView1);
		textView[2]=(TextView)view.findViewById(R.id.family_sports_tv_distance);
		s_sleeptime=(TextView)view.findViewById(R.id.textView4);
		e_sleeptime=(TextView)view.findViewById(R.id.textView6);
		iv_sports_left = (ImageView) view.findViewById(R.id.iv_sports_left);
		iv_sports_right = (ImageView) view.findViewById(R.id.iv_sports_right);
		iv_sports_left.setOnClickListener(this);
		iv_sports_right.setOnClickListener(this);
		timeTextView = (TextView) view.findViewById(R.id.tv_sports_date);
	}


	 JSONObject getHistoryData( boolean isRef) throws Exception
	    {   
		    	String url="http://api.example/action/json_201411/sleep.jsp";
	            HashMap<String, String> params = new HashMap<String, String>();
	            params.put("action", "getsleepdata");
	            params.put("nowdate",nowdate);
	            params.put("userid",mAppContext.getLoginUid()+"");
	            params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
	            // The key combines url, action, user, member and date, so each day and member pair
	            // gets its own key.
	            String key = Util.MD5Lower16(url+params.get("action")+params.get("userid")+params.get("foruserid")+params.get("nowdate"));
	           JSONObject jsonObject;
	            // isRef is passed on unchanged as the third argument to getJSONObject.
	            if(isRef){
	            	jsonObject =  mAppContext.getJSONObject(key,url,true,params);
	            }else{
	            	jsonObject =  mAppContext.getJSONObject(key,url,false,params);
	            }
	           return jsonObject;
	        
	    }
	 private void loadHistoryList(final boolean isREF)
	    {	
		 	Thread thread=new Thread(new Runnable() {

				@Override
				public void run() {
					Message message=new Message();
					try {
						// what is set before the request, so a thrown exception still sends a
						// REFLsit message whose obj is null, and the handler reports it as an
						// unknown error.
						message.what=REFLsit;
						message.obj=getHistoryData(isREF);
					} catch (Exception e) {				
						e.printStackTrace();
					}
					handler.sendMessage(message);
				}
			});
		 	thread.start();

	    }
	 private final int REFLsit=100;
	 /**
	  * The no-argument Handler runs handleMessage on the looper of the thread that builds the
	  * fragment, which is where the views can be touched.
	  */
	 Handler handler=new Handler(){
		 public void handleMessage(android.os.Message msg) {
			 SimpleDateFormat mSimpleDateFormat =new SimpleDateFormat("MM-dd HH:mm");
			 // Both refresh states are closed and the label is stamped, e.g. "03-07 22:15",
			 // whatever the outcome of the request.
			 mPullRefreshScrollView.onPullDownRefreshComplete();
			 mPullRefreshScrollView.onPullUpRefreshComplete();
			 mPullRefreshScrollView.setLastUpdatedLabel(mSimpleDateFormat.format(new Date()));
			 
			switch (msg.what) {
			
			case REFLsit:
				JSONObject jsonObject=(JSONObject)msg.obj;
				if(jsonObject==null){
					 Util.showToastS(activity, "发生未知错误");
				}else if(jsonObject.optBoolean("type")){
					JSONArray jsonArray=jsonObject.optJSONArray("jsonarray");
					 ref(jsonArray);
				}else{
					String str ="发生未知错误";
					 // Uses the server's msg text when present and falls back to the generic
					 // message otherwise.
					 str= jsonObject.optString("msg",str);
					 Util.showToastS(mAppContext,str);
				}
				break;
			default:
				break;
			}
			
		}
		 
	 };
	 private void ref(JSONArray jsonArray){
		 if(jsonArray!=null){
			 // An empty array resets every label to "--". A null array leaves the previous day's
			 // values on screen.
			 if(jsonArray.length()==0){
				 textView[0].setText("--");
				 textView[1].setText("--");
				 textView[2].setText("--");
				 s_sleeptime.setText("--");
				 e_sleeptime.setText("--");	
				 timeTextView.setText(nowdate);
				 
			 }
			 // Only the record at index 0 is shown; any further records are ignored.
			 for(int i=0;i<jsonArray.length();i++){
				 JSONObject jsonObject =jsonArray.optJSONObject(i);
				 if(i==0){
					 textView[0].setText(jsonObject.optString("sleep_youxiao", "--"));
					 textView[1].setText(jsonObject.optString("sleep_zhiliang", "--"));
					 textView[2].setText(jsonObject.optString("sleep_zong", "--"));
					 timeTextView.setText(nowdate);
					 s_sleeptime.setText(jsonObject.optString("s_sleeptime", "--"));
					 e_sleeptime.setText(jsonObject.optString("e_sleeptime", "--"));	
					 float sleeptime=getEffectiveSleepTime(jsonObject.optString("s_sleepData", ""),jsonObject.optString("e_sleepData", ""));
					 // Overwrites the sleep_youxiao value set above with the computed hours,
					 // formatted to one decimal, e.g. 450 minutes gives "7.5".
					 textView[0].setText(String.format("%1.1f", sleeptime));
				 }
			 }
		 }
	 }
	@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_sports_left:
				// 86400*1000 = 86,400,000 ms still fits in an int, so the step is exactly one day.
				now=now-86400*1000;
				nowdate=mSimpleDateFormat.format(now);
				loadHistoryList(false);
				mPullRefreshScrollView.doPullRefreshing(true, 20);
				break;

			case R.id.iv_sports_right:
				// Forward is refused when one more day would pass the current time, so the
				// selected day never moves past today.
				if( now+86400*1000 > System.currentTimeMillis())
				{
					Util.showToastS(mAppContext, "当前已经是最新的数据了哦！");
				}else{
					now=now+86400*1000;
					nowdate=mSimpleDateFormat.format(now);
					loadHistoryList(false);
					mPullRefreshScrollView.doPullRefreshing(true, 20);
				}
				break;

		}
	
}

	/**
	 * Returns hours of effective sleep. Start data followed by end data fill one buffer of 1440
	 * bytes, read as 720 two-byte records of two minutes each.
	 */
	private float getEffectiveSleepTime(String strSsleepdata, String strEsleepdata) {
		byte[] sleepData = new byte[24*60];
        int nIndex = 0;
        int type[] = new int[24*30];
        int steps[] = new int[24*30];
        
        for(int i=0; i<24*60; i++)
        {
        	sleepData[i] = 0;
        }
        nIndex = 0;
	    
        // An empty or odd-length string is skipped whole. Each pair of hex characters becomes one
        // byte, and "FF" counts as 0.
        if(strSsleepdata.length() > 0 && strSsleepdata.length() % 2 == 0)
        {
	        for(int i = 0; i < strSsleepdata.length(); ) {
	        	// Writing stops at index 1439, so at most 1439 bytes are stored and the last slot
	        	// stays 0.
	        	if(nIndex < 24*60-1)
	        	{
	        		String byteStr = strSsleepdata.substring(i,i + 2);  
	        		if(byteStr.equals("FF") || byteStr.equals("ff"))
	        		{
	        			sleepData[nIndex] = 0;
	        		}else{
	        			sleepData[nIndex] = (byte)Integer.parseInt(byteStr,16); 
	        		}
	        		nIndex = nIndex+1;
	        		i = i+2;
	        	}
	        	else
	        	{
	        		break;
	        	}
	        }  
        }
        
        Log.i("","index:" + nIndex);
        // The end data continues at the index where the start data stopped, sharing the same cap.
        if(strEsleepdata.length() > 0 && strEsleepdata.length() % 2 == 0)
        {
			for(int i = 0; i < strEsleepdata.length(); ) {
				if(nIndex < 24*60-1)
	        	{
					String byteStr = strEsleepdata.substring(i,i + 2);  
					if(byteStr.equals("FF") || byteStr.equals("ff"))
					{
						sleepData[nIndex] = 0;
					}else{
						sleepData[nIndex] = (byte)Integer.parseInt(byteStr,16);  
					}
					nIndex = nIndex+1;
					i = i+2;
	        	}
				else
	        	{
					break;
	        	}
			}  
        }
        Log.i("","index2:" + nIndex);
        int sleepTime = 0;
		int j=0;//每两个字节为一条记录，每条记录计两分钟
		for(int i=0; i<24*30; i++)
		{
			// The top two bits of the first byte give the type. Its low six bits and the second
			// byte form a 14-bit step count, e.g. 0x41 0x00 gives type 1 and 256 steps.
			type[i] = Byte2Int(sleepData[j]) >> 6;
			steps[i] = (Byte2Int(sleepData[j]) & 0x3f) * 256 + Byte2Int(sleepData[j+1]);
			j=j+2;
			// A record adds two minutes only for type 1 with at most one step, e.g. 0x40 0x01
			// counts and 0x41 0x00 does not.
			if((type[i] == 1) && (steps[i] <= 1))
				sleepTime += 2;
			Log.i("",i+"type:" + type[i] + "|" + steps[i] );
        }
		float sleepTimeFloat= sleepTime / 60.0F;
		return sleepTimeFloat;

	}

	/**
	 * Reads a signed byte as 0..255, e.g. -64 (0xC0) becomes 192.
	 */
	public int Byte2Int(byte b)
    {
        if (b>=0)
            return (b);
        else
            return (256 + b);
    }


}
