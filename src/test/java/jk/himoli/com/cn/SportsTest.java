package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import com.solrivex.wp803.CurveView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import net.tortavia.app.ScanBleActivity;
import net.tortavia.app.ui.HistoryYundongActivity;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.MyFamilyHealthActivity;
import net.tortavia.app.ui.SelectSportActivity;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.FragmentSports;
import net.velsaro.app.widget.HealthSports;

/** Sports: the sport screen HealthSports with its input, list, wristband sync and history. */
public class SportsTest extends JobTest {


	/**
	 * Opens HealthSports from MyFamilyHealthActivity's "运动管家" row, MyFamilyHealthActivity opened as IndexActivity
	 * opens it for a member (goMyFamilyHealth: the member in IndexActivity.currentMember and the extras).
	 */
	private HealthSports openSports(User user) {
		HashMap<String, String> member = new HashMap<String, String>();
		member.put("key_userid", "" + user.getUid());
		member.put("key_headpic", "");
		member.put("key_name", "我");
		member.put("key_time", "");
		IndexActivity.currentMember = member;
		Intent intent = new Intent(app, MyFamilyHealthActivity.class);
		intent.putExtra("key_userid", member.get("key_userid"));
		intent.putExtra("key_name", member.get("key_name"));
		intent.putExtra("key_headpic", member.get("key_headpic"));
		intent.putExtra("key_time", "");
		MyFamilyHealthActivity health = Robolectric.buildActivity(MyFamilyHealthActivity.class, intent).setup().get();
		ListView stewards = (ListView) health.findViewById(R.id.lv_steward);
		// the row hands on its time: wait until the member's data has replaced the "加载中..." placeholder
		waitFor(() -> !"加载中...".equals(((TextView) stewards.getAdapter().getView(2, null, stewards)
				.findViewById(R.id.tv_family_time)).getText().toString()));
		stewards.performItemClick(stewards.getAdapter().getView(2, null, stewards), 2, 2);
		Intent next = shadowOf(health).getNextStartedActivity();
		assertEquals(HealthSports.class.getName(), next.getComponent().getClassName());
		HealthSports sports = Robolectric.buildActivity(HealthSports.class, next).setup().get();
		TextView date = (TextView) sports.findViewById(R.id.tv_sports_date);
		waitFor(() -> date.getText().length() > 0);
		return sports;
	}

	/** The rows of the day list (its header is the ring and curve). */
	private static int rows(HealthSports sports) {
		ListView list = ((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).getRefreshableView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private static String rowText(HealthSports sports, int i, int id) {
		ListView list = ((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).getRefreshableView();
		View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Chooses the sport in SelectSportActivity, which hands it back to the open HealthSports. */
	private void chooseSport(HealthSports sports, int id) {
		sports.findViewById(R.id.sport_input_ll_xm).performClick();
		Intent select = shadowOf(sports).getNextStartedActivity();
		assertEquals(SelectSportActivity.class.getName(), select.getComponent().getClassName());
		SelectSportActivity list = Robolectric.buildActivity(SelectSportActivity.class, select).setup().get();
		list.findViewById(id).performClick();
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(HealthSports.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		waitFor(() -> true);
	}

	// A sport chosen in SelectSportActivity with a duration is saved at its own rate and listed; deleting it
	// removes it.
	@Test
	public void sportChosenWithDurationIsSavedListedAndDeleted() throws Exception {
		User user = login("13800000021", "secret1");
		HealthSports sports = openSports(user);
		assertEquals(0, rows(sports));

		chooseSport(sports, R.id.ll_selectsport_run);
		TextView item = (TextView) sports.findViewById(R.id.sport_input_tv_xm);
		assertEquals("跑步", item.getText().toString());
		assertEquals("00:30", ((TextView) sports.findViewById(R.id.sport_input_tv_cxtime)).getText().toString());
		sports.findViewById(R.id.sport_input_ll_cxtime).performClick();
		TimePickerDialog duration = (TimePickerDialog) ShadowDialog.getLatestDialog();
		duration.updateTime(0, 50);
		duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		sports.findViewById(R.id.btn_save_data).performClick();
		waitFor(() -> rows(sports) == 1);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("跑步", rowText(sports, 0, R.id.baogaoid));
		assertEquals(425.0, Double.parseDouble(rowText(sports, 0, R.id.kcal)), 0.01); // 8.5 kcal a minute

		// long press the row, confirm: the server removes it and the next refresh shows none
		ListView list = ((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).getRefreshableView();
		int pos = list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).doPullRefreshing(true, 0);
		waitFor(() -> rows(sports) == 0);
	}

	// MainHost's sport card: a sport submitted before any duration is chosen is refused with the server's message;
	// choosing the sport sets 0:30, and then it is saved.
	@Test
	public void sportCardRefusesASportWithoutDuration() throws Exception {
		login("13800000022", "secret1");
		MainHost host = Robolectric.buildActivity(MainHost.class).setup().get();
		ActivityController<MyFamily> tab = Robolectric.buildActivity(MyFamily.class);
		shadowOf(tab.get()).setParent(host); // the "family" tab MainHost's TabHost holds
		MyFamily family = tab.setup().get();
		ViewPager pager = (ViewPager) family.findViewById(R.id.family_viewpager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 8);
		pager.setCurrentItem(1, false);
		waitFor(() -> true);
		Fragment card = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		assertEquals(FragmentSports.class, card.getClass());
		View view = card.getView();
		view.findViewById(R.id.radio_tab3).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.tab3).getVisibility());

		assertEquals("", ((TextView) view.findViewById(R.id.sports_chixu_time)).getText().toString());
		view.findViewById(R.id.tj).performClick();
		waitFor(() -> "请选择运动项目并输入运动时长".equals(ShadowToast.getTextOfLatestToast()));

		view.findViewById(R.id.sports_xiangmu).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals("跑步", ((TextView) view.findViewById(R.id.sports_xiangmu)).getText().toString());
		assertEquals("0:30", ((TextView) view.findViewById(R.id.sports_chixu_time)).getText().toString());
		view.findViewById(R.id.tj).performClick();
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));

		// the statistics search lists the day of the saved sport
		view.findViewById(R.id.ss).performClick();
		ListView stats = ((PullToRefreshListView) view.findViewById(R.id.tab4listviewRefresh)).getRefreshableView();
		waitFor(() -> stats.getAdapter().getCount() == 1);
	}

	static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * The wristband's part: the FFE5 (write FFE9) and FFE0 (notify FFE4) services, and its answers to the app's
	 * requests for a 3-hour block (0xC4 day hour): '$' 0 for no data, else '$' 183 yy mm dd, 90 two-minute words
	 * (type<<14 | steps) and an XOR check byte, sent in 20-byte notifications.
	 */
	static class Band {
		final BluetoothGatt gatt;
		final BluetoothGattCallback callback;
		final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("ffe9"), 0x08, 0x10);
		final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuid("ffe4"), 0x10, 0x01);
		byte[] answered;

