/*
 * Handles broadcasts from the JPush SDK by switching on the intent action. Registration is only
 * logged. Custom messages and notifications have their JSON extras parsed for an integer "type",
 * and an opened notification may launch the login screen. A type of 999 ends a logged-in session:
 * it logs out, clears stored login data, cookies and cache, then exits the app. Any other
 * custom-message type becomes a local notification plus an in-process broadcast.
 */
package net.tortavia.app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppManager;
import net.tellatra.util.AndroidUtil;
import net.tellatra.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	
	private static final String TAG = "MyReceiver";
	private static final String TYPE_THIS = "start";
	private NotificationManager nm;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (nm == null) {
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Bundle bundle = intent.getExtras();
		Util.i(TAG, "onReceive - " + intent.getAction() + ", extras: " + AndroidUtil.printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Util.i(TAG, "JPush用户注册成功");
			
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Util.i(TAG, "接受到推送下来的自定义消息");
			receivingMessage(context, bundle);
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Util.i(TAG, "接受到推送下来的通知");
			receivingNotification(context, bundle);
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Util.i(TAG, "用户点击打开了通知");
			// 打开自定义的Activity
			openNotification(context, bundle);
			
		} else {
			Util.i(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Reads the title, body and JSON extras of a custom message. optInt returns 0 when "type" is
	 * absent, so such messages take the default branch.
	 */
	private void receivingMessage(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		Util.i(TAG, " title : " + title);
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		Util.i(TAG, "message : " + message);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Util.i(TAG, "extras : " + extras);

		AppContext app = (AppContext) context.getApplicationContext();

		try {
			JSONObject json = new JSONObject(extras);
			int type = json.optInt("type");
			switch (type) {
			case 999: // 在其它设备上登录
				if (app.isLogin()) {
					// The notification opens UserLogin, and the message text serves as both the
					// ticker and the body.
					NotifyUtil.addAppNotify(context, message, title, message, UserLogin.class, Notification.DEFAULT_ALL);
					Util.toastS(context, "您的Hi.茉莉账号已经在其它设备上登录！如果不是您本人的操作，请注意您的账号安全！");

					// Teardown runs only while logged in, so a repeated 999 after logout does
					// nothing. AppExit comes last, after all local session state has been wiped.
					app.Logout();
					app.cleanLoginInfo();
					app.cleanCookie();
					app.clearAppCache();
					AppManager.getAppManager().AppExit(context);
				}
				break;
			default:
				// Any type other than 999 is routed to the SystemMessage screen.
				NotifyUtil.addAppNotify(context, message, title, message, SystemMessage.class, Notification.DEFAULT_ALL);

				// 立即通知其它视图更新
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
				// This action string must match the one registered by local listeners.
				// LocalBroadcastManager delivers it only inside this process.
				Intent intent = new Intent("ACTION_NEWSYSMESSAGE");
				manager.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Util.w(TAG, "Unexpected: extras is not a valid json", e);
		}
	}
	
	/**
	 * Posts no notification of its own. Only type 999 triggers the same forced logout as for
	 * custom messages, and every other type is ignored.
	 */
	private void receivingNotification(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		Util.i(TAG, " title : " + title);
		String message = bundle.getString(JPushInterface.EXTRA_ALERT);
		Util.i(TAG, "message : " + message);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Util.i(TAG, "extras : " + extras);

		AppContext app = (AppContext) context.getApplicationContext();

		try {
			JSONObject json = new JSONObject(extras);
			int type = json.optInt("type");
			switch (type) {
			case 999: // 在其它设备上登录
				if (app.isLogin()) {
					Util.toastS(context, "您的Hi.茉莉账号已经在其它设备上登录！如果不是您本人的操作，请注意您的账号安全！");

					app.Logout();
					app.cleanLoginInfo();
					app.cleanCookie();
					app.clearAppCache();
					AppManager.getAppManager().AppExit(context);
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Util.w(TAG, "Unexpected: extras is not a valid json", e);
		}
	}
	
	/**
	 * Only type 999 leads anywhere. UserLogin is started with FLAG_ACTIVITY_NEW_TASK because a
	 * receiver context is not an Activity.
	 */
	private void openNotification(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		AppContext app = (AppContext) context.getApplicationContext();
		
		try {
			JSONObject json = new JSONObject(extras);
			int type = json.optInt("type");
			switch (type) {
			case 999: // 在其它设备上登录
					Intent intent = new Intent(context, UserLogin.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				break;
			}
		} catch (Exception e) {
			// This catch is broader than in the other handlers, so any failure while parsing or
			// starting the activity is logged rather than thrown out of onReceive.
			Util.w(TAG, "Unexpected: extras is not a valid json", e);
		}
	}

}
