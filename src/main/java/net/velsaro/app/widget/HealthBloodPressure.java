/*
 * Shows a family member's latest blood pressure and takes new readings from a Bluetooth LE cuff.
 * Readings are fetched on a background thread, stored in myxueya and drawn through mmhandler. A
 * button starts a ten-second LE scan, and the first device whose name matches mstrRedName is
 * connected through BLEBloodPressure. Bytes arrive by broadcast, are framed and checked in
 * transform, and are handed to mHandler to update the views. A completed measurement is uploaded
 * through loadbpData, whose reply is handled by handler. init must run before the click listeners
 * fire, because they use bleClient and mHandler, which init creates.
 */
package net.velsaro.app.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.BLEBloodPressure;
import net.tortavia.app.ScanBleActivity;
import net.tortavia.app.ui.BloodPressureHistory;
import net.tortavia.app.ui.BloodPressureRecord;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.PhoneCareService;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.Util;
import net.velsaro.app.bean.JSONString;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HealthBloodPressure extends Activity implements OnClickListener {
	private Context context;

	private JSONObject dataObject;
	private TextView tvTime, tvSbp, tvDbp, tvHr, tvStatus;
	private DrawChart drawChart;
	/**
	 * Arc colours for server colour codes 1 to 4, looked up after the code is shifted to a
	 * zero-based index and clamped to 0..3.
	 */
	private int colors[] = new int[] { R.color.base_light_30,
			R.color.base_yellow, R.color.gold, R.color.red };
	private AppContext app;

	public void back(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_family_bp);
		app = (AppContext) getApplication();
		// The pull-to-refresh view and its inflated content must exist before the views below are
		// looked up, because the value fields live inside the inflated layout.
		intiPullRefreshScrollView();
		// init creates mHandler, bleClient, the sound pool and the broadcast receiver, which the
		// click listeners below rely on.
		this.init();
		// IndexActivity.currentMember supplies the selected family member; a missing name or
		// picture leaves the layout defaults in place.
		String headImage = IndexActivity.currentMember.get("key_headpic");
		String nameString = IndexActivity.currentMember.get("key_name");
		if (nameString != null) {
			((TextView) findViewById(R.id.tvMyname)).setText(nameString);
		}
		if (headImage != null) {
			ImageView imageViewxx = ((ImageView) findViewById(R.id.iv_headpic));
			BitmapManager bitmapManager = new BitmapManager(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.loading_image_def));

			bitmapManager.loadBitmap(headImage, imageViewxx);
		}

		btnBluebooth = (ImageView) this.findViewById(R.id.moment_img_post);
		btnBluebooth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any existing connection is closed before the device picker opens;
				// onActivityResult with request 4 reconnects to whatever address the picker
				// stored.
				bleClient.Close();

				Intent intent = new Intent();
				intent.setClass(HealthBloodPressure.this,
						ScanBleActivity.class);
				intent.putExtra("redname", mstrRedName);
				startActivityForResult(intent, 4);

			}
		});
		tvBLEState = ((TextView) this.findViewById(R.id.tvTestTime));
		btnTest = ((Button) this.findViewById(R.id.btnTest));
		btnTest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 0 starts connecting and scanning. State 2 clears the last reading and
				// sends message 3, which resets the status text. State 1, while a scan is running,
				// does nothing.
				if (mnBLEState == 0) {
					mnBLEState = 1;
					scanStateChanged();
					scanLeDevice(true);
				} else if (mnBLEState == 2) {
					m_nsbp = 0;
					m_ndbp = 0;
					m_nHeartRate = 0;
					m_nArrhythmia = 0;

					Message msg = mHandler.obtainMessage(131109);
					// The message is obtained with one code, but what is overwritten to 3, so
					// mHandler takes its status-reset branch.
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			}
		});

		// 自定义属性布局，初始化数据
		tvTime = (TextView) findViewById(R.id.family_tv_bp_time);
		tvSbp = (TextView) findViewById(R.id.family_tv_bp_sbp_xx);
		tvDbp = (TextView) findViewById(R.id.family_tv_bp_dbp);
		tvHr = (TextView) findViewById(R.id.family_tv_bp_hr);
		tvStatus = (TextView) findViewById(R.id.family_tv_bp_status);
		drawChart = (DrawChart) findViewById(R.id.family_bp_drawchart);
		Resources res = getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		drawChart.setProgressColor(res.getColor(R.color.transparent));
		// This block runs only when dataObject already holds a response whose code is 0; otherwise
		// the views keep their layout values until loadData returns.
		if (dataObject != null && dataObject.optInt("code", -1) == 0) {
			// A colour of 1 gives index 0; 0 or below clamps to 0, and 7 gives 6, which clamps to
			// 3.
			int index = dataObject.optInt("color", 1) - 1;
			index = index < 0 ? 0 : index;
			index = index > 3 ? 3 : index;
			tvSbp.setText(dataObject.optString("bp_sbp"));
			tvDbp.setText(dataObject.optString("bp_dbp"));
			tvHr.setText(dataObject.optString("bp_pulse"));
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "正常"));
			drawChart.setProgressColor(res.getColor(colors[index]));
			drawChart.setPos(359);
			drawChart.Animation(800);
		}
		// Action 2 makes loadData bypass any cached result and report back through mmhandler.
		loadData(2, mmhandler);
	}

	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	LinearLayout linearLayout;

	private void intiPullRefreshScrollView() {
		mPullRefreshScrollView = (PullToRefreshScrollView) this
				.findViewById(R.id.my_famil_PullToRefreshScrollView);
		mPullRefreshScrollView.setPullRefreshEnabled(true);
		LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		linearLayout = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.my_family_bp_cout, null);
		mScrollView.addView(linearLayout);

		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {

				// A pull-down repeats the initial fetch; a pull-up is accepted but does nothing.
				loadData(2, mmhandler);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {

			}

		});

	}

	private String mstrSelBLEAddress = "";
	private BluetoothAdapter mBluetoothAdapter;
	private String mstrSelBLEName = "";
	Handler mHandler;
	BLEBloodPressure bleClient = null;
	private ImageView btnBluebooth;
	private TextView tvBLEState;
	private Button btnTest;
	/**
	 * Advertised device name matched exactly during scanning. With spaces removed, it also forms
	 * the SharedPreferences keys for the remembered device.
	 */
	private String mstrRedName = "SZLSD SPPLE Module";
	/**
	 * Connection state: 0 not connected, 1 connecting, 2 connected, shown by scanStateChanged.
	 */
	private int mnBLEState = 0;
	/**
	 * Scan duration in milliseconds before the delayed runnable stops scanning.
	 */
	private static final long SCAN_PERIOD = 10000;
	private SoundPool pool;
	private int sourceid;
	/**
	 * Scan state: 1 while scanning, 2 once stopped, and 0 after a disconnect or timeout.
	 */
	int mnScanState = 0;
	private int m_nsbp = 0;
	private int m_ndbp = 0;
	private int m_nHeartRate = 0;
	private int m_nArrhythmia;
	private int m_nCurPressure = 0;
	/**
	 * Set by the scan callback when the named device is seen, so that only one connect is issued
	 * per scan.
	 */
	boolean mbFound = false;

	/**
	 * 更新页面的数据
	 */
	private void UpViews() {
		// The values are strings from the last getbpdaydata reply; a field never filled prints as
		// "null".
		tvSbp.setText(myxueya.ssy + "");
		tvDbp.setText(myxueya.szy + "");
		tvHr.setText(myxueya.xl + "");

		tvStatus.setText(myxueya.zhuanagtaiString);
		tvTime.setText(myxueya.timeString);

	}

	/**
	 * Receives loadData results: it ends both refresh animations, stamps the time, shows a toast
	 * for -1, and redraws the views for 100.
	 */
	public Handler mmhandler = new Handler() {

		public void handleMessage(Message msg) {
			final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"MM-dd HH:mm");
			mPullRefreshScrollView.onPullDownRefreshComplete();
			mPullRefreshScrollView.onPullUpRefreshComplete();
			mPullRefreshScrollView
					.setLastUpdatedLabel(mSimpleDateFormat.format(new Date()));
			switch (msg.what) {

			case -1:
				Util.toastS(HealthBloodPressure.this, R.string.load_failed);
				break;
			case 100:

				UpViews();

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives the reply to the addbpdata upload sent by loadbpData.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 131088:
				if (msg.obj != null) {
					System.out.println("fuwuJson>>>>" + fuwuJson);
					fuwuJson = (JSONObject) msg.obj;
				
					if (fuwuJson.optBoolean("type", false)) {
						long timeCurrent = new Date().getTime();

						// The server's refresh_time is in seconds. When it is missing, the current
						// time is used, so the difference is 0 and no upload is repeated.
						refreshTime = fuwuJson.optLong("refresh_time",
								timeCurrent / 1000);
						// 43200 seconds is twelve hours. For example, a current time of 1,000,000
						// and a refresh_time of 950,000 differ by 50,000, which is more than
						// 43,200, so the data is uploaded again when the network is up.
						if (timeCurrent / 1000 - refreshTime > 43200) {
							if (app.isNetworkConnected()) // 当前网络正常
							{
								loadbpData(true);
							}
						}
					} else {
						Util.toastS(
								HealthBloodPressure.this,
								fuwuJson.optString("msg",
										getString(R.string.unknow_error)));
					}
				} else {
					Util.toastS(HealthBloodPressure.this, R.string.load_failed);
				}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	public static JSONObject fuwuJson;
	private long refreshTime;

	/**
	 * Holds the latest reading parsed by loadData; each field is filled only when the reply
	 * contains a jsonarray entry.
	 */
	public class MyXueya {
		public String ssy;
		public String szy;
		public String xl;
		public String zhuanagtaiString;
		public String timeString;
		public String refresh_time;
		public String msg;
	}

	public MyXueya myxueya = new MyXueya();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in init; this relies on init having run in onCreate.
		this.unregisterReceiver(mGattUpdateReceiver);
		this.bleClient.Close();
		pool.release();
	}

	private void init() {
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sourceid = pool.load(this, R.raw.connected, 0);
		// Restores the last device chosen in the picker, under keys such as
		// "SZLSDSPPLEModule_history_BthAddress".
		SharedPreferences setting = getSharedPreferences("BLE_Device", MODE_PRIVATE);
		mstrSelBLEName = setting.getString(removeAllSpace(mstrRedName) + "_history_BthName", "");
		mstrSelBLEAddress = setting.getString(removeAllSpace(mstrRedName)
				+ "_history_BthAddress", "");
		IntentFilter intent = new IntentFilter();
		intent.addAction("BLEBP_ACTION_RECVDATA");
		intent.addAction("BLEBP_ACTION_WRITEOK");
		intent.addAction("BLEBP_ACTION_CONNECTED");
		intent.addAction("BLEBP_ACTION_DISCONNECTED");
		intent.addAction("BLEBP_ACTION_CONNECTTIMEOUT");

		this.registerReceiver(mGattUpdateReceiver, intent);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Runs on the main thread, so the parser and worker threads post here to touch views.
		// Message 1 shows live cuff pressure, 2 shows the final reading and uploads it, 3 clears
		// the status, and 4 redraws the stored values.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// During a measurement, the status view briefly shows the live cuff pressure
					// carried in arg1.
					HealthBloodPressure.this.tvStatus.setText(String.format(
							"%d", msg.arg1));

					break;
				case 2:
					HealthBloodPressure.this.tvSbp.setText(m_nsbp + "");
					HealthBloodPressure.this.tvDbp.setText(m_ndbp + "");
					HealthBloodPressure.this.tvHr.setText(m_nHeartRate + "");
					// 同步家人血压
					loadbpData(true);
					break;
				case 3:
					HealthBloodPressure.this.tvStatus.setText("--");
					break;
				case 4:
					HealthBloodPressure.this.tvSbp.setText(m_nsbp + "");
					HealthBloodPressure.this.tvDbp.setText(m_ndbp + "");
					HealthBloodPressure.this.tvHr.setText(m_nHeartRate + "");

					break;
				}
			}
		};
		bleClient = new BLEBloodPressure(this);
	}

	private void loadbpData(final boolean isRefresh) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Posted first, so the views show the values being uploaded before the network
				// call finishes.
				Message msgbp = mHandler.obtainMessage(4);
				mHandler.sendMessage(msgbp);
				final Message msg = handler.obtainMessage(131088);
				// The cache key is built per family member, and the upload sends the stored cuff
				// address as deve_id.
				String key = "addbpdata"
						+ IndexActivity.currentMember.get("key_userid");
				HashMap<String, Object> map2 = new HashMap<String, Object>() {
					{
						put("action", "addbpdata");
						put("userid", app.getLoginUid());
						put("foruserid", IndexActivity.currentMember
								.get("key_userid"));
						put("bp_measuretime", "");
						put("bp_sbp", m_nsbp);
						put("bp_dbp", m_ndbp);
						put("bp_mp", 0);
						put("deve_id", mstrSelBLEAddress);
						put("bp_pulse", m_nHeartRate);

					}
				};

				try {
					JSONObject obj = app
							.getJSONObject(
									key,
									"http://health.example/action/json_201411/bloodpressure.jsp",
									isRefresh, map2);
					msg.obj = obj;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// On failure msg.obj stays null, and handler then shows the load-failed toast.
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Applies a server reply to the views. Any reply without code 0, including null, resets every
	 * value to "--" and empties the arc.
	 */
	public void changeData(JSONObject data) {
		dataObject = data;
		Resources res = getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		if (dataObject != null && dataObject.optInt("code", -1) == 0) {
			int index = dataObject.optInt("color", 1) - 1;
			index = index < 0 ? 0 : index;
			index = index > 3 ? 3 : index;
			tvSbp.setText(dataObject.optString("bp_sbp"));
			tvDbp.setText(dataObject.optString("bp_dbp"));
			tvHr.setText(dataObject.optString("bp_pulse"));
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "正常"));
			drawChart.setProgressColor(res.getColor(colors[index]));
			drawChart.setPos(359);
			drawChart.Animation(800);
		} else {
			tvSbp.setText("--");
			tvDbp.setText("--");
			tvHr.setText("--");
			tvTime.setText("--");
			tvStatus.setText("--");
			drawChart.setPos(0);
		}
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mnScanState = 2;
					if (!mbFound && mnBLEState == 1) {
						mnBLEState = 0;
					}
					scanStateChanged();
				}
			}, SCAN_PERIOD);

			mnScanState = 1;
			mbFound = false;
			// Reset before starting, so that each scan may connect once.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mnScanState = 2;
			scanStateChanged();
		}
	}

	private void scanStateChanged() {
		if (mnBLEState == 0) {

			tvBLEState.setText("未连接设备");
		} else if (mnBLEState == 1) {

			tvBLEState.setText("正在连接设备");
		} else if (mnBLEState == 2) {

			tvBLEState.setText("已连接设备");
		}
	}

	private LeScanCallback mLeScanCallback = new LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			String strName = device.getName();

			// The first advertisement whose name equals mstrRedName wins; later callbacks in the
			// same scan are ignored through mbFound.
			if (mbFound == false && mstrRedName.equals(strName)) {
				Log.i("", strName + "|" + device.getAddress());
				mbFound = true;
				bleClient.Connect(device.getAddress());
				return;
			}
		}
	};

	/**
	 * mBuffer gathers broadcast bytes until a full packet can be parsed; mTempBuffer is scratch
	 * space for shifting the remainder down.
	 */
	private byte[] mBuffer = new byte[256];
	private byte[] mTempBuffer = new byte[256];
	private int mnBufferSize = 0;
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BLEBP_ACTION_CONNECTED".equals(action)) {
				mnBLEState = 2;
				scanStateChanged();
				// Plays the sound loaded in init once a connection is reported.
				pool.play(sourceid, 1, 1, 0, 0, 1);

			} else if ("BLEBP_ACTION_CONNECTTIMEOUT".equals(action)) {
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();
			} else if ("BLEBP_ACTION_DISCONNECTED".equals(action)) {
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();
			} else if ("BLEBP_ACTION_RECVDATA".equals(action)) {

				int length = intent.getIntExtra("length", 0);
				byte[] buffer = intent.getByteArrayExtra("buffer");
				// Chunks that do not fit in the free space of the 256-byte buffer are dropped
				// whole.
				if (buffer == null || length < 0 || length > buffer.length
						|| length > mBuffer.length - mnBufferSize) {
					return;
				}

				System.arraycopy(buffer, 0, mBuffer, mnBufferSize, length);
				mnBufferSize += length;

				// Six bytes is the smallest size transform inspects. The loop keeps parsing while
				// at least that much remains and stops when transform needs more data.
				while (mnBufferSize >= 6) {
					Log.i("dddd", "0000:" + 0);

					int nPakSize = transform(mBuffer, mnBufferSize);
					if (nPakSize == 0) {
						// incomplete packet, wait for more data
						break;
					}
					if (nPakSize > 0) {
						// Leftover bytes after the packet are moved to the front through the
						// temporary copy. For example, 12 bytes holding a 9-byte packet leave 3
						// bytes at offset 0.
						if (mnBufferSize > nPakSize) {
							System.arraycopy(mBuffer, 0, mTempBuffer, 0,
									mnBufferSize);
							System.arraycopy(mTempBuffer, nPakSize,
									mBuffer, 0, mnBufferSize - nPakSize);

							Log.i("", "===========================");
							for (int i = 0; i < mnBufferSize - nPakSize; i++) {
								Log.i("",
										String.format("[%d]%x", i, mBuffer[i]));

							}
							Log.i("", "===========================>");
						}
					}

					// When transform rejects the data it returns the whole buffer size, so the
					// count falls to 0 and everything is discarded.
					mnBufferSize -= nPakSize;
					Log.i("", "mnBufferSize:" + mnBufferSize);
				}
				Log.i("dddd", "mnBufferSize:" + mnBufferSize);
			} else if ("BLEBP_ACTION_WRITEOK".equals(action)) {
			}
		}
	};

	/**
	 * Parses one packet at the start of the buffer. Returns 0 while more data
	 * is needed; otherwise the number of bytes to drop (the whole buffer when
	 * the data is not usable).
	 */
	private int transform(byte[] buffer, final int nBufferSize) {
		int nRet = nBufferSize;

		int nPakSize = 0;
		Log.i("", "transform 001");
		if (nBufferSize < 6) {
			return 0;
		}
		Log.i("", "transform 002");
		// Every packet starts with the bytes 0xD0 0xC2. Any other start throws away the whole
		// buffer rather than searching for the next header.
		if (buffer[0] != (byte) 0xD0 || buffer[1] != (byte) 0xC2) {
			return nRet;
		}
		Log.i("", "transform 003");
		// Byte 2 counts the bytes after the header and length, not including the checksum. For
		// example, a value of 5 means a 9-byte packet.
		nPakSize = Byte2Int(buffer[2]) + 4;
		// Guards against a length byte that would run past the 256-byte buffer.
		if (nPakSize > buffer.length) {
			return nRet;
		}

		if (nBufferSize < nPakSize) {
			return 0;
		}
		Log.i("", "transform 004");
		// 验证CRC8
		byte byCrc = CRC8(buffer, nPakSize - 1);
		if (byCrc != buffer[nPakSize - 1]) {
			return nRet;
		}
		Log.i("", "transform 005");
		// An 8-byte packet of type 0xCB carries live cuff pressure as a big-endian pair in bytes 4
		// and 5, plus a pulse in byte 6. For example, 0x00 0x96 gives 150.
		if (nPakSize == 8 && buffer[3] == (byte) 0xCB) {
			// 血压数据返回
			int nbp = Byte2Int(buffer[4]) * 256 + Byte2Int(buffer[5]);
			int nHeart = Byte2Int(buffer[6]);
			Log.i("", "nbp=" + nbp + "   nHeart=" + nHeart);

			Message msg = mHandler.obtainMessage(1);
			msg.arg1 = nbp;
			msg.arg2 = nHeart;
			mHandler.sendMessage(msg);
			nRet = nPakSize;

		} else if (nPakSize == 9 && buffer[3] == (byte) 0xCC) {
			// SBP, LBP, H
			m_nsbp = Byte2Int(buffer[4]);
			m_ndbp = Byte2Int(buffer[5]);
			m_nHeartRate = Byte2Int(buffer[6]);
			m_nArrhythmia = Byte2Int(buffer[7]);
			Message msg = mHandler.obtainMessage(2);
			mHandler.sendMessage(msg);
			nRet = nPakSize;
		}

		// A valid packet of any other type or size returns the whole buffer size, so the remaining
		// data is dropped as well.
		return nRet;
	}

	/**
	 * Reads a signed byte as 0..255; for example, (byte) 0xD0, which is -48, becomes 208.
	 */
	public int Byte2Int(byte n) {
		int result = n;
		if (result < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * Bitwise checksum over buffer[3..nCount-1]. For each byte, the running value is XORed in and
	 * then shifted right eight times, with XOR against 0x8C whenever the bit shifted out was 1.
	 */
	private byte CRC8(byte[] buffer, int nCount) {
		byte byCrc = 0;
		byte byTable;

		for (int i = 3; i < nCount; i++) {

			byCrc = (byte) (buffer[i] ^ byCrc);
			for (byte j = 0; j < 8; j++) {

				if ((byCrc & 0x01) != 0) {

					byTable = (byte) (((byCrc & 0xFF) >>> 1) ^ 0x8C);
					byCrc = byTable;

				} else {

					byTable = (byte) ((byCrc & 0xFF) >>> 1);
					byCrc = byTable;

				}

			}
		}
		return byCrc;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.family_ll_bp_report:// 家人健康报告
			// The report page is opened with the family member's user id in the query string.
			Intent inte = new Intent(this, PhoneCareService.class);
			inte.putExtra("http",
					"http://health.example/html/report/xueyaRport.html"
							+ "?userid="
							+ IndexActivity.currentMember.get("key_userid"));
			inte.putExtra("title", "血压健康贴士");
			this.startActivity(inte);
			break;
		case R.id.family_ll_bp_input:// 家人血压录入
			Intent intent4 = new Intent(this, BloodPressureRecord.class);

			// Request 5 reloads the daily data when the entry screen returns RESULT_OK.
			startActivityForResult(intent4, 5);
			break;
		case R.id.family_ll_bp_history:// 家人血压历史

			Intent intent2 = new Intent(this, BloodPressureHistory.class);
			this.startActivity(intent2);
			break;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Returning from the picker rereads the stored device. Any live link is closed, and a
		// connect is issued only when an address was stored.
		case 4:
			SharedPreferences setting = getSharedPreferences("BLE_Device", MODE_PRIVATE);
			mstrSelBLEName = setting.getString(
					removeAllSpace(mstrRedName) + "_history_BthName", "");
			mstrSelBLEAddress = setting.getString(
					removeAllSpace(mstrRedName) + "_history_BthAddress", "");

			if (bleClient.IsConnected()) {
				bleClient.Close();
				mnBLEState = 0;
			}
			if (mstrSelBLEAddress.length() > 0) {
				bleClient.Connect(mstrSelBLEAddress);
			}
			// The state is set to connecting even when no address was stored, so the test button
			// ignores taps until a broadcast resets it.
			mnBLEState = 1;
			break;
		case 5:
			if (resultCode == Activity.RESULT_OK) {
				loadData(2, mmhandler);
			}
			break;
		}

	}

	public void loadData(final int action, final Handler handler) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// what is reset to 0 at once, so the final message signals success with 0 or
				// failure with -1, and arg1 carries the action. The caller's action code only
				// selects refresh behaviour.
				final Message msg = handler.obtainMessage(action);
				msg.what = 0;

				boolean isRefresh = false;
				// Only action 2 forces a fresh request; other actions may be served from the cache
				// key.
				isRefresh = action == 2 ? true : false;
				String key = "getbpdaydata" + app.getLoginUid() + "_";
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getbpdaydata");
						put("userid", app.getLoginUid());
						put("foruserid", IndexActivity.currentMember
								.get("key_userid"));

					}
				};

				try {
					JSONString jss = app
							.getJSONArray(
									0,
									key,
									"http://health.example/action/json_201411/bloodpressure.jsp",
									isRefresh, map);
					JSONObject jsonObject = jss.getObject();
					System.out.println(jss + ">>>favoriteList");
					// Only replies whose type is the string "true" are applied. Other replies send
					// no 100 message, so the views stay unchanged.
					if (jsonObject.getString("type").equals("true")) {
						myxueya.msg = jsonObject.getString("msg");
						myxueya.refresh_time = jsonObject
								.getString("refresh_time");
						if (jsonObject.has("jsonarray")) {
							String baoxX = jsonObject.getString("jsonarray");
							JSONArray baoxianArray = new JSONArray(baoxX);
							JSONObject baoxianix = baoxianArray
									.optJSONObject(0);
							myxueya.ssy = baoxianix
									.getString("bp_sbp");
							myxueya.szy = baoxianix
									.getString("bp_dbp");
							myxueya.xl = baoxianix.getString("bp_pulse");
							myxueya.timeString = baoxianix
									.getString("bp_createtime");
							myxueya.zhuanagtaiString = baoxianix
									.getString("zhuangtai");

							// Posted separately to mmhandler, whatever handler the caller passed
							// in, so the views redraw alongside the final status message.
							Message msgbp = mmhandler.obtainMessage(100);
							mmhandler.sendMessage(msgbp);
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	public String removeAllSpace(String str) {

		// Only removes plain spaces; tabs and other whitespace stay.
		final String tmpstr = str.replace(" ", "");
		return tmpstr;

	}
}
