// Stand-in for the pull-to-refresh library's list (com.lee.pullrefresh): a ListView that asks for more at its
// last item.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		watchListEnd(getRefreshableView());
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}
}
