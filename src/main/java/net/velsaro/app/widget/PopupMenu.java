/*
 * Popup that inflates a given layout at half the screen width plus 50 px, with wrap-content
 * height, focus and a transparent background. show() places it below the anchor view and shifts it
 * left so that its right edge sits 10 px inside the anchor's right edge.
 */
package net.velsaro.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import jk.himoli.com.cn.R;

public class PopupMenu extends PopupWindow {
	private View mMenuView;
	private View dropView;
	private int xoffInPixels;

	public PopupMenu(Activity context, int resource, View dropDownAs) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(resource, null);
		int h = context.getWindowManager().getDefaultDisplay().getHeight();
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		this.setContentView(mMenuView);
		// Example: on a 1080 px wide display the popup is 1080 / 2 + 50 = 590 px wide.
		this.setWidth(w / 2 + 50);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.mystyle);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		this.setBackgroundDrawable(dw);

		// a tap released above the menu content closes the popup
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				int height = mMenuView.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the content view, not only the closing
				// tap.
				return true;
			}
		});

		dropView = dropDownAs;
	}

	/**
	 * Every id must exist in the inflated layout; if one is missing, findViewById returns null and
	 * the call throws.
	 */
	public void setOnClickListener(int[] clickableIDs, View.OnClickListener listener) {
		for (int i = 0; i < clickableIDs.length; i++) {
			View view = mMenuView.findViewById(clickableIDs[i]);
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Lookups go to the inflated menu content, not to the popup's window.
	 */
	public View findViewById(int id) {

		return mMenuView.findViewById(id);

	}

	public void show() {

		// Example: a 590 px popup and a 100 px anchor give 590 - 100 + 10 = 500, so the offset is
		// -500. The popup's right edge then lands 10 px left of the anchor's right edge.
		xoffInPixels = getWidth() - dropView.getWidth() + 10;
		showAsDropDown(dropView, -xoffInPixels, 0);
	}
}
