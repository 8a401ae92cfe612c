/*
 * Shows one tab per adapter page and keeps a drawn indicator in step with the ViewPager.
 * setViewPager must come first, because notifyDataSetChanged reads the pager to build the tabs.
 * After that, the strip's own PageListener feeds the pager's position and offset into the fields
 * onDraw reads, scrolls the strip, and passes each event on to the delegate. The style setters
 * only change fields, then either redraw or restyle the existing tabs.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, titled with the adapter's getPageTitle. The tabs share the
 * strip's width; a tap selects the page. An indicator bar under the current tab follows the
 * pager while it scrolls, above a thin underline across the strip, with dividers between tabs.
 * setOnPageChangeListener receives the pager's events, since the strip listens to the pager
 * itself.
 */
public class PagerSlidingTabStrip2 extends HorizontalScrollView {

	/**
	 * The scroll view's only child; its children are the tabs in page order, so a child's index is
	 * its page position.
	 */
	private final LinearLayout tabsContainer;
	private ViewPager pager;
	private OnPageChangeListener delegatePageListener;
	/**
	 * Installed on the pager in setViewPager; ViewPager keeps only one such listener, which is why
	 * outside listeners go through delegatePageListener.
	 */
	private final PageListener pageListener = new PageListener();

	private int tabCount;
	/**
	 * The page at the left of the current scroll; currentPositionOffset is the fraction, 0 to 1,
	 * moved toward the next page; both are read by onDraw.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int dividerWidth;
	private int tabPadding;
	private int tabTextSize;
	private int tabTextColor = 0xFF666666;

	public PagerSlidingTabStrip2(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the container to the view's width when the tabs fit, so the weighted tabs
		// share that width.
		setFillViewport(true);
		// Without this, the view would skip onDraw and no indicator, underline or dividers would
		// appear.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		// The defaults are dp converted to pixels, while the setters below take raw pixels.
		indicatorHeight = dp(8);
		underlineHeight = dp(2);
		dividerPadding = dp(12);
		dividerWidth = dp(1);
		tabPadding = dp(24);
		tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		// Set once here, since no setter changes dividerWidth.
		dividerPaint.setStrokeWidth(dividerWidth);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** Builds the tabs from pager's adapter and follows the pager from now on. */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This must come before notifyDataSetChanged, which dereferences pager and would otherwise
		// fail.
		pager.setOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/** Rebuilds the tabs from the adapter's titles. */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		// An adapter with no pages gives zero tabs, and then onDraw and scrollToChild do nothing.
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = pager.getAdapter().getPageTitle(i);
			addTextTab(i, title == null ? "" : title.toString());
		}
		updateTabStyles();
		currentPosition = pager.getCurrentItem();
		// With the offset reset, the indicator sits exactly on the current tab until the next
		// scroll event.
		currentPositionOffset = 0f;
		invalidate();
	}

	private void addTextTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		// Width 0 with weight 1 gives every tab an equal share of the container, padding included.
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View v = tabsContainer.getChildAt(i);
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
				tab.setTextColor(tabTextColor);
			}
		}
	}

	/**
	 * Scrolls so the child's left edge plus offset lands 52dp in from the strip's left edge. For
	 * example, at density 2 a child at left 300 with offset 0 gives 300 - 104 = 196.
	 * HorizontalScrollView clamps the result to its scroll range.
	 */
	private void scrollToChild(int position, int offset) {
		if (tabCount == 0)
			return;
		View child = tabsContainer.getChildAt(position);
		if (child == null)
			return;
		int newScrollX = child.getLeft() + offset;
		// Only the first tab at rest is exempt and scrolls to its own left edge, which is 0.
		if (position > 0 || offset > 0) {
			newScrollX -= dp(52);
		}
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0)
			return;
		final int height = getHeight();

		// indicator under the current tab, sliding towards the next one while the pager scrolls
		rectPaint.setColor(indicatorColor);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab != null) {
			float lineLeft = currentTab.getLeft();
			float lineRight = currentTab.getRight();
			// The indicator blends toward the next tab by the offset: at offset 0.25, with the
			// current tab at 0..200 and the next at 200..400, it spans 50..250.
			if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
				View nextTab = tabsContainer.getChildAt(currentPosition + 1);
				lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
				lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
			}
			canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
		}

		// underline across the whole strip
		rectPaint.setColor(underlineColor);
		// This is drawn after the indicator, so it paints over the indicator's bottom
		// underlineHeight pixels.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// dividers between the tabs
		dividerPaint.setColor(dividerColor);
		// Draws one divider at the right edge of each tab except the last, inset by dividerPadding
		// at top and bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	private class PageListener implements OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View child = tabsContainer.getChildAt(position);
			if (child != null) {
				// The pixel offset is rebuilt from this tab's width instead of using
				// positionOffsetPixels, so it matches the tab's size rather than the page's.
				scrollToChild(position, (int) (positionOffset * child.getWidth()));
			}
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// When scrolling stops, the strip snaps to the selected tab with no offset.
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}

	public void setIndicatorColorResource(int resId) {
		// Takes a color resource id, not a color value, and only affects the next draw.
		this.indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setIndicatorHeight(int indicatorLineHeightPx) {
		this.indicatorHeight = indicatorLineHeightPx;
		invalidate();
	}

	public void setUnderlineColorResource(int resId) {
		this.underlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setDividerColorResource(int resId) {
		this.dividerColor = getResources().getColor(resId);
		invalidate();
	}

	/** Text size of the tab titles, in pixels. */
	public void setTextSize(int textSizePx) {
		this.tabTextSize = textSizePx;
		// Restyles the tabs that already exist; tabs built later get the same style from
		// notifyDataSetChanged.
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.tabTextColor = textColor;
		updateTabStyles();
	}
}
