/*
 * Shows one family member's daily step and sport data, drawn from two sources: server replies
 * fetched on worker threads, and a Bluetooth LE wristband read through MyBLE. Loader threads store
 * results in mysport, sportsdoc or the list fields, then post codes to mmhandler, ccHandler,
 * handler or handler2, which update the views on the main thread. Wristband broadcasts reach a
 * receiver that schedules timer codes on the static mHandler; doSync then reads seven days in
 * 3-hour chunks through transform. transform caches each day as a getsports-shaped reply and
 * triggers post805Data to upload them. A manual form posts single sport entries, and setCurPoint
 * shows one of four tab panels; onCreate must run intiPullRefreshScrollView, init and initview in
 * that order.
 */
package net.velsaro.app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.solrivex.wp803.CircleProgress;
import com.solrivex.wp803.CurveView;
import com.solrivex.wp803.DBAdapter;
import com.solrivex.wp803.MovementData;
import com.solrivex.wp803.Record;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.MyBLE;
import net.tortavia.app.ScanBleActivity;
import net.tortavia.app.ui.HistoryYundongActivity;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.SelectSportActivity;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.DateUtil;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.ListView_sports_Adapter;
import net.velsaro.app.adapter.ListView_sports_lishi_Adapter;
import net.velsaro.app.adapter.SportHistoryListAdapter;
import net.velsaro.app.api.AjaxDate;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthSports extends Activity  implements OnClickListener{
	/**
	 * Message code that loadHistoryList sets on its result and that handler2 switches on.
	 */
	private static final int REFHISTORY = 1002;
	private AppContext app;
	private Context context;
	private DBAdapter mdb;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	LinearLayout linearLayout;
	/**
	 * Date text taken from the "key_time1" intent extra; loadsportData falls back to it when the
	 * current member map has no non-empty "key_time".
	 */
	String keytime1="";
	/**
	 * SharedPreferences file name that holds the last chosen wristband's name and address.
	 */
	private String PREFS_NAME="BLE_Device";
	private int selectnum;
	/**
	 * Today's date as [yyyy, MM, dd] strings, filled in init from dateFormat; inputStatusOK
	 * compares the manual-entry date against these parts.
	 */
	private String[] currentTime;
	private JSONObject dataObject;
	/**
	 * Detail array ("sportsArr") from the latest message 102. SportsItemAdapter reads this field
	 * on every call, so the report list always reflects the last assignment.
	 */
	private JSONArray familyArray;
	private JSONObject familyDataObject;
	/**
	 * Static so the timer tasks, the broadcast receiver and post805Data can post BLE and sync
	 * codes to it; init creates it anew each time the activity is created.
	 */
	public static Handler mHandler;
	/**
	 * Compared with "yundong" before the elapsed-time counter and the live step count are updated;
	 * nothing in this class changes it.
	 */
	public static String actionapp="yundong";
	/**
	 * Server refresh stamp in seconds; when a reply has no "refresh_time", the current time
	 * divided by 1000 is used.
	 */
	private long refreshTime;
	/**
	 * Filled on loader threads and read by UpViews on the main thread after message 100 or 101
	 * arrives, so those messages must be sent only after the fields are set.
	 */
	public MySport mysport=new MySport();
	private ImageView iv_sports_left;
	private ImageView iv_sports_right;
	/**
	 * Manual-entry date. mMonth is 1-based (1–12), so the date dialogs open with mMonth - 1 and
	 * store monthOfYear + 1.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private Handler handler;
	/**
	 * Shared by both time pickers: the duration picker and the start-time picker write the same
	 * two fields.
	 */
	private int mhour;
	private int mminite;
	private TextView start_date;
	private TextView end_date;
	/**
	 * Set by the negative button of the start and end date dialogs so that onDateSet ignores a
	 * selection; the positive button clears it before forwarding the click.
	 */
	private boolean isCancel = false;
	/**
	 * Becomes true once the user picks a valid history start or end date; history() then sends
	 * that range instead of the loaded report data.
	 */
	private boolean isByHand = false;

	private LinearLayout sport_input_ll_time;
	private Button btn_save_data;
	private TextView sports_input_tv_date;
	private TextView sport_input_tv_cxtime;
	private TextView sport_input_tv_time;
	private LinearLayout sport_input_ll_cxtime;
	private TextView sport_input_tv_xm;
	private TextView sports_xiangmu;
	private TextView sports_kcal_title;
	private TextView sports_chixu_time;
	
	private BroadcastReceiver mReceiver;
	private Record mTodayRecord;
	private TextView tv_family_sport;
	/**
	 * Passed to ScanBleActivity as the "redname" extra; with spaces removed, it also prefixes the
	 * preference keys read in init.
	 */
	private String mstrRedName = "808A";
	/**
	 * 0 means idle and 1 means a connect attempt with its progress dialog has begun. The connect
	 * button acts only at 0, and cancelling the dialog or choosing a new device returns it to 0.
	 */
	private int mnBLEState = 0;
	private List<Doc> tab4listdata = new ArrayList<Doc>();
	
	
	public Handler ddHandler = new Handler() {
	};
	
	
	/**
	 * Routes replies from loadData, bleloadData and the delete thread. msg.what 1 drives the ring
	 * chart; otherwise msg.arg2 picks the target: 0 refills the day list and picks the shown
	 * record, 1 refills the history list, and 3 reports a delete result. msg.arg1 values 1, 2 and
	 * 4 replace the list contents; other values leave them alone.
	 */
	public Handler ccHandler = new Handler() {

		public void handleMessage(Message msg) {
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	    	// Both pull indicators are ended before anything else, so the spinner stops even when
	    	// the reply is null or an error.
	    	mPullRefreshScrollView.onPullDownRefreshComplete();
	    	mPullRefreshScrollView.onPullUpRefreshComplete();
	    	mPullRefreshScrollView.setLastUpdatedLabel(mSimpleDateFormat
	    			.format(new Date()));
			if (msg.what == 1) {
				if (msg.obj != null) {
					JSONObject onDayObject = (JSONObject) msg.obj;
					if (onDayObject.optBoolean("type", false)) {
						JSONObject object = onDayObject
								.optJSONObject("datajson");
						// The completion text is steps/target as a percentage with one decimal.
						// For 4500 steps against a 10000 target the label reads 45.0%, and the
						// ring position is 4500 / 10000.001 * 360, about 161 degrees.
						int steps = object.optInt("am_data", 0)
								+ object.optInt("pm_data", 0);
						int aim = object.optInt("target", 0);
						if (steps<=0){
							drawChart.setTextT("已完成0%", false);
						}else{
							drawChart.setTextT(String.format("已完成%1.1f%s",
									100.0 * steps / aim, "%"), false);
						}
						// Adding 0.001 keeps this division defined when the target is 0.
						drawChart.setPos((int) ((steps)
								/ (aim + 0.001) * 360));
						drawChart.Animation(800);
						long currentTime = new Date().getTime();
						refreshTime = onDayObject.optLong("refresh_time",
								currentTime / 1000);
					} else {
						Util.toastS(
								context,
								onDayObject.optString("msg",
										getString(R.string.unknow_error)));
					}
				} else {
					Util.toastS(context, R.string.load_failed);
				}
			}

		// The previous-day button disabled itself on click; re-enabling it here means the next tap
		// is accepted only after a reply or a failure arrives.
		viewxiayiri();
		shangyiri.setClickable(true);
		if (msg.obj != null) {
			familyDataObject = (JSONObject) msg.obj;
			if(!app.isNetworkConnected()){
				// The offline message appears only on a forced refresh (arg1 2).
				if(msg.arg1==2){
					Util.toastS(context, familyDataObject.optString("msg",getString(R.string.error_network)));
				}	
			};

		if (familyDataObject.optBoolean("type", false)) {
			java.util.List<Doc> abc;
			long currentTime = new Date().getTime();
			refreshTime = familyDataObject.optLong("refresh_time",
					currentTime / 1000);
		// 3600 * 12 is 43200 s, so a reply whose refresh stamp is more than 12 hours old triggers
		// a network check.
		if (currentTime / 1000 - refreshTime > 3600 * 12) {
			app.isNetworkConnected();
		}
		if(msg.arg2==0){
			JSONArray	familyArray = familyDataObject
						.optJSONArray("sterArr");
				System.out.println(familyArray.toString());
				  sportsdoc=new Doc();
				 // Util.getlist turns the JSON array into Doc rows for the adapter.
				 abc = Util.getlist(familyArray);
				 int i=0;
			switch (msg.arg1){
			case 1:
			case 2:
			case 4:
				tab2listdata.clear();
				tab2listdata.addAll(abc);
				// Scans for the first record whose sport_item is the walking label with positive
				// am_data. The counter i stops later matches from replacing it, and sportsdoc
				// stays a fresh empty Doc when none matches.
				for (Doc abc1 : abc) {
					System.out.println(abc1);
					if(AjaxXml.getString(abc1.get("sport_item")).equals("步行")&&abc1.getIn("am_data")>0){
						if(i==0){
							sportsdoc=abc1;
							i++;
						}
					}
				}
				break;
			}

			tab2listdata.size();
			tab2_adapter.notifyDataSetChanged();
			tab2listviewRefresh.onPullDownRefreshComplete();
			tab2listviewRefresh.onPullUpRefreshComplete();
			// Re-renders the summary from the record just picked.
			changeuserDate();
		}
		// History-list replies: only that list and its pull indicators change.
		if(msg.arg2==1){
			JSONArray familyArray = familyDataObject.optJSONArray("sterArr");
			abc = Util.getlist(familyArray);
			switch (msg.arg1){
			case 1:
			case 2:
			case 4:
				tab4listdata.clear();
				tab4listdata.addAll(abc);
				break;
			}

			tab4_adapter.notifyDataSetChanged();
			tab4listviewRefresh.onPullDownRefreshComplete();
			tab4listviewRefresh.onPullUpRefreshComplete();
		
		}
		// Delete replies arrive with arg2 3 and arg1 0, so no list is replaced and only the server
		// message is shown.
		if(msg.arg2==3){
			Util.toastS(context, familyDataObject.optString("msg",
					getString(R.string.unknow_error)));
		}
		} else {
			Util.toastS(context, familyDataObject.optString("msg",
					getString(R.string.unknow_error)));
		}
		} else {

			Util.toastS(context, R.string.load_failed);
		}
		}
		
	};
	/**
	 * Handles the per-day summary: 100 shows the record stored in mysport, 101 shows zeros with
	 * mysport's date, and 102 renders the detail array and the step curve.
	 */
	public Handler mmhandler = new Handler() {

		public void handleMessage(Message msg) {
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	    	mPullRefreshScrollView.onPullDownRefreshComplete();
	    	mPullRefreshScrollView.onPullUpRefreshComplete();
	    	mPullRefreshScrollView.setLastUpdatedLabel(mSimpleDateFormat
	    			.format(new Date()));

			if (msg.what == 100) {
				UpViews();
			}if (msg.what == 101) {
				UpViews1();
			}
			if (msg.what == 102) {
				System.out.println(msg.obj+"运动进来102");
				if (msg.obj != null) {
				familyDataObject = (JSONObject) msg.obj;
				familyArray = familyDataObject.optJSONArray("sportsArr");
				if(familyArray.length()>0){
					try {
						JSONObject jsonObject = familyArray.getJSONObject(0);
						mbQuxian = jsonObject.optInt("quxian") == 1;
						if(!mbQuxian)
						{
							layoutGraph1.setVisibility(View.VISIBLE);
							layoutGraph2.setVisibility(View.GONE);
						}   
						else {
							String strAlldata = jsonObject.optString("all_data");
							// all_data must be exactly 2880 hex characters, which is 1440 bytes;
							// any other length leaves the curve unchanged. "FF"/"ff" pairs become
							// 0, so empty slots count no steps.
							if(strAlldata.length() == 1440*2)
							{
								byte[] buffer = new byte[1440];
								for(int i = 0; i < 1440; i++)
								{
									String s = strAlldata.substring(i*2, i*2+2);
									if(s.equals("FF") || s.equals("ff"))
										buffer[i] = 0;
									else
										buffer[i] = (byte) Integer.parseInt(s, 16);
								}
								// Each byte pair is one of 720 slots. The top 2 bits of the first
								// byte are the type; its low 6 bits times 256, plus the second
								// byte, are the steps. For bytes 0x41, 0x2C the type is 1 and the
								// steps are 1*256 + 44 = 300.
								int[] type = new int[720];
								int[] steps = new int[720];
								for (int i = 0; i < 720; i++) {
									type[i] =  Byte2Int(buffer[i*2])>>6;
									steps[i] = (Byte2Int(buffer[i*2])&0x3F) * 256 + Byte2Int(buffer[i*2+1]);
								}
								curveView1.setDate(type, steps);
							}
						}
						// The summary fields come from the first detail object; steps are am_data
						// plus pm_data.
						tv_sports_date.setText(""+jsonObject.optString("uploadtime"));
						tvSteps.setText(""+(jsonObject.optInt("am_data")+jsonObject.optInt("pm_data")));
						tvDistance.setText(jsonObject.optString("distance"));
						tvKcal.setText(jsonObject.optString("kcal"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					lv_sports_baogao.setVisibility(View.VISIBLE);
					lv_sports_baogao.setAdapter(new SportsItemAdapter());
					// The report list sits inside a scroll view, so its height is set to the sum
					// of all measured rows plus the dividers. Three 80 px rows with 1 px dividers
					// give 3*80 + 2*1 = 242. A second adapter is built only to measure rows; both
					// adapters read the same familyArray.
					int totalHeight=0;
					 SportsItemAdapter sportsitemadapter=new SportsItemAdapter();
					 for(int i=0 ; i<sportsitemadapter.getCount() ; i++){
					    	View listItem = sportsitemadapter.getView(i, null, lv_sports_baogao);
					    	listItem.measure(0, 0);  // 计算子项View 的宽高
					    	totalHeight = totalHeight + listItem.getMeasuredHeight();// 统计所有子项的总高度
					    }  
					 // The height is written into the LayoutParams object the list already holds;
					 // no setLayoutParams call follows.
					 ViewGroup.LayoutParams params = lv_sports_baogao.getLayoutParams();
					 params.height=totalHeight+lv_sports_baogao.getDividerHeight()*(sportsitemadapter.getCount()-1);
					 lv_sports_baogao.getLayoutParams();
					
				}else{
					lv_sports_baogao.setVisibility(View.GONE);	
				}
				} else {
					Util.toastS(HealthSports.this, R.string.load_failed);
				}
				mPullRefreshScrollView.onPullDownRefreshComplete();
			}

		  super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Cancel on the progress dialog: the field is nulled so a later connect builds a new dialog,
	 * the BLE client closes, and mnBLEState returns to 0 so the connect button works again.
	 */
	private TestProgressDialog.OnBtnClickedListener mOnBoxClickedListener = new TestProgressDialog.OnBtnClickedListener()
	{
		public void onClick(String code) {
			mTPDialog.dismiss();
			mTPDialog = null;
			myble.ble_closeClient();
			mnBLEState = 0;
		}
	};
	
	ListView mListView;
	
	PullToRefreshListView mRefreshListView;
	
	private Record mRecord;
	
	/**
	 * Takes a View so it can serve as a click handler; it finishes the activity.
	 */
	public void back(View view) {
		this.finish();
	}
	
	/**
	 * Copies the strings the loader threads stored in mysport into the summary views and resets
	 * the sport-item label to its prompt.
	 */
	private void UpViews() {
				tv_sports_date.setText(""+mysport.createtime);
		    	tvSteps.setText(""+mysport.bushu);
		    	tvDistance.setText(""+mysport.juli);
		    	tvKcal.setText(""+mysport.reliang);
		    	sport_input_tv_xm.setText("请选择运动项目");

	}
	/**
	 * Same as UpViews but with zero values, for a day that has no record; only the date comes from
	 * mysport.
	 */
	private void UpViews1() {
				tv_sports_date.setText(""+mysport.createtime);
		    	tvSteps.setText("0");
		    	tvDistance.setText("0");
		    	tvKcal.setText("0");
		    	sport_input_tv_xm.setText("请选择运动项目");

	}
	/**
	 * Setup order matters. intiPullRefreshScrollView inserts the inflated content layout into the
	 * scroll view, so views inside that layout can be found by findViewById only after it runs.
	 * init must run before initview because initview reads the device name and address that init
	 * loads. The SDK check after initview hides buttons that initview assigns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 this.context = getApplication(); //获得全局上下文
		 app = (AppContext) context.getApplicationContext();
		 setContentView(R.layout.my_family_sports);
		 
			 Intent intent=getIntent(); 
			keytime1=	 intent.getStringExtra("key_time1");
			if(intent.getStringExtra("select")!=null)
			{
				selectnum=	Integer.parseInt(intent.getStringExtra("select"));
			}	 
			 
			// Below API 18 the platform has no Bluetooth LE API, so the user is warned and, after
			// initview, the connect controls are hidden.
			int sysVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
			if(sysVersion<18)
				Toast.makeText(this, "您的手机不支持蓝牙4.0设备的数据传输", Toast.LENGTH_SHORT).show();

		
		intiPullRefreshScrollView();
		 tvSteps = (TextView) findViewById(R.id.tvCurSteps);
		 tvDistance=(TextView)findViewById(R.id.family_sports_tv_distance);
		 tvKcal=(TextView)findViewById(R.id.family_sports_tv_kcal);
		 btn_sport_con=(Button)findViewById(R.id.btn_sport_con);
		 tv_sports_date=(TextView)findViewById(R.id.tv_sports_date);
		 // With no remembered address, the scanner opens (its result is handled by
		 // onActivityResult, request code 4). Otherwise the saved address is used; if ble_connect
		 // reports success, a four-step progress dialog is shown and the state becomes 1. Further
		 // taps are ignored until the state returns to 0.
		 btn_sport_con.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					if(mnBLEState == 0)
					{
						if(mstrSelBLEAddress.isEmpty())
						{
							Intent intent = new Intent();
							intent.setClass(HealthSports.this, ScanBleActivity.class);
							intent.putExtra("redname", mstrRedName);
							startActivityForResult(intent, 4);
						}
						else {
							myble.ble_setAddress(mstrSelBLEAddress);
							if(myble.ble_connect(context))
							{
								if(mTPDialog == null)
								{
									
									String[] steps = {"正在连接设备", "导出设备数据", "上传数据", "完成"};
									mTPDialog = new TestProgressDialog(HealthSports.this, "运动手环", "取消", steps);
									mTPDialog.setOnClickWhenStateIsZHENGCHANG(mOnBoxClickedListener);
									mTPDialog.show();
								}
								mnBLEState = 1;
							}
						}
					}
				}
			});
		// Receives code 131111 from uploadData. On success it broadcasts
		// "ACTION_INPUTHEALTHDATA_SUCCEED" locally, reloads the day list as a forced refresh and
		// shows tab 1. In every case it re-enables the save button that the save click disabled.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131111:
					if (msg.obj != null) {
						Result res = (Result) msg.obj;
						Util.toastS(HealthSports.this, res.getMessage());
						if(res.OK()){
							//填写完成后，刷新数据
							LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
									.getInstance(HealthSports.this);
							Intent intent1 = new Intent("ACTION_INPUTHEALTHDATA_SUCCEED");
							localBroadcastManager.sendBroadcast(intent1);
							
							loadData("getsports", 0,
									ccHandler, 2, 0);
							setCurPoint(1);
						}
					} else {
						Util.toastS(HealthSports.this, R.string.load_failed);
					}
					btn_save_data.setClickable(true);
					break;
					
				}
			}
		};
		
		
		
		init();
		
		initview();
		if(sysVersion<18)
		{
			Toast.makeText(this, "您的手机不支持蓝牙4.0设备的数据传输", Toast.LENGTH_SHORT).show();
			btnBluebooth.setVisibility(View.GONE);
			btn_sport_con.setVisibility(View.GONE);
		}
		// The current member map supplies the display name and the avatar; each view is set only
		// when its value exists.
		String headImage = IndexActivity.currentMember.get("key_headpic");
		String nameString = IndexActivity.currentMember.get("key_name");
		if (nameString != null) {
			TextView myname=(TextView) this.findViewById(R.id.tvMyname);
			myname.setText(nameString);
		}
		if (headImage != null) {
			ImageView imageViewxx = (ImageView) this.findViewById(R.id.iv_headpic);
            BitmapManager bmpManager;
            bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
            bmpManager.loadBitmap(headImage, imageViewxx);
		}
		// Forced refresh (action 2) of the displayed day; replies go to mmhandler.
		loadsportData(2,mmhandler);
		changeuserDate();
	}
	
	
	/**
	 * Loads the remembered device, builds the seven-day sync buffers, opens the database, and
	 * creates the BLE handler and receiver. It then binds the form, the date navigation and the
	 * list views.
	 */
	public void init() {
		this.context = getApplication(); //获得全局上下文
		app = (AppContext) context.getApplicationContext();

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The keys are the red name with spaces removed plus "_history_BthName" or
		// "_history_BthAddress". Missing keys give empty strings, which the connect button treats
		// as no device.
		mstrSelBLEName = settings.getString(removeAllSpace(mstrRedName) + "_history_BthName", "");
		mstrSelBLEAddress=settings.getString(removeAllSpace(mstrRedName) + "_history_BthAddress", "");
		
		myble = new MyBLE();
		mBuffer = new byte[1440];

		// Sync fills seven day slots. Each placeholder is dated year 2010, and transform caches
		// only days whose year is later than 2010, so unfilled slots are skipped.
		mnMDSize = 7;
		marMovementData = new MovementData[mnMDSize];
		for(int i = 0; i < mnMDSize; i++)
			marMovementData[i] = new MovementData(2010,1,i+1,i+1,0);
		
		mdb = new DBAdapter(this);
		mdb.open();	
		
		mHandler = new Handler()
        {
			@Override
            public void handleMessage(Message msg)
			{
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		    	mPullRefreshScrollView.onPullDownRefreshComplete();
		    	mPullRefreshScrollView.onPullUpRefreshComplete();
		    	mPullRefreshScrollView.setLastUpdatedLabel(mSimpleDateFormat
		    			.format(new Date()));
				// Codes 1001–1009 select a sport. The offset becomes xiangmuid (0–8), which
				// indexes xiangmu_kcal; code 1003 gives index 2 and the kcal factor "7.5".
				if (msg.what > 1000 && msg.what < 1010) xiangmuid = msg.what - 1001;
				switch (msg.what) {
				// Sync tick from mTimerSync every 500 ms. In dialog step 1 the export percentage
				// is ((mnCurday-1)*24 + mnCurhour) / (mnMDSize*24) * 100; day 3, hour 9 gives (48
				// + 9) / 168 * 100 = 33%.
				case 3://同步步骤
				{
					if(mTPDialog != null)
					{
						int nCursel = mTPDialog.getCursel();
						if(nCursel == 0)
						{
							mTPDialog.next();
						}
						else if(nCursel == 1)
						{
							float fProgress = (float) ((mnCurday-1)*24+mnCurhour) / (mnMDSize*24) * 100;
							String str = String.format("正在导出数据(%d%s)", (int)fProgress, "%");
							mTPDialog.setCurselText(str);
						}
					}
					// Watchdog: transform zeroes mnNACount on each packet. Nine ticks without data
					// (about 4.5 s) while chunk reading is active re-request the same day and
					// hour.
					if(mnBLEAction != 0)
					{
						mnNACount++;
						if(mnNACount > 8)
						{
							mnNACount = 0;
							if(mnBLEAction == 4)
							{
								myble.ble_get3hDate(mnCurday, mnCurhour);
							}
						}
					}
					break;
				}
				case 11:
				{
					
					// These keys have no red-name prefix, unlike the ones read in init. A
					// non-empty address closes any client and reconnects.
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					mstrSelBLEName = settings.getString("history_BthName", "");
					mstrSelBLEAddress = settings.getString("history_BthAddress", "");
					myble.ble_setName(mstrSelBLEName);
					myble.ble_setAddress(mstrSelBLEAddress);
					System.out.println("mstrSelBLEAddress:"+mstrSelBLEAddress);
					if(mstrSelBLEAddress.length() > 0)
					{
						myble.ble_closeClient();
						myble.ble_connect(HealthSports.this);
					}
					
					break;
				}
				case 12:
				{
					// Posted 3678 ms after connecting. Sync is skipped when today's cached
					// getsports entry carries a refresh_time less than 600 s old; transform writes
					// that stamp in milliseconds, hence the division by 1000. A missing cache or
					// an unparsable stamp throws, is caught, and falls through to doSync.
					if(mnSyncState == 0)
					{
						System.out.println("连接成功,发送数据+case 12");
						//先判断缓存十分钟有效
						String tag="getsports";
						String key = "JSON_" + tag + "_"
								+ AjaxXml.Get_Date("now", "YY04-MM-DD")
								+ "_for" + IndexActivity.currentMember.get("key_userid");
						try {
							JSONObject jsonobject = app.blegetJSONObject(key,"",false);
							long refresh_time = Long.parseLong(jsonobject.optString("refresh_time", ""));
							if(refresh_time>0&&(System.currentTimeMillis()-refresh_time)/1000<600) {
								if(mTPDialog != null)
								{
									mTPDialog.dismiss();
									mTPDialog = null;
								}
								break;
								}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						doSync();
					}
					
					break;
				}
				case 13:
				{
					// Posted every second from 5 s after connecting. While the connect stage is 2,
					// the elapsed counter ticks. A current-step request is sent only when no sync
					// is running and the BLE action is idle or already a step request.
					if(actionapp.equals("yundong")&&myble.ble_getConnectStage() == 2)
					{
						changetimeData();  //设备连接上后开始计时。
					}
					if(mnSyncState != 1 && (mnBLEAction == 0 || mnBLEAction == 5))
					{
						mnBLEAction = 5;
						myble.ble_getCursteps();
						System.out.println("连接成功,发送数据取当前步数");
					}
					break;
				}
				case 20:
				{
					// Device-setting timer tick. It cancels its own timer on delivery, so it acts
					// at most once per connection, and it leaves mnBLEAction at 0.
					System.out.println("连接成功,发送数据+case 20");
					if(myble.ble_IsConnected())
					{
						mnBLEAction = 6;
					}
					
					if(timerDeviceSetting != null)
					{
						timerDeviceSetting.cancel();
						timerDeviceSetting = null;
					}
					mnBLEAction = 0;
					StateChanged();
					break;
				}
				case 21:
				{
					// Posted 2 s after connecting: advances the dialog past the connecting step
					// and sets the device clock before the sync begins at 3678 ms.
					System.out.println("连接成功,发送数据+case 21");
					if(mTPDialog != null && mTPDialog.getCursel() == 0)
					{
						mTPDialog.setCurselText("连接成功");
						mTPDialog.next();
					}
					myble.ble_setTime();

					break;
				}
				// Sent by transform once all seven days are parsed: uploads them and advances the
				// dialog to the upload step.
				case 100: {
					post805Data(HealthSports.mHandler);
					if (mTPDialog != null) {
						mTPDialog.next();
					}
					break;
				}
				
				case 101:
				{
					// Connection timeout: the dialog returns to its first step and shows the
					// failure text.
					if(mTPDialog != null)
					{
						mTPDialog.setCursel(0);
						mTPDialog.setCurselText("连接失败!设备没有响应.");
					}
					break;
				}
				
				case 102:
				{
					if(mTPDialog != null)
					{
						// arg1 carries the upload percentage computed in post805Data.
						mTPDialog.setCurselText(String.format("正在上传数据(%d%s)", msg.arg1, "%"));
					}
					break;
				}
				
				case 103:
				{
					// Upload finished: closes the dialog and starts a pull refresh after 2000 ms,
					// which reloads the day through loadsportData1.
					if(mTPDialog != null)
					{
						mTPDialog.dismiss();
						mTPDialog = null;
					}
					mPullRefreshScrollView.doPullRefreshing(true, 2000);
					break;
				}
				case 1001:{
					// These labels must match the strings uploadData maps to item numbers 1–9;
					// code 1007 sets the table-tennis label that uploadData checks for.
					sport_input_tv_xm.setText("走路");
					break;
				}
				case 1002:{
					sport_input_tv_xm.setText("跑步");
					break;
				}
				case 1003:{
					sport_input_tv_xm.setText("骑车");
					break;
				}
				case 1004:{
					sport_input_tv_xm.setText("爬楼梯");
					break;
				}
				case 1005:{
					sport_input_tv_xm.setText("游泳");
					break;
				}
				case 1006:{
					sport_input_tv_xm.setText("爬山");
					break;
				}
				case 1007:{
					sport_input_tv_xm.setText("乒乓球");
					break;
				}
				case 1008:{
					sport_input_tv_xm.setText("羽毛球");
					break;
				}
				case 1009:{
					sport_input_tv_xm.setText("篮球");
					break;
				}
				}
			}
        };
		
		// Registered with registerReceiver rather than LocalBroadcastManager, and removed in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.PROFILE");
		intentFilter.addAction("ACTION_RECVDATA");
		intentFilter.addAction("ACTION_WRITEOK");
		intentFilter.addAction("ACTION_CONNECTED");
		intentFilter.addAction("ACTION_DISCONNECTED");
		intentFilter.addAction("ACTION_CONNECTTIMEOUT");
		intentFilter.addAction("ACTION_TIAOZHUAN");
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				Log.i("", "mGattUpdateReceiver + " + action + ">");
				System.out.println("连接"+action);
				// Connection setup runs only while mTimerCursteps is null. That field is cleared
				// only in onDestroy, so the timers are scheduled once per activity. Schedule: code
				// 20 at 1 s and then every 5 s, 21 at 2 s, 12 at 3678 ms, and 13 every second from
				// 5 s; all of them are daemon timers.
				if ("ACTION_CONNECTED".equals(action)) {
					myble.ble_connectSucceed();
					StateChanged();

					if (mTimerCursteps == null) {
						//建立连接要延时运行。
						TimerTask task = new TimerTask() {
				            public void run() {
				                Message message = new Message();
				                message.what = 20;
				                mHandler.sendMessage(message);
				            }
				        };
				        timerDeviceSetting = new Timer(true);
				        timerDeviceSetting.schedule(task, 1000, 5000);
				        
				        {
				        	TimerTask task2 = new TimerTask() {
					            public void run() {
					                Message message = new Message();
					                message.what = 21;
					                mHandler.sendMessage(message);
					            }
					        };
					        Timer timer2 = new Timer(true);
					        timer2.schedule(task2, 2000);
				        }
				        
				        TimerTask taskCursteps = new TimerTask() {
				            public void run() {
				                Message message = new Message();
				                message.what = 13;
				                mHandler.sendMessage(message);
				            }
				        };
				        mTimerCursteps = new Timer(true);
				        mTimerCursteps.schedule(taskCursteps, 5000, 1000);
				        
				        {
				        	TimerTask task2 = new TimerTask() {
					            public void run() {
					                Message message = new Message();
					                message.what = 12;
					                mHandler.sendMessage(message);
					            }
					        };
					        Timer timer2 = new Timer(true);
					        timer2.schedule(task2, 3678);
				        }
				        
				        
					}
				} else if ("ACTION_TIAOZHUAN".equals(action)) {
					intent.getStringExtra("currentmember");
				} else if ("ACTION_CONNECTTIMEOUT".equals(action)) {
					System.out.println("连接超时");
					Message msg = mHandler.obtainMessage(101);
					mHandler.sendMessage(msg);
					Toast.makeText(HealthSports.this,
							getResources().getText(R.string.main_connectederror),
							3000).show();
					myble.ble_connectunSucceed();
					StateChanged();
				} else if ("ACTION_DISCONNECTED".equals(action)) {
					Toast.makeText(HealthSports.this,
							getResources().getText(R.string.main_connectederror),
							3000).show();
				} else if ("ACTION_RECVDATA".equals(action)) {
					// Raw notification bytes go to transform; a null buffer makes it return at
					// once.
					int length = intent.getIntExtra("length", 0);
					byte[] buffer = intent.getByteArrayExtra("buffer");
					transform(buffer, length); 
				} else if ("ACTION_WRITEOK".equals(action)) {
					//发送完毕
				}
			}
		};
		registerReceiver(mReceiver, intentFilter);
		iv_sports_left=(ImageView)findViewById(R.id.iv_sports_left);
		iv_sports_right=(ImageView)findViewById(R.id.iv_sports_right);
		sport_input_tv_cxtime=(TextView) findViewById(R.id.sport_input_tv_cxtime);
		sport_input_tv_time= (TextView) findViewById(R.id.sport_input_tv_time);
		sport_input_ll_cxtime=(LinearLayout)findViewById(R.id.sport_input_ll_cxtime);
		sport_input_ll_time=(LinearLayout)findViewById(R.id.sport_input_ll_time);
		shangyiri=(Button)findViewById(R.id.shangyiri);
		now_date=(TextView)findViewById(R.id.now_date);
		xiayiri=(Button)findViewById(R.id.xiayiri);
		btn_save_data = (Button) findViewById(R.id.btn_save_data);
		sports_input_tv_date=(TextView)findViewById(R.id.sports_input_tv_date);
		sport_input_tv_xm=(TextView)findViewById(R.id.sport_input_tv_xm);
		sport_input_tv_xm.setText("请选择运动项目");
		llData= (LinearLayout)findViewById(R.id.sports_input_ll_date);
		start_date=(TextView) findViewById(R.id.tv_time_start);
		end_date=(TextView) findViewById(R.id.tv_time_end);
		// Validates the picked start date: it must not be in the future. When an end date is set
		// (not the "----/--/--" placeholder), the start must also not be after the end nor more
		// than 30 days (2,592,000,000 ms) before it. A start 31 days before the end is rejected;
		// exactly 30 days is accepted.
		start_date.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 得到当前的系统时间
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				// 得到 DatePickerDialog 实例（第一个参数为上下文）
				DatePickerDialog picker = new DatePickerDialog(
						HealthSports.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view,
									int yearOfYear, int monthOfYear,
									int dayOfMonth) {
								// 选择日期后执行的操作
								if (!isCancel) {
									String start = String.format("%4d-%02d-%02d",
											yearOfYear, monthOfYear + 1,
											dayOfMonth);
									String end = end_date.getText()
											.toString();
									long ts1 = DateUtil.getTimestamp(start + " 00:00:00");
									long ts2 = System.currentTimeMillis();
									if (end.equals("----/--/--")) {
										if (ts1 > ts2){
											Toast.makeText(HealthSports.this, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
										}
										else {
											isByHand = true;
											isCancel = false;
											start_date.setText(start);
										}
									} else {
										
										long ts2p = DateUtil.getTimestamp(end +" 00:00:00");
										if (ts1 > ts2p){
											Toast.makeText(HealthSports.this, "起始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
										}
										else if (ts1 > ts2){
											Toast.makeText(HealthSports.this, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
										}
										else if (ts2p -ts1 > 30L*24L*60L*60L*1000L){
											Toast.makeText(HealthSports.this, "时间间隔不能超过30天", Toast.LENGTH_SHORT).show();
										}
										
										else {
											isByHand = true;
											isCancel = false;
											start_date.setText(start);
										}
									}
								}

							}
						}, year, month, day);

				// 点击确定按钮，相应的操作
				picker.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							// Replacing the positive button removes the dialog's own dispatch, so
							// the click is forwarded to DatePickerDialog.onClick to make onDateSet
							// fire.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isCancel = false;
								((DatePickerDialog) dialog).onClick(dialog, which);
							}
						});

				// 点击取消按钮，相应的操作
				picker.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								isCancel = true;
							}
						});
				// Not cancelable, so only the two buttons close the dialog and isCancel is always
				// set by one of them.
				picker.setCancelable(false);
				// 设置标题
				picker.setTitle("选择起始时间");
				picker.show();
			}
		});
		// Mirror of the start-date checks: the end must not be before the start or in the future,
		// and the span is at most 30 days. With no start set, only the future check applies.
		end_date.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 得到系统当前时间
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				
				DatePickerDialog picker = new DatePickerDialog(HealthSports.this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int yearOfYear,
							int monthOfYear, int dayOfMonth) {
						
						if (!isCancel){
							String start = start_date.getText().toString();
							String end = String.format("%4d-%02d-%02d", yearOfYear, monthOfYear+1, dayOfMonth);
							long ts1 = DateUtil.getTimestamp(end + " 00:00:00");
							long ts2 = System.currentTimeMillis();
							if (!start.equals("----/--/--")) {
								long ts2p = DateUtil.getTimestamp(start +" 00:00:00");
								if (ts2p > ts1){
									Toast.makeText(HealthSports.this, "结束时间不能小于开始时间", Toast.LENGTH_SHORT).show();
								}
								else if (ts1 > ts2){
									Toast.makeText(HealthSports.this, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
								}
								else if (ts1 -ts2p > 30L*24L*60L*60L*1000L){
									Toast.makeText(HealthSports.this, "时间间隔不能超过30天", Toast.LENGTH_SHORT).show();
								}
								
								else {
									isByHand = true;
									isCancel = false;
									end_date.setText(end);
								}
							} else {
								if (start.equals("----/--/--")){
									if (ts1 > ts2){
										Toast.makeText(HealthSports.this, "不能选择未来的时间", Toast.LENGTH_SHORT).show();
									}
									else {
										isByHand = true;
										isCancel = false;
										end_date.setText(end);
									}
								}
							}
						}
						
					}
				}, year, month, day);
				// 点击确定按钮，相应的操作
				picker.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								isCancel = false;
								((DatePickerDialog) dialog).onClick(dialog, which);
							}
						});

				// 点击取消按钮，相应的操作
				picker.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								isCancel = true;
							}
						});
				picker.setCancelable(false);
						// 设置标题
				picker.setTitle("选择结束时间");
				picker.show();
				
			}
		});

		// dateFormat yields "yyyy-MM-dd", so splitting on "-" gives the year, the 1-based month
		// and the day.
		currentTime = dateFormat.format(
				new Date(new Date().getTime())).split("-");
		mYear = Integer.parseInt(currentTime[0]);
		mMonth = Integer.parseInt(currentTime[1]);
		mDay = Integer.parseInt(currentTime[2]);
		// 获取当前系统设置的日历
		Calendar dateAndTime = Calendar.getInstance();
		mhour = dateAndTime.get(Calendar.HOUR_OF_DAY);
		mminite = dateAndTime.get(Calendar.MINUTE);
		sports_input_tv_date.setText(Util.getData(mYear, mMonth, mDay));
		// The duration defaults to 0 h 30 min.
		sport_input_tv_cxtime.setText(Util.getTime(0, 30));
		sport_input_tv_time.setText(Util.getTime(mhour, mminite));
		// The duration picker always opens at 0:30 but stores into mhour/mminite, so the next
		// start-time dialog opens at the duration just picked.
		sport_input_ll_cxtime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog timePickerDialog = new TimePickerDialog(
        				HealthSports.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minite) {
                                mhour= hour;
                                mminite = minite;
                                sport_input_tv_cxtime.setText(Util.getTime(mhour, mminite));
                            }

                        }, 0, 30, true);
				timePickerDialog.setCancelable(true);
				timePickerDialog.setCanceledOnTouchOutside(true);
				timePickerDialog.show();
			}
		});
        // The chosen time is joined to the shown date as "date HH:mm:00" and rejected when that
        // instant is later than now.
        sport_input_ll_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TimePickerDialog timePickerDialog = new TimePickerDialog(HealthSports.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minite) {
                                mhour= hour;
                                mminite = minite;
                                String date = Util.getTime(mhour, mminite);
                                long ts1 = DateUtil.getTimestamp(sports_input_tv_date.getText()+" "+ date +":00");
                                long ts2 = System.currentTimeMillis();
                                if(ts1 > ts2){
                                	Util.toastS(HealthSports.this, "不能选择未来的时间");
                                }else {
                                sport_input_tv_time.setText(date);
                                }
                                   
                            }

                        }, mhour, mminite, true);
				timePickerDialog.setCancelable(true);
				timePickerDialog.setCanceledOnTouchOutside(true);
				timePickerDialog.show();
			}
		});
        // mYear, mMonth and mDay are assigned before the future check; inputStatusOK checks them
        // again on save.
        llData.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						HealthSports.this, new DatePickerDialog.OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								mYear = year;
                                mMonth = monthOfYear + 1;
                                mDay = dayOfMonth;
                                String date = Util.getData(mYear, mMonth, mDay);
                                long ts1 = DateUtil.getTimestamp(date+" "+ sport_input_tv_time.getText()+":00");
                                long ts2 = System.currentTimeMillis();
                                if(ts1 > ts2){
                                	Util.toastS(HealthSports.this, "不能选择未来的时间");
                                }else {
                                sports_input_tv_date.setText(date);
                                }  
							}
						}, mYear, mMonth - 1, mDay);
				datePickerDialog.setCancelable(true);
				datePickerDialog.setCanceledOnTouchOutside(true);
				datePickerDialog.show();
			}
		});
        ss=(Button) findViewById(R.id.ss);
        bb=(Button) findViewById(R.id.bb);
        new AjaxDate();
        now_date.setText(AjaxXml.Get_Date("now","YY04-MM-DD"));
        tj =(Button) findViewById(R.id.tj);
        yundongfangan =(Button) findViewById(R.id.yundongfangan);
        sports_xiangmu=(TextView) findViewById(R.id.sports_xiangmu);
        sports_kcal_title =(TextView) findViewById(R.id.sports_kcal_title);
        sports_chixu_time=(TextView) findViewById(R.id.sports_chixu_time);
        
        // Hidden at start because the shown date is today; viewxiayiri and the previous-day button
        // update it.
        xiayiri.setVisibility(View.GONE);
        tab2listviewRefresh = (PullToRefreshListView)this.findViewById(R.id.tab2listviewRefresh);
		tab2listviewRefresh.setPullLoadEnabled(false);
		tab2listviewRefresh.setScrollLoadEnabled(false);
		tab2listview = tab2listviewRefresh.getRefreshableView();
		// The header holds the ring and the curve; tapping either one hides it and shows the
		// other.
		tab2_adapter = new ListView_sports_Adapter(context, tab2listdata, R.layout.listview_sports_item);
		View index_header=LayoutInflater.from(context).inflate(R.layout.my_family_sports_header, null);
		tvTime=(TextView)findViewById(R.id.family_sports_tv_time);
		mCirecleProgress1 = (CircleProgress)index_header.findViewById(R.id.circleProgress1);
		mCirecleProgress1.setOnClickListener(new CircleProgress.OnClickListener()
		{
			@Override
			public void onClick()
			{
				mCurveView.setVisibility(View.VISIBLE);
				mCirecleProgress1.setVisibility(View.GONE);				
			}			
		});
		mCirecleProgress1.setBkgndColor(0xFFF4F4F4);
		mCirecleProgress1.setPos(0);
		mCirecleProgress1.setText("0", false);
		mCurveView = (CurveView)index_header.findViewById(R.id.curveView1);
		mCurveView.setOnClickListener(new CurveView.OnClickListener() {
			
			@Override
			public void onClick() {
				mCurveView.setVisibility(View.GONE);
				mCirecleProgress1.setVisibility(View.VISIBLE);
			}
		});
	    
	    tab2listview.addHeaderView(index_header);
		tab2listview.setAdapter(tab2_adapter);
		tab2listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
			
			}
		});
		tab2listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A row may be a bare TextView or a layout whose baogaoid TextView carries the Doc
				// tag; rows without a tag are ignored.
				Doc obj = null;
				if(view instanceof TextView) {
					obj = (Doc) view.getTag();
				}else{
					TextView tv = (TextView)view.findViewById(R.id.baogaoid);
					obj = (Doc) tv.getTag();
				}
			    if(obj == null)
					return false;
			    final int sportid=obj.getIn("id");
			    new AlertDialog.Builder(HealthSports.this).setTitle("确认删除("+obj.get("sport_item")+")？")
				.setMessage("此操作将解除当前记录")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
		                // Deletes on a background thread. The reply goes to ccHandler with arg2 3
		                // and arg1 0, so only a toast follows. An exception leaves msg.obj null,
		                // and ccHandler then reports a load failure.
		                new Thread(new Runnable(){

							@Override
							public void run() {
								Message msg = new Message();
								HashMap<String, Object> params = new HashMap<String, Object>(){{

									put("action", "delsports");
									put("userid", app.getLoginUid());
									put("foruserid", IndexActivity.currentMember.get("key_userid"));
									put("sportid", sportid);
								}};
								try {
									msg.arg1 = 0;
									msg.arg2 = 3;
									msg.obj = app.getJSONObject(0,"","http://api.healthband.example/action/json_201411/sports.jsp" , true, params);
								} catch (Exception e) {
									e.printStackTrace();
								}
								ccHandler.sendMessage(msg);

							}

		            	}).start();
					}

				}).setNegativeButton(R.string.cancel, null)
				.show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

	    tab2listviewRefresh.setOnRefreshListener(new OnRefreshListener<ListView>() {
        	@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
        		// Pull-down is a forced refresh (action 2) routed to the day-list path (flag 0).
        		loadData("getsports",0, ccHandler, 2, 0);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				System.out.println("上扬");
			}
	    });
		
		tab4listviewRefresh = (PullToRefreshListView)this.findViewById(R.id.tab4listviewRefresh);
		tab4listviewRefresh.setPullLoadEnabled(false);
		tab4listviewRefresh.setScrollLoadEnabled(false);
		tab4listview = tab4listviewRefresh.getRefreshableView();
		tab4_adapter = new ListView_sports_lishi_Adapter(context, tab4listdata, R.layout.listview_sports_lishi_item);
		tab4listview.setAdapter(tab4_adapter);
		tab4listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
			
			}
		});
	    
	    tab4listviewRefresh.setOnRefreshListener(new OnRefreshListener<ListView>() {
        	@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
	    });
	    // Shows placeholders, moves now_date back a day, and shows the next-day button when that
	    // date is before today. It blocks further taps until ccHandler re-enables the button.
	    // bleloadData reads only cached data and sets no arg2, so the reply takes the day-list
	    // path.
	    shangyiri.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				steupData();
				String nowdata=now_date.getText().toString();
				nowdata=nowdata+" 00:00:00";
				AjaxDate abc=new AjaxDate();
				String nextdata=abc.DateAdd("d",-1,nowdata);
				 now_date.setText(AjaxXml.Get_Date(nextdata,"YY04-MM-DD"));
				if(abc.DateDiff("d",nextdata,"now")<=0){
					xiayiri.setVisibility(View.GONE);
				}else{
					xiayiri.setVisibility(View.VISIBLE);
				}
				shangyiri.setClickable(false);
				bleloadData("getsports", ccHandler, 1);
			}
		});
	    // Only sets now_date; loadsportsleftData derives its own date from tv_sports_date minus
	    // one day.
	    iv_sports_left.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				String nowdata=tv_sports_date.getText().toString();
				nowdata=nowdata+" 00:00:00";
				AjaxDate abc=new AjaxDate();
				String nextdata=abc.DateAdd("d",-1,nowdata);
				 now_date.setText(AjaxXml.Get_Date(nextdata,"YY04-MM-DD"));
				 loadsportsleftData(2,mmhandler);
			}
		});
	    // Loads the next day only when the shown date differs from today by at least one whole
	    // day. URL encoding keeps "yyyy-MM-dd" intact but turns the appended " 00:00:00" into
	    // "+00%3A00%3A00", so the first 10 characters are still the date.
	    iv_sports_right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String nowdata=tv_sports_date.getText().toString();
				nowdata=nowdata+" 00:00:00";
				AjaxDate abc=new AjaxDate();
				String nextdata=abc.DateAdd("d",1,nowdata);	
				try {
					DateCompare(getStringDate()+"",nowdata).booleanValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				 now_date.setText(AjaxXml.Get_Date(nextdata,"YY04-MM-DD"));
					if (nowdata.equals("")) {
						nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
					}
					try {
						nowdata = java.net.URLEncoder
								.encode(nowdata, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					System.out.println(nowdata+"——————————"+nextdata+"_____"+getStringDate());
					try {
						boolean notToday=DateCompare(getStringDate().substring(0, 10)+"", nowdata.substring(0, 10));
				
				 if(notToday){
				loadsportsrightData(2,mmhandler);
				}else{
					Util.toastL(context, "不能超过今天的日期");
				}} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	    
		// Switches to tab 1, disables the save button until handler receives 131111, and uploads.
		btn_save_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputStatusOK()) {
					radio_tab1.setClickable(true);
					radio_tab1.setChecked(true);
					radio_tab1.isSelected();
					btn_save_data.setClickable(false);
					uploadData();
				}
			}
		});
		now_date.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int myear = AjaxDate.Getdate("Y", "now");
				int mmonth = AjaxDate.Getdate("M", "now");
				int mday = AjaxDate.Getdate("D", "now");
				// Opens at today. The AjaxDate month is passed minus one, matching the dialog's
				// 0-based months. The chosen date is written without zero padding and loaded with
				// action 1, flag 0.
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						HealthSports.this, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								now_date.setText(year + "-"
										+ (monthOfYear + 1) + "-" + dayOfMonth);
								loadData("getsports", 0,
										ccHandler, 1, 0);
							}
						}, myear, mmonth - 1, mday);
				// 是否能取消，不能取消，则控件无法使用
				datePickerDialog.setCancelable(true);
				datePickerDialog.setCanceledOnTouchOutside(true);
				datePickerDialog.show();
			}
		});
	}

	/**
	 * A manual range wins over the loaded data. Without a range, dataStr must hold the last
	 * history reply; otherwise a toast is shown.
	 */
	public void history(View view) {
		if (isByHand) {
			String start = start_date.getText().toString();
			String end = end_date.getText().toString();
			Intent intent = new Intent(this, HistoryYundongActivity.class);
			intent.putExtra("hand", true);
			intent.putExtra("start", start);
			intent.putExtra("end", end);
			startActivity(intent);
		} else {
			if (StringUtils.isEmpty(dataStr)) {
				Toast.makeText(this, "无数据，无法查看数据报表", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, HistoryYundongActivity.class);
				intent.putExtra("hand", false);
				intent.putExtra("data", dataStr);
				startActivity(intent);
			}
			
		}
	}

	private ListView lv_sports_baogao;
	private Button shangyiri;
	private TextView now_date;
	private Button xiayiri;
	private Button ss;
	private Button bb;
	private Button yundongfangan;
	/**
	 * Binds the item chooser, the scan button, the last-device labels, the tab radio buttons and
	 * the graph toggles.
	 */
	public void initview(){
		lv_sports_baogao=(ListView) findViewById(R.id.lv_sports_baogao);
		lv_sports_baogao.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		sport_input_ll_xm=(LinearLayout)findViewById(R.id.sport_input_ll_xm);
		sport_input_ll_xm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HealthSports.this, SelectSportActivity.class);
				startActivity(intent);
			}
		});
		btnBluebooth=(ImageView)findViewById(R.id.moment_img_post);
		btnBluebooth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes any current connection before opening the scanner; the result comes back
				// with request code 4.
				myble.ble_closeClient();
				Intent intent = new Intent();
				intent.setClass(HealthSports.this, ScanBleActivity.class);
				intent.putExtra("redname", mstrRedName);
				startActivityForResult(intent, 4); 
			}
			
		});

		tvLastDevice = (TextView)findViewById(R.id.tvLastDevice);
		tvLastAddress=(TextView)findViewById(R.id.tvLastAddress);
		// These labels are filled only when init found saved values.
		if(!mstrSelBLEName.isEmpty()) {
        	tvLastDevice.setText("您上次连接的蓝牙设备:" + mstrSelBLEName);
        }
		if(!mstrSelBLEAddress.isEmpty()){
			tvLastAddress.setText("设备地址:" + mstrSelBLEAddress);	
        }
		tv_family_sport=(TextView)findViewById(R.id.tv_family_sport);
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		tab2 = (LinearLayout) findViewById(R.id.tab2);
		tab3 = (LinearLayout) findViewById(R.id.tab3);
		tab4 = (LinearLayout) findViewById(R.id.tab4);
		radio_tab1 = (RadioButton) findViewById(R.id.radio_tab1);
		radio_tab3 = (RadioButton) findViewById(R.id.radio_tab3);
		radio_tab4 = (RadioButton) findViewById(R.id.radio_tab4);
		radio_tab1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurPoint(1);

			}
		});
		radio_tab3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurPoint(3);
				tab4listdata.size();
				
			}
		});
		radio_tab4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// initPull must run first because it assigns mRefreshListView, which handler2 and
				// the next lines use. The cached list loads first (false); the triggered pull
				// refresh then reloads it from the server.
				initPull();
				setCurPoint(4);
				loadHistoryList(false);
				mRefreshListView.doPullRefreshing(true, 20);
			}
		});
		
		// Same API 18 threshold as in onCreate: there is no LE support, so the connect layout is
		// hidden.
		if(Integer.parseInt(android.os.Build.VERSION.SDK)<18)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutConnect);
			layout.setVisibility(View.GONE);
		}
		
		curveView1 = (CurveView)findViewById(R.id.curveView1);
		
		layoutGraph1 = (LinearLayout)findViewById(R.id.layoutGraph1);
		layoutGraph1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches to the curve only when the last detail reply had curve data (mbQuxian).
				if(mbQuxian)
				{
					layoutGraph1.setVisibility(View.GONE);
					layoutGraph2.setVisibility(View.VISIBLE);
				}
			}
		});
		
		layoutGraph2 = (LinearLayout)findViewById(R.id.layoutGraph2);
		layoutGraph2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutGraph2.setVisibility(View.GONE);
				layoutGraph1.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
	/**
	 * Shows the next-day button only while the shown date is before today, as measured in days by
	 * AjaxDate.DateDiff.
	 */
	public void viewxiayiri(){
		AjaxDate abc=new AjaxDate();
		String nowdata=now_date.getText().toString();
		if (nowdata.equals("")) {
			nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
		}
		try {
			nowdata = java.net.URLEncoder.encode(nowdata, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if(abc.DateDiff("d",nowdata+" 00:00:00","now")<=0){
			xiayiri.setVisibility(View.GONE);
		}else{
			xiayiri.setVisibility(View.VISIBLE);
		}
	}
	private RadioButton radio_tab1;
	private RadioButton radio_tab3;
	private RadioButton radio_tab4;

	
    /**
     * Hides every tab, then shows the chosen one; only tab 1 keeps the outer scroll view's
     * pull-to-refresh enabled.
     */
    private void setCurPoint(int index) {
    	tab1.setVisibility(View.GONE);
    	tab2.setVisibility(View.GONE);
    	tab3.setVisibility(View.GONE);
    	tab4.setVisibility(View.GONE);
    	mPullRefreshScrollView.setPullRefreshEnabled(false);
    	if(index==1){
	    	tab1.setVisibility(View.VISIBLE);
	    	mPullRefreshScrollView.setPullRefreshEnabled(true);
	    }
    	if(index==2){
	    	tab2.setVisibility(View.VISIBLE);	    	
	    }
    	if(index==3){
	    	tab3.setVisibility(View.VISIBLE);
	    }
    	if(index==4){
	    	tab4.setVisibility(View.VISIBLE);
	    }
	}
    
    
	    /**
	     * Renders sportsdoc when it has content. tvSteps first shows the target, and
	     * changesportData then replaces it with am_data when that is positive. With curve data,
	     * all_data is the comma-separated "type:steps" list that transform writes, and 720 entries
	     * are read from it.
	     */
	    public void changeuserDate() {
		System.out.println("changeuser");
		if (!sportsdoc.isEmpty()) {
			sportsdoc.getIn("am_data");
			sportsdoc.getIn("target");
			double distance = AjaxXml.getDouble(sportsdoc.get("distance"));
			double kcal =AjaxXml.getDouble(sportsdoc.get("kcal"));

			tvSteps.setText("" + sportsdoc.get("target"));
			tvDistance.setText(String.format("%1.1f",
					distance));
			tvKcal.setText(String.format(
					"%1.1f", kcal));
			tv_sports_date.setText(""+sportsdoc.get("createtime"));
			changesportData(sportsdoc.getIn("am_data"));
			System.out.println("quxian"+sportsdoc.getIn("quxian"));
			if(sportsdoc.getIn("quxian")==1){
				String all_data=AjaxXml.getString(sportsdoc.get("all_data"));
				if(!all_data.equals("")){
				String[] all_datas=all_data.split(",");
				int[] type = new int[720];
				int[] steps = new int[720];
			for (int p = 0; p < 720; p++) {
				type[p] = AjaxXml.getInt(all_datas[p].split(":")[0], 0);
				steps[p] = AjaxXml.getInt(all_datas[p].split(":")[1], 0);
			}
				mCurveView.setDate(type, steps);
				}
			}
}
}
		/**
		 * Resets the summary views, the ring (range 0–10000, empty position) and the curve before
		 * a new day loads.
		 */
		public void steupData() {
		tvSteps.setText("--");
      tvDistance.setText("--");
      tvKcal.setText("--");
      mCirecleProgress1.setBkgndColor(0xFFF4F4F4);
      mCirecleProgress1.setRange(0, 10000);
      mCirecleProgress1.setPos(0);
      mCirecleProgress1.setText("0", false);
      mCirecleProgress1.setTextT(String.format("%s 0.0%s",getResources().getText(R.string.main_finishpercentage), "%"), false);
      mCirecleProgress1.setTextB((String)getResources().getText(R.string.main_targetright), true);	
      
      int[] type = new int[720];
      int[] steps = new int[720];
		for (int p = 0; p < 720; p++) {
			type[p] = 0;
			steps[p] = 0;
		}
		mCurveView.setDate(type, steps);
	
	}
    
    /**
     * Fetches one day's getsports reply off the main thread; actions 2 and 3 force a refresh. The
     * cache key "JSON_<tag>_<date>_for<userid>" has the same shape as the key transform writes and
     * case 12 reads. msg.what is 0, or -1 on an exception; arg1 and arg2 carry the action and the
     * flag for ccHandler.
     */
    private void loadData(final String tag,final int pageIndex, final Handler handler,final int action,final int falg) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2 || action == 3) {
					isRefresh = true;
				}
    			// An empty date falls back to today; the date is URL-encoded before use.
    			String nowdata=now_date.getText().toString();
    			if (nowdata.equals("")) {
    				nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
    			}
				try {
					nowdata = java.net.URLEncoder
							.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String csnowdata = nowdata;
				String csaction = tag;
				try {
					
					HashMap<String, Object> cansu = new HashMap<String, Object>(){{
						put("action",csaction);
						put("pageIndex", pageIndex);
						put("userid", app.getLoginUid());
						put("nowdate", AjaxXml.escape(csnowdata));
						put("foruserid", 	IndexActivity.currentMember.get("key_userid"));
					}};
					
					String key = "JSON_" + csaction+"_" +csnowdata + "_for"+IndexActivity.currentMember.get("key_userid");
				
					msg.obj = app
							.getJSONObject(
									pageIndex,
									key,"http://api.healthband.example/action/json_201411/sports.jsp",
									isRefresh, cansu
									);
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg1 = action;
				msg.arg2 = falg;
				handler.sendMessage(msg);
			}
		}.start();
	}
    
    /**
     * Pull-down reloads the displayed day through loadsportData1. The indicator is ended at once,
     * and again when mmhandler receives the reply.
     */
    private void intiPullRefreshScrollView() {
    	mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.my_famil_PullToRefreshScrollView);
    	mPullRefreshScrollView.setPullRefreshEnabled(true);
    	
    	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
    	
    	mScrollView = mPullRefreshScrollView.getRefreshableView();
    	linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.my_family_sports_cout, null);
    	mScrollView.addView(linearLayout);
    	  	
    	mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadsportData1(2,mmhandler);
				mPullRefreshScrollView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
    	
    	ivBluetooth=(ImageView) linearLayout.findViewById(R.id.moment_img_post);
		ivBluetooth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
			
		});
    }
    
    /**
     * Cache-only variant of loadData: blegetJSONObject gets the key and an empty URL. msg.arg2
     * stays 0, so ccHandler uses the day-list path.
     */
    private void bleloadData(final String tag,final Handler handler,final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2 || action == 3) {
					isRefresh = true;
				}
    			String nowdata=now_date.getText().toString();
    			if (nowdata.equals("")) {
    				nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
    			}
				try {
					nowdata = java.net.URLEncoder
							.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String csnowdata = nowdata;
				try {
					String key = "JSON_" + tag + "_" + csnowdata + "_for"+IndexActivity.currentMember.get("key_userid");
					msg.obj = app.blegetJSONObject(key,"",isRefresh);
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
    
    //lishi
    private void lsloadData(final String tag,final int pageIndex, final Handler handler,final int action,final int falg) {
		// Range variant of loadData: the key and the parameters include the start and end texts as
		// shown, placeholders included.
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2 || action == 3) {
					isRefresh = true;
				}
    			String startdata=start_date.getText().toString();
    			String enddata=end_date.getText().toString();		
				String csaction = tag;
				String csstartdata = startdata;
				String csenddata = enddata;
				try {
					
					HashMap<String, Object> cansu = new HashMap<String, Object>(){{
						put("action", csaction);
						put("pageIndex", pageIndex);
						put("userid", app.getLoginUid());
						put("start_date", csstartdata);
						put("end_date", csenddata);						
						put("foruserid", 	IndexActivity.currentMember.get("key_userid"));
					}};
					
					String key = "JSON_" + csaction+"_"+csstartdata+"_"+csenddata + "_for"+IndexActivity.currentMember.get("key_userid");

					System.out.println(key);
					msg.obj = app
							.getJSONObject(
									pageIndex,
									key,"http://api.healthband.example/action/json_201411/sports.jsp",
									isRefresh, cansu
									);
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg1 = action;
				msg.arg2 = falg;
				handler.sendMessage(msg);
			}
		}.start();
	}
    
  //lishi tjsubmitButton
    private void tjloadData(final String tag,final int pageIndex, final Handler handler,final int action,final int falg) {
		// Sends the same fields as uploadData, except the item goes out as its label text; an
		// xiangmuid of -1 is clamped to 0 before indexing xiangmu_kcal.
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2 || action == 3) {
					isRefresh = true;
				}

				String csaction = tag;
				if(xiangmuid==-1){xiangmuid=0;};
				try {
					
					HashMap<String, Object> cansu = new HashMap<String, Object>(){{
						put("action", "savesports");
						put("userid", app.getLoginUid());						
						put("foruserid", 	IndexActivity.currentMember.get("key_userid"));
						put("uploadtime",sports_input_tv_date.getText().toString()+"%20"+sport_input_tv_time.getText().toString());
						put("xiangmu",sport_input_tv_xm.getText().toString());
						put("xiangmu_kcal",xiangmu_kcal[xiangmuid]);
						put("cxtime", sport_input_tv_cxtime.getText().toString());
					}};
					
					String key = "JSON_" + csaction+"_"+app.getLoginUid() + "_for"+IndexActivity.currentMember.get("key_userid");
					msg.obj = app
							.getJSONObject(
									pageIndex,
									key,"http://api.healthband.example/action/json_201411/sports.jsp",
									isRefresh, cansu
									);
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg1 = action;
				msg.arg2 = falg;
				handler.sendMessage(msg);
			}
		}.start();
	}
    private ImageView btnBluebooth;
    private ImageView ivBluetooth;
    
	/**
	 * Labels in selection order; the index matches xiangmuid.
	 */
	private String[] xiangmu = new String[] { 
			"走路",
			"跑步",
			"骑车",
			"爬楼梯",
		    "游泳",
			"爬山",
			"兵兵球",
			"羽毛球",
			"篮球",
	};
	/**
	 * Per-item kcal factor sent as "xiangmu_kcal"; nine entries, for xiangmuid 0–8.
	 */
	private String[] xiangmu_kcal = new String[] { 
			"3.5",
			"8.5",
			"7.5",
			"6.4",
			"10.7",
			"8.0",
			"4.3",
			"4.8",
			"6.4",

			};
