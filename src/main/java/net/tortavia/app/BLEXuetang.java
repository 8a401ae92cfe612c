/*
 * Wraps one Android BLE GATT link to a peripheral that offers UUID_SERVICE1, and turns its events
 * into broadcasts. Connect opens the link. The shared mGattCallback then starts service discovery,
 * and getService caches the service and its write and read characteristics and turns on
 * notifications. Only after that does IsConnected report true and BLEXT_ACTION_CONNECTED go out.
 * Send and Send2 write to the write characteristic, and each non-empty notification on the read
 * characteristic is rebroadcast as BLEXT_ACTION_RECVDATA with its raw bytes. A disconnect calls
 * Close, which clears the cached objects so the next Connect starts from nothing.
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

public class BLEXuetang {
	
	public static final String TAG="BLEXuetang";
	
	public static final String BLEXT_ACTION_CONNECTED = "BLEXT_ACTION_CONNECTED";
	public static final String BLEXT_ACTION_DISCONNECTED = "BLEXT_ACTION_DISCONNECTED";
	public static final String BLEXT_ACTION_CONNECTTIMEOUT = "BLEXT_ACTION_CONNECTTIMEOUT";
	public static final String BLEXT_ACTION_WRITEOK = "BLEXT_ACTION_WRITEOK";
	public static final String BLEXT_ACTION_RECVDATA = "BLEXT_ACTION_RECVDATA";
	
    public static final UUID UUID_SERVICE1	= UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE		= UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_READ		= UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");

	
	/**
	 * The current link: Connect replaces it, Close nulls it, and mGattCallback also uses it to
	 * start discovery.
	 */
	private BluetoothGatt mBluetoothGatt;
	
	/**
	 * When true, the constructor opens data.txt in external storage, writelog and
	 * onCharacteristicChanged append text lines to it, and Close closes that stream.
	 */
	boolean mbDebug = false;
	Context m_context;
	BluetoothManager bluetoothManager;
	BluetoothAdapter m_bthAdapt;
	BluetoothDevice m_bthDev;
	String m_strServerAddress;
	FileOutputStream fos;
	byte []szBthBuff = new byte[4096];
	byte []szBthBuff2 = new byte[4096];
	int m_nCurrentBuffPos = 0;
	int nErrorCount = 0;
	/**
	 * Set before each characteristic write and cleared in onCharacteristicWrite, whatever status
	 * the write reports.
	 */
	boolean mbWritting = false;
	/**
	 * Guards the once-per-link CONNECTED broadcast; it is reset on disconnect and by Close.
	 */
	boolean mbConnected = false;

	/**
	 * Filled by getService; IsConnected treats all three being non-null as a usable link.
	 */
	BluetoothGattService myBluetoothGattService1 = null;
	BluetoothGattCharacteristic mBluetoothGattCharacteristicRead = null;
	BluetoothGattCharacteristic mBluetoothGattCharacteristicWrite = null;

    public BLEXuetang(Context x) {

    	m_context = x;
        // Initializes a Bluetooth adapter through BluetoothManager.
        bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth; Connect then answers -1.
        m_bthAdapt = bluetoothManager.getAdapter();
        
        if(mbDebug) {
        	File sdCardDir = Environment.getExternalStorageDirectory();
            try {
    			String strFile = String.format("%s/data.txt",sdCardDir.getCanonicalPath());
    			// FileOutputStream without append truncates any earlier data.txt, so each instance
    			// starts a fresh log.
    			fos = new FileOutputStream(strFile);
     		} catch (FileNotFoundException e) {
     			e.printStackTrace();
     		} catch (IOException e) {
     			e.printStackTrace();
     		}
        }
    }

    public void SetContext(Context x) {
    	m_context = x;
    }
    
    /**
     * True only once getService has succeeded, not merely once the link is up; between
     * STATE_CONNECTED and the end of discovery it still returns false.
     */
    public boolean IsConnected() {
    	if (mBluetoothGatt == null || myBluetoothGattService1==null 
	    			|| mBluetoothGattCharacteristicRead==null
	    			|| mBluetoothGattCharacteristicWrite==null)
	    		return false;
    	else 
    		return true;
    }
    
    /**
     * Returns -1 without an adapter, -2 when Bluetooth is off, and otherwise 0 as soon as the
     * attempt has started; success or failure arrives later through mGattCallback.
     */
    @SuppressLint("NewApi")
	public int Connect(String address) {
    	
    	m_strServerAddress = address;
    	
    	if (m_bthAdapt == null)
    		return -1;
    			
		if (m_bthAdapt.isEnabled()==false) {
			return -2;
		}
		
		m_bthDev = m_bthAdapt.getRemoteDevice(m_strServerAddress);
		// Closing the previous GATT object first releases it, because the field is about to be
		// overwritten.
		if (mBluetoothGatt != null) mBluetoothGatt.close();

		// autoConnect false asks for a direct connection attempt instead of waiting in the
		// background for the device to appear.
		mBluetoothGatt = m_bthDev.connectGatt(m_context, false, mGattCallback);
		Log.i(TAG,"Connect 99");
		return 0;
	}
    
    /**
     * Must run after service discovery. It returns -4 if the service is missing, -6 if the write
     * characteristic is missing and -5 if the read one is; fields found before a failure stay set,
     * but IsConnected remains false.
     */
    @SuppressLint("NewApi")
	public int getService(){
    	
	    myBluetoothGattService1 = mBluetoothGatt.getService(UUID_SERVICE1);
	    if (myBluetoothGattService1==null) {
	   	     Log.i(TAG,"myBluetoothGattService1 == null");
	    	return -4;
	    }
	   	    	        	    	
	    mBluetoothGattCharacteristicWrite = myBluetoothGattService1.getCharacteristic(UUID_WRITE);
	    if (mBluetoothGattCharacteristicWrite==null) {
	   	     Log.i(TAG,"mBluetoothGattCharacteristicWrite == null");
	    	return -6;
	    }
	    
	    mBluetoothGattCharacteristicRead = myBluetoothGattService1.getCharacteristic(UUID_READ);
	    if (mBluetoothGattCharacteristicRead==null) {
		   	 Log.i(TAG,"mBluetoothGattCharacteristicRead == null");
	    	return -5;
	    }
	    
        // Turning notification on locally only routes incoming values to onCharacteristicChanged;
        // writing ENABLE_NOTIFICATION_VALUE to the read characteristic's descriptor is what asks
        // the peripheral to start sending them.
        mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicRead, true); 
        BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristicRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); 
        mBluetoothGatt.writeDescriptor(descriptor);
	    
		return 0;
    }
    
    /**
     * Releases the link and drops the cached service and characteristics, so IsConnected turns
     * false; mbConnected is reset here only when a GATT object existed.
     */
    public int Close() {
    	
    	if(mBluetoothGatt != null) {
    		mBluetoothGatt.close();
    		mBluetoothGatt = null;
    		
    		mbConnected = false;
    	}
    	
    	myBluetoothGattService1 = null;
    	mBluetoothGattCharacteristicRead = null;
    	mBluetoothGattCharacteristicWrite = null;
    	
    	if(mbDebug)
       		try {
 				fos.close();
 			} catch (IOException e1) {
 				e1.printStackTrace();
 			}	
    	
    	return 0;
    }
    
    /**
     * Writes at most min(20, forcedSize) bytes taken from the front of psz. With a 20-byte array
     * and forcedSize 20, nLen is 20 and equals the length, so the array goes out as is. With a
     * 32-byte array and forcedSize 32, nLen is 20, so only the first 20 bytes are copied and
     * written. A return of 0 means the write was issued; its completion comes through
     * onCharacteristicWrite.
     */
    public int Send(byte []psz, int forcedSize) {
    	
    	if (!IsConnected()) {
    		Log.i(TAG,"!IsConnected().");
    		return -1;
    	}
    	
    	{
    		// at most 20 bytes are written per packet
    		int nLen = Math.min(20, forcedSize);
    		if(nLen == psz.length) {
    			
    			mbWritting = true;
    			mBluetoothGattCharacteristicWrite.setValue(psz);
        		mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristicWrite);
        		
    		} else {
    			
    			byte pSend[] = new byte[nLen];
    			System.arraycopy(psz, 0, pSend, 0, nLen);
    			
    			mbWritting = true;
    			mBluetoothGattCharacteristicWrite.setValue(pSend);
        		mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristicWrite);
    			
    		}
		}

    	return 0;
    }
  
    /**
     * Writes the whole array with no 20-byte cap.
     */
    public int Send2(byte []psz) {
    	
    	// The fields are read into locals once, so a Close run from the callback between the check
    	// and the write cannot null them partway through.
    	BluetoothGatt gatt = mBluetoothGatt;
    	BluetoothGattCharacteristic charWrite = mBluetoothGattCharacteristicWrite;
    	if (!IsConnected() || gatt == null || charWrite == null) {
    		Log.i(TAG,"!IsConnected().");
    		return -1;
    	}
    	
    	{
			mbWritting = true;
			charWrite.setValue(psz);
    		gatt.writeCharacteristic(charWrite);
		}

    	return 0;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	Log.i(TAG,"onConnectionStateChange.");
            // Discovery starts here, and onServicesDiscovered carries on the setup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());

                writelog("BluetoothProfile.STATE_CONNECTED");
                
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                
            	mbConnected = false;
            	
            	// Close clears the cached characteristics, so IsConnected is already false when
            	// listeners hear of the disconnect.
            	Close();
            	
            	Intent intent = new Intent(BLEXT_ACTION_DISCONNECTED);
            	m_context.sendBroadcast(intent);
                
                Log.i(TAG, "Disconnected from GATT server.90909");
                
                writelog("BluetoothProfile.STATE_DISCONNECTED");
                
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            
        	if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                
                List<BluetoothGattService> ss = gatt.getServices();
                for (BluetoothGattService s : ss) {
                    Log.d(TAG, "Found service: " + s.getUuid());
                }
                
                // mbConnected stops a repeated discovery on the same link from broadcasting
                // CONNECTED a second time.
                if (getService() == 0 && !mbConnected)  {
                	Intent intent = new Intent(BLEXT_ACTION_CONNECTED);
                	m_context.sendBroadcast(intent);
                	
                	mbConnected = true;
                }

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
        	Log.w(TAG, "onCharacteristicRead received: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
        	
        	Log.w(TAG, "onCharacteristicChanged received: " + characteristic.getUuid());

        	final UUID uuid = characteristic.getUuid();
			// Only values from the read characteristic are forwarded; other characteristics are
			// just logged.
			if( UUID_READ.equals(uuid) ) {		
				
	           	byte []data = characteristic.getValue();

	           	if( data!=null && data.length > 0 ) {
	           	if(data!=null) {
	           		
	           		// %x on a Byte prints the unsigned value without padding, so bytes 0x85 and
	           		// 0x04 log as "2 bytes [85 4 ]".
	           		String strText = String.format("%d bytes [",data.length);
	    			for (int i=0; i< data.length; i++) {
	    				strText+= String.format("%x ", data[i]); 
	    			}
	    			strText+="]\r\n";
	           		Log.i(TAG,strText);
	           		
	           		Intent intent = new Intent(BLEXT_ACTION_RECVDATA);
					// setPackage limits delivery to this app's receivers; the extras carry the
					// byte count and the raw bytes.
					intent.setPackage(m_context.getPackageName());
					intent.putExtra("length", data.length);
					intent.putExtra("buffer", data);
					m_context.sendBroadcast(intent);
					
	           	}
	           	
	           	if(mbDebug) {
		           		final int size = data.length;
		           		String strText = String.format("%d bytes [",data.length);
		    			for (int i=0; i<size; i++) {
		    				strText+= String.format("%x ", data[i]); 
		    			}
		    			strText+="]\r\n";
		    		
			           	try {
			    			fos.write(strText.getBytes());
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
        	
    		mbWritting = false;
    	
        }
    };

    void writelog(String strText) {
    	if(mbDebug) {
			strText+="\r\n";
    		try {
				fos.write(strText.getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}	
    }
    
}
