/*
 * Shows a user's step and sport summary, and syncs per-day activity data from a Bluetooth LE band
 * into a local cache. onCreate builds the views. initViews and initDeviceViews then read the saved
 * device, create the BleManager and BandController, register the broadcast receiver and wire the
 * listeners, while background threads fetch records and post them to the handlers. startSync sets
 * protocolState to 4 and asks for one segment; handlePacket rebuilds each reply into a 186-byte
 * frame, decodes it into dayRecords and requests the next segment until every day is read. It then
 * joins each day with the second half of the day before, caches one JSON record per day and posts
 * message 100 to mainHandler, with protocolState, syncState, dayIndex, slotIndex and the two frame
 * lengths as the state these steps share.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import net.tortavia.app.ApiException;
import net.tortavia.app.AppContext;
import net.tortavia.app.BleManager;
import net.tortavia.app.adapter.SportDataAdapter;
import net.tortavia.app.adapter.SportDayAdapter;
import net.tortavia.app.listener.OnLinkClickListener;
import net.tortavia.app.ui.util.DeviceUtils;
import net.tortavia.pullrefresh.ui.PullToRefreshListView;
import net.tortavia.pullrefresh.ui.PullToRefreshScrollView;
import net.tortavia.wp803.BandController;
import net.tortavia.wp803.CircleProgress;
import net.tortavia.wp803.CurveView;
import net.tortavia.wp803.DayDetails;
import net.velsaro.app.adapter.HistoryListAdapter;
import net.velsaro.app.adapter.SportsListAdapter;
import net.velsaro.app.common.ImageLoader;
import net.velsaro.app.common.Logger;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.data.DataGroup;
import net.velsaro.app.data.DataUtils;
import net.velsaro.app.data.DateCalculator;
import net.velsaro.app.widget.DrawChart;
import net.velsaro.app.widget.StepProgressDialog;
import net.velsaro.app.widget.StepProgressListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick does nothing; only onLinkClick acts, opening a tips page for the clicked link.
 */
