package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import backend.Backend;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.LocationView;
import net.tortavia.app.ui.MainHost;
import net.velsaro.app.bean.Result;

/** The family location map and the nearby hospitals, MainHost's discover tab. */
public class LocationTest extends JobTest {

	// The members' last positions are markers, one member at a time as chosen in the family list, with the
	// address; a device location centres the map and the hospital button lists the nearest hospitals, nearest first
	@Test
	public void familyPositionsAndNearestHospitals() throws Exception {
		int father = Integer.parseInt(register("13800000052", "pw52"));
		int mother = Integer.parseInt(register("13800000053", "pw53"));
		login("13800000051", "pw51");
		assertTrue(addMember("13800000052", "pw52", "爸爸").OK());
		assertTrue(addMember("13800000053", "pw53", "妈妈").OK());
		Backend.addPosition(father, 39.9150, 116.4050, "北京市");
		Backend.addPosition(mother, 31.2330, 121.4760, "上海市");

		LocationView map = discoverTab();
		ListView family = (ListView) map.findViewById(R.id.location_lv_family);
		waitFor(() -> family.getAdapter() != null && family.getAdapter().getCount() == 3);
		// the user comes first, and has no position
		assertEquals("TA还没有位置数据，快去给TA绑定设备吧", ShadowToast.getTextOfLatestToast());
		AMap aMap = ((MapView) map.findViewById(R.id.location_map)).getMap();
		assertEquals(2, aMap.getMapScreenMarkers().size());
		assertEquals(List.of(), visible(aMap));

		family.performItemClick(null, 1, 1);
		assertEquals(List.of("北京市"), visible(aMap));
		ListView positions = (ListView) ((LinearLayout) map.findViewById(R.id.location_ll_bottom)).getChildAt(0);
		waitFor(() -> "北京市东城区康宁街9号".equals(text(positions.getAdapter().getView(0, null, positions), R.id.list_item_tv_content)));
		family.performItemClick(null, 2, 2);
		assertEquals(List.of("上海市"), visible(aMap));
		assertEquals("上海市黄浦区浦江路66号", text(positions.getAdapter().getView(0, null, positions), R.id.list_item_tv_content));

		// 刷新 reloads the positions: the markers are replaced, so the member chosen next shows alone
		map.findViewById(R.id.location_ib_refresh).performClick();
		waitFor(() -> map.findViewById(R.id.location_progress).getVisibility() == View.GONE);
		assertEquals(2, aMap.getMapScreenMarkers().size());
		family.performItemClick(null, 1, 1);
		assertEquals(List.of("北京市"), visible(aMap));

		// the device's location: the map centres there and the category buttons appear
		assertEquals(View.GONE, map.findViewById(R.id.location_rg).getVisibility());
		deliver(31.2350, 121.4790);
		waitFor(() -> map.findViewById(R.id.location_rg).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.location_rb_hospital).performClick();
		waitFor(() -> aMap.getMapScreenMarkers().size() == 4);
		assertEquals(List.of("浦江人民医院", "外滩社区医院"), titles(aMap.getMapScreenMarkers().subList(2, 4)));
	}

	// Rule: a keyword search that finds nothing around the user says so, and the search button comes back
	@Test
	public void searchWithoutResultSaysSo() throws Exception {
		login("13800000054", "pw54");
		LocationView map = discoverTab();
		waitFor(() -> map.findViewById(R.id.location_ib_search).getVisibility() == View.VISIBLE);
		deliver(39.9100, 116.4000);
		waitFor(() -> map.findViewById(R.id.location_rg).getVisibility() == View.VISIBLE);
		((EditText) map.findViewById(R.id.location_et_search)).setText("游泳馆");
		map.findViewById(R.id.location_ib_search).performClick();
		waitFor(() -> "没有找到结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, map.findViewById(R.id.location_ib_search).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.location_progress).getVisibility());
		assertEquals(0, ((MapView) map.findViewById(R.id.location_map)).getMap().getMapScreenMarkers().size());

		// a keyword that is there: its places, nearest first
		((EditText) map.findViewById(R.id.location_et_search)).setText("药房");
		map.findViewById(R.id.location_ib_search).performClick();
		AMap aMap = ((MapView) map.findViewById(R.id.location_map)).getMap();
		waitFor(() -> aMap.getMapScreenMarkers().size() == 4);
		assertEquals(List.of("京华大药房", "百草堂药房", "康宁药店", "福寿堂药房"), titles(aMap.getMapScreenMarkers()));
	}

	// Rule: a search before any location fix or move looks around the camera the map starts with
	@Test
	public void searchBeforeAnyFix() throws Exception {
		login("13800000055", "pw55");
		LocationView map = discoverTab();
		waitFor(() -> map.findViewById(R.id.location_ib_search).getVisibility() == View.VISIBLE);
		((EditText) map.findViewById(R.id.location_et_search)).setText("医院");
		map.findViewById(R.id.location_ib_search).performClick();
		AMap aMap = ((MapView) map.findViewById(R.id.location_map)).getMap();
		waitFor(() -> aMap.getMapScreenMarkers().size() == 5);
		assertEquals(List.of("东城和康医院", "北城社区卫生服务中心", "安泰中医医院", "朝阳新桥医院", "海淀长青医院"),
				titles(aMap.getMapScreenMarkers()));
	}

	// ---------------------------------------------------------------- helpers

	/** The start with a saved login (launcher → MainHost), then its discover tab. */
	private static LocationView discoverTab() throws Exception {
		IndexActivity.currentMember = null; // a fresh start: nobody was tapped in MainActivity's feed
		Activity start = Start.launch();
		start.findViewById(R.id.startbutton).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainHost.class.getName(), next.getComponent().getClassName());
		MainHost host = Robolectric.buildActivity(MainHost.class, next).setup().get();
		host.findViewById(R.id.mainhost_rb_discover).performClick();
		return tab(host, LocationView.class);
	}

	/** A fix from the location device. */
	private static void deliver(double lat, double lng) {
		AMapLocation fix = new AMapLocation("lbs");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		LocationManagerProxy.deliver(fix);
	}

	private static List<String> visible(AMap map) {
		List<Marker> shown = new ArrayList<Marker>();
		for (Marker m : map.getMapScreenMarkers()) {
			if (m.isVisible()) {
				shown.add(m);
			}
		}
		return titles(shown);
	}

	private static List<String> titles(List<Marker> markers) {
		List<String> out = new ArrayList<String>();
		for (Marker m : markers) {
			out.add(m.getTitle());
		}
		return out;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Adds an account to the logged-in user's family (the call AddFamilyMember makes). */
	private Result addMember(String account, String pwd, String relation) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "friendSterUserFamilyAdd");
		params.put("userid", app.getLoginUid());
		params.put("fs_id", 0);
		params.put("username", account);
		params.put("password", pwd);
		params.put("guanxi", relation);
		return app.getResult("http://app.example/action/json_201411/friendster.jsp", params, null);
	}

}
