/*
 * Finishes the activity given at construction whenever the view it listens to is clicked.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.view.View;

/**
 * AppPushbox's close button: closes the box.
 */
class CloseListener implements View.OnClickListener {
	private final Activity activity;

	CloseListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