private int xiangmuid=0;	
	private Button tj;

	private LinearLayout sport_input_ll_xm;

	private LinearLayout tab1;
	private LinearLayout tab2;
	private LinearLayout tab3;
	private LinearLayout tab4;

	private ListView tab2listview;
	private PullToRefreshListView tab2listviewRefresh;
	private ListView_sports_Adapter tab2_adapter;
	private ListView tab4listview;
	private PullToRefreshListView tab4listviewRefresh;
	private ListView_sports_lishi_Adapter tab4_adapter;
	/**
	 * Null whenever no progress dialog is open. Every dismissal nulls it, so the connect paths
	 * build a fresh dialog.
	 */
	TestProgressDialog mTPDialog = null;
	/**
	 * Set by message 102 from the detail's "quxian" value (1 means curve data); gates the graph
	 * toggle.
	 */
	boolean mbQuxian = false;
    /**
     * Loads only when no record is shown yet; dangqian is 0, so the reply fills the day list.
     */
    public void changeData() {
		if (sportsdoc.isEmpty()) {
			loadData("getsports", 0,
					ccHandler, 1, dangqian);
		}
	}
    /**
     * Live step counts update the summary only while the shown date equals today.
     */
    public void nowdaysportDate(int nCurrentsteps) {
    	String nowdata=now_date.getText().toString();
    	Log.i("nowdaysportDate","nowdaysportDate"+nCurrentsteps+"|||"+nowdata+"|||"+AjaxXml.Get_Date("now","YY04-MM-DD"));
		if(nowdata.equals(AjaxXml.Get_Date("now","YY04-MM-DD"))){
			changesportData(nCurrentsteps);
		
	}}
    /**
     * Advances the elapsed-second counter once per code-13 tick while connected.
     */
    public void changetimeData() {
		times++;
		time();
	}
	public void changesportData(int nCurrentsteps) {	
		if (nCurrentsteps > 0) {
			tvSteps.setText("" + nCurrentsteps);
		}
	}
    //运动 计时数据
    private int times=0;
 	/**
 	 * Formats the counter as HH:MM:SS with zero padding. 3725 gives 1 h, 125/60 = 2 min and 5 s,
 	 * i.e. "01:02:05"; 75 gives "00:01:15".
 	 */
 	private String time() {
 		int shi = 0;
 		if (times > 3600){
 			shi = times/3600;
 		}
 		String shis = String.valueOf(shi);
 		if (shi < 10) {
 			shis = "0" + String.valueOf(shi);
 		};
 		int fen = 0;
 		if (shi > 0){
 			fen = (times% 3600)/60;
 		} else {
 			fen = times/60;
 		}
 		String fens = String.valueOf(fen);
 		if (fen < 10) {
 			fens = "0" + String.valueOf(fen);
 		};
 		int miao = 0;
 		if (fen > 0 || shi > 0){
 			miao = times%60;
 		} else {
 			miao = times;
 		}
 		String miaos = String.valueOf(miao);
 		if (miao < 10) {
 			miaos = "0" + String.valueOf(miao);
 		};
 		
 		String date = shis+":"+fens+":"+miaos;
     	return date;
 	}

