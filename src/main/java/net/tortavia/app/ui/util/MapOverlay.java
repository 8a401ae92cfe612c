package net.tortavia.app.ui.util;

import android.app.Activity;

import com.amap.api.maps.AMap;

/**
 * The my-location layer of a map: enabled, the map shows the device's position and starts its
 * location source.
 */
public class MapOverlay {

	private AMap map;

	public MapOverlay(Activity activity, AMap map) {
		this.map = map;
	}

	public void setEnabled(boolean enabled) {
		map.setMyLocationEnabled(enabled);
	}
}
