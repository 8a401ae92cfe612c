/*
 * Builds a transparent, focusable popup menu with four item groups that share one caller-supplied
 * click listener. It dismisses itself when a touch is released above the pop_layout view.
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

public class HealthDataPopupWindow extends PopupWindow {

	private View mMenuView;
	private ViewGroup family_ll_sports,family_ll_bloodpressure,family_ll_sleep,family_ll_bloodglucose;

	public HealthDataPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.health_popup_dialog, null);
		context.getWindowManager().getDefaultDisplay().getHeight();
		// The display width sets the popup width. On a 1080 px wide screen, the width is 1080/2 +
		// 50 = 590 px.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		// family_ll_sports
		family_ll_sports = (ViewGroup) mMenuView.findViewById(R.id.family_ll_sports);
		family_ll_sports.setOnClickListener(itemsOnClick);
		family_ll_bloodpressure = (ViewGroup) mMenuView.findViewById(R.id.family_ll_bloodpressure);
		family_ll_bloodpressure.setOnClickListener(itemsOnClick);
		family_ll_sleep = (ViewGroup) mMenuView.findViewById(R.id.family_ll_sleep);
		family_ll_sleep.setOnClickListener(itemsOnClick);
		family_ll_bloodglucose = (ViewGroup) mMenuView.findViewById(R.id.family_ll_bloodglucose);
		family_ll_bloodglucose.setOnClickListener(itemsOnClick);

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(w / 2 + 50);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.mystyle);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// pop_layout's top is measured within mMenuView's coordinates, the same ones
				// event.getY uses, so a y above it is outside the visible menu.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch that reaches mMenuView, whether or not the
				// popup was dismissed.
				return true;
			}
		});

	}

}
