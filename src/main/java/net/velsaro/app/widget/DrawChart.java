package net.velsaro.app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring chart: a background ring with a progress arc from 12 o'clock, clockwise, and an
 * optional caption in the middle. The position is in degrees, 0 to 360 (359 draws a full ring).
 * Animation and its other names grow the arc from 0 to the position.
 */
public class DrawChart extends View {

	private int mnPos = 0;
	/** The sweep currently drawn, which trails mnPos while animating. */
	private float mDrawnPos = 0;
	private int mProgressColor = 0xffff5500;
	private int mBkgndArcColor = 0xffeeeeee;
	private String mstrT;
	private final Paint mPaintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private ValueAnimator mAnimator;

	public DrawChart(Context context) {
		super(context);
		init();
	}

	public DrawChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaintArc.setStyle(Paint.Style.STROKE);
		mPaintArc.setStrokeCap(Paint.Cap.BUTT);
		mPaintText.setStyle(Paint.Style.FILL);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setColor(0xff666666);
	}

	/** Sets the arc to pos degrees at once. */
	public void setPos(int pos) {
		if (mAnimator != null)
			mAnimator.cancel();
		mnPos = pos;
		mDrawnPos = pos;
		invalidate();
	}

	public void setProgressColor(int color) {
		mProgressColor = color;
		invalidate();
	}

	public void setBkgndArcColor(int color) {
		mBkgndArcColor = color;
		invalidate();
	}

	/**
	 * The caption in the middle; bInvalidate false lets the caller redraw once after several
	 * changes.
	 */
	public void setTextT(String strText, boolean bInvalidate) {
		mstrT = strText;
		if (bInvalidate)
			invalidate();
	}

	/** Grows the arc from 0 to the set position over duration ms. */
	public void Animation(long duration) {
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = ValueAnimator.ofFloat(0, mnPos);
		mAnimator.setDuration(duration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mDrawnPos = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	/** Same as Animation. */
	public void playAnimation(long duration) {
		Animation(duration);
	}

	/** Same as Animation. */
	public void animateProgress(long duration) {
		Animation(duration);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(w, h);
		if (size <= 0)
			return;
		float stroke = size / 12;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float r = (size - stroke) / 2;
		mOval.set(cx - r, cy - r, cx + r, cy + r);

		mPaintArc.setStrokeWidth(stroke);
		mPaintArc.setColor(mBkgndArcColor);
		canvas.drawArc(mOval, 0, 360, false, mPaintArc);
		mPaintArc.setColor(mProgressColor);
		canvas.drawArc(mOval, 270, mDrawnPos, false, mPaintArc);

		if (mstrT != null) {
			mPaintText.setTextSize(size / 10);
			Paint.FontMetrics fm = mPaintText.getFontMetrics();
			float baseline = cy - (fm.ascent + fm.descent) / 2;
			canvas.drawText(mstrT, cx, baseline, mPaintText);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mAnimator != null)
			mAnimator.cancel();
		super.onDetachedFromWindow();
	}
}
