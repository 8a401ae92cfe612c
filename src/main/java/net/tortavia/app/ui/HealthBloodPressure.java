/*
 * Reads blood pressure results from a Bluetooth LE monitor and shows them with a status chart.
 * initBle loads the last device name and address from the BLE_Device preferences, registers a
 * receiver for the BLEBP_ACTION broadcasts and creates resultHandler and the BleManager, so it
 * must run before scanning or frame parsing. parseBuffer checks incoming frames and posts message
 * 1 with pressure and pulse, or message 2 after storing four status bytes. updateViews copies the
 * values held by bleCallback into the text views. Connection progress lives in connectState and is
 * shown by updateConnectState, and onDestroy undoes the receiver, link and sound pool set up in
 * initBle.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.tortavia.app.AppContext;
import net.tortavia.app.BleManager;
import net.tortavia.app.R;
import net.tortavia.pullrefresh.ui.PullToRefreshScrollView;
import net.velsaro.app.util.ImageLoader;
import net.velsaro.app.util.Logger;
import net.velsaro.app.widget.DrawChart;

import org.json.JSONObject;

public class HealthBloodPressure extends Activity implements View.OnClickListener
{
	BluetoothAdapter bluetoothAdapter;
	SoundPool soundPool;
	int soundId;

	String deviceAddress = "";
	private String deviceName = "";
	String deviceModel = "SZLSD SPPLE Module";

	/**
	 * Indexed by the clamped color field of bpJson in onCreate, so it must keep four entries.
	 */
	private int[] progressColorIds = { R.color.myself_reg_color,
			R.color.his_reg_color, R.color.excellent_month_end,
			R.color.excellent_month_color };
	/**
	 * Values 0, 1 and 2 map to the three labels in updateConnectState; any other value leaves the
	 * label unchanged.
	 */
	int connectState = 0;
	/**
	 * Set to 1 while an LE scan runs and to 2 after setScanning(false).
	 */
	int scanState = 0;
	int auxValue1 = 0;
	BleManager bleManager = null;

	boolean connecting = false;
	int auxValue2 = 0;
	int auxValue3 = 0;
	private int pendingIndex = 0;

	/**
	 * parseBuffer rejects any frame longer than the array it is given, so with 256 bytes no frame
	 * above 256 bytes is accepted.
	 */
	byte[] rxBuffer = new byte[256];
	byte[] txBuffer = new byte[256];
	int rxLength = 0;

	public static JSONObject bpData;
	public BleCallback bleCallback = new BleCallback(this);

	public Handler receiveHandler = new ReceiveHandler(this);
	public Handler dataHandler = new DataHandler(this);
	BluetoothAdapter.LeScanCallback leScanCallback = new LeScanCallbackImpl(
			this);
	private TextView connectStateText;
	private Button connectButton;
	private ImageView backImage;
	private TextView timeText;
	TextView sbpText;
	TextView dbpText;
	TextView pulseText;
	TextView statusText;
	private DrawChart chart;
	private final BroadcastReceiver stateReceiver = new BleStateReceiver(this);

	Handler resultHandler;

	PullToRefreshScrollView refreshView;
	ScrollView scrollView;
	LinearLayout contentLayout;
	
	AppContext appContext;

	// Reads one frame from the buffer; returns 0 while a frame is still incomplete
	private int parseBuffer(byte[] bArray, int bufferLen) {
		// Returns 0 when more bytes are needed, the frame length when a known frame was used, and
		// bufferLen when the data is rejected or of an unknown kind.
		int nLen = 0;

		Logger.debug("", "transform 001");

		// Six bytes is the shortest prefix accepted before the header and length byte are
		// examined.
		if (bufferLen < 6) {
			return 0;
		}

		Logger.debug("", "transform 002");

		// Header error
		if ((bArray[0] != (byte) 0xd0) || (bArray[1] != (byte) 0xc2)) {
			return bufferLen;
		}
		Logger.debug("", "transform 003");

		nLen = toUnsigned(bArray[2]);

		// Adds the two header bytes, the length byte and the checksum byte, so a length byte of 4
		// gives an 8-byte frame.
		nLen += 4;

		// Frame cannot fit in the buffer
		if (nLen > bArray.length) {
			return bufferLen;
		}

		// Not yet receive done one frame
		if (bufferLen < nLen) {
			return 0;
		}

		Logger.debug("", "transform 004");

		// The checksum covers bytes 3 through nLen-2 and must equal the frame's last byte.
		byte checkSum = checksum(bArray, nLen - 1);

		if ((checkSum) != bArray[nLen - 1]) {
			return bufferLen;
		}
		Logger.debug("", "transform 005");

		if ((nLen == 8) && (bArray[3] == (byte) 0xcb)) {
			// 血压、脉率数据
			int nbp = toUnsigned(bArray[4]) * 256 + toUnsigned(bArray[5]);
			int nHeart = toUnsigned(bArray[6]);
			Logger.debug("", "nbp=" + nbp + "   nHeart=" + nHeart);
			Message msg = resultHandler.obtainMessage(1);
			msg.arg1 = nbp;

			msg.arg2 = nHeart;
			resultHandler.sendMessage(msg);
			return nLen;
		} else if ((nLen == 9) && (bArray[3] == (byte) 0xcc)) {
			// 上传机器当前状态数据
			auxValue1 = toUnsigned(bArray[4]);
			auxValue2 = toUnsigned(bArray[5]);
			auxValue3 = toUnsigned(bArray[6]);
			auxValue4 = toUnsigned(bArray[7]);

			Message msg = resultHandler.obtainMessage(2);
			resultHandler.sendMessage(msg);
			return nLen;
		}

		// Any other frame reports the full buffer length
		return bufferLen;
	}

	int auxValue4;
	long timestamp;
	private JSONObject bpJson;

	/**
	 * Sets text on views, so it must run on the main thread.
	 */
	final void updateViews() {
		sbpText.setText(bleCallback.sbp+"" );
		dbpText.setText(bleCallback.dbp+"" );
		pulseText.setText(bleCallback.pulse+"" );
		statusText.setText(bleCallback.status );
		timeText.setText(bleCallback.time );
		
	}



	private void startConnectTask(boolean conncet) {
		// Each call starts a fresh thread and keeps no reference to it.
		Runnable connectTask = new ConnectTask(this,conncet);
		new Thread(connectTask).start();
	}

	// CRC-8 over bytes 3 .. endIdx-1 (reflected polynomial 0x8C)
	private byte checksum(byte[] bArray, int endIdx) {
		byte crc = 0;
		// Starts at index 3 to skip the header and length byte; for the single byte 0x01 the eight
		// steps give 0x8C, 0x46, 0x23, 0x9D, 0xC2, 0x61, 0xBC and finally 0x5E.
		for (int i = 3; i < endIdx; i++) {
			crc ^= bArray[i];
			for (int bt = 0; bt < 8; bt++, crc = (byte) (crc & 0xFF)) {
				// Masking with 0xFF before >>> keeps the sign of a negative byte from being
				// shifted in; 140 is 0x8C.
				if ((crc & 1) != 0)
					crc = (byte) ((int) ((crc & 0xFF) >>> 1) ^ 140);
				else
					crc = (byte) ((int) (crc & 0xFF) >>> 1);
			}
		}

		return (crc);
	}

	private void initViews() {

		refreshView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);

		refreshView.setPullRefreshEnabled(true);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		scrollView = refreshView.getRefreshableView();

		LayoutInflater inflater = getLayoutInflater();
		contentLayout = (LinearLayout) inflater.inflate(
				R.layout.health_blood_presure, null);

		scrollView.addView(contentLayout);
		refreshView.setOnRefreshListener(new RefreshListener(this));
	}

	final void setScanning(boolean enable) {
		if (enable) {
			// The timeout is posted on resultHandler, which initBle creates, so calling this
			// before initBle would throw a NullPointerException.
			resultHandler.postDelayed(new ScanTimeoutTask(this),
					10 * 1000);

			scanState = 1;
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			bluetoothAdapter.stopLeScan(leScanCallback);
			scanState = 2;
			updateConnectState();
		}
	}

	private void initBle() {
		// Allows up to 10 simultaneous streams; the id returned by load is kept for later
		// playback.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundId = soundPool.load(this, R.raw.bp_ok, 0);

		SharedPreferences settings = this.getSharedPreferences("BLE_Device", MODE_PRIVATE);
		// The key is deviceModel with spaces removed plus _history_BthName; request 4 in
		// onActivityResult rereads the same keys.
		deviceName = settings.getString(stripSpaces(deviceModel) + "_history_BthName", "");
		deviceAddress = settings.getString(stripSpaces(deviceModel)
				+ "_history_BthAddress", "");

		IntentFilter blefilter = new IntentFilter();
		blefilter.addAction("BLEBP_ACTION_RECVDATA");
		blefilter.addAction("BLEBP_ACTION_WRITEOK");
		blefilter.addAction("BLEBP_ACTION_CONNECTED");
		blefilter.addAction("BLEBP_ACTION_DISCONNECTED");
		blefilter.addAction("BLEBP_ACTION_CONNECTTIMEOUT");

		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(stateReceiver, blefilter);
		bluetoothAdapter = ((BluetoothManager) this
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		resultHandler = new BleMessageHandler(this);
		bleManager = new BleManager(this);
	}

	final void updateConnectState() {
		if (connectState == 0) {
			connectStateText.setText("未连接设备");
		} else if (connectState == 1) {
			connectStateText.setText("正在连接设备");
		} else if (connectState == 2) {
			connectStateText.setText("已连接设备");
		}
	}

	public int toUnsigned(byte num) {
		// Adds 256 to negative values, so byte 0xC8, read as -56, becomes 200.
		int ret = num;

		if (ret < 0) {
			ret += 256;
		}

		return ret;
	}

	public String stripSpaces(String input) {
		return input.replace(" ", "");
	}

	public void sendCommand(int type, Handler handler) {
		new Thread(new SendCommandTask(this, handler, type)).start();
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 5:
			if (resultCode == Activity.RESULT_OK) {
				// Request 5 comes from the record screen; on RESULT_OK the same command type 2
				// that onCreate sends is sent again.
				sendCommand(2, dataHandler);
			}
			break;
		case 4:
			SharedPreferences settings = getSharedPreferences("BLE_Device", MODE_PRIVATE);
			deviceName = settings.getString(
					stripSpaces(deviceModel) + "_history_BthName", "");
			deviceAddress = settings.getString(
					stripSpaces(deviceModel) + "_history_BthAddress", "");
			// Drops any existing link before connecting to the reloaded address; connectState ends
			// at 1 even when the address is empty, and the label is not refreshed here.
			if (bleManager.isConnected()) {
				bleManager.disconnect();
				connectState = 0;
			}

			if (deviceAddress.length() > 0) {
				bleManager.connect(deviceAddress);
			}
			connectState = 1;
	
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log:
			Intent i = new Intent(this,
					PhoneCareService.class);
			String url = "http://service.example:8099/html/report/xueyaRport.html?userid=";
			// The stored user id is appended after userid= without URL encoding.
			url += (String) IndexActivity.userData.get("key_userid");
			i.putExtra("http", url);
			i.putExtra("title", "血压健康贴士");
			startActivity(i);
			
			break;
		case R.id.record:
			// Request code 5 is handled in onActivityResult.
			startActivityForResult(new Intent(this, BloodPressureRecord.class),
					5);
			break;
		case R.id.history:
			startActivity(new Intent(this, BloodPressureHistory.class));
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_blood_presure);
		
		appContext=(AppContext)getApplication();
		// initViews adds the inflated content to the scroll view before the view lookups below
		// run.
		initViews();

		// Creates resultHandler and bleManager, which setScanning and onDestroy depend on.
		initBle();
		String pic=(String) IndexActivity.userData.get("key_headpic");
		String name=(String)IndexActivity.userData.get("key_name");
		if(name!=null){
			((TextView)findViewById(R.id.name)).setText(name);
		}

		if(pic!=null){
			ImageView avatarView=(ImageView)findViewById(R.id.image);
			ImageLoader loader=new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.loading));
			loader.displayImage(pic, avatarView);
		}

		backImage = (ImageView) findViewById(R.id.back);
		backImage.setOnClickListener(new BackClickListener(this));
		connectStateText = (TextView) findViewById(R.id.spo2_state);
		connectButton = (Button) findViewById(R.id.start_connect);
		connectButton.setOnClickListener(new ConnectClickListener(this));
		timeText = (TextView) findViewById(R.id.time);

		sbpText = (TextView) findViewById(R.id.max);

		dbpText = (TextView) findViewById(R.id.min);
		pulseText = (TextView) findViewById(R.id.pulse);
		statusText = (TextView) findViewById(R.id.status);
		chart = (DrawChart) findViewById(R.id.chart);

		Resources resources = getResources();
		
		chart.setBkgndArcColor(resources.getColor(
				R.color.charts_background_arc_color));
		chart.setProgressColor(resources.getColor(R.color.myself_color));
		if(null!=bpJson){
			if(bpJson.optInt("code", -1)==0){
				// A color of 1 to 4 maps to indexes 0 to 3; a missing color gives 0, and 6 gives
				// 5, which is clamped to 3.
				int status=bpJson.optInt("color", 1)-1;
					if(status<0){
						status=0;
					}else if(status>3){
						status=3;
					}
					sbpText.setText(bpJson.optString("bp_sbp"));
					dbpText.setText(bpJson.optString("bp_dbp"));
					pulseText.setText(bpJson.optString("bp_pulse"));
					timeText.setText(bpJson.optString("time"));
					statusText.setText(bpJson.optString("status", "正常"));
					chart.setProgressColor(resources.getColor(progressColorIds[status] ));
					chart.setPos(359);
					chart.animateProgress(800L);
			}
		}
		// Sent last, after the views and the BLE objects exist.
		sendCommand(2, dataHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what initBle set up, so initBle must have run.
		unregisterReceiver(stateReceiver);
		bleManager.disconnect();
		soundPool.release();
	}

}
