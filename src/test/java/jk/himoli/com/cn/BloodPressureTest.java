package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ScanBleActivity;
import net.tortavia.app.ui.BloodPressure;
import net.tortavia.app.ui.BloodPressureHistory;
import net.tortavia.app.ui.BloodPressureRecord;
import net.tortavia.app.ui.HistoryXueyaActivity;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.MyFamilyHealthActivity;
import net.tortavia.app.ui.PhoneCareService;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.HealthXueyaActivity;

/** Blood pressure: measuring with the BLE cuff, entering by hand, history and charts. */
public class BloodPressureTest extends JobTest {
	static final String CUFF = "SZLSD SPPLE Module";
	static final String CUFF_ADDRESS = "00:11:22:33:44:55";

	// MainActivity's family tab, the user's tile with her earlier reading → MyFamilyHealthActivity → 血压管家 →
	// connect → ScanBleActivity finds the cuff → the reading is shown and uploaded
	@Test
	public void cuffReadingIsShownAndStored() throws Exception {
		User me = login("13800000101", "pw101");
		addReading(me, yesterday() + " 08:00", 120, 80, 70);
		HealthXueyaActivity bp = openHealthXueya();

		bp.findViewById(R.id.btnConnect).performClick();
		BluetoothDevice cuff = pickInScanBle(bp, CUFF, CUFF_ADDRESS);
		play(cuff, "FFF0", "FFF1", "FFF2", frame(0xCC, 128, 84, 72, 0));

		// the list of the day's readings: today's once the reading is uploaded; its button opens the xueyaRport page
		ListView day = (ListView) bp.findViewById(R.id.lv_xueya_baogao);
		waitFor(() -> day.getAdapter() != null && day.getAdapter().getCount() == 1
				&& "128/84".equals(((TextView) day.getAdapter().getView(0, null, day).findViewById(R.id.tv_xueyabaogao_bp)).getText().toString()));
		assertEquals("128", text(bp, R.id.tv_xueya_gao_value));
		assertEquals("84", text(bp, R.id.tv_xueya_di_value));
		assertEquals("72", text(bp, R.id.tv_xueya_xinlv_value));
		assertEquals("正常", text(bp, R.id.tv_xueya_status));
		JSONArray stored = bpList(me);
		assertEquals(2, stored.length());
		assertEquals(128, stored.getJSONObject(0).getInt("bp_sbp"));
		assertEquals(84, stored.getJSONObject(0).getInt("bp_dbp"));
		assertEquals(72, stored.getJSONObject(0).getInt("bp_pulse"));
		assertEquals(CUFF_ADDRESS, stored.getJSONObject(0).getString("deve_id"));
		assertEquals(CUFF_ADDRESS, devices(me).getJSONObject(0).getString("deve_id")); // picking it added the cuff to the account
		View row = day.getAdapter().getView(0, null, day);
		row.findViewById(R.id.btn_xueya_baogao).performClick();
		Intent report = nextStarted(bp, PhoneCareService.class);
		assertTrue(fetch(report.getStringExtra("http")).contains("128/84"));
	}


	// a cuff that is already on the account: picking it again is refused by the server, and the user is told why
	@Test
	public void pickingACuffTheAccountHasSaysWhyItIsNotAdded() throws Exception {
		User me = login("13800000106", "pw106");
		addReading(me, yesterday() + " 08:00", 120, 80, 70);
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("action", "adddeveice");
		p.put("userid", me.getUid());
		p.put("deveicetype", 4);
		p.put("deveiceid", CUFF_ADDRESS);
		assertTrue(app.getResult("http://service.example/action/json/deveice.jsp", p, null).OK());
		HealthXueyaActivity bp = openHealthXueya();
		bp.findViewById(R.id.btnConnect).performClick();
		pickInScanBle(bp, CUFF, CUFF_ADDRESS);
		waitFor(() -> "该设备已被绑定".equals(ShadowToast.getTextOfLatestToast()));
	}

