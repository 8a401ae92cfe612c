package jk.himoli.com.cn;

import static jk.himoli.com.cn.BloodPressureTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brareza.Zxing.Demo.CaptureActivity;
import com.brareza.Zxing.Demo.ShiFanhuiActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ui.AddDevice;
import net.tortavia.app.ui.BindDevice;
import net.tortavia.app.ui.DeviceSetting;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MainActivity;
import net.velsaro.app.widget.Draw_SwitchButton;

/** Devices: binding, setting up and unbinding health devices; scanning a QR code. */
public class DeviceTest extends JobTest {


	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListView devices(BindDevice bind) {
		return ((PullToRefreshListView) bind.findViewById(R.id.pull_list_view)).getRefreshableView();
	}

	private static int rows(BindDevice bind) {
		return devices(bind).getAdapter() == null ? -1 : devices(bind).getAdapter().getCount();
	}

	// From MainActivity's side menu "绑定设备": add a device of a chosen type for a member (refused without an
	// ID), see it listed, change its settings (kept), unbind it.
	@Test
	public void bindSetUpAndUnbindADevice() throws Exception {
		login("13800000041", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.listView);
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		Intent bindIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(BindDevice.class.getName(), bindIntent.getComponent().getClassName());
		BindDevice bind = Robolectric.buildActivity(BindDevice.class, bindIntent).setup().get();
		waitFor(() -> rows(bind) == 0);

		bind.findViewById(R.id.head_add_device).performClick();
		Intent addIntent = shadowOf(bind).getNextStartedActivity();
		AddDevice add = Robolectric.buildActivity(AddDevice.class, addIntent).setup().get();
		waitFor(() -> add.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals("血压计", text(add, R.id.add_device_tv_type));
		assertEquals("13800000041", text(add, R.id.add_device_tv_member));

		// no device ID: refused on the screen
		add.findViewById(R.id.tv_submit).performClick();
		assertEquals("请输入设备ID", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		add.findViewById(R.id.add_device_ll_type).performClick();
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		types.getListView().performItemClick(null, 3, 3);
		assertEquals("智能手环", text(add, R.id.add_device_tv_type));
		((EditText) add.findViewById(R.id.add_device_et_id)).setText("WP803-0001");
		add.findViewById(R.id.tv_submit).performClick();
		waitFor(() -> add.isFinishing());

		((PullToRefreshListView) bind.findViewById(R.id.pull_list_view)).doPullRefreshing(true, 0);
		waitFor(() -> rows(bind) == 1);
		View row = devices(bind).getAdapter().getView(0, null, devices(bind));
		assertEquals("智能手环", ((TextView) row.findViewById(R.id.list_title)).getText().toString());
		assertEquals("ID：WP803-0001", ((TextView) row.findViewById(R.id.tv_device_id)).getText().toString());
		assertEquals("家人：13800000041", ((TextView) row.findViewById(R.id.tv_connect_family)).getText().toString());

		// its settings: switches and the closing time are kept for the next visit
		devices(bind).performItemClick(row, 0, 0);
		Intent settingIntent = shadowOf(bind).getNextStartedActivity();
		assertEquals(DeviceSetting.class.getName(), settingIntent.getComponent().getClassName());
		DeviceSetting setting = Robolectric.buildActivity(DeviceSetting.class, settingIntent).setup().get();
		assertEquals("智能手环", text(setting, R.id.device_tv_name));
		Draw_SwitchButton bth = (Draw_SwitchButton) setting.findViewById(R.id.device_sb_bth);
		bth.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		setting.findViewById(R.id.device_ll_closetime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(22, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("22:30", text(setting, R.id.device_tv_closetime));
		setting.finish();
		DeviceSetting again = Robolectric.buildActivity(DeviceSetting.class, settingIntent).setup().get();
		assertTrue(ReflectionHelpers.<Boolean>getField(again.findViewById(R.id.device_sb_bth), "mSwitchOn"));
		assertFalse(ReflectionHelpers.<Boolean>getField(again.findViewById(R.id.device_sb_autoclosebth), "mSwitchOn"));
		assertEquals("22:30", text(again, R.id.device_tv_closetime));

		// unbind: confirmed, the list reloads without it
		row.findViewById(R.id.tv_binding_istrue).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(bind) == 0);
	}

	// The QR path: IndexActivity's scan icon opens the scanner; a camera frame holding a QR code with a service address
	// is decoded and its text reaches ShiFanhuiActivity as "code", which subscribes, shows the answer and closes.
	@Test
	public void scannedQrCodeReachesItsHandler() throws Exception {
		login("13800000042", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<IndexActivity> tab = Robolectric.buildActivity(IndexActivity.class);
		shadowOf(tab.get()).setParent(main); // the "family" tab MainActivity's TabHost holds
		IndexActivity index = tab.setup().get();
		index.findViewById(R.id.openErweima).performClick();
		Intent scan = shadowOf(index).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("index", scan.getStringExtra("type"));
		String text = "http://health.example/qr?action=fuwu&fuwuid=501";
		CaptureActivity capture = scan(scan, text);
		Intent handler = shadowOf(capture).getNextStartedActivity();
		assertEquals(ShiFanhuiActivity.class.getName(), handler.getComponent().getClassName());
		assertEquals(text, handler.getStringExtra("code"));
		ShiFanhuiActivity subscribe = Robolectric.buildActivity(ShiFanhuiActivity.class, handler).setup().get();
		waitFor(subscribe::isFinishing); // back on IndexActivity, the scanner having closed
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		// a service code that starts with the marker subscribes too
		ShadowToast.reset();
		index.findViewById(R.id.openErweima).performClick();
		Intent atStart = nextStarted(scan(shadowOf(index).getNextStartedActivity(), "action=fuwu&fuwuid=502"), ShiFanhuiActivity.class);
		ShiFanhuiActivity second = Robolectric.buildActivity(ShiFanhuiActivity.class, atStart).setup().get();
		waitFor(second::isFinishing);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		// the marker without a service id: the handler just closes
		index.findViewById(R.id.openErweima).performClick();
		Intent noId = nextStarted(scan(shadowOf(index).getNextStartedActivity(), "http://health.example/qr?action=fuwu"), ShiFanhuiActivity.class);
		assertTrue(Robolectric.buildActivity(ShiFanhuiActivity.class, noId).setup().get().isFinishing());
	}

	/**
	 * Opens the scanner from its intent and shows its camera a QR code holding text; returns the scanner once it has
	 * closed.
	 */
	static CaptureActivity scan(Intent scan, String text) throws Exception {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());

		// the camera's frame (NV21): a QR code made by zxing in the luminance plane, grey chroma
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				boolean dark = x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y);
				frame[y * size.width + x] = dark ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		waitFor(() -> capture.isFinishing());
		return capture;
	}
}