		Band(BluetoothDevice device) {
			gatt = shadowOf(device).getBluetoothGatts().get(0);
			callback = shadowOf(gatt).getGattCallback();
			BluetoothGattService s1 = new BluetoothGattService(uuid("ffe5"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			s1.addCharacteristic(write);
			BluetoothGattService s2 = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			read.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0x11));
			s2.addCharacteristic(read);
			shadowOf(gatt).addDiscoverableService(s1);
			shadowOf(gatt).addDiscoverableService(s2);
		}

		void connect() {
			callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		}

		void notify(byte[] frame) {
			for (int i = 0; i < frame.length; i += 20) {
				byte[] part = java.util.Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
				read.setValue(part);
				callback.onCharacteristicChanged(gatt, read);
			}
		}

		/** Answers the app's latest request once; walkHour gets walkSlots two-minute slots of stepsPerSlot steps. */
		void answer(int day, int walkHour, int walkSlots, int stepsPerSlot) {
			byte[] req = write.getValue();
			if (req == null || req == answered || req[0] != (byte) 0xC4) {
				return;
			}
			answered = req;
			if (req[2] != day || req[3] != walkHour) {
				notify(new byte[] { '$', 0 });
				return;
			}
			Calendar today = Calendar.getInstance();
			byte[] f = new byte[186];
			f[0] = '$';
			f[1] = (byte) 183;
			f[2] = (byte) (today.get(Calendar.YEAR) - 2000);
			f[3] = (byte) (today.get(Calendar.MONTH) + 1);
			f[4] = (byte) today.get(Calendar.DAY_OF_MONTH);
			for (int i = 0; i < walkSlots; i++) {
				f[5 + 2 * i] = (byte) (stepsPerSlot >> 8);
				f[6 + 2 * i] = (byte) stepsPerSlot;
			}
			for (int i = 2; i < 185; i++) {
				f[185] ^= f[i];
			}
			notify(f);
		}
	}

	// The wristband found by a scan is synced: today's steps go to the local store and the server, the screen
	// shows them, and the day's curve shows the band's two-minute steps.
	@Test
	public void wristbandSyncStoresUploadsAndShowsTheDaysSteps() throws Exception {
		User user = login("13800000023", "secret1");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		HealthSports sports = openSports(user);

		// no band yet: "connect" opens the scan, which lists what the Bluetooth shadow advertises
		sports.findViewById(R.id.btn_sport_con).performClick();
		Intent scan = shadowOf(sports).getNextStartedActivity();
		assertEquals(ScanBleActivity.class.getName(), scan.getComponent().getClassName());
		ScanBleActivity scanner = Robolectric.buildActivity(ScanBleActivity.class, scan).setup().get();
		scanner.findViewById(R.id.btnScan).performClick();
		BluetoothDevice device = adapter.getRemoteDevice("C8:FD:19:80:8A:01");
		shadowOf(device).setName("WP803");
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		ListView found = ((PullToRefreshListView) scanner.findViewById(R.id.shebeilist)).getRefreshableView();
		waitFor(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> scanner.isFinishing());
		assertEquals(1, shadowOf(scanner).getResultCode());
		shadowOf(sports).receiveResult(scan, 1, shadowOf(scanner).getResultIntent());

		// the band connects and answers the app's requests until the 7 days are read and uploaded
		Band band = new Band(device);
		band.connect();
		String day = String.format("%tF", Calendar.getInstance());
		String key = "JSON_getsports_" + day + "_for" + user.getUid();
		TextView steps = (TextView) sports.findViewById(R.id.tvCurSteps);
		long end = System.currentTimeMillis() + 30000;
		while (!"3000".equals(steps.getText().toString())) {
			// the screen refreshes 2 s after the upload (a delayed post): let the looper's clock run
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			band.answer(1, 9, 30, 100);
			assertTrue("sync timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// the local store holds the day from the band, the server the upload
		JSONObject local = new JSONObject(app.getDiskCache(key)).getJSONArray("sterArr").getJSONObject(0);
		assertEquals(3000, local.getInt("am_data"));
		assertEquals("C8:FD:19:80:8A:01", local.getString("device_id"));

		// picking today's date shows the day from the local store: steps and the curve of the walk at 9:00
		sports.findViewById(R.id.now_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = ((PullToRefreshListView) sports.findViewById(R.id.tab2listviewRefresh)).getRefreshableView();
		CurveView curve = (CurveView) list.getAdapter().getView(0, null, list).findViewById(R.id.curveView1);
		waitFor(() -> {
			int[] curveSteps = ReflectionHelpers.getField(curve, "mSteps");
			return curveSteps != null && curveSteps[9 * 30] == 100;
		});
		int[] curveSteps = ReflectionHelpers.getField(curve, "mSteps");
		assertEquals(100, curveSteps[9 * 30 + 29]);
		assertEquals(0, curveSteps[9 * 30 + 30]);
	}

	// the previous-day button shows the day the band stored for it, with its steps, and stays usable
	@Test
	public void previousDayShowsTheBandsStoredSteps() throws Exception {
		User user = login("13800000024", "secret1");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		JSONObject walk = new JSONObject().put("sport_item", "步行").put("am_data", 4321).put("target", 10000);
		app.setDiskCache("JSON_getsports_" + String.format("%tF", yesterday) + "_for" + user.getUid(),
				new JSONObject().put("type", true).put("sterArr", new org.json.JSONArray().put(walk)).toString());
		HealthSports sports = openSports(user);

		View back = sports.findViewById(R.id.shangyiri);
		back.performClick();
		TextView steps = (TextView) sports.findViewById(R.id.tvCurSteps);
		waitFor(() -> "4321".equals(steps.getText().toString()));
		assertTrue(back.isClickable());
	}

	/** Saves a sport as HealthSports' input does (savesports with the item number and an HH:mm duration). */
	private void saveSport(User user, String time, int item, String kcalPerMinute, String duration) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "savesports");
		params.put("userid", user.getUid());
		params.put("foruserid", user.getUid());
		params.put("uploadtime", time.replace(" ", "%20"));
		params.put("xiangmu", item);
		params.put("xiangmu_kcal", kcalPerMinute);
		params.put("cxtime", duration);
		assertTrue(app.getResult("http://api.healthband.example/action/json_201411/sports.jsp", params, null).OK());
	}

	// The history tab lists the member's sports and its report draws their calories, newest rightmost.
	@Test
	public void historyReportDrawsTheSportsCalories() throws Exception {
		User user = login("13800000024", "secret1");
		String today = String.format("%tF", Calendar.getInstance());
		saveSport(user, "2026-01-05 07:30", 2, "8.5", "00:40");
		saveSport(user, today + " 06:00", 1, "3.5", "01:00");
		HealthSports sports = openSports(user);

		sports.findViewById(R.id.radio_tab4).performClick();
		assertEquals(View.VISIBLE, sports.findViewById(R.id.tab4).getVisibility());
		ListView history = ((PullToRefreshListView) sports.findViewById(R.id.tab4listviewRefresh)).getRefreshableView();
		waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
		assertEquals("2026-01-05", ((TextView) sports.findViewById(R.id.tv_time_start)).getText().toString());
		assertEquals(today, ((TextView) sports.findViewById(R.id.tv_time_end)).getText().toString());

		sports.findViewById(R.id.btn_history).performClick();
		Intent report = shadowOf(sports).getNextStartedActivity();
		assertEquals(HistoryYundongActivity.class.getName(), report.getComponent().getClassName());
		HistoryYundongActivity chart = Robolectric.buildActivity(HistoryYundongActivity.class, report).setup().get();
		assertEquals(1, ((android.view.ViewGroup) chart.findViewById(R.id.chart)).getChildCount());
		XYSeries kcal = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart, "dataset")).getSeriesAt(0);
		assertEquals(2, kcal.getItemCount());
		assertEquals(210.0, kcal.getY(0), 0.01); // today's hour of walking, rightmost (x 2)
		assertEquals(2.0, kcal.getX(0), 0.01);
		assertEquals(340.0, kcal.getY(1), 0.01);
	}
}
