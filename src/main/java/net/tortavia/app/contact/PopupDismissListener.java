/*
 * Restores full window opacity when a popup closes, undoing the 0.5 alpha that
 * ContactSelectPopup.showAtLocation sets.
 */
package net.tortavia.app.contact;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Brightens the screen that ContactSelectPopup dimmed, once the popup closes.
 */
public class PopupDismissListener implements PopupWindow.OnDismissListener {

	private Activity activity;

	public PopupDismissListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = 1f;
		// The changed attributes only take effect once they are set back on the window.
		activity.getWindow().setAttributes(params);
	}
}
