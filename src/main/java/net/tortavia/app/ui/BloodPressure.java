/*
 * Shows a family member's blood pressure records one day per page in a ViewPager. A background
 * thread loads the data, and a Handler on the main thread receives the JSON result. The handler
 * splits the flat record list into day groups kept in arrays. The pager adapter then builds one
 * fragment per group, with page order reversed against group order. Arrow buttons, a day picker
 * and a popup menu move between pages or open other screens. On destroy, records held by the
 * fragments are merged back into the loaded list by bp_id and written to the disk cache under the
 * key used when loading.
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
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodPressure extends FragmentActivity {
	
	private AppContext app;
	private JSONObject pressureData;
	private JSONArray array;
	private List<JSONArray> arrays = new ArrayList<JSONArray>();
	private String[] days;
	/**
	 * Indexed by page, not by group. It is recreated with the size of arrays each time a new
	 * adapter is built, and filled as pages are instantiated.
	 */
	private BloodPressureFragment[] fragment;
	private ViewPager viewPager;
	/**
	 * Updated only by the page change listener, so the arrow buttons step from the last selected
	 * page.
	 */
	private int currentPage = 0;
	private TextView tvTime, tvBack;
	private ProgressBar progressBar;
	private Handler handler;
	private long refreshTime;
	private PopupMenu popupMenu;
	private PressurePagerAdapter pagerAdapter;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.blood_pressure);
		
		viewPager = (ViewPager) findViewById(R.id.pressure_vp);
		tvTime = (TextView) findViewById(R.id.pressure_tv_time);
		progressBar = (ProgressBar) findViewById(R.id.pressure_pb);
		tvBack = (TextView) findViewById(R.id.pressure_tv_backtoday);
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// This is the only code loadData sends. A null obj means the fetch threw or
				// returned nothing.
				case 131081:
					if(msg.obj != null){
						pressureData = (JSONObject) msg.obj;
						if(pressureData.optBoolean("type", false)){
							JSONArray dayArray = pressureData.optJSONArray("dayArr");
							days = new String[dayArray.length()];
							for(int i=0; i<dayArray.length(); i++){
								JSONObject jsonObject = dayArray.optJSONObject(i);
								days[i] = jsonObject.optString("day");
							}
							array = pressureData.optJSONArray("jsonarray");
							if(array.length() > 0){
								// group consecutive records measured on the same day
								arrays = new ArrayList<JSONArray>();
								// The index advances inside the inner loop, so the outer loop has
								// no step. Only adjacent records are compared, so dates A, A, B, A
								// give the groups [A, A], [B], [A]. Each bp_measuretime needs at
								// least 10 characters.
								for(int i=0; i<array.length(); ){
									JSONArray jsonArray = new JSONArray();
									JSONObject object = array.optJSONObject(i);
									String timeS = object.optString("bp_measuretime").substring(0,10);
									while(true){
										jsonArray.put(object);
										i++;
										if(i < array.length()){
											object = array.optJSONObject(i);
											String timeE = object.optString("bp_measuretime").substring(0,10);
											if(!timeS.equals(timeE)){
												arrays.add(jsonArray);
												break;
											}
										}else{
											arrays.add(jsonArray);
											break;
										}
									}
								}
								// Old pages are removed first because FragmentPagerAdapter finds
								// fragments by a tag built from the pager id and position. Without
								// this it would reattach fragments holding the previous data
								// instead of calling getItem. commitAllowingStateLoss lets this
								// run after state has been saved.
								if(fragment != null){
									FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
									for(int i=0; i<fragment.length; i++){
										if(fragment[i] != null){
											transaction.remove(fragment[i]);
										}
									}
									try {
										transaction.commitAllowingStateLoss();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
								}
								pagerAdapter = new PressurePagerAdapter(getSupportFragmentManager());
								viewPager.setAdapter(pagerAdapter);
								tvTime.setText(groupDay(arrays.size()-1));
								// Opens on the last page, which holds the first group as set just above.
								viewPager.setCurrentItem(arrays.size()-1);
								long currentTime = new Date().getTime();
								refreshTime = pressureData.optLong("refresh_time", currentTime);
								// refresh_time is compared in seconds against the clock in
								// seconds, so a stored time more than 86400 seconds old triggers
								// one network reload while the current pages stay shown. If
								// refresh_time is missing, the millisecond default makes the
								// difference negative and no reload follows.
								if(currentTime/1000 - refreshTime > 3600*24 && app.isNetworkConnected()){
									loadData(true);
								}
							}else{
								Util.toastS(BloodPressure.this, R.string.no_data);
							}
						}else{
							Util.toastS(BloodPressure.this, pressureData.optString("msg", getString(R.string.unknow_error)));
						}
					}else{
						Util.toastS(BloodPressure.this, R.string.load_failed);
					}
					// Reached on every branch of this case, failures included.
					progressBar.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			}
		};
		loadData(false);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// Page and group indices run in opposite directions. With 7 groups, page 6 shows
				// the first group and page 0 shows the last.
				tvTime.setText(groupDay(position));
				// The last page holds the first group, so the back button is hidden only there.
				if(position == arrays.size()-1){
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
		
		popupMenu = new PopupMenu(this, R.layout.health_data_popup_menu, findViewById(R.id.pressure_ib_more));
		int[] ids = new int[]{R.id.popup_ll_record,R.id.popup_ll_history,R.id.popup_ll_ranking, R.id.popup_ll_share};
		popupMenu.setOnClickListener(ids, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.popup_ll_record:
					startActivityForResult(new Intent(BloodPressure.this, BloodPressureRecord.class),4);
					break;
				case R.id.popup_ll_history:
					startActivity(new Intent(BloodPressure.this, BloodPressureHistory.class));
					break;
				case R.id.popup_ll_ranking:
					Util.toastS(BloodPressure.this, "ranking");
					break;
				case R.id.popup_ll_share:
					Util.toastS(BloodPressure.this, "share");
					break;
				default:
					break;
				}
				popupMenu.dismiss();
			}
		});
	}
	
	public void loadData(final boolean isRefresh) {
		// With no selected member nothing is fetched and the spinner is left as it is.
		if(MyFamily.currentMember != null){
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(131081);
				// Matches the key saveData passes to setDiskCache.
				final String key = "7dayxueyalist"+MyFamily.currentMember.optInt("mem_userid");
				@SuppressWarnings("serial")
				HashMap<String, Object> params = new HashMap<String, Object>(){{
					put("action", "7dayxueyalist");
					put("userid", MyFamily.currentMember.optInt("mem_userid"));
				}};
				// If getJSONObject throws, obj stays null and the handler reports a load failure.
				try {
					msg.obj = app.getJSONObject(key, "http://health.example/action/json_201411/bloodpressure.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
			// Shown on the calling thread right after the worker starts; the handler hides it once
			// the result arrives.
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.pressure_tv_title:
			finish();
			break;
		case R.id.pressure_ib_more:
			popupMenu.show();
			break;
		case R.id.pressure_ib_left:
			// Lower page indices hold later groups in arrays, so left moves toward the last group.
			if(currentPage > 0){
				viewPager.setCurrentItem(currentPage-1);
			}else{
				Util.toastS(BloodPressure.this, R.string.no_more);
			}
			break;
		case R.id.pressure_rl_time:
			// The list comes from dayArr, which may include days with no group; choosing one of
			// those leaves the page unchanged.
			if(days != null && days.length > 0){
				new AlertDialog.Builder(this).setItems(days, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dialog item "which" is a day; the pager goes to the page whose group is
						// that day, unless that page is already selected.
						for(int p=0; pagerAdapter != null && p<arrays.size(); p++){
							if(groupDay(p).equals(days[which])){
								if(viewPager.getCurrentItem()!=p)
									viewPager.setCurrentItem(p);
								break;
							}
						}
					}
				}).show();
			}
			break;
		case R.id.pressure_tv_backtoday:
			// Jumps to the last page, which holds arrays[0].
			viewPager.setCurrentItem(arrays.size()-1);
			break;
		case R.id.pressure_ib_right:
			if(days != null && currentPage < arrays.size()-1){
				viewPager.setCurrentItem(currentPage+1);
			}else{
				Util.toastS(BloodPressure.this, R.string.no_more);
			}
			break;
		}
	}
	
	/**
	 * Maps a page to its group with size-1-page and returns the first ten characters of that
	 * group's first bp_measuretime. With 3 groups, page 0 reads arrays[2].
	 */
	private String groupDay(int page){
		JSONObject first = arrays.get(arrays.size()-1-page).optJSONObject(0);
		return first.optString("bp_measuretime").substring(0,10);
	}
	
	public void saveData(){
		try {
			// pagerAdapter stays null until a non-empty result has been handled, so nothing is
			// saved before then. The merged list replaces jsonarray, and the whole pressureData
			// object is cached.
			if(pagerAdapter != null){
				pressureData.put("jsonarray", pagerAdapter.getData());
				final String key = "7dayxueyalist"+MyFamily.currentMember.optInt("mem_userid");
				app.setDiskCache(key, pressureData.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public class PressurePagerAdapter extends FragmentPagerAdapter{

		public PressurePagerAdapter(FragmentManager fm) {
			super(fm);
			// Each new adapter starts with an empty fragment array sized to the current group
			// count.
			fragment = new BloodPressureFragment[arrays.size()];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may return a fragment the FragmentManager already holds without calling
			// getItem. Recording it here keeps fragment in step with the pages actually shown.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof BloodPressureFragment)
				fragment[position] = (BloodPressureFragment) obj;
			return obj;
		}

		@Override
		public Fragment getItem(int position) {
			if(fragment[position] == null){
				// Passes the group as a JSON string, using the same reversed index as groupDay.
				fragment[position] = BloodPressureFragment.newInstance(arrays.get(arrays.size()-position-1).toString());
			}
			return fragment[position];
		}
		
		/**
		 * Mutates and returns the same array the handler loaded. Only fragments instantiated since
		 * this adapter was built contribute.
		 */
		public JSONArray getData(){
			for(int i=0; i<fragment.length; i++){
				if(fragment[i] != null){
					JSONArray jsonArray = fragment[i].getData();
					for(int j=0; j<jsonArray.length(); j++){
						putObject(jsonArray.optJSONObject(j));
					}
				}
			}
			return array;
		}
		
		/**
		 * Replaces the record with the same bp_id in place. A record whose bp_id is not already in
		 * array is dropped and false is returned.
		 */
		public boolean putObject(JSONObject object){
			int index = containsObject(object.optInt("bp_id"));
			if(index != -1){
				try {
					array.put(index, object);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		
		/**
		 * Linear scan returning the first index whose bp_id equals id, or -1. A record without
		 * bp_id reads as 0.
		 */
		public int containsObject(long id){
			for(int i=0; i<array.length(); i++){
				JSONObject current = array.optJSONObject(i);
				if(current.optInt("bp_id") == id){
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return arrays.size();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		// Request code 4 is the one the popup menu uses to open BloodPressureRecord. A successful
		// result reloads with isRefresh set to true.
		case 4:
			if(resultCode == RESULT_OK){
				loadData(true);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// Runs before super so the fragments' data is merged and cached while the activity still
		// holds it.
		saveData();
		super.onDestroy();
	}
}
