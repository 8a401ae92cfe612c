package jk.himoli.com.cn;

import static jk.himoli.com.cn.BloodPressureTest.adapter;
import static jk.himoli.com.cn.BloodPressureTest.fetch;
import static jk.himoli.com.cn.BloodPressureTest.nextStarted;
import static jk.himoli.com.cn.BloodPressureTest.openFromMenu;
import static jk.himoli.com.cn.BloodPressureTest.openMyFamily;
import static jk.himoli.com.cn.BloodPressureTest.openStewardRow;
import static jk.himoli.com.cn.BloodPressureTest.pickInScanBle;
import static jk.himoli.com.cn.BloodPressureTest.play;
import static jk.himoli.com.cn.BloodPressureTest.setText;
import static jk.himoli.com.cn.BloodPressureTest.text;
import static jk.himoli.com.cn.BloodPressureTest.yesterday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.tortavia.app.ui.BloodGlucose;
import net.tortavia.app.ui.BloodGlucoseFragment;
import net.tortavia.app.ui.BloodGlucoseHistory;
import net.tortavia.app.ui.BloodGlucoseRecord;
import net.tortavia.app.ui.HistoryXuetangActivity;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.PhoneCareService;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.HealthXuetangActivity;

/** Blood glucose: measuring with the BF4030 meter, entering by hand, history. */
public class GlucoseTest extends JobTest {
	static final String METER = "BF4030";
	static final String METER_ADDRESS = "00:11:22:33:44:66";

	// MainActivity's family tab, the user's tile with her earlier reading → MyFamilyHealthActivity → 血糖卫士 →
	// pick the meter in ScanBleActivity → its result shows and is stored
	@Test
	public void meterReadingIsShownAndStored() throws Exception {
		User me = login("13800000201", "pw201");
		addReading(me, yesterday(), 5.2, 0);
		HealthXuetangActivity xt = openHealthXuetang();

		xt.findViewById(R.id.moment_img_post).performClick();
		BluetoothDevice meter = pickInScanBle(xt, METER, METER_ADDRESS);
		// the meter's result frame: "gln" and the value in tenths of mmol/L (68 = 6.8)
		play(meter, "18F0", "2AF1", "2AF0", new byte[] { 'g', 'l', 'n', 0, 68, 0 });

		waitFor(() -> text(xt, R.id.family_tv_xt_devicestatus).equals("检测成功"));
		assertEquals("6.8", text(xt, R.id.family_tv_bp_status));
		waitFor(() -> bgList(me).optJSONObject(0).optDouble("bloodglucose") == 6.8); // the latest day's readings: today's once uploaded
		assertEquals(1, bgList(me).length());
		JSONObject stored = bgList(me).getJSONObject(0);
		assertEquals(6.8, stored.getDouble("bloodglucose"), 0.001);
		assertEquals("早餐后", stored.getString("timetype_name"));
		assertEquals("正常", stored.getString("status"));

		// 血糖报告 opens the xuetangRport page, which lists the reading
		xt.findViewById(R.id.family_ll_xt_report).performClick();
		Intent report = nextStarted(xt, PhoneCareService.class);
		assertTrue(fetch(report.getStringExtra("http")).contains("<td>早餐后</td><td>6.8</td><td>正常</td>"));
	}