public class HealthSports extends Activity implements View.OnClickListener,
		OnLinkClickListener {

	/**
	 * Looked up in onCreate before initViews runs; showSportData, resetSportData, updateUserView
	 * and resetChartView write into these.
	 */
	TextView stepCountText;
	TextView distanceText;
	TextView kcalText;
	TextView dateText;
	TextView durationText;
	TextView statusText;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private Button syncButton;
	DrawChart chartView;
	private LinearLayout panelOne;
	private LinearLayout panelTwo;
	private LinearLayout panelThree;
	private LinearLayout panelFour;
	private LinearLayout typeLayout;
	private LinearLayout deviceLayout;
	private LinearLayout dateLayout;
	private LinearLayout timeLayout;
	RadioButton radioDay;
	private RadioButton radioWeek;
	private RadioButton radioMonth;

	JSONArray cachedRecords;
	Button uploadButton;

	private ListView historyListView;

	PullToRefreshListView historyRefreshList;
	HistoryListAdapter historyAdapter;
	Handler statusHandler;
	BleManager bleManager;
	String deviceAddress;
	String deviceName;
	private BroadcastReceiver bleReceiver;
	private BandController bandController;
	Button nextDayButton;
	Button calendarButton;
	TextView dateLabelText;
	TextView startDateText;
	TextView endDateText;
	TextView selectedDateText;
	TextView sportTypeText;
	TextView targetText;
	TextView timeText;
	/**
	 * Set once in initViews from today's date; isDateValid compares them back against todayParts.
	 */
	int todayYear;
	int todayMonth;
	int todayDay;
	int nowHour;
	int nowMinute;
	/**
	 * Today's yyyy-MM-dd text split into year, month and day strings, captured once in initViews.
	 */
	private String[] todayParts;
	private ListView headerListView;
	ListView deviceListView;
	PullToRefreshListView recordRefreshList;
	SportsListAdapter recordAdapter;
	private ImageView settingsIcon;
	private ImageView infoIcon;
	private TextView deviceNameText;
	private TextView deviceAddressText;
	LinearLayout syncLayout;
	LinearLayout exportLayout;
	CurveView curveChart;
	SportDataAdapter dataAdapter;
	String cachedJson;
	String cachedText;
	ListView dataListView;
	PullToRefreshListView dataRefreshList;
	SportDayAdapter sportAdapter;
	String timeString;
	String distanceString;
	String kcalString;
	String targetString;
	String statusString;
	String dateString;
	String stepString;
	PullToRefreshScrollView scrollRefresh;
	private ScrollView scrollContainer;
	private LinearLayout contentLayout;
	AppContext appContext;
	Context appContextRef;
	JSONObject responseJson;
	long lastTimeMillis;
	/**
	 * Preferences file holding the last band; initViews reads keys built from deviceCodePrefix
	 * without spaces plus "_history_BthName" or "_history_BthAddress".
	 */
	String prefsName = "BLE_Device";
	String timeParam = "";
	/**
	 * Set by showHistory to the whole records array as JSON text; while empty, history() shows a
	 * toast instead of opening the report.
	 */
	private String historyJson = "";
	CircleProgress progressRing = null;
	CurveView curveView = null;
	boolean hasDevice = false;
	/**
	 * Chooses what history() passes on: the start and end date texts when true, historyJson when
	 * false.
	 */
	boolean hasDateRange = false;

	/**
	 * Nine entries, like kcalFactors, so the index given to formatDistance or calcKcal must be 0
	 * to 8.
	 */
	private int[] distanceFactors = new int[] { 87, 402, 500, 469, 436,
			469, 201, 402, 469 };
	private int[] kcalFactors = new int[] { 4047, 18698, 23256,
			21814, 20279, 21814, 9349, 18698, 21814 };

	private int dataIndex = 0;
	/**
	 * Uses the default locale and time zone; initViews splits its output on '-' to get today's
	 * parts.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	List recordItems = new ArrayList();
	List historyItems = new ArrayList();
	/**
	 * Static, so shared by all instances; handlePacket forwards live step counts only while it
	 * equals "yundong".
	 */
	public static String sportMode = "yundong";
	
	/**
	 * updateUserView reads am_data, target, distance, kcal, createtime, quxian and all_data from
	 * this group.
	 */
	DataGroup sportRecord = new DataGroup();
	/**
	 * 运动计时，秒数
	 */
	private int elapsedSeconds = 0;
	private int syncProgress = 0;
	Timer refreshTimer = null;

	
	/**
	 * Created by startSync, cancelled in onDestroy.
	 */
	private Timer syncTimer = null;
	/**
	 * Days pulled per sync; initViews sets 7 and sizes dayRecords to match.
	 */
	int dayCount = 0;
	/**
	 * Segment being requested within a day, stepping 0, 3 … 21; each covers 90 slots from 30 ×
	 * slotIndex, so slotIndex 3 fills slots 90 to 179 and eight requests fill 0 to 719.
	 */
	int slotIndex = 0;
	/**
	 * One-based; dayRecords[dayIndex - 1] receives its data, and a value above dayCount ends the
	 * sync.
	 */
	int dayIndex = 1;
	int resetFlag = 0;
	/**
	 * startSync runs only at 0 and sets 1; the last packet of a sync sets 2. protocolState tells
	 * handlePacket how to read packets: 4 day segments, 5 one step-count reply, 6 a 35,0,0 reply,
	 * 0 none.
	 */
	int syncState = 0;
	int protocolState = 0;
	/**
	 * Frame reassembly: expectedLength becomes 186 when a frame header arrives, receivedLength
	 * counts bytes copied in, and both go back to 0 after each frame.
	 */
	private byte[] packetBuffer = null;
	private int expectedLength = 0;
	private int receivedLength = 0;

	/**
	 * Placeholders from initViews; handlePacket overwrites date and slots of each day it receives.
	 */
	DayDetails[] dayRecords = null;
	/**
	 * 1 after onActivityResult asks BleManager to connect, 0 after it drops a connected link.
	 */
	int connectStatus = 0;
	Timer ackTimer = null;


	/**
	 * The connect-ok toast is skipped for the first 35,0,0 reply and shown for later ones.
	 */
	private boolean firstConnect = true;
	String deviceCodePrefix = "808A";
	/**
	 * Static and reassigned by each initViews; handlePacket posts what 100 here once a whole sync
	 * is decoded.
	 */
	public static Handler mainHandler = null;

	/**
	 * Created and shown by the first device selection in onActivityResult, with progressListener
	 * attached.
	 */
	StepProgressDialog progressDialog = null;
	boolean isSyncing = false;
	boolean guideShown = false;

	/**
	 * Filled by applySportRecord and shown by showSportData.
	 */
	public SportSummary syncData = new SportSummary(this);
	public Handler sportHandler = new SportHandler(this);
	

	/**
	 * Gets what 101 from applySportRecord; onCreate passes it to loadDayData.
	 */
	public Handler syncHandler = new SyncHandler(this);
	
	StepProgressListener progressListener = new ProgressDialogListener(this);
	
	
	ArrayList dayRows = new ArrayList();
	Handler resultHandler = new ResultHandler(this);
	DatePickerDialog.OnDateSetListener startDateListener = new StartDateSetListener(this);
	DatePickerDialog.OnDateSetListener endDateListener = new EndDateSetListener(this);

	
	/**
	 * Truncates toward zero: value 0.5 at index 0 gives 0.5 × 4047 = 2023.5, returned as "2023".
	 */
	private String calcKcal(double value, int index) {
		int i = (int) (value * this.kcalFactors[index]);
		return String.valueOf(i);
	}
	
	/**
	 * Each call starts a new thread; results reach the caller only through the handler given.
	 */
	private void requestDayData(final Handler handler) {
		// 每天数据
		new RequestDayDataThread(this, handler).start();
	}

	final void requestSlotData(
			final String date, final int slot,
			final Handler handler, final int day,
			final int count) {
		// Passes its arguments straight to a new RequestSlotDataThread and returns at once;
		// answers arrive on the handler.
		new RequestSlotDataThread(this, day, date, slot, count, handler).start();
	}

	private void requestRecords(final String date,
			final Handler handler, final int type) {
		new RequestRecordsThread(this, type, date, handler).start();
	}

	

	private void showHistory(JSONArray records) {
		// For an empty array only dayRows is cleared; date texts, historyJson and the adapter keep
		// their old state.
		dayRows.clear();
		if (records.length() == 0)
			return;
		Logger.debug(records
				.optJSONObject(-1 + records.length())
				.optString("uploadtime", "----/--/--").substring(0, 10));
		// The last element's uploadtime fills the start date and the first element's the end date.
		// substring(0, 10) shows the ten-character fallback whole and throws for any shorter
		// uploadtime.
		startDateText.setText(records
				.optJSONObject(-1 + records.length())
				.optString("uploadtime", "----/--/--").substring(0, 10));
		endDateText.setText(records.optJSONObject(0)
				.optString("uploadtime", "----/--/--")
				.substring(0, 10));
		historyJson = records.toString();
		for (int j = 0; j < records.length(); j++) {
			JSONObject record = records.optJSONObject(j);
			HashMap row = new HashMap();
			row.put("minite", record.optString("minite", ""));
			row.put("kcal", record.optString("kcal", ""));
			row.put("time", record.optString("uploadtime", ""));
			row.put("all_data", record.optString("am_data", ""));
			row.put("distance", record.optString("distance", ""));
			// optInt gives 0 when sport_item or target is missing.
			row.put("type", Integer.valueOf(record.optInt("sport_item")));
			row.put("status", record.optString("status", ""));
			row.put("target", Integer.valueOf(record.optInt("target")));
			dayRows.add(row);
		}
		// A fresh adapter is set on each call rather than updating the old one.
		sportAdapter = new SportDayAdapter(
				dayRows, this);
		dataListView.setAdapter(this.sportAdapter);
	}
	

	/**
	 * 处理同步的运动数据。
	 */
	private void applySportRecord(JSONArray records, String date)
			throws JSONException {
		// Only the first record is read. A missing key throws JSONException, and non-numeric
		// am_data or target throws NumberFormatException, before syncHandler is told.
		if ((records != null) && (records.length() > 0)) {
			JSONObject record = records.optJSONObject(0);
			syncData.steps = record
					.getString("am_data");
			syncData.distance = record
					.getString("distance");
			syncData.kcal = record
					.getString("kcal");
			syncData.createTime = record
					.getString("createtime");
			syncData.uploadTime = record
					.getString("uploadtime");
			syncData.target = record.getString("target");
			syncData.status = record.getString("status");
			// am_data "7500" with target "10000" gives 75.0, stored as "75%".
			double d = Double.parseDouble(syncData.steps)
					/ Double.parseDouble(syncData.target) * 100.0D;
			syncData.percent = ((int) d + "%");
			Message message = syncHandler.obtainMessage(101);
			syncHandler.sendMessage(message);
			return;
		}
		String str;
		// With no record, createTime comes from the requested date, or today when it is empty; the
		// other syncData fields keep their earlier values.
		if (date.equals(""))
			str = DataUtils.getDate("now", "YY04-MM-DD");
		else
			str = date;
		try {
			// Encoding to UTF-8 cannot fail on Java, so the catch only guards the checked
			// exception.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DateCalculator dateCalculator = new DateCalculator();
		syncData.createTime = dateCalculator.offset(
				"d", 1, str);
		// Both branches post what 101, so syncHandler refreshes whether or not a record came back.
		Message message = syncHandler.obtainMessage(101); 
		syncHandler.sendMessage(message);
	}

	
	/**
	 * Reads "HH:MM" as hours plus minutes over 60: "01:30" gives 1.5, "00:45" gives 0.75. Text
	 * without ':' throws ArrayIndexOutOfBoundsException.
	 */
	private double parseDurationMinutes(String duration) {
		String[] parts = duration.split(":");
		if (!parts[0].equals("00"))
			return Double.parseDouble(parts[0])
					+ Double.parseDouble(parts[1]) / 60.0D;
		return Double.parseDouble(parts[1]) / 60.0D;
	}

	/**
	 * Default-locale format with at most two fraction digits: 87 × 1.234 = 107.358 formats as
	 * "107.36".
	 */
	private String formatDistance(double value, int index) {
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(2);
		return numberFormat.format(this.distanceFactors[index]
				* value);
	}

	private void loadSportsAsync(final boolean refresh) {
		new Thread(new LoadSportsRunnable(this, refresh)).start();
	}

	

	private boolean checkPacketChecksum(byte[] data,
			int length) {
		// Frame layout is two lead bytes, a payload whose size is data[1], and a final XOR byte,
		// so length must be data[1] + 3: 183 for a 186-byte day frame, 3 for the 6-byte step
		// reply.
		if ((length < 3)
				|| (this.toUnsigned(data[1]) + 3 != length))
			return false;
		// An empty payload has nothing to check and is accepted.
		if (this.toUnsigned(data[1]) == 0)
			return true;
		// XORs data[2] through data[length - 2] against the last byte. Sign-extended ints still
		// compare correctly, since the XOR's upper bits follow its bit 7 just as the last byte's
		// do.
		int i = data[2];
		for (int j = 3; j < length - 1; j++)
			i ^= data[j];
		return i == data[(length - 1)];
	}
	
	final void showPanel(int panel) {
		// Hides all four panels and disables pull-to-refresh; only panel 1 re-enables it, and any
		// value outside 1 to 4 leaves all hidden.
		this.panelOne.setVisibility(View.GONE);
		this.panelTwo.setVisibility(View.GONE);
		this.panelThree.setVisibility(View.GONE);
		this.panelFour.setVisibility(View.GONE);
		this.scrollRefresh.setPullRefreshEnabled(false);
		if (panel == 1) {
			this.panelOne.setVisibility(View.VISIBLE);
			this.scrollRefresh.setPullRefreshEnabled(true);
		}
		if (panel == 2) {
			this.panelTwo.setVisibility(View.VISIBLE);
		}
		if (panel == 3) {
			this.panelThree.setVisibility(View.VISIBLE);
		}
		if (panel == 4) {
			this.panelFour.setVisibility(View.VISIBLE);
		}
	}

	



	/**
	 * 显示运动的数据
	 */
	final void showSportData() {
		this.dateText.setText("" + this.syncData.uploadTime);
		this.stepCountText.setText("" + this.syncData.steps);
		this.distanceText.setText("" + this.syncData.distance);
		this.kcalText.setText("" + this.syncData.kcal);
		this.statusText.setText("" + this.syncData.status);
		// A null status printed as "null" on the line above, so it is replaced with "--".
		if (this.syncData.status == null)
			this.statusText.setText("--");
		this.sportTypeText.setText("步行");
	}

	/**
	 * 重置运动数据
	 */
	final void resetSportData() {
		// Keeps the upload date but zeroes the counters, unlike showSportData.
		this.dateText.setText("" + this.syncData.uploadTime);
		this.stepCountText.setText("0");
		this.distanceText.setText("0");
		this.kcalText.setText("0");
		this.statusText.setText("");
		this.sportTypeText.setText("步行");
	}

	private void initScrollView() {
		this.scrollRefresh = ((PullToRefreshScrollView) findViewById(R.id.idSteps));
		this.scrollRefresh.setPullRefreshEnabled(true);
		this.scrollContainer = ((ScrollView) this.scrollRefresh
				.getRefreshableView());
		// tab_host is inflated into the scroll view once; infoIcon is found inside that content,
		// not the activity root.
		this.contentLayout = ((LinearLayout) getLayoutInflater().inflate(
				R.layout.tab_host, null));
		this.scrollContainer.addView(this.contentLayout);
		this.scrollRefresh.setOnRefreshListener(new ScrollRefreshListener(
				this));
		this.infoIcon = ((ImageView) this.contentLayout
				.findViewById(2131428355));
		this.infoIcon.setOnClickListener(new InfoIconClickListener(
				this));
	}

	/**
	 * 格式化时间
	 */
	private String formatElapsedTime() {
		// Each part is padded to two digits: 3725 gives 1 hour, (3725 - 3600) / 60 = 2 minutes and
		// 3725 % 60 = 5 seconds, so "01:02:05"; 45 gives "00:00:45". Hours from 100 print three
		// digits.
		int hh = 0;
		if (this.elapsedSeconds >= 60 * 60)
			hh = this.elapsedSeconds / (60 * 60);
		String strHour = String.valueOf(hh);
		if (hh < 10)
			strHour = "0" + strHour;

		int mm = 0;
		if (hh > 0)
			mm = (this.elapsedSeconds - (60 * 60 * hh)) / 60;
		else
			mm = this.elapsedSeconds / 60;
		String strMin = String.valueOf(mm);
		if (mm < 10)
			strMin = "0" + strMin;

		int ss = 0;
		if ((mm > 0) || (hh > 0))
			ss = this.elapsedSeconds % 60;
		else
			ss = this.elapsedSeconds;
		String strSec = String.valueOf(ss);
		if (ss < 10)
			strSec = "0" + strSec;

		String str = String.format("%s:%s:%s", new Object[] { strHour, strMin,
				strSec });
		return str;
	}

	final void startSync() {
		// Drops the current link first, then sets protocolState 4 so handlePacket reads replies as
		// day segments. dayIndex and slotIndex are not reset here, so the request continues from
		// where they stand.
		if (this.syncState == 0) {
			this.syncState = 1;
			disconnectDevice();
			this.protocolState = 4;

			this.bleManager.requestData(this.dayIndex, this.slotIndex);
			
			Logger.log("doSync", "doSync...................");
			SyncTimerTask syncTimerTask = new SyncTimerTask(this);
			// Daemon timer running SyncTimerTask after 500 ms, then every 500 ms until onDestroy
			// cancels it.
			this.syncTimer = new Timer(true);
			this.syncTimer.schedule(syncTimerTask, 500L, 500L);
			
		}
	}

	final void initListView() {
		this.dataRefreshList = ((PullToRefreshListView) findViewById(R.id.sportRecord));
		this.dataRefreshList.setPullLoadEnabled(false);
		this.dataRefreshList.setPullRefreshEnabled(true);
		this.dataRefreshList.setOnRefreshListener(new DataRefreshListener(
				this));
		this.dataListView = ((ListView) this.dataRefreshList
				.getRefreshableView());
		this.dataListView.setVerticalScrollBarEnabled(false);
		this.dataListView.setDivider(getResources().getDrawable(
				android.R.color.transparent));
		// 16 dp turned into pixels for this screen's density.
		this.dataListView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16.0F, getResources().getDisplayMetrics()));
		this.dataListView.setSelector(android.R.color.transparent);
		this.dataListView.setOnItemClickListener(new DataItemClickListener(
				this));
	}

	private void registerBleReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// onDestroy unregisters this one receiver, so registration must happen once per activity
		// instance.
		intentFilter.addAction("jk.tortavia.com.cn.PROFILE");
		intentFilter.addAction("ACTION_RECVDATA");
		intentFilter.addAction("ACTION_WRITEOK");
		intentFilter.addAction("ACTION_CONNECTED");
		intentFilter.addAction("ACTION_DISCONNECTED");
		intentFilter.addAction("ACTION_CONNECTTIMEOUT");
		intentFilter.addAction("ACTION_TIAOZHUAN");
		this.bleReceiver = new BleReceiver(this);
		registerReceiver(this.bleReceiver, intentFilter);
	}

	/**
	 * Maps a signed byte to 0 to 255, so -73 becomes 183.
	 */
	public int toUnsigned(byte value) {
		int i = value;
		if (i < 0)
			i += 256;
		return i;
	}

	/**
	 * Pads month and day but not year: month 3 and day 12 add "-03-12", giving the day part of the
	 * sync cache keys.
	 */
	public String formatDate(int year, int month, int day) {
		String str = String.format("%d", new Object[] { Integer
				.valueOf(year) });
		if (month < 10)
			str = str
					+ String.format("-0%d", new Object[] { Integer
							.valueOf(month) });
		else
			str = str
					+ String.format("-%d", new Object[] { Integer
							.valueOf(month) });
		if (day < 10)
			return str + String.format("-0%d", new Object[] { Integer.valueOf(day) });
		return str
				+ String.format("-%d", new Object[] { Integer
						.valueOf(day) });
	}

	public String removeSpaces(String text) {
		// Removes ordinary spaces only, not tabs or other whitespace.
		return text.replace(" ", "");
	}

	/** 查找前一天的记录 */
	public DayDetails findPreviousDay(DayDetails dayDetails) {
		// dayDetails.month counts from 1 and Calendar's month field from 0, so the month is
		// shifted going in and coming back out. Only dayRecords is searched, and null comes back
		// when none of them is the day before.
		Calendar calendar = Calendar.getInstance();
		calendar.set(dayDetails.year, dayDetails.month - 1,
				dayDetails.day);
		// Field 5 is DAY_OF_MONTH; add rolls back across month and year, so the 1st finds the
		// previous month's last day.
		calendar.add(5, -1);
		for (int i = 0; i < this.dayCount; i++) {
			DayDetails candidate = this.dayRecords[i];
			if ((candidate.year == calendar.get(1))
					&& (candidate.month == calendar.get(2) + 1)
					&& (candidate.day == calendar.get(5)))
				return candidate;
		}
		return null;
	}

	/** 获取运动记录信息 */
	JSONObject fetchSportsList(boolean refresh) throws IOException, ApiException, JSONException {
		// The cache key is built from the endpoint plus action and userid, so it differs per user;
		// foruserid reads the static IndexActivity.userInfo, which must already be loaded. refresh
		// goes straight to requestJson.
		HashMap params;
		String url, token;
		params = new HashMap();
		params.put("action", "getsportslist");
		params.put("userid", "" + this.appContext.getUserId());
		params.put("foruserid",
				(String) IndexActivity.userInfo.get("key_userid"));
		url = "http://server.example:8099/act/json_201411/sports.jsp"
				+ (String) params.get("action")
				+ (String) params.get("userid");

		token = Logger.cacheKey(url);
		return appContext.requestJson(token,
				"http://server.example:8099/act/json_201411/sports.jsp", refresh,
				params);
	}

	public void initViews() {
		// Must run after setContentView and before initDeviceViews, which reads the name and
		// address loaded here. Missing preferences give empty strings, which disconnectDevice
		// treats as no device.
		this.appContextRef = getApplication();
		this.appContext = ((AppContext) this.appContextRef
				.getApplicationContext());
		SharedPreferences sharedPreferences = getSharedPreferences(
				this.prefsName, MODE_PRIVATE);
		this.deviceName = sharedPreferences.getString(
				this.removeSpaces(this.deviceCodePrefix) + "_history_BthName",
				"");
		this.deviceAddress = sharedPreferences.getString(
				this.removeSpaces(this.deviceCodePrefix)
						+ "_history_BthAddress", "");
		this.bleManager = new BleManager();
		// Big enough for one 186-byte frame; handlePacket copies all 1440 bytes into each day's
		// rawData.
		this.packetBuffer = new byte[1440];
		this.dayCount = 7;
		this.dayRecords = new DayDetails[this.dayCount];
		
		// handlePacket later sets each year from the band; a day still at 2010 or below is not
		// cached.
		for (int i = 0; i < this.dayCount; i++) {
			this.dayRecords[i] = new DayDetails(2010, 1, i + 1, i + 1, 0);
		}
		this.bandController = new BandController(this);
		this.bandController.start();
		registerBleReceiver();
		this.mainHandler = new MainHandler(this);
		this.leftArrow = ((ImageView) findViewById(R.id.dateLeft));
		this.rightArrow = ((ImageView) findViewById(R.id.dateRight));
		this.targetText = ((TextView) findViewById(R.id.targetText));
		this.timeText = ((TextView) findViewById(R.id.timeText));
		this.dateLayout = ((LinearLayout) findViewById(R.id.dateLayout));
		this.timeLayout = ((LinearLayout) findViewById(R.id.timeLayout));
		this.uploadButton = ((Button) findViewById(R.id.btnSubmit));
		this.dateLabelText = ((TextView) findViewById(R.id.dateLabelText));
		this.nextDayButton = ((Button) findViewById(R.id.nextDay));
		this.calendarButton = ((Button) findViewById(R.id.chooseDate));
		this.selectedDateText = ((TextView) findViewById(R.id.selectedDate));
		this.sportTypeText = ((TextView) findViewById(R.id.sportType));
		this.sportTypeText.setText("步行");
		this.typeLayout = ((LinearLayout) findViewById(R.id.typeLayout));
		this.startDateText = ((TextView) findViewById(R.id.startDate));
		this.startDateText.setOnClickListener(new StartDateClickListener(
				this));
		this.endDateText = ((TextView) findViewById(R.id.endDate));
		this.endDateText.setOnClickListener(new EndDateClickListener(
				this));
		// Current instant formatted as yyyy-MM-dd and split on '-'.
		this.todayParts = this.dateFormat.format(new Date(new Date()
				.getTime())).split("-");
		this.todayYear = Integer.parseInt(this.todayParts[0]);
		this.todayMonth = Integer.parseInt(this.todayParts[1]);
		this.todayDay = Integer.parseInt(this.todayParts[2]);
		Calendar calendar = Calendar.getInstance();
		// Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so the time text starts at the current
		// 24-hour time.
		this.nowHour = calendar.get(11);
		this.nowMinute = calendar.get(12);
		this.selectedDateText.setText(Logger.formatDate(this.todayYear,
				this.todayMonth, this.todayDay));
		this.targetText.setText(Logger.formatTime(0, 30));
		this.timeText.setText(Logger.formatTime(this.nowHour, this.nowMinute));
		this.dateLayout.setOnClickListener(new DateLayoutClickListener(
				this));
		this.timeLayout.setOnClickListener(new TimeLayoutClickListener(
				this));
		this.typeLayout.setOnClickListener(new TypeLayoutClickListener(
				this));
		this.dateLabelText
				.setText(DataUtils.getDate("now", "YY04-MM-DD"));
		// Hidden because the label starts at today; updateNextDayButton shows it for earlier
		// dates.
		this.nextDayButton.setVisibility(View.GONE);
		this.recordRefreshList = ((PullToRefreshListView) findViewById(R.id.mSportsListView));
		this.recordRefreshList.setPullLoadEnabled(false);
		this.recordRefreshList.setScrollLoadEnabled(false);
		this.headerListView = ((ListView) this.recordRefreshList
				.getRefreshableView());
		this.recordAdapter = new SportsListAdapter(
				this.appContextRef, this.recordItems, R.layout.surface);
		View headerView = LayoutInflater.from(this.appContextRef)
				.inflate(R.layout.pick_timer, null);
		this.progressRing = ((CircleProgress) headerView
				.findViewById(R.id.stepProgress));
		this.progressRing.setOnClickListener(new ProgressRingClickListener(this));
		this.progressRing.setBkgndColor(-723724);
		this.progressRing.setPos(0);
		this.progressRing.setValueText("0", false);
		this.curveView = ((CurveView) headerView
				.findViewById(R.id.chartView));
		this.curveView.setOnClickListener(new CurveClickListener(this));

		// Older Android releases reject addHeaderView after setAdapter, so the header is added
		// first.
		this.headerListView.addHeaderView(headerView);
		this.headerListView.setAdapter(this.recordAdapter);
		this.headerListView.setOnItemClickListener(new RecordItemClickListener(
				this));
		this.headerListView
				.setOnItemLongClickListener(new RecordItemLongClickListener(
						this));
		this.recordRefreshList
		.setOnRefreshListener(new RecordRefreshListener(
				this));
		this.historyRefreshList = ((PullToRefreshListView) findViewById(R.id.sportRecord));
		this.historyRefreshList.setPullLoadEnabled(false);
		this.historyRefreshList.setScrollLoadEnabled(false);
		this.historyListView = ((ListView) this.historyRefreshList
				.getRefreshableView());
		this.historyAdapter = new HistoryListAdapter(
				this.appContextRef, this.historyItems, R.layout.timer_circle);
		this.historyListView.setAdapter(this.historyAdapter);
		this.historyListView.setOnItemClickListener(new HistoryItemClickListener(
				this));
		this.historyRefreshList
				.setOnRefreshListener(new HistoryRefreshListener(
						this));
		this.uploadButton
				.setOnClickListener(new UploadClickListener(
						this));
		this.leftArrow.setOnClickListener(new LeftArrowClickListener(this));
		this.rightArrow.setOnClickListener(new RightArrowClickListener(this));
		this.calendarButton.setOnClickListener(new CalendarClickListener(this));
		this.dateLabelText.setOnClickListener(new DateLabelClickListener(this));
	}

	public void updateTodaySteps(int steps) {
		// Updates only while the label equals today's date string; setStepCount also ignores a
		// count of 0.
		String str = this.dateLabelText.getText().toString();
		Logger.log("nowdaysportDate", "nowdaysportDate" + steps + "|||" + str
				+ "|||" + DataUtils.getDate("now", "YY04-MM-DD"));
		if (str.equals(DataUtils.getDate("now", "YY04-MM-DD")))
			setStepCount(steps);
	}

	public void loadDayData(final int type, final Handler handler) {
		// Starts LoadDayDataRunnable on a new thread; onCreate uses type 2 with syncHandler.
		new Thread(new LoadDayDataRunnable(this, handler, type)).start();
	}

	public void loadSportDataFor(int type, final Handler handler,
			final String date) {
		new Thread(new LoadSportDataRunnable(this, handler, type, date)).start();
	}

	@Override
	public void onLinkClick(View view, String url) {
		// Passes the clicked url as "http" with a fixed title.
		Intent intent = new Intent(this, PhoneCareService.class);
		intent.putExtra("http", url);
		intent.putExtra("title", "运动健康贴士");
		startActivity(intent);
	}

	@Override
	public void onLinkAction(View view, String url,
			String text) {
	}

	boolean handlePacket(byte[] packet, int packetLength) {
		// Returns true only after a step-count reply in state 5; every other path returns false.
		Logger.debug("transform 001");
		// Cleared on every packet, whatever its content.
		this.resetFlag = 0;
		
		// A 7-byte-or-longer packet starting 34,4 sets idle from any state, even mid-sync, after
		// which day segments are ignored.
		if ((packetLength >= 7) && (packet[0] == 34) && (packet[1] == 4))
			protocolState = 0;
	
		// State 6 drops to 0 after any packet; only 35,0,0 also cancels ackTimer.
		if (protocolState == 6) {
			if ((packetLength >= 3) && (packet[0] == 35) && (packet[1] == 0) && (packet[2] == 0))
				{
					if (this.ackTimer != null)
					{
						this.ackTimer.cancel();
						this.ackTimer = null;
					}
					if (!this.firstConnect)
						Toast.makeText(this, getResources().getText(R.string.connect_ok), 3000).show();
					
					this.firstConnect = false;
				}
				
			this.protocolState = 0;
		}
		
		Logger.debug("接收数据" + protocolState);
		if (this.protocolState == 4) {
			// 当前这一段是否已处理完，处理完后请求下一段或结束同步
			int packetDone = 0;
			this.resetFlag = 0;
			// -73 is unsigned 183 = 186 - 3, the length checkPacketChecksum expects; copying stops
			// at 186 bytes.
			if ((this.receivedLength == 0) && (packet[0] == 36) && (packet[1] == -73))
			{
				this.expectedLength = 186;
				int bytesCopied = Math.min(this.expectedLength - this.receivedLength, packetLength);
				System.arraycopy(packet, 0, this.packetBuffer, this.receivedLength, bytesCopied);
				this.receivedLength += bytesCopied;
			} 
			else if (this.receivedLength == 0 && packet[0] == 0x24 && packet[1] == 0x00) 
			{
				// 这一段没有数据，跳到下一段
				packetDone = 1;
				Logger.log("", "没有数据 " + this.dayIndex + "_" + this.slotIndex);
				// An empty segment advances like a decoded one: dayIndex 2 with slotIndex 21 moves
				// to slotIndex 0 of dayIndex 3.
				this.slotIndex += 3;

				if (this.slotIndex >= 24) {
					this.slotIndex = 0;
					this.dayIndex = (1 + this.dayIndex);
				}
				float progress = 100.0F
						* (float) ((-1 + this.dayIndex) * 24 + this.slotIndex)
						/ (float) (24 * this.dayCount);

				
			} 
			else if ((this.receivedLength != 0) || (packet[0] != 4) || (packet[1] != 0) || (packet[2] != 0)) 
			{
				// Continuation bytes fill up to 186; before any header expectedLength is 0, so
				// nothing is copied.
				int bytesCopied = Math.min(this.expectedLength - this.receivedLength, packetLength);
				System.arraycopy(packet, 0, this.packetBuffer, this.receivedLength, bytesCopied);
				this.receivedLength += bytesCopied;
			}
			// A full frame is marked done even if its checksum fails; slot and day then stay put
			// and the same segment is requested again.
			if ((this.receivedLength == this.expectedLength)
					&& (this.expectedLength == 186)) {
				packetDone = 1;
				// 0xFF 0xFF 视为 0
				for (int pos = 5; pos <= 184; pos += 2) {
					// The 90 value pairs lie at offsets 5 to 184; zeroing a pair leaves the XOR
					// unchanged, since 0xFF ^ 0xFF and 0 ^ 0 are both 0.
					if ((this.packetBuffer[pos] == -1)
							&& (this.packetBuffer[pos + 1] == -1)) {
						this.packetBuffer[pos] = 0;
						this.packetBuffer[(1 + pos)] = 0;
					}
				}
				if (!checkPacketChecksum(this.packetBuffer,
						this.expectedLength)) {
					this.expectedLength = 0;
					this.receivedLength = 0;
				} else {
					// Offset 5 skips the two lead bytes and the year, month and day at 2 to 4.
					int offset = 5;
					int slot = 30 * this.slotIndex;
					DayDetails dayDetails = this.dayRecords[(-1 + this.dayIndex)];
					// Year is stored from 2000; month and day are read as signed bytes, exact for
					// 1 to 127.
					dayDetails.year = (2000 + toUnsigned(this.packetBuffer[2]));

					dayDetails.month = this.packetBuffer[3];
					dayDetails.day = this.packetBuffer[4];
					System.arraycopy(this.packetBuffer, 0,
							dayDetails.rawData, 0, 1440);
					// 每两个字节：高 2 位为类型，其余 14 位为数值
					for (int n = 0; n < 90; n++) {
						// Bytes 0x41, 0x2C give type 0x41 >> 6 = 1 and value 256 × 1 + 0x2C = 300.
						// Type 1 values are not added to totalSteps.
						int type = toUnsigned(this.packetBuffer[offset]) >> 6;
						int value = 256
								* (0x3F & toUnsigned(this.packetBuffer[offset]))
								+ toUnsigned(this.packetBuffer[(1 + offset)]);
						dayDetails.setSlot(slot, type, value);
						if (type != 1)
							dayDetails.totalSteps = (value + dayDetails.totalSteps);
						offset += 2;
						slot++;
					}
					float progress = 100.0F
							* (float) ((-1 + this.dayIndex) * 24 + this.slotIndex)
							/ (float) (24 * this.dayCount);

					this.slotIndex = (3 + this.slotIndex);
					if (this.slotIndex >= 24) {
						this.slotIndex = 0;
						this.dayIndex = (1 + this.dayIndex);
					}
				}
			}

			if (packetDone != 0) {
				// With seven days dayIndex reaches 8 here, so this block runs once per sync.
				if (this.dayIndex > this.dayCount) 
				{
					this.syncState = 2;
					disconnectDevice();

					// 前一天后半段与当天前半段拼成当天的曲线，并按等级累计时长
					for (int d = 0; d < this.dayCount; d++) {
						DayDetails dayDetails = this.dayRecords[d];
						DayDetails previousDay = findPreviousDay(dayDetails);
						if (previousDay != null) {
							// Previous day's slots 360 to 719 fill curveValues 0 to 359 and the
							// day's own 0 to 359 fill 360 to 719, type 1 only. Each slot adds 2 to
							// a bucket: above 12 high, 5 to 12 mid, 1 to 4 low, 0 still; level 7
							// adds 2 to midTime.
							for (int slot = 360; slot < 720; slot++) {
								if (previousDay.slotTypes[slot] == 1) {
									dayDetails.curveValues[slot - 360] = previousDay.slotValues[slot];
									int level = previousDay.slotValues[slot];
									if (level > 12)
										dayDetails.highTime += 2;
									else if (level >= 5)
										dayDetails.midTime += 2;
									else if (level >= 1)
										dayDetails.lowTime += 2;
									else if (level == 0)
										dayDetails.stillTime += 2;
								}
							}
						}
						// Runs even without a previous day, which then contributes only the day's
						// own half.
						for (int slot = 0; slot < 360; slot++) {
							if (dayDetails.slotTypes[slot] == 1) {
								dayDetails.curveValues[slot + 360] = dayDetails.slotValues[slot];
								int level = dayDetails.slotValues[slot];
								if (level > 12)
									dayDetails.highTime += 2;
								else if (level >= 5)
									dayDetails.midTime += 2;
								else if (level >= 1)
									dayDetails.lowTime += 2;
								else if (level == 0)
									dayDetails.stillTime += 2;
							}
						}
						dayDetails.totalTime = (dayDetails.stillTime
								+ dayDetails.lowTime
								+ dayDetails.midTime + dayDetails.highTime);
					}

					// 把每天的数据写入本地缓存
					for (int d = 0; d < this.dayCount; d++) 
					{
						DayDetails dayDetails = this.dayRecords[d];
						if (dayDetails.slotTypes[d] == 1)
							dayDetails.setSlot(d, 0, 0);
						// Skips days still carrying a placeholder year.
						if (dayDetails.year > 2010) {
							String strDay = formatDate(
									dayDetails.year,
									dayDetails.month,
									dayDetails.day);
							String cacheKey = "JSON_getsports_" + strDay
									+ "_for" + MyFamily.forUserId;
							try {
								String allData = "";
								// 720 "type:value," pairs with a trailing comma, the form
								// updateUserView splits on ',' and ':'.
								for (int slot = 0; slot < 720; slot++) {
									allData = allData
											+ String.format(
													"%d:%d,",
													new Object[] {
															Integer.valueOf(dayDetails.slotTypes[slot]),
															Integer.valueOf(dayDetails.slotValues[slot]) });
								}
								JSONObject jsonRecord = new JSONObject();
								try {
									JSONArray array = new JSONArray();
									JSONObject item = new JSONObject();
									item.put("id", DataUtils.randomId(9));
									item.put("device_id", this.deviceAddress);
									item.put("all_data", allData);
									item.put("evaluation", "");
									item.put("sport_item", "步行");
									item.put("minite", "");
									// am_data holds the day's totalSteps; quxian 1 makes
									// updateUserView draw all_data as a curve.
									item.put("am_data", dayDetails.totalSteps);
									item.put("kcal", "");
									item.put("fat", "");
									item.put("distance", "");
									item.put("target", 10000);
									item.put("isupdate", 0);
									item.put("quxian", 1);
									array.put(item);
									jsonRecord.put("type", true);
									jsonRecord.put("msg", "获取成功");
									jsonRecord.put("nowdate", strDay);
									jsonRecord.put("refresh_time",
											Long.valueOf(System.currentTimeMillis()));
									jsonRecord.putOpt("sterArr", array);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Logger.debug(cacheKey);
								Logger.debug(jsonRecord.toString());
								this.appContext.saveCache(cacheKey, jsonRecord.toString());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
						if ((dayDetails.year == calendar.get(1)) && (dayDetails.month == 1 + calendar.get(2)))
						{
							int day = dayDetails.day;
							calendar.get(5);
						}
					}

					// Idle before posting what 100, so further data packets are ignored until
					// another sync.
					this.protocolState = 0;
					Message syncOverMessage = mainHandler.obtainMessage(100);
					mainHandler.sendMessage(syncOverMessage);
					
					return false;
				}
				this.expectedLength = 0;
				this.receivedLength = 0;
				// Blocks whichever thread delivered the packet for 80 ms before the next request.
				SystemClock.sleep(80);
				this.protocolState = 4;
				this.bleManager.requestData(this.dayIndex, this.slotIndex);
			}
		} else if (this.protocolState == 5) {
			// One-shot: state returns to 0 before the check, so a bad reply is not retried.
			this.protocolState = 0;
			if ((packet[0] == 38) && (packet[1] == 3)
					&& (checkPacketChecksum(packet, Math.min(6, packet.length)))) {
				// 24-bit big-endian count: bytes 0, 0x27, 0x10 give 39 × 256 + 16 = 10000.
				int nCurrentsteps = this.toUnsigned(packet[2]) * 256 * 256
						+ this.toUnsigned(packet[3]) * 256
						+ this.toUnsigned(packet[4]);
				Logger.debug("nCurrentsteps:" + nCurrentsteps);
				if (HealthSports.sportMode.equals("yundong"))
					updateTodaySteps(nCurrentsteps);
			}
			return true;
		}
		return false;
	}

	public void initDeviceViews() {
		// Needs initViews first for deviceName and deviceAddress; empty values leave the two
		// labels untouched.
		this.deviceListView = ((ListView) findViewById(R.id.deviceList));
		this.deviceListView.setOnItemClickListener(new DeviceItemClickListener(
				this));
		this.deviceLayout = ((LinearLayout) findViewById(R.id.deviceLayout));
		this.deviceLayout.setOnClickListener(new DeviceLayoutClickListener(
				this));
		this.settingsIcon = ((ImageView) findViewById(2131428355));
		this.settingsIcon.setOnClickListener(new SettingsClickListener(
				this));
		this.deviceNameText = ((TextView) findViewById(R.id.pedo));
		this.deviceAddressText = ((TextView) findViewById(R.id.dayNumber));
		if (!this.deviceName.isEmpty())
			this.deviceNameText.setText("您上次连接的蓝牙设备:" + this.deviceName);
		if (!this.deviceAddress.isEmpty())
			this.deviceAddressText.setText("设备地址:" + this.deviceAddress);
		this.panelOne = ((LinearLayout) findViewById(R.id.statRecordLayout));
		this.panelTwo = ((LinearLayout) findViewById(R.id.pedoLayout));
		this.panelThree = ((LinearLayout) findViewById(R.id.sportDataLayout));
		this.panelFour = ((LinearLayout) findViewById(R.id.deviceDataListLayout));
		this.radioDay = ((RadioButton) findViewById(R.id.nearlyDay));
		this.radioWeek = ((RadioButton) findViewById(R.id.nearlyWeek));
		this.radioMonth = ((RadioButton) findViewById(R.id.nearlyMonth));
		// The week choice is hidden when DeviceUtils.isSupported reports false.
		if (!DeviceUtils.isSupported(this.appContextRef))
			this.radioWeek.setVisibility(View.GONE);
		this.radioDay
				.setOnClickListener(new RadioDayClickListener(this));
	
	this.radioWeek
			.setOnClickListener(new RadioWeekClickListener(this));
		this.radioMonth
				.setOnClickListener(new RadioMonthClickListener(this));
		this.curveChart = ((CurveView) findViewById(R.id.chartView));

		this.syncLayout = ((LinearLayout) findViewById(R.id.uploadOk));
		this.syncLayout.setOnClickListener(new SyncLayoutClickListener(
				this));
		this.exportLayout = ((LinearLayout) findViewById(2131428486));
		this.exportLayout.setOnClickListener(new ExportLayoutClickListener(
				this));
	}

	public void setStepCount(int steps) {
		// 0 or below keeps the previous value on screen.
		if (steps > 0)
			this.stepCountText.setText("" + steps);
	}

	public void fetchStepsByDay(final int day,
			final Handler handler) {
		// Each call starts a new thread that reports through the given handler.
		new Thread(new FetchStepsByDayRunnable(this, handler, day)).start();
	}

	public void fetchStepsFor(final int type,
			final Handler handler, final String date) {
		new Thread(new FetchStepsRunnable(this, handler, type, date)).start();
	}

	public void back(View view) {
		finish();
	}

	

	
	public void updateUserView()
	{
		Logger.debug("changeuser");
		// Does nothing when sportRecord is empty.
		if(!sportRecord.isEmpty()) {
			sportRecord.getInt("am_data");
			if(sportRecord.getInt("target")==0) {
			}

			double distance = DataUtils.toDouble(sportRecord.getString("distance"));
			double kcal = DataUtils.toDouble(sportRecord.getString("kcal"));
			stepCountText.setText("" + sportRecord.getString("am_data"));
			// One decimal in the default locale: 3.46 shows as "3.5".
			distanceText.setText(String.format("%1.1f", distance));
			kcalText.setText(String.format("%1.1f", kcal));
			dateText.setText("" + sportRecord.getString("createtime"));
			// A null createtime first shows as "null", then today's yyyy-MM-dd replaces it.
			if (sportRecord.getString("createtime") == null) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				dateText.setText(str);

			} else {
				dateText.setText("" + sportRecord.getString("createtime"));
			}

			// 是否有曲线数据
			Logger.debug("quxian"+sportRecord.getInt("quxian"));
			if (sportRecord.getInt("quxian") == 1) {
				// all_data must split into at least 720 "type:value" parts, as sync-written
				// records do, or the loop throws; unparsable parts become 0.
				String allData = DataUtils.decode(sportRecord.getString("all_data"));
				if (!allData.equals("")) {

					String[] slots = allData.split(",");
					int[] types = new int[720];
					int[] values = new int[720];
					for (int i = 0; i < 720; i++) {
						types[i] = DataUtils.toInt(slots[i].split(":")[0], 0);
						values[i] = DataUtils.toInt(slots[i].split(":")[1], 0);
					}
					curveView.setData(types, values);
				}
			}
		}

	}
	

	
	public void updateNextDayButton() {
		DateCalculator dateCalculator = new DateCalculator();
		String date = this.dateLabelText.getText().toString();
		if (date.equals(""))
			date = DataUtils.getDate("now", "YY04-MM-DD");
		try {
			date = URLEncoder.encode(date, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Treats an empty label as today; a positive day difference from that midnight to now
		// shows the button, anything else hides it.
		if (dateCalculator.difference("d", date + " 00:00:00",
				"now") > 0)
			this.nextDayButton.setVisibility(View.VISIBLE);
		else
			this.nextDayButton.setVisibility(View.GONE);
	}

	public void resetChartView() {
		// 重置统计图
		// 重置文字区域
		stepCountText.setText("--");
		distanceText.setText("--");
		kcalText.setText("--");
		durationText.setText("--");
		statusText.setText("--");
		progressRing.setBkgndColor(-723724);
		// Ring range 0 to 10000 at position 0, with a 0.0% status line.
		progressRing.setRange(0, 10000);
		progressRing.setPos(0);
		progressRing.setValueText("0", false);
		String str = String.format("%s 0.0%s",
				new Object[] { getResources().getText(2131493032), "%" });
		progressRing.setStatusText(str, false);
		progressRing.setUnitText((String) getResources().getText(2131493037),
				true);
		// 720 zero slots, the length updateUserView also passes.
		int[] types = new int[720];
		int[] values = new int[720];
		for (int i = 0; i < 720; i++) {
			types[i] = 0;
			values[i] = 0;
		}
		this.curveView.setData(types, values);

	}
	

	public void tickElapsed() {
		// One second per call; the text is redrawn as HH:MM:SS.
		this.elapsedSeconds += 1;
		this.durationText.setText(formatElapsedTime());
	}

	public boolean isDateValid() {
		boolean bool = false;
		// Compares year, then month, then day against todayParts; any later date toasts and gives
		// false, today or earlier gives true.
		if (this.todayYear > Integer.parseInt(this.todayParts[0])) {
			Logger.showToast(this, "日期不能超过今天");
		} else if ((this.todayYear == Integer.parseInt(this.todayParts[0]))
				&& (this.todayMonth > Integer.parseInt(this.todayParts[1]))) {
			Logger.showToast(this, "日期不能超过今天");
		} else if ((this.todayYear == Integer.parseInt(this.todayParts[0]))
				&& (this.todayMonth == Integer.parseInt(this.todayParts[1]))
				&& (this.todayDay > Integer.parseInt(this.todayParts[2]))) {
			Logger.showToast(this, "日期不能超过今天");
		} else {
			bool = true;
		}
		return bool;
	}
	
	
	public void refreshUserData() {

		// Nothing starts until IndexActivity.userInfo is loaded.
		if (IndexActivity.userInfo == null) {
			return;
		} else {
			new Thread(new RefreshUserRunnable(this)).start();
		}

	}

	public void history(View view) {
		// Range mode sends "hand" true with the two date texts; otherwise "hand" false with
		// showHistory's JSON as "data", or a toast when none is saved.
		if (this.hasDateRange) {
			String start = startDateText.getText().toString();
			String end = endDateText.getText().toString();
			Intent intent = new Intent(this, HistoryYundongActivity.class);
			intent.putExtra("hand", true);
			intent.putExtra("start", start);
			intent.putExtra("end", end);
			startActivity(intent);

		} else {
			if (StringUtils.isEmpty(this.historyJson))
				Toast.makeText(this, "无数据，无法查看数据报表", Toast.LENGTH_SHORT).show();
			else {
				Intent intent = new Intent(this, HistoryYundongActivity.class);
				intent.putExtra("hand", false);
				intent.putExtra("data", this.historyJson);
				startActivity(intent);
			}
		}
	}

	public void disconnectDevice() {
		// Stops the manager only when an address is known.
		if (this.deviceAddress.length() != 0) {
			this.bleManager.stop();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 4 with result 1 acts; the new name and address replace the current ones
		// without being written to preferences here.
		switch (requestCode) {
		default:
			return;
		case 4:
			Logger.log("", "新的设备？");
			if (resultCode != 1)
				return;
			this.deviceName = data.getStringExtra("name");
			this.deviceAddress = data.getStringExtra("address");
			if (this.bleManager.isConnected()) {
				this.bleManager.disconnect();
				this.connectStatus = 0;
			}
			if (this.deviceAddress.length() > 0) {
				// Only the first selection creates and shows the dialog; later ones reuse it
				// without calling show.
				if (this.progressDialog == null) {
					String[] steps = { "正在连接设备", "导出设备数据", "上传数据", "完成" };
					this.progressDialog = new StepProgressDialog(
							this, "运动手环", "取消", steps);
					this.progressDialog.setListener(this.progressListener);
					this.progressDialog.show();
				}
				// disconnect runs again before connect; setActivity then hands this activity to
				// the manager.
				this.bleManager.disconnect();
				this.bleManager.connect(this.deviceAddress);
				this.bleManager.setActivity(this);
				this.connectStatus = 1;
			}
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appContextRef = getApplication();
		this.appContext = ((AppContext) this.appContextRef
				.getApplicationContext());
		setContentView(R.layout.about);
		Intent intent = getIntent();
		this.timeParam = intent.getStringExtra("key_time");
		intent.getStringExtra("select");
		// Adds the inflated content to the window first, so the findViewById calls below also
		// search it.
		initScrollView();
	
		this.stepCountText = ((TextView) findViewById(R.id.stepCount));
		this.distanceText = ((TextView) findViewById(R.id.changeUser));
		this.kcalText = ((TextView) findViewById(2131428470));
		this.durationText = ((TextView) findViewById(R.id.stepDuration));
		this.syncButton = ((Button) findViewById(R.id.devSync));
		this.dateText = ((TextView) findViewById(R.id.syncDate));
		this.statusText = ((TextView) findViewById(R.id.stepStatus));

		
		this.syncButton.setOnClickListener(new SyncButtonClickListener(
				this));
		
		this.statusHandler = new StatusHandler(this);

		initViews();
		initDeviceViews();
		// API level below 18 lacks Bluetooth LE, so sync controls are hidden and a toast explains.
		if (Integer.parseInt(Build.VERSION.SDK) < 18) {
			((LinearLayout) findViewById(R.id.uploadFailed)).setVisibility(View.GONE);
			Toast.makeText(this, "您的手机不支持蓝牙4.0设备的数据传输", Toast.LENGTH_SHORT).show();
			this.settingsIcon.setVisibility(View.GONE);
			this.syncButton.setVisibility(View.GONE);
		} else {
			((LinearLayout) this.contentLayout.findViewById(R.id.uploadFailed))
					.setVisibility(View.GONE);
		}
		// IndexActivity.userInfo is dereferenced without a check, so it must already be loaded.
		String headPic = (String) IndexActivity.userInfo.get("key_headpic");
		String subtitle = ((String) IndexActivity.userInfo.get("key_name"));
		if (subtitle != null) {
			subtitle = subtitle + "的运动";
			((TextView) findViewById(R.id.keyText)).setText(subtitle);
		}
		if (headPic != null) {
			
			ImageView headImageView = (ImageView) findViewById(R.id.userPic);
			ImageLoader imageLoader = new ImageLoader(BitmapFactory
					.decodeResource(getResources(), R.drawable.self));
			imageLoader.load(headPic, headImageView);
		}
		// Day data loads in the background; updateUserView draws whatever sportRecord holds right
		// now.
		loadDayData(2, this.syncHandler);
		updateUserView();
		this.guideShown = Logger.readFlag(appContext, "config", "guide_data");
	}

	@Override
	public void onDestroy() {
		// Undoes initViews and startSync: receiver, BLE link and any of the three timers that
		// exist, before the superclass call.
		unregisterReceiver(this.bleReceiver);
		bleManager.disconnect();
		bleManager.close();
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
			
			if (ackTimer != null) {
				ackTimer.cancel();
				ackTimer = null;
			}
		if (syncTimer != null) {
			syncTimer.cancel();
			syncTimer = null;
		}
		super.onDestroy();
	}
	

	
}
