/*
 * Builds a wrap-content popup from the doctorchat_content_dialog layout, whose single button
 * forwards clicks to the listener the caller passes in. It is focusable, uses the mystyle
 * animation and has a transparent background; the caller still has to show it.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import jk.himoli.com.cn.R;

public class DoctorChatContentPopupWindow extends PopupWindow {

	private View mMenuView;

	private Button btn_item;

	public DoctorChatContentPopupWindow(Activity context,
			View.OnClickListener itemsOnClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.doctorchat_content_dialog, null);
		context.getWindowManager().getDefaultDisplay().getHeight();
		context.getWindowManager().getDefaultDisplay().getWidth();

		btn_item = (Button) mMenuView.findViewById(R.id.btn_item);

		btn_item.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.mystyle);
		// Color 0 is fully transparent, so only the inflated layout's own drawing is visible.
		ColorDrawable dw = new ColorDrawable(0);
		this.setBackgroundDrawable(dw);
	}
}
