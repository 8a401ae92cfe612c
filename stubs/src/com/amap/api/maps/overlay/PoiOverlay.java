// Stand-in for the AMap SDK's POI overlay: one marker per POI on the map.
package com.amap.api.maps.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {

	private final AMap mMap;
	private final List<PoiItem> mPois;
	private final List<Marker> mMarkers = new ArrayList<Marker>();

	public PoiOverlay(AMap map, List<PoiItem> pois) {
		mMap = map;
		mPois = pois;
	}

	public void addToMap() {
		for (int i = 0; i < mPois.size(); i++) {
			PoiItem poi = mPois.get(i);
			mMarkers.add(mMap.addMarker(new MarkerOptions()
					.position(new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude()))
					.title(poi.getTitle()).snippet(poi.getSnippet()).icon(getBitmapDescriptor(i))));
		}
	}

	public void removeFromMap() {
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		mMarkers.clear();
	}

	/** The icon of the index-th POI's marker; null keeps the default marker. */
	protected BitmapDescriptor getBitmapDescriptor(int index) {
		return null;
	}
}
