// Stand-in for the pull-to-refresh library's loading layout (com.lee.pullrefresh): the footer shown while more
// items load.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoadingLayout extends FrameLayout {

	public LoadingLayout(Context context) {
		super(context);
		TextView text = new TextView(context);
		text.setText("正在加载...");
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
