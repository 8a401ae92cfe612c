/*
 * Shows the current member's latest blood glucose record and takes new readings from a Bluetooth
 * LE meter. refData fetches the record on a worker thread, and mHandler (message 101) passes its
 * first entry to showData. The meter is found by name in a 10-second scan, or chosen in
 * ScanBleActivity. BLEXuetang reports the connection and incoming data as broadcasts, which
 * mGattUpdateReceiver handles. On connect, a timer sends the sync frame after 2 s. transform
 * parses incoming frames into a state and value for mHandler, and a successful reading is uploaded
 * by loadxtData, whose reply goes to handler. mnBLEState (0 idle, 1 connecting, 2 connected) is
 * shared by the button, scan, receiver and result code.
 */
package net.velsaro.app.widget;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.BLEXuetang;
import net.tortavia.app.ScanBleActivity;
import net.tortavia.app.ui.BloodGlucoseHistory;
import net.tortavia.app.ui.BloodGlucoseRecord;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.PhoneCareService;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.Util;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class HealthXuetangActivity extends Activity implements View.OnClickListener {

	private SoundPool pool;
	private int sourceid;
	Handler mHandler;
	/**
	 * This holds the last reading in tenths of mmol/L. transform sets it, it travels in arg2 of
	 * every state message, and loadxtData uploads it.
	 */
	int value = 0;
	private TextView tvTime;
	private TextView tvStatus;
	private DrawChart drawChart;
	/**
	 * This is static, so the last upload reply outlives this activity.
	 */
	public static JSONObject fuwuJson;
	private TextView tvBLEState, tvDeviceStatus;
	private Button btnTest;
	// 连接相关的
	private String mstrRedName = "BF4030"; // 血糖仪设备名称
	private String mstrSelBLEAddress = "";
	private String mstrSelBLEName = "";
	private ImageView btnBluebooth;
	/**
	 * The array is indexed by the server's "color" minus one, clamped to 0..3.
	 */
	private int colors[] = { R.color.base_light_30, R.color.base_yellow,
			R.color.gold, R.color.red };
	private JSONObject dataObject;
	private long refreshTime;
	private AppContext app;
	private Context context;

	/** 关闭页面 **/
	public void back(View view) {
		finish();
	}

	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	LinearLayout linearLayout;

	private void intiPullRefreshScrollView() {
		// The page content is inflated into the pull-to-refresh scroll view. A pull down re-runs
		// refData, and every message that either handler processes ends the refresh.
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.my_famil_PullToRefreshScrollView);
		mPullRefreshScrollView.setPullRefreshEnabled(true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		linearLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.my_family_xt_cout, null);
		mScrollView.addView(linearLayout);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						refData();
						// 下拉刷新...
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// 上拉加载
					}
				});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_family_xt);
		app = (AppContext) getApplication();
		// init must run before the listeners below. It creates mHandler and bleClient, which the
		// buttons and refData use.
		init();
		intiPullRefreshScrollView();

		// IndexActivity.currentMember must already hold the selected member. Its name and picture
		// are shown only when present.
		String headImage = IndexActivity.currentMember.get("key_headpic");
		String nameString = IndexActivity.currentMember.get("key_name");
		if (nameString != null) {
			TextView tv = (TextView) findViewById(R.id.tvMyname);
			tv.setText(nameString);
		}
		if (headImage != null) {
			ImageView imageViewxx = (ImageView) findViewById(R.id.iv_headpic);
			BitmapManager bmpManager = new BitmapManager(BitmapFactory
					.decodeResource(getResources(),
							R.drawable.loading_image_def));
			bmpManager.loadBitmap(headImage, imageViewxx);
		}

		btnBluebooth = (ImageView) findViewById(R.id.moment_img_post);
		btnBluebooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current connection is closed before the picker opens. Request 4 then
				// connects to whatever device was picked.
				bleClient.Close();
				Intent intent = new Intent();
				intent.setClass(HealthXuetangActivity.this, ScanBleActivity.class);
				intent.putExtra("redname", mstrRedName);
				startActivityForResult(intent, 4);
			}
		});

		tvBLEState = (TextView) findViewById(R.id.tvTestTime);
		tvDeviceStatus = (TextView) findViewById(R.id.family_tv_xt_devicestatus);
		btnTest = (Button) findViewById(R.id.btnTest);
		btnTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no connection, a tap starts the scan. With a connection (state 2), the
				// message's what is changed to 3, so mHandler only clears the value text. While
				// connecting (state 1), a tap does nothing.
				if (mnBLEState == 0) {
					// 没有连接则搜索设备
					mnBLEState = 1;
					scanStateChanged();
					scanLeDevice(true);
				} else if (mnBLEState == 2) {
					Message msg = mHandler.obtainMessage(131109);
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			}
		});

		// 仪表盘
		tvTime = (TextView) findViewById(R.id.family_tv_bp_time);
		tvTime.requestFocus();
		tvStatus = (TextView) findViewById(R.id.family_tv_bp_status);
		drawChart = (DrawChart) findViewById(R.id.family_bp_drawchart);
		Resources resources = getResources();
		drawChart.setBkgndArcColor(resources.getColor(R.color.light10));
		drawChart.setProgressColor(resources.getColor(R.color.transparent));
		if (dataObject != null && dataObject.optInt("code", -1) == 0) {
			int color = dataObject.optInt("color", 1) - 1;
			if (color < 0)
				color = 0;
			else if (color > 3)
				color = 3;
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "正常"));
			drawChart.setProgressColor(resources
					.getColor(this.colors[color]));
			drawChart.setPos(360 - 1);
			drawChart.Animation(800);
		}

		// The record is fetched last, once the views and handlers it fills exist.
		refData();
	}

	/**
	 * These steps undo init in reverse: the receiver, the connection, any running scan and the
	 * sound pool.
	 */
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mGattUpdateReceiver);
		bleClient.Close();
		if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
		pool.release();
	}

	private void init() {
		// 声音
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sourceid = pool.load(this, R.raw.connected, 0); // 声音文件
		SharedPreferences settings = getSharedPreferences("BLE_Device", MODE_PRIVATE); // 读取参数
		// The saved device is looked up under the device name plus a suffix in the "BLE_Device"
		// preferences. onActivityResult reads the same keys.
		mstrSelBLEName = settings.getString(mstrRedName + "_history_BthName", "");
		mstrSelBLEAddress = settings.getString(mstrRedName
				+ "_history_BthAddress", "");

		// These are the five actions BLEXuetang broadcasts. The receiver is unregistered in
		// onDestroy.
		IntentFilter intent = new IntentFilter();
		intent.addAction("BLEXT_ACTION_RECVDATA");
		intent.addAction("BLEXT_ACTION_WRITEOK");
		intent.addAction("BLEXT_ACTION_CONNECTED");
		intent.addAction("BLEXT_ACTION_DISCONNECTED");
		intent.addAction("BLEXT_ACTION_CONNECTTIMEOUT");
		registerReceiver(mGattUpdateReceiver, intent);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
						"MM-dd HH:mm");
				// Every message, whatever its what, ends the pull refresh and stamps the label
				// with the current "MM-dd HH:mm".
				mPullRefreshScrollView.onPullDownRefreshComplete();// 下拉刷新
				mPullRefreshScrollView.onPullUpRefreshComplete();// 上拉加载
				mPullRefreshScrollView.setLastUpdatedLabel(mSimpleDateFormat
						.format(new Date()));// 刷新
				switch (msg.what) {
				case 1:
					// State 10 is a good reading: arg2 55 is shown as "5.5". Other states show
					// "--" and the device message.
					if (msg.arg1 == 10) {
						tvStatus.setText(String.format("%.1f", msg.arg2 * 0.1)); // 设置血糖值
						tvDeviceStatus.setText((String) msg.obj);
					} else if (msg.arg1 > 0) {
						tvStatus.setText("--");
						tvDeviceStatus.setText((String) msg.obj);
					}
					break;
				case 2:
					// Message 2 comes from the timer started on connect. It sends the sync frame
					// from the main thread.
					bleSyn();
					break;
				case 3:
					tvStatus.setText("--");
					break;
				case 101:
					JSONObject jsonObject = (JSONObject) msg.obj;
					if (jsonObject == null) {
						Util.toastS(HealthXuetangActivity.this, R.string.load_failed);
					}
					if (jsonObject != null
							&& jsonObject.optBoolean("type")) {
						// The first entry of "jsonarray" is the one shown.
						JSONObject jObject = jsonObject.optJSONArray(
								"jsonarray").optJSONObject(0);
						if (jObject != null)
							showData(jObject);
					}
					break;
				default:
					break;
				}
			}
		};
		// bleClient is created last. onDestroy and the click handlers use it without a null check.
		bleClient = new BLEXuetang(this);
	}

	/**
	 * 显示最新一条血糖记录
	 */
	private void showData(JSONObject jsonObject) {
		if (jsonObject != null) {
			tvTime.setText(jsonObject.optString("bg_measure_time")); // 设置时间
			tvStatus.setText(jsonObject.optString("status", "正常"));// 设置状态
			tvDeviceStatus.setText(jsonObject.optString("bloodglucose", "--")
					+ "mmol/L");
		}
	}

	public void changeData(JSONObject jObject) {
		dataObject = jObject;
		Resources resources = getResources();
		drawChart.setBkgndArcColor(resources.getColor(R.color.light10));
		if (dataObject != null && dataObject.optInt("code", -1) == 0) {
			// Clamping maps the server's 1–4 onto the four colours. For example, 0 becomes index
			// 0, and 6 becomes 5, clamped to 3. Code 0 marks data; anything else resets the ring
			// and texts.
			int color = dataObject.optInt("color", 1) - 1;
			if (color < 0) {
				color = 0;
			} else if (color > 3) {
				color = 3;
			}
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "正常"));
			drawChart.setProgressColor(resources
					.getColor(this.colors[color]));
			drawChart.setPos(360 - 1);
			drawChart.Animation(800);
		}else {
			tvTime.setText("--");
			tvStatus.setText("--");
			drawChart.setPos(0);
		}
	}

	// ------------------------------------- Bluetooth ------------------------------------------------------------------------

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The scan length is 10000 ms.
	 */
	private static final long SCAN_PERIOD = 10000; // Stops scanning after 10
													// seconds.
	BLEXuetang bleClient = null;

	private void scanLeDevice(final boolean enable) {
		// The delayed stop is posted first. When nothing matched within 10 s, the link state drops
		// back to 0 so the button can scan again.
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mnScanState = 2;
					if (!mbFound) {
						mnBLEState = 0;
					}
					scanStateChanged();
				}
			}, SCAN_PERIOD);
			mnScanState = 1;
			mbFound = false;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mnScanState = 2;
			scanStateChanged();
		}
	}

	// Scanning
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String strName = device.getName();
			// Only the first device whose name equals mstrRedName is used. mbFound blocks more
			// connects during the same scan.
			if (!mbFound && mstrRedName.equals(strName)) {
				Log.i("", strName + "|" + device.getAddress());
				mbFound = true;
				bleClient.Connect(device.getAddress());
			}
		}
	};
	boolean mbFound = false;

	/**
	 * 0 means not connected, 1 scanning or connecting, 2 connected. scanStateChanged shows the
	 * value.
	 */
	int mnBLEState = 0; // BLE连接状态
	int mnScanState = 0; // BLE扫描状态
	/**
	 * This equals the case 101 that mHandler uses for refData replies.
	 */
	final int REF_BG = 101 ;
	
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"MM-dd HH:mm");
			mPullRefreshScrollView.onPullDownRefreshComplete();// 下拉刷新
			mPullRefreshScrollView.onPullUpRefreshComplete();// 上拉加载
			mPullRefreshScrollView.setLastUpdatedLabel(mSimpleDateFormat.format(new Date()));// 刷新
			switch (msg.what) {
			case 131089:
				if (msg.obj != null) {
					System.out.println("fuwuJson>>>>" + fuwuJson);
					fuwuJson = (JSONObject) msg.obj;
					if (fuwuJson.optBoolean("type", false)) {
						long refresh = new Date().getTime();
						// refresh_time is in seconds. Without it the current time is used, so the
						// difference is 0.
						refreshTime = fuwuJson.optLong("refresh_time",
								refresh / 1000);
						// When the server time is over 12 h (43200 s) old and a network is up, the
						// reading is uploaded again. For example, now 1,000,000 against 950,000
						// gives 50,000, which is over the limit.
						if (refresh / 1000 - refreshTime > 12 * 60 * 60) {
							if (app.isNetworkConnected()) {
								loadxtData(true);
							}
						}
					} else {
						Util.toastS(HealthXuetangActivity.this,fuwuJson.optString("msg", getString(R.string.unknow_error)));
					}
				} else {
					Util.toastS(HealthXuetangActivity.this, R.string.load_failed);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i("", "mGattUpdateReceiver + " + action + ">");
			if ("BLEXT_ACTION_CONNECTED".equals(action)) // 已连接
			{
				mnBLEState = 2;
				scanStateChanged();
				pool.play(sourceid, 1, 1, 0, 0, 1); // 播放
				// Two seconds after connecting, Timer(true) runs a daemon thread that posts
				// message 2. mHandler then sends the sync frame.
				TimerTask task = new TimerTask() {
					public void run() {
						// 获取数据 ，直接在调用
						Message message = new Message();
						message.what = 2; // 发送东西
						mHandler.sendMessage(message);
					}
				};
				Timer timer = new Timer(true);
				timer.schedule(task, 2000); // 2秒后开始执行
			} else if ("BLEXT_ACTION_CONNECTTIMEOUT".equals(action)) {
				// 连接超时
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();
			} else if ("BLEXT_ACTION_DISCONNECTED".equals(action)) {
				// 连接断开
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();
			} else if ("BLEXT_ACTION_RECVDATA".equals(action)) {
				// 收到数据
				int length = intent.getIntExtra("length", 0);
				byte[] buff = intent.getByteArrayExtra("buffer");
				transform(buff, length);
			} else if ("BLEXT_ACTION_WRITEOK".equals(action)) {
			}
		}
	};

	/**
	 * One of three fixed texts is shown for states 0, 1 and 2. Any other value leaves the text
	 * unchanged.
	 */
	private void scanStateChanged() {
		if (mnBLEState == 0) {
			tvBLEState.setText("未连接设备");
		} else if (mnBLEState == 1) {
			tvBLEState.setText("正在连接设备");
		} else if (mnBLEState == 2) {
			tvBLEState.setText("已连接设备");
		}
	}

	// ---------------------------------------- BlueTooth Protocol ---------------------------------------------

	private boolean transform(byte[] pBuffer, int nLength) {
		boolean isOK = false;
		System.out.println("<<<<<transform()");
		// A frame needs at least 6 bytes and must begin with 'g','l'. Other frames are dropped and
		// return false.
		if (nLength < 6)
			return false;
		if (pBuffer[0] != 'g' || pBuffer[1] != 'l')
			return false;
		int nState = 0;
		String strInfo = "";
		// Bytes 2 to 4 form a three-letter code that picks a state (1–9 or 11) and its message. An
		// unknown code sends nothing.
		if (pBuffer[2] == 'm' && pBuffer[3] == 'l' && pBuffer[4] == 'k') {
			nState = 1;
			strInfo = "血糖仪已准备就绪";
		} else if (pBuffer[2] == 'i' && pBuffer[3] == 'a' && pBuffer[4] == 'p') {
			nState = 2;
			strInfo = "试纸已插入";
		} else if (pBuffer[2] == 's' && pBuffer[3] == 'a' && pBuffer[4] == 'i') {
			nState = 3;
			strInfo = "请取血测量";
		} else if (pBuffer[2] == 'w' && pBuffer[3] == 's' && pBuffer[4] == 'b') {
			nState = 4;
			strInfo = "正在分析,请稍候...";
		} else if (pBuffer[2] == 's' && pBuffer[3] == 'l' && pBuffer[4] == 'p') {
			nState = 5;
			strInfo = "血糖仪已进入休眠";
		} else if (pBuffer[2] == 'e' && pBuffer[3] == 's' && pBuffer[4] == 'b') {
			nState = 6;
			strInfo = "电极损坏或提前进样";
		} else if (pBuffer[2] == 'l' && pBuffer[3] == 'n' && pBuffer[4] == 'e') {
			nState = 7;
			strInfo = "电量不足";
		} else if (pBuffer[2] == 'e' && pBuffer[3] == 'r' && pBuffer[4] == 'r') {
			nState = 8;
			strInfo = "检测出错";
		} else if (pBuffer[2] == 'b' && pBuffer[3] == 'h' && pBuffer[4] == 'u') {
			nState = 9;
			strInfo = "测量值高出上限";
		} else if (pBuffer[2] == 'b' && pBuffer[3] == 'u' && pBuffer[4] == 'l') {
			nState = 11;
			strInfo = "测量值低于下限";
		} else if (pBuffer[2] == 'n') {
			nState = 10;
			strInfo = "检测成功";
			value = Byte2Int(pBuffer[3]) * 256 + Byte2Int(pBuffer[4]);
			loadxtData(true);
		}

		if (nState > 0) {
			if (nState > 0) {
				isOK = true;
			}
			Message msg = mHandler.obtainMessage(1);
			msg.obj = strInfo;
			msg.arg1 = nState;
			// arg2 carries the latest value for every state, but mHandler shows it only for state
			// 10.
			msg.arg2 = value;
			mHandler.sendMessage(msg);
		}
		return isOK;

	}

	private void bleSyn() {
		System.out.println("<<<<<bleSyn()");
		// The sync frame is 20 bytes: five letters, then zeros.
		byte buf[] = new byte[20];
		buf[0] = 'g';
		buf[1] = 'l';
		buf[2] = 'p';
		buf[3] = 'l';
		buf[4] = 'k';
		bleClient.Send2(buf);
	}

	public int Byte2Int(byte byData) {
		// Java bytes are signed, so negative values are shifted into 0..255. For example, -56
		// becomes 200.
		int nRet = (int) byData;
		if (nRet < 0)
			nRet += 256;
		return nRet;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.family_ll_bp_input:
			// The input form opens with request 5, and only a RESULT_OK return reloads the record.
			startActivityForResult(new Intent(this, BloodGlucoseRecord.class),
					5);
			break;
		case R.id.family_ll_bp_history:
			startActivity(new Intent(this, BloodGlucoseHistory.class));
			break;
		case R.id.family_ll_xt_report:
			Intent intent = new Intent(this, PhoneCareService.class);
			// The report page gets the member's id as its userid parameter.
			intent.putExtra(
					"http",
					"http://service.health.example/html/report/xuetangRport.html?userid="
							+ IndexActivity.currentMember.get("key_userid"));
			intent.putExtra("title", "血糖健康贴士");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4:
			SharedPreferences settings3 = getSharedPreferences("BLE_Device", MODE_PRIVATE); // 读取参数
			// The keys are rebuilt from the device name with spaces removed. For "BF4030" they
			// match the keys init reads.
			mstrSelBLEName = settings3.getString(
					removeAllSpace(mstrRedName) + "_history_BthName", "");
			mstrSelBLEAddress = settings3.getString(
					removeAllSpace(mstrRedName) + "_history_BthAddress", "");
			// Any open link is closed first, and the new address is connected only when one is
			// stored.
			if (bleClient.IsConnected()) {
				bleClient.Close();
				mnBLEState = 0;
			}
			if (mstrSelBLEAddress.length() > 0) {
				Log.i("mstrSelBLEAddress", mstrSelBLEAddress);
				bleClient.Connect(mstrSelBLEAddress);
				mnBLEState = 1;
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				refData();
			}
			break;
		default:
			break;
		}
	}

	public String removeAllSpace(String str) {
		// Only the space character is removed. Tabs and other whitespace stay.
		String tmpstr = str.replace(" ", "");
		return tmpstr;
	}

	private void refData() {
		new Thread(new Runnable() {
			public void run() {
				Message msg1 = new Message();
				msg1.what = REF_BG;
				try {
					// If getBGData throws, obj stays null and case 101 shows the load-failed
					// toast.
					msg1.obj = getBGData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendMessage(msg1);
			}
		}).start();

	}

	/**
	 * 获得血糖数据
	 */
	private JSONObject getBGData() throws Exception {
		HashMap<String, String > params = new HashMap<String, String>();
		String urlstring = "action";
		params.put(urlstring, "getbgdaydata");
		urlstring = "userid";
		params.put(urlstring, app.getLoginUid() + "");
		urlstring = "foruserid";
		params.put(urlstring,
				IndexActivity.currentMember.get("key_userid"));
		// The key is Util.MD5Lower16 of a fixed address joined with the action, login id and
		// member id. That address differs from the one requested below.
		urlstring = Util
				.MD5Lower16("http://service.health.example/action/json_201411/apppush.jsp"
						+ params.get("action")
						+ params.get("userid")
						+ IndexActivity.currentMember.get("key_userid"));
		JSONObject result = app.getJSONObject(urlstring,
				"http://service.health.example/action/json_201411/bloodglucose.jsp",
				true, params);
		return result;
	}

	private void loadxtData(final boolean isRefresh) {
		new Thread(new Runnable() {
			public void run() {
				// mHandler has no case 4, but the message still ends the pull refresh and updates
				// the label.
				Message msgbp = mHandler.obtainMessage(4);
				mHandler.sendMessage(msgbp);
				Message msg = handler.obtainMessage(131089);
				String key = "addbgdata"
						+ IndexActivity.currentMember.get("key_userid");
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "addbgdata");
						put("userid", app.getLoginUid());
						put("foruserid", IndexActivity.currentMember
								.get("key_userid"));
						put("bg_measuretime", "");
						put("timetype", 1);
						// The raw tenths are sent as mmol/L: 55 is sent as 5.5, with an empty
						// measure time and timetype 1.
						put("bloodglucosevalue", value * 0.1);
					}
				};
				try {
					msg.obj = app
							.getJSONObject(
									key,
									"http://service.health.example/action/json_201411/bloodglucose.jsp",
									isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
}