	// MainHost's family page, the glucose card: 测量 scans for the BF4030 itself and shows its states, its result,
	// and a result out of its range
	@Test
	public void familyCardShowsTheMeterResult() throws Exception {
		login("13800000204", "pw204");
		MyFamily family = openMyFamily();
		ViewPager pager = (ViewPager) family.findViewById(R.id.family_viewpager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 4);
		pager.setCurrentItem(4, false);
		waitFor(() -> xtCard(pager) != null);
		View card = xtCard(pager);
		BluetoothAdapter adapter = adapter();
		shadowOf(adapter).setEnabled(true);
		// a scan that finds no meter ends after its 10 s, and the next tap scans again
		card.findViewById(R.id.btnTest).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertEquals("未连接设备", ((TextView) card.findViewById(R.id.tvTestTime)).getText().toString());
		card.findViewById(R.id.btnTest).performClick();
		BluetoothDevice meter = adapter.getRemoteDevice(METER_ADDRESS);
		shadowOf(meter).setName(METER);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			cb.onLeScan(meter, -50, new byte[0]);
		}
		play(meter, "18F0", "2AF1", "2AF0", new byte[] { 'g', 'l', 'i', 'a', 'p', 0 });
		assertEquals("试纸已插入", ((TextView) card.findViewById(R.id.family_tv_xt_devicestatus)).getText().toString());
		play(meter, "18F0", "2AF1", "2AF0", new byte[] { 'g', 'l', 'n', 0, 68, 0 });
		assertEquals("检测成功", ((TextView) card.findViewById(R.id.family_tv_xt_devicestatus)).getText().toString());
		assertEquals("6.8", ((TextView) card.findViewById(R.id.family_tv_bp_status)).getText().toString());

