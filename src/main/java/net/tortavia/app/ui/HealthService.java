/*
 * Shows the health service home: a subscription headline, a rotating ad carousel, and buttons that
 * open related screens. onCreate finds the views and calls loadD, which fetches data on a
 * background thread and passes the JSON to handler as a REF message. This way the views are
 * changed only on the main thread. The REF case sets the headline and calls initAD, which builds
 * the pager and indicator dots and starts a Timer that posts 0x20012 every five seconds to advance
 * the page. onDestroy cancels the timer and drops any queued advance messages.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.AdPagerAdapter2;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthService extends BaseActivity{
	private AppContext app;
	static final int REF = 1001;  //刷新数据
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REF:
				// A null obj means getData returned null, and nothing is shown.
				if(msg.obj!=null)
				{
					JSONObject object = (JSONObject) msg.obj;
					
					JSONObject dingyueJsonObject = object.optJSONObject("dingyueJsonObject");
					String dingyueTitle = dingyueJsonObject.optString("dingyue_content", "");
					mTVNewContent.setText(dingyueTitle);
					
					initAD(object.optJSONArray("adArray"));
				}
				break;
			case 0x20012:
				// Wrap-around example with 3 pages: 0 becomes 1, 1 becomes 2, and 2 becomes 3,
				// which equals getCount, so it resets to 0.
				currentPager++;
				// 当前定位到了最后一页，定位到第一页
				if (currentPager == pagerAdapter.getCount()) {
					currentPager = 0;
				}
				vpAd.setCurrentItem(currentPager, true);

				// Every dot is reset to normal first so that only the current page's dot shows as
				// focused.
				for (int i = 0; i < indicators.length; i++) {
					indicators[i].setImageResource(R.drawable.dot_normal);
				}
				indicators[currentPager % pagerAdapter.getCount()]
						.setImageResource(R.drawable.dot_focused);
				break;
			default:
				break;
			}
		}
	};
	LinearLayout linearLayout;
	TextView mTVNewContent;

    private ViewPager vpAd;// 广告
    private LinearLayout llIndicator;
    
    /** 当前页 */
    private int currentPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.health_service);
		mTVNewContent = ((TextView) findViewById(R.id.tv_new_content));
		vpAd = (ViewPager) findViewById(R.id.service_vp_ad);
		llIndicator = (LinearLayout) findViewById(R.id.service_ll_indicator);
		
		loadD();
		
	}
	@Override
	protected void onDestroy() {
		// timer stays null when initAD returned early because there was no array or no pages.
		if (timer != null) {
			timer.cancel();
		}
		// Removes advance messages that are already queued so the handler does not move the pager
		// after the activity is gone.
		handler.removeMessages(0x20012);
		super.onDestroy();
	}
	/**
	 * getData goes through AppContext for cache or network, so it runs off the main thread. If it
	 * throws, the stack trace is printed and no message is sent, so the headline and carousel keep
	 * their layout defaults.
	 */
	private void loadD(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = REF;
				try {
					msg.obj = getData(true);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private AdPagerAdapter2 pagerAdapter;// 广告显示
	private ImageView[] indicators;
    private Timer timer;
	private void initAD(JSONArray array) {
		// A null array returns before any change, so a carousel that was already built stays as it
		// is.
		if (array == null) {			
			return;
		} 
		pagerAdapter = new AdPagerAdapter2(this, array.toString());
		vpAd.setAdapter(pagerAdapter);
		indicators = new ImageView[pagerAdapter.getCount()];
		// LayoutParams sizes are in pixels: each dot is 10 by 10 px with 10 px on the left and
		// right.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
		params.setMargins(10, 0, 10, 0);
		
		llIndicator.removeAllViewsInLayout();
		
		for (int i = 0; i < indicators.length; i++) {
			indicators[i] = new ImageView(this);
			indicators[i].setLayoutParams(params);
			indicators[i].setImageResource(R.drawable.dot_normal);
			llIndicator.addView(indicators[i]);
		}
		currentPager = 0;
		// With zero pages no timer is started, so the advance case, which takes a modulo by
		// getCount, never runs on an empty adapter.
		if (indicators.length == 0) {
			return;
		}
		indicators[currentPager].setImageResource(R.drawable.dot_focused);
		
        /** 每5秒一次滚动广告 */
        timer = new Timer();
        // The first tick comes 5 s after start and then every 5 s. The task runs on the Timer's
        // own thread, so it only sends a message and leaves the view work to handler.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.sendEmptyMessage(0x20012);
            }
        }, 5000L, 5000L);
	}
	/**
	 * Builds the getHealthIndex request for the logged-in user and returns AppContext's JSON for
	 * it. The cache key is Util.MD5Lower16 over the URL, action and user id, so the key changes
	 * with the user. b is passed to getJSONObject unchanged.
	 */
	JSONObject getData(boolean b) throws Exception
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getHealthIndex");
		params.put("userid", ""+app.getLoginUid());
		String cacheKey = Util.MD5Lower16("http://service.example/action/json_201411/healthserver.jsp" + params.get("action")+ params.get("userid"));
		JSONObject readObject = app.getJSONObject(cacheKey,"http://service.example/action/json_201411/healthserver.jsp", b, params);
		return readObject ;
	}
	
	/**
	 * Routes taps by view id. Physical exam and market open PhoneCareService with a page URL that
	 * carries the user id and a title. The other ids open their own activities, and unknown ids do
	 * nothing.
	 */
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.health_service_ll_enquiry:
			startActivity(new Intent(this, DoctorChatList.class));
			break;

		case R.id.health_service_ll_physical_exam://体检服务
			Intent intent3 = new Intent(this, PhoneCareService.class);
			intent3.putExtra("http", "http://service.example/html/conncern/tijian_index.html?userid="+app.getLoginUid());
			intent3.putExtra("title", "体检服务");
			startActivity(intent3);
			break;
			
		case R.id.health_service_ll_market:
			Intent intent5 = new Intent(this, PhoneCareService.class);
			intent5.putExtra("http", "http://service.example/html/conncern/market_index.html?userid="+app.getLoginUid());
			intent5.putExtra("title", "关爱超市");
			startActivity(intent5);
			break;
			
		case R.id.health_service_sub:
			Intent intent1=new Intent(this,SubscribeListActivity.class);
			startActivity(intent1);
			break;
			
		case R.id.health_service_fame:
			Intent intent11=new Intent(this,HealthFame.class);
			startActivity(intent11);
		default:
			break;
		}
	}
}
