package net.velsaro.app.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Small conversions for values read from replies and screens: date texts, numbers from objects,
 * request values and random ids.
 */
public class AjaxXml {

	private static final Random RANDOM = new Random();

	/**
	 * Formats a date ("now" or a date text, see AjaxDate) with a format made of YY04 (year), YY02
	 * (two-digit year), MM (month), DD (day), HH (hour), MI (minute) and SS (second):
	 * Get_Date("2015-3-8 07:05:00", "YY04-MM-DD") is "2015-03-08", Get_Date("now", "HH:MI") the
	 * current time. A date that cannot be read is returned unchanged.
	 */
	public static String Get_Date(String date, String format) {
		Date d = AjaxDate.toDate(date);
		if (d == null) {
			return date == null ? "" : date;
		}
		return new SimpleDateFormat(toPattern(format)).format(d);
	}

	/** the SimpleDateFormat pattern of a Get_Date format */
	private static String toPattern(String format) {
		String[][] tokens = { { "YY04", "yyyy" }, { "YY02", "yy" }, { "MM", "MM" }, { "DD", "dd" },
				{ "HH", "HH" }, { "MI", "mm" }, { "SS", "ss" } };
		StringBuilder pattern = new StringBuilder();
		int i = 0;
		next: while (i < format.length()) {
			for (String[] token : tokens) {
				if (format.startsWith(token[0], i)) {
					pattern.append(token[1]);
					i += token[0].length();
					continue next;
				}
			}
			char c = format.charAt(i++);
			if (c == '\'') {
				pattern.append("''");
			} else if (Character.isLetter(c)) {
				pattern.append('\'').append(c).append('\'');
			} else {
				pattern.append(c);
			}
		}
		return pattern.toString();
	}

	/** the object's text, or "" for null */
	public static String getString(Object value) {
		return value == null ? "" : value.toString();
	}

	/** the object's whole number, or defValue when it has none */
	public static int getInt(Object value, int defValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(getString(value).trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/** the object's number, or 0 when it has none */
	public static double getDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.parseDouble(getString(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The text percent-encoded as UTF-8 for a request value; a space becomes %20. */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/** a random number of the given count of digits, without a leading zero, as text */
	public static String Getrandom(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(i == 0 ? 1 + RANDOM.nextInt(9) : RANDOM.nextInt(10));
		}
		return sb.toString();
	}
}
