/*
 * Drives the app's screens under Robolectric, opened as Android opens them. Each test logs in with
 * its own account, seeds server data, builds activities or a fragment, clicks through them and
 * checks the views, toasts and server state that result. Most results arrive asynchronously, so
 * checks poll with waitFor until a view or toast changes. Some screens read static members
 * (IndexActivity.currentMember, MyFamily.currentMember), so each test sets these before building
 * them. The private helpers follow started intents, find popups and pickers, read view text,
 * measure a drawn trace and fetch the latest alarm from the server.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import net.tortavia.app.adapter.CadioEcgGraphicView;
import net.tortavia.app.contact.Contact;
import net.tortavia.app.contact.ContactsActivity;
import net.tortavia.app.ui.AddMyFamilySettng;
import net.tortavia.app.ui.AddServiceDetailActivity;
import net.tortavia.app.ui.CardioHealthState;
import net.tortavia.app.ui.CardiographManageCheck;
import net.tortavia.app.ui.DeviceHideSetting;
import net.tortavia.app.ui.EcgGraphicView;
import net.tortavia.app.ui.EmergencyContactActivity;
import net.tortavia.app.ui.HealthManagerActivity;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.PhoneCareService;
import net.tortavia.app.ui.SosManageCheckActivity;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.FragmentShenghuo;

/**
 * The other variant's screens, opened as Android opens them: emergency contact, SOS position and
 * records, ECG, the partner health manager, a device bound for a member and the band settings.
 */
public class VariantTest extends JobTest {

	/** The phone's contacts provider, as the phone would hold two contacts. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Answers every query with the same two rows whatever the URI, selection or order; other
		 * operations change nothing.
		 */
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded, so Robolectric keeps it registered.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row holds two values, so the caller's projection must name exactly two columns,
			// name first and number second; MatrixCursor rejects a row whose width differs from
			// its column count.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "张三", "138-0013 8000" });
			c.addRow(new Object[] { "Alice", "+86 139 0000 1111" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The host of the care-card fragment (none is in the tree): one frame. */
	public static class Host extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout frame = new FrameLayout(this);
			// The same id is the container passed to the fragment transaction in careCardAnswers,
			// so the two must match.
			frame.setId(0x7f990001);
			setContentView(frame);
		}
	}

