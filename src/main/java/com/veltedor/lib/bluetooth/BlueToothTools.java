/*
 * Static helpers that bring up Bluetooth and scan for one stored device. When the adapter is off,
 * RebootBluetooth disables it, then one second later the runnable enables it, and three seconds
 * after that the handler starts an LE scan. Each scan result with an address is passed to
 * addDevice, which keeps it only if its address matches UserInfor.sMacAddress, and a
 * "RegisterBluetooth" broadcast is sent to BTLINKER_UTILS_RECEIVER. Adapter, context and device
 * list are static fields shared by all callers.
 */
package com.veltedor.lib.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veltedor.btlinker.UserInfor;

import java.util.ArrayList;

public class BlueToothTools {
	
	 static BluetoothAdapter mBluetoothAdapter = null;
	 static Context m_context = null;
	 public static boolean m_bRuning = false;	
	 public static String BTLINKER_UTILS_RECEIVER = BTLinkerUtils.BTLINKER_UTILS_RECEIVER;
	 public static ArrayList<BluetoothDevice> mLeDevices ;
	 
	 //重新重启蓝牙的消息
	 static final int MESSAGE_SCAN_DEVICE = 1;
	 /**
	  * A Handler built without a Looper binds to the thread that loads this class, which must
	  * therefore have a Looper.
	  */
	 static Handler mHandlerRestartBluetooth = new Handler() {
		    public void handleMessage(Message msg) {
		        switch(msg.what) {
		        case MESSAGE_SCAN_DEVICE:
		        	ScanBluetoothDevice();
	                break;
		        default:
		            break;
		        }
		    }

		};
		
	 //重新重启蓝牙的消息	 
	 static Runnable mRunnableRestartBluetooth = new Runnable() {
	        // Schedules the scan 3 s after enabling, giving the adapter time to come up before
	        // startLeScan.
	        public void run() {
	            Log.e("Lam","Enableing bluetooth ");
				mBluetoothAdapter.enable();
				mHandlerRestartBluetooth.sendEmptyMessageDelayed(MESSAGE_SCAN_DEVICE, 3000);
				mHandlerRestartBluetooth.removeCallbacks(mRunnableRestartBluetooth);                   
	        }
	    };

	/**
	 * A null context is ignored. With no adapter the context is cast to Activity and finished, so
	 * callers must pass an Activity. An adapter that is already enabled triggers no scan here.
	 */
	public static void BluetoothOpen(Context context){
		if (context!=null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBluetoothAdapter == null) {
			   ((Activity) context).finish(); 
			}else{
				if (!mBluetoothAdapter.isEnabled())
				{
					RebootBluetooth(context);
				}
			}
		}

	}
	
    @SuppressLint("NewApi")
	public static void RebootBluetooth(Context context)
    {	            	
    	Log.e("Lam","RebootBluetooth");
		m_bRuning = true;
    	// Keeps the application context, which outlives the caller, for the broadcasts sent from
    	// the scan callback.
    	m_context = context.getApplicationContext();	    
	    BluetoothManager bluetoothManager = (BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE);
	    mBluetoothAdapter = bluetoothManager.getAdapter();
	    if (mBluetoothAdapter == null)
	    {	    	
	    	Log.e("Lam","Not able to RebootBluetooth");
	    }else
	    {
	    	// A fresh, empty list for each restart, so matches from earlier scans are dropped.
	    	mLeDevices = new ArrayList<BluetoothDevice>();				
			mLeDevices.clear();
			
			mBluetoothAdapter.disable();		
			mHandlerRestartBluetooth.postDelayed(mRunnableRestartBluetooth, 1000);
	    }
	    
    }
    
    @SuppressLint("NewApi")
	static void  ScanBluetoothDevice()
    {
		if (mBluetoothAdapter == null)
		{
	    	Log.e("Lam","Fail to scan bluetooth ");
		}else			
			mBluetoothAdapter.startLeScan(mLeScanCallback);					            	
    }
	    
    //安卓4.3以上版本手机使用的搜索蓝牙的回调方法
	@SuppressLint("NewApi")
    static BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
            // The broadcast goes out for every result with an address, whether or not addDevice
            // kept it.
            if (device.getAddress() != null )
            {
                Log.e("Lam","["+device.getName()+" , "+ device.getAddress());            	
            	addDevice(device);

            	Intent findIntent = new Intent(BTLINKER_UTILS_RECEIVER);
				findIntent.putExtra("ACTION", "RegisterBluetooth");				
	            m_context.sendBroadcast(findIntent);
            }                
        }
    };
            
	public static void addDevice(BluetoothDevice device) {		
		// Requires RebootBluetooth to have created mLeDevices. BluetoothDevice equality compares
		// addresses, so repeated results for the stored device add it only once.
		if (!mLeDevices.contains(device) && device.getName()!=null) {
			Log.e("Lam",device.getAddress()+UserInfor.sMacAddress);	
		    if (device.getAddress()!=null&&device.getAddress().equals(UserInfor.sMacAddress))
		    	mLeDevices.add(device);
		}
	}

}