private List<Doc> tab2listdata = new ArrayList<Doc>();//首页数据

private TextView sports_date;
private LinearLayout llData;
private DrawChart drawChart;
private TextView tvSteps;
CircleProgress mCirecleProgress1 = null;
CurveView mCurveView=null;
private TextView tvTime;
private TextView tvDistance;
private TextView tvKcal;
private int steps;
private int distance;
private int calorie;
/**
 * The record shown in the summary; an empty Doc until a day-list reply picks one.
 */
private Doc sportsdoc=new Doc();
private TextView tv_sports_date;
private Timer mTimerCursteps = null;
private Timer mTimerSync = null;
private TextView tvLastDevice;
private TextView tvLastAddress;
private String mstrSelBLEAddress;
private String mstrSelBLEName;
private int mnShowMode = 0;
private MyBLE myble;
/**
 * Number of day slots synced and uploaded; init sets it to 7.
 */
private int mnMDSize = 0;//记录的天数
/**
 * Hour of the next 3-hour chunk (0, 3, …, 21), next to the 1-based day index. transform advances
 * both, rolling to the next day after hour 21.
 */
private int mnCurhour = 0;
private int mnCurday = 1;
/**
 * Ticks since the last packet; case 3 re-requests a chunk once this passes 8.
 */
private int mnNACount = 0;
private boolean mbUserDisconnect = false;
/**
 * Nothing in this class resets it to 0 after it reaches 2, so case 12 does not start another sync.
 */
