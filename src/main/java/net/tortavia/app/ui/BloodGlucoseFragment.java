/*
 * Shows one day's blood glucose readings as a seven-bar histogram inside a pull-to-refresh scroll
 * view. onCreate parses the JSON array text passed through newInstance into bp_sbp, with one slot
 * per time period, and onCreateView builds the view and draws those values. A pull-down calls
 * loadData, which fetches the day on a background thread and posts the result to handler; the
 * handler rebuilds bp_sbp, redraws the histogram and ends the refresh. The handler, histogram and
 * pullScrollView are shared by these paths, so onCreate and onCreateView must both have run before
 * a loadData result is handled.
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
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.Draw_Zhu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 血糖管理界面的子界面，显示当天血糖数据的界面
 */
public class BloodGlucoseFragment extends Fragment {
	/**
	 * Bundle key under which newInstance stores the day's JSON array text and onCreate reads it
	 * back.
	 */
	private static final String ARG_DATA = "glucose_data";
	
	private Handler handler;
	private AppContext app;
	private Context context;
	
	//引用我的家庭界面传过来的血糖数据
	private JSONArray array;
	/**
	 * Held in seconds, not milliseconds; it is multiplied by 1000 before it is formatted.
	 */
	private long refreshTime;
	//当前显示的日期
	private String measureDay;
	/**
	 * Last response object handed to the handler, kept whether it reports success or not.
	 */
	private JSONObject onDayObject;
	//下拉刷新scrollview
	private PullToRefreshScrollView pullScrollView;
	//血糖管理柱状图控件
	private Draw_Zhu histogram;
	//柱状图数值
	private float[] bp_sbp;
	//不同时间段名称
	private String[] bp_time = {"早餐前","早餐后","午餐前","午餐后","晚餐前","晚餐后","睡前"};
	//用于显示刷新的时间
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Formats the month-day hour:minute text shown as the pull-to-refresh view's last-updated
	 * label.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	//传参数
	public static BloodGlucoseFragment newInstance(String data){
		BloodGlucoseFragment fragment = new BloodGlucoseFragment();
		Bundle args = new Bundle();
		// The data travels in the fragment arguments, so it is still available when the system
		// recreates the fragment.
		args.putString(ARG_DATA, data);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the array parsed in onCreate, or the one from the latest successful response, since
	 * the handler replaces it.
	 */
	public JSONArray getData(){return array;}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    // Created in onCreate on the main thread, so handleMessage runs there and may update views
	    // directly.
	    handler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case 131081:
					if (msg.obj != null){
						onDayObject = (JSONObject)msg.obj;
						// A true "type" means success; otherwise the response's "msg" is shown,
						// falling back to a generic error string.
						if (onDayObject.optBoolean("type", false)){
							//取得json对象
							array = onDayObject.optJSONArray("jsonarray");
							//放入测量值得数值
							bp_sbp = new float[7];
							// A new array is used so slots missing from the response read 0
							// instead of keeping old values.
							for (int i=0;i<array.length();i++){
								JSONObject object = array.optJSONObject(i);
								//新数据格式，数据索引上边有标示
								int index = object.optInt("timetype");
								// timetype is clamped to 0..6 to match the seven bp_time labels,
								// e.g. 9 lands in slot 6 and -2 in slot 0; when two entries share
								// a slot, the later one wins.
								if(index > 6)index = 6;
								if(index < 0)index = 0;
								bp_sbp[index] = (float)object.optDouble("bloodglucose");
							}
							//显示柱状图
							histogram.setValue(new float[][]{bp_sbp},bp_time);
							histogram.invalidate();

							long now = new Date().getTime();
							// refresh_time is in seconds; when it is absent, the current time in
							// seconds is used, so the label shows now.
							refreshTime = onDayObject.optLong("refresh_time",now / 1000);
							pullScrollView.setLastUpdatedLabel(timeFormat.format(new Date(refreshTime * 1000L)));
						}else {
							Util.toastS(context, onDayObject.optString("msg", context.getString(R.string.unknow_error)));
						}
					}else {
						// A null obj means the background fetch threw or returned nothing.
						Util.toastS(context, R.string.load_failed);
					}
					// Runs on every branch, so the pull-down indicator stops whether loading
					// succeeded or not.
					pullScrollView.onPullDownRefreshComplete();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};	
	    //基本配置
	    try{
	    	// If the argument text is not a JSON array, the exception is only logged, and array
	    	// and bp_sbp keep their previous values.
	    	array = new JSONArray(getArguments().getString(ARG_DATA));
	    	//放入测量值得数值
			bp_sbp = new float[7];
			for (int i=0;i<array.length();i++){
				JSONObject object = array.optJSONObject(i);
				int index = object.optInt("timetype");
				if(index > 6)index = 6;
				if(index < 0)index = 0;
				bp_sbp[index] = (float)object.optDouble("bloodglucose");
			}
	    }catch (JSONException e){e.printStackTrace();}
	}
	
	//界面生成
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//基本系统配置
		context = inflater.getContext();
		app = (AppContext)context.getApplicationContext();
	    final Resources res = getResources();

	    //下拉刷新框架
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,
	        	ViewGroup.LayoutParams.MATCH_PARENT);
	    // A FrameLayout root fills the parent and holds the pull-to-refresh view, which also fills
	    // it.
	    ViewGroup layout = new FrameLayout(getActivity());
	    layout.setLayoutParams(params);
	    //初始化下拉刷新scrollview
	    pullScrollView = new PullToRefreshScrollView(context);
	    pullScrollView.setLayoutParams(params);
	    //设置下拉刷新的监听，刷新时重新读取数据
	    pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){
	    	@Override
	        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
	            //刷新界面数据
	        	loadData(true);
	        }
	        @Override
	        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
	            
	        }
	    });
	    //将界面内容加载到scrollview中
	    ScrollView scrollView = pullScrollView.getRefreshableView();
	    //添加界面内容
	    View view = inflater.inflate(R.layout.blood_glucose_item, scrollView);
	    //柱状图
	    histogram = (Draw_Zhu)view.findViewById(R.id.glucose_histogram);
	    histogram.setPiller1Color(res.getColor(R.color.view_rect_normol1));
	    histogram.setPiller2Color(res.getColor(R.color.view_rect_normol2));
	    histogram.setBackColor(res.getColor(R.color.view_back));
	    histogram.setBackColor_high(res.getColor(R.color.view_back_high));
	    histogram.setBackColor_low(res.getColor(R.color.view_back_low));
	    histogram.setTableColor(res.getColor(R.color.view_table));
	    histogram.setTextColor(res.getColor(R.color.silver));
	    
        histogram.setTable(5, 0, 1,5);
        // Draws the values parsed in onCreate, before any network load has happened.
        histogram.setValue(new float[][]{bp_sbp},bp_time);
        histogram.invalidate();	
        
        //刷新时间设置
        long now = new Date().getTime();
		// The initial data carries no refresh time, so the label starts at the current time.
		pullScrollView.setLastUpdatedLabel(timeFormat.format(new Date(now)));

	    layout.addView(pullScrollView);
		return layout;
	}

	/**
	 * Description: 刷新数据
	 * @param refresh 是否刷新
	 */
	public void loadData(final boolean refresh){
		// measureDay is the first ten characters of the first entry's bg_measure_time; with an
		// empty array it keeps its previous value.
		if (array.length() > 0) measureDay = array.optJSONObject(0).optString("bg_measure_time").substring(0, 10);
    	// Network access runs off the main thread, and the result comes back to handler as a
    	// message.
    	new Thread(new Runnable(){
    		public void run(){
    			//消息对象
    			Message msg = handler.obtainMessage(131081);
    			//缓存名字
        		String cacheName = "daytanglist"+MyFamily.currentMember.optInt("mem_userid")+measureDay;
        		//向服务器发送数据
        		@SuppressWarnings("serial")
				HashMap<String,Object> param = new HashMap<String,Object>(){{
    				put("action","daytanglist");
    				put("userid",MyFamily.currentMember.optInt("mem_userid"));
    				put("day",measureDay);
    			}}; 
    			try {
    				// On an exception, msg.obj stays null and the handler reports a load failure.
    				msg.obj = app.getJSONObject(cacheName,"http://health.example/action/json_201411/bloodglucose.jsp",refresh,param);
				}catch (Exception e) {e.printStackTrace();}
    			// The message is sent even after a failure, so the handler always clears the
    			// refresh indicator.
    			handler.sendMessage(msg);
    		}
    	}).start();
    }
}
