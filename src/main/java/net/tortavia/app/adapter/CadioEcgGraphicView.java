/*
 * Draws a waveform over a pink grid, with a red amplitude label and a fixed 25mm/s label. Other
 * code fills the public xValues and yValues arrays with canvas coordinates. Every onDraw rebuilds
 * a Path through all sampleCount points and strokes it last, over the grid, and reads the scale
 * from CardioDistory.amplitudeScale. The width used for the grid and the label positions starts at
 * 480. It becomes the display width when the view is created from an Activity, and the layout
 * width when onMeasure receives an exact one.
 */
package net.tortavia.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import net.tortavia.app.ui.CardioDistory;
import net.tellatra.util.Util;

public class CadioEcgGraphicView extends View {

	public int offsetIndex = 0;

	// default width until the real one is known
	private int screenWidth = 480;
	// number of sample points in the waveform
	private int sampleCount = 3000;
	private Paint wavePaint;
	private Paint alertPaint;
	private Paint gridPaint;
	private Paint textPaint;

	// right-side anchor for the scale labels
	private int textX = 0;
	private Path ecgPath;
	/**
	 * Sized at field initialisation, when sampleCount is already 3000; buildPath reads every
	 * index, so entries never written stay at (0, 0).
	 */
	public float[] xValues = new float[sampleCount];
	public float[] yValues = new float[sampleCount];

	public float mmPerUnit = 0f;
	public float baseline = 240;
	public float midline  = 192;
	public float yDistance=0;

	public CadioEcgGraphicView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics metric = new DisplayMetrics();
		// Display metrics are only read through an Activity's WindowManager; any other context
		// keeps the 480 default until onMeasure.
		if (context instanceof Activity) {
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
			
			float width = metric.widthPixels;
			float height = metric.heightPixels;
			
			Util.println(String.valueOf(width));
			Util.println(String.valueOf(height));

			//select width
			screenWidth= metric.widthPixels;
			Util.i("EcgGraphicView", "width: "+screenWidth);
		}

		ecgPath = new Path();
		
		wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// define the wavePaint
		wavePaint.setStyle(Paint.Style.STROKE);
		wavePaint.setStrokeWidth(2);
		wavePaint.setAntiAlias(true);
		wavePaint.setTextSize(3);
		wavePaint.setColor(Color.BLACK);

		alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		alertPaint.setStyle(Paint.Style.STROKE);
		alertPaint.setStrokeWidth(2);
		alertPaint.setTextSize(2);
		alertPaint.setColor(Color.RED);

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setTextSize(0.5f);
		gridPaint.setColor(Color.rgb(240, 128, 128));

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setTextSize(20);
		textPaint.setColor(Color.RED);

	}
	
	public void setYDistance(float distance){
		this.yDistance=distance;
	}

	/**
	 * Starts a fresh Path each call, moving to point 0 and joining points 1 to sampleCount - 1
	 * with straight segments.
	 */
	public Path buildPath() {
		Path _path = new Path();
		_path.moveTo(xValues[0], yValues[0]);

		for (int i = 1; i < sampleCount; i++) {
			_path.lineTo(xValues[i], yValues[i]);
		}

		return _path;
	}

	@Override
	public void onDraw(Canvas canvas) {
		float enableWidth = screenWidth;
		
		mmPerUnit = CardioDistory.amplitudeScale;
		
		// For amplitudeScale 1.0 this yields "10.0mm/100mv".
		String mmPerUVStr = new String((mmPerUnit*10)+"mm/100mv");
		
		// build the path just before drawing it
		ecgPath = buildPath();
		
		textX = screenWidth - 60;
	     // Count of 32-pixel columns, truncated: a 480 width gives 15, so the loop draws 16
	     // vertical lines at x = 0 to 480.
	     int num =  (int) (enableWidth / 32f);
		// horizontal grid lines
		for (int i = 0; i <= 13; i++) {
			canvas.drawLine(0, i * 32, enableWidth, i * 32, gridPaint);
		}
		// vertical grid lines
		for (int j = 0; j <= num; j++) {
			canvas.drawLine(j * 32, 0, j * 32, 384, gridPaint);
		}
		// With textX = width - 60, the two labels start 180 and 260 pixels from the right edge,
		// which is x = 300 and x = 220 for a 480 width.
		canvas.drawText(mmPerUVStr, textX - 120, 40f, textPaint);
		
		canvas.drawText("25mm/s", textX - 200, 40f , textPaint);

		canvas.drawPath(ecgPath, wavePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the width measurement
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Was the width size specified in the layout
		if (widthMode == MeasureSpec.EXACTLY) {
			// Only an EXACTLY spec updates the width; AT_MOST and UNSPECIFIED keep the previous
			// value.
			screenWidth = MeasureSpec.getSize(widthMeasureSpec);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
