/*
 * Draws an ECG trace as one white polyline through the first pointCount entries of the public
 * xPoints and yPoints arrays, which other code fills. The path is rebuilt on every onDraw. The
 * width comes from the display when the context is an Activity and is replaced by any exact width
 * spec in onMeasure.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import net.tellatra.util.Util;

public class EcgGraphicView extends View {
	public int drawOffset = 0;
	private Paint gridPaint;
	private Paint alertPaint;
	private Paint linePaint;
	private Paint textPaint;
	private int viewWidth = 480;
	private int pointCapacity = 3000;
	/**
	 * Number of points drawn; it must stay at most pointCapacity (3000), the length of both
	 * arrays, or buildPath reads past their ends.
	 */
	int pointCount = 800;
	private int plotWidth = 0;

	private Path ecgPath;// ecg line
	public float[] xPoints = new float[this.pointCapacity];// pre draw x
	public float[] yPoints = new float[this.pointCapacity];// pre draw y

	public float gain = 0f;
	public float centerY = 240f;
	public float baseline = 192f;
	public float yDistance = 0f;

	/**
	 * Moves to point 0 and then draws a line to each later point, so 800 points give one moveTo
	 * and 799 lineTo calls.
	 */
	public Path buildPath() {
		Path path = new Path();
		path.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < pointCount; i++) {
			path.lineTo(xPoints[i], yPoints[i]);
		}
		return path;
	}

	public EcgGraphicView(Context context, AttributeSet attrs) {

		super(context, attrs);
		// get max width
		DisplayMetrics metrics = new DisplayMetrics();
		// Without an Activity context the width stays at the 480 default until onMeasure receives
		// an exact spec.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			this.viewWidth = metrics.widthPixels;
			Util.d("EcgGraphicView", "width: " + viewWidth);
		}
		ecgPath = new Path();
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);
		linePaint.setTextSize(2);
		linePaint.setColor(Color.WHITE);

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

	@Override
	public void onDraw(Canvas canvas) {
		float width = this.viewWidth;
		// Copies the shared static gain from CardioHealthState on every draw.
		this.gain = CardioHealthState.gain;

		this.ecgPath = this.buildPath();
		// Keeps 60 pixels of the width aside, so a width of 1080 gives 1020.
		this.plotWidth = this.viewWidth - 60;
		int weight = (int) (width / 32);
		// draw wave line
		canvas.drawPath(this.ecgPath, this.linePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		// take the view width only from an exact width spec
		if (widthSpecMode == MeasureSpec.EXACTLY) {
			this.viewWidth = widthSpecSize;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setYDistance(float distance) {
		this.yDistance = distance;
	}

}
