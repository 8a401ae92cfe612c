/*
 * Manages one GATT link to a BLE device. Connect opens the link by address, and the callback
 * starts service discovery. getService then looks up one service with a write and a read
 * characteristic and enables notifications on the read one. Each stage is reported through
 * broadcasts limited to this package. Send and Send2 write to the write characteristic, and
 * notified bytes come back as BLEBP_ACTION_RECVDATA. The GATT handle, the three looked-up objects
 * and mbConnected are shared between caller code and the callback, and Close clears them.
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

public class BLEBloodPressure 
{
	//血压计广播Action
	public static final String BLEBP_ACTION_CONNECTED = "BLEBP_ACTION_CONNECTED";
	public static final String BLEBP_ACTION_CONNECTTIMEOUT = "BLEBP_ACTION_CONNECTTIMEOUT";
	public static final String BLEBP_ACTION_DISCONNECTED = "BLEBP_ACTION_DISCONNECTED";
	public static final String BLEBP_ACTION_RECVDATA = "BLEBP_ACTION_RECVDATA";
	public static final String BLEBP_ACTION_WRITEOK = "BLEBP_ACTION_WRITEOK";

	public static final String TAG = "BLEBloodPressure";
	
	/**
	 * The service must hold both characteristics: Send and Send2 write to UUID_WRITE, and
	 * notifications arrive on UUID_READ.
	 */
	public final static UUID UUID_SERVICE1 =     UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_WRITE = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_READ = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
	
	Context m_context;
	boolean mbDebug = false;
	
	byte szBthBuff[] = new byte[4096];
	byte szBthBuff2[] = new byte[4096];
	int m_nCurrentBuffPos = 0;
	int nErrorCount = 0;
	
	/**
	 * Set before each characteristic write and cleared in onCharacteristicWrite.
	 */
	boolean mbWritting = false;
	
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Becomes true when CONNECTED is first broadcast after discovery. It is cleared by Close, so
	 * the broadcast goes out once per link.
	 */
	boolean mbConnected = false;
	FileOutputStream fos;
	
	BluetoothManager bluetoothManager;
	BluetoothAdapter m_bthAdapt;
	
	BluetoothDevice m_bthDev;
	BluetoothGattService myBluetoothGattService1 = null;
	BluetoothGattCharacteristic mBluetoothGattCharacteristicRead = null;
	BluetoothGattCharacteristic mBluetoothGattCharacteristicWrite = null;
	String m_strServerAddress;
	/**
	 * The adapter may be null, which Connect reports as -1. The debug file is opened only when
	 * mbDebug is true.
	 */
	public BLEBloodPressure(Context context) 
	{
		m_context = context;
		bluetoothManager= (BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE);  
		m_bthAdapt=bluetoothManager.getAdapter(); 
		
		if(mbDebug)
		{
			File sdCardDir = Environment.getExternalStorageDirectory();
			try 
			{
				String strFile = String.format("%s/data.txt", sdCardDir.getCanonicalPath());
				fos = new FileOutputStream(strFile);
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Broadcasts and connectGatt use whichever context is current when they run.
	 */
	public void SetContext(Context context)
	{
		m_context = context;
	}
	
	/**
	 * True only after getService has found the service and both characteristics; an open GATT
	 * handle alone returns false.
	 */
	public boolean IsConnected()
	{
		if(mBluetoothGatt!=null && myBluetoothGattService1!=null && mBluetoothGattCharacteristicRead!=null && mBluetoothGattCharacteristicWrite!=null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
    @SuppressLint("NewApi")   
	public int Connect(String strServerAddress)
    {
    	m_strServerAddress =  strServerAddress;
    	if (m_bthAdapt == null)
        {
            return -1;
        }

        // Ensures Bluetooth is enabled on the device.
        if (!m_bthAdapt.isEnabled()) 
        {
        	return -2;
        }
        else
        {	

        	m_bthDev = m_bthAdapt.getRemoteDevice(m_strServerAddress);
        	// Closes any previous client before replacing the handle, so the earlier link is
        	// released.
        	if(mBluetoothGatt != null)
        	{
        		mBluetoothGatt.close();
        	}
        			
			// autoConnect is false, so this is a direct connection attempt to the stored address.
			mBluetoothGatt = m_bthDev.connectGatt(m_context, false, mGattCallback);
			Log.i(TAG, "Connect 99");
			
        	return 0;
        }

    }
    
    @SuppressLint("NewApi")   
	public int getService()
    {
    	myBluetoothGattService1 = mBluetoothGatt.getService(UUID_SERVICE1);
    	if(myBluetoothGattService1 == null)
    	{
    		Log.i(TAG, "myBluetoothGattService1 == null");
    		return -4;
    	}
    	
    	mBluetoothGattCharacteristicWrite = myBluetoothGattService1.getCharacteristic(UUID_WRITE);
    	if(mBluetoothGattCharacteristicWrite == null)
    	{
    		Log.i(TAG, "mBluetoothGattCharacteristicWrite == null");
    		return -6;
    	}

    	mBluetoothGattCharacteristicRead = myBluetoothGattService1.getCharacteristic(UUID_READ);
    	if(mBluetoothGattCharacteristicRead == null)
    	{
    		Log.i(TAG, "mBluetoothGattCharacteristicRead == null");
    		return -5;
    	}
    	
    	// Both steps are needed. setCharacteristicNotification only routes notifications locally,
    	// and the device starts sending them once its Client Characteristic Configuration
    	// descriptor 0x2902 holds ENABLE_NOTIFICATION_VALUE.
    	mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicRead, true);
		BluetoothGattDescriptor clientConfig = mBluetoothGattCharacteristicRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(clientConfig);
		
    	return 0;
    }
    
    /**
     * Can be called repeatedly; a null handle is skipped and the lookups are still cleared. Always
     * returns 0.
     */
    public int Close()
    {
    	if(mBluetoothGatt != null)
    	{
    		mBluetoothGatt.close();
    		mBluetoothGatt = null;
    		
    		mbConnected = false;
    	}
    	myBluetoothGattService1 = null;
    	mBluetoothGattCharacteristicRead = null;
    	mBluetoothGattCharacteristicWrite = null;
    	
    	if(mbDebug)
    	{
    		try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	return 0;
    }
    
    /**
     * Writes at most the first 20 bytes of buffer per call. Returns -1 when not connected, and 0
     * once the write is issued rather than acknowledged.
     */
    public int Send(byte buffer[], int nLength)
    {
    	BluetoothGatt gatt = mBluetoothGatt;
    	BluetoothGattCharacteristic charWrite = mBluetoothGattCharacteristicWrite;
    	if(IsConnected() == false || gatt == null || charWrite == null)
    	{
    		Log.i(TAG, "!IsConnected().");
    		return -1;
    	}

    	int i = 0;
    	if(nLength > 20)
    	{
    		i = 20;
    	}
    	else
    	{
    		i = nLength;
    	}
    		
    	// When the capped length equals the array length, the array is passed as it is. For
    	// example, nLength 5 with a 5-byte buffer sends all 5 bytes. nLength 30 with a 30-byte
    	// buffer gives i = 20, so the first 20 bytes are copied and sent.
    	if(i == buffer.length)
    	{
    		mbWritting = true;
			charWrite.setValue(buffer);
    		gatt.writeCharacteristic(charWrite);
    	}
    	else
    	{
    		byte szWriteBuff2[] = new byte[i];
    		System.arraycopy(buffer, 0, szWriteBuff2, 0, szWriteBuff2.length);
    		mbWritting = true;
			charWrite.setValue(szWriteBuff2);
    		gatt.writeCharacteristic(charWrite);
    	}
    	
    	return 0;
    }
    
    /**
     * Sends the whole array with no length cap. It has the same -1 and 0 returns as Send.
     */
    public int Send2(byte buffer[])
    {
    	BluetoothGatt gatt = mBluetoothGatt;
    	BluetoothGattCharacteristic charWrite = mBluetoothGattCharacteristicWrite;
    	if(IsConnected() == false || gatt == null || charWrite == null)
    	{
    		Log.i(TAG, "!IsConnected().");
    		return -1;
    	}

    	mbWritting = true;
		charWrite.setValue(buffer);
		gatt.writeCharacteristic(charWrite);
    	
    	return 0;
    }
    
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange.");
            // Uses the stored handle to start discovery. The CONNECTED broadcast waits until
            // onServicesDiscovered finds the characteristics.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
                writelog("BluetoothProfile.STATE_CONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            	// Close releases the client and clears the lookups before the app is told of the
            	// disconnect.
            	mbConnected = false;
            	Close();
                Intent intent = new Intent(BLEBP_ACTION_DISCONNECTED);
                intent.setPackage(m_context.getPackageName());
                m_context.sendBroadcast(intent);
            	Log.i(TAG,"Disconnected from GATT server.90909");
            	writelog("BluetoothProfile.STATE_DISCONNECTED");
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                List<BluetoothGattService> azureService = gatt.getServices();
                for (BluetoothGattService gattservice: azureService) {
                    Log.d(TAG, "Found service: " + gattservice.getUuid());
                }
                
                // The mbConnected check keeps a repeated discovery on a live link from
                // broadcasting CONNECTED again.
                if(getService() == 0 && mbConnected == false)
                {
                	Intent intent = new Intent(BLEBP_ACTION_CONNECTED);
                	intent.setPackage(m_context.getPackageName());
                	m_context.sendBroadcast(intent);
                	mbConnected = true;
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
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
       	 Log.w(TAG, "onCharacteristicChanged received: " + characteristic.getUuid());
       	
       	 // Only the read characteristic is forwarded. The log line lists each byte in hex; for
       	 // example, bytes 0x1A and 0x05 give "2 bytes [1a 5 ]".
       	 if(UUID_READ.equals(characteristic.getUuid()))
       	 {
       		// The value broadcast below is the one delivered with the notification.
       		byte szData[] = characteristic.getValue();
       		
       		if(szData != null && szData.length > 0)
       		{
       			String str = String.format("%d bytes [", szData.length);
       			for(int i=0; i<szData.length; i++)
        		{
        			str += String.format("%x ", szData[i]);
        		}
        		str += "]\r\n";
        		Log.i(TAG, str);
        		
            	Intent intent = new Intent(BLEBP_ACTION_RECVDATA);
            	intent.setPackage(m_context.getPackageName());
            	// Receivers read the int "length" and the byte array "buffer" extras.
            	intent.putExtra("length", szData.length);
            	intent.putExtra("buffer", szData);
            	m_context.sendBroadcast(intent);
            	
            	if(mbDebug)
           		{
	            	String str2 = String.format("%d bytes [", szData.length);
	        		for(int i=0; i<szData.length; i++)
	        		{
	        			str2 += String.format("%x ", szData[i]);
	        		}
	        		str2 += "]\r\n";
	        		try 
	        		{
						fos.write(str2.getBytes());
					} 
	        		catch (IOException e) 
					{
						e.printStackTrace();
					}
           		}
       		}
       	 }

        }
        
        @Override
        // Result of a characteristic write operation
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "onCharacteristicWrite received: " + status);
            // Cleared whatever status the stack reports for the write.
            mbWritting = false;
        }
    };   
    
    /**
     * Does nothing unless mbDebug is set. Each entry is appended with a CRLF ending.
     */
    void writelog(String strText)
    {
    	if(mbDebug == false)
    		return;
    	strText += "\r\n";
    	try 
    	{
			fos.write(strText.getBytes());
		} 
    	catch (IOException e) 
		{
			e.printStackTrace();
		}
    }
}
