/*
 * Shows family members' recorded positions on a map, alongside the device's own location and
 * nearby place search. loadData fetches the family location JSON on a worker thread and posts it
 * to handler. The handler builds a marker for every GPS point of every member, shows only the
 * first member's markers, fits the camera to them and reverse-geocodes each point.
 * onRegeocodeSearched later writes the address into each marker's snippet, which
 * PositionItemAdapter lists in the bottom panel. Tapping a family icon changes which markers are
 * visible and rebuilds itemMarkers, the list that both the bottom panel and its click handler
 * index into. The radio group and search button run POI searches centred on lastCameraPosition,
 * drawn by a PoiOverlay whose icon depends on the query category.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.AMapEx;
import net.tellatra.util.Util;
import net.velsaro.app.bean.FamilyItem;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as the map's location source and as the geocode, POI, camera, marker,
 * map-click and radio-group listener; setUpMap registers it for each of these.
 */
public class LocationView extends Activity implements LocationSource,
		AMapLocationListener, OnGeocodeSearchListener, OnPoiSearchListener,
		OnCameraChangeListener, OnMarkerClickListener, OnMapClickListener,
		OnCheckedChangeListener {

	private static final String TAG = "LocationView";
	/**
	 * Used both as a POI query category and, in getBitmapDescriptor, compared with
	 * query.getCategory() to pick the hospital icon.
	 */
	private static final String POI_HOSPITAL = "医院";
	/**
	 * Same dual use as POI_HOSPITAL, selecting the drugstore icon.
	 */
	private static final String POI_DRUGSTORE = "药房";

	private AppContext app;
	private MapView mapView;
	private AMap aMap;
	private AMapEx aMapEx;
	private GeocodeSearch geocoderSearch;
	private LocationManagerProxy mAMapLocationManager;
	private PoiSearch.Query query;// 搜索查询条件类
	private PoiSearch poiSearch;// POI搜索
	private PoiOverlay poiOverlay;// poi图层
	private ArrayList<PoiItem> poiItems;// poi数据
	private PoiResult poiResult; // poi返回的结果

	private Handler handler;

	/**
	 * Last response passed to the handler; onClick also uses it being non-null to tell that family
	 * data has loaded.
	 */
	private JSONObject locationDataObject;
	/**
	 * One entry per family member; each has a "gpsarr" array of points carrying "lat", "lng" and
	 * "city".
	 */
	private JSONArray familyItemArray;

	private RotateAnimation mRotateAnimation;
	private Animation animDisappear, animAppear, animIn, animOut;
	private LayoutAnimationController lacOut, lacIn;
	private BroadcastReceiver mReceiver;

	private BitmapManager bmpManager;

	private OnLocationChangedListener mListener;
	private AMapLocation myLocation;
	private CameraPosition lastCameraPosition;
	/**
	 * Every marker for every member's points, visible or not; onRegeocodeSearched searches this
	 * list to attach addresses.
	 */
	private List<Marker> markers;
	/**
	 * Markers of the currently selected member; row p of the bottom list and its click handler
	 * both map to itemMarkers.get(p).
	 */
	private List<Marker> itemMarkers;
	/**
	 * Marker whose info window was last opened, so onMapClick can close it.
	 */
	private Marker lastMarker;

	private ProgressBar progressBar;
	private ImageButton ibSearch, ibRefresh;
	private RadioGroup radioGroup;
	private EditText etSearch;
	private ImageButton ibSpread;
	private LinearLayout llBottom;
	private ListView familyListView, positionListView;
	private FamilyIconAdapter listAdapter;
	private PositionItemAdapter positionlistAdapter;

	/*
	 * 
	 * 用rotation的周期来表示速度。
	 */
	private static final int ROTATION_ANIMATION_DURATION = 1200;
	/**
	 * 变换速度。
	 */
	private static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	/**
	 * Ordering matters here: mapView.onCreate must receive the saved state before init() asks it
	 * for the map, and handler must be assigned before loadData starts the thread that posts to
	 * it. The handler runs on the main thread only after onCreate returns, so animAppear and
	 * mRotateAnimation are already set when it uses them, even though they are created further
	 * down.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AppContext) getApplication();
		setContentView(R.layout.location_view);

		progressBar = (ProgressBar) findViewById(R.id.location_progress);
		familyListView = (ListView) findViewById(R.id.location_lv_family);
		ibSpread = (ImageButton) findViewById(R.id.location_ib_spread);
		llBottom = (LinearLayout) findViewById(R.id.location_ll_bottom);
		radioGroup = (RadioGroup) findViewById(R.id.location_rg);
		etSearch = (EditText) findViewById(R.id.location_et_search);
		ibSearch = (ImageButton) findViewById(R.id.location_ib_search);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.logo_default1));
		mapView = (MapView) findViewById(R.id.location_map);
		// MapView needs each Activity lifecycle call forwarded; the later lifecycle overrides do
		// the same.
		mapView.onCreate(savedInstanceState);

		init();

		// Created on the UI thread, so it runs there, which lets it touch views and map objects
		// with data produced by loadData's worker thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Code used by loadData's message; obj holds the response JSON, or null when the
				// request threw.
				case 131081:
					if (msg.obj != null) {
						locationDataObject = (JSONObject) msg.obj;

						// A true "type" marks success; otherwise the server's "msg" is shown,
						// falling back to the generic error string.
						if (locationDataObject.optBoolean("type", false)) {
							familyItemArray = locationDataObject
									.optJSONArray("jsonarray");

							// With an empty array nothing on the map or list is rebuilt; only the
							// spinner is stopped below.
							if (familyItemArray.length() > 0) {
								listAdapter = new FamilyIconAdapter();
								familyListView.setAdapter(listAdapter);
								ibSpread.setImageResource(R.drawable.ic_spread_selector);

								LatLngBounds.Builder builder = new LatLngBounds.Builder();
								JSONObject eObject;
								LatLng eLatLng;
								Marker mMarker;
								// Removes the markers from a previous load so a refresh does not
								// stack duplicates.
								if (markers != null) {
									for (Marker oldMarker : markers) {
										oldMarker.remove();
									}
								}
								markers = new ArrayList<Marker>();
								itemMarkers = new ArrayList<Marker>();
								// Example: two members with 3 and 2 points create 5 markers; only
								// member 0's 3 are visible, collected into itemMarkers and
								// included in the camera bounds.
								for (int i = 0; i < familyItemArray.length(); i++) {
									JSONArray jArray = familyItemArray
											.optJSONObject(i).optJSONArray(
													"gpsarr");

									for (int j = 0; j < jArray.length(); j++) {
										eObject = jArray.optJSONObject(j);
										eLatLng = new LatLng(eObject
												.optDouble("lat"), eObject
												.optDouble("lng"));

										// Member 0 is shown first, matching FamilyIconAdapter's
										// initial selection of 0.
										if (i == 0) {
											builder.include(eLatLng);

											mMarker = aMap
													.addMarker(new MarkerOptions()
															.anchor(0.5f, 0.91f)
															.position(eLatLng)
															.icon(BitmapDescriptorFactory
																	.fromResource(R.drawable.ic_person_orange))
															.title(eObject
																	.optString("city"))
															.perspective(true)
															.visible(true));
											itemMarkers.add(mMarker);
										} else {
											mMarker = aMap
													.addMarker(new MarkerOptions()
															.anchor(0.5f, 0.91f)
															.position(eLatLng)
															.icon(BitmapDescriptorFactory
																	.fromResource(R.drawable.ic_person_orange))
															.title(eObject
																	.optString("city"))
															.perspective(true)
															.visible(false));
										}
										markers.add(mMarker);

										// Each point is reverse-geocoded within 200 m; the answer
										// comes back in onRegeocodeSearched and is matched to
										// markers by exact coordinates.
										RegeocodeQuery query = new RegeocodeQuery(
												new LatLonPoint(
														eLatLng.latitude,
														eLatLng.longitude),
												200, GeocodeSearch.AMAP);
										geocoderSearch
												.getFromLocationAsyn(query);
									}

									if (i == 0) {
										if (itemMarkers.size() > 0) {
											// The second argument of newLatLngBounds is the
											// padding in pixels, so here it equals member 0's
											// point count (3 points give 3 px).
											CameraUpdate cameraUpdate = CameraUpdateFactory
													.newLatLngBounds(builder
															.build(), jArray
															.length());
											aMap.animateCamera(cameraUpdate);

											// Row clicks read the itemMarkers field at click time,
											// so later reassignments by the family click handler
											// are picked up without a new listener.
											positionListView = new ListView(
													LocationView.this);
											positionListView
													.setScrollingCacheEnabled(false);
											positionListView
													.setOnItemClickListener(new OnItemClickListener() {

														@Override
														public void onItemClick(
																AdapterView<?> parent,
																View v, int p,
																long id) {
															// Bounds check guards against a row index outliving
															// a shorter itemMarkers list.
															if (p >= 0
																	&& p < itemMarkers
																			.size()) {
																lastMarker = itemMarkers
																		.get(p);
																lastMarker
																		.showInfoWindow();
																aMap.animateCamera(CameraUpdateFactory
																		.changeLatLng(lastMarker
																				.getPosition()));
															}
														}
													});

											// Clears the panel first so only the new list is shown
											// after a reload.
											llBottom.removeAllViews();
											llBottom.addView(positionListView);
											llBottom.startAnimation(animAppear);
											llBottom.setVisibility(View.VISIBLE);

											positionlistAdapter = new PositionItemAdapter();
											positionListView
													.setAdapter(positionlistAdapter);
										} else {
											Util.toastL(LocationView.this,
													"TA还没有位置数据，快去给TA绑定设备吧");
										}
									}
								}
							}
						} else {
							Util.toastL(
									LocationView.this,
									locationDataObject.optString("msg",
											getString(R.string.unknow_error)));
						}
					} else {
						Util.toastL(LocationView.this, R.string.load_failed);
					}

					// Stops the refresh button's endless spin started in onClick; hasStarted
					// avoids cancelling an animation that never ran.
					if (mRotateAnimation.hasStarted()) {
						mRotateAnimation.cancel();
					}
					progressBar.setVisibility(View.GONE);
					ibSearch.setVisibility(View.VISIBLE);
					break;
				}

				super.handleMessage(msg);
			}
		};

		loadData();

		familyListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Re-tapping the selected icon skips the rebuild and only reopens the
						// panel below.
						if (listAdapter.getSelected() != position) {
							listAdapter.setSelected(position);
							listAdapter.notifyDataSetChanged();

							JSONObject familyItem = familyItemArray
									.optJSONObject(position);
							itemMarkers = new ArrayList<Marker>();
							JSONArray jArray;
							JSONObject locObject;
							// Every marker is hidden, then shown again if its coordinates equal
							// any point of the chosen member; markers were created from the same
							// optDouble values, so exact equality is used.
							for (Marker marker : markers) {
								jArray = familyItem.optJSONArray("gpsarr");
								marker.setVisible(false);
								for (int i = 0; i < jArray.length(); i++) {
									locObject = jArray.optJSONObject(i);
									if (marker.getPosition().latitude == locObject
											.optDouble("lat")
											&& marker.getPosition().longitude == locObject
													.optDouble("lng")) {
										marker.setVisible(true);
										itemMarkers.add(marker);
										break;
									}
								}
							}

							llBottom.removeAllViews();
							// positionListView is still null when member 0 had no points on load;
							// otherwise notifying the adapter is enough, because it reads the
							// itemMarkers field on each call.
							if (positionListView == null) {
								positionListView = new ListView(
										LocationView.this);
								positionListView
										.setScrollingCacheEnabled(false);
								positionListView
										.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View v, int p, long id) {
												if (p >= 0
														&& p < itemMarkers
																.size()) {
													lastMarker = itemMarkers
															.get(p);
													lastMarker.showInfoWindow();
													aMap.animateCamera(CameraUpdateFactory
															.changeLatLng(lastMarker
																	.getPosition()));
												}
											}
										});

								positionlistAdapter = new PositionItemAdapter();
								positionListView
										.setAdapter(positionlistAdapter);
							} else {
								positionlistAdapter.notifyDataSetChanged();
							}

							// Re-added because removeAllViews above detached it.
							llBottom.addView(positionListView);

							// Points the user to binding a device when the chosen member has no
							// locations.
							if (itemMarkers.size() < 1) {
								Util.toastL(LocationView.this,
										"TA还没有位置数据，快去给TA绑定设备吧");
							}
						}

						// The panel may have been hidden by onMapClick, so it is slid back in.
						if (!llBottom.isShown()) {
							llBottom.startAnimation(animAppear);
							llBottom.setVisibility(View.VISIBLE);
						}
					}
				});

		animDisappear = AnimationUtils
				.loadAnimation(this, R.anim.slide_out_down);
		animAppear = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);

		animOut = AnimationUtils.loadAnimation(this, R.anim.pop_out_to_top);
		// Hides the family list only after its pop-out layout animation ends, so the children can
		// animate before the list goes GONE.
		animOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				familyListView.setVisibility(View.GONE);
			}
		});

		// Two full turns about the button's centre every 1200 ms, repeated with no limit until the
		// handler cancels it after a refresh.
		mRotateAnimation = new RotateAnimation(0, +720,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimation.setFillAfter(true);
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);

		ibRefresh = (ImageButton) findViewById(R.id.location_ib_refresh);

		// Staggers children by 0.1 of the animation length, first to last, when the family list
		// closes.
		lacOut = new LayoutAnimationController(animOut);
		lacOut.setOrder(LayoutAnimationController.ORDER_NORMAL);
		lacOut.setDelay(0.1f);

		animIn = AnimationUtils.loadAnimation(this, R.anim.pop_in_from_top);
		// Opens in reverse order with a much shorter stagger.
		lacIn = new LayoutAnimationController(animIn);
		lacIn.setOrder(LayoutAnimationController.ORDER_REVERSE);
		lacIn.setDelay(0.01f);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.PROFILE");

		// Reloads the location data when a broadcast carries this action code; other codes are
		// ignored. Unregistered in onDestroy.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getIntExtra("action", 0)) {
				case 131080:
					loadData();
					break;
				}
			}
		};

		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Hospital searches use a 1000 m radius and drugstore searches 600 m, both centred on the last
	 * settled camera target with 16 results per page. clearCheck reports an id matching neither
	 * case, so it starts no search. Assigning query first lets onPoiSearched discard answers to
	 * older searches.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.location_rb_hospital:
			query = new PoiSearch.Query(null, POI_HOSPITAL, "全国");
			query.setPageSize(16);
			poiSearch = new PoiSearch(this, query);
			poiSearch.setBound(new SearchBound(new LatLonPoint(
					lastCameraPosition.target.latitude,
					lastCameraPosition.target.longitude), 1000));
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.searchPOIAsyn();
			break;
		case R.id.location_rb_drugstore:
			query = new PoiSearch.Query(null, POI_DRUGSTORE, "全国");
			query.setPageSize(16);
			poiSearch = new PoiSearch(this, query);
			poiSearch.setBound(new SearchBound(new LatLonPoint(
					lastCameraPosition.target.latitude,
					lastCameraPosition.target.longitude), 600));
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.searchPOIAsyn();
			break;
		}
	}

	/**
	 * Back closes the activity. Search runs a keyword query, spread toggles the family icons, and
	 * refresh spins its icon while reloading.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_ib_back:
			finish();
			break;
		case R.id.location_ib_search:
			String searchText = etSearch.getText().toString().trim();
			if (!StringUtils.isEmpty(searchText)) {
				// Keyword search with no category, 64 results per page, within 20 km of the camera
				// centre; the search button returns in onPoiSearched.
				query = new PoiSearch.Query(searchText, null, "全国");
				query.setPageSize(64);
				poiSearch = new PoiSearch(this, query);
				poiSearch.setBound(new SearchBound(new LatLonPoint(
						lastCameraPosition.target.latitude,
						lastCameraPosition.target.longitude), 20000));
				poiSearch.setOnPoiSearchListener(this);
				poiSearch.searchPOIAsyn();
				ibSearch.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);

				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		case R.id.location_ib_spread:
			// Three cases: no data loaded yet; members present, so toggle the icon list; or an
			// empty family, which opens AddFamilyMember with the family id.
			if (locationDataObject == null || familyItemArray == null) {
				Util.toastL(LocationView.this, "没有家庭数据，快去建立家庭吧");
			} else if (familyItemArray.length() > 0) {
				// Closing only starts the layout animation; animOut's listener sets GONE when it
				// finishes.
				if (familyListView.isShown()) {
					familyListView.setLayoutAnimation(lacOut);
					familyListView.startLayoutAnimation();
					ibSpread.setImageResource(R.drawable.ic_pack_up_selector);
				} else {
					familyListView.setLayoutAnimation(lacIn);
					familyListView.startLayoutAnimation();
					familyListView.setVisibility(View.VISIBLE);
					ibSpread.setImageResource(R.drawable.ic_spread_selector);
				}
			} else {
				Intent intent = new Intent(LocationView.this,
						AddFamilyMember.class);
				intent.putExtra("fsid", locationDataObject.optInt("fs_id"));
				startActivity(intent);
				Util.toastL(LocationView.this, "没有家庭成员，快去添加家庭成员吧");
			}
			break;
		case R.id.location_ib_refresh:
			ibRefresh.startAnimation(mRotateAnimation);
			loadData();
			break;
		}
	}

	/**
	 * The null check makes setUpMap run once even if init is called again.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	private void setUpMap() {
		// Registering this as location source makes the map call activate and deactivate to drive
		// location updates.
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(true);
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

		aMapEx = new AMapEx(this, aMap);
		aMapEx.setRotateWithSensor(true);

		// Reverse-geocode answers for the handler's queries arrive in onRegeocodeSearched.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		aMap.setOnCameraChangeListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Forwards each fix to the map's location layer; the POI radio group is revealed only once a
	 * fix has arrived.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			myLocation = aLocation;
			mListener.onLocationChanged(aLocation);
			radioGroup.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The map hands over its listener here. Updates are requested from the "lbs" provider every
	 * 5000 ms or 10 m, only when no manager is active.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10, this);
		}
	}

	/**
	 * Called by the map and from onPause; clearing the manager lets the next activate request
	 * updates afresh.
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * A camera move at unchanged zoom, which is a pan, clears the radio selection so a category
	 * can be picked again for the new area.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		if (lastCameraPosition != null && position.zoom == lastCameraPosition.zoom) {
			radioGroup.clearCheck();
		}
	}

	/**
	 * Stores the settled position; every POI search centres on its target.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		if (lastCameraPosition != null) {
			float cZoom = position.zoom;
			float lZoom = lastCameraPosition.zoom;
		}

		lastCameraPosition = position;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	/**
	 * rCode 0 means success. The address goes into the snippet of each marker at exactly the
	 * queried point, and the list is refreshed to show it. Codes 27 and 32 show the network and
	 * key error strings; any other code is appended to a generic message.
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				LatLng resultPoint = new LatLng(result.getRegeocodeQuery()
						.getPoint().getLatitude(), result.getRegeocodeQuery()
						.getPoint().getLongitude());
				String addressName = result.getRegeocodeAddress()
						.getFormatAddress();
				for (Marker marker : markers) {
					if (marker.getPosition().latitude == resultPoint.latitude
							&& marker.getPosition().longitude == resultPoint.longitude) {
						marker.setSnippet(addressName);

						if (positionlistAdapter != null) {
							positionlistAdapter.notifyDataSetChanged();
						}
					}
				}
			} else {
				Util.toastS(LocationView.this, R.string.no_result);
			}
		} else if (rCode == 27) {
			Util.toastS(LocationView.this, R.string.error_network);
		} else if (rCode == 32) {
			Util.toastS(LocationView.this, R.string.error_key);
		} else {
			Util.toastS(LocationView.this, getString(R.string.error_other)
					+ rCode);
		}
	}

	/**
	 * Uses the same code-to-message mapping as the other search callbacks.
	 */
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail item, int rCode) {
		if (rCode == 0) {
			if (item == null) {
				Util.toastS(LocationView.this, R.string.no_result);
			}
		} else if (rCode == 27) {
			Util.toastS(LocationView.this, R.string.error_network);
		} else if (rCode == 32) {
			Util.toastS(LocationView.this, R.string.error_key);
		} else {
			Util.toastS(LocationView.this, getString(R.string.error_other)
					+ rCode);
		}
	}

	/**
	 * Only an answer whose query equals the current query is drawn, so a slow earlier search
	 * cannot replace a newer one. The previous overlay is removed before the new one is added.
	 * City suggestions are only logged. The search button is restored whatever the outcome.
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		if (rCode == 0) {

			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					poiItems = poiResult.getPois();// 取得第一页的poiitem数据
					List<SuggestionCity> suggestionCities = poiResult
							.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
					if (poiItems != null && poiItems.size() > 0) {
						if (poiOverlay != null) {
							poiOverlay.removeFromMap();
						}
						poiOverlay = new PoiOverlay(aMap, poiItems) {

							// Reads the query field when the overlay draws, choosing the hospital,
							// drugstore or generic pin by category.
							@Override
							protected BitmapDescriptor getBitmapDescriptor(
									int index) {
								BitmapDescriptor result;
								if (POI_HOSPITAL.equals(query.getCategory())) {
									result = BitmapDescriptorFactory
											.fromResource(R.drawable.ic_hospital_orange);
								} else if (POI_DRUGSTORE.equals(query
										.getCategory())) {
									result = BitmapDescriptorFactory
											.fromResource(R.drawable.ic_drugstore_orange);
								} else {
									result = BitmapDescriptorFactory
											.fromResource(R.drawable.ic_position_orange);
								}
								return result;
							}
						};
						poiOverlay.addToMap();
					} else if (suggestionCities != null
							&& suggestionCities.size() > 0) {
						for (int i = 0; i < suggestionCities.size(); i++) {
							Log.i(TAG, suggestionCities.get(i).toString());
						}
					} else {
						Util.toastS(LocationView.this, R.string.no_result);
					}
				}
			} else {
				Util.toastS(LocationView.this, R.string.no_result);
			}
		} else if (rCode == 27) {
			Util.toastS(LocationView.this, R.string.error_network);
		} else if (rCode == 32) {
			Util.toastS(LocationView.this, R.string.error_key);
		} else {
			Util.toastS(LocationView.this, getString(R.string.error_other)
					+ rCode);
		}

		if (!ibSearch.isShown()) {
			progressBar.setVisibility(View.GONE);
			ibSearch.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws the marker layout offscreen: measure with no size limit, lay out at the measured size,
	 * read the drawing cache, then scale to 80 x 97. The corner radius is half the image width, so
	 * a square 120 px photo gets radius 60 and becomes a circle.
	 */
	public Bitmap getMarkerBitmap(FamilyItem familyItem) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.position_marker, null);

		ImageView imgIcon = (ImageView) view
				.findViewById(R.id.marker_img_photos);

		Bitmap roundBitmap;
		if (familyItem.iconBitmap == null) {
			Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.logo_default1);
			roundBitmap = ImageUtils.getRoundedCornerBitmap(defaultBitmap,
					defaultBitmap.getWidth() / 2);
		} else {
			roundBitmap = ImageUtils
					.getRoundedCornerBitmap(familyItem.iconBitmap,
							familyItem.iconBitmap.getWidth() / 2);
		}
		imgIcon.setImageBitmap(roundBitmap);
		view.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();

		Bitmap bitmap = Bitmap.createScaledBitmap(view.getDrawingCache(), 80,
				97, true);

		view.destroyDrawingCache();

		return bitmap;
	}

	/**
	 * Returning true consumes the click, so only this handler's info-window display runs.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (aMap != null) {
			lastMarker = marker;
			lastMarker.showInfoWindow();
		}
		return true;
	}

	/**
	 * Tapping empty map closes the open info window and slides the bottom panel away.
	 */
	@Override
	public void onMapClick(LatLng position) {
		if (lastMarker != null) {
			lastMarker.hideInfoWindow();
		}

		if (llBottom.isShown()) {
			llBottom.startAnimation(animDisappear);
			llBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * The network call runs on a new thread, and the result is posted to handler. If the request
	 * throws, msg.obj stays null and the handler shows the load-failed toast. The spinner shown at
	 * the end is hidden again by the handler.
	 */
	private void loadData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = handler
						.obtainMessage(131081);
				// Key passed to app.getJSONObject together with the request, built per logged-in
				// user.
				String pageKey = "getsportgpsfamily" + app.getLoginUid();

				HashMap<String, Object> param = new HashMap<String, Object>() {
					{
						put("action", "GetFamWeizhi");
						put("userid", app.getLoginUid());
						// on MainHost's discover tab no member was tapped in IndexActivity: the user is the one viewed
						put("foruserid", IndexActivity.currentMember == null ? app.getLoginUid()
								: Integer.valueOf(IndexActivity.currentMember.get("key_userid")));
						put("pages", 1);
					}
				};

				try {
					msg.obj = app
							.getJSONObject(
									pageKey,
									"http://api.example/action/json_201411/userdata.jsp",
									true, param);

				} catch (Exception e) {
					e.printStackTrace();
				}

				handler.sendMessage(msg);
			}
		}).start();

		ibSearch.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Required by the listener interface; fixes arrive through the AMapLocation overload above.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * Calling deactivate stops location updates while the activity is not in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registerReceiver call from onCreate and releases the map view.
		super.onDestroy();
		unregisterReceiver(mReceiver);
		mapView.onDestroy();
		aMapEx = null;
	}

	/**
	 * Lists one icon per family member; selected starts at 0 to match the handler, which shows
	 * member 0's markers first.
	 */
	private class FamilyIconAdapter extends BaseAdapter {
		private int selected = 0;

		@Override
		public int getCount() {
			return familyItemArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return familyItemArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses each member's "userid" as the row id.
			return getItem(position).optInt("userid");
		}

		public void setSelected(int pos) {
			selected = pos;
		}

		public int getSelected() {
			return selected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(LocationView.this).inflate(
					R.layout.family_logo_item, null);
			ImageView ivLogo = (ImageView) view
					.findViewById(R.id.family_item_iv_logo);

			String logoUrl = getItem(position).optString("mem_headpic");
			if (!StringUtils.isEmpty(logoUrl) && logoUrl.startsWith("http://")) {
				bmpManager.loadBitmap(logoUrl, ivLogo);
			}

			if (position == selected) {
				view.findViewById(R.id.family_item_iv_background).setSelected(
						true);
			}

			return view;
		}
	}

	/**
	 * Lists the selected member's markers; the count and items come from the itemMarkers field at
	 * call time.
	 */
	private class PositionItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemMarkers.size();
		}

		@Override
		public Marker getItem(int position) {
			return itemMarkers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; position alone maps a row to its marker.
			return 0;
		}

		/**
		 * Shows the marker title, which is the point's "city", and its snippet, which stays empty
		 * until reverse geocoding fills it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(LocationView.this).inflate(
					R.layout.two_line_list_item, null);
			Marker marker = getItem(position);

			TextView tvTitle = (TextView) view
					.findViewById(R.id.list_item_tv_title);
			tvTitle.setText(marker.getTitle());

			TextView tvContent = (TextView) view
					.findViewById(R.id.list_item_tv_content);
			tvContent.setText(marker.getSnippet());

			return view;
		}
	}
}
