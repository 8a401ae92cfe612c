/*
 * Shows a pushed message's "title" and "notify" extras in a box whose window turns the screen on,
 * dismisses the keyguard and appears over the lock screen. The close icon gets a CloseListener and
 * the message text gets a NotifyClickListener, each built around this activity.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import jk.himoli.com.cn.R;

/**
 * 主要功能：服务器端消息推送内容显示
 */
public class AppPushbox extends Activity {

	private Intent launchIntent = null;

	private TextView titleView = null;

	private TextView notifyView = null;

	private ImageView closeButton = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		// 点亮屏幕并显示在锁屏之上
		window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON
				| LayoutParams.FLAG_TURN_SCREEN_ON
				| LayoutParams.FLAG_DISMISS_KEYGUARD
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.setContentView(R.layout.layout_activity_appbox);
		
		launchIntent = getIntent();
		// A missing extra gives null, which TextView shows as empty text.
		String title = launchIntent.getStringExtra("title");
		String notify = launchIntent.getStringExtra("notify");
		
		titleView = (TextView)findViewById(R.id.appbox_title); 
		notifyView = (TextView)findViewById(R.id.appbox_notify);
		closeButton = (ImageView)findViewById(R.id.appbox_close);
		
		titleView.setText(title);
		notifyView.setText(notify);
		
		closeButton.setOnClickListener(new CloseListener(this));
		notifyView.setOnClickListener(new NotifyClickListener(this));
		
		
	}

	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
