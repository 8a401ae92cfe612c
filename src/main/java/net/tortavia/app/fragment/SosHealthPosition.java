/*
 * Shows the location of a help request on an AMap map next to the user's own position, with the
 * distance between them, the request's address and time, contact numbers that can be dialled, and
 * a voice clip that can be played. Setup runs from onCreateView through initViews, initMap and
 * setupMap, and onMapLoaded then loads the request either from IndexActivity.sosInfo (entryType 1)
 * or from a background SosListLoader whose response handleSosResponse reads. Placing the request
 * marker starts an async reverse geocode, and onRegeocodeSearched stores the street address on the
 * marker before showing the list and downloading the voice, or before posting message 131124.
 * Location fixes arrive through activate and onLocationChanged, are kept in lastLocation, and post
 * message 131089 to the UiHandler. The methods share markers, targetLatLng, lastLocation,
 * currentSos and the cameraAdjusted and addressResolved flags.
 */
package net.tortavia.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.SosManageCheckActivity;
import net.tortavia.app.ui.model.RecordParser;
import net.tortavia.app.ui.util.DownloadTarget;
import net.tortavia.app.ui.util.MapOverlay;
import net.tortavia.app.ui.util.VoicePlayer;
import net.tellatra.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own map LocationSource and as the listener for camera, click, marker, location,
 * geocode and POI callbacks, so all the map state lives in the fields below.
 */
