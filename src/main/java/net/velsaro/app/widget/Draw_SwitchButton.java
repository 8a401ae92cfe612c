/*
 * Draws the switch in onDraw from the single mSwitchOn flag: the track colour and the knob's side
 * both follow it. A tap flips the flag on finger-up, redraws and then calls the listener.
 * setSwitch only sets the flag and redraws, so restoring a saved state does not fire the change
 * handler.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob (knob right and green track when
 * on). A tap flips it and tells the OnChangeListener; setSwitch changes it without telling.
 */
public class Draw_SwitchButton extends View {

	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffdddddd;
	private static final int COLOR_KNOB = 0xffffffff;

	private boolean mSwitchOn = false;
	private OnChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public Draw_SwitchButton(Context context) {
		super(context);
		setClickable(true);
	}

	public Draw_SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	/** Shows the given state without calling the listener. */
	public void setSwitch(boolean on) {
		mSwitchOn = on;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Default size is 52 by 32 dp rounded to pixels (density 2 gives 104 by 64 px).
		// resolveSize lets an exact or smaller limit from the parent win.
		int width = resolveSize((int) (52 * density + 0.5f), widthMeasureSpec);
		int height = resolveSize((int) (32 * density + 0.5f), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float radius = h / 2;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mSwitchOn ? COLOR_ON : COLOR_OFF);
		mRect.set(left, top, left + w, top + h);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		// The knob sits 8% of the height inside the track. For h = 64 the radius is 32, the inset
		// 5.12 and the knob radius 26.88.
		float inset = h * 0.08f;
		float knobRadius = radius - inset;
		// The knob centre is one track radius from the right edge when on, or from the left edge
		// when off, so it fills the rounded end.
		float cx = mSwitchOn ? left + w - radius : left + radius;
		mPaint.setColor(COLOR_KNOB);
		canvas.drawCircle(cx, top + radius, knobRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		// The state flips once per gesture, on release. Because true is returned below, the view
		// keeps receiving the gesture up to ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mSwitchOn = !mSwitchOn;
			invalidate();
			if (mListener != null)
				mListener.onChange(this, mSwitchOn);
			performClick();
		}
		return true;
	}

	public interface OnChangeListener {
		void onChange(Draw_SwitchButton sb, boolean state);
	}
}
