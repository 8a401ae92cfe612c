/*
 * Draws a horizontal progress bar: the whole view is painted white, then an amber rectangle is
 * filled from the left edge in proportion to (pos - min) / (max - min). setPos stores the value
 * and calls invalidate to redraw; setRange only stores the bounds, which take effect on the next
 * draw.
 */
package com.solrivex.wp803;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyProgress extends View {
	private int mnMin = 0, mnMax = 100, mnPos = 0;

	public MyProgress(Context context) {
		super(context);
		this.setDefault();
	}

	public MyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDefault();
	}

	public void setDefault() {
	}

	public void setRange(int nMin, int nMax) {
		this.mnMin = nMin;
		this.mnMax = nMax;
	}

	public void setPos(int pos) {
		this.mnPos = pos;
		invalidate();//使界面重新绘制
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = measureHeight(heightMeasureSpec);
		int measuredWidth = measureWidth(widthMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		init();
		drawTable(canvas);
	}

	private void init() {
	}

	private void drawTable(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		canvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), paint);

		// The cast makes this floating-point division: min 0, max 100, pos 25 on a 400-pixel-wide
		// view fill 0.25 * 400 = 100 pixels.
		float fWidth = ((float)(this.mnPos - this.mnMin))/(this.mnMax - this.mnMin) * getWidth();
		paint.setColor(0xFFFFC106);
		canvas.drawRect(new RectF(0, 0, fWidth, getHeight()), paint);
	}

	//设置View的宽高
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// AT_MOST and EXACTLY both take the offered size, so only an UNSPECIFIED spec falls back
		// to 200 pixels.
		int result = 200;//Default
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 200;//Default
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}
}
