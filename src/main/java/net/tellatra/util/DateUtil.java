package net.tellatra.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date text to time stamps.
 */
public class DateUtil {

	/**
	 * Milliseconds since 1970 of a local time "yyyy-MM-dd HH:mm:ss"; 0 when the text does not
	 * parse.
	 */
	public static long getTimestamp(String dateTime) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
