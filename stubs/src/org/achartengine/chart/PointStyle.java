// Stand-in for AChartEngine's point styles (only the one the app uses).
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
