// Stand-in for the AMap SDK's marker: one point on the map with title, snippet and visibility.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {

	private final List<Marker> mOwner;
	private final LatLng mPosition;
	private final String mTitle;
	private final BitmapDescriptor mIcon;
	private String mSnippet;
	private boolean mVisible;
	private boolean mInfoWindowShown;

	/** owner is the map's marker list, which remove() takes the marker out of. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		mOwner = owner;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
		mVisible = options.isVisible();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
