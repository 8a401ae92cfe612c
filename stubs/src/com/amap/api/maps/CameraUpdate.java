// Stand-in for the AMap SDK's camera update: a new centre, zoom and/or bearing for the camera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final Float mZoom;
	private final Float mBearing;

	CameraUpdate(LatLng target, Float zoom) {
		this(target, zoom, null);
	}

	CameraUpdate(LatLng target, Float zoom, Float bearing) {
		mTarget = target;
		mZoom = zoom;
		mBearing = bearing;
	}

	CameraPosition apply(CameraPosition current) {
		return new CameraPosition(mTarget != null ? mTarget : current.target, mZoom != null ? mZoom : current.zoom,
				mBearing != null ? mBearing : current.bearing);
	}
}
