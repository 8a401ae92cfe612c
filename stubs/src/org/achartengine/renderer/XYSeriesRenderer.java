// Stand-in for AChartEngine's per-series renderer: keeps the style values of one series.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	private int mColor = Color.BLUE;
	private PointStyle mPointStyle;
	private boolean mFillPoints;
	private float mLineWidth = 1;
	private float mChartValuesTextSize;
	private float mPointStrokeWidth;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	/**
	 * The style is only stored; the view here always draws circles, whereas AChartEngine draws the
	 * chosen style.
	 */
	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setChartValuesTextSize(float textSize) {
		mChartValuesTextSize = textSize;
	}

	public void setPointStrokeWidth(float strokeWidth) {
		mPointStrokeWidth = strokeWidth;
	}
}
