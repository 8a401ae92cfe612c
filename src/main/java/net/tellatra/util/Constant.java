package net.tellatra.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-wide values.
 */
public class Constant {

	/**
	 * The app's version name (e.g. "1.0.3"), sent to the server as mobile_version; "" when it
	 * cannot be read.
	 */
	public static String getVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
