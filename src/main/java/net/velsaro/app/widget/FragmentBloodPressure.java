/*
 * Shows one blood pressure reading, taken from a JSON string passed as an argument, and can also
 * take live readings from a Bluetooth LE monitor. onCreate parses the argument and calls init,
 * which registers a broadcast receiver and builds the sound pool, the main-thread Handler and the
 * BLE client. Once the view exists, the button starts a scan, and the scan callback connects to
 * the first device with the matching name. The receiver tracks the connection state and gathers
 * received bytes into mBuffer, which transform splits into frames. transform posts Handler
 * messages that update the text views; onDestroy releases what init set up.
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

import jk.himoli.com.cn.R;

import net.tortavia.app.BLEBloodPressure;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBloodPressure extends Fragment {
    private JSONObject dataObject;
    private DrawChart drawChart;
    private TextView tvTime, tvSbp, tvDbp, tvHr, tvStatus;
    /**
     * Indexed by the record's "color" value minus one, clamped to 0..3.
     */
    private int[] colors = {R.color.base_light_30, R.color.base_yellow, R.color.gold, R.color.red};
    private Context context = null;

    // BLE
    private TextView tvBLEState;
    private Button btnTest;
    /**
     * Connection state: 0 is idle or disconnected, 1 is scanning or connecting, and 2 is
     * connected. scanStateChanged shows it as text, and the button click branches on it.
     */
    private int mnBLEState = 0;
    private BluetoothAdapter mBluetoothAdapter;
    int mnScanState = 0;
    Handler mHandler;
    /**
     * Milliseconds a scan runs before scanLeDevice's delayed task stops it.
     */
    private static final long SCAN_PERIOD = 10000;
    BLEBloodPressure bleClient = null;
    /**
     * Set on the first matching advertisement so that repeated scan results do not call Connect
     * again. Reset when the connection times out or drops.
     */
    boolean mbFound = false;
    private int m_nsbp = 0, m_ndbp = 0, m_nHeartRate = 0, m_nCurPressure = 0, m_nArrhythmia;
    /**
     * Holds received bytes that are not yet parsed. The first mnBufferSize bytes are valid, and a
     * frame always starts at index 0.
     */
    private byte[] mBuffer = new byte[256];
    /**
     * Scratch copy used to shift the unparsed tail of mBuffer to the front.
     */
    private byte[] mTempBuffer = new byte[256];
    private int mnBufferSize = 0;
    //send sound to notice user connected to device
    private SoundPool pool;
    private int sourceid;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String strName = device.getName();
            // Scan results keep arriving while the scan runs, so the mbFound check lets only the
            // first device with this name start a connection.
            if (!mbFound && "SZLSD SPPLE Module".equals(strName))
            {
                Log.i("", strName + "|" + device.getAddress());
                mbFound = true;
                bleClient.Connect(device.getAddress());
            }
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("BLEBP_ACTION_CONNECTED".equals(action)) {
                mnBLEState = 2;
                scanStateChanged();
                // Plays the sound loaded in init to signal the connection.
                pool.play(sourceid, 1, 1, 0, 0, 1);

            } else if ("BLEBP_ACTION_CONNECTTIMEOUT".equals(action)) {
                mnBLEState = 0;
                mnScanState = 0;
                mbFound = false;
                scanStateChanged();
            } else if ("BLEBP_ACTION_DISCONNECTED".equals(action)) {
                mnBLEState = 0;
                mnScanState = 0;
                mbFound = false;
                scanStateChanged();
            } else if ("BLEBP_ACTION_RECVDATA".equals(action)) {
                int nLen = intent.getIntExtra("length", 0);
                byte[] bytesData = intent
                        .getByteArrayExtra("buffer");
                // Drops a chunk entirely if it is missing, its length is inconsistent, or it would
                // overflow the 256-byte mBuffer. Bytes already buffered are kept.
                if (bytesData != null && nLen >= 0 && nLen <= bytesData.length
                        && nLen <= 256 - mnBufferSize) {
                    System.arraycopy(bytesData, 0, mBuffer, mnBufferSize, nLen);
                    mnBufferSize += nLen;
                    // Parses frames while at least six bytes, the shortest length transform
                    // checks, are buffered.
                    while (mnBufferSize >= 6) {
                        Log.i("dddd", "0000:0");
                        int len = transform(mBuffer, mnBufferSize);
                        if (len == 0) {
                            // incomplete frame, wait for more data
                            break;
                        }
                        // Removes the len bytes that were consumed or discarded. For example, with
                        // 10 bytes buffered and an 8-byte frame, the last 2 bytes move to index 0
                        // and mnBufferSize becomes 2. When len equals mnBufferSize, nothing needs
                        // moving.
                        if ((len > 0) && (mnBufferSize > len)) {
                            System.arraycopy(mBuffer, 0, mTempBuffer, 0,
                                    mnBufferSize);
                            System.arraycopy(mTempBuffer, len, mBuffer, 0,
                                    mnBufferSize - len);
                        }
                        mnBufferSize -= len;
                        Log.i("", "mnBufferSize:" + mnBufferSize);
                    }
                    Log.i("dddd", "mnBufferSize:" + mnBufferSize);
                }
            } else if ("BLEBP_ACTION_WRITEOK".equals(action)) {

            }
        }
    };

    /**
     * Stores the raw JSON string. onCreate parses it later.
     */
    public static FragmentBloodPressure newInstance(String dataString) {
        FragmentBloodPressure fbp = new FragmentBloodPressure();
        Bundle b = new Bundle();
        b.putString("arguments", dataString);
        fbp.setArguments(b);
        return fbp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing or malformed argument leaves dataObject null, so the views keep their
            // layout defaults.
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
        // Cancels the pending scan timeout so it cannot run after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        // Pairs with the registration in init. That registration uses the same activity.
        getActivity().unregisterReceiver(mGattUpdateReceiver);
        bleClient.Close();
        if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
        pool.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = inflater.getContext();
        View viewContent = inflater.inflate(R.layout.my_family_bp, null);
        tvBLEState = (TextView) viewContent.findViewById(R.id.tvTestTime);
        btnTest = (Button) viewContent.findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mnBLEState == 0) {
                    mnBLEState = 1;
                    scanStateChanged();
                    scanLeDevice(true);
                } else if (mnBLEState == 2) {
                    m_nsbp = 0;
                    m_ndbp = 0;
                    m_nHeartRate = 0;
                    m_nArrhythmia = 0;

                    Message msg = mHandler
                            .obtainMessage(131109);
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }
            }
        });

        tvTime = (TextView) viewContent.findViewById(R.id.family_tv_bp_time);
        tvSbp = (TextView) viewContent.findViewById(R.id.family_tv_bp_sbp);
        tvDbp = (TextView) viewContent.findViewById(R.id.family_tv_bp_dbp);
        tvHr = (TextView) viewContent.findViewById(R.id.family_tv_bp_hr);
        tvStatus = (TextView) viewContent.findViewById(R.id.family_tv_bp_status);
        drawChart = (DrawChart) viewContent.findViewById(R.id.family_bp_drawchart);
        Resources resources = context.getResources();
        drawChart.setBkgndArcColor(resources.getColor(R.color.light10));
        drawChart.setProgressColor(resources.getColor(R.color.transparent));
        // Only a record with code 0 is displayed. A "color" of 1 to 4 selects colors[0..3]: a
        // missing value becomes index 0, and 5 or more becomes index 3.
        if (dataObject != null && dataObject.optInt("code", -1) == 0) {
            int color = dataObject.optInt("color", 1) - 1;
            if (color < 0) {
                color = 0;
            }
            if (color > 3) {
                color = 3;
            }
            tvSbp.setText(dataObject.optString("bp_sbp"));
            tvDbp.setText(dataObject.optString("bp_dbp"));
            tvHr.setText(dataObject.optString("bp_pulse"));
            tvTime.setText(dataObject.optString("time"));
            tvStatus.setText(dataObject.optString("status", "正常"));
            drawChart.setProgressColor(resources.getColor(colors[color]));
            drawChart.setPos(359);
            drawChart.Animation(800);
        }
        return viewContent;
    }

    /**
     * Runs from onCreate, before any view exists. The Handler created here binds to the calling
     * thread's looper, so message handling runs on the UI thread.
     */
    private void init() {

        pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        sourceid = pool.load(getActivity(), R.raw.connected, 0);

        IntentFilter intent = new IntentFilter();
        intent.addAction("BLEBP_ACTION_RECVDATA");
        intent.addAction("BLEBP_ACTION_WRITEOK");
        intent.addAction("BLEBP_ACTION_CONNECTED");
        intent.addAction("BLEBP_ACTION_DISCONNECTED");
        intent.addAction("BLEBP_ACTION_CONNECTTIMEOUT");
        getActivity().registerReceiver(mGattUpdateReceiver, intent);

        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        // Shows the cuff pressure from a 0xCB frame. arg2, the heart value, is not
                        // displayed.
                        String str = String.format("%d", msg.arg1);
                        tvStatus.setText(str);
                    }
                    break;
                    // Shows the final reading that transform stored in the fields before posting
                    // this message.
                    case 2: {
                        tvSbp.setText(new StringBuilder().append(m_nsbp)
                                .toString());
                        tvDbp.setText(new StringBuilder().append(m_ndbp)
                                .toString());
                        tvHr.setText(new StringBuilder()
                                .append(m_nHeartRate).toString());

                    }
                    break;
                    case 3: {
                        tvStatus.setText("--");
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        bleClient = new BLEBloodPressure(getActivity());
    }

    /**
     * Relies on context, drawChart and the text views assigned in onCreateView, so it must not be
     * called before the view is created. Unlike onCreateView, a record without code 0 resets every
     * field to "--" and the chart to 0.
     */
    public void changeData(JSONObject newData) {
        dataObject=newData;
        Resources resources = context.getResources();
        drawChart.setBkgndArcColor(resources.getColor(R.color.light10));
        if (dataObject != null && dataObject.optInt("code", -1) == 0) {
            int color = dataObject.optInt("color", 1) - 1;
            if (color < 0) {
                color = 0;
            }
            if (color > 3) {
                color = 3;
            }
            tvSbp.setText(dataObject.optString("bp_sbp"));
            tvDbp.setText(dataObject.optString("bp_dbp"));
            tvHr.setText(dataObject.optString("bp_pulse"));
            tvTime.setText(dataObject.optString("time"));
            tvStatus.setText(dataObject.optString("status", "正常"));
            drawChart.setProgressColor(resources.getColor(colors[color]));
            drawChart.setPos(359);
            drawChart.Animation(800);
        }else{
            tvSbp.setText("--");
            tvDbp.setText("--");
            tvHr.setText("--");
            tvTime.setText("--");
            tvStatus.setText("--");
            drawChart.setPos(0);
        }
    }

    // ==========================================================
    //Class Function(private):
    private void scanLeDevice(final boolean enable) {
        // The delayed task stops the scan after SCAN_PERIOD. If nothing was found by then, it
        // returns the state to 0 so the button starts a new scan.
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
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

    // Returns the number of bytes to drop from the buffer, or 0 to wait for more data
    private int transform(byte[] buffer, int nLen) {
        Log.i("", "transform 001");
        if (nLen < 6) {
            return 0;
        }
        Log.i("", "transform 002");
        if (buffer[0] != (byte) 0xD0 || buffer[1] != (byte) 0xc2)   // 出错
        {
            return nLen;
        }
        Log.i("", "transform 003");
        // For example, L = 4 gives an 8-byte frame. L values of 253 to 255 exceed the 256-byte
        // buffer and are discarded.
        int nSize = Byte2Int(buffer[2]) + 4;
        if (nSize > buffer.length) {
            return nLen;
        }
        if (nLen < nSize)  // 数据不够
        {
            return 0;
        }
        Log.i("", "transform 004");
        byte cCRC8;
        // The CRC covers the type byte through the last payload byte, that is, indexes 3 to
        // nSize-2.
        cCRC8 = CRC8(buffer, (nSize - 1));
        if (cCRC8 != buffer[nSize - 1]) {
            return nLen;
        }
        Log.i("", "transform 005");

        // A 0xCB frame carries a big-endian 16-bit pressure and a heart value. For example, bytes
        // 0x01 0x2C give 1*256+44 = 300.
        if (nSize == 8 && buffer[3] == (byte) 0xCB)
        {
            int nbp = Byte2Int(buffer[4]) * 256 + Byte2Int(buffer[5]);
            int nHeart = Byte2Int(buffer[6]);
            Log.i("", "nbp=" + nbp + "   nHeart=" + nHeart);
            Message msg = mHandler.obtainMessage(1);
            msg.arg1 = nbp;
            msg.arg2 = nHeart;
            mHandler.sendMessage(msg);
            return nSize;
        } else if (nSize == 9 && buffer[3] == (byte) 0xCC) {
            m_nsbp = Byte2Int(buffer[4]);
            m_ndbp = Byte2Int(buffer[5]);
            m_nHeartRate = Byte2Int(buffer[6]);
            m_nArrhythmia = Byte2Int(buffer[7]);

            Message msg = mHandler.obtainMessage(2);
            mHandler.sendMessage(msg);
            return nSize;
        }
        return nLen;
    }

    /**
     * Converts a signed byte to 0..255. For example, -56 becomes -56+256 = 200.
     */
    public int Byte2Int(byte by) {
        final int mask = 0xff;
        int rlt;
        rlt = by;
        if (rlt < 0) {
            rlt += mask + 1;
        }
        return rlt;
    }

    /**
     * Computes a right-shifting CRC-8 with 0x8C as the XOR constant, starting from 0 at index 3
     * and stopping before nLenData.
     */
    private byte CRC8(byte[] data, int nLenData) {
        byte c_Crc8 = 0;
        for (int i = 3; i < nLenData; i++) {
            c_Crc8 ^= data[i];
            for (int j = 0; j < 8; j++) {
                if ((c_Crc8 & 0x01) != 0) {
                    // Masks to 0xff before the shift so a negative byte is not sign-extended. For
                    // example, 0x81 becomes 0x40 rather than a large int.
                    c_Crc8 = (byte) (((c_Crc8 & 0xff) >>> 1) ^ 0x8C);
                } else {
                    c_Crc8 = (byte) ((c_Crc8 & 0xff) >>> 1);
                }
            }
        }
        return c_Crc8;
    }
}
