// Stand-in for the pull-to-refresh widget library (com.lee.pullrefresh): a vertical LinearLayout holding
// the real refreshable view and a footer; refresh callbacks fire from doPullRefreshing and from reaching the end.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}


	private final T mRefreshableView;
	private final LoadingLayout mFooterLayout;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private boolean mHasMoreData = true;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;
	/** Content extent at the last load-more, so layout passes at an unchanged end do not load again. */
	private int mLastLoadExtent = -1;
	private CharSequence mLastUpdatedLabel;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mFooterLayout = new LoadingLayout(context);
		mFooterLayout.setVisibility(View.GONE);
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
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

	public boolean isPullLoadEnabled() {
		return mPullLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
	}

	public void onPullDownRefreshComplete() {
		mPullRefreshing = false;
	}

	public void onPullUpRefreshComplete() {
		mPullLoading = false;
		mFooterLayout.setVisibility(View.GONE);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdatedLabel = label;
	}

	public void setLastUpdatedLabel(long time) {
		mLastUpdatedLabel = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	public LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	/** Starts a pull-down refresh: after the delay the listener's onPullDownToRefresh runs on the main thread. */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullRefreshing) {
					return;
				}
				mPullRefreshing = true;
				mLastLoadExtent = -1;
				if (mRefreshListener != null) {
					mRefreshListener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}
		}, delayMillis);
	}

	/** Called when the refreshable view shows its end; repeat calls at the same extent are ignored unless forced. */
	void onReachedEnd(int extent, boolean force) {
		if (!(mPullLoadEnabled || mScrollLoadEnabled) || !mHasMoreData || mPullLoading) {
			return;
		}
		if (!force && extent == mLastLoadExtent) {
			return;
		}
		mLastLoadExtent = extent;
		mPullLoading = true;
		mFooterLayout.setVisibility(View.VISIBLE);
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	/** Watches a list or grid: scrolling to its last item asks for more. */
	void watchListEnd(AbsListView list) {
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
						&& view.getLastVisiblePosition() >= view.getCount() - 1) {
					onReachedEnd(view.getCount(), true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					onReachedEnd(totalItemCount, false);
				}
			}
		});
	}
}