	// MainHost's family page, the blood-pressure card: 测量 scans for the cuff itself, connects and shows the cuff's pressure and reading
	@Test
	public void familyCardShowsTheCuffReading() throws Exception {
		login("13800000105", "pw105");
		MyFamily family = openMyFamily();
		ViewPager pager = (ViewPager) family.findViewById(R.id.family_viewpager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 3);
		pager.setCurrentItem(3, false);
		waitFor(() -> bpCard(pager) != null);
		View card = bpCard(pager);
		BluetoothAdapter adapter = adapter();
		shadowOf(adapter).setEnabled(true);
		card.findViewById(R.id.btnTest).performClick();
		assertEquals("正在连接设备", ((TextView) card.findViewById(R.id.tvTestTime)).getText().toString());
		BluetoothDevice cuff = adapter.getRemoteDevice(CUFF_ADDRESS);
		shadowOf(cuff).setName(CUFF);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			cb.onLeScan(cuff, -50, new byte[0]);
		}
		play(cuff, "FFF0", "FFF1", "FFF2", frame(0xCB, 0, 150, 70));
		assertEquals("已连接设备", ((TextView) card.findViewById(R.id.tvTestTime)).getText().toString());
		assertEquals("150", ((TextView) card.findViewById(R.id.family_tv_bp_status)).getText().toString());
		play(cuff, "FFF0", "FFF1", "FFF2", frame(0xCC, 128, 84, 72, 0));
		assertEquals("128", ((TextView) card.findViewById(R.id.family_tv_bp_sbp)).getText().toString());
		assertEquals("84", ((TextView) card.findViewById(R.id.family_tv_bp_dbp)).getText().toString());
		assertEquals("72", ((TextView) card.findViewById(R.id.family_tv_bp_hr)).getText().toString());

