// Stand-in for the AMap search SDK's POI search, answering from a small data file beside it
// (com/amap/api/services/pois.txt on the class path): filtered by keyword, category and radius, nearest first.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {

		private final String mQueryString;
		private final String mCategory;
		private final String mCity;
		private int mPageSize = 20;

		/** query: a keyword in name, category or address; category: one of a POI's categories; either may be null. */
		public Query(String query, String category, String city) {
			mQueryString = query;
			mCategory = category;
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		public String getCategory() {
			return mCategory;
		}
	}

	public static class SearchBound {

		private final LatLonPoint mCenter;
		private final int mRadius;

		/** A circle around center, radius in metres. */
		public SearchBound(LatLonPoint center, int radius) {
			mCenter = center;
			mRadius = radius;
		}
	}

	/** One line of the data file. */
	private static final class Poi {
		final PoiItem item;
		final List<String> categories;

		Poi(PoiItem item, List<String> categories) {
			this.item = item;
			this.categories = categories;
		}
	}

	private static List<Poi> sPois;

	private final Query mQuery;
	private SearchBound mBound;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setBound(SearchBound bound) {
		mBound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	/** Posts onPoiSearched(result, 0) on the main looper; the result carries the same Query object. */
	public void searchPOIAsyn() {
		final PoiResult result = searchPOI();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onPoiSearched(result, 0);
				}
			}
		});
	}

	/** The first page of matching POIs, nearest to the bound's centre first. */
	public PoiResult searchPOI() {
		List<Poi> matches = new ArrayList<Poi>();
		for (Poi poi : pois()) {
			if (matches(poi)) {
				matches.add(poi);
			}
		}
		if (mBound != null) {
			Collections.sort(matches, new Comparator<Poi>() {
				@Override
				public int compare(Poi a, Poi b) {
					return Double.compare(distanceFromCenter(a), distanceFromCenter(b));
				}
			});
		}
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		for (int i = 0; i < matches.size() && i < mQuery.mPageSize; i++) {
			page.add(matches.get(i).item);
		}
		return new PoiResult(mQuery, page);
	}

	private boolean matches(Poi poi) {
		String keyword = mQuery.mQueryString;
		if (keyword != null && keyword.length() > 0 && !poi.item.getTitle().contains(keyword)
				&& !poi.categories.contains(keyword) && !poi.item.getSnippet().contains(keyword)) {
			return false;
		}
		String category = mQuery.mCategory;
		if (category != null && category.length() > 0 && !poi.categories.contains(category)) {
			return false;
		}
		return mBound == null || distanceFromCenter(poi) <= mBound.mRadius;
	}

	/** Haversine distance in metres from the bound's centre. */
	private double distanceFromCenter(Poi poi) {
		double lat1 = Math.toRadians(mBound.mCenter.getLatitude());
		double lat2 = Math.toRadians(poi.item.getLatLonPoint().getLatitude());
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(poi.item.getLatLonPoint().getLongitude() - mBound.mCenter.getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** Reads the data file once: name|categories (comma separated)|latitude|longitude|address per line. */
	private static synchronized List<Poi> pois() {
		if (sPois == null) {
			sPois = new ArrayList<Poi>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					PoiSearch.class.getResourceAsStream("/com/amap/api/services/pois.txt"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().isEmpty() || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\\|");
					LatLonPoint point = new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
					sPois.add(new Poi(new PoiItem(String.valueOf(sPois.size() + 1), point, f[0], f[4]),
							Arrays.asList(f[1].split(","))));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return sPois;
	}
}
