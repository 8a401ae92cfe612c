// Stand-in for the AMap location SDK's fix: an android.location.Location with an address and an error state.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private final AMapLocException mException = new AMapLocException();
	private String mAddress;

	public AMapLocation(String provider) {
		super(provider);
	}

	/** Error code 0: a fix that was fed in is a good fix. */
	public AMapLocException getAMapException() {
		return mException;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}
}
