/*
 * Shows a summary read from a JSON argument (two numeric values, a time and a status) as text plus
 * an arc chart, and drives a Bluetooth LE scale through BLEVScaleClient. Connection events and
 * received bytes arrive as BLEVSCALE_ACTION_* broadcasts; mnBLEState tracks the connection, and
 * transform decodes measurement frames into the m_f* fields. UI updates are posted through
 * mHandler. An accelerometer shake, listened for only while resumed, either starts a connection or
 * clears the readings. init runs from onCreate and must precede onCreateView, while onDestroy
 * undoes the receiver, client and sound pool that init set up.
 */
package net.velsaro.app.widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.BLEVScaleClient;
import net.tortavia.app.ScanBleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared by the main-thread callbacks, the broadcast receiver, the sensor listener
 * and a timer task, which touches them only by posting to mHandler.
 */
public class FragmentTizhong extends Fragment {
	private static final String TAG = "FragmentTizhong";
	private ImageView btnBluebooth;

	/**
	 * The raw string is stored under "arguments" and parsed back into JSON in onCreate; a null or
	 * malformed string leaves dataObject null.
	 */
	public static FragmentTizhong newInstance(String arguments) {
		FragmentTizhong tizhong = new FragmentTizhong();
		Bundle b = new Bundle();
		b.putString("arguments", arguments);
		tizhong.setArguments(b);
		return tizhong;
	}

