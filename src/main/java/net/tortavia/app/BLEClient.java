/*
 * Manages one Bluetooth LE GATT link to a device given by its address string, finds a write
 * characteristic and a notifying read characteristic, and passes traffic to the rest of the app
 * through broadcasts limited to this package. Connect starts the link. The callback then runs
 * service discovery, and getService looks up two services and their characteristics and subscribes
 * to notifications. Only after that is ACTION_CONNECTED sent. Each notification becomes an
 * ACTION_RECVDATA broadcast and, with debugging on, a hex line in a log file on external storage.
 * Send and Send2 write only once IsConnected sees every reference filled, and a disconnect runs
 * Close and then broadcasts ACTION_DISCONNECTED.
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
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class BLEClient {
	public final static String TAG = "BTHClient";  
	
    public final static UUID UUID_SERVICE1 = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");  
    public final static UUID UUID_SERVICE2 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");  
    public final static UUID UUID_WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");  
    public final static UUID UUID_READ = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");  
	
    /**
     * Debug log stream. The constructor opens it truncating, Close closes it, and Connect reopens
     * it in append mode, so every write checks it for null first.
     */
    FileOutputStream fos = null;
    
	/**
	 * When true, the log file is opened, and connection events and received packets are written to
	 * it.
	 */
	boolean mbDebug = true;
	byte[] szBthBuff = new byte[4096];
	byte[] szBthBuff2 = new byte[4096];
	int m_nCurrentBuffPos = 0;
	int nErrorCount = 0;
    /**
     * Set just before each characteristic write and cleared in onCharacteristicWrite, so it reads
     * true while a write waits for its callback.
     */
    boolean mbWritting = false;
    /**
     * Lets ACTION_CONNECTED go out once per link. Close and the disconnect callback clear it.
     */
    boolean mbConnected = false;
	
	Context m_context = null;
	
    // 蓝牙
    BluetoothAdapter m_bthAdapt = null;
    BluetoothManager bluetoothManager = null;
    String m_strServerAddress = null;
    BluetoothDevice m_bthDev = null;
    
    /**
     * Handle of the current link. It is null before Connect and after Close, and IsConnected,
     * getService and both send methods depend on it.
     */
    private BluetoothGatt mBluetoothGatt;  
    BluetoothGattService myBluetoothGattService1 = null;
    BluetoothGattService myBluetoothGattService2 = null;
    BluetoothGattCharacteristic mBluetoothGattCharacteristicRead = null;
    BluetoothGattCharacteristic mBluetoothGattCharacteristicWrite = null;
    
	/**
	 * Caches the adapter. On hardware without Bluetooth getAdapter gives null, and Connect then
	 * returns -1.
	 */
	public BLEClient(Context c)
	{
		m_context = c;
		bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
		m_bthAdapt = bluetoothManager.getAdapter();
		
		// The file is opened without append, so each new client truncates data.txt. A failure is
		// only printed, which leaves fos null and logging off.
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
	
	public boolean isBthEnable()
	{
		return m_bthAdapt.isEnabled();
	}
	
	/**
	 * Only requests that the adapter be turned on, and the call returns before it is on, so check
	 * isBthEnable again later.
	 */
	public void setBthEnable()
	{
		m_bthAdapt.enable();
	}
	
	/**
	 * True only after getService has filled all four service and characteristic references on a
	 * live link. Both send methods refuse to write until then, and Connect alone does not make
	 * this true.
	 */
	public boolean IsConnected()
	{
		if( mBluetoothGatt != null
				&& myBluetoothGattService1 != null
				&& myBluetoothGattService2 != null
				&& mBluetoothGattCharacteristicRead != null
				&& mBluetoothGattCharacteristicWrite != null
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
		
		// Returns 0 when a connection attempt has started, not when it is usable; readiness comes
		// later as ACTION_CONNECTED. -1 means there is no adapter. -2 means Bluetooth was off and
		// enabling has been requested, so the caller should retry.
		m_strServerAddress = strAddress;
		int ret = 0;
		if (m_bthAdapt == null){
			ret = -1;
		} else if (!m_bthAdapt.isEnabled()) {
			Toast.makeText(m_context, "正在为您开启蓝牙,请稍候重试.", 3000).show();
	        ret = -2;
	        
	    	m_bthAdapt.enable();
		}
		else{
			// An earlier link is released first. Close also closes the log, so the log is reopened
			// right after, in append mode so that earlier entries stay.
			if( mBluetoothGatt != null ) Close();
			if( mbDebug && fos == null ) reopenLog();
			m_bthDev = m_bthAdapt.getRemoteDevice(m_strServerAddress);
			// autoConnect false asks for a direct connection. All further progress arrives through
			// mGattCallback.
			mBluetoothGatt = m_bthDev.connectGatt(m_context, false, mGattCallback);
			
			Log.i(TAG, "Connect 99");
		}
		
		return ret;
	}
	
	@SuppressLint("NewApi")
	public int getService()
	{
		// Starts at -5, so a missing second service or a missing read characteristic both return
		// -5. -4 means service 1 is absent, -6 means the write characteristic is absent, and 0
		// means full success. This must run after discovery, because the link only knows
		// discovered services.
		int ret = -5;
		myBluetoothGattService1 = mBluetoothGatt.getService(UUID_SERVICE1);
		if(myBluetoothGattService1 == null )
		{
			Log.i(TAG, "myBluetoothGattService1 == null" );
			ret = -4;
		}
		else{
			myBluetoothGattService2 = mBluetoothGatt.getService(UUID_SERVICE2);
			if(myBluetoothGattService2 == null )
			{
				Log.i(TAG, "myBluetoothGattService2 == null" );
			}
			else{
				// The write characteristic is taken from service 1 and the read characteristic
				// from service 2.
				mBluetoothGattCharacteristicWrite = myBluetoothGattService1.getCharacteristic(UUID_WRITE);
				if( mBluetoothGattCharacteristicWrite == null )
				{
					Log.i(TAG, "mBluetoothGattCharacteristicWrite == null" );
					ret = -6;
				}
				else{
					mBluetoothGattCharacteristicRead = myBluetoothGattService2.getCharacteristic(UUID_READ);
					if( mBluetoothGattCharacteristicRead == null )
					{
						Log.i(TAG, "mBluetoothGattCharacteristicRead == null" );
					}
					else{
						{
							// Enabling notification locally only lets the stack pass changes on;
							// the descriptor write below tells the device to send them. Both steps
							// are needed before onCharacteristicChanged fires.
							mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicRead, true);
							UUID ccc1 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
						    BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristicRead.getDescriptor(ccc1);
						    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						    mBluetoothGatt.writeDescriptor(descriptor);
						    ret = 0;
					    }
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Releases the link and clears every cached reference so IsConnected turns false. Each step
	 * checks for null, so calling it twice does no harm. It also closes the log, so writelog does
	 * nothing until Connect reopens it.
	 */
	public int Close(){
		
		if( mBluetoothGatt != null ){
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			
			mbConnected = false;
		}
		myBluetoothGattService1 = null;
		myBluetoothGattService2 = null;
		mBluetoothGattCharacteristicRead = null;
		mBluetoothGattCharacteristicWrite = null;
		
		if( mbDebug && fos != null ){
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fos = null;
		}
		
		return 0;
	}
	
	/**
	 * 发送数据
	 */
	public int Send(byte[] szBuff, int nLength)
	{
		// Writes at most 20 bytes per call, with nSen = min(20, nLength). A 10-byte buffer with
		// nLength 10 is sent whole; a 50-byte buffer with nLength 50 sends only bytes 0 to 19.
		// nLength must not exceed szBuff.length, or arraycopy throws. A return of 0 means the
		// write was issued, not confirmed.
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
		// Unlike Send, this does not cut the array to 20 bytes; whatever length is passed goes
		// into a single write.
		int ret = 0;
		if( !IsConnected() ){
			Log.i(TAG, "!IsConnected().");
			ret = -1;
		}
		else{
			mbWritting  = true;
			mBluetoothGattCharacteristicWrite.setValue(data);
			mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristicWrite	);
		}
		
		return ret;
	}
	
	/**
	 * Number attached to each ACTION_RECVDATA broadcast. The first notification carries 1, and the
	 * value only grows for the life of this object.
	 */
	int id = 0;
	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	    	Log.i(TAG, "onConnectionStateChange." );
	    	
	        // Discovery is only started here. Its result arrives in onServicesDiscovered, which
	        // finishes setting up the link.
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	            Log.i(TAG, "Attempting to start service discovery:" +
	                    mBluetoothGatt.discoverServices());
	            writelog( "BluetoothProfile.STATE_CONNECTED" );
	        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	            
	        	mbConnected = false;
	        	writelog( "BluetoothProfile.STATE_DISCONNECTED" );
	        	// Close clears the references before receivers are told, so a receiver that calls
	        	// IsConnected already sees false.
	        	Close();
	        	
	        	Intent intent = new Intent("ACTION_DISCONNECTED");
	        	intent.setPackage(m_context.getPackageName());
	        	m_context.sendBroadcast(intent);
	        	
	            Log.i(TAG, "Disconnected from GATT server.90909");
	            
	        }
	    }

	    @Override
	    // New services discovered
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	        // A failed discovery is only logged, so no ACTION_CONNECTED is sent and the link
	        // cannot be used.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED" );
	            
	            List<BluetoothGattService> services = gatt.getServices();  
		        for (BluetoothGattService ser : services)  
		        {  
		            Log.d(TAG, "Found service: " + ser.getUuid());  
		        }  
		        
		        // The mbConnected check stops a repeated discovery on the same link from sending
		        // ACTION_CONNECTED twice.
		        if( getService() == 0 ){
		        	if( mbConnected == false ){
			        	Intent intent = new Intent("ACTION_CONNECTED");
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
			// Only changes of the read characteristic are broadcast; others are just logged.
			if( UUID_READ.equals(characteristic.getUuid())){
				// getValue below returns the value delivered with this notification.
				
				byte[] rev = characteristic.getValue();
				if( rev != null && rev.length > 0 ){
					String strLog = new String();
					// Each byte is printed as unpadded unsigned hex, so bytes 0x05 and 0xA0 give
					// "2 bytes [5 a0 ]" followed by CRLF.
					strLog = String.format("%d bytes [", rev.length );
					for( int i = 0;i < rev.length;i++ ){
							strLog += String.format("%x ", rev[ i ] );
					}
					strLog += "]\r\n";
					Log.i(TAG, strLog );
					
					id++;
		        	// Receivers get the raw bytes as "buffer", their count as "length" and the
		        	// running "id".
		        	Intent intent = new Intent("ACTION_RECVDATA");
		        	intent.putExtra("length", rev.length);
		        	intent.putExtra("buffer", rev );
		        	intent.putExtra("id", id );
		        	intent.setPackage(m_context.getPackageName());
		        	m_context.sendBroadcast(intent);
		        	
		        	// The same hex line is built again for the file. This is skipped when
		        	// debugging is off or the file failed to open.
		        	if( mbDebug && fos != null )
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
	 * Opens data.txt in append mode, unlike the constructor, so a reconnect keeps earlier lines.
	 * On failure fos stays null and logging stops without notice.
	 */
	private void reopenLog(){
		try {
			String strFile = String.format("%s/data.txt", Environment.getExternalStorageDirectory().getCanonicalPath());
			fos = new FileOutputStream(strFile, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one line ending in CRLF. Does nothing when debugging is off or the file is not open.
	 */
	void writelog (String log){
		if( mbDebug && fos != null ){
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
