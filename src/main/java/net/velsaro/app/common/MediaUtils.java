package net.velsaro.app.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a file extension to its kind of content: "photo", "audio", "video" or "file".
 */
public class MediaUtils {

	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		for (String ext : new String[] { "jpg", "jpeg", "png", "gif", "bmp", "webp" })
			TYPES.put(ext, "photo");
		for (String ext : new String[] { "mp3", "amr", "wav", "aac", "m4a", "ogg", "mid", "wma" })
			TYPES.put(ext, "audio");
		for (String ext : new String[] { "mp4", "3gp", "avi", "rmvb", "mkv", "mov", "wmv", "flv" })
			TYPES.put(ext, "video");
	}

	/**
	 * The content kind of an extension such as "JPG" or "jpg" ("photo"); unknown extensions give
	 * "file".
	 */
	public static String getContentType(String fileFormat) {
		if (fileFormat == null)
			return "file";
		String type = TYPES.get(fileFormat.toLowerCase(Locale.US));
		return type == null ? "file" : type;
	}
}
