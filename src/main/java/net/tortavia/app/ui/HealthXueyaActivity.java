/*
 * Shows one user's blood pressure readings, which come from the server, from manual entry or from
 * a Bluetooth LE cuff. onCreate must run initServices, then bindUserHeader, then loadInitialData.
 * The first creates the handlers and reads the saved device, the second inflates and wires every
 * view and displays that device, and the third starts a history load that is given loadHandler.
 * Network work runs on short-lived threads built from Bp* runnables that receive this activity.
 * Cuff bytes are split into frames by parseFrame, which posts results to bleHandler, and sbpValue,
 * dbpValue and pulseValue are shared by parseFrame, parseOverview and showMeasurementValues.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tortavia.app.ApiException;
import net.tortavia.app.AppContext;
import net.tortavia.app.BleManager;
import net.tortavia.app.R;
import net.tortavia.app.adapter.BpListAdapter;
import net.tortavia.app.callback.OnLinkClickListener;
import net.tortavia.app.ui.model.BpRecord;
import net.tortavia.app.ui.util.DisplayUtils;
import net.tortavia.pullrefresh.ui.PullToRefreshListView;
import net.tortavia.pullrefresh.ui.PullToRefreshScrollView;
import net.velsaro.app.adapter.BpHistoryAdapter;
import net.velsaro.app.common.ImageLoader;
import net.velsaro.app.common.Logger;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.data.DataMap;
import net.velsaro.app.data.DataUtils;
import net.velsaro.app.data.DateHelper;
import net.velsaro.app.widget.DrawChart;
import net.velsaro.app.widget.OnItemViewClickListener;
import net.velsaro.app.widget.PopupView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning about Handler classes that can hold an activity; the Bp* handlers
 * built in initServices and initBluetoothState all receive this activity in their constructors.
 */
