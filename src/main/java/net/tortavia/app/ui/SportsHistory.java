/*
 * Shows a member's monthly sports history as swipeable pages, one page per month that the server
 * reports. onCreate loads the current month's data on a background thread through loadData, and
 * the handler receives it as message 131081. The handler fills the months array, throws away any
 * earlier page fragments and builds a new PagerAdapter. That adapter creates the fragments lazily
 * and keeps them in the shared fragment array. The pages run in reverse: page p shows
 * months[months.length-1-p], so months[0] is on the last page, which the pager opens on.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后面多个图标，可用fragment来做，实现动画滑动效果
 *
 */
public class SportsHistory extends FragmentActivity{
	
	/**
	 * The last response from loadData; its "type" flag decides whether it counts as success, and
	 * "jsonarray" lists the months.
	 */
	private JSONObject pressureData;
	private TextView tvTime,tvBack;
	private AppContext app;
	private Handler handler;
	private ProgressBar progressBar;
	private PagerAdapter pagerAdapter;
	/**
	 * Index of the selected pager page; the left and right buttons step from it.
	 */
	private int currentPage=0;
	
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Fragments cached per page by PagerAdapter.getItem, so the next reload can remove them from
	 * the fragment manager before a new adapter replaces the old one.
	 */
	private SportsFragmentHistory[] fragment;
	
