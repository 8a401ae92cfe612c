/*
 * Shared constants: a system-message action name and two player message codes.
 */
package net.tortavia.app;

public interface AppConstant
{	
	public final static String ACTION_SYSMSG="ACTION_SYSMSG";

	public class PlayerMag{
		public static final int PLAY_MAG = 1;
		
		public static final int PAUSE = 2;
	}
	
	
	
}
