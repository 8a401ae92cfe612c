// Stand-in for the AMap search SDK's geocoder. Reverse geocoding answers from the POI data of this stand-in
// (services/pois.txt): the address of the nearest POI within the query's radius, else "lat,lng".
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Context mContext;
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
		mContext = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	/** Posts onRegeocodeSearched(result, 0) on the main looper; the result carries the same query. */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		LatLonPoint point = query.getPoint();
		PoiSearch.Query nearest = new PoiSearch.Query(null, null, null);
		nearest.setPageSize(1);
		PoiSearch search = new PoiSearch(mContext, nearest);
		search.setBound(new PoiSearch.SearchBound(point, (int) query.getRadius()));
		PoiResult found = search.searchPOI();
		final String address = found.getPois().isEmpty() ? point.getLatitude() + "," + point.getLongitude()
				: found.getPois().get(0).getSnippet();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onRegeocodeSearched(new RegeocodeResult(query, new RegeocodeAddress(address)), 0);
				}
			}
		});
	}
}
