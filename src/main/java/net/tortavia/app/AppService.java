/*
 * A worker thread compresses the tweet, shares or posts it through ApiClient, broadcasts the
 * outcome, removes the progress notification and stops the service. Meanwhile onStartCommand posts
 * an ongoing notification. Binding returns a LocalBinder that hands back this service.
 */
package net.tortavia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import jk.himoli.com.cn.R;

import net.tortavia.app.ui.MainHost;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Tweet;

/**
 * Uploads the Tweet passed in the start intent on a background thread. The result is broadcast as
 * "jk.tortavia.com.cn.MOMENT" with the author's userid.
 */
public class AppService extends Service 
{
    private NotificationManager nfManager;
    private AppContext app;
    
	public static final String TAG = "AppService";
	
	private final IBinder mBinder = new LocalBinder(); 
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	} 
	
	public class LocalBinder extends Binder 
	{  
		AppService getService(){  
                return AppService.this;  
        }  

	}
	@Override
	public void onCreate() 
	{  
        app = (AppContext) getApplication();
		nfManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
		super.onCreate();  
	} 
	/**
	 * Kept as a field because the worker thread reads it after onStartCommand returns. A later
	 * start command replaces the value that any still-running thread sees.
	 */
	private Tweet tweet;
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		tweet = (Tweet) intent.getSerializableExtra("tweet");
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Starts as a new Result so that res is not null when an AppException skips the
				// API call.
				Result res = new Result();
				try {
					tweet.compressFile();
					// An isShare value of 1 selects shareTweet; any other value posts a new tweet.
					if (tweet.getIsShare()==1) {
						res = ApiClient.shareTweet(app,tweet);
					}else {
						res =ApiClient.postTweet(app,tweet);
					}
				} catch (AppException e) {
					e.printStackTrace();					
				}
				Intent intent = new Intent();
				intent.setAction("jk.tortavia.com.cn.MOMENT");
				intent.putExtra("userid", tweet.getAuthorId());
				// On success the broadcast carries action 131093 and the fsID. Otherwise it
				// carries 131094 and the Result itself.
				if (res.OK()) {
					intent.putExtra("action", 131093);
					intent.putExtra("fsID", tweet.getFsid());
				}else{
					intent.putExtra("action", 131094);
					intent.putExtra("result", res);
				}
				sendBroadcast(intent);	

				// Id 0 matches the notify call below, so this removes the progress notification.
				nfManager.cancel(0);
				stopSelf();
			}
		}).start();

	    // Posted after the thread starts. The ongoing and no-clear flags keep it shown until the
	    // worker cancels id 0.
	    Notification notification = new Notification(R.drawable.ic_launcher,"正在上传...",System.currentTimeMillis());  
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;  
	    notification.flags |= Notification.FLAG_NO_CLEAR;  
	    CharSequence contentTitle = "Hi.茉莉";  
	    CharSequence contentText = "正在上传...";  
	    Intent notificationIntent = new Intent(this, MainHost.class);  
	    PendingIntent contentItent = PendingIntent.getActivity(this, 0,notificationIntent,0);  
	    notification.setLatestEventInfo(this, contentTitle, contentText, contentItent);  
	    nfManager.notify(0,notification);
	   
		// Not recreated after being killed, so an interrupted upload is not retried automatically.
		return START_NOT_STICKY;
	} 
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);  
	}     

	
}