	private JSONObject dataObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Parse errors and a missing arguments bundle are both caught so that init still runs,
		// with dataObject left null.
		try {
			dataObject = new JSONObject(getArguments().getString("arguments"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The receiver is unregistered before the pool is released, so a late CONNECTED broadcast
		// cannot play a sound on a released pool.
		getActivity().unregisterReceiver(mGattUpdateReceiver);

		bleClient.Close();
		bleClient = null;
		pool.release();
	}

	private Context context;
	private TextView tvTime;
	private TextView tvTotal;
	private TextView tvEffective;
	private TextView tvStatus;
	private DrawChart drawChart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This context is kept for the click handler, changeData and the shake listener, which
		// build intents and read resources with it.
		context = inflater.getContext();
		View v = inflater.inflate(R.layout.my_family_tizhong, null);
		btnBluebooth = (ImageView) v.findViewById(R.id.moment_img_post);
		btnBluebooth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The current connection is closed before the picker opens; onActivityResult for
				// request 4 reads the saved address and connects again.
				bleClient.Close();

				Intent intent = new Intent();
				intent.setClass(context, ScanBleActivity.class);
				intent.putExtra("redname", mstrRedName);
				startActivityForResult(intent, 4);
			}
		});
		tvTime = (TextView) v.findViewById(R.id.family_sleep_tv_time);
		tvTotal = (TextView) v.findViewById(R.id.family_sleep_tv_total);
		tvEffective = (TextView) v.findViewById(R.id.family_sleep_tv_effective);
		tvStatus = (TextView) v.findViewById(R.id.family_sleep_tv_status);
		drawChart = (DrawChart) v.findViewById(R.id.family_sleep_drawchart);
		Resources res = context.getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		drawChart.setProgressColor(res.getColor(R.color.gold));
		tvBLEState = (TextView) v.findViewById(R.id.tvBLEState);
		// Only a code of 0 fills the views; otherwise they keep their layout defaults, whereas
		// changeData writes "--".
		if (null == dataObject || dataObject.optInt("code", -1) != 0) {
		} else {
			double sleepTotal = dataObject.optDouble("sleep_zong", 0);
			double sleepEffective = dataObject.optDouble("sleep_youxiao", 0);
			// Raising the total to at least the effective value keeps the ratio at or below 1, so
			// the arc never exceeds 360.
			if (sleepTotal < sleepEffective)
				sleepTotal = sleepEffective;
			tvTotal.setText(String.format("%1.1f", sleepTotal));
			tvEffective.setText(String.format("%1.1f", sleepEffective));
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "已达标"));
			// Example: total 8.0 and effective 6.0 give 6 / 8.001 * 360 ≈ 269.97, truncated to
			// 269; the 0.001 keeps both-zero input at 0 rather than dividing by zero.
			drawChart.setPos((int) (sleepEffective / (0.001 + sleepTotal) * 360));
			drawChart.Animation(800);
		}

		return v;
	}

	private SoundPool pool;
	private int sourceid;
	private TextView tvBLEState;

	private void init() {

		// sourceid is played when a CONNECTED broadcast arrives.
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sourceid = pool.load(getActivity(), R.raw.connected, 0);

		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);

		// Seeding the time makes the first shake spike compare against creation time rather than
		// 0.
		mnLastTime = System.currentTimeMillis();

		SharedPreferences settings = getActivity().getSharedPreferences(
				PREFS_NAME, android.content.Context.MODE_PRIVATE);

		// Keys carry the mstrRedName prefix, e.g. "VScale_history_BthAddress"; an empty address
		// makes a shake open the picker instead of connecting.
		mstrSelBLEName = settings.getString(mstrRedName + "_history_BthName",
				"");
		mstrSelBLEAddress = settings.getString(mstrRedName
				+ "_history_BthAddress", "");

		/**
		 * 注册广播
		 */
		final IntentFilter intent = new IntentFilter();

		intent.addAction("BLEVSCALE_ACTION_RECVDATA"); // 收到数据
		intent.addAction("BLEVSCALE_ACTION_WRITEOK"); // 写入成功
		intent.addAction("BLEVSCALE_ACTION_CONNECTED"); // 已连接
		intent.addAction("BLEVSCALE_ACTION_DISCONNECTED"); // 未连接
		intent.addAction("BLEVSCALE_ACTION_CONNECTTIMEOUT"); // 连接超时

		// Registered on the activity, so it outlives view recreation and is removed only in
		// onDestroy.
		getActivity().registerReceiver(mGattUpdateReceiver, intent);

		final BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Created in onCreate on the main thread, so handleMessage runs there: what 1 shows the
		// weight, 2 sends the parameter frame, 3 resets the status text.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Formats the m_fWeight field, not msg.arg1.
					tvStatus.setText(String.format("%1.1f", m_fWeight));
					break;
				case 2:
					if (bleClient != null)
						sendParam(0, 28, 165);
					break;
				case 3: {
					tvStatus.setText("--");
				}
					break;
				}
			}
		};

		// Created last; the scan callback, click handler, shake listener and onActivityResult all
		// call it.
		bleClient = new BLEVScaleClient(getActivity());

	}

	String PREFS_NAME = "BLE_Device";

	/**
	 * Starting a scan sets mnScanState to 1 and schedules a stop after SCAN_PERIOD (10 s), which
	 * sets it to 2 and refreshes the label.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mnScanState = 2;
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
	 * The same text is shown for states 0, 1 and 2; any other value leaves the label unchanged.
	 */
	private void scanStateChanged() {
		if (mnBLEState == 0)
			tvBLEState.setText("摇一摇开始测量");
		if (mnBLEState == 1)
			tvBLEState.setText("摇一摇开始测量");
		if (mnBLEState == 2)
			tvBLEState.setText("摇一摇开始测量");
	}

	private BluetoothAdapter mBluetoothAdapter;

	private static final long SCAN_PERIOD = 10000;
	Handler mHandler;
	int mnScanState = 0;
	BLEVScaleClient bleClient = null;
	boolean mbFound = false;
	/**
	 * Connects only to a device whose address equals the saved one; mbFound stops later
	 * advertisements of that device from calling Connect again.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String strName = device.getName();
			String strAddress = device.getAddress();

			if (!mbFound) {
				if (strAddress.equals(FragmentTizhong.this.mstrSelBLEAddress)) {
					Log.i("", strName + "|" + device.getAddress());
					mbFound = true;
					bleClient.Connect(strAddress);
				}
			}
		}

	};
	private float m_fWeight;
	private float m_fBMI;
	private float m_fFat;
	private float m_fWater;
	private float m_fMuscle;
	private float m_fVisceral;
	private float m_fBone;
	private float m_fCalorie;
	private int mnVibrationCount = 0;
	private long mnLastTime = 0;
	private SensorManager sensorManager;
	private static final int SENSOR_SHAKE = 10;

	/**
	 * Repeats the rendering of onCreateView but clears the views to "--" and the arc to 0 when
	 * there is no valid data; onCreateView must have run first.
	 */
	public void changeData(JSONObject object) {
		dataObject = object;
		Resources res = context.getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		drawChart.setProgressColor(res.getColor(R.color.gold));
		if (null == dataObject || dataObject.optInt("code", -1) != 0) {
			tvTotal.setText("--");
			tvEffective.setText("--");
			tvTime.setText("--");
			tvStatus.setText("--");
			drawChart.setPos(0);
		} else {
			double sleepTotal = dataObject.optDouble("sleep_zong", 0);
			double sleepEffective = dataObject.optDouble("sleep_youxiao", 0);
			if (sleepTotal < sleepEffective)
				sleepTotal = sleepEffective;
			tvTotal.setText(String.format("%1.1f", sleepTotal));
			tvEffective.setText(String.format("%1.1f", sleepEffective));
			tvTime.setText(dataObject.optString("time"));
			tvStatus.setText(dataObject.optString("status", "已达标"));
			drawChart.setPos((int) (sleepEffective / (0.001 + sleepTotal) * 360));
			drawChart.Animation(800);
		}
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
			int medumValue = 19;// 摇晃判定阈值
			if (Math.abs(x) > medumValue || Math.abs(y) > medumValue
					|| Math.abs(z) > medumValue) {
				if (System.currentTimeMillis() - mnLastTime < 250) {
					mnVibrationCount++;
					if (mnVibrationCount > 5) {
						Vibrator vibrator = (Vibrator) getActivity()
								.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(200);

						// In state 0 the picker opens if no address is saved, and otherwise the
						// saved address is connected; state 1 only vibrates.
						if (mnBLEState == 0) {
							if (mstrSelBLEAddress.isEmpty()) {
								Intent intent = new Intent();
								intent.setClass(context, ScanBleActivity.class);
								intent.putExtra("redname", mstrRedName);
								startActivityForResult(intent, 4);
							} else
								bleClient.Connect(mstrSelBLEAddress);

							// The counter is reset only on this branch; in state 2 it keeps
							// growing, so each further quick spike clears again.
							mnVibrationCount = 0;
						} else if (mnBLEState == 2) {

							// When connected, a shake zeroes the readings and message 3 shows
							// "--".
							m_fWeight = 0;
							m_fFat = 0;
							m_fWater = 0;
							m_fBone = 0;
							m_fMuscle = 0;
							m_fVisceral = 0;
							m_fCalorie = 0;
							m_fBMI = 0;

							Message msg = mHandler.obtainMessage(0x20025);
							msg.what = 3;
							mHandler.sendMessage(msg);
						}
					}
					Log.i("", "mnVibrationCount" + mnVibrationCount);
				} else
					mnVibrationCount = 1;
				// Updated only on spikes, so the 250 ms window measures the time between spikes.
				mnLastTime = System.currentTimeMillis();
			}
		}
	};

	private int mnBLEState = 0; // 0,未连接，1，连接中，2已连接

	private String mstrSelBLEAddress = "";
	private String mstrSelBLEName = "";
	private String mstrRedName = "VScale";

	@Override
	public void onResume() {
		super.onResume();

		if (sensorManager != null) {

			// sensorManager is null until init; pairing this with onPause keeps the listener
			// registered only while resumed.
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	private boolean transform(byte[] in, int length) {
		// Buffers with bytes 0–3 and 6–9 all zero are treated as a request (bytes 4–5 are not
		// checked): a daemon Timer posts what 2 after 1 s, so the frame is sent from the main
		// thread. Measurement frames need at least 19 bytes.
		if (in == null || in.length < 10)
			return false;
		if (in[0] == 0 && in[1] == 0 && in[2] == 0 && in[3] == 0 && in[6] == 0
				&& in[7] == 0 && in[8] == 0 && in[9] == 0) {
			TimerTask task = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 2;
					mHandler.sendMessage(message);
				}
			};
			Timer timer = new Timer(true);
			timer.schedule(task, 1000);
			return true;
		}

		if (in.length < 19)
			return false;

		// Each pair is an unsigned big-endian 16-bit value scaled by 0.1: in[4]=0x02, in[5]=0x58
		// gives 2*256+88 = 600, i.e. 60.0. Visceral is one byte, and calorie is two bytes without
		// scaling.
		m_fWeight = (Byte2Int(in[4]) * 256 + Byte2Int(in[5])) * 0.1f;
		m_fFat = (Byte2Int(in[6]) * 256 + Byte2Int(in[7])) * 0.1f;
		m_fWater = (Byte2Int(in[8]) * 256 + Byte2Int(in[9])) * 0.1f;
		m_fBone = (Byte2Int(in[10]) * 256 + Byte2Int(in[11])) * 0.1f;
		m_fMuscle = (Byte2Int(in[12]) * 256 + Byte2Int(in[13])) * 0.1f;
		m_fVisceral = Byte2Int(in[14]) * 1.0f;
		m_fCalorie = Byte2Int(in[15]) * 256 + Byte2Int(in[16]);
		m_fBMI = (Byte2Int(in[17]) * 256 + Byte2Int(in[18])) * 0.1f;

		Log.i("transform", "m_fWeight:" + m_fWeight);
		Log.i("transform", "m_fFat:" + m_fFat);
		Log.i("transform", "m_fWater:" + m_fWater);
		Log.i("transform", "m_fBone:" + m_fBone);
		Log.i("transform", "m_fMuscle:" + m_fMuscle);
		Log.i("transform", "m_fVisceral:" + m_fVisceral);
		Log.i("transform", "m_fCalorie:" + m_fCalorie);
		Log.i("transform", "m_fBMI:" + m_fBMI);

		Message msg = mHandler.obtainMessage(0x20025);
		msg.what = 1;
		// arg1 carries the unscaled weight, 600 in the example above.
		msg.arg1 = Byte2Int(in[4]) * 256 + Byte2Int(in[5]);
		mHandler.sendMessage(msg);

		return true;
	}

	/**
	 * Maps a signed byte to 0–255, e.g. (byte)0xA0 = -96 becomes 160.
	 */
	public int Byte2Int(byte b) {
		int i = b;
		if (i < 0)
			i += 256;
		return i;
	}

	private void sendParam(int nGender, int nAge, int nHeight) {
		// Bytes that are not set explicitly stay zero.
		byte[] bt = new byte[20];
		bt[0] = 0x10;
		bt[2] = 0x01;
		bt[3] = 0x22;
		bt[4] = (byte) 0xa0;

		bleClient.Send2(bt);
	}

	/**
	 * Each action is tested on its own. CONNECTED sets state 2 and plays the sound; TIMEOUT and
	 * DISCONNECTED reset both states to 0; RECVDATA hands the "buffer" extra to transform.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i("", "mGattUpdateReceiver + " + action + ">");
			if ("BLEVSCALE_ACTION_CONNECTED".equals(action)) {
				mnBLEState = 2;
				scanStateChanged();

				pool.play(sourceid, 1, 1, 0, 0, 1);
			}

			if ("BLEVSCALE_ACTION_CONNECTTIMEOUT".equals(action)) {
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();

			}

			if ("BLEVSCALE_ACTION_DISCONNECTED".equals(action)) {
				mnBLEState = 0;
				mnScanState = 0;
				scanStateChanged();

			}

			if ("BLEVSCALE_ACTION_RECVDATA".equals(action)) {
				int length = intent.getIntExtra("length", 0);
				// A missing extra yields null, which transform rejects.
				byte[] buffer = intent.getByteArrayExtra("buffer");
				Log.i("",
						"<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< transform 01 _"
								+ length);
				transform(buffer, length);
			}

			if ("BLEVSCALE_ACTION_WRITEOK".equals(action)) {

			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 4 comes from the click handler or a shake. The saved address is re-read whatever
		// the resultCode; if it is non-empty, any open connection is closed and Connect is called,
		// and state stays 1 until a CONNECTED broadcast sets 2.
		switch (requestCode) {
		case 4: {
			SharedPreferences settings = getActivity().getSharedPreferences(
					PREFS_NAME, android.content.Context.MODE_PRIVATE);

			mstrSelBLEName = settings.getString(mstrRedName
					+ "_history_BthName", "");
			mstrSelBLEAddress = settings.getString(mstrRedName
					+ "_history_BthAddress", "");

			if (mstrSelBLEAddress.length() > 0) {
				if (bleClient.IsConnected()) {
					bleClient.Close();
					mnBLEState = 0;
				}

				bleClient.Connect(mstrSelBLEAddress);
				mnBLEState = 1;
			}

		}
			break;
		}
	}

}
