package net.velsaro.app.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String helpers: blank test, lenient int parsing and reading a stream into text.
 */
public class StringUtils {

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isEmpty(String input) {
		if (input == null || input.length() == 0)
			return true;
		for (int i = 0; i < input.length(); i++) {
			if (!Character.isWhitespace(input.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Parses str as a decimal int; null or text that is not a number gives defValue.
	 */
	public static int toInt(String str, int defValue) {
		if (str == null)
			return defValue;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it. A read error ends the text at the point
	 * reached.
	 */
	public static String inputStream2String(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			return out.toString("UTF-8");
		} catch (IOException e) {
			return out.toString();
		}
	}
}
