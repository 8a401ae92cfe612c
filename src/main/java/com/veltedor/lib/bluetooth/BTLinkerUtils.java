package com.veltedor.lib.bluetooth;

/**
 * Names shared by the Bluetooth helpers of this package.
 */
public class BTLinkerUtils {

	/**
	 * Broadcast action that BlueToothTools sends (extra "ACTION" = "RegisterBluetooth") whenever
	 * its LE scan sees a device.
	 */
	public static final String BTLINKER_UTILS_RECEIVER = "com.veltedor.lib.bluetooth.BTLINKER_UTILS_RECEIVER";
}