private int mnSyncState = 0;//0没有开始 1开始 2结束
/**
 * 0 idle, 4 reading chunks, 5 awaiting a step count, 6 awaiting a settings reply; transform
 * dispatches on this value.
 */
private int mnBLEAction = 0;
/**
 * Chunk assembly buffer; a full chunk occupies its first 186 bytes.
 */
private byte[] mBuffer = null;
/**
 * Expected and received byte counts of the chunk being assembled; both return to 0 before each
 * request.
 */
private int mnTotalLen = 0;
private int mnCopyLen = 0;
private MovementData[] marMovementData = null;
private Timer timerDeviceSetting = null;
/**
 * Suppresses the success toast on the first settings acknowledgement.
 */
private boolean m_bFirst = true;
private int m_nDeviceSettingCount = 0;
private SimpleDateFormat dateFormat = new SimpleDateFormat(
		"yyyy-MM-dd");

private int dangqian=0;

private Button btn_sport_con; //连接设备
private LinearLayout layoutGraph1;
private LinearLayout layoutGraph2;
private CurveView curveView1;

/**
 * Rejects the unchosen prompt (or "0") and dates after today, comparing year, then month, then
 * day; a date with the same year and month but a later day is rejected. Each failure shows a toast
 * and returns false.
 */
public boolean inputStatusOK() {
	boolean result = false;
	if (sport_input_tv_xm.getText().toString().equals("请选择运动项目")||sport_input_tv_xm.getText().toString().equals("0")) {
		Util.toastL(HealthSports.this, "请选择运动项目");
		} else if (mYear > Integer.parseInt(currentTime[0])) {
		Util.toastL(HealthSports.this, "日期不能超过今天");
	} else if (mYear == Integer.parseInt(currentTime[0])
			&& mMonth > Integer.parseInt(currentTime[1])) {
		Util.toastL(HealthSports.this, "日期不能超过今天");
	} else if (mYear == Integer.parseInt(currentTime[0])
			&& mMonth == Integer.parseInt(currentTime[1])
			&& mDay > Integer.parseInt(currentTime[2])) {
		Util.toastL(HealthSports.this, "日期不能超过今天");
	} else {
		result = true;
	}
	return result;
}

