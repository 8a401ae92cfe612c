package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * AppPushbox's message text: opens the system messages as a push notification does
 * (NotifyUtil.addAppNotify), then closes the box.
 */
class NotifyClickListener implements View.OnClickListener {
	private final Activity activity;

	NotifyClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, SystemMessage.class);
		intent.putExtra("fromnotify", true);
		activity.startActivity(intent);
		activity.finish();
	}
}