	/**
	 * Takes the next intent that from started, which removes it from Robolectric's queue, checks
	 * it targets expected, and builds that activity with the same intent so it sees the same
	 * extras.
	 */
	private static Activity next(Activity from, Class<? extends Activity> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static PopupWindow popup() {
		// The most recent popup shown in the application, such as the contact action menu or the
		// relation list.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	// A contact picked from the phone's contacts becomes the emergency contact
	@Test
	public void emergencyContactFromThePhoneBook() throws Exception {
		// Registering PhoneBook under the contacts authority routes the contact list's queries to
		// the two fixed rows.
		login("13800000044", "pw4444");
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		ActivityController<EmergencyContactActivity> ec = Robolectric.buildActivity(EmergencyContactActivity.class).setup();
		EmergencyContactActivity e = ec.get();
		assertEquals("添加紧急联系人", ((TextView) e.findViewById(R.id.emer_title)).getText().toString());
		e.findViewById(R.id.open_contacts).performClick();
		ContactsActivity contacts = (ContactsActivity) next(e, ContactsActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		// The list loads its contacts asynchronously, so wait for both rows before filtering.
		waitFor(() -> list.getAdapter().getCount() == 2);
		((EditText) contacts.findViewById(R.id.filter_edit)).setText("138");
		// With the filter set to 138, only the first row's number contains those digits, so one
		// contact remains.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("张三", ((Contact) list.getAdapter().getItem(0)).name);
		shadowOf(list).performItemClick(0);
		shadowOf((ListView) popup().getContentView()).performItemClick(0); // 设为紧急联系人
		assertTrue(contacts.isFinishing());
		// Cycling pause and resume brings the emergency screen back to the front, as after the
		// contact list closes, and the picked name then shows.
		ec.pause().resume();
		assertEquals("张三", ((EditText) e.findViewById(R.id.emer_name)).getText().toString());
		e.findViewById(R.id.emer_relation_layout).performClick();
		// Item 1 of the relation popup sets the relation that the assertion below expects.
		shadowOf((ListView) popup().getContentView()).performItemClick(1);
		assertEquals("母亲", ((EditText) e.findViewById(R.id.emer_relation)).getText().toString());
		e.findViewById(R.id.emer_post).performClick();
		// Saving goes to the server first and the screen finishes only after the answer, so poll
		// instead of asserting at once.
		waitFor(e::isFinishing);
		assertEquals("已保存紧急联系人张三（母亲）", ShadowToast.getTextOfLatestToast());

		// the server refuses a contact without a number; the screen stays open
		ActivityController<EmergencyContactActivity> empty = Robolectric.buildActivity(EmergencyContactActivity.class).setup();
		((EditText) empty.get().findViewById(R.id.emer_phone)).setText("");
		// The number field was cleared, so the server refuses the save; the toast arrives
		// asynchronously.
		empty.get().findViewById(R.id.emer_post).performClick();
		waitFor(() -> "请填写联系人姓名和电话".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(empty.get().isFinishing());
	}

	// SosManageCheckActivity shows a member's latest SOS alarm (place, caller, time, distance, voice); the list
	// holds the earlier one, which shows when chosen; opened for one alarm, it shows that alarm's fields
	@Test
	public void sosPositionAndRecords() throws Exception {
		// Two alarms are added, the second one last, so the server lists it first and latest()
		// returns it.
		User me = login("13800000045", "pw4545");
		Backend.addSos(me.getUid(), 39.95, 116.45, "Lake Road 9", new byte[] { 9 });
		Backend.addSos(me.getUid(), 39.91, 116.40, "Park Road 1", new byte[] { 1, 2, 3, 4 });
		// A fresh map per test keeps another test's member keys from carrying over; key_userid
		// picks whose alarms are shown.
		IndexActivity.currentMember = new HashMap<String, String>();
		IndexActivity.currentMember.put("key_userid", String.valueOf(me.getUid()));
		SosManageCheckActivity host = Robolectric.buildActivity(SosManageCheckActivity.class).setup().get();
		// The voice file is saved under external storage and named from the latest alarm's id, so
		// its existence shows the download finished.
		File voice = new File(Environment.getExternalStorageDirectory(), "sosVoiceTmp/sos" + latest(me).getInt("id") + ".amr");
		waitFor(() -> shown(host, R.id.tv_sos_tel).length() > 0 && voice.isFile()); // the voice comes once the place has its address
		AMapLocation fix = new AMapLocation("lbs");
		fix.setLatitude(39.90);
		fix.setLongitude(116.39);
		fix.setAddress("Home");
		// Hands the screen a phone location so it can show the distance to the alarm's place.
		LocationManagerProxy.deliver(fix);
		waitFor(() -> shown(host, R.id.tv_present_distance).length() > 0);
		assertEquals("13800000045", shown(host, R.id.tv_sos_tel));
		assertEquals("求救地点：北京市东城区京华胡同3号", shown(host, R.id.tv_sos_address)); // the map's address of the latest alarm's place
		assertEquals("求救时间：" + latest(me).getString("sos_time"), shown(host, R.id.tv_sos_time));
		// Worked check: from the fix at 39.90, 116.39 to the latest alarm at 39.91, 116.40, 0.01
		// degree of latitude is about 1.11 km and 0.01 degree of longitude at this latitude is
		// about 0.85 km, giving about 1.40 km, shown to one decimal.
		assertEquals("距您当前位置：1.4公里", shown(host, R.id.tv_present_distance));
		// The media player shadow only prepares sources it knows, so the voice path is registered
		// with a 1000 ms duration and no preparation delay before play is clicked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		host.findViewById(R.id.iv_play_button).performClick();

		((RadioButton) host.findViewById(R.id.rb_ecg_history)).setChecked(true);
		// The record list exists only once the history tab has built it, so both the view and its
		// adapter are polled for.
		waitFor(() -> host.findViewById(R.id.record_list) != null && ((ListView) host.findViewById(R.id.record_list)).getAdapter() != null);
		ListView list = (ListView) host.findViewById(R.id.record_list);
		assertEquals(2, list.getAdapter().getCount());
		// Position and id 1 select the earlier alarm, because the latest is listed first.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("求救地点：Lake Road 9", shown(host, R.id.tv_sos_address));
		waitFor(() -> !list.isShown()); // back on the position page

		// Opened with one alarm's fields as extras, the screen shows those values instead of
		// loading the member's alarms.
		Intent one = new Intent(app, SosManageCheckActivity.class).putExtra("key_time", "2026-01-02 08:30").putExtra("sos_address", "Hill Street 3")
				.putExtra("sos_linkman", "张三").putExtra("sos_phone", "13800000046").putExtra("sos_mobile", "13900000000")
				.putExtra("lat", "39.92").putExtra("lng", "116.41");
		SosManageCheckActivity single = Robolectric.buildActivity(SosManageCheckActivity.class, one).setup().get();
		waitFor(() -> shown(single, R.id.tv_sos_linkman).length() > 0);
		assertEquals("求救地点：Hill Street 3", shown(single, R.id.tv_sos_address));
		assertEquals("求救时间：2026-01-02 08:30", shown(single, R.id.tv_sos_time));
		assertEquals("13900000000", shown(single, R.id.tv_sos_mobile));
		// In single-alarm mode the tabs between position and records are hidden.
		assertFalse(single.findViewById(R.id.tab_group).isShown());
	}

	// Before the phone has a location fix: an earlier alarm picked in the list takes the latest one's place on the map
	@Test
	public void sosRecordPickedBeforeALocationFix() throws Exception {
		// Same setup as sosPositionAndRecords, but no location fix is ever delivered.
		User me = login("13800000055", "pw5555");
		Backend.addSos(me.getUid(), 39.95, 116.45, "Lake Road 9", new byte[] { 9 });
		Backend.addSos(me.getUid(), 39.91, 116.40, "Park Road 1", new byte[] { 1, 2, 3, 4 });
		IndexActivity.currentMember = new HashMap<String, String>();
		IndexActivity.currentMember.put("key_userid", String.valueOf(me.getUid()));
		SosManageCheckActivity host = Robolectric.buildActivity(SosManageCheckActivity.class).setup().get();
		File voice = new File(Environment.getExternalStorageDirectory(), "sosVoiceTmp/sos" + latest(me).getInt("id") + ".amr");
		waitFor(() -> shown(host, R.id.tv_sos_tel).length() > 0 && voice.isFile());
		((RadioButton) host.findViewById(R.id.rb_ecg_history)).setChecked(true);
		waitFor(() -> host.findViewById(R.id.record_list) != null && ((ListView) host.findViewById(R.id.record_list)).getAdapter() != null);
		ListView list = (ListView) host.findViewById(R.id.record_list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("求救地点：Lake Road 9", shown(host, R.id.tv_sos_address));
		// Only markers in view on the map are counted.
		List<Marker> markers = ((MapView) host.findViewById(R.id.sos_map)).getMap().getMapScreenMarkers();
		assertEquals(1, markers.size()); // the latest alarm's marker is gone
		// 39.95 is the latitude of the earlier alarm added first above, so the remaining marker is
		// the picked record's.
		assertEquals(39.95, markers.get(0).getPosition().latitude, 1e-9);
	}

	private static String shown(Activity a, int id) {
		// Current text of a view on an activity; throws if the id is not a TextView there.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The member's latest SOS alarm as the server lists it (its voice is named after its id). */
	private JSONObject latest(User me) throws Exception {
		// Asks for the member's alarms, with the same account as both requester and subject; index
		// 0 of the returned array is the latest alarm.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getsoslist");
		params.put("userid", me.getUid());
		params.put("foruserid", me.getUid());
		return app.getJSONObject("sostest", "http://service.example:8099/act/json_201411/userdata.jsp", true, params)
				.getJSONArray("sos").getJSONObject(0);
	}

	// The live ECG and a recorded ECG file played in the history tab, each with the heart rate counted from the
	// recording's beats and judged
	@Test
	public void ecgLiveAndRecorded() throws Exception {
		login("13800000046", "pw4646");
		IndexActivity.currentMember = new HashMap<String, String>();
		IndexActivity.currentMember.put("key_userid", "1");
		IndexActivity.currentMember.put("key_name", "爷爷");
		// The app reads its recording from this fixed path, so each round overwrites it before
		// building a new screen.
		File f = new File(CardioHealthState.ecgFilePath);
		f.getParentFile().mkdirs();
		// two recordings of 2500 samples, 10 s at the 250 a second the app draws and plays: a beat every 250
		// samples (60 a minute) and every 150 (100 a minute)
		String[][] judged = { { "60", "节率正常", "平均心率正常" }, { "100", "节率异常", "平均心率偏快" } };
		// Round 0 writes a beat every 250 samples: at 250 samples a second that is one beat a
		// second, 60 a minute; round 1 writes one every 150, so 250 × 60 / 150 = 100 a minute.
		for (int r = 0; r < 2; r++) {
			int beat = r == 0 ? 250 : 150;
			try (OutputStream out = new FileOutputStream(f)) {
				for (int i = 0; i < 2500; i++) {
					// One peak sample of 900 per beat over a flat line of 300, giving the counter
					// clear beats.
					int v = i % beat == 0 ? 900 : 300;
					// Each sample is two bytes, high first: 900 is written as 3 and 132, 300 as 1
					// and 44.
					out.write(v >> 8);
					out.write(v & 0xff);
				}
			}
			CardiographManageCheck a = Robolectric.buildActivity(CardiographManageCheck.class).setup().get();
			assertEquals("爷爷", ((TextView) a.findViewById(R.id.text_header_name)).getText().toString());
			EcgGraphicView live = (EcgGraphicView) a.findViewById(R.id.ecg_graphic_view);
			TextView rate = (TextView) a.findViewById(R.id.heart_rate_text);
			// A range above 10 over the first 800 drawn points shows that beats reached the trace
			// rather than a flat line; the rate text must also have moved off 255.
			waitFor(() -> range(live.yPoints, 800) > 10 && !"255".equals(rate.getText().toString())); // known after 3 s of samples
			assertEquals(judged[r][0], rate.getText().toString());
			assertEquals(judged[r][1], ((TextView) a.findViewById(R.id.text_ecg_status)).getText().toString());

			((RadioButton) ((RadioGroup) a.findViewById(R.id.tab_group)).getChildAt(1)).performClick();
			// The history fragment is private to the screen, so it is read by reflection once the
			// second tab is clicked.
			java.lang.reflect.Field tab = CardiographManageCheck.class.getDeclaredField("historyFragment");
			tab.setAccessible(true);
			waitFor(() -> {
				try {
					// The fragment creates its view asynchronously after the tab is clicked, so
					// poll until the view exists.
					return ((android.support.v4.app.Fragment) tab.get(a)).getView() != null;
				} catch (IllegalAccessException e) {
					// Turns a reflection failure into a test failure instead of a checked
					// exception inside the lambda.
					throw new AssertionError(e);
				}
			});
			View history = ((android.support.v4.app.Fragment) tab.get(a)).getView();
			CadioEcgGraphicView played = (CadioEcgGraphicView) history.findViewById(R.id.ecg_graphic_view);
			TextView playedRate = (TextView) history.findViewById(R.id.heart_rate_text);
			// Same readiness check for the played file: a varying trace and a rate other than 0.
			waitFor(() -> range(played.yValues, 3000) > 10 && !"0".equals(playedRate.getText().toString()));
			assertEquals(judged[r][0], playedRate.getText().toString());
			assertEquals(judged[r][1], ((TextView) history.findViewById(R.id.text_ecg_status)).getText().toString());
			assertEquals(judged[r][2], ((TextView) history.findViewById(R.id.text_ecg_detail)).getText().toString());
		}
	}

	/**
	 * Spread between the largest and smallest of the first n values; n beyond the array's length
	 * throws, and n of 0 gives negative infinity.
	 */
	private static float range(float[] values, int n) {
		// Starting from the extremes lets the first value replace both bounds.
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
		}
		return max - min;
	}

	// The partner health manager opens its three pages for the logged-in account
	@Test
	public void healthManagerOpensItsPages() throws Exception {
		login("13800000047", "pw4747");
		HealthManagerActivity h = Robolectric.buildActivity(HealthManagerActivity.class).setup().get();
		ListView list = (ListView) h.findViewById(R.id.user_center_list);
		// The list holds the manager's three pages, checked in order against targets.
		assertEquals(3, list.getAdapter().getCount());
		String[] targets = { "/my/order/list", "/my/medicalrecord/patientlist", "/my/bconsult/list" };
		for (int i = 0; i < 3; i++) {
			shadowOf(list).performItemClick(i);
			PhoneCareService page = (PhoneCareService) next(h, PhoneCareService.class);
			String url = page.getIntent().getStringExtra("http");
			// Each page URL carries its target path and the logged-in account as the token; the
			// URL is the failure message.
			assertTrue(url, url.startsWith("http://health.partner.example/app/tokenredirect?target=" + targets[i] + "&token=13800000047"));
			// The page title comes from the same index of the resource array as the clicked item.
			assertEquals(h.getResources().getStringArray(R.array.health_manager_triad_name_list)[i],
					((TextView) page.findViewById(R.id.web_tv_title)).getText().toString());
			String html = BloodPressureTest.fetch(url); // the page the web view loads: the target, for the token's user
			assertTrue(html, html.contains("<title>" + targets[i] + "</title>") && html.contains("13800000047"));
		}
	}

	// A device found by its scanned code is bound for a member; the member's band settings are kept
	@Test
	public void deviceBoundForAMemberAndBandSettings() throws Exception {
		User me = login("13800000048", "pw4848");
		AddMyFamilySettng family = Robolectric.buildActivity(AddMyFamilySettng.class).setup().get();
		LinearLayout tiles = (LinearLayout) family.findViewById(R.id.addMyFmilySettingsListContainer);
		// The tiles load asynchronously; the first one opens the device detail screen.
		waitFor(() -> tiles.getChildCount() == 2);
		tiles.getChildAt(0).performClick();
		Intent open = shadowOf(family).getNextStartedActivity();
		assertEquals(AddServiceDetailActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<AddServiceDetailActivity> screen = Robolectric.buildActivity(AddServiceDetailActivity.class, open).setup();
		AddServiceDetailActivity detail = screen.get();
		EditText code = (EditText) detail.findViewById(R.id.input_protable_device_code);
		code.setText("XX01000000000048"); // no such device
		// An unknown code is looked up as soon as it is typed, and the refusal comes back as a
		// toast.
		waitFor(() -> "设备不存在，请核对设备编号".equals(ShadowToast.getTextOfLatestToast()));
		screen.pause().resume().pause().resume(); // left and come back to twice
		detail.findViewById(R.id.scan_protable_device_icon).performClick();
		screen.pause(); // the scanner is in front until it closes
		// The scanner that the icon started is answered with a known code through DeviceTest.scan.
		DeviceTest.scan(shadowOf(detail).getNextStartedActivity(), "SH01000000000048");
		// Counting shown dialogs before resuming isolates the dialogs that resuming with the
		// scanned code opens.
		int dialogs = ShadowDialog.getShownDialogs().size();
		screen.resume();
		// On resume the scanned code is put into the code field and looked up.
		assertEquals("SH01000000000048", code.getText().toString());
		TextView name = (TextView) detail.findViewById(R.id.txtDeviceName);
		waitFor(() -> name.getText().length() > 0);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // one lookup, one dialog, which the answer closed
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("智能手环", name.getText().toString());
		assertEquals("康护智能穿戴有限公司", shown(detail, R.id.txtCompanyName)); // serials.txt: SH01's maker and production date
		assertEquals("2015-06-10", shown(detail, R.id.txtProductionTime));
		// Confirming binds the device; the screen finishes once the server answers.
		detail.findViewById(R.id.confirm_protable_device).performClick();
		waitFor(detail::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "deveicelist");
		params.put("userid", me.getUid());
		// The account's device list should now start with the scanned code.
		assertEquals("SH01000000000048", app.getJSONObject("devices", "http://service.example:8099/act/json/deveice.jsp", true, params)
				.getJSONArray("deveiceList").getJSONObject(0).getString("deve_id"));

		// Band settings for this account's member and device 1.
		Intent in = new Intent(app, DeviceHideSetting.class).putExtra("userId", String.valueOf(me.getUid())).putExtra("deviceID", "1");
		DeviceHideSetting band = Robolectric.buildActivity(DeviceHideSetting.class, in).setup().get();
		// The loading bar goes away once the current settings have arrived.
		waitFor(() -> band.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
		band.findViewById(R.id.vw_steps_goal).performClick();
		AlertDialog goal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The goal dialog's picker is found in its view tree instead of by id.
		NumberPicker picker = picker(goal.getWindow().getDecorView());
		// changeValueByOne is private in NumberPicker; calling it moves the picker one step as a
		// scroll does, through its own change path.
		java.lang.reflect.Method scroll = NumberPicker.class.getDeclaredMethod("changeValueByOne", boolean.class);
		scroll.setAccessible(true);
		scroll.invoke(picker, true); // 10000 -> 12000
		goal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确定
		waitFor(() -> ((TextView) band.findViewById(R.id.text_steps)).getText().toString().equals("12000步"));
		band.findViewById(R.id.vw_time_start).performClick();
		TimePickerDialog start = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		// Hour 7 and minute 5 should show zero-padded as 07:05.
		start.updateTime(7, 5);
		start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:05", ((TextView) band.findViewById(R.id.text_time_start)).getText().toString());
		band.findViewById(R.id.vw_steps_goal).performClick(); // the picker opens at the kept goal
		assertEquals(10, picker(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).getValue());
	}

	// The care card beside the weather (FragmentShenghuo): a care tip taken up, then done, and the next one comes
	@Test
	public void careCardAnswers() throws Exception {
		User me = login("13800000049", "pw4949");
		// The card reads the member's id, province and city from this static JSON, so it is set
		// before the fragment is added.
		MyFamily.currentMember = new JSONObject().put("mem_userid", me.getUid()).put("mem_province", 10101).put("mem_city", 1);
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		FragmentShenghuo card = new FragmentShenghuo();
		Bundle args = new Bundle();
		// The fragment expects its arguments as a JSON string; an empty object is given.
		args.putString("arguments", "{}");
		card.setArguments(args);
		// commit() runs the transaction later, so the fragment's view may not exist until the
		// polling below sees it.
		host.getSupportFragmentManager().beginTransaction().add(0x7f990001, card).commit();
		// Both the first care tip and the weather's city must have loaded.
		waitFor(() -> shown(card, R.id.tv_card_shenghuo_title).equals("给父母打一个电话") && shown(card, R.id.tv_item_weather_city).equals(" 北京"));
		assertEquals("今天给父母打个电话，问问他们的身体和心情。", shown(card, R.id.tv_card_shenghuo_summary));
		assertEquals("现在就去", shown(card, R.id.btn_card_shenghuo_primary_option));
		// The first click takes the tip up and turns the card into a done question.
		card.getView().findViewById(R.id.btn_card_shenghuo_primary_option).performClick();
		waitFor(() -> shown(card, R.id.tv_card_shenghuo_summary).equals("完成关爱分享了吗？"));
		assertEquals("完成了", shown(card, R.id.btn_card_shenghuo_primary_option));
		// The second click marks it done; a toast confirms and the next tip replaces the card.
		card.getView().findViewById(R.id.btn_card_shenghuo_primary_option).performClick();
		waitFor(() -> shown(card, R.id.tv_card_shenghuo_title).equals("陪家人散步半小时"));
		assertEquals("太棒了，完成关爱分享！", ShadowToast.getTextOfLatestToast());
		assertEquals("晚饭后陪家人散步半小时吧。", shown(card, R.id.tv_card_shenghuo_summary));
	}

	private static String shown(android.support.v4.app.Fragment f, int id) {
		// Returns an empty string while the fragment has no view, so polling can start before it
		// is created.
		return f.getView() == null ? "" : ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search returning the first NumberPicker in the tree, or null when there is none.
	 */
	static NumberPicker picker(View v) {
		if (v instanceof NumberPicker) {
			return (NumberPicker) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				NumberPicker p = picker(((ViewGroup) v).getChildAt(i));
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
