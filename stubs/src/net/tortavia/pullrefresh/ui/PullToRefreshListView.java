// Stand-in for the app's second pull-to-refresh library copy (net.tortavia.pullrefresh): wraps a ListView.
package net.tortavia.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}
}