	private PopupMenu popupMenu;
	private ViewPager viewPager;
	private String currentMonth;
	/**
	 * Month labels in server order; index i appears on page months.length-1-i.
	 */
	private String[] months;
	/**
	 * Read from the response's "refresh_time" and compared in seconds against the current time to
	 * decide whether a network reload is due.
	 */
	private long refreshTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(AppContext)getApplication();
		setContentView(R.layout.heath_data_page);
		((TextView)findViewById(R.id.health_tv_title)).setText("运动历史数据");
		findViewById(R.id.health_ib_more).setVisibility(View.GONE);
		viewPager=(ViewPager)findViewById(R.id.health_vp);
		tvTime=(TextView)findViewById(R.id.health_tv_time);
		progressBar=(ProgressBar)findViewById(R.id.health_pb);
		tvBack=(TextView)findViewById(R.id.health_tv_backtoday);
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Sent by loadData; msg.obj stays null when the fetch threw, which gives the
				// load-failed toast below.
				case 131081:
					if(msg.obj!=null){
						pressureData=(JSONObject) msg.obj;
						if(pressureData.optBoolean("type", false)){
							long currentTime=new Date().getTime();
							refreshTime=pressureData.optLong("refresh_time", currentTime);
							// 86400 seconds is one day, so a cached result older than a day
							// triggers a second loadData with isRefresh true, whose reply runs
							// through this handler again.
							if((currentTime/1000-refreshTime)>86400&&app.isNetworkConnected()){//超过一天，从网络刷新
								loadData(true,currentMonth);
							}
							
							JSONArray json=pressureData.optJSONArray("jsonarray");
							months=new String[json.length()];
							if(json.length()>0){
								for(int i=0;i<json.length();i++){
									JSONObject jsonObject=json.optJSONObject(i);
									months[i]=jsonObject.optString("month");
								}
								// months[0] becomes the shown month, and it sits on the last page
								// selected below.
								currentMonth=months[0];
								tvTime.setText(currentMonth);
								// Old fragments must be removed before the new adapter is set, or
								// the fragment manager would keep pages from the previous month
								// list; committing allowing state loss lets this run even after
								// the activity state has been saved.
								if(fragment!=null){
									FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
									for(int i=0;i<fragment.length;i++){
										if(fragment[i]!=null){
											transaction.remove(fragment[i]);
										}
									}
									try{
										transaction.commitAllowingStateLoss();	
									}catch(IllegalStateException e){
										e.printStackTrace();
									}
								}
								pagerAdapter=new PagerAdapter(getSupportFragmentManager());
								viewPager.setAdapter(pagerAdapter);
								// With 3 months, this selects page 2, which shows months[0].
								viewPager.setCurrentItem(months.length-1);
							}else{
								Util.toastS(SportsHistory.this, R.string.no_data);
							}
						}else{
							Util.toastS(SportsHistory.this, pressureData.optString("msg", getString(R.string.unknow_error)));
						}
					}else{
						Util.toastS(SportsHistory.this, R.string.load_failed);
					}
					// Hidden on every outcome of message 131081, so the bar shown by loadData
					// always goes away.
					progressBar.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		//每天从网络加载一次数据
		long currentTime=new Date().getTime();
		// "yyyy-MM-dd" cut to its first 7 characters leaves the "yyyy-MM" month key sent to the
		// server.
		currentMonth=dateFormat.format(new Date(currentTime)).substring(0,7);
		loadData(false,currentMonth);
		tvTime.setText(currentMonth);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage=position;
				// Maps the page back to its label; with 3 months, page 0 shows months[2].
				tvTime.setText(months[months.length-1-position]);
				// The "back to today" link is hidden only on the last page, the one holding
				// months[0].
				if(position==months.length-1){
					tvBack.setVisibility(View.GONE);
				}else{
					tvBack.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		
		// Menu anchored to the "more" button; its record item opens BloodPressureRecord with
		// request code 4, and the other items only show a toast.
		popupMenu=new PopupMenu(this, R.layout.health_data_popup_menu, findViewById(R.id.health_ib_more));
		int[] ids={R.id.popup_ll_record,R.id.popup_ll_history,R.id.popup_ll_ranking,R.id.popup_ll_share};
		popupMenu.setOnClickListener(ids, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.popup_ll_record:
					startActivityForResult(new Intent(SportsHistory.this, BloodPressureRecord.class),4);
					break;
				case R.id.popup_ll_history:
					Util.toastS(SportsHistory.this, "history");
					break;
				case R.id.popup_ll_ranking:
					Util.toastS(SportsHistory.this, "ranking");
					break;
				case R.id.popup_ll_share:
					Util.toastS(SportsHistory.this, "share");
					break;
				}
				popupMenu.dismiss();
			}
		});
	}
	
	/**
	 * Does nothing when IndexActivity.currentMember is null, so neither the progress bar nor the
	 * handler runs. The cache key joins the action, user id and month, and isRefresh is passed to
	 * app.getJSONObject.
	 */
	public void loadData(final boolean isRefresh,final String month) {
		if(IndexActivity.currentMember!=null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg=handler.obtainMessage(131081);
					String key="sportdatamonthatlast"+IndexActivity.currentMember.get("key_userid")+month;
					HashMap<String, Object> params=new HashMap<String, Object>(){{
						put("action", "sportdatamonthatlast");
						put("userid", IndexActivity.currentMember.get("key_userid"));
						put("month", month);
					}};
					try {
						msg.obj=app.getJSONObject(key, "http://api.example/action/json_201411/sports.jsp", isRefresh, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			progressBar.setVisibility(View.VISIBLE);	
		}
	}	

	/**
	 * Dispatches clicks by view id for the title (close), the more button, the left and right
	 * arrows, the month picker and the back-to-today link.
	 */
	public void onClick(View v){
		switch(v.getId()){
		case R.id.health_tv_title:
			finish();
			break;
		case R.id.health_ib_more:
			popupMenu.show();
			break;
		case R.id.health_ib_left:
			// Page 0 is the earliest month, so moving left stops there.
			if(currentPage>0){
				viewPager.setCurrentItem(currentPage-1);
			}else{
				Util.toastS(this, R.string.no_more);
			}
			break;
		case R.id.health_rl_time:
			if(months!=null&&months.length>0){
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				// Dialog row "which" lists months in server order, so it maps to page
				// months.length-1-which, the same reversal the pager uses.
				builder.setItems(months, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(pagerAdapter!=null)
							if(viewPager.getCurrentItem()!=months.length-1-which)
								viewPager.setCurrentItem(months.length-1-which);
					}
				});
				builder.show();	
			}	
			break;
		case R.id.health_tv_backtoday:
			viewPager.setCurrentItem(months.length-1);
			break;
		case R.id.health_ib_right:
			// months is null until the first successful response, and the null check keeps this
			// branch from failing before then.
			if(months!=null&&currentPage<months.length-1){
				viewPager.setCurrentItem(currentPage+1);
			}else{
				Util.toastS(this, R.string.no_more);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reads the activity's months when it is built and sizes the fragment array to it, so it must
	 * be created only after months is filled.
	 */
	public class PagerAdapter extends FragmentPagerAdapter{
	
		public PagerAdapter(FragmentManager fm) {
			super(fm);
			fragment=new SportsFragmentHistory[months.length];
		}
		@Override
		public Fragment getItem(int pos) {
			if(fragment[pos]==null){
				// Reversed lookup: page pos shows months[months.length-pos-1].
				fragment[pos]=SportsFragmentHistory.newInstance(months[months.length-pos-1]);
			}
			return fragment[pos];
		}
		
		@Override
		public int getCount() {
			return months.length;
		}
		
	}
	
}