/**
 * When a member is selected, posts the manual entry on a background thread; the reply returns
 * through handler code 131111. Item labels map to 1–9, and the date and time are joined with a
 * literal "%20". An exception leaves msg.obj null, so the handler reports a load failure.
 */
public void uploadData() {//提交数据
	
	if (IndexActivity.currentMember != null) {
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				Message msg = handler.obtainMessage(131111);
				try {
					
					HashMap<String, Object> params = new HashMap<String, Object>(){{
						put("action", "savesports");
						put("userid", app.getLoginUid());
						put("foruserid", IndexActivity.currentMember.get("key_userid"));

						put("uploadtime",sports_input_tv_date.getText().toString()+"%20"+sport_input_tv_time.getText().toString());
						if (sport_input_tv_xm.getText().toString().equals("走路")) {
							put("xiangmu",1);
						}else if(sport_input_tv_xm.getText().toString().equals("跑步")){
							put("xiangmu",2);
						}else if(sport_input_tv_xm.getText().toString().equals("骑车")){
							put("xiangmu",3);
						}else if(sport_input_tv_xm.getText().toString().equals("爬楼梯")){
							put("xiangmu",4);
						}else if(sport_input_tv_xm.getText().toString().equals("游泳")){
							put("xiangmu",5);
						}else if(sport_input_tv_xm.getText().toString().equals("爬山")){
							put("xiangmu",6);
						}else if(sport_input_tv_xm.getText().toString().equals("乒乓球")){
							put("xiangmu",7);
						}else if(sport_input_tv_xm.getText().toString().equals("羽毛球")){
							put("xiangmu",8);
						}else if(sport_input_tv_xm.getText().toString().equals("篮球")){
							put("xiangmu",9);
						}
						put("xiangmu_kcal", xiangmu_kcal[xiangmuid]);
						put("cxtime", sport_input_tv_cxtime.getText().toString());
						
					}};
					System.out.println(params+"____________params");
					msg.obj = app
							.getResult(
									"http://api.healthband.example/action/json_201411/sports.jsp",
									params, null);

				} catch (Exception e) {
					e.printStackTrace();
				}

				handler.sendMessage(msg);
				
				}

		}).start();
		
		
	}
}

