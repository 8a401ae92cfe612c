package net.tortavia.app.fragment;

import com.amap.api.services.poisearch.PoiSearch;

/**
 * Searches places by key words in a city for SosHealthPosition; the results go to its
 * onPoiSearched.
 */
class SosSearchThread extends Thread {

	private SosHealthPosition fragment;
	private String keyWords;
	private String city;

	SosSearchThread(SosHealthPosition fragment, String keyWords, String city) {
		this.fragment = fragment;
		this.keyWords = keyWords;
		this.city = city;
	}

	@Override
	public void run() {
		PoiSearch search = new PoiSearch(fragment.getActivity(), new PoiSearch.Query(keyWords, "", city));
		search.setOnPoiSearchListener(fragment);
		search.searchPOIAsyn();
	}
}
