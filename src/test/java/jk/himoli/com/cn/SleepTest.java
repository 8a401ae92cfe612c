/*
 * Robolectric tests for recording sleep, viewing its history and report, and reading a Bluetooth
 * scale on the weight card, all driven through the screens and checked on visible text or on
 * private fields read by reflection. openSleep and openFamily build the screens as the app reaches
 * them: openSleep fills IndexActivity.currentMember and the intent extras, and openFamily attaches
 * MyFamily to a MainHost parent before setup. Scale plays the scale on Robolectric's shadow GATT:
 * it exposes a service, reports connect and discovery, then pushes frames as notifications. shake
 * feeds accelerometer events to whatever listeners the screen has registered. Login and waitFor
 * come from JobTest.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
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
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ScanBleActivity;
import net.tortavia.app.ui.HistoryShuimianActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.Sleep;
import net.tortavia.app.ui.SleepHistory;
import net.tortavia.app.ui.SleepRecord;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MyFamilyHealthActivity;
import net.tortavia.app.ui.MyFamilySleepActivity;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.FragmentTizhong;

/** Sleep and weight. */
public class SleepTest extends JobTest {


	/** MyFamilyHealthActivity as IndexActivity opens it for a member (goMyFamilyHealth), then its "睡眠管家" row. */
	private MyFamilySleepActivity openSleep(User user) {
		// Both the static IndexActivity.currentMember and the intent extras are filled, as
		// goMyFamilyHealth does; key_time is empty in both.
		HashMap<String, String> member = new HashMap<String, String>();
		member.put("key_userid", "" + user.getUid());
		member.put("key_name", "我");
		member.put("key_headpic", "");
		member.put("key_time", "");
		IndexActivity.currentMember = member;
		Intent intent = new Intent(app, MyFamilyHealthActivity.class);
		intent.putExtra("key_userid", member.get("key_userid"));
		intent.putExtra("key_name", member.get("key_name"));
		intent.putExtra("key_headpic", member.get("key_headpic"));
		intent.putExtra("key_time", "");
		MyFamilyHealthActivity health = Robolectric.buildActivity(MyFamilyHealthActivity.class, intent).setup().get();
		ListView stewards = (ListView) health.findViewById(R.id.lv_steward);
		// Row 3 is the sleep steward row. A real row view is passed so the click handler gets a
		// non-null view.
		stewards.performItemClick(stewards.getAdapter().getView(3, null, stewards), 3, 3);
		Intent next = shadowOf(health).getNextStartedActivity();
		assertEquals(MyFamilySleepActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MyFamilySleepActivity.class, next).setup().get();
	}

	/** MyFamily as MainHost's "family" tab holds it, once its family and cards are loaded. */
	private MyFamily openFamily() {
		MainHost host = Robolectric.buildActivity(MainHost.class).setup().get();
		ActivityController<MyFamily> tab = Robolectric.buildActivity(MyFamily.class);
		// The parent is set before setup so MyFamily is created as the child of MainHost, as the
		// family tab holds it.
		shadowOf(tab.get()).setParent(host);
		MyFamily family = tab.setup().get();
		ViewPager pager = (ViewPager) family.findViewById(R.id.family_viewpager);
		// The pager has 8 cards once the family has loaded, and MyFamily.currentMember is set when
		// a member is selected.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 8 && MyFamily.currentMember != null);
		return family;
	}

