// Stand-in for the app's second pull-to-refresh library copy (net.tortavia.pullrefresh): wraps a ScrollView.
package net.tortavia.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context) {
		return new ScrollView(context);
	}
}
