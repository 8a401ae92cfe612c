package net.tellatra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.velsaro.app.api.Doc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared static helpers: toasts, MD5 keys, dp conversion, date and time text, WeChat share
 * helpers, JSON row conversion and logging.
 */
public class Util {

	public static void toastS(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void toastS(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toastL(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void toastL(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showToastS(Context context, String text) {
		toastS(context, text);
	}

	public static void showToastS(Context context, int resId) {
		toastS(context, resId);
	}

	public static void showToastL(Context context, int resId) {
		toastL(context, resId);
	}

	/**
	 * The 16 middle characters (8 to 23) of the lower-case hex MD5 of the UTF-8 text.
	 */
	public static String MD5Lower16(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.substring(8, 24);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * dp to whole pixels for the screen density, rounded.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Date text "yyyy-MM-dd"; month is 1-based (2015, 1, 5 gives "2015-01-05").
	 */
	public static String getData(int year, int month, int day) {
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}

	/**
	 * Time text "HH:mm" (8, 5 gives "08:05").
	 */
	public static String getTime(int hour, int minute) {
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The bitmap as JPEG bytes (quality 85, small enough for a WeChat share thumbnail of 150 px),
	 * recycling it when needRecycle.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * A unique WeChat request transaction id: type followed by the current time in ms.
	 */
	public static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * One Doc per JSON object of the array, holding the object's keys and values.
	 */
	public static List<Doc> getlist(JSONArray array) {
		List<Doc> list = new ArrayList<Doc>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null)
				continue;
			Doc doc = new Doc();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				doc.put(key, obj.opt(key));
			}
			list.add(doc);
		}
		return list;
	}

	/**
	 * The JSON objects of the array in order, as a modifiable list.
	 */
	public static List<JSONObject> asList(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null)
				list.add(obj);
		}
		return list;
	}

	/**
	 * How long ago a server time stamp (seconds since 1970) was: "刚刚", "5分钟前", "3小时前",
	 * "2天前", or the date "yyyy-MM-dd" after 30 days.
	 */
	public static String getStandardDate(long timeStamp) {
		long millis = timeStamp * 1000L;
		long diff = System.currentTimeMillis() - millis;
		if (diff < 0)
			diff = 0;
		long minutes = diff / (60 * 1000L);
		long hours = diff / (60 * 60 * 1000L);
		long days = diff / (24 * 60 * 60 * 1000L);
		if (minutes < 1)
			return "刚刚";
		if (hours < 1)
			return minutes + "分钟前";
		if (days < 1)
			return hours + "小时前";
		if (days <= 30)
			return days + "天前";
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}

	public static void println(String msg) {
		System.out.println(msg);
	}
}
