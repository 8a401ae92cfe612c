package net.velsaro.app.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic on date texts. A date is "now" or text such as "2015-3-8", "2015-03-08 07:30"
 * or "2015-03-08 07:30:00" ('/' may separate the date too). Parts: "Y" year, "M" month, "D" or
 * "d" day, "w" week (DateAdd/DateDiff), "H" or "h" hour, "m" or "n" minute, "s" second.
 */
public class AjaxDate {

	/** the text form DateAdd returns */
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private static final String[] PATTERNS = { "yyyy-M-d H:m:s", "yyyy-M-d H:m", "yyyy-M-d",
			"yyyy/M/d H:m:s", "yyyy/M/d H:m", "yyyy/M/d" };

	/** One field of a date: Getdate("M", "now") is the current month, 1 to 12. */
	public static int Getdate(String part, String date) {
		Date d = toDate(date);
		if (d == null) {
			return 0;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int field = toField(part);
		if (field < 0) {
			return 0;
		}
		return field == Calendar.MONTH ? c.get(field) + 1 : c.get(field);
	}

	/**
	 * The date n parts after date (before it when n is negative), as "yyyy-MM-dd HH:mm:ss";
	 * DateAdd("d", -1, "2015-03-01 00:00:00") is "2015-02-28 00:00:00". An unreadable date gives
	 * "".
	 */
	public String DateAdd(String part, int n, String date) {
		Date d = toDate(date);
		int field = toField(part);
		if (d == null || field < 0) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		if ("w".equalsIgnoreCase(part) || "ww".equalsIgnoreCase(part)) {
			c.add(Calendar.DAY_OF_MONTH, n * 7);
		} else {
			c.add(field, n);
		}
		return new SimpleDateFormat(DATE_TIME).format(c.getTime());
	}

	/**
	 * How many parts lie from date1 to date2 (negative when date2 is earlier). Days, weeks,
	 * months and years count calendar boundaries: from "2015-03-08 00:00:00" to a time later on
	 * 2015-03-08 is 0 days, to any time on 2015-03-09 is 1. Hours, minutes and seconds count whole
	 * units. An unreadable date gives 0.
	 */
	public int DateDiff(String part, String date1, String date2) {
		Date d1 = toDate(date1);
		Date d2 = toDate(date2);
		int field = toField(part);
		if (d1 == null || d2 == null || field < 0) {
			return 0;
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		switch (field) {
		case Calendar.YEAR:
			return c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
		case Calendar.MONTH:
			return (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12 + c2.get(Calendar.MONTH)
					- c1.get(Calendar.MONTH);
		case Calendar.DAY_OF_MONTH:
			int days = daysBetween(c1, c2);
			if ("w".equalsIgnoreCase(part) || "ww".equalsIgnoreCase(part)) {
				return days / 7;
			}
			return days;
		case Calendar.HOUR_OF_DAY:
			return (int) ((d2.getTime() - d1.getTime()) / (60 * 60 * 1000L));
		case Calendar.MINUTE:
			return (int) ((d2.getTime() - d1.getTime()) / (60 * 1000L));
		default:
			return (int) ((d2.getTime() - d1.getTime()) / 1000L);
		}
	}

	/** whole calendar days from c1's day to c2's day */
	private static int daysBetween(Calendar c1, Calendar c2) {
		Calendar a = (Calendar) c1.clone();
		Calendar b = (Calendar) c2.clone();
		for (Calendar c : new Calendar[] { a, b }) {
			c.set(Calendar.HOUR_OF_DAY, 12);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
	}

	private static int toField(String part) {
		if (part == null) {
			return -1;
		}
		if (part.equals("Y") || part.equalsIgnoreCase("y") || part.equalsIgnoreCase("yyyy")) {
			return Calendar.YEAR;
		}
		if (part.equals("M")) {
			return Calendar.MONTH;
		}
		if (part.equalsIgnoreCase("d") || part.equalsIgnoreCase("w") || part.equalsIgnoreCase("ww")) {
			return Calendar.DAY_OF_MONTH;
		}
		if (part.equalsIgnoreCase("h")) {
			return Calendar.HOUR_OF_DAY;
		}
		if (part.equals("m") || part.equalsIgnoreCase("n")) {
			return Calendar.MINUTE;
		}
		if (part.equalsIgnoreCase("s")) {
			return Calendar.SECOND;
		}
		return -1;
	}

	/** "now" is the current time; other text is read with PATTERNS, or gives null. */
	static Date toDate(String date) {
		if (date == null) {
			return null;
		}
		String text = date.trim();
		if (text.equalsIgnoreCase("now")) {
			return new Date();
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// try the next, shorter pattern
			}
		}
		return null;
	}
}
