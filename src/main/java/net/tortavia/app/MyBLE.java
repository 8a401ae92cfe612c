/*
 * Keeps the chosen device's name and address, runs one connection attempt with a timeout, and
 * builds the fixed 20-byte command frames sent to the device. ble_connect starts the connection
 * through BLEClient and sets mnConnectState to 1. A daemon Timer then posts a message every second
 * to a Handler; after 20 ticks without ble_IsConnected, that Handler closes the client, broadcasts
 * Constant.ACTION_CONNECTTIMEOUT and resets the state to 0. ble_connectSucceed (state 2) and
 * ble_connectunSucceed stop the timer. Each command puts an opcode in byte 0 and, where there is a
 * payload, a byte count in byte 1 and an XOR checksum after the payload.
 */
package net.tortavia.app;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MyBLE {
	private 	String TAG = "MyBLE";
	private 	String ble_strBLEName = "";
	private 	String ble_strBLEAddress = "";
	private     BLEClient ble_client = null;
	private     int ble_nConnectCount = 0;
	private     Context ble_context = null;
	private     ProgressDialog ble_connectDialog = null;
	private     Timer ble_mtimer1 = null;
	private     Handler ble_mhandler = null;
	
	BluetoothManager bluetoothManager;
	BluetoothAdapter m_bthAdapt;
	
	/**
	 * 0 is idle, 1 means an attempt is running and 2 means connected; ble_connect refuses to start
	 * unless this is 0.
	 */
	int mnConnectState = 0;
	
	
    /**
     * Fixed defaults returned by the user_ getters; nothing in this class changes them.
     */
    private int user_height = 170;
	private int user_weight = 60;
	private int user_stride = 80;
	private int user_target = 10000;

    
 	public void exit() {
		if (ble_mtimer1!=null) {
			ble_mtimer1.cancel();
			ble_mtimer1 = null;
		}
		
		mnConnectState = 0;
	}  
 	
    public int user_getHeight() {
    	return user_height;
    }
    public int user_getWeight() {
    	return user_weight;
    }
    public int user_getStride() {
    	return user_stride;
    }
    public int user_getTarget() {
    	return user_target;
    }    
    
 	public void ble_setName(String strName) {
 		ble_strBLEName = strName;
 	}
 	public void ble_setAddress(String strAddr){
 		ble_strBLEAddress = strAddr;
 	}
 	public String ble_getName(){
 		return ble_strBLEName ;
 	}
 	public String ble_getAddress(){
 		return ble_strBLEAddress ;
 	}
 	public int ble_getConnectStage() {
 		return mnConnectState;
 	}
	
	/**
	 * Reconnects without touching mnConnectState, the timer or the stored context; a client
	 * created here uses ble_context, which only ble_connect sets, and the result of Connect is
	 * ignored.
	 */
	public boolean ble_connect2() {
		
		if (ble_strBLEAddress.length()==0) {
			return false;
		}
		
		if (ble_client==null) {
			ble_client = new BLEClient(ble_context);
		}

		// 与蓝牙设备建立连接
		ble_client.Connect(ble_strBLEAddress);

		return true;
	}
	public boolean ble_connect(Context ctx) {
		
		if (mnConnectState != 0) return false;
		
		if (ble_strBLEAddress.length()==0) {
			return false;
		}
		
		ble_context = ctx;

		if (ble_client==null) {
			ble_client = new BLEClient(ble_context);
		}

		// 与蓝牙设备建立连接
		if (ble_client.Connect(ble_strBLEAddress)!=0)
		{
			return false;
		}
		else mnConnectState = 1;
		
		// The count restarts at 0 so that the 20-tick limit applies to this attempt only.
		ble_nConnectCount = 0;
		
		TimerTask task = new TimerTask() {
		    @Override
		    public void run() {
		    	Message message = new Message();
		        message.what = 1;
		        ble_mhandler.sendMessage(message); 	// 发送消息
			}
		};
		
		// The first tick fires after one second and later ticks every second; a new timer is made
		// only when none is running.
		if(ble_mtimer1==null) {
			ble_mtimer1 = new Timer(true);
			ble_mtimer1.schedule(task, 1000, 1000);
		}				
		
		
		Log.i("","ble_connect 005");
		
       	// Handler() binds to the Looper of the thread calling ble_connect, so ticks are handled
       	// there and not on the Timer thread; the handler is created once and reused by later
       	// attempts.
       	if (ble_mhandler == null) {
			ble_mhandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						++ble_nConnectCount;
						// give up after 20 ticks without a connection
						if (ble_nConnectCount>=20 && !ble_IsConnected()) {
							Log.i("","dfsdf");
							// About 20 seconds after ble_connect, the client is closed and the
							// state reset before the timeout broadcast; ble_connectunSucceed then
							// cancels the timer so no more ticks arrive.
							ble_closeClient();
							mnConnectState = 0;
							Intent intent = new Intent(Constant.ACTION_CONNECTTIMEOUT);
							ble_context.sendBroadcast(intent);
							ble_connectunSucceed();
						}
						Log.i(TAG,String.format("mnConnectCount %d",ble_nConnectCount));
						break;
					default:
						
						break;
					}
				}
			};
		}
	
		return true;
	}
	
	public void ble_closeClient() {
    	
    	if( ble_client!=null ) {
			ble_client.Close();
			ble_client = null;
		}
		mnConnectState = 0;
    }
	
	public void ble_connectSucceed() {
    	
		if (ble_mtimer1!=null) {
			ble_mtimer1.cancel();
			ble_mtimer1 = null;
		}
    	if (ble_connectDialog!=null) {
    		ble_connectDialog.dismiss();
			ble_connectDialog = null;
		}
    	
        mnConnectState = 2;
	}
	
	public void ble_connectunSucceed() {
    	
		if (ble_mtimer1!=null) {
			ble_mtimer1.cancel();
			ble_mtimer1 = null;
		}
    	if (ble_connectDialog!=null) {
    		ble_connectDialog.dismiss();
			ble_connectDialog = null;
		}
		
		mnConnectState = 0;
	}
	
	public boolean ble_IsConnected() {
    	
		// False without an address or a client; otherwise the client's own check decides.
		if (ble_strBLEAddress.length() != 0 && ble_client != null)
			return ble_client.IsConnected();
		else
			return false;
    }

	public boolean ble_inputPassword() {
    	
    	if (ble_client == null)
    		return false;

		// Bytes 2 to 5 stay zero, so the checksum in byte 6 works out to 0; byte 1 is 4, the
		// number of bytes XORed.
		byte []psz = new byte[20];
		psz[0] = (byte)0x85;
		psz[1] = 4;
		
		psz[6] = psz[2];
		
		for (int i=3; i<=5; ++i) {
			psz[6]^=psz[i];
		}
		
		if( ble_client.Send(psz, 20)==0 )
			return true;
		else
			return false;
    }

	public boolean ble_getCursteps() {

		byte []psz = new byte[20];
		psz[0] = (byte)0xc6;
		// One payload byte, 0x09, whose checksum (the XOR of that single byte) is 0x09 again.
		psz[1] = 1;
		psz[2] = 0x09;
		psz[3] = 0x09;

		if(ble_client != null ) {
			return (ble_client.Send(psz, 20)==0);
		}
		else
			return false;
    }

	public boolean ble_getTime() {

		byte []psz = new byte[20];
		psz[0] = (byte)0x89;

    	if(ble_client != null ) {
    		return (ble_client.Send(psz, 20)==0);
    	}
    	else
    		return false;
    }

	public boolean ble_setTime() {

		if(ble_client==null)  return false;

		byte []psz = new byte[20];
		psz[0] = (byte)0xc2;
		psz[1] = 7;

		Time now = new Time();
		now.setToNow();
		// The year is sent as an offset from 2000, and Time's 0-based month becomes 1 to 12.
		// Sunday (weekDay 0) becomes 7, so weekdays run 1 to 7, and byte 9 XORs bytes 2 to 8.
		psz[2] = (byte)(now.year-2000);
		psz[3] = (byte)(now.month+1);
		psz[4] = (byte)now.monthDay;
		psz[5] = (byte)now.hour;
		psz[6] = (byte)now.minute;
		psz[7] = (byte)now.second;
		psz[8] = (byte) (now.weekDay ==0?7:now.weekDay);

		psz[9] = psz[2];
		for (int i=3; i<=8; ++i) {
			psz[9]^=psz[i];
		}

    	if(ble_client != null ) {
    		return (ble_client.Send(psz, 20)==0);
    	}
    	else
    		return false;
    }

	public boolean ble_getTotalDate() {
    	
		byte []psz = new byte[20];
		psz[0] = (byte)0xc8;
		
    	if(ble_client != null ) {
    		return (ble_client.Send(psz, 20)==0);
    	}
    	else
    		return false;
    }
	
	/**
	 * Returns -9 without a client, otherwise the result of Send. For example, date 1 and index 5
	 * put 1 ^ 5 = 4 in byte 4.
	 */
	public int ble_get1hDate(int date, int n1hindex) {
    	
		if (ble_client==null) return -9;
		
		byte []psz = new byte[20];
		psz[0] = (byte)0xc7;
		psz[1] = 2;
		psz[2] = (byte)date;
		psz[3] = (byte)n1hindex;
		psz[4] = psz[2];
		psz[4] ^= psz[3];
    	
		return ble_client.Send(psz, 20);
    }
	
	/**
	 * Byte 4 is fixed at 3 and is part of the checksum: date 1 and index 2 give 1 ^ 2 ^ 3 = 0 in
	 * byte 5.
	 */
	public int ble_get3hDate(int date, int n3hindex) {
    	
		if(ble_client==null) return -9;
		
		Log.i("","....................................................ble_get3hDate index:"+date+" hour:"+n3hindex);
		
		byte []psz = new byte[20];
		psz[0] = (byte)0xc4;
		psz[1] = 3;
		psz[2] = (byte)date;
		psz[3] = (byte)n3hindex;
		psz[4] = 3;
		psz[5] = psz[2];
		psz[5] ^= psz[3]; 
		psz[5] ^= psz[4];
		
		return ble_client.Send(psz, 20);
    }
	
}
