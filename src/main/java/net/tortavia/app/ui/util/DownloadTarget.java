package net.tortavia.app.ui.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files into folders of the external storage. Folders are named relative to its root,
 * e.g. "tmp/" holds CardioHealthState's test.ecg.
 */
public class DownloadTarget {

	/**
	 * Saves url as folder/name, replacing an older copy. Returns 0, or -1 when the download
	 * failed.
	 */
	public int download(String url, String folder, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return -1;
				}
				InputStream in = conn.getInputStream();
				try {
					OutputStream out = new FileOutputStream(new File(dir, name));
					try {
						byte[] buffer = new byte[4096];
						int len;
						while ((len = in.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				return 0;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Deletes the folder (relative to the external storage root) with everything in it. */
	public static void deleteFolder(String folder) {
		delete(new File(Environment.getExternalStorageDirectory(), folder));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
