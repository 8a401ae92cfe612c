// Stand-in for the AMap SDK's map UI settings.
package com.amap.api.maps;

public class UiSettings {

	private boolean mMyLocationButtonEnabled;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
