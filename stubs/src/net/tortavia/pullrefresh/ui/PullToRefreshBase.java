// Stand-in for the app's second copy of a pull-to-refresh widget library (net.tortavia.pullrefresh): a vertical
// LinearLayout holding the real refreshable view; a downward swipe while it is at its top calls onRefresh.
package net.tortavia.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	/** Where a touch began while the refreshable view was at its top, or NaN. */
	private float mPullStartY = Float.NaN;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	/** A finger that goes down with the content at its top and lifts at least 60dp lower pulls to refresh. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPullStartY = mRefreshableView.canScrollVertically(-1) ? Float.NaN : event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float pulled = event.getY() - mPullStartY;
			mPullStartY = Float.NaN;
			if (mPullRefreshEnabled && mRefreshListener != null
					&& pulled >= 60 * getResources().getDisplayMetrics().density) {
				mRefreshListener.onRefresh(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = Float.NaN;
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
