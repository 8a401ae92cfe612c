// Stand-in for the AMap SDK's marker icon: names the drawable resource.
package com.amap.api.maps.model;

public class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}
}