		// a result above the meter's range comes as a state: no value is shown
		play(meter, "18F0", "2AF1", "2AF0", new byte[] { 'g', 'l', 'b', 'h', 'u', 0 });
		assertEquals("测量值高出上限", ((TextView) card.findViewById(R.id.family_tv_xt_devicestatus)).getText().toString());
		assertEquals("--", ((TextView) card.findViewById(R.id.family_tv_bp_status)).getText().toString());
	}

	/** The page of the family pager that holds the glucose card. */
	private static View xtCard(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.family_tv_xt_devicestatus) != null) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	// As above to HealthXuetangActivity; its 录入 → BloodGlucoseRecord, slot 早餐后 and 6.8 → stored; 历史 → BloodGlucoseHistory;
	// MainHost's menu 血糖报告 → BloodGlucose shows the day
	@Test
	public void handEntryIsStoredAndListed() throws Exception {
		User me = login("13800000202", "pw202");
		addReading(me, yesterday(), 5.2, 0);
		HealthXuetangActivity xt = openHealthXuetang();
		xt.findViewById(R.id.family_ll_bp_input).performClick();
		Intent next = shadowOf(xt).getNextStartedActivity();
		BloodGlucoseRecord record = Robolectric.buildActivity(BloodGlucoseRecord.class, next).setup().get();
		record.findViewById(R.id.glucose_input_ll_time).performClick();
		AlertDialog slots = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = slots.getListView();
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		assertEquals("早餐后", text(record, R.id.glucose_input_tv_time));
		setText(record, R.id.glucose_input_et_glucose, "6.8");
		record.findViewById(R.id.glucose_input_tv_submit).performClick();
		waitFor(() -> record.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		JSONObject stored = bgList(me).getJSONObject(0);
		assertEquals(6.8, stored.getDouble("bloodglucose"), 0.001);
		assertEquals("正常", stored.getString("status"));

		xt.findViewById(R.id.family_ll_bp_history).performClick();
		BloodGlucoseHistory history = Robolectric.buildActivity(BloodGlucoseHistory.class, shadowOf(xt).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ViewPager) history.findViewById(R.id.health_vp)).getAdapter() != null);
		assertEquals(stored.getString("bg_measure_time").substring(0, 7), text(history, R.id.health_tv_time));

		MyFamily family = openMyFamily();
		BloodGlucose week = openFromMenu(family, R.id.family_ll_xt_report, BloodGlucose.class);
		waitFor(() -> ((ViewPager) week.findViewById(R.id.glucose_vp)).getAdapter() != null);
		assertEquals(2, ((ViewPager) week.findViewById(R.id.glucose_vp)).getAdapter().getCount()); // yesterday and today
		// its menu's 录入: a second reading of today (早餐前); the pager reloads and today's page holds both
		week.findViewById(R.id.glucose_ib_more).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_ll_record).performClick();
		Intent again = shadowOf(week).getNextStartedActivityForResult().intent;
		BloodGlucoseRecord second = Robolectric.buildActivity(BloodGlucoseRecord.class, again).setup().get();
		setText(second, R.id.glucose_input_et_glucose, "5.6");
		second.findViewById(R.id.glucose_input_tv_submit).performClick();
		waitFor(() -> second.isFinishing());
		shadowOf(week).receiveResult(again, shadowOf(second).getResultCode(), null);
		waitFor(() -> week.findViewById(R.id.glucose_pb).getVisibility() == View.GONE);
		BloodGlucoseFragment todayPage = (BloodGlucoseFragment) week.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.glucose_vp + ":1");
		assertEquals(2, todayPage.getData().length());

		// HistoryXuetangActivity (declared; nothing in the program opens it): the last 7 days by slot
		Intent chartIntent = new Intent(app, HistoryXuetangActivity.class);
		String today = stored.getString("bg_measure_time").substring(0, 10);
		chartIntent.putExtra("hand", true);
		chartIntent.putExtra("start", today);
		chartIntent.putExtra("end", today);
		HistoryXuetangActivity chart = Robolectric.buildActivity(HistoryXuetangActivity.class, chartIntent).setup().get();
		ViewGroup chartBox = (ViewGroup) chart.findViewById(R.id.chart);
		waitFor(() -> chartBox.getChildCount() == 1);
	}

	// the record screen's checks: empty and out-of-range values are refused; the slot decides the judgement of 6.8
	@Test
	public void entryChecksAndSlotJudgement() throws Exception {
		User me = login("13800000203", "pw203");
		addReading(me, yesterday(), 5.2, 0);
		HealthXuetangActivity xt = openHealthXuetang();
		xt.findViewById(R.id.family_ll_bp_input).performClick();
		BloodGlucoseRecord record = Robolectric.buildActivity(BloodGlucoseRecord.class, shadowOf(xt).getNextStartedActivity()).setup().get();
		record.findViewById(R.id.glucose_input_tv_submit).performClick();
		assertEquals("请输入血糖值", ShadowToast.getTextOfLatestToast());
		setText(record, R.id.glucose_input_et_glucose, "25");
		record.findViewById(R.id.glucose_input_tv_submit).performClick();
		assertEquals("血糖值不在正常范围", ShadowToast.getTextOfLatestToast());
		assertFalse(record.isFinishing());
		assertEquals(5.2, bgList(me).getJSONObject(0).getDouble("bloodglucose"), 0.001); // only the earlier reading

		// 6.8 at the default slot 早餐前 is judged high (after a meal it is normal, see above)
		assertEquals("早餐前", text(record, R.id.glucose_input_tv_time));
		setText(record, R.id.glucose_input_et_glucose, "6.8");
		record.findViewById(R.id.glucose_input_tv_submit).performClick();
		waitFor(() -> record.isFinishing());
		assertEquals("偏高", bgList(me).getJSONObject(0).getString("status"));
		assertTrue(shadowOf(record).getResultCode() == Activity.RESULT_OK);
	}

	/** MyFamilyHealthActivity's 血糖卫士 row opens HealthXuetangActivity. */
	private HealthXuetangActivity openHealthXuetang() {
		return Robolectric.buildActivity(HealthXuetangActivity.class, openStewardRow(1, HealthXuetangActivity.class)).setup().get();
	}

	/** A reading sent the way the record screen sends it (addbgdata), on day with slot timetype. */
	private void addReading(User me, String day, double value, int timetype) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("action", "addbgdata");
		p.put("userid", me.getUid());
		p.put("foruserid", me.getUid());
		p.put("bg_measuretime", day);
		p.put("bloodglucosevalue", value);
		p.put("timetype", timetype);
		assertTrue(app.getResult("http://health.example/action/json_201411/bloodglucose.jsp", p, null).OK());
	}

	/** The member's readings of the latest day, as the glucose screen loads them (getbgdaydata). */
	private JSONArray bgList(User me) {
		try {
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("action", "getbgdaydata");
			p.put("userid", me.getUid());
			p.put("foruserid", me.getUid());
			return app.getJSONObject("test-bgday", "http://health.example/action/json_201411/bloodglucose.jsp", true, p).getJSONArray("jsonarray");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
