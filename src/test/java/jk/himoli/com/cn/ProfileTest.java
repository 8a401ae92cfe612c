/*
 * Robolectric tests that drive the profile, settings, about/update, feedback and invite screens
 * through their views, then check the outcome in toasts, dialogs, started intents, notifications
 * and the server's own data. Server data is read through serverProfile, ApiClient.login and
 * Backend.verifyCode. The helpers chain screens: a click makes the shadow record a started intent,
 * and next checks its target and builds that activity from the same intent, so its extras reach
 * the new screen. Login, waitFor, tab and the app context come from JobTest. Each test logs in
 * with a different mobile number. ShadowToast and ShadowAlertDialog expose only the latest toast
 * or dialog, so each check must come before the next one appears.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import net.tortavia.app.service.UpdateAppService;
import net.tortavia.app.ui.About;
import net.tortavia.app.ui.BindingAccount;
import net.tortavia.app.ui.EditMyProfile;
import net.tortavia.app.ui.FeedBack;
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.More;
import net.tortavia.app.ui.Settings;
import net.tortavia.app.ui.SettingsMsg;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.User;

/** Profile, settings, about and the update check, feedback, invite friends. */
public class ProfileTest extends JobTest {

	/** Builds and shows the activity that from started last. */
	private static Activity next(Activity from, Class<? extends Activity> expected) {
		// getNextStartedActivity consumes the intent, so a second call for the same click returns
		// null and fails the assertNotNull below.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() runs the lifecycle through resume and makes the activity visible; building it
		// from the intent passes on the caller's extras.
		Activity a = Robolectric.buildActivity(expected, intent).setup().get();
		waitFor(() -> true);
		return a;
	}

	/** MainActivity after a login, as UserLogin opens it. */
	private Activity mainAfterLogin(String mobile) throws Exception {
		// The fixed password "pass123" is the old password that editNameAvatarPasswordAndMobile
		// later hands to changePassword.
		login(mobile, "pass123");
		// Built without an intent, so MainActivity depends only on the login state that login left
		// behind.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks a row of MainActivity's side menu. */
	private static void menu(Activity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Passes no row view and uses the position as the id. In these tests position 2 opens
		// EditMyProfile and position 3 starts the invite share.
		list.performItemClick(null, position, position);
	}

	private static void press(AlertDialog dialog, int which) {
		// which is one of the DialogInterface.BUTTON_* constants; the dialog must already be
		// shown, or getButton has no button to return.
		dialog.getButton(which).performClick();
		waitFor(() -> true);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Changes the password in EditMyProfile's 修改密码 dialog and waits for the server's answer. */
	private static void changePassword(Activity edit, String old, String pwd) {
		edit.findViewById(R.id.edit_myprofile_item_psw).performClick();
		AlertDialog psw = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) psw.findViewById(R.id.edit_psw_old)).setText(old);
		((EditText) psw.findViewById(R.id.edit_psw_new)).setText(pwd);
		((EditText) psw.findViewById(R.id.edit_psw_confirm)).setText(pwd);
		// Both password changes in one session end with the same toast text, so earlier toasts are
		// cleared to keep the wait from matching the first change's toast.
		ShadowToast.reset();
		press(psw, DialogInterface.BUTTON_POSITIVE);
		waitForToast("密码修改成功");
	}

