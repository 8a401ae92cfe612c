// Stand-in for the AMap location SDK's location client. There is no positioning here: it reports only the fixes
// that something hands to deliver(), on the main thread, to every listener registered at that time.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	/** Listeners of all clients. */
	private static final List<AMapLocationListener> LISTENERS = new ArrayList<AMapLocationListener>();

	private final List<AMapLocationListener> mListeners = new ArrayList<AMapLocationListener>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/** Hands a fix to the registered listeners, posted on the main looper as the SDK reports its fixes. */
	public static void deliver(final AMapLocation location) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(LISTENERS)) {
					if (LISTENERS.contains(listener)) {
						listener.onLocationChanged(location);
					}
				}
			}
		});
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		if (!LISTENERS.contains(listener)) {
			mListeners.add(listener);
			LISTENERS.add(listener);
		}
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		mListeners.remove(listener);
		LISTENERS.remove(listener);
	}

	public void destroy() {
		LISTENERS.removeAll(mListeners);
		mListeners.clear();
	}

	/** The SDK's misspelt name for destroy(), also called by the app. */
	public void destory() {
		destroy();
	}
}
