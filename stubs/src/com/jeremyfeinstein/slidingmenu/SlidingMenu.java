// Stand-in for the SlidingMenu library's side menu: a RelativeLayout showing its content, with a left menu and an
// optional right (secondary) menu laid over it when opened. No dragging and no animation.
package com.jeremyfeinstein.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The content and the left menu come from the layout: the attributes viewAbove and viewBehind name layouts
 * to inflate (and behindOffset a dimension of content left visible), as in the library; without viewBehind, a
 * second child written inside the element is the left menu.
 */
public class SlidingMenu extends RelativeLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private View mMenu;
	private View mSecondaryMenu;
	private boolean mMenuShowing;
	private boolean mSecondaryShowing;
	/** Width of content left uncovered beside an open menu (attribute behindOffset). */
	private int mBehindOffset;
	private int mMode;
	private boolean mSlidingEnabled = true;
	private int mTouchModeAbove;
	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		int above = 0;
		int behind = 0;
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if ("viewAbove".equals(attrs.getAttributeName(i))) {
				above = attrs.getAttributeResourceValue(i, 0);
			} else if ("viewBehind".equals(attrs.getAttributeName(i))) {
				behind = attrs.getAttributeResourceValue(i, 0);
			} else if ("behindOffset".equals(attrs.getAttributeName(i)) && attrs.getAttributeResourceValue(i, 0) != 0) {
				mBehindOffset = getResources().getDimensionPixelSize(attrs.getAttributeResourceValue(i, 0));
			}
		}
		if (above != 0) {
			addView(LayoutInflater.from(context).inflate(above, this, false),
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (behind != 0) {
			mMenu = LayoutInflater.from(context).inflate(behind, this, false);
			addMenuView(mMenu, ALIGN_PARENT_LEFT);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (mMenu == null && getChildCount() > 1) {
			mMenu = getChildAt(1);
			mMenu.setVisibility(View.GONE);
		}
	}

	private void addMenuView(View menu, int alignRule) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(alignRule);
		if (alignRule == ALIGN_PARENT_LEFT) {
			params.rightMargin = mBehindOffset;
		} else {
			params.leftMargin = mBehindOffset;
		}
		menu.setVisibility(View.GONE);
		addView(menu, params);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setSecondaryMenu(int layoutResId) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
	}

	/** Replaces the right menu; it keeps showing if it was open. */
	public void setSecondaryMenu(View view) {
		if (mSecondaryMenu != null) {
			removeView(mSecondaryMenu);
		}
		mSecondaryMenu = view;
		addMenuView(view, ALIGN_PARENT_RIGHT);
		if (mSecondaryShowing) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	/** True while either menu is open. */
	public boolean isMenuShowing() {
		return mMenuShowing || mSecondaryShowing;
	}

	public boolean isSecondaryMenuShowing() {
		return mSecondaryShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		open(false);
	}

	public void showSecondaryMenu(boolean animate) {
		open(true);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		boolean wasOpen = isMenuShowing();
		mMenuShowing = false;
		mSecondaryShowing = false;
		setShown(mMenu, false);
		setShown(mSecondaryMenu, false);
		if (wasOpen && mCloseListener != null) {
			mCloseListener.onClose();
		}
	}

	private void open(boolean secondary) {
		if (secondary ? mSecondaryShowing : mMenuShowing) {
			return;
		}
		mMenuShowing = !secondary;
		mSecondaryShowing = secondary;
		setShown(mMenu, !secondary);
		setShown(mSecondaryMenu, secondary);
		if (mOpenListener != null) {
			mOpenListener.onOpen();
		}
	}

	private void setShown(View menu, boolean shown) {
		if (menu != null) {
			menu.setVisibility(shown ? View.VISIBLE : View.GONE);
			if (shown) {
				menu.bringToFront();
			}
		}
	}
}
