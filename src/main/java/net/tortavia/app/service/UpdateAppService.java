/*
 * Downloads an update APK into an Update folder on external storage while showing a notification
 * that opens MainActivity when tapped. onStartCommand hands each intent to startDownload, which
 * reads the "url" and "titleId" extras, builds the notification, prepares the folder and file, and
 * starts a DownloadThread with the URL, the file and the shared UpdateHandler. When storage is not
 * mounted, DOWNLOAD_FAIL is sent to that handler instead and no thread is started.
 */
package net.tortavia.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

import jk.himoli.com.cn.R;
import net.tortavia.app.common.download.DownloadThread;
import net.tortavia.app.ui.MainActivity;

/**
 * 下载更新APP
 */
public class UpdateAppService extends Service {

	/**
	 * One handler, built around this service, is given to every DownloadThread, and the failure
	 * path sends its message here too.
	 */
	private Handler handler = new UpdateHandler(this);

	private File updateDir = null;

	File apkFile = null;

	NotificationManager notificationManager = null;

	Notification notification = null;
	
	private Intent mainIntent = null;
	
	PendingIntent pendingIntent = null;

	private String downloadUrl = null;
	
	DownloadThread downloader = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request begins a new download with the extras of that intent. The service is
		// not restarted after being killed, since a restart would come without that intent.
		startDownload(intent, flags, startId);
		return START_NOT_STICKY;
	}

	public void startDownload(Intent intent, int flags, int startId) {
		// E.g. titleId "7" gives CareeachApp_7.apk, while a missing extra is concatenated as
		// "null", giving CareeachApp_null.apk.
		String str = "CareeachApp_" +intent.getStringExtra("titleId") + ".apk";
		downloadUrl = intent.getStringExtra("url");
		// updateDir and apkFile are assigned only when external storage is mounted; without it the
		// download fails at once.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			this.updateDir = new File(Environment.getExternalStorageDirectory(), "/Careeach/Update/");
			this.apkFile = new File(this.updateDir.getPath(), str);
		}
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		mainIntent = new Intent(this, MainActivity.class);
		pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
		// 设置下载过程中，点击通知栏，回到主界面
		notification.icon = R.drawable.icon;
		
		notification.tickerText = "开始下载";
		notification.setLatestEventInfo(this, "念加", "0%", pendingIntent);
		// Notification id 0 is reused, so each new download replaces the previous notification
		// rather than adding another.
		notificationManager.notify(0, notification);
		if (updateDir == null) {
			handler.sendEmptyMessage(DownloadThread.DOWNLOAD_FAIL);
			return;
		}
		if (!this.updateDir.exists())
			updateDir.mkdirs();
		if (!apkFile.exists()){
			try {
				// A failure here is only printed, and the download thread is still started with
				// this file.
				apkFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		downloader = new DownloadThread(this.handler, downloadUrl, apkFile);
		downloader.start();
	}
}
