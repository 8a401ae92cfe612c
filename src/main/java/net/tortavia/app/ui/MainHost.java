/*
 * Hosts a five-tab main screen in which each radio button in the layout switches the TabHost to
 * the tab with the matching tag, and each tab runs its own child activity. While the screen is in
 * the foreground it asks the AMap location proxy for network fixes and keeps the latest error-free
 * one in a shared static field. A broadcast receiver is registered in onCreate and removed in
 * onDestroy, and it turns photo-upload results into a status-bar notification. Back is
 * press-twice-to-exit unless needBackKey passes it through, and activity results go first to the
 * current tab's activity when it implements OnTabActivityResultListener.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppManager;
import net.tellatra.util.Util;

public class MainHost extends TabActivity implements CompoundButton.OnCheckedChangeListener,
		AMapLocationListener {
	private TabHost tabHost;
	private AppContext app;
	// 定位请求
	private LocationManagerProxy locationManagerProxy;
	// 精确定位
	public static AMapLocation aMapLocation = new AMapLocation("lbs");
    private NotificationManager nfManager;
	private BroadcastReceiver myRecever;
    static {
    	aMapLocation.setLatitude(0);
    	aMapLocation.setLongitude(0);
    }
    /**
     * Only read in this class: when true, Back skips the exit prompt and gets the default
     * handling.
     */
    public static boolean needBackKey = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext)getApplication();
		
		nfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setContentView(R.layout.main_host1);
		tabHost = getTabHost();
		// Each button's id must map to a tag in onCheckedChanged, or checking it switches nothing.
		RadioButton radioButton_family = (RadioButton) findViewById(R.id.mainhost_rb_family);
		radioButton_family.setOnCheckedChangeListener(this);
		RadioButton radioButton_service = (RadioButton) findViewById(R.id.mainhost_rb_service);
		radioButton_service.setOnCheckedChangeListener(this);
		RadioButton radioButton_discover = (RadioButton) findViewById(R.id.mainhost_rb_discover);
		radioButton_discover.setOnCheckedChangeListener(this);
		RadioButton radioButton_tweet = (RadioButton) findViewById(R.id.mainhost_rb_tweet);
		radioButton_tweet.setOnCheckedChangeListener(this);
		RadioButton radioButton_more = (RadioButton) findViewById(R.id.mainhost_rb_more);
		radioButton_more.setOnCheckedChangeListener(this);
		
		// Tags given here are the keys used by setCurrentTabByTag, so renaming one means changing
		// both places.
		tabHost.addTab(tabHost.newTabSpec("family")
				.setIndicator("1")
				.setContent(new Intent(this, MyFamily.class)));
		tabHost.addTab(tabHost.newTabSpec("service").setIndicator("2")
				.setContent(new Intent(this, HealthService.class)));
		tabHost.addTab(tabHost.newTabSpec("discover").setIndicator("3")
				.setContent(new Intent(this, LocationView.class)));
		tabHost.addTab(tabHost.newTabSpec("tweet").setIndicator("4")
				.setContent(new Intent(this, Guanai.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator("5")
				.setContent(new Intent(this, More.class)));
		tabHost.setCurrentTab(0);

        app.isCheckUp();
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        // Only this action string reaches the receiver; its int extra "action" picks the case, and
        // a missing extra defaults to 0, which matches no case and is ignored.
        intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
        myRecever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("action", 0);
                // 照片上传结果
                switch (action) {
                    case 131093:
                    {
                        // Clearing first, then notifying with id 0, leaves only the latest upload
                        // result in the status bar.
                        nfManager.cancelAll();

                        Notification notification = new Notification(
                                R.drawable.ic_launcher, "上传成功",
                                System.currentTimeMillis());

                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                        // DEFAULT_ALL asks for the default sound, vibration and lights in one
                        // assignment.
                        notification.defaults = Notification.DEFAULT_ALL;

                        notification.ledARGB = Color.BLUE;
                        notification.ledOnMS = 5000; // 闪光时间

                        CharSequence contentTitle = "Hi.茉莉";
                        CharSequence contentText = "上传照片成功";

                        Intent notificationIntent = new Intent(MainHost.this,
                                MainHost.class);
                        // Tapping the notification reopens this host screen.
                        PendingIntent contentItent = PendingIntent.getActivity(MainHost.this, 0, notificationIntent, 0);
                        notification.setLatestEventInfo(MainHost.this, contentTitle, contentText,
                                contentItent);
                        nfManager.notify(0, notification);
                    }
                    break;
                    // Same notification as the success case, differing only in ticker and body
                    // text.
                    case 131094:
                    {
                        nfManager.cancelAll();

                        Notification notification = new Notification(
                                R.drawable.ic_launcher, "上传失败",
                                System.currentTimeMillis());

                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                        notification.defaults = Notification.DEFAULT_ALL;

                        notification.ledARGB = Color.BLUE;
                       notification.ledOnMS = 5000; // 闪光时间

                        CharSequence contentTitle = "Hi.茉莉";
                        CharSequence contentText = "上传照片失败";

                        Intent notificationIntent = new Intent(MainHost.this,
                                MainHost.class);
                        PendingIntent contentItent = PendingIntent.getActivity(MainHost.this, 0, notificationIntent, 0);
                        notification.setLatestEventInfo(MainHost.this, contentTitle, contentText,
                                contentItent);
                        nfManager.notify(0, notification);
                    }
                    break;
                }
            }
        };
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(myRecever, intentFilter);
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.mainhost_rb_family:
			break;
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one button in the group also unchecks another, so only the true event switches
		// tabs and the false one is ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.mainhost_rb_family:
				tabHost.setCurrentTabByTag("family");
				break;
			case R.id.mainhost_rb_tweet:
				tabHost.setCurrentTabByTag("tweet");
				break;
			case R.id.mainhost_rb_service:
				tabHost.setCurrentTabByTag("service");
				break;

			case R.id.mainhost_rb_discover:
				tabHost.setCurrentTabByTag("discover");
				break;
			case R.id.mainhost_rb_more:
				tabHost.setCurrentTabByTag("more");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stays true for one second after the first Back press; a second press in that window exits.
	 */
	private boolean exit = false;
	private Handler handler = new Handler();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first ACTION_DOWN with no repeats counts, so holding Back or its key-up cannot
		// act as the second press.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
			if(needBackKey) {
				return super.dispatchKeyEvent(event);
			}
			if (exit) {
				AppManager.getAppManager().AppExit(this);
			} else {
				Util.toastS(this,"再按一次 退出程序");
				exit = true;
				// Resets the flag after 1000 ms, so two presses more than a second apart just show
				// the prompt again.
				handler.postDelayed(new Runnable() {
					public void run() {
						exit = false;
					}
				}, 1000);
			}
			// Consumes Back so the activity does not finish on the first press.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
      unregisterReceiver(myRecever);
      super.onDestroy();
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null fix or one with a nonzero error code is dropped and the previous value stays.
		if (location != null && location.getAMapException().getErrorCode() == 0) {
			// 精确地址
			aMapLocation = location;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// 高德定位 开始
	public void activate() {
		// The null check keeps repeated onResume calls from registering a second listener.
		if (locationManagerProxy == null) {
			locationManagerProxy = LocationManagerProxy.getInstance(this);
			// 网络定位，每60秒或移动10米更新一次
			locationManagerProxy.requestLocationData("lbs", 1000 * 60, 10, this);
		}
	}
	/**
	 * 停止定位
	 */
	public void deactivate() {
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(this);
			locationManagerProxy.destroy();
		}
		// Set to null even if it already was, so the next activate builds a fresh proxy.
		locationManagerProxy = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only between onResume and onPause.
		activate();
	}
	@Override
	protected void onPause() {
		super.onPause();
		deactivate();
	}
	// 结束
	public interface OnTabActivityResultListener {
        /**
		 * Access the result of the Activity
		 */
		void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The child activity in front of the tab host gets the result, then the default handling
		// runs.
		final Activity activity = getLocalActivityManager().getCurrentActivity();
        if (activity instanceof OnTabActivityResultListener) {
                       // Activity implements the listener
              ((OnTabActivityResultListener) activity).onTabActivityResult(requestCode, resultCode, data);
             }
		super.onActivityResult(requestCode, resultCode, data);
	}
}
