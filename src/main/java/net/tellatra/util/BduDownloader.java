package net.tellatra.util;

import android.app.Dialog;
import android.content.Context;

/**
 * Downloader for chat voice files; loading is the progress dialog shown while a download runs,
 * which the caller dismisses once playback can start.
 */
public class BduDownloader {

	public Dialog loading;

	public BduDownloader(Context context) {
	}
}
