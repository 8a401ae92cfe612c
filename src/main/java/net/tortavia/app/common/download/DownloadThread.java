/*
 * Runs one download on its own thread, streaming the response body to target in 4096-byte chunks
 * and posting every outcome as a Message on the given Handler, which delivers it on that Handler's
 * thread.
 */
package net.tortavia.app.common.download;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into target and reports to handler: DOWNLOAD_PROGRESS with the percent in arg1
 * each time it grows, then DOWNLOAD_COMPLETE (obj = target) or DOWNLOAD_FAIL (obj = the exception).
 */
public class DownloadThread extends Thread {

	public static final int DOWNLOAD_PROGRESS = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_FAIL = 3;

	private Handler handler;
	private String url;
	private File target;

	public DownloadThread(Handler handler, String url, File target) {
		this.handler = handler;
		this.url = url;
		this.target = target;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Any status other than 200 becomes an IOException, so it reaches DOWNLOAD_FAIL the
			// same way a network error does.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// An unknown length comes back as -1, and the total > 0 check then skips progress
			// messages while the copy still finishes.
			long total = conn.getContentLength();
			is = conn.getInputStream();
			fos = new FileOutputStream(target);
			byte[] buffer = new byte[4096];
			long done = 0;
			int percent = 0;
			int len;
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				done += len;
				// A message goes out only when the whole percent rises. With a total of 10000,
				// reads of 4096 bytes report 40, then 81, then 100.
				if (total > 0 && done * 100 / total > percent) {
					percent = (int) (done * 100 / total);
					handler.sendMessage(handler.obtainMessage(DOWNLOAD_PROGRESS, percent, 0));
				}
			}
			fos.flush();
			handler.sendMessage(handler.obtainMessage(DOWNLOAD_COMPLETE, target));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(DOWNLOAD_FAIL, e));
		} finally {
			// A failure while closing is only logged, because the result message has already been
			// sent.
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
