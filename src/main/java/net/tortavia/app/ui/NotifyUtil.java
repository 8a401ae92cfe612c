/*
 * Posts one auto-cancelling status-bar notification that opens the given activity when tapped.
 */
package net.tortavia.app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jk.himoli.com.cn.R;

public class NotifyUtil
{
    public static void addAppNotify(Context context, String strTicker, String strTitle, String strNotify, Class<?> onClickToOpenClass, int defaults)
    {
    	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    	Notification notif = new Notification();
    	notif.icon = R.drawable.ic_launcher;
    	notif.tickerText = strTicker;
    	notif.defaults = defaults;
    	notif.audioStreamType = -1;
    	notif.flags |= Notification.FLAG_AUTO_CANCEL; // CLEAR BY CLICK

    	Intent intent = new Intent(context, onClickToOpenClass);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// The target activity can check "fromnotify" to tell that it was launched from a
    	// notification.
    	intent.putExtra("fromnotify", true);
    	// FLAG_ONE_SHOT means this pending intent can fire only once.
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    	notif.setLatestEventInfo(context, strTitle, strNotify, contentIntent);

    	// The fixed id 1 means each call replaces the previous notification from this helper
    	// instead of stacking a new one.
    	nm.notify(1, notif);
    }
}
