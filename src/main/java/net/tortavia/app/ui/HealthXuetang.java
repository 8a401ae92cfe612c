/*
 * Runs a blood glucose measuring screen that pairs with a saved Bluetooth LE meter, turns its
 * replies into on-screen prompts and a dial position, and loads the user's latest day report from
 * a server. A broadcast receiver registered in initBluetooth passes incoming data to handleReply,
 * which posts a code and the last measured value to handler, which in turn updates text and, after
 * a delay, drives uiHandler to move the chart. Connection progress lives in connectState and is
 * shown through updateStatusText. onCreate must call initBluetooth before any view or receiver
 * callback runs, because the handler, BleHelper and sound fields are created there.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import net.tortavia.app.ApiException;
import net.tortavia.app.AppContext;
import net.tortavia.app.BleHelper;
import net.tortavia.app.R;
import net.tortavia.pullrefresh.ui.PullToRefreshBase;
import net.tortavia.pullrefresh.ui.PullToRefreshScrollView;
import net.velsaro.app.common.ImageLoader;
import net.velsaro.app.common.Logger;
import net.velsaro.app.widget.DrawChart;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthXuetang extends Activity implements View.OnClickListener {
	/**
	 * Values stored in connectState; code paths elsewhere also assign the bare literals 0 and 2
	 * with the same meaning.
	 */
	private static final int BLE_CONNECTED = 2;
	private static final int BLE_CONNECTING = 1;
	private static final int BLE_UNCONNECTED = 0;
	AppContext appContext;
	BluetoothAdapter bluetoothAdapter;
	BleHelper bleHelper;
	private DrawChart chart;
	int connectState;
	private TextView connectionText;
	private String bthAddress;
	private String bthName;
	boolean scanning = false;
	SoundPool soundPool;
	int soundId;
	/**
	 * Prefix of the preference keys that hold the last chosen device's name and address.
	 */
	String deviceModel;
	
	Handler handler;
	TextView glucoseText;
	private Button measureButton;
	/**
	 * Set to 1 while a scan starts, 2 when it is stopped explicitly, and 3 when the ten-second
	 * scan timeout fires.
	 */
	int scanState;
	TextView statusText = null;
	private TextView timeText;
	private ImageView backView = null;
	PullToRefreshScrollView refreshLayout;
	// 缓存的数据
	private JSONObject cachedData;
	/**
	 * Static, so the last fetched report outlives this activity instance and is shared by every
	 * instance.
	 */
	public static JSONObject cachedReport;

	/**
	 * Colour resources indexed by the clamped colour code from cached data in onCreate, so the
	 * index must stay within 0..3.
	 */
	private int[] progressColors;
	
	long lastUpdateTime;
	
	/**
	 * Last value decoded from a success reply; it is sent as arg2 with every later reply message,
	 * not only with success.
	 */
	int measuredValue;
	
	ScrollView scrollView;
	LinearLayout contentLayout;

	/**
	 * 初始化下拉刷新容器
	 */
	private void initPullRefresh()
	{
		// Wraps the inflated content layout in the pull-to-refresh scroll view; a pull triggers
		// the same background fetch that onCreate starts.
		refreshLayout =  (PullToRefreshScrollView)findViewById(R.id.pullrefreshscrollview);
		refreshLayout.setPullRefreshEnabled(true);
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		scrollView = (ScrollView) refreshLayout.getRefreshableView();
		contentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ui_healthxuetang_content, null);
		scrollView.addView(contentLayout);
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() 
		{
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				fetchRecordsAsync();
			}
		});
	}

	/**
	 * Does nothing when the fetch gave null; otherwise missing fields fall back to the normal
	 * status text and "--" for the value.
	 */
	private void showReport(JSONObject reportJson) {
		if (reportJson != null) {
			timeText.setText(reportJson.optString("bg_measure_time"));
			statusText.setText(reportJson.optString("status", "正常"));
			glucoseText.setText(reportJson.optString("bloodglucose", "--") + "mmol/L");
		}
	}

	private final BroadcastReceiver receiver;
	final int requestCode = 101;

	public Handler uiHandler;
	BluetoothAdapter.LeScanCallback scanCallback;

	/**
	 * Builds the handler, scan callback and receiver here so they exist before onCreate registers
	 * the receiver; uiHandler binds to the looper of the thread that creates the activity.
	 */
	public HealthXuetang() {
		connectState = 0;
		bleHelper = null;
		scanning = false;
		deviceModel = "BF4030";

		measuredValue = 0;
		scanState = 0;
		
		bthAddress = "";
		bthName = "";

		progressColors = (new int[] {
				R.color.progress_normal,
				R.color.col_swb,
				R.color.high,
				2131230846
		});

		uiHandler = new Handler() {
			public void handleMessage(Message message) {
				// Maps the measured value to a dial position: a reading of 75 gives 360 -
				// 75*400/2000 = 360 - 15 = 345, and larger readings move the position lower.
				chart.setPos(360 - message.arg1 * 400 / 2000);
			}
		};

		scanCallback = new BluetoothAdapter.LeScanCallback() {
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// Only the address saved for this device model is accepted; on a match scanning
				// stops before connecting so the callback does not fire again.
				if (device.getAddress().equals(bthAddress)) {
					toggleScan(false);
					bleHelper.connect(device.getAddress());
				}

			}
		};

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A reply that handleReply recognises ends the session: after a short pause the
				// link is dropped and the state is reset to unconnected.
				if (action.equals("BLEXT_ACTION_RECVDATA"))
					if (HealthXuetang.this.handleReply(intent.getByteArrayExtra("BLEXT_EXTRA_RECVDATA"),
							intent.getIntExtra("BLEXT_EXTRA_RECVDATALEN", 0))) {
						try {
							Thread.sleep(100L);
						} catch (InterruptedException exception) {
							exception.printStackTrace();
						}
						bleHelper.disconnect();
						connectState = 0;
					}
				if (action.equals("BLEXT_ACTION_WRITEOK")) {
					Logger.debug("BLEXT_ACTION_WRITEOK");
				}

				// Connection success also stops any running scan so no second connect attempt is
				// made.
				if (action.equals("BLEXT_ACTION_CONNECTED")) {
					connectState = 2;
					toggleScan(false);
					updateStatusText();
				}

				if (action.equals("BLEXT_ACTION_DISCONNECTED")) {
					connectionText.setText("蓝牙未连接");
					connectState = 0;
					updateStatusText();
				} else if (action.equals("BLEXT_ACTION_CONNECTTIMEOUT")) {
					connectionText.setText("蓝牙连接超时，重新连接中 ...");
					updateStatusText();
				}
			}
		};
	}

	private void initBluetooth() {
		
		// The clock sound loaded here is played when a successful measurement arrives in handler.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundId = this.soundPool.load(this, R.raw.clock, 0);
		SharedPreferences sharedPreferences = getSharedPreferences("BLE_Device", MODE_PRIVATE);

		// Reads the device chosen earlier using keys built from deviceModel; an empty address
		// means none was chosen yet.
		bthName = sharedPreferences.getString(deviceModel + "_history_BthName", "");
		bthAddress = sharedPreferences.getString(deviceModel + "_history_BthAddress", "");
		IntentFilter filter = new IntentFilter();
		filter.addAction("BLEXT_ACTION_RECVDATA");
		filter.addAction("BLEXT_ACTION_WRITEOK");
		filter.addAction("BLEXT_ACTION_CONNECTED");
		filter.addAction("BLEXT_ACTION_DISCONNECTED");
		filter.addAction("BLEXT_ACTION_CONNECTTIMEOUT");

		registerReceiver(receiver, filter);

		bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		handler = new Handler()
		{
        	public void handleMessage(Message msg)
        	{
        		// Only messages with what 1, posted by handleReply, are handled; arg1 is the reply
        		// code and arg2 the measured value.
        		if(msg.what == 1)
        		{
        			//硬件提示信息
        			final int code = msg.arg1;
        			if(code == 3)
        			{
        				// The prompt is shown only when the time and status texts differ, compared
        				// without regard to case.
        				if(timeText.getText().toString().compareToIgnoreCase(statusText.getText().toString()) != 0)
        				   connectionText.setText("请按下测量键并静置5秒，直到显示数值。");
        			}else if(code == 1)
        			{
        				connectionText.setText("您的血糖仪已准备就绪 ，请使用设备进行测量。");
        			}else if(code == 2)
        			{
        				connectionText.setText("请按下测量键并静置5秒，直到显示数值。");
        			}else if(code == 6)
        			    connectionText.setText("电极损坏或采血时间提前 ，请暂停测量。");
        			else if(code == 7)
        				connectionText.setText("电量不足，请断开血糖检测装置的接口。充电后，浮动灯由浮动转变为亮起，完成充电。");
        			else if(code == 8)
        				connectionText.setText("血糖测试仪能否正常使用？请更换血糖测试仪或者重新开始测量。");
        			else if(code == 9)
        				connectionText.setText("测量值高出上限100.0mmol/L，请使用葡萄糖液体测试血糖仪。");
        			else if(code == 10)
        				connectionText.setText("测量值低于下限1.1mmol/L，请使用蜂蜜或片糖。");
        			else if(code == 11)
        			{
        				soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        				connectionText.setText("您的血糖仪已准备就绪 ，请使用设备进行测量。");

        				// Formats arg2 as tenths with one decimal place: 75 becomes "7.5" and 123
        				// becomes "12.3"; values of 10000 or more lose their leading digits
        				// because only four digits are taken.
        				if(msg.arg2 > 0)
        				{
        					String showValue = "" + (msg.arg2 % 10);
					    	showValue = "" + (msg.arg2 / 10 % 10) + "." + showValue;
					    	
					    	if(msg.arg2 / 100 > 0)
					    		showValue = "" + (msg.arg2 / 100 % 10) + "" + showValue;
					    	
					    	if(msg.arg2 / 1000 > 0)
					    		showValue = "" + (msg.arg2 / 1000 % 10) + "" + showValue;
					    	
					    	
					    	((TextView)findViewById(R.id.tvBloodSugarPoint)).setText(showValue + " 点");
					    	((TextView)findViewById(R.id.tvBloodSugarUnit)).setText(showValue + " mmol/L");
        				}
        				
        				// The dial moves five seconds after the reading is shown, carrying the
        				// same value in arg1.
        				uiHandler.sendMessageDelayed(uiHandler.obtainMessage(0, msg.arg2, 0), 5000);
        			}
        			
        		}   		
        	}
        };
		bleHelper = new BleHelper(this);
	}

	/**
	 * Starting a scan also schedules a ten-second timeout on handler that stops the scan if the
	 * scanning flag is set and then refreshes the status text.
	 */
	private void toggleScan(boolean start) {
		if (start) {
			handler.postDelayed(new Runnable() {
				public void run() {
					scanState = 3;
					if (scanning) {
						bluetoothAdapter.stopLeScan(scanCallback);
						scanning = false;
					}
					updateStatusText();
				}
			}, 10000L);
			scanState = 1;
			bluetoothAdapter.startLeScan(scanCallback);
		} else {
			bluetoothAdapter.stopLeScan(scanCallback);
			scanState = 2;
			updateStatusText();
		}
	}

	/**
	 * Accepts a reply only when it has at least six bytes and the two header bytes match; the next
	 * three bytes pick the reply code, with code 2 left as the initial value for one branch.
	 * Unknown patterns give code 0, post nothing and return false, so the receiver keeps the
	 * connection.
	 */
	final boolean handleReply(byte buf[], int nLen) {
		Logger.debug("<<<<<transform()");
		boolean ret = false;
		int result = 2;
		String str = "";
		if (nLen >= 6 && buf[0] == 0x67 && buf[1] == 0x6c) {
			if (buf[2] == 0x6d && buf[3] == 0x6c && buf[4] == 0x6b) {
				result = 1;
				str = "血糖仪已准备就绪";
			} else if (buf[2] == 0x69 && buf[3] == 0x61 && buf[4] == 0x70) {
				str = "试纸已插入";
			} else if (buf[2] == 0x73 && buf[3] == 0x61 && buf[4] == 0x69) {
				result = 3;
				str = "请取血测量";
			} else if (buf[2] == 0x77 && buf[3] == 0x73 && buf[4] == 0x62) {
				result = 4;
				str = "正在分析,请稍候...";
			} else if (buf[2] == 0x73 && buf[3] == 0x6c && buf[4] == 0x70) {
				result = 5;
				str = "血糖仪已进入休眠";
			} else if (buf[2] == 0x65 && buf[3] == 0x73 && buf[4] == 0x62) {
				result = 6;
				str = "电极损坏或提前进样";
			} else if (buf[2] == 0x6c && buf[3] == 0x6e && buf[4] == 0x65) {
				result = 7;
				str = "电量不足";
			} else if (buf[2] == 0x65 && buf[3] == 0x72 && buf[4] == 0x72) {
				result = 8;
				str = "检测出错";
			} else if (buf[2] == 0x62 && buf[3] == 0x68 && buf[4] == 0x75) {
				result = 9;
				str = "测量值高出上限";
			} else if (buf[2] == 0x62 && buf[3] == 0x75 && buf[4] == 0x6c) {
				result = 10;
				str = "测量值低于下限";
			} else if (buf[2] == 0x6e) {				
				result = 11;			
				str = "检测成功";	
				
				// The value is read big-endian from bytes 3 and 4 as unsigned: bytes 0x01 and 0x2C
				// give 1*256 + 44 = 300.
				measuredValue = toUnsigned(buf[3]) * 256 + toUnsigned(buf[4]);
				// Answers a successful reading by sending the command that also starts a
				// measurement.
				sendMeasureCommand(true);
			} else {
				result = 0; 
			}
			
			if (result > 0) {
				final Message msg = handler.obtainMessage(1);
				msg.obj = str;
				msg.arg1 = result;
				msg.arg2 = measuredValue;	
				
				handler.sendMessage(msg);
				ret = true;
			}		
		}

		return ret;
	}

	/**
	 * Request code 4 reloads the chosen device and reconnects to it; code 5 comes from the record
	 * screen started in onClick and refreshes the report only when that screen returns OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 4:
			SharedPreferences sharedPreferences = getSharedPreferences("BLE_Device", MODE_PRIVATE);

			// These keys strip spaces from deviceModel, unlike those read in initBluetooth; with
			// the current model name both give the same key.
			bthName = sharedPreferences.getString(removeSpaces(deviceModel) + "_history_BthName", "");
			bthAddress = sharedPreferences.getString(removeSpaces(deviceModel) + "_history_BthAddress", "");

			if (bleHelper.isConnected()) {
				bleHelper.disconnect();
				connectState = BLE_UNCONNECTED;
			}

			if (bthAddress.length() > 0) {
				Logger.log("mstrSelBLEAddress", bthAddress);
				bleHelper.connect(bthAddress);
			}
			// The state becomes connecting even when no address is saved and no connect call was
			// made.
			connectState = BLE_CONNECTING;
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				fetchRecordsAsync();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.hx_set:
			startActivityForResult(new Intent(this, BloodGlucoseRecord.class), 5);
			break;
		case R.id.hx_history:
			startActivity(new Intent(this, BloodGlucoseHistory.class));
			break;
		case R.id.hx_report:
			intent = new Intent(this, PhoneCareService.class);
			intent.putExtra("http", "http://health.example:8099/html/report/xuetangRport.html?userid=" + (String) IndexActivity.userInfo.get("key_userid"));
			intent.putExtra("title", "血糖健康贴士");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ui_healthxuetang);

		// initBluetooth runs first because the receiver and handler it sets up rely on fields
		// created there.
		appContext = (AppContext) getApplication();
		initBluetooth();
		initPullRefresh();

		String headPic_url =(String) IndexActivity.userInfo.get("key_headpic");
		String user_name =(String) IndexActivity.userInfo.get("key_name");
		if(user_name != null){
			TextView user_nametv = (TextView)findViewById(R.id.check_user_name);
			user_nametv.setText(user_name);
		}
		if(headPic_url !=null){
			ImageView headPic = (ImageView)findViewById(R.id.hx_head_pic);
			ImageLoader nImgLoader = new ImageLoader(BitmapFactory.decodeResource(HealthXuetang.this.getResources(), R.drawable.head_default));
			nImgLoader.load(headPic_url, headPic);
		}
		backView = (ImageView) findViewById(R.id.hx_title);
		backView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		connectionText = (TextView) findViewById(R.id.glu_desc);
		glucoseText = (TextView) findViewById(R.id.glu_val);
		
		measureButton = (Button) findViewById(R.id.glu_measure);
		measureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				sendMeasureCommand(!measureButton.getText().toString().equals("停止测量"));
			}
		});
		
		timeText = (TextView) findViewById(R.id.glu_time);
		timeText.requestFocus();
		statusText = (TextView) findViewById(R.id.glu_status);
		chart = (DrawChart) findViewById(R.id.myCustomView);

		final Resources res = getResources();
		final int bkgndColor = res.getColor(R.color.day_background);
		final int progColor = res.getColor(R.color.col_hmb);
		chart.setBkgndArcColor(bkgndColor);
		chart.setProgressColor(progColor);

		// 恢复缓存内容
		if(cachedData != null && cachedData.optInt("code", -1) == 0)
		{
			// The server colour code counts from 1 and is clamped to a valid index: 0 or a missing
			// value gives index 0, 5 gives index 3.
			final int color = cachedData.optInt("color", 1) - 1;
			final int realColor = (color < 0) ? 0 : (color > 3 ? 3 : color);
			
			timeText.setText(cachedData.optString("time"));
			statusText.setText(cachedData.optString("status", "正常"));
			
			chart.setProgressColor(res.getColor(progressColors[realColor]));
			chart.setPos(359);
			chart.playAnimation(800L);
		}
		fetchRecordsAsync();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);
		bleHelper.disconnect();
		soundPool.release();
	}

	/**
	 * Turns a signed Java byte into 0..255: -1 becomes 255 and 44 stays 44.
	 */
	public int toUnsigned(byte b) {
		int ret = b;
		if (ret < 0) {
			ret += 256;
		}
		return ret;
	}

	public String removeSpaces(String text) {
		return text.replace(" ", "");
	}
	
	/**
	 * Writes a 20-byte command from a new thread; only the first five bytes are set, the rest stay
	 * zero, and the flag selects the final two bytes that start or stop a measurement.
	 */
	final void sendMeasureCommand(final boolean flag)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("<<<<<bleSyn()");
				final byte[] buf = new byte[20];
				buf[0] = 0x67; buf[1] = 0x6c; buf[2] = 0x70;
				if(flag) {
					buf[3] = 0x6c; buf[4] = 0x6b;  //glplk
				} else {
					buf[3] = 0x65; buf[4] = 0x6e;  //glpen
				}
				
				bleHelper.write(buf);
			}
		}).start();
	}
	
	/**
	 * Any connectState outside the three known values leaves the current text unchanged.
	 */
	final void updateStatusText()
	{
		if(connectState == BLE_UNCONNECTED)
			connectionText.setText("未连接设备");
		else if(connectState == BLE_CONNECTING)
			connectionText.setText("正在连接设备");
		else if(connectState == BLE_CONNECTED)
			connectionText.setText("已连接设备");
	}

	/**
	 * Same start command as sendMeasureCommand(true), but written on the caller's thread.
	 */
	final void sendSyncCommand() {
		Logger.debug("<<<<<bleSyn()");
		final byte[] buf = new byte[20];
		// "glplk"
		buf[0] = 0x67; buf[1] = 0x6c; buf[2] = 0x70;
		buf[3] = 0x6c; buf[4] = 0x6b;

		bleHelper.write(buf);
	}

	/**
	 * Runs the network request off the main thread and posts the result to uiHandler, so
	 * cachedReport and the views change only on that thread; failures are printed and leave the
	 * screen as it was.
	 */
	final void fetchRecordsAsync() {	
		new Thread(new Runnable() {
			public void run() {
				try {
					final JSONObject jobRequest = fetchDayData();
					if (null != jobRequest) {
						 uiHandler.post(new Runnable() {
							 public void run() {
								 cachedReport = jobRequest;
								 showReport(jobRequest);
							 }
						 });
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ApiException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The signature is a digest of a fixed endpoint string followed by the action, the caller's
	 * user id and the viewed user id, in that order; the server request is then sent with these
	 * parameters.
	 */
	final JSONObject fetchDayData() throws IOException, ApiException, JSONException {
		final HashMap params = new HashMap();
		params.put("action", "getbgdaydata");
		params.put("userid", appContext.getUserId() + "");
		params.put("foruserid", (String) IndexActivity.userInfo.get("key_userid"));
		final String sign = Logger.digest("http://health.example:8099/act/json_201411/apppush.jsp" + (String) params.get("action") + (String) params.get("userid")
				+ (String) IndexActivity.userInfo.get("key_userid"));
		return appContext.requestJson(sign, "http://health.example:8099/act/json_201411/bloodglucose.jsp", true,
				params);
	}

	public void back(View v) {
		finish();
	}

}
