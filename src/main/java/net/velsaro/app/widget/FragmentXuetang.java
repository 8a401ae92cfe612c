/*
 * Shows one blood glucose reading on a chart, then takes live readings from a Bluetooth LE glucose
 * meter. The reading comes from the JSON passed to newInstance and later to changeData. A button
 * click starts a scan, and the scan callback connects the first matching device through
 * BLEXuetang. That client reports back through broadcasts caught by mGattUpdateReceiver. Its raw
 * payloads go to transform, which posts a parsed state to mHandler. The handler updates the views,
 * and one second after connecting it also sends the sync command. mnBLEState is shared by the
 * click handler, the scan timeout and the receiver.
 */
package net.velsaro.app.widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.BLEXuetang;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentXuetang extends Fragment {
	private TextView tvDeviceStatus, tvTime, tvStatus, tvBLEState;
	private Button btnTest;
	private DrawChart drawChart;
	private JSONObject dataObject;
	private Context context;
	// 4个级别，偏低、正常、偏高、高
	private int[] colors = { R.color.base_light_30, R.color.base_yellow, R.color.gold, R.color.red };
	private SoundPool pool;
	private int sourceid; // 声音
	/**
	 * Stores the JSON text under the "arguments" key, which onCreate reads back and parses.
	 */
	public static FragmentXuetang newInstance(String str) {
		FragmentXuetang fbp = new FragmentXuetang();
		Bundle b = new Bundle();
		b.putString("arguments", str);
		fbp.setArguments(b);
		return fbp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A parse error or missing arguments is only logged and leaves dataObject null, so
		// onCreateView skips filling in a reading.
		try {
			dataObject = new JSONObject(getArguments().getString("arguments"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// init uses getActivity, so it must run once the fragment is attached, as it is in
		// onCreate.
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes what init set up: the receiver, the Bluetooth client, any running scan and the
		// sound pool.
		getActivity().unregisterReceiver(mGattUpdateReceiver);
		bleClient.Close();
		if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
		pool.release();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.context = inflater.getContext();
		View viewContent = inflater.inflate(R.layout.my_family_xt, null);
		tvBLEState = (TextView) viewContent.findViewById(R.id.tvTestTime);
		tvDeviceStatus = (TextView) viewContent.findViewById(R.id.family_tv_xt_devicestatus);
		btnTest = (Button) viewContent.findViewById(R.id.btnTest);
		btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Idle (0) starts a 10 s scan, connected (2) clears the shown value, and
				// connecting (1) ignores the click.
				if (mnBLEState == 0) {
					mnBLEState = 1;
					scanStateChanged();
					scanLeDevice(true);
				} else if (mnBLEState == 2) {
					// The message leaves with what set to 3, which the handler's reset case turns
					// into "--" in tvStatus.
					Message msg = mHandler.obtainMessage(131109);
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			}
		});
		tvTime = (TextView) viewContent.findViewById(R.id.family_tv_bp_time);
		tvStatus = (TextView) viewContent.findViewById(R.id.family_tv_bp_status);
		drawChart = (DrawChart) viewContent.findViewById(R.id.family_bp_drawchart);
		Resources resources = context.getResources();
		drawChart.setBkgndArcColor(resources.getColor(R.color.light10));
		drawChart.setProgressColor(resources.getColor(R.color.transparent));
		// Only data with code 0 fills the view. Otherwise the progress arc stays transparent from
		// the line above.
		if (dataObject != null && dataObject.optInt("code", -1) == 0) {
			// "color" is 1-based and clamped into the four-entry colors array. A missing value
			// gives 1-1 = index 0, a value of 0 also gives index 0, and 7 gives 6, which is cut to
			// 3.
			int color = dataObject.optInt("color", 1) - 1;
			if (color < 0)
				color = 0;
			if (color > 3)
				color = 3;
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "正常"));
			drawChart.setProgressColor(resources.getColor(colors[color]));
			drawChart.setPos(359);
			drawChart.Animation(800);
		}
		return viewContent;
	}

	private void init() {

		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sourceid = pool.load(getActivity(), R.raw.connected, 0);
		IntentFilter intent = new IntentFilter();
		intent.addAction("BLEXT_ACTION_RECVDATA");
		intent.addAction("BLEXT_ACTION_WRITEOK");
		intent.addAction("BLEXT_ACTION_CONNECTED");
		intent.addAction("BLEXT_ACTION_DISCONNECTED");
		intent.addAction("BLEXT_ACTION_CONNECTTIMEOUT");
		getActivity().registerReceiver(mGattUpdateReceiver, intent);
		// 获取蓝牙适配器
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// what 1 carries a parsed meter state from transform, what 2 is the delayed sync after
		// connecting, and what 3 clears the value.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.arg1 == 10) // 完成
					{
						// Completion (state 10) shows arg2, in tenths of mmol/L, as the reading.
						tvStatus.setText(String.format("%.1f", msg.arg2 * 0.1));
						tvDeviceStatus.setText((String) msg.obj);
					} else if (msg.arg1 > 0) {
						tvStatus.setText("--");
						tvDeviceStatus.setText((String) msg.obj);
					}
					break;
				case 2: // 延时指令
					bleSyn();
					break;
				case 3: // 重置
					tvStatus.setText("--");
					break;
				}
			}
		};
		bleClient = new BLEXuetang(getActivity());
	}

	/**
	 * Repeats onCreateView's filling logic, but clears time, status and chart when the data is
	 * missing or code isn't 0. It uses context and views set in onCreateView, so it must be called
	 * after that.
	 */
	public void changeData(JSONObject newData) {
		dataObject = newData;
		Resources resources = context.getResources();
		drawChart.setBkgndArcColor(resources.getColor(R.color.light10));

		if (dataObject != null && dataObject.optInt("code", -1) == 0) {
			int color = dataObject.optInt("color", 1) - 1;
			if (color < 0)
				color = 0;
			if (color > 3)
				color = 3;
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "正常"));
			drawChart.setProgressColor(resources.getColor(colors[color]));
			drawChart.setPos(359);
			drawChart.Animation(800);
		} else {
			tvTime.setText("--");
			tvStatus.setText("--");
			drawChart.setPos(0);
		}
	}

	/**
	 * Milliseconds before the posted stop in scanLeDevice ends a scan.
	 */
	private static final long SCAN_PERIOD = 10000;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * 0 is not connected, 1 is scanning or connecting, and 2 is connected. Each value maps to one
	 * label in scanStateChanged.
	 */
	private int mnBLEState = 0;
	BLEXuetang bleClient = null;
	boolean mbFound = false;
	int mnScanState = 0; // 0:空闲, 1：正在扫描；２：完成
	Handler mHandler;

	/**
	 * The stop is posted before the scan starts, so every scan ends after SCAN_PERIOD (10 s).
	 * If no meter was found by then, mnBLEState returns to idle.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mbFound = false;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mnScanState = 2;
					if (mbFound == false)
						mnBLEState = 0;
					scanStateChanged();
				}
			}, SCAN_PERIOD);
			mnScanState = 1;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mnScanState = 2;
			scanStateChanged();
		}
	}

	/**
	 * The label depends only on mnBLEState. mnScanState is not read here.
	 */
	private void scanStateChanged() {
		if (mnBLEState == 0)
			tvBLEState.setText("未连接设备");
		else if (mnBLEState == 1)
			tvBLEState.setText("正在连接设备");
		else if (mnBLEState == 2)
			tvBLEState.setText("已连接设备");
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			String strName = device.getName();
			// Only the first device named BF4030 in a scan triggers Connect. mbFound is cleared
			// when each scan starts.
			if (mbFound == false) {
				if ("BF4030".equals(strName)) {
					Log.i("", strName + "|" + device.getAddress());
					mbFound = true;
					bleClient.Connect(device.getAddress());
				}
			}
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i("", "mGattUpdateReceiver + " + action + ">");
			// On connect, the fragment marks itself connected, plays the sound loaded in init, and
			// schedules the sync command one second later.
			if ("BLEXT_ACTION_CONNECTED".equals(action)) {
				mnBLEState = 2;
				scanStateChanged();
				pool.play(sourceid, 1, 1, 0, 0, 1);
				// The daemon Timer runs on its own thread, so it only posts what 2 and lets the
				// handler call bleSyn on the thread that created it in init.
				TimerTask task = new TimerTask() {
					public void run() {
						Message message = new Message();
						message.what = 2;
						mHandler.sendMessage(message);
					}
				};
				Timer timer = new Timer(true);
				timer.schedule(task, 1000); // 延时1000毫秒
			} else if ("BLEXT_ACTION_CONNECTTIMEOUT".equals(action)) {
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();
			} else if ("BLEXT_ACTION_DISCONNECTED".equals(action)) {
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();
			} else if ("BLEXT_ACTION_RECVDATA".equals(action)) {
				// A missing "length" extra gives 0, which transform rejects because it needs at
				// least 6.
				int nLength = intent.getIntExtra("length", 0);
				byte[] buffer = intent.getByteArrayExtra("buffer");
				transform(buffer, nLength);
			} else if ("BLEXT_ACTION_WRITEOK".equals(action)) {
			}
		}
	};

	/**
	 * Takes a packet only if it has at least 6 bytes, fits within the buffer and starts with
	 * 'g','l'. Bytes 2 to 4 then select a state, and the first match wins.
	 */
	private boolean transform(byte[] buffer, int nLength) {
		if (buffer == null || nLength < 6 || nLength > buffer.length || buffer[0] != 'g' || buffer[1] != 'l')
			return false;
		int nState = 0;
		String strMessage = "";
		int nData = 0;

		if (buffer[2] == 'm' && buffer[3] == 'l' && buffer[4] == 'k') { // ready
			nState = 1;
			strMessage = "血糖仪已准备就绪";
		} else if (buffer[2] == 'i' && buffer[3] == 'a' && buffer[4] == 'p') { // paper
			nState = 2;
			strMessage = "试纸已插入";
		} else if (buffer[2] == 's' && buffer[3] == 'a' && buffer[4] == 'i') { // Sample
			nState = 3;
			strMessage = "请取血测量";
		} else if (buffer[2] == 'w' && buffer[3] == 's' && buffer[4] == 'b') { // WaitSampleBlood
			nState = 4;
			strMessage = "正在分析,请稍候...";
		} else if (buffer[2] == 's' && buffer[3] == 'l' && buffer[4] == 'p') { // Sleep
			nState = 5;
			strMessage = "血糖仪已进入休眠";
		} else if (buffer[2] == 'e' && buffer[3] == 's' && buffer[4] == 'b') {
			nState = 6;
			strMessage = "电极损坏或提前进样";
		} else if (buffer[2] == 'l' && buffer[3] == 'n' && buffer[4] == 'e') {
			nState = 7;
			strMessage = "电量不足";
		} else if (buffer[2] == 'e' && buffer[3] == 'r' && buffer[4] == 'r') {
			nState = 8;
			strMessage = "检测出错";
		} else if (buffer[2] == 'b' && buffer[3] == 'h' && buffer[4] == 'u') {
			nState = 9;
			strMessage = "测量值高出上限";
		} else if (buffer[2] == 'b' && buffer[3] == 'u' && buffer[4] == 'l') {
			nState = 11;
			strMessage = "测量值低于下限";
		} else if (buffer[2] == 'n') { // transform result
			nState = 10;
			strMessage = "检测成功";
			nData = Byte2Int(buffer[3]) * 256 + Byte2Int(buffer[4]);
		}
		// An unrecognised tag posts nothing and returns false.
		if (nState > 0) {
			Message msg = mHandler.obtainMessage(1);
			msg.obj = strMessage;
			msg.arg1 = nState;
			msg.arg2 = nData;
			mHandler.sendMessage(msg);
			return true;
		} else
			return false;
	}

	private void bleSyn() {
		// The five-byte command sent through BLEXuetang one second after each connect.
		byte[] byteost = { (byte) 'g', (byte) 'l', (byte) 'p', (byte) 'l', (byte) 'k' };
		bleClient.Send2(byteost);
	}
	
	/**
	 * Reads a byte as unsigned 0 to 255. For example, (byte)0xFF is -1 as a Java int and becomes
	 * -1+256 = 255.
	 */
	public int Byte2Int(byte b) {
		int x = b;
		if (x < 0)
			x = x + 256;
		return x;
	}
}
