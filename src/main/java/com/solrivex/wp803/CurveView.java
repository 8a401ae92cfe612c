/*
 * Draws a bar chart of 720 samples inside a padded frame, with hour labels along the x axis and
 * value ticks along the y axis. setDate copies the sample and type arrays, keeps only the selected
 * types, and rounds the largest kept value up to a scale step that becomes the chart height.
 * drawTable then draws the frame, the axes and one vertical line per sample starting at
 * mnStartIndex. In this class the zoom ratio and start index keep their initial values of 1 and 0,
 * so the chart spans samples 0 to 719 across the full frame width.
 */
package com.solrivex.wp803;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CurveView extends View {

	private int mnPaddingLeft = 80;
	private int mnPaddingTop = 40;
	private int mnPaddingRight = 40;
	private int mnPaddingBottom = 40;
	private Context m_ctxParent;
	private Paint mPaintText = null;
	private Paint mPaintDate = null;

	private int[] mType = null;
	private int[] mSteps = null;
	public int[] level2mSleep;
	private int mnMaxValue = 500;
	/**
	 * Divides the 24 x 30 samples into a visible window: nCount = 24 / mnZoomRatio * 30.
	 */
	private int mnZoomRatio = 1;
	private int mnStartIndex = 0;
	private boolean mbMove = false;
	private double mfDownX = 0;
	private int mnLastStartIndex = 0;
	boolean mbSleepMode = false;
	OnClickListener mListener = null;

	public CurveView(Context context) {
		super(context);
		m_ctxParent = context;
		setDefault();
	}

	public CurveView(Context context, AttributeSet attr) {
		super(context, attr);
		m_ctxParent = context;
		setDefault();
	}

	public void setOnClickListener(OnClickListener l) {
		mListener = l;
	}

	/**
	 * All arrays hold 24 * 30 = 720 entries; setDate and drawTable index exactly this many.
	 */
	public void setDefault() {
		mType = new int[24 * 30];
		mSteps = new int[24 * 30];
		level2mSleep = new int[24 * 30];

		for (int i = 0; i < 24 * 30; i++) {
			mType[i] = 0;
			mSteps[i] = 0;
		}
	}


	
	
	public void setSleepMode(boolean bSleepMode){
		mbSleepMode = bSleepMode;
	}

	/**
	 * Creating the paint here means init later finds it non-null and keeps this colour instead of
	 * the default green.
	 */
	public void setLineColor(int color) {
		if (mPaintDate == null) {
			mPaintDate = new Paint();
			mPaintDate.setAntiAlias(true);
		}
		mPaintDate.setColor(color);
	}

	/**
	 * Both arrays need at least 720 entries. Samples whose type is 1 are zeroed and left out of
	 * the maximum.
	 */
	public void setDate(int[] type, int[] steps) {
		mnMaxValue = 0;
		for (int i = 0; i < 24 * 30; i++) {
			mType[i] = type[i];
			
			mSteps[i] = 0;
			if( type[i] != 1){
				mSteps[i] = steps[i];
				mnMaxValue = Math.max(mnMaxValue, mSteps[i]);
			}
		}

		// Rounds the maximum up to a scale step. For example 45 becomes 50, 137 becomes 200 and
		// 650 becomes 700, and anything from 700 up gives 800.
		if (mnMaxValue < 50) {
			mnMaxValue = 50;
		} else if (mnMaxValue < 60) {
			mnMaxValue = 60;
		} else if (mnMaxValue < 70) {
			mnMaxValue = 70;
		} else if (mnMaxValue < 80) {
			mnMaxValue = 80;
		} else if (mnMaxValue < 90) {
			mnMaxValue = 90;
		} else if (mnMaxValue < 100) {
			mnMaxValue = 100;
		} else if (mnMaxValue < 200) {
			mnMaxValue = 200;
		} else if (mnMaxValue < 300) {
			mnMaxValue = 300;
		} else if (mnMaxValue < 400) {
			mnMaxValue = 400;
		} else if (mnMaxValue < 500) {
			mnMaxValue = 500;
		} else if (mnMaxValue < 600) {
			mnMaxValue = 600;
		} else if (mnMaxValue < 700) {
			mnMaxValue = 700;
		} else {
			mnMaxValue = 800;
		}

		invalidate();
	
	}

	/**
	 * Keeps only samples whose type equals nShowType and zeroes the rest, then scales to the
	 * largest kept value.
	 */
	public void setDate(int[] type, int[] steps, int nShowType) {
		mnMaxValue = 0;
		for (int i = 0; i < 24 * 30; i++) {
			mType[i] = type[i];
			if( mType[i] == nShowType ){
				mSteps[i] = steps[i];
				mnMaxValue = Math.max(mnMaxValue, mSteps[i]);
			}
			else{
				mSteps[i] = 0;
			}
		}

		if (mnMaxValue < 50) {
			mnMaxValue = 50;
		} else if (mnMaxValue < 60) {
			mnMaxValue = 60;
		} else if (mnMaxValue < 70) {
			mnMaxValue = 70;
		} else if (mnMaxValue < 80) {
			mnMaxValue = 80;
		} else if (mnMaxValue < 90) {
			mnMaxValue = 90;
		} else if (mnMaxValue < 100) {
			mnMaxValue = 100;
		} else if (mnMaxValue < 200) {
			mnMaxValue = 200;
		} else if (mnMaxValue < 300) {
			mnMaxValue = 300;
		} else if (mnMaxValue < 400) {
			mnMaxValue = 400;
		} else if (mnMaxValue < 500) {
			mnMaxValue = 500;
		} else if (mnMaxValue < 600) {
			mnMaxValue = 600;
		} else if (mnMaxValue < 700) {
			mnMaxValue = 700;
		} else {
			mnMaxValue = 800;
		}

		invalidate();
	}

	private void init() {
		if (mPaintText == null) {
			mPaintText = new Paint();
			mPaintText.setStyle(Paint.Style.FILL);
			mPaintText.setTextAlign(Paint.Align.CENTER);
			mPaintText.setAntiAlias(true);
			mPaintText.setFlags(Paint.ANTI_ALIAS_FLAG);
			mPaintText.setTextSize((float) 30);
			mPaintText.setColor(0xffeeeeee);
		}

		if (mPaintDate == null) {
			mPaintDate = new Paint();
			mPaintDate.setAntiAlias(true);
			mPaintDate.setColor(0xff75c32f);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = measureHeight(heightMeasureSpec);
		int width = measureWidth(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int result = 200;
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
		int result = 200;
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		init();
		drawTable(canvas);
	}

	private void drawTable(Canvas canvas) {
		Paint paint = new Paint();

		paint.setColor(0xff00a8a8);
		Rect rcCenter = getCenterFrame();
		canvas.drawRect(rcCenter, paint);

		// d9 is the number of labelled x intervals in the visible frame: 6 normally, 3 at zoom 8.
		// d9b is the count across the whole data span.
		int d9 = 6;
		if (mnZoomRatio == 8) {
			d9 = 3;
		}

		int d9b = d9 * mnZoomRatio;

		paint.setColor(0xffaaaaaa);
		paint.setStrokeWidth(3);

		canvas.drawLine(rcCenter.left, rcCenter.bottom, rcCenter.right,
				rcCenter.bottom, paint);

		// Hours per label: 24 / 1 / 6 = 4 gives labels 0:00, 4:00 … 24:00, each w1 = frame width /
		// 6 apart.
		int w2 = 24 / mnZoomRatio / d9;
		int w1 = (int) ((double) rcCenter.width() / d9);
		int x, y;
		int i;
		
		int nCount = 24 / mnZoomRatio * 30;
		
		double fOned = (double) (getWidth() - mnPaddingLeft - mnPaddingRight)
		/ nCount;// 每单位数据宽度
		// Starts left of the frame by the scrolled width, and the range check skips labels more
		// than 5 px outside the frame.
		x = rcCenter.left - (int) (mnStartIndex * fOned);

		mPaintText.setTextAlign(Paint.Align.CENTER);
		for (i = 0; i <= d9b; i++) {
			if( rcCenter.left - 5 <= x && x <= rcCenter.right + 5){
				canvas.drawLine(x, rcCenter.bottom - 8, x, rcCenter.bottom, paint);
	
				Paint.FontMetricsInt fontMetrics = mPaintText.getFontMetricsInt();
				int baseline = rcCenter.bottom + 10 + (fontMetrics.bottom - fontMetrics.top)
						/ 2;
				if( mbSleepMode ){
					// Sleep mode shifts labels by 12 hours with wrap-around, e.g. i = 3 gives 4*3
					// + 12 = 24, shown as 0:00.
					int hour = w2*i +12;
					if( hour >= 24){
						hour -= 24;
					}
					canvas.drawText(String.format("%d:00",hour), x, baseline, mPaintText);
				}
				else{ 
					canvas.drawText(String.format("%d:00",w2*i), x, baseline, mPaintText);
				}
				

			}
			x += w1;
		}

		// A 10-unit step up to a maximum of 100, otherwise 100. Example: a maximum of 50 gives 5
		// intervals labelled 0 to 50, and 300 gives 3 intervals labelled 0 to 300.
		int ystep = 100;
		if (mnMaxValue <= 100) {
			ystep = 10;
		}
		int ddd = mnMaxValue / ystep;

		mPaintText.setTextAlign(Paint.Align.RIGHT);
		canvas.drawLine(rcCenter.left, rcCenter.top, rcCenter.left,
				rcCenter.bottom + 1, paint);
		int h1 = (int) ((double) rcCenter.height() / ddd);
		y = rcCenter.bottom;
		for (i = 0; i <= ddd; i++) {
			canvas.drawLine(rcCenter.left, y, rcCenter.left + 8, y, paint);

			Paint.FontMetricsInt fontMetrics = mPaintText.getFontMetricsInt();
			int baseline;
			// The zero label sits with its baseline on the axis, above the x labels; the others
			// are centred on their tick.
			if( i == 0){
				baseline = rcCenter.bottom;
			}
			else{
				baseline = y - (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.top;
			}			
			canvas.drawText(String.format("%d", ystep * i), rcCenter.left - 10, baseline, mPaintText);
			y -= h1;
		}

		// ww is the pixel width per sample and hh the pixels per unit of value. For a 600 px
		// frame, ww = 600 / 720 ≈ 0.83 px.
		double ww = (double) rcCenter.width() / nCount;
		double hh = (double) rcCenter.height() / mnMaxValue;

		double xx = rcCenter.left;
		double yy = rcCenter.bottom;
		
		// Clamps the window so a nonzero start index never reads past entry 719.
		int nEnd = Math.min(24 * 30 , mnStartIndex + nCount);

		for (i = mnStartIndex; i < nEnd; i++) {
			// x advances before drawing, so the first bar lands at left + ww rather than on the y
			// axis.
			xx += ww;
			yy = rcCenter.bottom - mSteps[i] * hh;
			canvas.drawLine((int)xx, rcCenter.bottom, (int)xx, (int)yy, mPaintDate);
		}

	}

	/**
	 * The wider left padding leaves room for the right-aligned y labels drawn 10 px left of the
	 * frame.
	 */
	private Rect getCenterFrame() {
		return new Rect(mnPaddingLeft, mnPaddingTop, getWidth()
				- mnPaddingRight, getHeight() - mnPaddingBottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false leaves every touch to the parent views.
		return false;
	}


	/**
	 * Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
	 */
	private double distanceBetweenFingers(MotionEvent event) {
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}

	public interface OnClickListener {
		void onClick();
	}
	
	
}