@Override
public void onClick(View v) {
	
}

/**
 * Loads the member's day summary off the main thread. The date comes from the member's "key_time",
 * else keytime1, else today; the cache key holds only the user id. The first "sterArr" record
 * fills mysport and posts 100, or a date-only 101 when the array is empty; "sportsArr" sends the
 * detail as 102. The last message has what 0 and only ends the pull indicators.
 */
public void loadsportData(final int action, final Handler handler) {
	new Thread(new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage(101);
			Message msg2 = handler.obtainMessage(102);
			msg.what=0;
			boolean isRefresh=action==2;
			String key = "getsports" + IndexActivity.currentMember.get("key_userid") + "_";
			String nowdata; 
					if(  IndexActivity.currentMember.get("key_time")==null||
							IndexActivity.currentMember.get("key_time").equals("")){
						 nowdata=keytime1;
					}else{
						nowdata=IndexActivity.currentMember.get("key_time");
						
					}
			if (nowdata == null||nowdata.equals("")) {
				nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
			}
			try {
				nowdata = java.net.URLEncoder
						.encode(nowdata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			final String csnowdata = nowdata;
			System.out.println("000000="+csnowdata);
			HashMap<String, Object> params = new HashMap<String, Object>(){{
				put("action", "getsports");
				put("userid", app.getLoginUid());
				put("foruserid", IndexActivity.currentMember.get("key_userid"));
				put("nowdate", csnowdata);           
			}};
			try {
				// Three requests go out with identical parameters: one is parsed here, one is
				// carried as msg.obj, and one as msg2.obj for the detail.
				JSONString favoriteList = app.getJSONArray(0, key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg.obj = app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg2.obj=app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				JSONObject jo = favoriteList.getObject();
				//取运动最新一条数据，并放入对应运动数据中。
				if(jo.getString("type").equals("true")){
					mysport.msg=jo.getString("msg");
				if(jo.has("sterArr")){
					final JSONArray resultArray = new JSONArray(
							jo.getString("sterArr"));
					if(resultArray.length()>0){
				JSONObject jo2=resultArray.optJSONObject(0);
				mysport.bushu=jo2.getString("am_data");
				mysport.juli=jo2.getString("distance");
				mysport.reliang=jo2.getString("kcal");
				mysport.createtime=jo2.getString("createtime");
				mysport.mubiao=jo2.getString("target");
				// Progress is am_data / target * 100, truncated: 4500 of 10000 gives "45%".
				double percent=Double.parseDouble(mysport.bushu)/Double.parseDouble(mysport.mubiao);
				percent=percent*100;
				mysport.jingdu=(int) percent+"%";
				final Message msgbp = mmhandler.obtainMessage(100);
				mmhandler.sendMessage(msgbp);
					}
			else{
				String nowtime=now_date.getText().toString();
				if (nowdata.equals("")) {
					nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
				}
				try {
					nowdata = java.net.URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				AjaxDate abc=new AjaxDate();
				nowtime=abc.DateAdd("d",0,nowdata);
				
				System.out.println("000000loadsportData="+nowtime);
				mysport.createtime=nowtime;
				final Message msgbp = mmhandler.obtainMessage(101);
				mmhandler.sendMessage(msgbp);	
									 }
				}
					if(jo.has("sportsArr")){
						JSONArray resultArray = new JSONArray(jo.getString("sportsArr"));
						System.out.println(resultArray.length()+">>>>resultArray.length()");
						mmhandler.sendMessage(msg2);
						
					}
			}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			msg.arg1 = action;
			
			handler.sendMessage(msg);
		}
	}).start();
}


/**
 * Same as loadsportData, except the date is the shown record date from tv_sports_date.
 */
public void loadsportData1(final int action, final Handler handler) {
	new Thread(new Runnable() {
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage(101);
			Message msg2 = handler.obtainMessage(102);
			msg.what=0;
			boolean isRefresh=action==2;
			String key = "getsports" + IndexActivity.currentMember.get("key_userid") + "_";
			String nowdata=tv_sports_date.getText().toString();
			if (nowdata.equals("")) {
				nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
			}
			try {
				nowdata = java.net.URLEncoder
						.encode(nowdata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			final String csnowdata = nowdata;
			System.out.println("000000="+csnowdata);
			HashMap<String, Object> params = new HashMap<String, Object>(){{
				put("action", "getsports");
				put("userid", app.getLoginUid());
				put("foruserid", IndexActivity.currentMember.get("key_userid"));
				put("nowdate", csnowdata);           
			}};
			try {
				JSONString favoriteList = app.getJSONArray(0, key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg.obj = app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg2.obj=app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				JSONObject jo = favoriteList.getObject();
				//取运动最新一条数据，并放入对应运动数据中。
				if(jo.getString("type").equals("true")){
					mysport.msg=jo.getString("msg");
				if(jo.has("sterArr")){
					final JSONArray resultArray = new JSONArray(
							jo.getString("sterArr"));
					if(resultArray.length()>0){
							final JSONObject jo2=resultArray.optJSONObject(0);
							mysport.bushu=jo2.getString("am_data");
							mysport.juli=jo2.getString("distance");
							mysport.reliang=jo2.getString("kcal");
							mysport.createtime=jo2.getString("createtime");
							mysport.mubiao=jo2.getString("target");
							double percent=Double.parseDouble(mysport.bushu)/Double.parseDouble(mysport.mubiao);
							percent=percent*100;
							mysport.jingdu=(int) percent+"%";
							final Message msgbp = mmhandler.obtainMessage(100);
							mmhandler.sendMessage(msgbp);
					}else{
						String nowtime=now_date.getText().toString();
						if (nowdata.equals("")) {
							nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
						}
						try {
							nowdata = java.net.URLEncoder.encode(nowdata, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						AjaxDate abc=new AjaxDate();
						nowtime=abc.DateAdd("d",0,nowdata);
						
						System.out.println("000000loadsportData="+nowtime);
						mysport.createtime=nowtime;
						
						final Message msgbp = mmhandler.obtainMessage(101);
						mmhandler.sendMessage(msgbp);
					}
				
				}
				if(jo.has("sportsArr")){
					final JSONArray resultArray = new JSONArray(jo.getString("sportsArr"));
					System.out.println(resultArray.length()+">>>>resultArray.length()");
					mmhandler.sendMessage(msg2);
				}
					}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			msg.arg1 = action;
			
			handler.sendMessage(msg);
		}
	}).start();
}


//运动滑动切换
public void loadsportsrightData(final int action, final Handler handler) {
	// Loads the day after the shown record date. A found record posts 101 rather than 100, so the
	// summary shows mysport's date with zeros until a 102 detail reply fills in the numbers.
	new Thread(new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage(101);
			Message msg2 = handler.obtainMessage(102);
			msg.what=0;
			boolean isRefresh=action==2;
			String key = "getsports" + IndexActivity.currentMember.get("key_userid") + "_";
			String nowdata=tv_sports_date.getText().toString();
			if (nowdata.equals("")) {
				nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
			}
			try {
				nowdata = java.net.URLEncoder
						.encode(nowdata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			AjaxDate abc=new AjaxDate();	
			String nextdata=abc.DateAdd("d",1,nowdata);			
			try {
				nextdata = java.net.URLEncoder
						.encode(nextdata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final String csnowdata = nextdata;
			System.out.println("000000loadsportsleftData="+csnowdata);
			HashMap<String, Object> params = new HashMap<String, Object>(){{
				put("action", "getsports");
				put("userid", app.getLoginUid());
				put("foruserid", IndexActivity.currentMember.get("key_userid"));
				put("nowdate", csnowdata);           
			}};
			try {
				JSONString favoriteList = app.getJSONArray(0, key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg.obj = app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg2.obj=app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				JSONObject jo = favoriteList.getObject();
				//取运动最新一条数据，并放入对应运动数据中。
				if(jo.getString("type").equals("true")){
					mysport.msg=jo.getString("msg");
				if(jo.has("sterArr")){
					final JSONArray resultArray = new JSONArray(
							jo.getString("sterArr"));
					if(resultArray.length()>0){
				JSONObject jo2=resultArray.optJSONObject(0);
				mysport.bushu=jo2.getString("am_data");
				mysport.juli=jo2.getString("distance");
				mysport.reliang=jo2.getString("kcal");
				mysport.createtime=jo2.getString("createtime");
				mysport.mubiao=jo2.getString("target");
				double percent=Double.parseDouble(mysport.bushu)/Double.parseDouble(mysport.mubiao);
				percent=percent*100;
				mysport.jingdu=(int) percent+"%";
				final Message msgbp = mmhandler.obtainMessage(101);
				mmhandler.sendMessage(msgbp);
					}
			else{
				String nowtime=now_date.getText().toString();
				if (nowdata.equals("")) {
					nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
				}
				try {
					nowdata = java.net.URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				AjaxDate abc1=new AjaxDate();
				nowtime=abc1.DateAdd("d",1,nowdata);
				
				System.out.println("0000001="+nowtime);
				mysport.createtime=nowtime;
				final Message msgbp = mmhandler.obtainMessage(101);
				mmhandler.sendMessage(msgbp);	
									 }
				}
					if(jo.has("sportsArr")){
						JSONArray resultArray = new JSONArray(jo.getString("sportsArr"));
						System.out.println(resultArray.length()+">>>>resultArray.length()");
						mmhandler.sendMessage(msg2);
						
					}
			}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			msg.arg1 = action;
			
			handler.sendMessage(msg);
		}
	}).start();
}

/**
 * Loads the day before the shown record date, with the same message flow as loadsportsrightData.
 */
public void loadsportsleftData(final int action, final Handler handler) {
	new Thread(new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage(101);
			Message msg2 = handler.obtainMessage(102);
			msg.what=0;
			boolean isRefresh=action==2;
			String key = "getsports" + IndexActivity.currentMember.get("key_userid") + "_";
			String nowdata=tv_sports_date.getText().toString();
			if (nowdata.equals("")) {
				nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
			}
			try {
				nowdata = java.net.URLEncoder
						.encode(nowdata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			AjaxDate abc=new AjaxDate();	
			String nextdata=abc.DateAdd("d",-1,nowdata);			
			try {
				nextdata = java.net.URLEncoder
						.encode(nextdata, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final String csnowdata = nextdata;
			System.out.println("000000loadsportsleftData="+csnowdata);
			HashMap<String, Object> params = new HashMap<String, Object>(){{
				put("action", "getsports");
				put("userid", app.getLoginUid());
				put("foruserid", IndexActivity.currentMember.get("key_userid"));
				put("nowdate", csnowdata);           
			}};
			try {
				JSONString favoriteList = app.getJSONArray(0, key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg.obj = app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				msg2.obj=app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRefresh,params);
				JSONObject jo = favoriteList.getObject();
				//取运动最新一条数据，并放入对应运动数据中。
				if(jo.getString("type").equals("true")){
					mysport.msg=jo.getString("msg");
				if(jo.has("sterArr")){
					final JSONArray resultArray = new JSONArray(
							jo.getString("sterArr"));
					if(resultArray.length()>0){
				JSONObject jo2=resultArray.optJSONObject(0);
				mysport.bushu=jo2.getString("am_data");
				mysport.juli=jo2.getString("distance");
				mysport.reliang=jo2.getString("kcal");
				mysport.createtime=jo2.getString("createtime");
				mysport.mubiao=jo2.getString("target");
				double percent=Double.parseDouble(mysport.bushu)/Double.parseDouble(mysport.mubiao);
				percent=percent*100;
				mysport.jingdu=(int) percent+"%";
				final Message msgbp = mmhandler.obtainMessage(101);
				mmhandler.sendMessage(msgbp);
					}
			else{
				String nowtime=now_date.getText().toString();
				if (nowdata.equals("")) {
					nowdata = AjaxXml.Get_Date("now", "YY04-MM-DD");
				}
				try {
					nowdata = java.net.URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				AjaxDate abc1=new AjaxDate();
				nowtime=abc1.DateAdd("d",-1,nowdata);
				
				System.out.println("0000001="+nowtime);
				mysport.createtime=nowtime;
				final Message msgbp = mmhandler.obtainMessage(101);
				mmhandler.sendMessage(msgbp);	
									 }
				}
					if(jo.has("sportsArr")){
						JSONArray resultArray = new JSONArray(jo.getString("sportsArr"));
						System.out.println(resultArray.length()+">>>>resultArray.length()");
						mmhandler.sendMessage(msg2);
						
					}
			}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			msg.arg1 = action;
			
			handler.sendMessage(msg);
		}
	}).start();
}

//运动模型
	public class MySport{
		
		/**
		 * Holds the first record's fields as received strings; jingdu is the truncated percentage
		 * text.
		 */
		public String createtime;
		public String msg;
		public String bushu;
		public String juli;
		public String reliang;
		public String time;
		public String jingdu;
		public String mubiao;
		
	}
	
/**
 * Adapts familyArray, and getView inflates a new row on each call. Items with sport_item "0" show
 * steps (am_data + pm_data) and distance; other items show minutes and hide the distance.
 */
private class SportsItemAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return familyArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return familyArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).optInt("bg_id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(HealthSports.this).inflate(R.layout.sportsbaogao_list_item, null);
			JSONObject jsonObject = getItem(position);
			TextView time = (TextView) convertView.findViewById(R.id.tv_sportsbaogao_time);
			TextView minite = (TextView) convertView.findViewById(R.id.tv_sportsbaogao_minite);
			TextView kcal = (TextView) convertView.findViewById(R.id.tv_sportsbaogao_kcal);
			TextView juli = (TextView) convertView.findViewById(R.id.tv_sportsbaogao_juli);
			TextView ttv1 = (TextView) convertView.findViewById(R.id.tv_step_hint);
			TextView status = (TextView)convertView.findViewById(R.id.tv_yundong_status);//zhuangtai
			LinearLayout ll_diatance = (LinearLayout) convertView.findViewById(R.id.ll_distance);
			time.setText(jsonObject.optString("uploadtime") + "");
			kcal.setText(jsonObject.optString("kcal") + "");
			status.setText(jsonObject.optString("status",""));
			if(jsonObject.optString("sport_item").equals("0")){
				ttv1.setText("步数[step]");
				ll_diatance.setVisibility(View.VISIBLE);
				juli.setText(jsonObject.optString("distance") + "");
				minite.setText((jsonObject.optInt("am_data") + jsonObject.optInt("pm_data")) + "");
			}else {
				ttv1.setText("分钟[min]");
				ll_diatance.setVisibility(View.GONE);
				minite.setText( jsonObject.optString("minite") + "");
			}
			convertView.setTag(jsonObject);
			return convertView;
		}
		
	}
	
	/**
	 * Unregisters the receiver, shuts the BLE client, and cancels the three tracked timers so
	 * their daemon tasks stop posting to mHandler; the one-shot timers are not tracked.
	 */
	@Override
	public void onDestroy() {
		this.unregisterReceiver(mReceiver);
		myble.ble_closeClient();
		myble.exit();
		if(mTimerCursteps != null)
		{
			mTimerCursteps.cancel();
			mTimerCursteps = null;
		}

		if(timerDeviceSetting != null)
		{
			timerDeviceSetting.cancel();
			timerDeviceSetting = null;
		}
		if(mTimerSync != null)
		{
			mTimerSync.cancel();
			mTimerSync = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Request 4 is the scanner; result code 1 carries the chosen name and address. An open
	 * connection is closed first, then the dialog shows and a new connection starts.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4: {
			Log.i("", "新的设备？");
			if(resultCode == 1)
			{
				mstrSelBLEName = data.getStringExtra("name");
				mstrSelBLEAddress = data.getStringExtra("address");
				if(myble.ble_IsConnected())
				{
					myble.ble_closeClient();
					mnBLEState = 0;
				}
				if(mstrSelBLEAddress.length() > 0)
				{
					if(mTPDialog == null)
					{
						String[] steps = {"正在连接设备", "导出设备数据", "上传数据", "完成"};
						mTPDialog = new TestProgressDialog(HealthSports.this, "运动手环", "取消", steps);
						mTPDialog.setOnClickWhenStateIsZHENGCHANG(mOnBoxClickedListener);
						mTPDialog.show();
					}
					myble.ble_closeClient();
					myble.ble_setAddress(mstrSelBLEAddress);
					myble.ble_connect(this);
					mnBLEState = 1;
				}
			}
			break;
		}
		
		}
	}
	
	
	/**
	 * Removes only ASCII spaces.
	 */
	public String removeAllSpace(String str) {
		String tmpstr = str.replace(" ", "");
		return tmpstr;
	}
	

	public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        return dateString;
      }
    //判断相差天数。
    public Boolean DateCompare(String s1, String s2) throws Exception{
		// Returns true when the two yyyy-MM-dd prefixes differ by at least one whole day in either
		// direction. The day count truncates, so the same day gives 0 and false. Parsing reads
		// only the leading date, so trailing text is ignored.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Date d1 = sdf.parse(s1);

		Date d2 = sdf.parse(s2);
		long time1 = d1.getTime();

		long time2 = d2.getTime();

		long quot = time1 - time2;

		long sub = Math.abs(quot / 1000 / 60 / 60 / 24);  //相差天数。
		if(sub>=1){
			System.out.println("下一天");
			return true;
		}else{
			System.out.println("不能超过今天的日期");
		return false;}
}
    private TextView sports_time;

	/**
	 * Maps a signed byte to 0–255: (byte) 0xB7, which is -73, becomes 183.
	 */
	public int Byte2Int(byte b)
	{
		int n = b;
		if(n < 0)
			n += 256;
		return n;
	}
	
	/**
	 * Decodes wristband packets according to mnBLEAction. Chunk reads (4) assemble 186-byte
	 * frames, parse 90 slots per 3 hours into the current day, and request the next chunk until
	 * all days are read. After that, sleep totals are built, each filled day is cached, and
	 * message 100 starts the upload. A step reply (5) updates the live count.
	 */
	boolean transform(byte[] buffer, int length)
	{
		System.out.println("transform 001");
		if (buffer == null) {
			return false;
		}
		length = Math.max(0, Math.min(length, buffer.length));
		mnNACount = 0;
		// A packet starting with '"' and 4 ends whatever action was pending.
		if (length >= 7 && buffer[0] == (byte) '"' && buffer[1] == (byte) 4) {
			mnBLEAction = 0;

		}
		
		if(mnBLEAction == 6)
		{
			// The settings acknowledgement '#',0,0 stops the device-setting timer.
			if(length >= 3 && buffer[0] == (byte) '#' && buffer[1] == (byte) 0 && buffer[2] == (byte) 0)
			{
				m_nDeviceSettingCount = 0;
				if(timerDeviceSetting != null)
				{
					timerDeviceSetting.cancel();
					timerDeviceSetting = null;
				}
				if(!m_bFirst) {
					Toast.makeText(this, getResources().getText(R.string.main_infomodifysucceed), 3000).show();
				}
				m_bFirst = false;
			}
			mnBLEAction = 0;
		}
		
		boolean bMyDevice = true;
		if(bMyDevice) {
			System.out.println("接收数据"+mnBLEAction);
			if (mnBLEAction == 4) {
				boolean bCheckFinish = false;
				mnNACount = 0;
				// A chunk starts with '$' and length byte 183, giving 3 + 61*3 = 186 bytes in all;
				// it may arrive in several packets.
				if (mnCopyLen == 0 && length >= 2 && buffer[0] == (byte)'$' && buffer[1] == (byte)183) {
					mnTotalLen =  3 + 61*3;//记录长度
					int nLen = Math.min(mnTotalLen-mnCopyLen, length);
					System.arraycopy(buffer, 0, mBuffer, mnCopyLen, nLen);
					mnCopyLen += nLen;
				} else if (mnCopyLen == 0 && length >= 2 && buffer[0] == (byte)'$' && buffer[1] == (byte)0)//没有数据情况
				{
					// '$',0 means the chunk has no data: it counts as done, and the position moves
					// 3 hours on.
					bCheckFinish = true;
					Log.i("", "没有数据 "+mnCurday+"_"+mnCurhour);
					mnCurhour += 3;
					if(mnCurhour >= 24) {
						mnCurhour = 0;
						mnCurday++;
					}
					
					float fProgress = (float) ((mnCurday-1)*24+mnCurhour) / (mnMDSize*24) * 100;
				}
				else if (mnCopyLen != 0 || length < 3 || buffer[0] != (byte)0x4 || buffer[1] != (byte)0 || buffer[2] != (byte)0)
				{
					// Continuation packets append until 186 bytes are held; a lone 0x04,0,0 packet
					// before any data is dropped.
					int nLen = Math.min(mnTotalLen-mnCopyLen, length);
					System.arraycopy(buffer, 0, mBuffer, mnCopyLen, nLen);
					mnCopyLen += nLen;
				}
				if (mnCopyLen == mnTotalLen && mnTotalLen == 3 + 61*3) {
					bCheckFinish = true;
					// i runs 5, 7, …, 183, which covers 90 slot pairs; 0xFF 0xFF marks an empty
					// slot and is zeroed.
					for(int i = 5; i <= 184; i+=2)
					{
						if(mBuffer[i] == (byte)0xFF && mBuffer[i+1] == (byte)0xFF)
						{
							mBuffer[i] = 0;
							mBuffer[i+1] = 0;
						}
					}
					// On checksum failure the counters reset. The position has not advanced, so
					// the same chunk is requested again.
					boolean bParsed = checkData(mBuffer, mnTotalLen);
					if (bParsed) {
						int n = 5;
						// A chunk covers 3 hours as 90 slots, 30 per hour, so it starts at slot
						// hour*30; hour 9 fills slots 270–359. Type 1 slots are left out of the
						// day's step total.
						int m2 = mnCurhour * 30;
						MovementData d = marMovementData[mnCurday-1];
						d.year = Byte2Int(mBuffer[2]) + 2000;
						d.month = mBuffer[3];
						d.day = mBuffer[4];
						System.arraycopy(mBuffer, 0, d.mBuffer, 0, 1440);
						for (int i=0; i< 90; i++) {
							int type = Byte2Int(mBuffer[n]) >> 6;
							int steps = (Byte2Int(mBuffer[n])&0x3F)*256 + Byte2Int(mBuffer[n+1]);
							d.set2mDate(m2, type, steps);
							if(type != 1)
								d.steps += steps;
							n += 2;
							m2++;
						}
						float fProgress = (float) ((mnCurday-1)*24+mnCurhour) / (mnMDSize*24) * 100;
						
						mnCurhour += 3;
						if(mnCurhour >= 24) {
							mnCurhour = 0;
							mnCurday++;
						}
					} else {
						mnTotalLen = 0;
						mnCopyLen = 0;
					}
				}
				if (bCheckFinish) {
					// All days have been read (the day index is past mnMDSize).
					if (mnCurday > mnMDSize) {
						mnSyncState = 2;
						StateChanged();
						
						for(int i = 0; i < mnMDSize; i++)
						{
							MovementData d = marMovementData[i];
							MovementData dYesterday = getYesterdayMovemenData(d);
							if(dYesterday != null)
							{
								// The sleep window spans slots 360–719 of the previous day and
								// slots 0–359 of this day. Only type 1 slots count, and each adds
								// 2 to a bucket chosen by its steps: above 12, 5–12, 1–4, or 0. A
								// slot with 7 steps adds 2 to mnSleep2.
								for(int j = 360; j < 720; j++)
								{
									if(dYesterday.dtype[j] == 1)
									{
										d.step2mSleep[j-360] = dYesterday.step2m[j];
										if(dYesterday.step2m[j] > 12)
											d.mnSleep3 += 2;
										else if(dYesterday.step2m[j] >= 5)
											d.mnSleep2 += 2;
										else if(dYesterday.step2m[j] >= 1)
											d.mnSleep1 += 2;
										else if(dYesterday.step2m[j] == 0)
											d.mnSleep0 += 2;
									}
								}
							}
							for(int j = 0; j < 360; j++)
							{
								if(d.dtype[j] == 1)
								{
									d.step2mSleep[j+360] = d.step2m[j];
									if(d.step2m[j] > 12)
										d.mnSleep3 += 2;
									else if(d.step2m[j] >= 5)
										d.mnSleep2 += 2;
									else if(d.step2m[j] >= 1)
										d.mnSleep1 += 2;
									else if(d.step2m[j] == 0)
										d.mnSleep0 += 2;
								}
							}
							d.mnSleepTotal = d.mnSleep0 + d.mnSleep1 + d.mnSleep2 + d.mnSleep3;
						}
						
						for(int i = 0; i < mnMDSize; i++)
						{
							MovementData d = marMovementData[i];
							if(d.dtype[i] == 1)
							{
								d.set2mDate(i, 0, 0);
							}
							// Only days dated after the 2010 placeholder are cached. The 720 slots
							// are written as "type:steps," and wrapped like a getsports reply,
							// with target 10000, quxian 1 and a millisecond refresh_time. They are
							// stored under the key that loadData and case 12 use.
							if(d.year > 2010)
							{
								String strDate = formatDate(d.year, d.month, d.day);
								String tag="getsports";
								String key = "JSON_" + tag + "_"
										+ strDate
										+ "_for" + IndexActivity.currentMember.get("key_userid");
								try {
									String strText = "";
									for (int k = 0; k < 720; k++) {
										strText+=String.format("%d:%d,", d.dtype[k], d.step2m[k]);
									}
									JSONObject jsonObject = new JSONObject();
									try {
										JSONArray sterArr = new JSONArray();
										JSONObject sjson = new JSONObject();
										sjson.put("id", AjaxXml.Getrandom(9));
										sjson.put("device_id", mstrSelBLEAddress);
										sjson.put("all_data", strText);
										sjson.put("evaluation", "");
										sjson.put("sport_item", "步行");
										sjson.put("minite", "");
										sjson.put("am_data", d.steps);
										sjson.put("kcal", "");
										sjson.put("fat", "");
										sjson.put("distance", "");
										sjson.put("target", 10000);
										sjson.put("isupdate", 0);
										sjson.put("quxian", 1);
										sterArr.put(sjson);
										jsonObject.put("type", true);
										jsonObject.put("msg", "获取成功");
										jsonObject.put("nowdate", strDate);
										jsonObject.put("refresh_time", System.currentTimeMillis());
										jsonObject.putOpt("sterArr", sterArr);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									System.out.println(key);
									System.out.println(jsonObject.toString());
									app.setDiskCache(key, jsonObject.toString());
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}
							Calendar calendarToday = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
							if(d.year == calendarToday.get(Calendar.YEAR) && d.month == calendarToday.get(Calendar.MONTH)+1 ) {
								int nWidgetDay = d.day;
								calendarToday.get(Calendar.DAY_OF_MONTH);
							}
						}
						
						// Clears the action before posting 100, which makes mHandler upload
						// through post805Data.
						mnBLEAction = 0;
						
						Message msg = mHandler.obtainMessage(100);
						mHandler.sendMessage(msg);
						return false;
					} else {
						// Resets the assembly counters, pauses 80 ms, and requests the chunk at
						// the current day and hour.
						mnTotalLen = 0;	
						mnCopyLen = 0;
						SystemClock.sleep(80);
						mnBLEAction = 4;
						myble.ble_get3hDate(mnCurday, mnCurhour);
					}
				}
			} else if(mnBLEAction == 5) {
				mnBLEAction = 0;
				// Step reply: '&', length 3, checksum over the first 6 bytes. Bytes 2–4 are a
				// big-endian count: 0x00 0x11 0x94 gives 17*256 + 148 = 4500.
				if (length >= 2 && buffer[0] == (byte) '&' && buffer[1] == (byte) 3 && checkData(buffer, Math.min(6, buffer.length))) {
					int nCurrentsteps = Byte2Int(buffer[2])* 256 * 256
							+ Byte2Int(buffer[3]) * 256
							+ Byte2Int(buffer[4]);
					System.out.println("nCurrentsteps:"+nCurrentsteps);
					if (actionapp.equals("yundong")){
						nowdaysportDate(nCurrentsteps);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Loads today's database record only when actionapp is "yundong".
	 */
	public void upView(String nowdate) {
		if (actionapp.equals("yundong")) {
			mRecord = db_GetToday(AjaxXml.Get_Date("now", "YY04-MM-DD"));
		}
	}
	
	/**
	 * Frame check: byte 1 is the payload length n, and the frame must be n + 3 bytes long. For n >
	 * 0, the XOR of bytes 2 through len-2 must equal the last byte; for a 6-byte step reply that
	 * compares b2^b3^b4 with b5. A 3-byte frame with n = 0 passes without a checksum.
	 */
	private boolean checkData(byte[] buffer, int len)
	{
		boolean z = false;
		if (len >= 3) {
			int nlen2 = Byte2Int(buffer[1]);
			if (nlen2 + 3 == len) {
				if (nlen2 != 0) {
					byte check = buffer[2];
					for (int i = 3; i < len - 1; i++) {
						check = (byte) (buffer[i] ^ check);
					}
					if (check == buffer[len - 1]) {
						z = true;
					}
					return z;
				}
				z = true;
			}
		}
		return z;
	}
    
    /**
     * Zero-pads the month and day, so (y, 3, 7) gives "y-03-07"; this matches the date part of the
     * cache keys.
     */
    public String formatDate(int y,int m,int d)
    {
    	String strRet = String.format("%d", y);
    	if(m < 10)
    	{
    		strRet += String.format("-0%d", m);
    	}
    	else {
			strRet += String.format("-%d", m);
		}
    	if(d < 10)
    	{
    		strRet += String.format("-0%d", d);
    	}
    	else {
    		strRet += String.format("-%d", d);
		}
    	return strRet;
    }
    
    /**
     * Records not found in the database get a default target of 10000.
     */
    public Record db_GetToday(String strDate)
	{
		Record record = mdb.getDateRecord(strDate);
		if(record.bFromdb==false)
			record.target = 10000;
		return record;
	}

	/**
	 * Treats month values as 0-based Calendar months, both when setting the date and when
	 * comparing; returns null when no buffered day matches.
	 */
	public MovementData getTomorrowMovemenData2(MovementData d)
	{
		Calendar calendar=Calendar.getInstance();         
		calendar.set(d.year, d.month, d.day);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		
		for(int i = 0; i < mnMDSize; i++)
		{
			MovementData temp = marMovementData[i];
			if(temp.year == calendar.get(Calendar.YEAR) && 
				temp.month == calendar.get(Calendar.MONTH) && 
				temp.day == calendar.get(Calendar.DAY_OF_MONTH))
			{
				return temp;
			}
		}
		return null;
	}
	
	/**
	 * Converts the 1-based month to Calendar's 0-based form and back, letting Calendar.add cross
	 * month and year ends. Returns null when the previous day is not among the buffered days, as
	 * for the oldest one.
	 */
	public MovementData getYesterdayMovemenData(MovementData d)
	{
		Calendar calendar=Calendar.getInstance();         
		calendar.set(d.year, d.month - 1, d.day);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		
		for(int i = 0; i < mnMDSize; i++)
		{
			MovementData temp = marMovementData[i];
			if(temp.year == calendar.get(Calendar.YEAR) && 
				temp.month == calendar.get(Calendar.MONTH) + 1 && 
				temp.day == calendar.get(Calendar.DAY_OF_MONTH))
			{
				return temp;
			}
		}
		return null;
	}
	
	/**
	 * Splits minutes into hours and minutes with resource unit labels: 135 gives 2 and 15.
	 */
	private String min2HourMin(int min)
	{
		int h = min / 60;
		int m = min % 60;
		String s = String.format("%d%s%d%s", h,getResources().getText(R.string.app_hours),m,getResources().getText(R.string.app_minutes));
		return s;
	}
	
	/**
	 * Runs only from state 0. It starts chunk reads at the current day and hour (day 1, hour 0 on
	 * first use) and starts a 500 ms timer that posts the code-3 tick.
	 */
	private void doSync()
	{
		if(mnSyncState == 0)
		{
			mnSyncState = 1;
			StateChanged();
			mnBLEAction = 4;
			myble.ble_get3hDate(mnCurday, mnCurhour);
			Log.i("doSync", "doSync...................");
			
			TimerTask task = new TimerTask() {
				public void run() {
				Message message = new Message();
				message.what = 3;
				mHandler.sendMessage(message);
				}
			};
			mTimerSync = new Timer(true);
		    mTimerSync.schedule(task, 500, 500);
		}
	}
	
	/**
	 * Queries the connect stage only when a device address is known.
	 */
	public void StateChanged() {
        if(mstrSelBLEAddress.length() != 0) {
        	myble.ble_getConnectStage();
        }
    }
	
	/**
	 * Posts each buffered day, placeholders included, one after another on a single thread.
	 * uploadtime is yyyyMMdd with zero padding, and progress is i / mnMDSize * 100 rounded down,
	 * so day index 3 of 7 gives 42. Any exception posts -1 and stops the loop; otherwise 103
	 * follows the last post.
	 */
	private void post805Data(final Handler handler)
	{
		new Thread() {
			@Override
			public void run() {
				Message msg;
				try {
					for(int i = 0; i < mnMDSize; i++)
					{
						MovementData d = marMovementData[i];
						
						HashMap<String, Object> cansu = new HashMap<String, Object>(){{
							put("action","SportsdataAddBlue");
							put("userid", app.getLoginUid());
							put("foruserid", IndexActivity.currentMember.get("key_userid"));
							put("xiangmu", 0);
							put("device_id", mstrSelBLEAddress);
							
						}};
						cansu.put("uploadtime", "" + d.year + (d.month<10?"0"+d.month:d.month) + (d.day<10?"0"+d.day:d.day));
						cansu.put("all_data", d.get805AlldataString());
						cansu.put("bushu", d.steps);
						
						msg = new Message();
						msg.obj = app.postResult("http://api.healthband.example/action/json_201411/sports.jsp", cansu, "");
						msg.what = 102;
						msg.arg1 = (int)((float)i / mnMDSize * 100);
						handler.sendMessage(msg);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);
					return;
				}

				msg = new Message();
				msg.what = 103;
				handler.sendMessage(msg);
			}
		}.start();
		
	}
	
	
	//以下历史报表部分代码
	
	private static final long DAY30=30L*24*60*60*1000;
	ArrayList<HashMap<String, Object>> mHistoryList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Raw JSON of the last non-empty history reply, passed to HistoryYundongActivity; empty when
	 * there are no rows.
	 */
	private String dataStr = "";
	
	/**
	 * The cache key is Util.MD5Lower16 over the endpoint, action, user id and member id, so it
	 * carries no date.
	 */
	JSONObject getHistoryData(boolean isRef) throws Exception {
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("action", "getsportslist");
		params.put("userid", app.getLoginUid() + "");
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		String key = Util.MD5Lower16("http://api.healthband.example/action/json_201411/sports.jsp" + params.get("action") + params.get("userid") + params.get("foruserid"));

		JSONObject jsonObject = app.getJSONObject(key,"http://api.healthband.example/action/json_201411/sports.jsp", isRef,
				params);
		return jsonObject;
	}
	
/**
 * Runs getHistoryData on a worker thread; an exception leaves obj null, which handler2 reports as
 * an unknown error.
 */
private void loadHistoryList(final boolean isREF) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				
				try {
					message.what = REFHISTORY;
					message.obj = getHistoryData(isREF);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				handler2.sendMessage(message);
			}
		}).start();
		
	}
	
	/**
	 * Needs mRefreshListView, so it relies on initPull having run; every reply ends both
	 * indicators.
	 */
	Handler handler2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	    	mRefreshListView.onPullDownRefreshComplete();
	    	mRefreshListView.onPullUpRefreshComplete();
	    	mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat
	    			.format(new Date()));
			switch(msg.what) {
			case REFHISTORY: {
				JSONObject jsonObject;
				jsonObject = (JSONObject) msg.obj;
				if(jsonObject != null)
				{
					if(!jsonObject.optBoolean("type"))
					{
						Util.showToastS(context, jsonObject.optString("msg", "发生未知错误"));
						break;
					}
					initHistoryList(jsonObject.optJSONArray("jsonarray"));
				} else {
					Util.showToastS(context, "发生未知错误");
				}
				break;
			}
			default: {
				break;
			}
			}
		}
	};

	/**
	 * Reconfigures the same list view that init bound to tab4listviewRefresh and replaces the
	 * empty refresh listener set there; rows get a transparent 16 dp divider.
	 */
	private void initPull() {
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.tab4listviewRefresh);
		mRefreshListView.setPullLoadEnabled(false);
		mRefreshListView.setPullRefreshEnabled(true);
		mRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadHistoryList(true); 
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
			}
		
		});
		mListView=mRefreshListView.getRefreshableView();
		mListView.setVerticalScrollBarEnabled(false);
		//设置item间隔
		mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
		mListView.setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		//点击item背景透明
		mListView.setSelector(android.R.color.transparent);
		//子条目点击事件
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}
	
	
	
	SportHistoryListAdapter sportHistoryListAdapter;
	
	/**
	 * Rebuilds the history rows and a new adapter on each call. Rows are read as newest first: the
	 * last row's uploadtime sets the start label and the first row's sets the end label, using the
	 * first 10 characters. Each map's "all_data" entry carries am_data.
	 */
	private void initHistoryList(JSONArray jsonArray) {
		mHistoryList.clear();
		dataStr = "";
	if(jsonArray != null && jsonArray.length() > 0)
	{
		start_date.setText(jsonArray.optJSONObject(jsonArray.length() -1).optString("uploadtime", "----/--/--").substring(0, 10));
		end_date.setText(jsonArray.optJSONObject(0).optString("uploadtime", "----/--/--").substring(0, 10));
		dataStr = jsonArray.toString();
		for(int i = 0; i<jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("minite", jsonObject.optString("minite", ""));
			hashMap.put("kcal", jsonObject.optString("kcal", ""));
			hashMap.put("time", jsonObject.optString("uploadtime", ""));
			hashMap.put("all_data", jsonObject.optString("am_data", ""));
			hashMap.put("distance", jsonObject.optString("distance", ""));
			hashMap.put("type", jsonObject.optInt("sport_item"));
			hashMap.put("status", jsonObject.optString("status", ""));
			mHistoryList.add(hashMap);
		}
	}
		sportHistoryListAdapter = new SportHistoryListAdapter(mHistoryList, this);
		mListView.setAdapter(sportHistoryListAdapter);
	}


}
