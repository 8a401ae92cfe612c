// Stand-in for the pull-to-refresh library's scroll view (com.lee.pullrefresh): a ScrollView that asks for more
// when scrolled to its bottom.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Reports the end once the ScrollView's bottom reaches its first child's bottom; at scroll zero
 * nothing loads.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		this(context, null);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final ScrollView scrollView = getRefreshableView();
		scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				View content = scrollView.getChildAt(0);
				if (content != null && scrollY > 0 && scrollY + scrollView.getHeight() >= content.getHeight()) {
					onReachedEnd(content.getHeight(), false);
				}
			}
		});
	}

	@Override
	protected ScrollView createRefreshableView(Context context) {
		return new ScrollView(context);
	}
}
