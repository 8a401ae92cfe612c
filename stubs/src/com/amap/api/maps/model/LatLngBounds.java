// Stand-in for the AMap SDK's coordinate bounds.
package com.amap.api.maps.model;

/**
 * The bounds' corners are the smallest and largest included coordinates; building with no
 * include() call leaves infinite corners.
 */
public class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {

		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.POSITIVE_INFINITY;
		private double mEast = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			mWest = Math.min(mWest, point.longitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
