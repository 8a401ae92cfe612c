package net.velsaro.app.common;

import java.io.File;
import java.text.DecimalFormat;

/**
 * File name and size helpers.
 */
public class FileUtils {

	/**
	 * The last path segment: "/sdcard/a/b.jpg" and "http://x/a/b.jpg" both give "b.jpg".
	 */
	public static String getFileName(String filePath) {
		if (StringUtils.isEmpty(filePath))
			return "";
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	/**
	 * The extension without the dot ("jpg" for "b.jpg"), or "" when the name has none.
	 */
	public static String getFileFormat(String fileName) {
		if (StringUtils.isEmpty(fileName))
			return "";
		String name = getFileName(fileName);
		int point = name.lastIndexOf('.');
		if (point < 0)
			return "";
		return name.substring(point + 1);
	}

	/**
	 * Total size in bytes of the files under dir, counted recursively. A missing dir counts 0.
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.isDirectory())
			return 0;
		long dirSize = 0;
		File[] files = dir.listFiles();
		if (files == null)
			return 0;
		for (File file : files) {
			if (file.isFile()) {
				dirSize += file.length();
			} else if (file.isDirectory()) {
				dirSize += getDirSize(file);
			}
		}
		return dirSize;
	}

	/**
	 * Human-readable size: 512 gives "512B", 2048 gives "2.00KB", then MB and GB.
	 */
	public static String formatFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#0.00");
		if (fileS < 1024) {
			return fileS + "B";
		} else if (fileS < 1048576) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			return df.format((double) fileS / 1048576) + "MB";
		} else {
			return df.format((double) fileS / 1073741824) + "GB";
		}
	}
}