	private static void pickTime(View field, int hour, int minute) {
		field.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime only moves the picker; the positive button is what delivers the time to the
		// screen's listener.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// A night entered in the record tab (bedtime before midnight, so it ends the next day) is stored and shows
	// with its duration in the behaviour tab, the history list and its report.
	@Test
	public void nightEnteredShowsInBehaviourHistoryAndReport() throws Exception {
		User user = login("13800000031", "secret1");
		MyFamilySleepActivity sleep = openSleep(user);
		View root = sleep.getWindow().getDecorView();
		// "--" is the total shown before any night exists, so this wait also makes sure the first
		// load is done.
		waitFor(() -> "--".equals(text(root, R.id.family_sports_tv_distance)));

		((RadioButton) sleep.findViewById(R.id.radio_tab3)).setChecked(true);
		// Tab 3's content appears only after the tab is checked, so the wait is for the save
		// button to exist.
		waitFor(() -> root.findViewById(R.id.btn_save_data) != null);
		// without times the server refuses the night
		root.findViewById(R.id.btn_save_data).performClick();
		waitFor(() -> "请输入入睡和起床时间".equals(ShadowToast.getTextOfLatestToast()));

		// The field with the "date" id holds the bedtime and the "time" field holds the wake time,
		// as the asserts below show.
		pickTime(root.findViewById(R.id.sports_input_tv_date), 23, 30);
		pickTime(root.findViewById(R.id.sport_input_tv_time), 7, 0);
		assertEquals("23:30", text(root, R.id.sports_input_tv_date));
		assertEquals("07:00", text(root, R.id.sport_input_tv_time));
		root.findViewById(R.id.btn_save_data).performClick();
		// 23:30 to 07:00 crosses midnight: 0.5 h before midnight plus 7 h after is 7.5 h.
		waitFor(() -> "7.5".equals(text(root, R.id.family_sports_tv_distance)));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// After a save the screen goes back to tab 1, where the saved night shows.
		assertEquals(true, ((RadioButton) sleep.findViewById(R.id.radio_tab1)).isChecked());
		assertEquals("23:30", text(root, R.id.textView4));
		assertEquals("07:00", text(root, R.id.textView6));
		assertEquals("睡眠质量高", text(root, R.id.textView1));

		((RadioButton) sleep.findViewById(R.id.radio_tab4)).setChecked(true);
		waitFor(() -> root.findViewById(R.id.tab4listviewRefresh) != null);
		ListView history = ((PullToRefreshListView) root.findViewById(R.id.tab4listviewRefresh)).getRefreshableView();
		// One row is expected because this account has recorded a single night.
		waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("总睡眠：7.5小时", text(row, R.id.sleep_cell_tv_total));
		root.findViewById(R.id.btn_history).performClick();
		Intent report = shadowOf(sleep).getNextStartedActivity();
		assertEquals(HistoryShuimianActivity.class.getName(), report.getComponent().getClassName());
		HistoryShuimianActivity chart = Robolectric.buildActivity(HistoryShuimianActivity.class, report).setup().get();
		// The chart's dataset is a private field, so it is read by reflection; series 0 holds the
		// hours.
		XYSeries hours = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart, "dataset")).getSeriesAt(0);
		assertEquals(1, hours.getItemCount());
		assertEquals(8.0, hours.getY(0), 0.01);
	}

	// A night with no effective sleep (0.0 h picked) is rated very poor, and the rating is stored with it
	@Test
	public void nightWithNoEffectiveSleepIsRatedVeryPoor() throws Exception {
		User user = login("13800000034", "secret1");
		MyFamilySleepActivity sleep = openSleep(user);
		View root = sleep.getWindow().getDecorView();
		((RadioButton) sleep.findViewById(R.id.radio_tab3)).setChecked(true);
		waitFor(() -> root.findViewById(R.id.sport_input_tv_xm) != null);
		root.findViewById(R.id.sport_input_tv_xm).performClick();
		AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
		// setValueInternal with notify true makes the picker fire its change listener, as a user
		// scroll would. VariantTest.picker finds the picker inside the dialog's view.
		ReflectionHelpers.callInstanceMethod(VariantTest.picker(hours.getWindow().getDecorView()), "setValueInternal", // turned down to 0.0
				ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(boolean.class, true));
		hours.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确定
		assertEquals("0.0h", text(root, R.id.sport_input_tv_xm));
		// The rating updates as soon as the hours are picked, before any save.
		assertEquals("睡眠质量极差", text(root, R.id.sport_input_tv_cxtime));
		pickTime(root.findViewById(R.id.sports_input_tv_date), 23, 30);
		pickTime(root.findViewById(R.id.sport_input_tv_time), 7, 0);
		root.findViewById(R.id.btn_save_data).performClick();
		waitFor(() -> "7.5".equals(text(root, R.id.family_sports_tv_distance)));
		// Shown in tab 1 after the save, so the rating was stored together with the night.
		assertEquals("睡眠质量极差", text(root, R.id.textView1));
	}

	/** The scale's part: its service with the write and notify characteristics, and its notifications. */
	static class Scale {
		/**
		 * The GATT that the app opened for the device; get(0) throws unless the app has connected
		 * before Scale is built.
		 */
		final BluetoothGatt gatt;
		final BluetoothGattCallback callback;
		final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("29f11080-75b9-11e2-8bf6-0002a5d5c51b"), 0x08, 0x10);
		final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString("1a2ea400-75b9-11e2-be05-0002a5d5c51b"), 0x10, 0x01);

		Scale(BluetoothDevice device) {
			gatt = shadowOf(device).getBluetoothGatts().get(0);
			callback = shadowOf(gatt).getGattCallback();
			BluetoothGattService service = new BluetoothGattService(UUID.fromString("f433bd80-75b8-11e2-97d9-0002a5d5c51b"),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(write);
			// The descriptor is the standard client characteristic configuration one, which the
			// app needs in order to enable notifications on the read characteristic.
			read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x11));
			service.addCharacteristic(read);
			shadowOf(gatt).addDiscoverableService(service);
			// Connection is reported before discovery, matching the order in which a real stack
			// calls back.
			callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		}

		void send(byte[] frame) {
			// The frame is set on the characteristic first, because onCharacteristicChanged hands
			// over the characteristic, not the bytes.
			read.setValue(frame);
			callback.onCharacteristicChanged(gatt, read);
		}
	}

	private static void shake(SensorManager sensors) throws Exception {
		// Seven readings 20 ms apart, each with a vector length of about 26.9 (from 25 and 9.8),
		// well above resting gravity.
		for (int i = 0; i < 7; i++) {
			SensorEvent event = SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 25f, 0f, 9.8f }).build();
			shadowOf(sensors).sendSensorEventToListeners(event);
			Thread.sleep(20);
		}
	}

	// On MainHost's weight card a shake starts the measuring: the scale is found by a scan, connects, gets the
	// user's parameters and sends its weighing, which the card shows.
	@Test
	public void scaleWeighingShowsOnTheWeightCard() throws Exception {
		login("13800000032", "secret1");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter must report enabled, or the scan screen will not scan.
		shadowOf(adapter).setEnabled(true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without a registered accelerometer, getDefaultSensor returns null and no shake can be
		// delivered.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		MainHost host = Robolectric.buildActivity(MainHost.class).setup().get();
		ActivityController<MyFamily> tab = Robolectric.buildActivity(MyFamily.class);
		shadowOf(tab.get()).setParent(host); // the "family" tab MainHost's TabHost holds
		MyFamily family = tab.setup().get();
		ViewPager pager = (ViewPager) family.findViewById(R.id.family_viewpager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 8);
		// Page 7 is the weight card, as the FragmentTizhong check below confirms.
		pager.setCurrentItem(7, false);
		waitFor(() -> true);
		Fragment card = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(7);
		assertEquals(FragmentTizhong.class, card.getClass());
		View view = card.getView();

		shake(sensors);
		Intent scan = shadowOf(family).getNextStartedActivity();
		assertEquals(ScanBleActivity.class.getName(), scan.getComponent().getClassName());
		ScanBleActivity scanner = Robolectric.buildActivity(ScanBleActivity.class, scan).setup().get();
		scanner.findViewById(R.id.btnScan).performClick();
		BluetoothDevice device = adapter.getRemoteDevice("D0:39:72:A4:00:01");
		shadowOf(device).setName("VScale");
		// The scan result is delivered straight to the app's one LE scan callback, with RSSI -55
		// and an empty scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -55, new byte[0]);
		ListView found = ((PullToRefreshListView) scanner.findViewById(R.id.shebeilist)).getRefreshableView();
		waitFor(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> scanner.isFinishing());
		// The result is passed to the family screen by hand because Robolectric does not route it
		// back by itself.
		shadowOf(family).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		// the scale connects; its first frame asks for the user's parameters, then it sends the weighing (655 = 65.5 kg)
		Scale scale = new Scale(device);
		TextView state = (TextView) view.findViewById(R.id.tvBLEState);
		waitFor(() -> "摇一摇开始测量".equals(state.getText().toString()));
		// An all-zero 20-byte frame acts as the parameter request; the wait below needs the app's
		// answer, whose first byte is 0x10.
		scale.send(new byte[20]);
		waitFor(() -> scale.write.getValue() != null && scale.write.getValue()[0] == 0x10);
		byte[] weighing = new byte[20];
		weighing[0] = (byte) 0xCF;
		// The weight is big-endian in bytes 4 and 5: 655 >> 8 = 2 and 655 & 0xFF = 143, read back
		// as 2*256+143 = 655, shown as 65.5.
		weighing[4] = (byte) (655 >> 8);
		weighing[5] = (byte) (655 & 0xFF);
		weighing[6] = 0;
		weighing[7] = (byte) 210; // fat 21.0 %
		weighing[17] = 0;
		// Byte 18 holds the BMI in tenths, with byte 17 as its high byte set to 0.
		weighing[18] = (byte) 227; // BMI 22.7
		scale.send(weighing);
		TextView weight = (TextView) view.findViewById(R.id.family_sleep_tv_status);
		// The card shows the weight only after parsing the frame, so the wait ends once the
		// weighing is shown.
		waitFor(() -> "65.5".equals(weight.getText().toString()));
	}

	// From MainHost: MyFamily's menu "录入睡眠" records a night for the member (refused when its effective sleep
	// is longer than the night, which ends the next morning), "睡眠报告" shows it, "睡眠历史" charts it.
	@Test
	public void nightRecordedFromTheFamilyMenuShowsInReportAndHistory() throws Exception {
		login("13800000033", "secret1");
		MyFamily family = openFamily();
		family.findViewById(R.id.family_ll_sleep_input).performClick();
		Intent input = shadowOf(family).getNextStartedActivity();
		assertEquals(SleepRecord.class.getName(), input.getComponent().getClassName());
		SleepRecord record = Robolectric.buildActivity(SleepRecord.class, input).setup().get();

		Calendar yesterday = Calendar.getInstance();
		// Yesterday makes a night that runs from the chosen day's evening into the morning after.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		record.findViewById(R.id.sleep_input_ll_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// %tF formats the date as year-month-day, the form the date field shows.
		String day = String.format("%tF", yesterday);
		assertEquals(day, text(record.getWindow().getDecorView(), R.id.sleep_input_tv_date));
		pickTime(record.findViewById(R.id.sleep_input_ll_sleep), 23, 30);
		pickTime(record.findViewById(R.id.sleep_input_ll_wakeup), 7, 0);
		assertEquals("23:30", text(record.getWindow().getDecorView(), R.id.sleep_input_tv_sleep));

		// 23:30 to 07:00 is 7.5 hours: 9 hours of effective sleep are refused
		((android.widget.EditText) record.findViewById(R.id.sleep_input_et_effective)).setText("9");
		// 9 h is more than the 7.5 h night, so submit is refused. The toast is checked at once,
		// with no wait, because the refusal needs no server round trip.
		record.findViewById(R.id.sleep_input_tv_submit).performClick();
		assertEquals("有效睡眠时间不能大于总睡眠", ShadowToast.getTextOfLatestToast());
		((android.widget.EditText) record.findViewById(R.id.sleep_input_et_effective)).setText("7");
		record.findViewById(R.id.sleep_input_tv_submit).performClick();
		waitFor(() -> record.isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		family.findViewById(R.id.family_ll_sleep_report).performClick();
		Intent report = shadowOf(family).getNextStartedActivity();
		assertEquals(Sleep.class.getName(), report.getComponent().getClassName());
		Sleep sleep = Robolectric.buildActivity(Sleep.class, report).setup().get();
		ViewPager nights = (ViewPager) sleep.findViewById(R.id.sleep_vp);
		waitFor(() -> nights.getAdapter() != null && nights.getAdapter().getCount() > 0
				&& sleep.findViewById(R.id.sleep_tv_total) != null);
		assertEquals(day, text(sleep.getWindow().getDecorView(), R.id.sleep_tv_time));
		// The report line joins bedtime, wake time and the 7.5 h total.
		assertEquals("入睡 23:30　起床 07:00　共7.5小时", text(sleep.getWindow().getDecorView(), R.id.sleep_tv_total));

		family.findViewById(R.id.family_ll_sleep_history).performClick();
		Intent history = shadowOf(family).getNextStartedActivity();
		assertEquals(SleepHistory.class.getName(), history.getComponent().getClassName());
		SleepHistory months = Robolectric.buildActivity(SleepHistory.class, history).setup().get();
		waitFor(() -> {
			// The fragment array stays null until the server's reply builds the months.
			if (ReflectionHelpers.getField(months, "fragment") == null) {
				return false; // the months come with the server's reply
			}
			for (Fragment f : ReflectionHelpers.<Fragment[]>getField(months, "fragment")) {
				// The wait ends once any month's fragment has its sleepTotal data.
				if (f != null && ReflectionHelpers.getField(f, "sleepTotal") != null) {
					return true;
				}
			}
			return false;
		});
		for (Fragment f : ReflectionHelpers.<Fragment[]>getField(months, "fragment")) {
			if (f != null) {
				// the month's chart: one night, 7 h effective of 7.5 h
				assertEquals(7.5f, ReflectionHelpers.<float[]>getField(f, "sleepTotal")[0], 0.01f);
				assertEquals(7.0f, ReflectionHelpers.<float[]>getField(f, "sleepEffective")[0], 0.01f);
			}
		}
	}
}
