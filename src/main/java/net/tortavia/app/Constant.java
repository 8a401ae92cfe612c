/*
 * Holds shared names: five broadcast action strings (MyBLE sends ACTION_CONNECTTIMEOUT) and seven
 * integer step codes from 0 to 6; the strings differ from BLEXuetang's BLEXT_ values, so a
 * receiver for one set does not catch the other.
 */
package net.tortavia.app;

public class Constant {
	public static final String ACTION_CONNECTED = "ACTION_CONNECTED";
	public static final String ACTION_DISCONNECTED = "ACTION_DISCONNECTED";
	public static final String ACTION_CONNECTTIMEOUT = "ACTION_CONNECTTIMEOUT";
	public static final String ACTION_WRITEOK = "ACTION_WRITEOK";
	public static final String ACTION_RECVDATA = "ACTION_RECVDATA";
	
	public static final int ACTION_READY = 0;
	public static final int ACTION_GETTOTAL = 1;
	public static final int ACTION_PASSWORD = 2;
	public static final int ACTION_GETHOURDATA = 3;
	public static final int ACTION_GETHOURDATA3 = 4;
	public static final int ACTION_GETCURSTEPS = 5;
	public static final int ACTION_DEVICESETTING = 6;
}