@SuppressLint("HandlerLeak")
public class HealthXueyaActivity extends Activity implements
		View.OnClickListener, OnLinkClickListener {
	
	PullToRefreshListView refreshListView;
	private Button connectButton;
	TextView measureTimeText;
	private ListView headerListView;
	ListView historyListView;
	private LinearLayout dayPanel,weekPanel,monthPanel,yearPanel,datePanel,addPanel,inputPanel;
	private LinearLayout sbpPanel;
	private LinearLayout dbpPanel;
	RadioButton dayRadio;
	private RadioButton weekRadio;
	private RadioButton monthRadio;

	DrawChart bpChart;
	ListView contentListView;
	PullToRefreshScrollView pullScrollView;
	private ScrollView scrollView;

	private LinearLayout contentLayout;

	Context appContextBase;
	AppContext appContext;
	long lastSyncTime = 0;
	/**
	 * Name of the SharedPreferences file that stores the last connected cuff; it is read in
	 * initBluetoothState and again when request 4 returns in onActivityResult.
	 */
	private String bleDeviceFileName = "BLE_Device";
	private TextView lastDeviceText;
	private TextView lastAddressText;

	NumberPicker dayPicker = null;
	AlertDialog pickerDialog = null;

	List historyItems;
	/**
	 * itemsB is the list shown through historyAdapter, which bindUserHeader creates over it.
	 */
	List itemsA = new ArrayList(), itemsB = new ArrayList();
	int pageIndex = 0, pageSize = 0, pendingCount = 0;
	String intentTime = "";
	public String measureTime;
	boolean isLoading = false, isConnected = false;

	/**
	 * Produces the yyyy-MM-dd text that bindUserHeader splits on '-' into the picked year, month
	 * and day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	DataMap userPrefs = new DataMap();
	private int pendingTarget = 0;
	private int pendingQuxian = 0;
	public Handler uiMessageHandler = null;
	public Handler loadHandler = null;
	int bleState = 0; // 0：断开 1：连接中
	BleManager bleService = null;
	boolean bleReady = false;
	Handler bleHandler = null;
	// 保存上次连接的设备名与地址
	String lastAddress = "";
	private String lastDeviceName = "";
	/**
	 * Prefix for the saved-device preference keys once stripSpaces removes its spaces, giving keys
	 * such as SZLSDSPPLEModule_history_BthName.
	 */
	String deviceModelName = "SZLSD SPPLE Module";
	private int scanState = 0;
	final int requestCode = 101;

	JSONObject overviewJson;
	JSONArray dataArray, listArray;
	/**
	 * Latest reading; written by parseFrame for a 0xCC frame and by parseOverview, and read by
	 * showMeasurementValues.
	 */
	int sbpValue = 0, dbpValue = 0, pulseValue = 0;
	String heartStatus = "", bpStatus = "";
	String startDate, endDate;
	private int sspValue;
	byte[] rxBuffer = new byte[256];
	byte[] txBuffer = new byte[256];
	int rxCount = 0;

	PopupView sendTask = null;
	BpListAdapter adapterHolder = null;

	/**
	 * Registered in initBluetoothState for five BLEBP_ACTION_* actions and unregistered in
	 * onDestroy, so the two calls are paired over the activity's life.
	 */
	private final BroadcastReceiver bleReceiver = new BpBleReceiver(this);
	boolean hasGuide = false;

	// 帧格式：0xD0 0xC2 长度 命令 数据... 校验
	private int parseFrame(byte[] ahBuffer, int iCount) {
		// Returns how many bytes of ahBuffer the caller may drop. 0 means the frame is still
		// incomplete, the frame length means one frame was consumed, and iCount means the whole
		// buffer is discarded because of a wrong header, a bad checksum or an unknown command.
		Logger.debug("", "transform 001");
		// Fewer than 6 bytes cannot be judged yet, so 0 is returned and the caller keeps
		// buffering.
		if (iCount < 6) {
			return 0;
		}

		Logger.debug("", "transform 002");

		if (ahBuffer[0] == (byte) 0xD0 && ahBuffer[1] == (byte) 0xC2) {

			Logger.debug("", "transform 003");
			// The length byte counts the command and data bytes; the two header bytes, the length
			// byte and the checksum add 4. For example, a length byte of 4 gives an 8-byte frame.
			// toUnsigned keeps values of 0x80 and above from turning negative.
			int iLength = toUnsigned(ahBuffer[2]) + 4;
			if (iCount < iLength) {
				return 0;
			}

			Logger.debug("", "transform 004");

			// The checksum covers bytes from the command up to the byte before the last, and the
			// last byte holds the expected value; for an 8-byte frame, bytes 3 to 6 are hashed and
			// compared with byte 7.
			if (computeChecksum(ahBuffer, iLength - 1) == ahBuffer[iLength - 1]) {

				Logger.debug("", "transform 005");

				// Command 0xCB carries a two-byte big-endian pressure and a heart byte. For
				// example, 0x00 0x78 0x48 gives nbp = 0*256+120 = 120 and nHeart = 72. Both go to
				// bleHandler as message 2 in arg1 and arg2.
				if (iLength == 8 && ahBuffer[3] == (byte) 0xCB) {
					int nbp = toUnsigned(ahBuffer[4]) * 256
							+ toUnsigned(ahBuffer[5]);
					int nHeart = toUnsigned(ahBuffer[6]);

					Logger.debug("", "nbp=" + nbp + "   nHeart=" + nHeart);
					Message msg = bleHandler.obtainMessage(2);
					msg.arg1 = nbp;
					msg.arg2 = nHeart;
					bleHandler.sendMessage(msg);
					return iLength;
				} else if (iLength == 9 && ahBuffer[3] == (byte) 0xCC) {

					// Command 0xCC in a 9-byte frame carries systolic, diastolic, pulse and one
					// more byte, which are stored straight into the shared fields. Message 3
					// carries no values, so its handler has to read them from these fields.
					sbpValue = toUnsigned(ahBuffer[4]);
					dbpValue = toUnsigned(ahBuffer[5]);
					pulseValue = toUnsigned(ahBuffer[6]);
					sspValue = toUnsigned(ahBuffer[7]);

					Message msg = bleHandler.obtainMessage(3);
					bleHandler.sendMessage(msg);
					return iLength;
				}
			}
		}

		// Reached for a wrong header, a failed checksum or an unrecognised command or length, and
		// the whole buffer, including any bytes after this frame, is reported as consumed.
		return iCount;
	}

	final void sendCommand(String msg, int msgID, Handler handler,
			int errorCode, int nRetry) {
		// Each call starts a new BpSendThread with the message, its id, the error code, the retry
		// count and the handler to report to; calls neither queue nor wait for each other.
		new BpSendThread(this, errorCode, msg, msgID, nRetry, handler).start();
	}

	/**
	 * Reads the latest reading from the overview JSON. A missing or mistyped key throws at that
	 * point, so fields read before it keep their new values and later ones keep their old values;
	 * the error is only printed.
	 */
	private void parseOverview(JSONObject json) {
		try {
			sbpValue = json.getInt("bp_sbp");
			dbpValue = json.getInt("bp_dbp");
			pulseValue = json.getInt("bp_pulse");
			heartStatus = json.getString("xinlv_zhuangtai");
			bpStatus = json.getString("zhuangtai");
			measureTime = json.getString("bp_measuretime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reflected CRC-8 over data[3] up to data[length-1]. Each byte is XORed in, then eight steps
	 * shift right and XOR the polynomial whenever the low bit was set. With a length of 3 or less
	 * the loop never runs and 0 is returned.
	 */
	private byte computeChecksum(byte[] data, int length) { // XOR-CRC,
															// G(x)=0x8c
		byte checksum = 0;
		int idx = 3;
		while (idx < length) {
			checksum ^= data[idx];
			for (int i = 0; i < 8; i++) {
				// The & 0x00ff widens the byte without sign extension, so >>> shifts a zero into
				// bit 7. For 0x81 this gives 0x40, whereas shifting the negative int would leave
				// bit 7 set and give 0xC0.
				if ((checksum & 1) != 0)
					checksum = (byte) ((checksum & 0x00ff) >>> 1 ^ 0x8c);
				else
					checksum = (byte) ((checksum & 0x00ff) >>> 1);
			}
			idx++;
		}
		return checksum;
	}

	/**
	 * Hides all four period panels and disables pull-to-refresh, then shows the panel for index 1
	 * day, 2 week, 3 month or 4 year. Only day and year turn pull-to-refresh back on, and any
	 * other index leaves every panel hidden.
	 */
	final void showPanel(int index) {
		dayPanel.setVisibility(View.GONE);
		weekPanel.setVisibility(View.GONE);
		monthPanel.setVisibility(View.GONE);
		yearPanel.setVisibility(View.GONE);
		pullScrollView.setPullRefreshEnabled(false);
		if (index == 1) {
			dayPanel.setVisibility(View.VISIBLE);
			pullScrollView.setPullRefreshEnabled(true);
		}
		if (index == 2)
			weekPanel.setVisibility(View.VISIBLE);
		if (index == 3)
			monthPanel.setVisibility(View.VISIBLE);
		if (index == 4) {
			yearPanel.setVisibility(View.VISIBLE);
			pullScrollView.setPullRefreshEnabled(true);
		}
	}

	final void showMeasurementValues() {
		// Adding "" turns each int into a String so setText(CharSequence) is called; setText(int)
		// would treat the number as a string resource id. A null measureTime shows as "null".
		systolicText.setText(sbpValue + "");
		diastolicText.setText(dbpValue + "");
		pulseText.setText(pulseValue + "");
		statusText.setText(heartStatus + "");
		heartStatusText.setText(bpStatus + "");
		measureTimeText.setText(measureTime + "");
	}

	final void initRefreshList() {
		// Sets up the historyList view from the activity layout: refresh by pull only, a
		// transparent divider and selector, and item clicks handled by BpHistoryItemClickListener.
		refreshListView = (PullToRefreshListView) findViewById(R.id.historyList);
		/**
		 * <p>
		 * 禁用上拉加载功能
		 * </p>
		 * <p>
		 * disable pull load
		 * </p>
		 */
		refreshListView.setPullLoadEnabled(false);
		refreshListView.setPullRefreshEnabled(true);
		refreshListView.setOnRefreshListener(new BpHistoryRefreshListener(this));

		historyListView = refreshListView.getRefreshableView();
		/**
		 * 顺滑地滚到预定的位置
		 */
		historyListView.smoothScrollToPosition(200);
		historyListView.setDivider(getResources().getDrawable(
				android.R.color.transparent));
		historyListView.setSelector(android.R.color.transparent);
		// Converts 16 dp to pixels for the current screen density, for example 32 px at density
		// 2.0.
		historyListView.setDividerHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics()));

		// Callback when an item is clicked
		historyListView.setOnItemClickListener(new BpHistoryItemClickListener(this));
	}

	private void loadInitialData() {
		// Page 2 is loaded with loadHandler, which initServices must already have created;
		// loadUserChart then runs on the UI thread.
		loadHistory(2, loadHandler);
		loadUserChart();
	}

	private void initScrollView() {
		// Needs contentLayout from bindUserHeader, because the inflated content becomes the inner
		// ScrollView's child; a ScrollView takes only one child, so this runs once.
		pullScrollView = (PullToRefreshScrollView) findViewById(R.id.blood_scroll_view);

		pullScrollView.setPullRefreshEnabled(true);

		final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		scrollView = pullScrollView.getRefreshableView();
		scrollView.addView(contentLayout);
		
		pullScrollView.setOnRefreshListener(new BpScrollRefreshListener(this));
		
		// Build.VERSION.SDK is the API level as a string, and Bluetooth LE APIs start at level 18.
		// Older phones also lose the tip image and get a toast, while the notice layout is hidden
		// in both branches.
		if (Integer.parseInt(Build.VERSION.SDK) < 18) {
			((LinearLayout) contentLayout
					.findViewById(R.id.notice_bluetooth_layout)).setVisibility(View.GONE);
			tipImage.setVisibility(View.GONE);
			Toast.makeText(HealthXueyaActivity.this,
					"您的手机不支持蓝牙4.0设备的数据传输", Toast.LENGTH_SHORT)
					.show();
		} else {
			((LinearLayout) contentLayout
					.findViewById(R.id.notice_bluetooth_layout)).setVisibility(View.GONE);
		}
	}

	private void startBackgroundSync() {
		// Runs BpSyncRunnable on a new thread; onActivityResult starts it when request 5 returns
		// RESULT_OK.
		new Thread(new BpSyncRunnable(this)).start();
	}

	final JSONObject fetchDayData() throws IOException, ApiException, JSONException {
		// Builds form parameters for action getbpdaydata with the logged-in uid and the viewed
		// user's key_userid. The sign comes from Logger.makeSign over a fixed address string
		// followed by action, userid and key_userid. Sign and parameters go to
		// appContext.requestJson, and any I/O, API or JSON error is thrown to the caller.
		HashMap params = new HashMap();

		params.put("action", "getbpdaydata");
		params.put("userid", appContext.getLoginUid() + "");
		params.put("foruserid", (String) IndexActivity.userInfo.get("key_userid"));
		String sign = Logger
				.makeSign("http://health.example:8099/act/json_201411/apppush.jsp"
						+ params.get("action")
						+ params.get("userid")
						+ IndexActivity.userInfo.get("key_userid"));

		return appContext.requestJson(sign,
				"http://health.example:8099/act/json_201411/bloodpressure.jsp", true, params);
	}

	final void reset() {
	}

	private void initBluetoothState() {
		// Mode 0 is MODE_PRIVATE. Missing keys give empty strings, which bindUserHeader and
		// onActivityResult treat as no saved device.
		SharedPreferences obSaveSetting = getSharedPreferences(
				bleDeviceFileName, 0);
		lastDeviceName = obSaveSetting.getString(
				stripSpaces(deviceModelName) + "_history_BthName", "");
		lastAddress = obSaveSetting.getString(
				stripSpaces(deviceModelName) + "_history_BthAddress", "");

		// Only these five actions are delivered to bleReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BLEBP_ACTION_RECVDATA");
		filter.addAction("BLEBP_ACTION_WRITEOK");
		filter.addAction("BLEBP_ACTION_CONNECTED");
		filter.addAction("BLEBP_ACTION_DISCONNECTED");
		filter.addAction("BLEBP_ACTION_CONNECTTIMEOUT");
		registerReceiver(bleReceiver, filter);

		// 系统版本不低于 18 时才创建蓝牙管理
		if (Integer.parseInt(Build.VERSION.SDK) >= 18) {
			// On older systems bleService stays null, and onDestroy checks for that before
			// disconnecting.
			bleService = new BleManager(HealthXueyaActivity.this);
		}

		// Assigned after the receiver is registered. Broadcasts are delivered on the main thread,
		// which is still inside onCreate here, so none is handled before this line.
		bleHandler = new BpBleHandler(this);
	}

	private void initBleHandler() {
		// loadHandler must exist before loadInitialData passes it to loadHistory.
		loadHandler = new BpLoadHandler(this);
	}

	public int toUnsigned(byte x) {
		// Maps a signed byte to 0..255; for example, (byte) 0xCB is -53 and becomes 203, and
		// non-negative bytes are returned unchanged.
		return (x < 0) ? x + 256 : x;
	}

	public void initServices() {
		appContextBase = getApplication();
		// The application context is cast to AppContext, so the manifest must declare that class
		// as the application.
		appContext = (AppContext) appContextBase.getApplicationContext();

		// Allows up to 10 simultaneous streams on the system volume. soundId names the button
		// sound for later play calls and stops being valid once onDestroy releases the pool.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundId = soundPool.load(this, R.raw.button, 0);
		// Handlers are built here, on the main thread during onCreate, so they exist before
		// bindUserHeader and loadInitialData run.
		uiHandler = new BpUiHandler(this);
		uiMessageHandler = new BpMessageHandler(this);
		initBleHandler();
		initBluetoothState();
	}

	public void selectHistoryItem(int index) {
		// Message 156 carries no data. The five selected fields are filled before it is sent, so
		// its handler on uiHandler reads the chosen record from them, and index must be a valid
		// position in historyItems.
		Message msg = new Message();
		msg.what = 156;
		// The getters map crosswise onto the field names. selectedDate gets the blood pressure
		// text, selectedSystolic the pulse, selectedDiastolic the status, selectedPulse the
		// measure time and selectedStatus the heart status, and showSelectedRecord reads them with
		// this mapping.
		selectedDate = ((BpRecord) historyItems.get(index))
				.getBloodPressure();
		selectedSystolic = ((BpRecord) historyItems.get(index))
				.getPulse();
		selectedDiastolic = ((BpRecord) historyItems.get(index))
				.getStatus();
		selectedPulse = ((BpRecord) historyItems.get(index))
				.getMeasureTime();
		selectedStatus = ((BpRecord) historyItems.get(index))
				.getHeartStatus();
		uiHandler.sendMessage(msg);
	}

	String selectedDate, selectedSystolic, selectedDiastolic, selectedPulse,
			selectedStatus;

	public void fetchAsync(int pageIndex, Handler handler) {
		// Each fetch runs on its own thread and reports through the given handler, so overlapping
		// calls can finish in either order.
		new Thread(new BpFetchRunnable(this, handler, pageIndex)).start();
	}

	public void fetchAsyncWithKey(int pageIndex, Handler handler,
			final String _key) {
		new Thread(new BpFetchWithKeyRunnable(this, handler, pageIndex, _key)).start();
	}

	@Override
	public void onLinkClick(View dialog, String which) {
		// Opens PhoneCareService as an activity, with the clicked link in the http extra and a
		// fixed tips title.
		Intent intent = new Intent(this, PhoneCareService.class);
		intent.putExtra("http", which);
		intent.putExtra("title", "血压健康贴士");
		startActivity(intent);
	}

	@Override
	public void onLinkClick(View dialog, String which, String errorMsg) {

	}

	public void startSync(String inTime) {
		// Nothing is started until IndexActivity.userInfo has been set.
		if (null == IndexActivity.userInfo)
			return;
		new Thread(new BpStartSyncRunnable(this)).start();
	}

	public String stripSpaces(String tagName) {
		// Removes only the space character; tabs and other whitespace stay.
		return tagName.replace(" ", "");
	}

	public void bindUserHeader() {
		// Must run after initServices, which sets appContextBase and loads the lastDeviceName and
		// lastAddress shown further down.
		final String userHead = (String) IndexActivity.userInfo
				.get("key_headpic");
		final String userName = (String) IndexActivity.userInfo.get("key_name")
				+ "的血压";

		if (userName != null) {
			TextView nameText = (TextView) findViewById(R.id.blood_titleview);
			nameText.setText(userName);
		}

		if (userHead != null) {
			ImageView avatarImage = (ImageView) findViewById(R.id.blood_imageview);
			ImageLoader loader = new ImageLoader(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.head_def));
			loader.load(userHead, avatarImage);
		}

		// header becomes the first row of headerListView. contentLayout holds every view looked up
		// through contentLayout.findViewById, so it is inflated before those lookups.
		View header = LayoutInflater.from(appContextBase).inflate(
				R.layout.blood_header, null);

		contentLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.blood_content, null);

		chartTabText = (TextView) findViewById(R.id.blood_tab_chart);
		chartTabText.setOnClickListener(new BpChartTabClickListener(this));

		listTabText = (TextView) findViewById(R.id.blood_tab_list);
		listTabText.setOnClickListener(new BpListTabClickListener(this));

		contentListView = (ListView) contentLayout.findViewById(R.id.blood_list);
		

		backButton = (Button) findViewById(R.id.blood_back_button);
		backButton.setOnClickListener(new BpBackClickListener(this));
		

		headerTitleText = (TextView) contentLayout
				.findViewById(R.id.blood_content_welcome);

		systolicText = (TextView) contentLayout
				.findViewById(R.id.blood_systolic_text);

		diastolicText = (TextView) contentLayout
				.findViewById(R.id.blood_diastolic_text);

		pulseText = (TextView) contentLayout.findViewById(R.id.blood_pulse_text);

		statusText = (TextView) contentLayout
				.findViewById(R.id.blood_status_text);

		heartStatusText = (TextView) contentLayout
				.findViewById(R.id.blood_bp_status);

		noteText = (TextView) contentLayout.findViewById(R.id.blood_note);

		sbpPanel = (LinearLayout) contentLayout
				.findViewById(R.id.blood_panel_sbp);
		sbpPanel.setOnClickListener(new BpSbpPanelClickListener(this));

		dbpPanel = (LinearLayout) contentLayout
				.findViewById(R.id.blood_panel_dbp);
		dbpPanel.setOnClickListener(new BpDbpPanelClickListener(this));

		inputPanel = (LinearLayout) contentLayout
				.findViewById(R.id.blood_panel);
		inputPanel.setOnClickListener(new BpInputPanelClickListener(this));
		

		measureTimeText = (TextView) contentLayout
				.findViewById(R.id.blood_text_measuretime);

		currentTimeText = (TextView) contentLayout
				.findViewById(R.id.blood_picked_time);

		systolicInput = (TextView) contentLayout
				.findViewById(R.id.blood_input_sbp);

		diastolicInput = (TextView) contentLayout
				.findViewById(R.id.blood_input_dbp);

		pulseInput = (TextView) contentLayout.findViewById(R.id.blood_input_pulse);

		addPanel = (LinearLayout) contentLayout
				.findViewById(R.id.blood_panel_add);
		addPanel.setOnClickListener(new BpAddPanelClickListener(this));

		tipImage = (ImageView) contentLayout.findViewById(R.id.notice_image);
		tipImage.setOnClickListener(new BpTipImageClickListener(this));

		lastDeviceText = (TextView) contentLayout
				.findViewById(R.id.text_bluetoothdevice);
		lastAddressText = (TextView) contentLayout
				.findViewById(R.id.text_bluetoothaddress);
		// An empty string means no device was saved, and the view keeps its layout text.
		if (!lastDeviceName.isEmpty()) {
			lastDeviceText.setText("您上次连接的蓝牙设备:" + lastDeviceName);
		}
		if (!lastAddress.isEmpty()) {
			lastAddressText.setText("设备地址:" + lastAddress);
		}
		connectButton = (Button) contentLayout.findViewById(R.id.btnConnect);
		connectButton.setOnClickListener(new BpConnectClickListener(this));

		bpDateText = (TextView) contentLayout.findViewById(R.id.blood_text_time);

		pullListView = (PullToRefreshListView) contentLayout
				.findViewById(R.id.pull_list_view);
		pullListView.setPullLoadEnabled(false);
		

		pullListView.setScrollLoadEnabled(false);
		

		headerListView = pullListView.getRefreshableView();
		headerListView.addHeaderView(header);
		headerListView.setAdapter(historyAdapter);
		
		// Callback when an item is clicked
		headerListView.setOnItemClickListener(new BpHeaderItemClickListener(this));
		headerListView.setOnItemLongClickListener(new BpHeaderItemLongClickListener(this));
		pullListView.setOnRefreshListener(new BpPullListRefreshListener(this));
		

		prevDateButton = (ImageView) contentLayout
				.findViewById(R.id.blood_button_left);
		nextDateButton = (ImageView) contentLayout
				.findViewById(R.id.blood_button_right);

		prevDateButton.setOnClickListener(new BpPrevDateClickListener(this));
		nextDateButton.setOnClickListener(new BpNextDateClickListener(this));

		saveButton = (Button) contentLayout
				.findViewById(R.id.blood_save_record);
		saveButton.setOnClickListener(new BpSaveClickListener(this));

		pickedDateText = (TextView) contentLayout
				.findViewById(R.id.picked_date_text);

		// The date is formatted as yyyy-MM-dd and split on '-', so pickedMonth runs from 1 to 12,
		// unlike the 0-based Calendar.MONTH used in onCreateDialog.
		Date curDate = new Date(new Date().getTime()); // 获取当前时间

		String strDate = dateFormat.format(curDate);
		dateParts = strDate.split("\\-");
		pickedYear = Integer.parseInt(dateParts[0]);
		pickedMonth = Integer.parseInt(dateParts[1]);
		pickedDay = Integer.parseInt(dateParts[2]);

		Calendar cal = Calendar.getInstance(); // use default time zone and
													// locale
		currentHour = cal.get(Calendar.HOUR_OF_DAY);
		currentMinute = cal.get(Calendar.MINUTE);

		pickedDateText.setText(Logger.formatDate(pickedYear, pickedMonth,
				pickedDay));
		currentTimeText.setText(Logger.formatTime(currentHour,
				currentMinute));

		dateText = (TextView) contentLayout.findViewById(R.id.text_date);
		
		dateText.setOnClickListener(new BpDateTextClickListener(this));

		weekText = (TextView) contentLayout.findViewById(R.id.text_week);

		datePanel = (LinearLayout) contentLayout
				.findViewById(R.id.blood_panel_date);
		datePanel.setOnClickListener(new BpDatePanelClickListener(this));

		DateHelper nowDate = new DateHelper();
		dateText.setText(DataUtils.getDate("now",
				"YY04-MM-DD"));

		// The history list under the header shows itemsB through this adapter.
		historyAdapter = new BpHistoryAdapter(appContextBase,
				itemsB, R.layout.bp_history_items);
		headerListView.setAdapter(historyAdapter);

		dayPanel = (LinearLayout) contentLayout.findViewById(R.id.dayPanel);
		weekPanel = (LinearLayout) contentLayout.findViewById(R.id.weekPanel);
		monthPanel = (LinearLayout) contentLayout.findViewById(R.id.monthPanel);
		// yearPanel and the three radio buttons are looked up in the activity layout rather than
		// in contentLayout.
		yearPanel = (LinearLayout) findViewById(R.id.yearPanel);

		dayRadio = (RadioButton) findViewById(R.id.tab_radio_day);
		weekRadio = (RadioButton) findViewById(R.id.tab_radio_week);
		monthRadio = (RadioButton) findViewById(R.id.tab_radio_month);

		// The week tab is hidden when DisplayUtils.isWeekEnabled returns false, but its click
		// listener is still attached below.
		if (!DisplayUtils.isWeekEnabled(appContextBase))
			weekRadio.setVisibility(View.GONE);

		dayRadio.setOnClickListener(new BpDayRadioClickListener(this));
		weekRadio.setOnClickListener(new BpWeekRadioClickListener(this));
		monthRadio.setOnClickListener(new BpMonthRadioClickListener(this));

		// Runs last because it adds the fully wired contentLayout to the scroll view and may hide
		// tipImage.
		initScrollView();
	}

	public void onTabChanged(int tabID) {
	}

	public void loadHistory(int pageIndex, Handler handler) {
		// Each load runs on a new thread and reports to handler; loadInitialData passes page 2.
		new Thread(new BpHistoryLoadRunnable(this, handler, pageIndex)).start();
	}

	public void loadHistoryWithKey(int pageIndex, Handler handler,
			final String _key) {
		new Thread(new BpHistoryLoadWithKeyRunnable(this, handler, pageIndex, _key)).start();
	}
	
	private String[] dateParts;
	private ImageView tipImage;
	private TextView bpDateText;	
	TextView chartTabText;
	TextView listTabText;
	TextView dateText;
	TextView currentTimeText;

	int pickedYear, pickedMonth, pickedDay, currentHour, currentMinute;

	Handler uiHandler;

	public void back(View view) {
		finish();
	}

	public void showSelectedRecord() {
		// Splits the pressure text by its length, taking the first two or three characters as
		// systolic and the part after the separator as diastolic. "98/76" gives 98 and 76. A
		// 6-character text gives 98 and 120 for "98/120" when '/' is at index 2, or 120 and 80 for
		// "120/80". Other lengths are read as three and three, as in "120/100".
		if (selectedDate.length() == 5) {
			systolicText.setText(selectedDate.substring(0, 2));
			diastolicText.setText(selectedDate.substring(3, 5));
		} else if (selectedDate.length() == 6) {
			if (selectedDate.substring(2, 3).equals("/")) {
				systolicText.setText(selectedDate.substring(0, 2));
				diastolicText.setText(selectedDate.substring(3, 6));
			} else {
				systolicText.setText(selectedDate.substring(0, 3));
				diastolicText.setText(selectedDate.substring(4, 6));
			}
		} else {
			systolicText.setText(selectedDate.substring(0, 3));
			diastolicText.setText(selectedDate.substring(4, 7));
		}
		// Values reach the views through the crosswise mapping set in selectHistoryItem; for
		// example, selectedSystolic holds the pulse.
		pulseText.setText(selectedSystolic);
		measureTimeText.setText(selectedPulse);
		heartStatusText.setText(selectedDiastolic);
		statusText.setText(selectedStatus);
		// Switches to the day tab and panel, and showPanel(1) also turns pull-to-refresh back on.
		dayRadio.setClickable(true);
		dayRadio.setChecked(true);
		dayRadio.isSelected();
		showPanel(1);
	}

	public void fetchOverview(int pageIndex, Handler handler) {
		new Thread(new BpOverviewRunnable(this, handler, pageIndex)).start();
	}

	public void loadUserChart() {
		Logger.log("changeuser");
		// Does nothing while userPrefs is empty.
		if (!userPrefs.isEmpty()) {
			userPrefs.getInt("am_data");
			if (userPrefs.getInt("target") == 0) {
			}

			onTabChanged(userPrefs.getInt("am_data"));

			Logger.log("quxian" + userPrefs.getInt("quxian"));
			if (userPrefs.getInt("quxian") == 1) {
				String allText = DataUtils.toText(userPrefs
						.getValue("all_data"));

				if (!allText.equals("")) {
					String[] dataArray = allText.split(",");
					int[] targetData = new int[720], allData = new int[720];
					for (int j = 0; j < 720; j++) {
						targetData[j] = DataUtils.toInt(
								dataArray[j].split(":")[0], 0);
						allData[j] = DataUtils.toInt(
								dataArray[j].split(":")[1], 0);
					}
				}
			}
		}
	}

	public void fetchChart(int mode, Handler handler) {
		// mode is handed to BpChartRunnable, which runs on a new thread and reports to handler.
		new Thread(new BpChartRunnable(this, handler, mode)).start();
	}

	public void normalizeDate() {
		String dateString = dateText.getText().toString();
		// An empty date text falls back to today's date from DataUtils.getDate.
		if (dateString.equals(""))
			dateString = DataUtils.getDate(
					"now", "YY04-MM-DD");

		try {
			String strDate = URLEncoder.encode(dateString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public boolean validateInput() {
		// Each field is trimmed, so an entry of only spaces counts as empty. Fields are checked in
		// the order systolic, diastolic, pulse, and only the first empty one is reported. No
		// numeric or range check is done here.
		String sbpString = new StringBuilder(systolicInput.getText().toString()
				.trim()).toString();
		String dbpString = new StringBuilder(diastolicInput.getText()
				.toString().trim()).toString();
		String pulseString = new StringBuilder(pulseInput.getText().toString()
				.trim()).toString();

		if (StringUtils.isEmpty(sbpString)) {
			Logger.showToast(this, "请输入收缩压(高压)");
			return false;
		}

		if (StringUtils.isEmpty(dbpString)) {
			Logger.showToast(this, "请输入舒张压(低压)");
			return false;
		}

		if (StringUtils.isEmpty(pulseString)) {
			Logger.showToast(this, "请输入心率");
			return false;
		}

		return true;
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4: // 连接蓝牙
			// The saved name and address are read again on return, since they may differ from the
			// ones read in initBluetoothState.
			SharedPreferences obSaveSetting = getSharedPreferences(
					bleDeviceFileName, 0);
			lastDeviceName = obSaveSetting.getString(
					stripSpaces(deviceModelName) + "_history_BthName", "");
			lastAddress = obSaveSetting.getString(
					stripSpaces(deviceModelName) + "_history_BthAddress", "");

			// Any open connection is closed first so the connect below starts from a disconnected
			// state; bleState records 0 for disconnected and 1 for connecting.
			if (bleService.isConnected()) {
				bleService.disconnect();
				bleState = 0;
			}

			// With no saved address, no connect is attempted and bleState keeps the value set
			// above.
			if (lastAddress.length() > 0) {
				Logger.debug("mstrSelBLEAddress", lastAddress);
				bleService.connect(lastAddress);
				bleState = 1;
			}

			break;
		case 5:
			// Sync starts only when the started activity returned RESULT_OK.
			if (resultCode == RESULT_OK) {
				startBackgroundSync();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}

	private TextView headerTitleText;

	TextView pulseText;

	TextView heartStatusText;

	TextView statusText;

	private TextView noteText;

	Button saveButton;

	TextView systolicText;

	TextView diastolicInput;

	private Button backButton;

	TextView diastolicText;

	PullToRefreshListView pullListView;

	private ImageView prevDateButton;

	private ImageView nextDateButton;

	private TextView weekText;

	TextView systolicInput;

	BpHistoryAdapter historyAdapter;

	TextView pulseInput;

	TextView pickedDateText;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blood_bp);

		// Null when the starting intent has no key_time extra.
		intentTime = this.getIntent().getStringExtra("key_time");

		// The order matters: handlers and the saved device come first, then the views that display
		// the device, then the loads that need loadHandler.
		initServices();
		bindUserHeader();
		loadInitialData();

		// Read after the loads have already been started on their threads.
		hasGuide = Logger.getConfigFlag(
				appContext, "config", "guide_data");
	}

	SoundPool soundPool;
	int soundId;
	private DatePickerDialog.OnDateSetListener startDateListener = new BpStartDateListener(this);

	private DatePickerDialog.OnDateSetListener endDateListener = new BpEndDateListener(this);

	@Override
	protected Dialog onCreateDialog(int id) {
		// id 0 opens the start-date picker and id 1 the end-date picker, both set to today.
		// Calendar.MONTH is already 0-based, which is what DatePickerDialog expects.
		DatePickerDialog picker = null;
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		String dateMsg = "";
		if (id == 0) {
			picker = new DatePickerDialog(this, startDateListener, year, month,
					day);
			dateMsg += "选择起始时间";
		} else if (id == 1) {
			picker = new DatePickerDialog(this, endDateListener, year, month,
					day);
			dateMsg += "选择结束时间";
		}
		picker.setCancelable(true);
		picker.setTitle(dateMsg);
		// The dialog is shown here and is also returned to the framework.
		picker.show();
		return picker;
	}

	OnItemViewClickListener dayClickListener = new BpDayClickListener(this);

	/**
	 * The receiver is always unregistered; the device is disconnected only when bleService was created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 退出时注销广播并关闭蓝牙连接
		unregisterReceiver(bleReceiver);
		if (bleService != null) {
			bleService.disconnect();
		}
		// Released last; soundId can no longer be played after this.
		soundPool.release();
	}
}