		// a frame whose check byte is wrong is dropped: the reading stays
		byte[] bad = frame(0xCC, 90, 60, 50, 0);
		bad[bad.length - 1]++;
		play(cuff, "FFF0", "FFF1", "FFF2", bad);
		assertEquals("128", ((TextView) card.findViewById(R.id.family_tv_bp_sbp)).getText().toString());
	}

	/** The page of the family pager that holds the blood-pressure card. */
	private static View bpCard(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.family_tv_bp_sbp) != null) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	// MainHost's family page, menu 录入数据 → BloodPressureRecord stores the reading for the member
	@Test
	public void handEntryIsStored() throws Exception {
		User me = login("13800000102", "pw102");
		MyFamily family = openMyFamily();
		BloodPressureRecord record = openFromMenu(family, R.id.family_ll_bp_input, BloodPressureRecord.class);
		setText(record, R.id.pressure_input_et_sbp, "150");
		setText(record, R.id.pressure_input_et_dbp, "95");
		setText(record, R.id.pressure_input_et_hr, "66");
		record.findViewById(R.id.pressure_input_tv_submit).performClick();
		waitFor(() -> record.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		JSONObject stored = bpList(me).getJSONObject(0);
		assertEquals(150, stored.getInt("bp_sbp"));
		assertEquals(95, stored.getInt("bp_dbp"));
		assertEquals(66, stored.getInt("bp_pulse"));
		assertEquals("偏高", stored.getString("zhuangtai"));
	}

	// the hand entry's checks: a missing value, a diastolic not below the systolic, a pulse out of range; nothing is sent
	@Test
	public void handEntryWithAMissingOrWrongValueIsRefused() throws Exception {
		User me = login("13800000103", "pw103");
		MyFamily family = openMyFamily();
		BloodPressureRecord record = openFromMenu(family, R.id.family_ll_bp_input, BloodPressureRecord.class);
		setText(record, R.id.pressure_input_et_sbp, "120");
		record.findViewById(R.id.pressure_input_tv_submit).performClick();
		assertEquals("请输入舒张压", ShadowToast.getTextOfLatestToast());
		setText(record, R.id.pressure_input_et_dbp, "120");
		setText(record, R.id.pressure_input_et_hr, "70");
		record.findViewById(R.id.pressure_input_tv_submit).performClick();
		assertEquals("舒张压应该小于收缩压", ShadowToast.getTextOfLatestToast());
		setText(record, R.id.pressure_input_et_dbp, "80");
		setText(record, R.id.pressure_input_et_hr, "300");
		record.findViewById(R.id.pressure_input_tv_submit).performClick();
		assertEquals("心率不在正常范围", ShadowToast.getTextOfLatestToast());
		assertFalse(record.isFinishing());

		assertEquals(0, bpList(me).length());

		// the manual panel of HealthXueyaActivity (reached through an earlier reading): saving with no value picked is refused
		addReading(me, yesterday() + " 08:00", 120, 80, 70);
		HealthXueyaActivity bp = openHealthXueya();
		bp.findViewById(R.id.radio_tab3).performClick();
		bp.findViewById(R.id.btn_save_data).performClick();
		assertEquals("请输入收缩压(高压)", ShadowToast.getTextOfLatestToast());
		waitFor(() -> true);
		assertEquals(1, bpList(me).length());
	}

	// The member's readings in HealthXueyaActivity's history tab with their times → 血压报表 charts them;
	// MainHost's menu 历史数据 → BloodPressureHistory draws the month
	@Test
	public void historyListsAndChartsTheReadings() throws Exception {
		User me = login("13800000104", "pw104");
		String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date());
		addReading(me, month + "-01 00:00", 118, 76, 70);
		addReading(me, "", 128, 84, 72);

		HealthXueyaActivity bp = openHealthXueya();
		bp.findViewById(R.id.radio_tab4).performClick();
		ListView rows = ((PullToRefreshListView) bp.findViewById(R.id.tab4listviewRefresh_xueya)).getRefreshableView();
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		View newest = rows.getAdapter().getView(0, null, rows);
		View oldest = rows.getAdapter().getView(1, null, rows);
		assertEquals("128/84", ((TextView) newest.findViewById(R.id.tv_xueyahistory_bp)).getText().toString());
		assertEquals("118/76", ((TextView) oldest.findViewById(R.id.tv_xueyahistory_bp)).getText().toString());
		assertEquals(month + "-01 00:00", ((TextView) oldest.findViewById(R.id.tv_xueyahistory_time)).getText().toString());
		assertEquals(month + "-01", text(bp, R.id.tv_time_start));
		bp.findViewById(R.id.btn_xueya_baobiao).performClick();
		Intent chartIntent = shadowOf(bp).getNextStartedActivity();
		HistoryXueyaActivity chart = Robolectric.buildActivity(HistoryXueyaActivity.class, chartIntent).setup().get();
		assertEquals(1, ((ViewGroup) chart.findViewById(R.id.chart)).getChildCount());

		MyFamily family = openMyFamily();
		BloodPressureHistory history = openFromMenu(family, R.id.family_ll_bp_history, BloodPressureHistory.class);
		waitFor(() -> ((ViewPager) history.findViewById(R.id.health_vp)).getAdapter() != null);
		assertEquals(month, text(history, R.id.health_tv_time));
		assertEquals(1, ((ViewPager) history.findViewById(R.id.health_vp)).getAdapter().getCount());

		// menu 血压报告 → BloodPressure: the latest day with its reading and the assessment
		BloodPressure week = openFromMenu(family, R.id.family_ll_bp_report, BloodPressure.class);
		ViewPager days = (ViewPager) week.findViewById(R.id.pressure_vp);
		waitFor(() -> days.getAdapter() != null && dayPage(days, "128") != null);
		View page = dayPage(days, "128");
		assertEquals(stored(me).getString("bp_measuretime").substring(0, 10), text(week, R.id.pressure_tv_time));
		assertEquals("84", ((TextView) page.findViewById(R.id.pressure_item_tv_dbp)).getText().toString());
		ViewGroup appraisal = (ViewGroup) page.findViewById(R.id.pressure_item_ll_appraisal_content);
		assertTrue(((TextView) appraisal.getChildAt(0)).getText().toString().startsWith("◆血压评估："));
	}

	// the history tab's start date: a day picked and confirmed is shown
	@Test
	public void pickedStartDateIsApplied() throws Exception {
		User me = login("13800000105", "pw105");
		addReading(me, yesterday() + " 08:00", 120, 80, 70);
		HealthXueyaActivity bp = openHealthXueya();
		bp.findViewById(R.id.tv_time_start).performClick();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		String[] day = yesterday().split("-");
		picker.updateDate(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> yesterday().equals(text(bp, R.id.tv_time_start)));

		// the day above the reading: the picked day is the one loaded, not the day of the latest reading
		bp.findViewById(R.id.now_date).performClick();
		android.app.DatePickerDialog dayPicker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		dayPicker.updateDate(2025, 10, 20);
		dayPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getDiskCache("JSON_getbpdaydata_2025-11-20_for" + me.getUid()) != null);
	}

	/** The page of BloodPressure's day pager whose reading has this systolic value. */
	private static View dayPage(ViewPager pager, String sbp) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView tv = (TextView) pager.getChildAt(i).findViewById(R.id.pressure_item_tv_sbp);
			if (tv != null && tv.getText().toString().equals(sbp)) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	/** MainActivity's family tab: the user's head tile shows her latest reading, which opens MyFamilyHealthActivity; its 血压管家 row opens HealthXueyaActivity. */
	private HealthXueyaActivity openHealthXueya() {
		return Robolectric.buildActivity(HealthXueyaActivity.class, openStewardRow(0, HealthXueyaActivity.class)).setup().get();
	}

	/** From MainActivity's family tab (the user has a reading): head tile → latest reading → MyFamilyHealthActivity → a row. */
	static Intent openStewardRow(int row, Class<?> expected) {
		IndexActivity index = openIndex();
		ListView feed = ((PullToRefreshListView) index.findViewById(R.id.refreshListView)).getRefreshableView();
		View header = feed.getAdapter().getView(0, null, feed);
		LinearLayout heads = (LinearLayout) header.findViewById(R.id.ll_family_headpic);
		waitFor(() -> heads.getChildCount() == 2); // the user and the add button
		heads.getChildAt(0).performClick();
		View latest = header.findViewById(R.id.ll_xueya).getVisibility() == View.VISIBLE ? header.findViewById(R.id.ll_xueya)
				: header.findViewById(R.id.ll_xuetang);
		latest.performClick();
		MyFamilyHealthActivity health = Robolectric.buildActivity(MyFamilyHealthActivity.class, nextStarted(index, MyFamilyHealthActivity.class)).setup()
				.get();
		ListView rows = (ListView) health.findViewById(R.id.lv_steward);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
		Intent next = shadowOf(health).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	static String yesterday() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 86400000L));
	}

	/** The screen opened ScanBleActivity for a result: scan, the device advertises, pick it, confirm, hand the result back. */
	static BluetoothDevice pickInScanBle(Activity caller, String name, String address) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(ScanBleActivity.class.getName(), request.intent.getComponent().getClassName());
		BluetoothAdapter adapter = adapter();
		shadowOf(adapter).setEnabled(true); // the phone's Bluetooth is on
		ScanBleActivity scan = Robolectric.buildActivity(ScanBleActivity.class, request.intent).setup().get();
		scan.findViewById(R.id.btnScan).performClick();
		BluetoothDevice cuff = adapter.getRemoteDevice(address);
		shadowOf(cuff).setName(name);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			cb.onLeScan(cuff, -50, new byte[0]);
		}
		ListView list = ((PullToRefreshListView) scan.findViewById(R.id.shebeilist)).getRefreshableView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());
		list.performItemClick(row, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> scan.isFinishing());
		shadowOf(caller).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		return cuff;
	}

	static BluetoothAdapter adapter() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Plays the device: connects the GATT the app opened, offers the service (a write and a notify characteristic) and notifies the frames. */
	static void play(BluetoothDevice cuff, String serviceId, String writeId, String notifyId, byte[]... frames) {
		List<BluetoothGatt> gatts = shadowOf(cuff).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		BluetoothGattService service = new BluetoothGattService(uuid(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid(writeId), BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(notifyId),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadowOf(gatt).addDiscoverableService(service);
		callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		waitFor(() -> true);
		for (byte[] f : frames) {
			notify.setValue(f);
			callback.onCharacteristicChanged(gatt, notify);
			waitFor(() -> true);
		}
	}

	static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	/** A cuff frame: D0 C2, length, type and data, then the CRC-8 (poly 0x8C, from the type byte on). */
	static byte[] frame(int type, int... data) {
		byte[] f = new byte[data.length + 5];
		f[0] = (byte) 0xD0;
		f[1] = (byte) 0xC2;
		f[2] = (byte) (data.length + 1);
		f[3] = (byte) type;
		for (int i = 0; i < data.length; i++) {
			f[4 + i] = (byte) data[i];
		}
		int crc = 0;
		for (int i = 3; i < f.length - 1; i++) {
			crc ^= f[i] & 0xff;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
			}
		}
		f[f.length - 1] = (byte) crc;
		return f;
	}

	/** From the start with the saved login: the launcher's button opens MainHost, whose first tab is MyFamily; waits until it has chosen the member. */
	static MyFamily openMyFamily() throws Exception {
		Activity start = Start.launch();
		start.findViewById(R.id.startbutton).performClick();
		MainHost host = Robolectric.buildActivity(MainHost.class, nextStarted(start, MainHost.class)).setup().get();
		HashMap<String, String> before = IndexActivity.currentMember;
		MyFamily family = tab(host, MyFamily.class);
		waitFor(() -> IndexActivity.currentMember != null && IndexActivity.currentMember != before);
		return family;
	}

	/** MainActivity's family tab (IndexActivity) after the login, once its feed has loaded. */
	static IndexActivity openIndex() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexActivity index = tab(main, IndexActivity.class);
		ListView feed = ((PullToRefreshListView) index.findViewById(R.id.refreshListView)).getRefreshableView();
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1);
		return index;
	}

	/** Clicks a MyFamily menu entry and opens the screen it starts. */
	static <T extends Activity> T openFromMenu(MyFamily family, int id, Class<T> cls) {
		family.findViewById(id).performClick();
		Intent next = shadowOf(family).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static void setText(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A reading sent the way the record screen sends it (addbpdata), at time ("" = now). */
	private void addReading(User me, String time, int sbp, int dbp, int pulse) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("action", "addbpdata");
		p.put("userid", me.getUid());
		p.put("foruserid", me.getUid());
		p.put("bp_measuretime", time);
		p.put("bp_sbp", sbp);
		p.put("bp_dbp", dbp);
		p.put("bp_pulse", pulse);
		assertTrue(app.getResult("http://health.example/action/json_201411/bloodpressure.jsp", p, null).OK());
	}

	/** The next screen started from a, skipping others started before it. */
	static Intent nextStarted(Activity a, Class<?> cls) {
		Intent next;
		do {
			next = shadowOf(a).getNextStartedActivity();
		} while (next != null && !next.getComponent().getClassName().equals(cls.getName()));
		assertTrue(next != null);
		return next;
	}

	/** A page as the app's web screen would load it. */
	static String fetch(String url) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The account's devices, as BindDevice lists them (deveicelist). */
	private JSONArray devices(User me) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("action", "deveicelist");
		p.put("userid", me.getUid());
		p.put("pic", "all");
		return app.getJSONObject("test-devices", "http://api.example/action/json/deveice.jsp", true, p).getJSONArray("deveiceList");
	}

	/** The member's newest stored reading. */
	private JSONObject stored(User me) throws Exception {
		return bpList(me).getJSONObject(0);
	}

	/** The member's stored readings, newest first, as the server lists them (getbpdatalist). */
	private JSONArray bpList(User me) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("action", "getbpdatalist");
		p.put("userid", me.getUid());
		p.put("foruserid", me.getUid());
		JSONObject reply = app.getJSONObject("test-bplist", "http://health.example/action/json_201411/bloodpressure.jsp", true, p);
		return reply.getJSONArray("jsonarray");
	}
}
