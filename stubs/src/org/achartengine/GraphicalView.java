// Stand-in for AChartEngine's chart view: draws a line chart plainly (margins, axes, x text labels, and each
// series as a polyline with points in its renderer's colour, scaled to the renderer's axis ranges).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Takes the dataset and renderer directly, unlike AChartEngine, whose view is built around a
	 * chart object.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/**
	 * Only margins, axes, x text labels, lines and round points are drawn here; grid, legend,
	 * titles and y labels are not, unlike AChartEngine, which draws them when the renderer enables
	 * them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int[] margins = mRenderer.getMargins(); // top, left, bottom, right
		int width = getWidth();
		int height = getHeight();
		float left = margins[1];
		float top = margins[0];
		float right = width - margins[3];
		float bottom = height - margins[2];

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, bottom, width, height, mPaint);
		canvas.drawRect(0, top, left, bottom, mPaint);
		canvas.drawRect(right, top, width, bottom, mPaint);

		mPaint.setColor(mRenderer.getAxesColor());
		mPaint.setStrokeWidth(1);
		canvas.drawLine(left, top, left, bottom, mPaint);
		canvas.drawLine(left, bottom, right, bottom, mPaint);

		double xMin = mRenderer.getXAxisMin();
		double xSpan = mRenderer.getXAxisMax() - xMin;
		double yMin = mRenderer.getYAxisMin();
		double ySpan = mRenderer.getYAxisMax() - yMin;

		mPaint.setColor(mRenderer.getLabelsColor());
		mPaint.setTextSize(mRenderer.getLabelsTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
			float x = (float) (left + (label.getKey() - xMin) / xSpan * (right - left));
			float y = bottom + mRenderer.getLabelsTextSize();
			for (String line : label.getValue().split("\n")) {
				canvas.drawText(line, x, y, mPaint);
				y += mRenderer.getLabelsTextSize();
			}
		}

		for (int s = 0; s < mDataset.getSeriesCount() && s < mRenderer.getSeriesRendererCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
			mPaint.setColor(seriesRenderer.getColor());
			mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
			float lastX = 0;
			float lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (left + (series.getX(i) - xMin) / xSpan * (right - left));
				float y = (float) (bottom - (series.getY(i) - yMin) / ySpan * (bottom - top));
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, mPaint);
				}
				mPaint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(x, y, mRenderer.getPointSize(), mPaint);
				mPaint.setStyle(Paint.Style.FILL);
				lastX = x;
				lastY = y;
			}
		}
	}
}
