package net.tortavia.app.ui;

import android.widget.ScrollView;

import net.tortavia.pullrefresh.ui.PullToRefreshBase;

/**
 * A pull on CardioHealthState reads on in its ECG file: samples added since the last read are
 * processed and drawn.
 */
class RefreshListener implements PullToRefreshBase.OnRefreshListener<ScrollView> {

	private CardioHealthState fragment;

	RefreshListener(CardioHealthState fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		fragment.startReadThread(false);
	}
}
