/*
 * Manages one Bluetooth LE GATT link to a scale device in the same shape as BLEClient, except that
 * both characteristics sit in one service and the broadcast actions carry the BLEVSCALE_ prefix.
 * Connect starts a direct connection. When the callback reports the link connected, discovery
 * runs, getService finds the write and read characteristics and subscribes to notifications, and
 * BLEVSCALE_ACTION_CONNECTED is broadcast. Each read-characteristic notification becomes a
 * BLEVSCALE_ACTION_RECVDATA broadcast carrying the bytes, and a disconnect runs Close and then
 * broadcasts BLEVSCALE_ACTION_DISCONNECTED. Debug logging is off, so no file is touched.
 */
package net.tortavia.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class BLEVScaleClient {
	public final static String TAG = "BLEVScaleClient";
	
	public final static UUID UUID_SERVICE1 = UUID.fromString("f433bd80-75b8-11e2-97d9-0002a5d5c51b");  
	public final static UUID UUID_WRITE = UUID.fromString("29f11080-75b9-11e2-8bf6-0002a5d5c51b");  
	public final static UUID UUID_READ = UUID.fromString("1a2ea400-75b9-11e2-be05-0002a5d5c51b");  
	
	/**
	 * Action strings for broadcasts limited to this app's package. The connected, disconnected and
	 * received-data actions are sent from the GATT callback below.
	 */
	public final static String BLEVSCALE_ACTION_CONNECTED = "BLEVSCALE_ACTION_CONNECTED";
	public final static String BLEVSCALE_ACTION_CONNECTTIMEOUT = "BLEVSCALE_ACTION_CONNECTTIMEOUT";
	public final static String BLEVSCALE_ACTION_DISCONNECTED = "BLEVSCALE_ACTION_DISCONNECTED";
	public final static String BLEVSCALE_ACTION_RECVDATA = "BLEVSCALE_ACTION_RECVDATA";
	public final static String BLEVSCALE_ACTION_WRITEOK = "BLEVSCALE_ACTION_WRITEOK";
	
	public final static int BLEVSCALE_ACTION_READY = 0;
	public final static int BLEVSCALE_ACTION_GETTOTAL = 1;
	public final static int BLEVSCALE_ACTION_PASSWORD = 2;
	public final static int BLEVSCALE_ACTION_GETHOURDATA = 3;
	public final static int BLEVSCALE_ACTION_GETHOURDATA3 = 4;
	public final static int BLEVSCALE_ACTION_GETCURSTEPS = 5;
	public final static int BLEVSCALE_ACTION_DEVICESETTING = 6;
	
    FileOutputStream fos = null;
    
	/**
	 * Off, so the constructor opens no log file and every later file step is skipped.
	 */
	boolean mbDebug = false;
	byte[] szBthBuff = new byte[4096];
	byte[] szBthBuff2 = new byte[4096];
	int m_nCurrentBuffPos = 0;
	int nErrorCount = 0;
    /**
     * Set just before each write and cleared in onCharacteristicWrite, so it reads true while a
     * write waits for its callback.
     */
    boolean mbWritting = false;
    /**
     * Lets BLEVSCALE_ACTION_CONNECTED go out once per link. Close and the disconnect callback
     * clear it.
     */
    boolean mbConnected = false;
	
	Context m_context = null;
	
    // 蓝牙
    BluetoothAdapter m_bthAdapt = null;
    BluetoothManager bluetoothManager = null;
    String m_strServerAddress = null;
    BluetoothDevice m_bthDev = null;
    
    /**
     * Handle of the current link. It is null before Connect and after Close.
     */
    private BluetoothGatt mBluetoothGatt;  
    BluetoothGattService myBluetoothGattService1 = null;
    BluetoothGattCharacteristic mBluetoothGattCharacteristicRead = null;
    BluetoothGattCharacteristic mBluetoothGattCharacteristicWrite = null;
    
	/**
	 * Caches the adapter. On hardware without Bluetooth it is null, and Connect then returns -1.
	 */
	public BLEVScaleClient(Context c)
	{
		m_context = c;
		bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
		m_bthAdapt = bluetoothManager.getAdapter();
		
		// With debugging on, data.txt would be truncated here.
		if( mbDebug )
		{
			File sdCardDir = Environment.getExternalStorageDirectory();
			try {
				String strFile = String.format("%s/data.txt", sdCardDir.getCanonicalPath());
				fos = new FileOutputStream(strFile);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void SetContext(Context c)
	{
		m_context = c;
	}
	
	/**
	 * True only after getService has set the link, the service and both characteristics. Both send
	 * methods refuse to write until then.
	 */
	public boolean IsConnected()
	{
		if( mBluetoothGatt != null	&& myBluetoothGattService1 != null	&& mBluetoothGattCharacteristicRead != null	&& mBluetoothGattCharacteristicWrite != null
		){
			return true;
		}
		else return false;
		
	}
	/**
	 * 开始连接
	 */
	@SuppressLint("NewApi")
	public int Connect(String strAddress ){
		
		// Returns 0 once an attempt starts, not when the link is usable. -1 means there is no
		// adapter and -2 means Bluetooth is off. Unlike BLEClient, this does not ask for the
		// adapter to be enabled, so the caller must do that.
		m_strServerAddress = strAddress;
		int ret = 0;
		if (m_bthAdapt == null){
			ret = -1;
		} else if (!m_bthAdapt.isEnabled()) {
	        ret = -2;
		}
		else{
			m_bthDev = m_bthAdapt.getRemoteDevice(m_strServerAddress);
			// The earlier link is closed directly, not through Close. Cached service and
			// characteristic references and mbConnected stay as they were until getService or a
			// disconnect replaces them.
			if( mBluetoothGatt != null ) mBluetoothGatt.close();
			mBluetoothGatt = m_bthDev.connectGatt(m_context, false, mGattCallback);
			
			Log.i(TAG, "Connect 99");
		}
		
		return ret;
	}
	
	@SuppressLint("NewApi")
	public int getService()
	{
		// Returns 0 on success, -4 when the service is absent, -6 without the write characteristic
		// and -5 without the read characteristic. It needs discovery to have finished first.
		int ret = 0;
		myBluetoothGattService1 = mBluetoothGatt.getService(UUID_SERVICE1);
		if(myBluetoothGattService1 == null )
		{
			Log.i(TAG, "myBluetoothGattService1 == null" );
			ret = -4;
		}
		else{
			mBluetoothGattCharacteristicWrite = myBluetoothGattService1.getCharacteristic(UUID_WRITE);
			if( mBluetoothGattCharacteristicWrite == null )
			{
				Log.i(TAG, "mBluetoothGattCharacteristicWrite == null" );
				ret = -6;
			}
			else{
				// Here both characteristics come from the same service.
				mBluetoothGattCharacteristicRead = myBluetoothGattService1.getCharacteristic(UUID_READ);
				if( mBluetoothGattCharacteristicRead == null )
				{
					Log.i(TAG, "mBluetoothGattCharacteristicRead == null" );
					ret = -5;
				}
				else{
					
					{
						// Local enabling plus the descriptor write below are both needed before
						// the device's changes reach onCharacteristicChanged.
						mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicRead, true);
						UUID ccc1 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
					    BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristicRead.getDescriptor(ccc1);
					    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					    mBluetoothGatt.writeDescriptor(descriptor);
				    }
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Releases the link and clears cached references so IsConnected turns false. With mbDebug off
	 * the file step is skipped.
	 */
	public int Close(){
		
		if( mBluetoothGatt != null ){
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			
			mbConnected = false;
		}
		myBluetoothGattService1 = null;
		mBluetoothGattCharacteristicRead = null;
		mBluetoothGattCharacteristicWrite = null;
		
		if( mbDebug ){
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	
	/**
	 * 发送数据
	 */
	public int Send(byte[] szBuff, int nLength)
	{
		// Sends at most min(20, nLength) bytes. A 30-byte buffer with nLength 30 sends bytes 0 to
		// 19, and a 12-byte buffer with nLength 12 is sent whole. nLength above szBuff.length
		// makes arraycopy throw. A return of 0 means the write was issued.
		int ret = 0;
		if( !IsConnected() ){
			Log.i(TAG, "!IsConnected().");
			ret = -1;
		}
		else{
			int nSen = 0;
			int max = 20;
			nSen = Math.min(max, nLength);  
			if (nSen == szBuff.length) {
				mbWritting  = true;
				mBluetoothGattCharacteristicWrite.setValue(szBuff);
				mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristicWrite);
				
			} else {
				byte[] temp = new byte[nSen];
				System.arraycopy(szBuff, 0, temp, 0, nSen);
				
				mbWritting  = true;
				mBluetoothGattCharacteristicWrite.setValue(temp);
				mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristicWrite);
			}
		}
		
		return ret;
	}
	
	public int Send2(byte[] data){
		
		int ret = 0;
		// The link and the write characteristic are copied into locals before the check, so a
		// Close on the callback thread cannot null them between the check and the write. The whole
		// array goes into one write.
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic charWrite = mBluetoothGattCharacteristicWrite;
		if( !IsConnected() || gatt == null || charWrite == null ){
			Log.i(TAG, "!IsConnected().");
			ret = -1;
		}
		else{
				
			mbWritting  = true;
			charWrite.setValue(data);
			gatt.writeCharacteristic(charWrite);
		}
		
		return ret;
	}
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	    	Log.i(TAG, "onConnectionStateChange." );
	    	
	        // Discovery only starts here, and its result is handled in onServicesDiscovered.
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	            Log.i(TAG, "Attempting to start service discovery:" +
	                    mBluetoothGatt.discoverServices());
	            writelog( "BluetoothProfile.STATE_CONNECTED" );
	        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	            
	        	mbConnected = false;
	        	// Close clears the references before receivers hear of the disconnect, so
	        	// IsConnected already returns false for them.
	        	Close();
	        	
	        	Intent intent = new Intent(BLEVSCALE_ACTION_DISCONNECTED);
	        	intent.setPackage(m_context.getPackageName());
	        	m_context.sendBroadcast(intent);
	        	
	            Log.i(TAG, "Disconnected from GATT server.90909");
	            
	            writelog( "BluetoothProfile.STATE_DISCONNECTED" );
	        }
	    }

	    @Override
	    // New services discovered
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED" );
	            
	            List<BluetoothGattService> services = gatt.getServices();  
		        for (BluetoothGattService ser : services)  
		        {  
		            Log.d(TAG, "Found service: " + ser.getUuid());  
		        }  
		        
		        // The mbConnected check keeps a repeated discovery from sending the connected
		        // broadcast twice.
		        if( getService() == 0 ){
		        	if( mbConnected == false ){
			        	Intent intent = new Intent(BLEVSCALE_ACTION_CONNECTED);
			        	intent.setPackage(m_context.getPackageName());
			        	m_context.sendBroadcast(intent);
			        	mbConnected = true;
		        	}
		        }
	        } else {
	            Log.w(TAG, "onServicesDiscovered received: " + status);
	        }
	    }

	    @Override
	    // Result of a characteristic read operation
	    public void onCharacteristicRead(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {
	        Log.w(TAG, "onCharacteristicRead received: " + status);
	    }
	    
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {

			Log.w(TAG, "onCharacteristicChanged received: " + characteristic.getUuid() );
			// Only the read characteristic's notifications are forwarded.
			if( UUID_READ.equals(characteristic.getUuid())){
				// The value used here is the one carried by this notification.
				byte[] rev = characteristic.getValue();
				if( rev != null && rev.length > 0 ){
					String strLog = new String();
					// Bytes print as unpadded unsigned hex: 0xFF gives "ff" and 0x0A gives "a".
					strLog = String.format("%d bytes [", rev.length );
					for( int i = 0;i < rev.length;i++ ){
							strLog += String.format("%x ", rev[ i ] );
					}
					strLog += "]\r\n";
					Log.i(TAG, strLog );
					
		        	// Receivers get the bytes as "buffer" and their count as "length". No running
		        	// id is attached here, unlike BLEClient.
		        	Intent intent = new Intent(BLEVSCALE_ACTION_RECVDATA);
		        	intent.putExtra("length", rev.length);
		        	intent.putExtra("buffer", rev );
		        	intent.setPackage(m_context.getPackageName());
		        	m_context.sendBroadcast(intent);
		        	
		        	if( mbDebug )
		        	{
		    	    	strLog = String.format("%d bytes [", rev.length );
		    	    	for( int i = 0;i < rev.length;i++ ){
		    	        		strLog += String.format("%x ", rev[ i ] );
		    	    	}
		    	    	strLog += "]\r\n";
		    	    	
		    	    	try {
							fos.write(strLog.getBytes());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		        	}
				}
			}
		}
	    
	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	                                     BluetoothGattCharacteristic characteristic,
	                                     int status) {
	        Log.w(TAG, "onCharacteristicWrite received: " + status);
	        
	        // Any write completion clears the flag, whatever its status.
	        mbWritting  = false;
	    }
	};
	
	/**
	 * Appends one line ending in CRLF when debugging is on.
	 */
	void writelog (String log){
		if( mbDebug ){
			String strLog = new String();
			strLog = log + "\r\n";
	    	try {
				fos.write(strLog.getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
