/*
 * A ViewPager that forwards touches to paging only when the current TouchImageView allows it.
 * Otherwise, paging gets a touch only when the image sits at an edge and the drag moves toward the
 * neighbouring page. mCurrentView must be assigned from outside before any touch arrives, since
 * both touch methods read it on every event.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

    public TouchImageView mCurrentView;
    private PointF last;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Returns the offset from the ACTION_DOWN point for MOVE and UP, not the offset from the
     * previous move. It returns null for DOWN and other actions. For example, a down at x=100 and
     * a move to x=60 give delta[0] = -40.
     */
    private float[] handleMotionEvent(MotionEvent ev) {
        float[] distance = null;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                last = new PointF(ev.getX(0), ev.getY(0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                PointF curr = new PointF(ev.getX(0), ev.getY(0));
                distance = new float[]{curr.x - last.x, curr.y - last.y}; // delta
                break;
        }
        return distance;
    }

    /**
     * ACTION_UP always reaches super first so the pager can settle a drag. A null delta at an edge
     * still passes DOWN through, so the pager sees the start of a gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onTouchEvent(ev);
        }

        boolean isDispatched = false;
        float[] delta = handleMotionEvent(ev);
        if (mCurrentView.pagerCanScroll()) {
            isDispatched = super.onTouchEvent(ev);
        } else if (delta != null && mCurrentView.onRightSide && delta[0] < 0) {
            isDispatched = super.onTouchEvent(ev);
        } else if (delta != null && mCurrentView.onLeftSide && delta[0] > 0) {
            isDispatched = super.onTouchEvent(ev);
        } else if (delta == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
            isDispatched = super.onTouchEvent(ev);
        }
        return isDispatched;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onInterceptTouchEvent(event);
        }

        boolean isDispatched = false;
        float[] delta = handleMotionEvent(event);
        // An IllegalArgumentException from the pager's intercept is swallowed and counts as not
        // intercepting.
        if (mCurrentView.pagerCanScroll()) {
            try {
                isDispatched = super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        } else if (delta != null && mCurrentView.onRightSide && delta[0] < 0) {
            isDispatched = super.onInterceptTouchEvent(event);
        } else if (delta != null && mCurrentView.onLeftSide && delta[0] > 0) {
            isDispatched = super.onInterceptTouchEvent(event);
        } else if (delta == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
            isDispatched = super.onInterceptTouchEvent(event);
        }
        return isDispatched;
    }
}
