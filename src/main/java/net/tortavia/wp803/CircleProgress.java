/*
 * Draws a circular gauge: a shaded disc, a grey ring track with an orange arc for where position
 * lies within minValue..maxValue, and three lines of text centred in the view. onMeasure works out
 * a centred square frame. drawProgress insets that frame step by step for each layer. onDraw
 * creates the paints on first use and then draws. The setters update the state and request a
 * redraw, and a touch release calls the ClickListener.
 */
package net.tortavia.wp803;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleProgress extends View {
	int bgColor = 0xFFFFFFFF;
	private int viewHeight = 500;
	private int viewWidth = 400;
	private String valueText;
	private String statusText;
	private String unitText;
	private Context context;
	/**
	 * Square that the gauge is drawn in. These defaults hold only until onMeasure recomputes the
	 * square from the measured size.
	 */
	private int arcLeft = 25, arcTop = 25, arcRight = 325, arcBottom = 325;
	/**
	 * Range that position is mapped onto. drawProgress divides by maxValue - minValue, so the two
	 * must differ.
	 */
	private int maxValue = 360, minValue = 0;
	/**
	 * With the default range 0..360, this default draws a half-filled ring.
	 */
	private int position = 180;
	Paint fillPaint = null;
	private Paint trackPaint = null, progressPaint = null;
	private Paint valuePaint = null, statusPaint = null, unitPaint = null;
	ClickListener clickListener = null;

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resetText();
	}

	public CircleProgress(Context context) {
		super(context);
		this.context = context;
		resetText();
	}

	/**
	 * Takes the parent's size for EXACTLY or AT_MOST. Falls back to 200 px only when the spec is
	 * UNSPECIFIED.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 200;
		if (specMode == MeasureSpec.EXACTLY
				|| specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		}
		return (result);
	}

	private void drawProgress(Canvas canvas) {
		RectF arc = new RectF();
		arc.left = arcLeft;
		arc.top = arcTop;
		arc.right = arcRight;
		arc.bottom = arcBottom;
		// outer shadow rings, each one a little darker
		int color = 0xFFf4f4f4;
		// Each pass fills a full disc over the one before and then insets by 1 px, so only a 1 px
		// band of each shade stays visible. The shade drops by 3 per channel, from 0xf4 down to
		// 0xd3 over the 12 passes.
		for (int i = 0; i < 12; i += 1) {
			fillPaint.setColor(color);
			canvas.drawArc(arc, 0, 360, true, fillPaint);
			arc.left += 1;
			arc.top += 1;
			arc.right -= 1;
			arc.bottom -= 1;
			color -= 0x30303;
		}
		// A white face inset 12 px from the frame covers the centre left by the rings.
		fillPaint.setColor(0xFFffffff);
		canvas.drawArc(arc, 0, 360, true, fillPaint);
		// The ring's circle sits 87 px inside the frame. The 50 px stroke is centred on it, so the
		// ring spans from 62 to 112 px in.
		arc.left += 75;
		arc.top += 75;
		arc.right -= 75;
		arc.bottom -= 75;
		canvas.drawArc(arc, 0, 360, false, trackPaint);
		// Starts at 270 degrees, which is the top in Android's clockwise angles, and sweeps the
		// fraction of the range times 360. For example, position 90 in 0..360 sweeps 90 degrees
		// and ends at three o'clock.
		canvas.drawArc(arc, 270, (float) (position - minValue) / (maxValue - minValue) * 360,
				false, progressPaint);
		// Insetting by half the stroke width puts this disc exactly at the ring's inner edge, so
		// it fills the centre without covering the ring.
		arc.left += 25;
		arc.top += 25;
		arc.right -= 25;
		arc.bottom -= 25;
		fillPaint.setColor(0xFFfafafa);
		canvas.drawArc(arc, 0, 360, true, fillPaint);

		// Text is centred on the whole view rather than the arc frame. The two match because
		// onMeasure centres the frame in both directions.
		Rect r = new Rect(0, 0, getWidth(), getHeight());
		Paint.FontMetricsInt fontMetrics = valuePaint.getFontMetricsInt();
		// Places the baseline so that the font's top-to-bottom span sits midway in the view
		// height.
		int baseline = r.top + (r.bottom - r.top - fontMetrics.bottom + fontMetrics.top) / 2
				- fontMetrics.top;
		canvas.drawText(valueText, r.centerX(), baseline, valuePaint);
		
		fontMetrics = statusPaint.getFontMetricsInt();
		baseline = r.top + (r.bottom - r.top - fontMetrics.bottom + fontMetrics.top) / 2
				- fontMetrics.top;
		canvas.drawText(statusText, r.centerX(), baseline - 70, statusPaint);

		fontMetrics = unitPaint.getFontMetricsInt();
		baseline = r.top + (r.bottom - r.top - fontMetrics.bottom + fontMetrics.top) / 2
				- fontMetrics.top;
		canvas.drawText(unitText, r.centerX(), baseline + 70, unitPaint);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY
				|| specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else {
			result = 200;
		}
		return (result);
	}

	/**
	 * Each paint is created once, on the first draw, and then reused. The 25 px inset in
	 * drawProgress depends on the 50 px stroke width set here.
	 */
	private void initPaints() {
		if (trackPaint == null) {
			trackPaint = new Paint();
			trackPaint.setAntiAlias(true);
			trackPaint.setColor(0xFFeeeeee);
			trackPaint.setStrokeWidth(50);
			trackPaint.setStyle(Paint.Style.STROKE);
		}
		if (progressPaint == null) {
			progressPaint = new Paint();
			progressPaint.setAntiAlias(true);
			progressPaint.setColor(0xFFff5500);
			progressPaint.setStrokeWidth(50);
			progressPaint.setStyle(Paint.Style.STROKE);
		}

		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
		}

		if (valuePaint == null) {
			valuePaint = new Paint();
			valuePaint.setStyle(Paint.Style.FILL);
			valuePaint.setTextAlign(Paint.Align.CENTER);
			valuePaint.setAntiAlias(true);
			valuePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			valuePaint.setTextSize(72);
			valuePaint.setColor(0xFFea6a06);
		}

		if (statusPaint == null) {
			statusPaint = new Paint();
			statusPaint.setStyle(Paint.Style.FILL);
			statusPaint.setTextAlign(Paint.Align.CENTER);
			statusPaint.setAntiAlias(true);
			statusPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			statusPaint.setTextSize(28);
			statusPaint.setColor(0xFF666666);
		}

		if (unitPaint == null) {
			unitPaint = new Paint();
			unitPaint.setStyle(Paint.Style.FILL);
			unitPaint.setTextAlign(Paint.Align.CENTER);
			unitPaint.setAntiAlias(true);
			unitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			unitPaint.setTextSize(28);
			unitPaint.setColor(0xFF555555);
		}
	}

	/**
	 * Called from both constructors, so all three strings are set before the first draw.
	 */
	public void resetText() {
		valueText = "5000";
		statusText = "已完成50%";
		unitText = "步";
	}

	/**
	 * Stores the range without invalidating, so the change shows only on the next redraw, for
	 * example after setPos.
	 */
	public void setRange(int min, int max) {
		minValue = min;
		maxValue = max;
	}

	/**
	 * Passing false delays the redraw, so several setters can run before a last call that passes
	 * true.
	 */
	public void setValueText(String s, boolean display) {
		valueText = s;
		if (display) {
			invalidate();
		}
	}

	public void setStatusText(String s, boolean display) {
		statusText = s;
		if (display) {
			invalidate();
		}
	}

	public void setUnitText(String s, boolean display) {
		unitText = s;
		if (display) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		initPaints();

		drawProgress(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// get the measure
		int myHeight = measureHeight(heightMeasureSpec);
		int myWidth = measureWidth(widthMeasureSpec);

		setMeasuredDimension(myWidth, myHeight);

		// The square's side is the smaller measured dimension less 50 px, centred both ways. For
		// example, 400 by 500 gives a side of 350 and a frame from 25,75 to 375,425.
		int fullSize = Math.min(myWidth, myHeight) - 50;
		viewWidth = myWidth;
		viewHeight = myHeight;
		arcLeft = (viewWidth - fullSize) / 2;
		arcTop = (viewHeight - fullSize) / 2;
		arcRight = arcLeft + fullSize;
		arcBottom = arcTop + fullSize;
	}

	@Override
	public boolean onTouchEvent(MotionEvent et) {
		if (et.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (et.getAction() == MotionEvent.ACTION_UP) {
			// Calls the listener set through setOnClickListener, if any.
			if (clickListener != null) {
				clickListener.onClick();
			}
		} else if (et.getAction() == MotionEvent.ACTION_MOVE) {
		}
		// Returning true for every event, DOWN included, keeps the gesture on this view, so the UP
		// that calls onClick is delivered. Any release counts, wherever it lands.
		return true;
	}

	public void setBkgndColor(int mColor) {
		bgColor = mColor;
		invalidate();
	}

	public void setOnClickListener(ClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * The position is not clamped to the range. The arc sweep simply scales with it.
	 */
	public void setPos(int i) {
		position = i;
		invalidate();
	}
}
