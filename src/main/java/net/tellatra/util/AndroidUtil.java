package net.tellatra.util;

import android.os.Bundle;

/**
 * Android debugging helpers.
 */
public class AndroidUtil {

	/**
	 * The bundle's entries as text, one "\nkey:K, value:V" per entry, for logging.
	 */
	@SuppressWarnings("deprecation")
	public static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		if (bundle == null)
			return sb.toString();
		for (String key : bundle.keySet()) {
			sb.append("\nkey:").append(key).append(", value:").append(bundle.get(key));
		}
		return sb.toString();
	}
}
