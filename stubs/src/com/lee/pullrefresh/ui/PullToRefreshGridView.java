// Stand-in for the pull-to-refresh library's grid (com.lee.pullrefresh): a GridView that asks for more at its
// last item.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		this(context, null);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		watchListEnd(getRefreshableView());
	}

	@Override
	protected GridView createRefreshableView(Context context) {
		return new GridView(context);
	}
}
