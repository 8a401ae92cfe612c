package com.veltedor.btlinker;

/**
 * The user's linked device.
 */
public class UserInfor {

	/**
	 * Bluetooth address of the user's own device ("00:11:22:AA:BB:CC" form, as
	 * BluetoothDevice.getAddress() gives it). BlueToothTools keeps only the scanned device with
	 * this address; empty until one is known.
	 */
	public static String sMacAddress = "";
}
