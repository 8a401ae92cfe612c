/*
 * Plots up to 720 samples as vertical bars inside a teal frame, with hour labels along the bottom
 * and value labels on the left. setData copies the values, skipping entries marked 1, rounds up a
 * maxY ceiling and redraws. onDraw creates the paints once and then drawCurve draws the axes,
 * ticks and bars, scaled to the frame inset by the pad fields. zoom and scrollOffset choose which
 * span of samples is shown and how the 24-hour label axis is divided.
 */
package net.tortavia.wp803;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CurveView extends View {
	/**
	 * Padding around the plot frame. The left side is wider to leave room for the right-aligned
	 * value labels.
	 */
	private int leftPad = 80;
	private int topPad = 40;
	private int rightPad = 40;
	private int bottomPad = 40;

	private Paint labelPaint = null, linePaint = null;
	private int[] markers = null;
	private int[] curveValues = null;
	/**
	 * Top of the value axis. drawCurve divides by it, and setData never leaves it below 50.
	 */
	private int maxY = 500;
	private int zoom = 1; // 默认显示范围 0-24
	private int scrollOffset = 0; // 显示起始点时间，0-720
	private boolean pending = false;
	private double phase = 0.0;
	private int cursor = 0;

	public int[] samples;
	boolean sleepMode = false;
	ClickCallback clickListener = null;
	private Context context;

	public CurveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resetData();
	}

	public CurveView(Context context) {
		super(context);
		this.context = context;
		resetData();
	}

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

	private void drawCurve(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(0xFF00A8A8);
		Rect center = getCenterFrame();
		canvas.drawRect(center, paint);

		// Number of hour divisions: 3 when zoom is 8, otherwise 6. All m ticks are walked so that
		// labels carry on past the window when scrolled.
		int n = zoom == 8 ? 3 : 6;
		int m = n * zoom;

		paint.setColor(0xFFaaaaaa);
		paint.setStrokeWidth(3);
		canvas.drawLine(center.left, center.bottom, center.right, center.bottom,
				paint);

		// Hours per division is 24/zoom/n. Zoom 1 gives 4, with labels from 0:00 to 24:00, and
		// zoom 8 gives 1.
		int xdelta = 24;
		xdelta /= zoom;
		xdelta /= n;
		// Pixel distance between time ticks: the frame width divided by n.
		int ydelta = (int) ((double) center.width() / n);
		// Number of samples shown at this zoom: 720 at zoom 1, 90 at zoom 8.
		int nPartition = 24 / zoom * 30;
		double scale = (double) (getWidth() - leftPad - rightPad) / nPartition;
		// The first tick is shifted left by the scroll offset in pixels. Ticks more than 5 px
		// outside the frame are skipped but still move x on.
		int x = center.left - (int) (scale * (double) scrollOffset);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i <= m; i++) {
			if (center.left - 5 <= x && x <= center.right + 5) {
				canvas.drawLine(x, center.bottom - 8, x, center.bottom, paint);

				Paint.FontMetricsInt fontMetrics = labelPaint.getFontMetricsInt();
				int baseline = center.bottom + 10
						+ (fontMetrics.bottom - fontMetrics.top) / 2;
				if (sleepMode) {
					// Sleep mode starts the axis at noon and wraps past midnight. With a step of 4
					// the labels read 12, 16, 20, 0, 4, 8, 12.
					int t = xdelta * i + 12;
					if (t >= 24)
						t -= 24;
					canvas.drawText(String.format("%d:00", t), x, baseline,
							labelPaint);
				} else {
					canvas.drawText(String.format("%d:00", xdelta * i), x,
							baseline, labelPaint);
				}
			}
			x += ydelta;
		}

		// Value labels step by 10 when maxY is at most 100, otherwise by 100. setData rounds maxY
		// to a multiple of that step, so the top tick lands on maxY; for example, 300 gives 3
		// divisions and 4 ticks.
		xdelta = maxY <= 100 ? 10 : 100;
		n = maxY / xdelta; // 横向线条个数
		labelPaint.setTextAlign(Paint.Align.RIGHT);

		canvas.drawLine(center.left, center.top, center.left, center.bottom + 1,
				paint);
		int yDiff = (int) ((double) center.height() / n);
		int y = center.bottom;
		for (int i = 0; i <= n; i++) {
			canvas.drawLine(center.left, y, center.left + 8, y, paint);

			Paint.FontMetricsInt fontMetrics = labelPaint.getFontMetricsInt();
			int baseline;
			// The 0 label's baseline sits on the axis so it stays inside the frame. The other
			// labels are centred vertically on their tick.
			if (i == 0) {
				baseline = center.bottom;
			} else {
				baseline = y - (fontMetrics.bottom - fontMetrics.top) / 2
						- fontMetrics.top;
			}
			canvas.drawText(String.format("%d", xdelta * i), center.left - 10,
					baseline, labelPaint);
			y -= yDiff;
		}

		// Each sample gets one column that is width/nPartition pixels wide. The first bar lands
		// one column in from the left edge.
		double xScale = (double) center.width() / nPartition;
		double yScale = (double) center.height() / maxY;
		// 绘制数据
		double xx = center.left, yy = center.bottom;
		n = scrollOffset + nPartition;
		// Capped at 720, the array length, so a large scrollOffset shortens the run instead of
		// reading past the end.
		n = Math.min(720, n);
		for (int i = scrollOffset; i < n; ++i) {
			xx += xScale;
			// Bar height is the sample times yScale. For example, a 300 px frame with maxY 300
			// gives 1 px per unit.
			yy = center.bottom - curveValues[i] * yScale;
			canvas.drawLine((int) xx, center.bottom, (int) xx, (int) yy,
					linePaint);
		}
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

	private void initPaints() {
		if (labelPaint == null) {
			labelPaint = new Paint();
			labelPaint.setStyle(Paint.Style.FILL);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setAntiAlias(true);
			labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			labelPaint.setTextSize(30);
			labelPaint.setColor(0xFFeeeeee);
		}
		if (linePaint == null) {
			linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setColor(0xFF75C32F);
		}
	}

	/**
	 * Built from the current view size, so it only means something after layout.
	 */
	private Rect getCenterFrame() {
		return new Rect(leftPad, topPad, getWidth() - rightPad, getHeight()
				- bottomPad);
	}

	/**
	 * Replaces all three arrays with new 720-entry ones, all zero.
	 */
	public void resetData() {
		markers = new int[720];
		curveValues = new int[720];
		samples = new int[720];

		for (int i = 0; i < 720; ++i) {
			markers[i] = 0;
			curveValues[i] = 0;
		}
	}

	/**
	 * Both arrays need at least 720 entries. Entries whose mark is 1 are stored as 0 and left out
	 * of the maximum.
	 */
	public void setData(int[] mark, int[] values) {
		maxY = 0;
		for (int i = 0; i < 720; ++i) {
			markers[i] = mark[i];
			curveValues[i] = 0;
			if (mark[i] != 1) { // 1 - no data
				curveValues[i] = values[i];
				maxY = Math.max(maxY, curveValues[i]);
			}
		}
		// Rounds the maximum up to a ceiling that suits the ticks: steps of 10 up to 100, then
		// steps of 100 up to 800. A value equal to a bound moves to the next bound, so 50 becomes
		// 60 and 100 becomes 200. Anything from 700 up becomes 800, and all-missing data gives 50.
		if (maxY < 50)
			maxY = 50;
		else if (maxY < 60)
			maxY = 60;
		else if (maxY < 70)
			maxY = 70;
		else if (maxY < 80)
			maxY = 80;
		else if (maxY < 90)
			maxY = 90;
		else if (maxY < 100)
			maxY = 100;
		else if (maxY < 200)
			maxY = 200;
		else if (maxY < 300)
			maxY = 300;
		else if (maxY < 400)
			maxY = 400;
		else if (maxY < 500)
			maxY = 500;
		else if (maxY < 600)
			maxY = 600;
		else if (maxY < 700)
			maxY = 700;
		else
			maxY = 800;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		initPaints();

		drawCurve(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// get the measure
		int myHeight = measureHeight(heightMeasureSpec);
		int myWidth = measureWidth(widthMeasureSpec);

		setMeasuredDimension(myWidth, myHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent et) {
		// Returning false lets touches pass to the views beneath, and this view gets no later
		// events of the gesture.
		return false;
	}

	/**
	 * Can be called before the first draw. initPaints only creates linePaint when it is null, so
	 * it keeps this colour.
	 */
	public void setLineColor(int color) {
		if (linePaint == null) {
			linePaint = new Paint();
			linePaint.setAntiAlias(true);
		}
		linePaint.setColor(color);
	}

	public void setOnClickListener(ClickCallback listener) {
		this.clickListener = listener;
	}

	/**
	 * No invalidate here, so the new labels appear only on the next redraw.
	 */
	public void setSleepMode(boolean mode) {
		sleepMode = mode;
	}
}
