/*
 * Edits the service's shared notification in place and re-posts it under id 0, so each download
 * state replaces the last one; message codes outside the three cases are ignored.
 */
package net.tortavia.app.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import net.tortavia.app.common.download.DownloadThread;

/**
 * Shows UpdateAppService's download in its notification (id 0): the percent while it runs, then
 * "点击安装" with an install intent, or the failure; the service stops when the download ends.
 */
class UpdateHandler extends Handler {

	private UpdateAppService service;

	UpdateHandler(UpdateAppService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		// The app's label is the title of every state and is read again for each message.
		CharSequence title = service.getApplicationInfo().loadLabel(service.getPackageManager());
		switch (msg.what) {
		case DownloadThread.DOWNLOAD_PROGRESS:
			// arg1 carries the percent, e.g. 42 shows "42%"; the current pendingIntent is kept.
			service.notification.setLatestEventInfo(service, title, msg.arg1 + "%", service.pendingIntent);
			service.notificationManager.notify(0, service.notification);
			break;
		case DownloadThread.DOWNLOAD_COMPLETE:
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(service.apkFile), "application/vnd.android.package-archive");
			// pendingIntent is replaced before the update, so a tap on the finished notification
			// opens the installer for apkFile.
			service.pendingIntent = PendingIntent.getActivity(service, 0, installIntent, PendingIntent.FLAG_IMMUTABLE);
			service.notification.tickerText = "下载完成";
			service.notification.setLatestEventInfo(service, title, "下载完成，点击安装", service.pendingIntent);
			service.notificationManager.notify(0, service.notification);
			service.stopSelf();
			break;
		case DownloadThread.DOWNLOAD_FAIL:
			service.notification.tickerText = "下载失败";
			// A failure keeps the earlier pendingIntent, so a tap does what it did during
			// progress.
			service.notification.setLatestEventInfo(service, title, "下载失败", service.pendingIntent);
			service.notificationManager.notify(0, service.notification);
			service.stopSelf();
			break;
		}
	}
}
