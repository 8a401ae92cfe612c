// Stand-in for the AMap SDK's camera position: centre, zoom and bearing.
package com.amap.api.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;
	/** Degrees clockwise from north that the top of the map faces. */
	public final float bearing;

	public CameraPosition(LatLng target, float zoom) {
		this(target, zoom, 0);
	}

	public CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}
}
