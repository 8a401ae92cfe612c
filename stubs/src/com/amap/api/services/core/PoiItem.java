// Stand-in for the AMap search SDK's point of interest: position, name (title) and address (snippet).
package com.amap.api.services.core;

public class PoiItem {

	private final String mPoiId;
	private final LatLonPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
		mPoiId = poiId;
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