public class SosHealthPosition extends Fragment implements OnClickListener,
		OnCheckedChangeListener, AMapLocationListener,
		OnCameraChangeListener, OnMapClickListener, OnMapLoadedListener,
		OnMarkerClickListener, LocationSource,OnGeocodeSearchListener, 
		OnPoiSearchListener  {
	
	private AMap aMap;
	private MapView mapView;
	private CameraPosition cameraPosition;
	private Marker selectedMarker;
	private Activity activity;
	private GeocodeSearch geocodeSearch;	
	private TextView telText,addressText,distanceText,mobileText,linkmanText;
	TextView titleText,timeText;
	private ImageView voiceButton;
	/**
	 * False means adjustZoom may re-fit the camera on the next call; adjustZoom sets it, and
	 * onCameraChangeFinish, loadSosFromIntent and showSosItem clear it.
	 */
	private boolean cameraAdjusted;
	/**
	 * Both lists are rebuilt by addSosMarker and hold the single current request marker;
	 * markers.get(0) is what updateInfoText measures from.
	 */
	private List<Marker> sosMarkers,markers;
	private View rootView;
	private RotateAnimation rotateAnimation;
	/**
	 * Distance thresholds in metres, 16 entries, compared with calculateLineDistance in
	 * adjustZoom; a lower index means a shorter distance and so a higher zoom.
	 */
	public static final int[] scaleSteps={1,200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000,250000,500000,1000000,2000000,5000000};
	private LatLng targetLatLng; /* 求助点的经纬度 */
	private PoiSearch poiSearch;
	private PoiSearch.Query poiQuery;
	private Animation listAnimation, itemAnimation;

	private LayoutAnimationController listAnimController,
			itemAnimController;
	
	private List<RecordParser> sosItems;
	RecordParser currentSos;
	private JSONArray sosArray;
	LinearLayout listLayout;
	private BroadcastReceiver profileReceiver;
	/**
	 * Makes the first successful reverse geocode of a listed request set its title and start the
	 * voice or list step once per view; onDestroyView resets it.
	 */
	private boolean addressResolved=false;
	private static final Interpolator linearInterpolator = new LinearInterpolator();
	private LocationManagerProxy locationManager;
	private LocationSource.OnLocationChangedListener locationListener;
	private AMapLocation lastLocation;
	AppContext appContext;
	VoicePlayer voicePlayer = null;
	private Intent callIntent;
	String voicePath = null;
	static String voiceTmpName = "sosVoiceTmp";
	private MapOverlay mapOverlay;
	/**
	 * Counts camera fits over the fragment's life; adjustZoom stops after three, even when
	 * cameraAdjusted is cleared.
	 */
	private int zoomAdjustCount = 0;
	/**
	 * Holds a reference to this fragment; onLocationChanged posts code 131089 and
	 * onRegeocodeSearched posts 131124 to it.
	 */
	Handler handler = new UiHandler(this);



    /**
     * Needs aMap and geocodeSearch from setupMap. The new marker is the only entry in both lists,
     * and its street address is filled in later by onRegeocodeSearched, which matches it by exact
     * position.
     */
    private void addSosMarker(double lat,double lng,String title,int startType){
    	if(sosMarkers==null)
    		sosMarkers = new ArrayList<Marker>();
    	else sosMarkers.clear();
		if(markers==null)
			markers = new ArrayList<Marker>();
		else markers.clear();	
    	// Kept so that updateInfoText and onMapLoaded can fit the camera between the user and this
    	// point.
    	targetLatLng=new LatLng(lat, lng);
    	 
		removeStaleMarkers(startType);

		// The 0.91 vertical anchor puts the point near the bottom of the icon, so the marker's tip
		// sits on the coordinate.
		Marker sosMarker=aMap.addMarker(new MarkerOptions().anchor(0.5F,0.91F)
				.position(targetLatLng).icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_notice_sos_marker))
				.title(title).perspective(true).visible(true));			  
        markers.add(sosMarker);
        sosMarkers.add(sosMarker);

		// Reverse geocodes within 200 metres of the point; the result comes back in
		// onRegeocodeSearched, keyed by this query's point.
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
				targetLatLng.latitude, targetLatLng.longitude), 200,
				GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);//异步反地理编码
        // Stops the spinning animation once a target is on the map, if it had started.
        if (rotateAnimation.hasStarted())
            rotateAnimation.cancel();  
                 
    }
    
    private void removeStaleMarkers(int startType){

        // startType 1 (intent data from loadSosFromIntent) keeps every screen marker; the local
        // list shadows the markers field and is only read here.
        if(aMap!=null && startType!=1){
            List<Marker> markers = aMap.getMapScreenMarkers();
            // A marker is removed only when both its latitude and its longitude differ from
            // lastLocation; before the first location fix every marker is removed.
            for(Marker marker:markers){
            	if(lastLocation==null || (marker.getPosition().latitude!=lastLocation.getLatitude()
            			&&marker.getPosition().longitude!=lastLocation.getLongitude()))
            		marker.remove();	
            } 
        }
    }

	/**
	 * rootView and activity must already be set by onCreateView. The text views are looked up
	 * before initMap, because setupMap attaches click listeners to them.
	 */
	private void initViews(Bundle savedInstanceState){
		titleText = (TextView) rootView.findViewById(R.id.tv_common_title); 
		addressText = (TextView) rootView.findViewById(R.id.tv_sos_address); 
		timeText = (TextView) rootView.findViewById(R.id.tv_sos_time); 
		mobileText = (TextView) rootView.findViewById(R.id.tv_sos_mobile); 
		telText = (TextView) rootView.findViewById(R.id.tv_sos_tel); 
		linkmanText = (TextView) rootView.findViewById(R.id.tv_sos_linkman); 
        voiceButton = (ImageView) rootView.findViewById(R.id.iv_play_button); 	
        distanceText = (TextView) rootView.findViewById(R.id.tv_present_distance);
        listLayout = (LinearLayout) rootView.findViewById(R.id.layout_sos_list);
		// 动画效果对象
		listAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.simple_slide_out_right);
		listAnimation.setAnimationListener(new AnimationEndListener(this));
        //初始化动画效果
    	rotateAnimation = new RotateAnimation(0, +720,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(linearInterpolator);
		rotateAnimation.setDuration(1200);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		// listView集合动画
		listAnimController = new LayoutAnimationController(listAnimation);
		// Children slide out in order with a delay step of 0.1 of the animation length, while
		// items slide in in reverse order with a 0.01 step.
		listAnimController.setOrder(LayoutAnimationController.ORDER_NORMAL);
		listAnimController.setDelay(0.1f);

		// listView item动画效果对象
		itemAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.simple_slide_in_right);
		// listView item集合动画
		itemAnimController = new LayoutAnimationController(itemAnimation);
		itemAnimController.setOrder(LayoutAnimationController.ORDER_REVERSE);
		itemAnimController.setDelay(0.01f);
		
		IntentFilter profileFilter = new IntentFilter();
		profileFilter.addAction("jk.tortavia.com.cn.PROFILE");
	    profileReceiver = new ProfileReceiver(this);
	    // Registered against the host activity; onDestroyView unregisters it, so each view
	    // creation registers exactly one receiver.
	    activity.registerReceiver(profileReceiver, profileFilter);
 
		mapView = (MapView) rootView.findViewById(R.id.sos_map);
		// MapView needs its lifecycle onCreate before getMap in initMap can return a usable map.
		mapView.onCreate(savedInstanceState);
		initMap(); 

	}
	    
    /**
     * Picks the first threshold that integer-divides to a positive value, which is the first step
     * of at least the distance, and uses zoom 18 minus its index, clamped to 4..20. For example,
     * 1500 m gives 0 for the steps 1, 200, 500 and 1000, then 1 at index 4 (2000), so zoom is 14.
     */
    private void adjustZoom(LatLng start,LatLng target){
    	if(!cameraAdjusted&&zoomAdjustCount<3){
    		// Flooring the distance at 1 prevents division by zero when both points coincide; a
    		// distance of 1 matches index 0, giving zoom 18.
    		int distance=Math.max(1,(int) AMapUtils.calculateLineDistance(start,target));
    		float zoom=0;
    		for(int j=0;j<SosHealthPosition.scaleSteps.length;j++){  
    			zoom=SosHealthPosition.scaleSteps[j]/distance;    			  								 
    			if(zoom>0){
    				Log.v("SosHealthPosition", "=========> j = "+j+"  SCALE[j] ="+scaleSteps[j]);
    				// If no step reaches the distance (over 5,000,000 m), zoom stays 0 and the
    				// clamp below raises it to 4.
    				zoom=SosHealthPosition.scaleSteps.length-j+2;
    				break;
    			}	
    		}
    		
    		if (zoom < 4.0)
    			zoom = 4.0f;
    		else if (zoom > 20.0)
    			zoom = 20.0f;
    		Log.v("SosHealthPosition", "=========> zoom = "+zoom+"  distance ="+distance);
    		// The camera is centred on the target first and then zoomed, so the zoom is applied
    		// around the request point.
    		aMap.moveCamera(CameraUpdateFactory.changeLatLng(target));
    		aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    		cameraAdjusted=true;
    		zoomAdjustCount++;
    	}
    }  
    
    /**
     * Runs the search on a background SosSearchThread; only keyWords and latitude are passed on.
     */
    final void startSearch(String keyWords,String params,String latitude){
		new SosSearchThread(this,keyWords,latitude).start(); 
    }

	public void callPhone(String number){
		// ACTION_CALL dials straight away rather than opening the dialer, so the app needs the
		// CALL_PHONE permission.
		callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		startActivity(callIntent);
	}

	/**
	 * A true "type" flag means success. Only the first parsed record becomes currentSos and is
	 * drawn with startType 0, which clears older markers. A missing or empty "sos" array leaves
	 * the screen unchanged and shows no toast.
	 */
	void handleSosResponse(JSONObject sosResponse) {
		if (sosResponse != null) {
			if (sosResponse.optBoolean("type", false)){
				sosArray = sosResponse.optJSONArray("sos");
				if(sosArray!=null && sosArray.length()>0){
					sosItems = new RecordParser().parseList(sosArray);
					if(sosItems!=null && sosItems.size()>0){
						currentSos=sosItems.get(0);
						if(currentSos!=null){
							addSosMarker(currentSos.getLatitude(),currentSos.getLongitude(),
									currentSos.getMarkerTitle(),0);
							telText.setText(currentSos.getTel());
							linkmanText.setText(currentSos.getLinkman());
							mobileText.setText(currentSos.getMobile());	
							showInfoViews();
						}
					}else
						Util.toastS(activity, R.string.sos_get_json_error);

				}
			} else {
				// On failure the server's "msg" is shown, or the result_null string if it is
				// absent.
				Util.toastS(activity, sosResponse.optString("msg", activity.getString(R.string.result_null)));
			}
		} else {
			Util.toastS(activity, R.string.sos_get_json_error);
		}
	}
    

    private void initMap(){
        // The null check runs setupMap once per map; onDestroyView nulls aMap so a recreated view
        // sets up again.
        if(aMap==null){
    		aMap = mapView.getMap();
    		setupMap();
        }
    }
    
    private void downloadVoice(String url){
        DownloadTarget downloadTarget = new DownloadTarget();
        // The last path segment becomes the local file name, e.g. "a/b/voice.amr" gives
        // "voice.amr"; url must be non-null.
        String[] tmpUrls = url.split("/");
        String morTmpl = tmpUrls[tmpUrls.length - 1];
    	new Thread(new VoiceDownloadTask(this,downloadTarget,url,morTmpl)).start();
    }

    final void fetchSosList() {
    	SosListLoader sosListLoader = new SosListLoader(this);
    	new Thread(sosListLoader).start();
	}
    
    private void setupMap(){
    	// Making this fragment the location source lets the map call activate and deactivate,
    	// which start and stop location updates.
    	aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式
		// Fixed starting view at zoom 17, shown until updateInfoText fits the camera to real
		// positions.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				new LatLng(25.15632, 113.121552), 17);		
		aMap.moveCamera(cameraUpdate);
		
		mapOverlay=new MapOverlay(activity,aMap);
		mapOverlay.setEnabled(true);
		
        geocodeSearch=new GeocodeSearch(activity);
        geocodeSearch.setOnGeocodeSearchListener(this);
        
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
        aMap.setOnMapLoadedListener(this); 
        
        telText.setOnClickListener(this);
        mobileText.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        rootView.findViewById(R.id.tv_common_back).setOnClickListener(this);
    }
	
	/**
	 * Needs lastLocation to be non-null, since both branches read it. With a marker, it measures
	 * from the current fix to the marker and shows distances over 1000 m in kilometres with one
	 * decimal, e.g. 2500 gives "2.5"; otherwise it shows 0 metres and the fix's own address.
	 */
	final void updateInfoText(){
		
		String startFromMeters = getResources().getString(
				R.string.sos_from_current);
		String SosAddress="";
	if(markers!=null && markers.size()>0){
		Marker sosMarker= markers.get(0);
		LatLng sosLatLng= sosMarker.getPosition();
		LatLng fromLatLng=new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());//当前的经纬度
		int distance = (int) AMapUtils.calculateLineDistance(
				fromLatLng, sosLatLng);
		DecimalFormat df = new DecimalFormat("0.0");// 格式化小数，不足的补0
		String distanceString = "";
		if (distance > 1000) {
			distanceString = df.format(distance / 1000.0)
					+ "公里";
		} else {
			distanceString = distance + "米";
		}
		String distanceInfo = String.format(startFromMeters, distanceString);
		distanceText.setText(distanceInfo);//显示 距离当前 
	    // The snippet is empty until onRegeocodeSearched has stored the street address on the
	    // marker.
	    SosAddress= sosMarker.getSnippet();
	    if(SosManageCheckActivity.entryType==0){
			String sosTimeFormat = getResources().getString(R.string.sos_time);	
			String sosTime = String.format(sosTimeFormat,
					 	(currentSos.getSosTime()));
			timeText.setText(sosTime);
	    }
	    
	}else {
		String distanceUnit="米";//默认为米
		SosAddress = lastLocation.getAddress();
		distanceUnit=0+distanceUnit;
		String distanceInfo = String.format(startFromMeters, distanceUnit);
		distanceText.setText(distanceInfo);//显示 距离当前         	
	}
	
    // For entryType 1 the address text was already set by loadSosFromIntent, so it is not
    // overwritten here.
    if(SosManageCheckActivity.entryType!=1){	
			String addressFormat = getResources().getString(
					R.string.sos_address);	
	if(markers!=null){
			String addressText = String.format(addressFormat,
					SosAddress);
			this.addressText.setText(addressText);
	}else {
			String addressText = String.format(addressFormat,
					"");
			this.addressText.setText(addressText);
	}
    }

	if(targetLatLng!=null && lastLocation!=null){
		adjustZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),targetLatLng);
		// Forwards the fix to the map's listener so the my-location dot moves; locationListener is
		// set in activate.
		locationListener.onLocationChanged(lastLocation);
	}
}
	
	/**
	 * Every value is cast to String from the shared IndexActivity.sosInfo map.
	 */
	private void loadSosFromIntent(){
		String sosTime = (String)IndexActivity.sosInfo.get("key_time");
		String address = (String)IndexActivity.sosInfo.get("sos_address");
		String linkman = (String)IndexActivity.sosInfo.get("sos_linkman");
		String tel = (String)IndexActivity.sosInfo.get("sos_phone");
		String mobile = (String)IndexActivity.sosInfo.get("sos_mobile");
		String lat=(String)IndexActivity.sosInfo.get("lat");	
		String lng=(String)IndexActivity.sosInfo.get("lng");
		
		String sosTimeFormat = getResources().getString(R.string.sos_time);
		sosTime = String.format(sosTimeFormat, 	sosTime);
		timeText.setText(sosTime);
		
		String addressFormat = getResources().getString(R.string.sos_address);
		address = String.format(addressFormat, address);
		addressText.setText(address);
		
		mobileText.setText(mobile);
		telText.setText(tel);
		linkmanText.setText(linkman);
		
		// -1 marks a missing coordinate; a marker is drawn only when both are present. A
		// non-numeric string makes parseDouble throw NumberFormatException.
		double sosLat=-1;
		double sosLng=-1;

		if(lat!=null&&lat.length()>0)
		    sosLat=Double.parseDouble(lat);
		if(lng!=null&&lng.length()>0)
		    sosLng=Double.parseDouble(lng);
		if(sosLat!=-1  && sosLng!=-1){
			// Cleared so that the next updateInfoText can fit the camera to the new point, within
			// the three-fit limit.
			cameraAdjusted=false;
			// startType 1 keeps the markers already on screen.
			addSosMarker(sosLat, sosLng,"",1);
		}
		
		showInfoViews();
	}
	
	private void showInfoViews(){
        rootView.findViewById(R.id.layout_sos_info).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.layout_gpsinfo).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same display steps as loadSosFromIntent, but it uses startType 0, so older screen markers
	 * are removed before the new one is added.
	 */
	public void showSosItem(RecordParser sosItem){
		if(sosItem!=null){
			String sosTime=sosItem.getSosTime();
			String address=sosItem.getAddress();
			String linkman=sosItem.getLinkman();
			String tel=sosItem.getTel();
			String mobile=sosItem.getMobile();	
			double lat=sosItem.getLatitude();
			double lng=sosItem.getLongitude();
			
			String sosTimeFormat = getResources().getString(R.string.sos_time);
			sosTime = String.format(sosTimeFormat, 	sosTime);
			timeText.setText(sosTime);

			String addressFormat = getResources().getString(R.string.sos_address);
			address = String.format(addressFormat, address);
			addressText.setText(address);
			
			mobileText.setText(mobile);
			telText.setText(tel);
			linkmanText.setText(linkman);
					
			if(lat!=-1  && lng!=-1){
				cameraAdjusted=false;
				addSosMarker(lat, lng,"",0);
			}
			
			showInfoViews();
		}
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		this.locationListener=listener;
		// Creates the location proxy only once; it asks the network provider for updates every
		// 5000 ms or every 10 m moved.
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(activity);
			locationManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 5000, 10, this);	
		}
	}

	@Override
	public void deactivate() {
		this.locationListener=null;
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			// The proxy is destroyed and nulled so the next activate builds a fresh one.
			locationManager.destory();
		}
		locationManager = null;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// A pan, or the first camera event, clears cameraAdjusted so a later fix can re-fit; a
		// user zoom change keeps it set, so their zoom is not overridden.
		if(this.cameraPosition == null || cameraPosition.zoom == this.cameraPosition.zoom){
			cameraAdjusted=false;	
		}

		this.cameraPosition = cameraPosition;

	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) { 
		case R.id.button_registMedical:
			// Nationwide query with at most 16 items per page, bounded to 1000 m around the last
			// camera target. cameraPosition must already be set by onCameraChangeFinish, and
			// results reach onPoiSearched, which only logs.
			poiQuery = new PoiSearch.Query(null, null, "全国");
			poiQuery.setPageSize(16);// 设置每页最多返回多少条poiitem
			poiSearch = new PoiSearch(activity, poiQuery);
			//默认的查询城市是用户常用城市或者当前定位城市，如果设置成0米，就只是搜索中心点，然后进行反地理编码。
			poiSearch.setBound(new SearchBound(new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude), 1000));
			poiSearch.setOnPoiSearchListener(this);//设置查询回调方法
			poiSearch.searchPOIAsyn();

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) { 
		case R.id.tv_common_back:
			activity.finish();
			break;
		case R.id.tv_sos_mobile:
			// Dials whatever number text is currently shown, whichever source filled it.
			String mobileNumber = mobileText.getText().toString();
			callPhone(mobileNumber);
			break;
		case R.id.tv_sos_tel:
			String telNumber = telText.getText().toString();
			callPhone(telNumber);
			break;
		case R.id.iv_play_button:
			// voicePath is not assigned anywhere in this class, so play runs only if other code
			// sets it.
			if (voicePath != null) {
				voicePlayer.play(); //此方法用于播放语音
			} else {
				Util.toastS(activity, "未有求救声音！");
			}
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// activity and voicePlayer are set before initViews, which reads activity.
		rootView = inflater.inflate(R.layout.act_sos_healthposition, null);
		activity = getActivity();
		appContext=(AppContext)activity.getApplication();
		voicePlayer = new VoicePlayer();
        cameraAdjusted=false;
		initViews(savedInstanceState);
 
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Drops any pending location-refresh message so the handler does not update views of a
		// destroyed fragment.
		handler.removeMessages(131089);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (voicePlayer != null)
			voicePlayer.stop();
		if (profileReceiver != null)
			activity.unregisterReceiver(profileReceiver);
		// Reset so the next view's first reverse geocode again sets the title and starts the voice
		// or list step.
		addressResolved=false;
		deactivate();
		if (mapView != null)
			mapView.onDestroy();
        mapOverlay=null;
        // Nulling aMap lets initMap set the map up again when the view is recreated.
        aMap=null;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
	      Util.d("SosHealthPosition","========onGeocodeSearched=======>");
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (locationListener != null) {
			locationListener.onLocationChanged(location);
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		Log.v("SosHealthPosition", "=============> onLocationChanged() <============");
		// A fix is stored only while the map layer is active; the UI refresh is posted only when
		// the fix carries a non-empty address.
		if (locationListener != null && aMapLocation != null) {
			   lastLocation=aMapLocation;
			   String address = lastLocation.getAddress();
		       if(address != null && !address.equals("")){
					// 通知界面刷新当前位置信息
					Message msg = handler.obtainMessage(131089);
					handler.sendMessage(msg);
		    	}
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		if (selectedMarker != null)
			selectedMarker.hideInfoWindow();
	}

	@Override
	public void onMapLoaded() {
		// Fits the camera if a target and a fix are both already known when the map finishes
		// loading.
		if(targetLatLng!=null && lastLocation!=null)
			adjustZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),targetLatLng);
		// entryType 1 takes the request from IndexActivity.sosInfo; any other value clears the
		// address line and loads the list in the background.
		if(SosManageCheckActivity.entryType==1){
			loadSosFromIntent();
		}else{
			String addressFormat = getResources().getString(
					R.string.sos_address);
			String addressText = String.format(addressFormat,
					"");
			this.addressText.setText(addressText);
			fetchSosList();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		if (aMap != null) {
			selectedMarker = marker;
			selectedMarker.showInfoWindow();
		}
		// Returning true consumes the click, so the map's default handling is skipped; the marker
		// is remembered so onMapClick can hide its window.
		return true;
	}

	@Override
	public void onPause() {	   
		super.onPause();
		if (mapView != null)
			mapView.onPause();
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail item, int resultCode) {
		if (resultCode == 0) {
			// 返回结果成功或者失败的响应码。0为成功，27为网络异常，32为key验证无效
			if (item == null) {
				Util.toastS(activity, R.string.no_result);
			}
		} else if (resultCode == 27) {
			Util.toastS(activity, R.string.error_network);
		} else if (resultCode == 32) {
			Util.toastS(activity, R.string.error_key);
		} else {
			Util.toastS(activity, getString(R.string.error_other)+ resultCode);
		}
		
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		Util.d("SosHealthPosition", "========onPoiSearched=======>");
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int resultCode) {
		if (resultCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
						// The point is rebuilt from the query so the result can be matched to its
						// marker by exact coordinate equality.
						LatLng latLng=new LatLng(result.getRegeocodeQuery().getPoint().getLatitude(),
				                result.getRegeocodeQuery().getPoint().getLongitude());
				
						String streetAddress=result.getRegeocodeAddress().getFormatAddress();//完整的求助点的街道地址
						 if(sosMarkers!=null&&sosMarkers.size()>0){
							 for(Marker sosMarker:sosMarkers){		
								if(sosMarker.getPosition().latitude==latLng.latitude&&
										sosMarker.getPosition().longitude==latLng.longitude){
									sosMarker.setSnippet(streetAddress);
								}
							 }
							 // Intent entries only need the snippet and a re-enabled camera fit;
							 // the title and voice steps below are skipped.
							 if(SosManageCheckActivity.entryType==1){
							 	cameraAdjusted=false;
							 	Log.v("SosHealthPosition","=========> onRegeocodeSearched() <==========");
							 	return;
							 }else if(addressResolved!=true){
							 	// Needs currentSos, which handleSosResponse sets. State 3 posts
							 	// message 131124 instead of showing the list and downloading the
							 	// voice.
							 	currentSos.setMarkerTitle(streetAddress);
							 	addressResolved=true;
							 	if(currentSos.getState()==3) {
							 		Message msg = handler.obtainMessage(131124);
									handler.sendMessage(msg);
							 	}else{
								listLayout.setVisibility(View.VISIBLE);
							 	downloadVoice(currentSos.getVoiceUrl());
							 	}
							 }
							}

				} else {
					Util.toastS(activity, R.string.no_result);
				}
		} else if (resultCode == 27) {
			Util.toastS(activity, R.string.error_network);
		} else if (resultCode == 32) {
			Util.toastS(activity, R.string.error_key);
		} else {
			Util.toastS(activity, getString(R.string.error_other) + resultCode);
		}

	}

	@Override
	public void onResume() {
		super.onResume(); 
		if (mapView != null)
			mapView.onResume(); 
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(mapView!=null)mapView.onSaveInstanceState(outState);
    }
    
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only logs each provider status; no state changes.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			Util.i("SosHealthPosition", "当前GPS状态为服务区外状态");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Util.i("SosHealthPosition", "当前GPS状态为暂停服务状态");
			break;
		case LocationProvider.AVAILABLE:
			Util.i("SosHealthPosition", "当前GPS状态为可见状态");
			break;
		}
	}
}