	/** The user's profile as the server has it (userdata.jsp, the call the app makes). */
	private JSONObject serverProfile(int uid) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "userdata");
		params.put("userid", uid);
		// The fields read from the result are mem_name, mem_headpic and mem_mobile.
		return app.getJSONObject("", "http://service.example/action/json_201411/userdata.jsp", true, params);
	}

	// Name, avatar (camera + crop), password and a bound mobile, edited from the side menu's 个人中心.
	@Test
	public void editNameAvatarPasswordAndMobile() throws Exception {
		// The avatar step writes the camera picture into the file the app names in EXTRA_OUTPUT,
		// so storage is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = mainAfterLogin("13700000001");
		int uid = app.getLoginUid();
		User saved = app.getLoginInfo();
		// Saved locally before EditMyProfile opens, so the picker check below reads 120 back from
		// the stored login info.
		saved.setWeight(120); // a weight that the registration screen takes
		app.saveLoginInfo(saved);
		menu(main, 2);
		Activity edit = next(main, EditMyProfile.class);
		assertEquals("13700000001", text(edit, R.id.edit_myprofile_txt_account));

		// the weight picker opens at the user's own weight
		edit.findViewById(R.id.edit_myprofile_item_weight).performClick();
		// The weight dialog's custom view is the NumberPicker, so its value is the weight the
		// picker starts at.
		assertEquals(120, ((NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getValue());

		// the name
		edit.findViewById(R.id.edit_myprofile_item_nick).performClick();
		AlertDialog nick = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nick).getView()).setText("王小花");
		press(nick, DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.edit_myprofile_save).performClick();
		// The screen finishes only after the save succeeds, so the wait ends once the server has
		// answered.
		waitFor(() -> edit.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Reading the name back from the server proves the save reached it, not just the local
		// copy.
		assertEquals("王小花", serverProfile(uid).getString("mem_name"));

		// the avatar: the camera writes its picture, the crop screen gives back the cropped bitmap
		menu(main, 2);
		Activity edit2 = next(main, EditMyProfile.class);
		assertEquals("王小花", text(edit2, R.id.edit_myprofile_txt_nick));
		edit2.findViewById(R.id.edit_myprofile_item_icon).performClick();
		// Item 1 of the avatar dialog is the choice that starts the camera, as the
		// ACTION_IMAGE_CAPTURE check shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> true);
		Intent camera = shadowOf(edit2).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		// Writes a real 200x200 JPEG where the camera would have written it, because the crop step
		// works on that file.
		try (FileOutputStream out = new FileOutputStream(new File(photo.getPath()))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A camera given EXTRA_OUTPUT returns no data intent, so null is passed as the result
		// data.
		shadowOf(edit2).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(edit2).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop must work on the same file that the camera filled.
		assertEquals(photo, crop.getData());
		// a crop app that hands back the picture's address but no bitmap: nothing is uploaded, the screen stays
		shadowOf(edit2).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, photo));
		waitFor(() -> true);
		assertFalse(edit2.isFinishing());
		// The headpic is still empty, which shows nothing was uploaded.
		assertEquals("", serverProfile(uid).getString("mem_headpic"));
		// A bitmap in the "data" extra is the case that uploads the avatar.
		shadowOf(edit2).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		waitForToast("头像修改成功");
		String face = serverProfile(uid).getString("mem_headpic");
		assertTrue(face, face.startsWith("http://"));
		// The local login info must hold the same address the server stored.
		assertEquals(face, app.getLoginInfo().getFace());

		// the password, twice in one session
		changePassword(edit2, "pass123", "newpass9");
		// The old password failing here proves the change reached the server.
		assertFalse(ApiClient.login(app, "13700000001", "pass123", "imei", null).getValidate().OK());
		assertTrue(ApiClient.login(app, "13700000001", "newpass9", "imei", null).getValidate().OK());
		// The second change uses the first new password as the old one, which shows the dialog
		// still works after one use.
		changePassword(edit2, "newpass9", "pass456");
		assertTrue(ApiClient.login(app, "13700000001", "pass456", "imei", null).getValidate().OK());

		// bind another mobile with an SMS code
		edit2.findViewById(R.id.edit_myprofile_item_phone).performClick();
		// The positive button of the confirm dialog is what opens BindingAccount.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Activity bind = next(edit2, BindingAccount.class);
		((EditText) bind.findViewById(R.id.et_binding_id)).setText("13700000009");
		bind.findViewById(R.id.btn_binding_getyzm).performClick();
		waitForToast("验证码发送成功");
		((EditText) bind.findViewById(R.id.et_binding_yzm)).setText(Backend.verifyCode("13700000009"));
		bind.findViewById(R.id.btn_binging_success).performClick();
		waitFor(() -> bind.isFinishing());
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13700000009", serverProfile(uid).getString("mem_mobile"));
		menu(main, 2);
		Activity edit3 = next(main, EditMyProfile.class);
		// A fresh EditMyProfile shows the newly bound number, so the bind reached the data the
		// screen loads.
		assertEquals("13700000009", text(edit3, R.id.edit_myprofile_txt_phone));
	}

	// Settings turns message alerts off and SettingsMsg keeps it; About shows the version, offers the newer one
	// and UpdateAppService downloads it (failing without a storage card); feedback is sent and an empty one refused.
	@Test
	public void settingsAlertsAboutUpdateAndFeedback() throws Exception {
		Activity main = mainAfterLogin("13700000002");
		main.findViewById(R.id.setting).performClick();
		Activity settings = next(main, Settings.class);

		settings.findViewById(R.id.tv_setting_msg).performClick();
		// Built with a controller instead of next so the instance can be destroyed below, and a
		// fresh one then reads the stored setting.
		ActivityController<SettingsMsg> msg = Robolectric.buildActivity(SettingsMsg.class, shadowOf(settings).getNextStartedActivity()).setup();
		assertEquals("关闭消息提醒功能", text(msg.get(), R.id.tvAll));
		// Uses touch, which dispatches down and up events, instead of performClick.
		touch(msg.get().findViewById(R.id.btnAll));
		assertEquals("开启消息提醒功能", text(msg.get(), R.id.tvAll));
		// Turning all alerts off disables the sound switch.
		assertFalse(msg.get().findViewById(R.id.btnSound).isEnabled());
		msg.pause().stop().destroy();
		settings.findViewById(R.id.tv_setting_msg).performClick();
		Activity msg2 = next(settings, SettingsMsg.class);
		assertEquals("开启消息提醒功能", text(msg2, R.id.tvAll));
		assertFalse(msg2.findViewById(R.id.btnSound).isEnabled());

		settings.findViewById(R.id.tv_setting_updateversion).performClick();
		Activity about = next(settings, About.class);
		assertEquals("版本 1.0", text(about, R.id.about_tv_ver));
		about.findViewById(R.id.about_tv_new).performClick();
		// The version check answers asynchronously, so the test waits for the offer dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(offer).getTitle().toString());
		press(offer, DialogInterface.BUTTON_POSITIVE);
		// The service is started through the application context, so the started service is read
		// from app's shadow.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(UpdateAppService.class.getName(), download.getComponent().getClassName());

		// without a storage card the download fails at once
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Unmounted storage makes the download fail before anything is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Flags 0 and startId 1. A second service instance is built with the same intent after
		// storage is mounted.
		Robolectric.buildService(UpdateAppService.class, download).create().startCommand(0, 1);
		// String.valueOf keeps a null content text from throwing while the wait polls; index 0
		// assumes a single active notification.
		waitFor(() -> "下载失败".equals(String.valueOf(shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText())));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(UpdateAppService.class, download).create().startCommand(0, 1);
		waitFor(() -> "下载完成，点击安装".equals(String.valueOf(shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText())));
		File apk = new File(Environment.getExternalStorageDirectory(), "Careeach/Update/CareeachApp_1.1.apk");
		assertTrue(apk.length() > 0);

		settings.findViewById(R.id.feedback).performClick();
		Activity feedback = next(settings, FeedBack.class);
		// An empty text gets only a toast: the check right after the click shows it needs no
		// server round trip, and the screen stays open.
		feedback.findViewById(R.id.feedback_publish).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加体温记录");
		feedback.findViewById(R.id.feedback_publish).performClick();
		waitFor(() -> feedback.isFinishing());
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	// Rule: only a server version above the installed one is offered; an equal or older one is not.
	@Test
	public void equalOrOlderVersionIsNotOffered() throws Exception {
		// The test's rule makes the server's version equal to installed code 2 and older than 3,
		// so both cases are checked.
		for (int installed : new int[] { 2, 3 }) {
			// Changes the package info that the PackageManager returns, so the new About reads
			// this version code.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = installed;
			Activity about = Robolectric.buildActivity(About.class).setup().get();
			// Threads present before the click are noted so that the thread the version check
			// starts can be told apart.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			about.findViewById(R.id.about_tv_new).performClick();
			// nothing shows when no version is offered: wait for the check's own thread to end, then look
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Threads named "backend-" are left alone because they are not the check's thread.
				if (!before.contains(t) && !t.getName().startsWith("backend-")) {
					// The 10 second bound keeps a stuck thread from hanging the test.
					t.join(10000);
				}
			}
			waitFor(() -> true);
			// The latest dialog is not cleared between loop passes, so a dialog in the first pass
			// would also fail the second.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	// The side menu's 邀请好友 (and More's) shares a screenshot and the download link through a chooser and copies the link.
	@Test
	public void inviteFriendsSharesTheLink() throws Exception {
		// The invite writes its screenshot to external storage, so storage is marked mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = mainAfterLogin("13700000003");
		menu(main, 3);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://app.example/download.html", share.getStringExtra(Intent.EXTRA_TEXT));
		// The screenshot goes to a fixed file name at the storage root and must not be empty.
		File shot = new File(Environment.getExternalStorageDirectory(), "tmp_yishihu_icon.jpg");
		assertTrue(shot.length() > 0);
		assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://app.example/download.html", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("内容已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// the same from MainHost's 更多 tab
		TabActivity host = Robolectric.buildActivity(MainHost.class).setup().get();
		host.findViewById(R.id.mainhost_rb_more).performClick();
		// tab comes from JobTest and yields the More activity that the selected tab holds.
		Activity more = tab(host, More.class);
		more.findViewById(R.id.more_ll_invite).performClick();
		Intent chooser2 = shadowOf(more).getNextStartedActivity();
		Intent share2 = chooser2.getParcelableExtra(Intent.EXTRA_INTENT);
		// More shares a different link from the side menu's, while the screenshot file is the
		// same.
		assertEquals("http://app.example/down_moli.html", share2.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(shot), share2.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("http://app.example/down_moli.html", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** A tap on a switch, as the finger gives it. */
	private static void touch(View v) {
		// Both events share one timestamp and the point (1,1) with meta state 0, which makes a
		// quick tap inside the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
