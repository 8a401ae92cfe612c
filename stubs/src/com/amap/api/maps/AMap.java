// Stand-in for the AMap SDK's map controller: keeps the markers and the camera, reports the camera it starts with
// once the map is shown and every camera move, and drives the installed LocationSource when the my-location layer
// is enabled.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	/** Locate mode: the first fix moves the camera to the device's position. */
	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	/** The SDK's initial camera: central Beijing at zoom 10. */
	private CameraPosition mCamera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;
	private int mMyLocationType = LOCATION_TYPE_LOCATE;
	private Location mMyLocation;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private boolean mShown;

	/** Receives the fixes the LocationSource passes on; in locate mode the first one centres the camera. */
	private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			boolean first = mMyLocation == null;
			mMyLocation = location;
			if (first && mMyLocationType == LOCATION_TYPE_LOCATE) {
				moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		}
	};

	AMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	/** A copy of the markers on the map, so callers may remove markers while going through it. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		reportCamera();
	}

	/** The first time the MapView is shown, the map reports its camera on the main thread once it is drawn. */
	void shown() {
		if (!mShown) {
			mShown = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					reportCamera();
				}
			});
		}
	}

	private void reportCamera() {
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
			mCameraChangeListener.onCameraChangeFinish(mCamera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setLocationSource(LocationSource source) {
		mLocationSource = source;
	}

	/** Enabling activates the LocationSource, disabling deactivates it, as the SDK does. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled != mMyLocationEnabled && mLocationSource != null) {
			if (enabled) {
				mLocationSource.activate(mLocationListener);
			} else {
				mLocationSource.deactivate();
			}
		}
		mMyLocationEnabled = enabled;
	}

	public void setMyLocationType(int type) {
		mMyLocationType = type;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	/** The map has nothing to fetch, so it reports itself loaded on the main thread right away. */
	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onMapLoaded();
			}
		});
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}
}
