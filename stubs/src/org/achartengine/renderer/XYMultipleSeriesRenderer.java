// Stand-in for AChartEngine's chart renderer: keeps the chart's settings and its series renderers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private String mXTitle = "";
	private String mYTitle = "";
	private double mXAxisMin;
	private double mXAxisMax = 1;
	private double mYAxisMin;
	private double mYAxisMax = 1;
	private int mAxesColor = Color.LTGRAY;
	private int mLabelsColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabelsColor = Color.LTGRAY;
	private int mGridColor = Color.argb(75, 200, 200, 200);
	private int mMarginsColor = Color.TRANSPARENT;
	private boolean mShowGrid;
	private boolean mShowGridY;
	private boolean mShowLegend = true;
	private boolean mFitLegend;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private float mPointSize = 3;
	private float mLegendTextSize = 12;
	private float mAxisTitleTextSize = 12;
	private float mChartTitleTextSize = 15;
	private float mLabelsTextSize = 10;
	private int[] mMargins = new int[] { 20, 30, 10, 20 };

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	/** The x text labels by position, in ascending order. */
	public Map<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	/**
	 * Titles, grid, legend, label counts, label alignment and most text sizes are only stored here
	 * and never read, whereas AChartEngine draws with them.
	 */
	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	/**
	 * The scale argument is ignored and one colour serves all y labels, unlike AChartEngine, which
	 * keeps a colour per scale.
	 */
	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor = color;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
	}

	public void setShowGridY(boolean showGrid) {
		mShowGridY = showGrid;
	}

	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	public void setFitLegend(boolean fit) {
		mFitLegend = fit;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public float getPointSize() {
		return mPointSize;
	}

	public void setLegendTextSize(float textSize) {
		mLegendTextSize = textSize;
	}

	public void setAxisTitleTextSize(float textSize) {
		mAxisTitleTextSize = textSize;
	}

	public void setChartTitleTextSize(float textSize) {
		mChartTitleTextSize = textSize;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	/** Margins as top, left, bottom, right. */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int[] getMargins() {
		return mMargins;
	}
}
