/*
 * Drives the inbox and the push receiver end to end against the replacement backend. Each test
 * registers users through JobTest, creates invites or family-add notices with the API calls the
 * screens use, then builds MainActivity, IndexActivity or SystemMessage with Robolectric and
 * checks rows, the red dot, notifications and what the server holds. Server state is read back
 * through serverMessages and familyOf, which post to the same endpoints the app uses. Rows exist
 * only after layout has measured the screen, and background results arrive only while waitFor or
 * pullDelay runs the main looper.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.SysmsgDetailsActivity;
import net.tortavia.app.ui.SystemMessage;
import net.tortavia.app.ui.UserLogin;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.User;

/** The message inbox and the push receiver, from MainActivity after a login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTest extends JobTest {
	/**
	 * Shared by the family-add request in the first test and by familyOf.
	 */
	private static final String FRIENDSTER = "http://app.example/action/json_201411/friendster.jsp";

	// Invites and notices the backend holds show in 我的消息; reading one clears IndexActivity's red dot, deleting
	// removes it on the server, accepting an invite joins that circle and declining doesn't
	@Test
	public void inboxReadsAnswersAndDeletesMessages() throws Exception {
		// register returns the user id as a string; it is parsed because inviteFriend and the
		// server lookups take ints.
		int mother = Integer.parseInt(register("13800000021", "secret21"));
		int uncle = Integer.parseInt(register("13800000022", "secret22"));
		int sister = Integer.parseInt(register("13800000023", "secret23"));
		User me = login("13800000024", "secret24");
		// Each invite becomes one inbox message that waits for an answer; the sister's family add
		// below becomes a notice with no answer.
		assertTrue(ApiClient.inviteFriend(app, mother, me.getUid(), 0).OK());
		assertTrue(ApiClient.inviteFriend(app, uncle, me.getUid(), 0).OK());
		// the sister adds me to her family with my account and password (as AddFamilyMember does): a notice, no answer needed
		HashMap<String, Object> add = new HashMap<String, Object>();
		add.put("action", "friendSterUserFamilyAdd");
		add.put("userid", sister);
		add.put("username", "13800000024");
		add.put("password", "secret24");
		add.put("guanxi", "妹妹");
		assertTrue(app.getResult(FRIENDSTER, add, null).OK());

		// setup runs create, start, postCreate and resume; tab is still needed because the tab
		// activity is never started by Robolectric's TabHost.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexActivity index = tab(main, IndexActivity.class);
		View redDot = index.findViewById(R.id.tvMsgCount);
		// The unread count comes from a background request, so the dot only turns visible after
		// the looper has run its result.
		waitFor(() -> redDot.getVisibility() == View.VISIBLE);

		// 侧边菜单 → 我的消息
		index.findViewById(R.id.openMenu).performClick();
		((ListView) main.findViewById(R.id.listView)).performItemClick(null, 4, 0);
		// The started intent is only recorded, so the test builds SystemMessage itself from it to
		// keep the extras the menu passed.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SystemMessage.class.getName(), open.getComponent().getClassName());
		ActivityController<SystemMessage> inboxScreen = Robolectric.buildActivity(SystemMessage.class, open).setup();
		SystemMessage inbox = inboxScreen.get();
		ListView list = findList(inbox);
		// Three rows, newest first: the sister's notice, then the uncle's invite, then the
		// mother's, matching the server order serverMessages returns.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Without a measure and layout pass the ListView has no child views, and getChildAt would
		// return null.
		layout(inbox);
		assertEquals("13800000023 已将您添加为家人", text(list.getChildAt(0), R.id.message_tv_content));
		assertEquals("13800000022 邀请您成为家人", text(list.getChildAt(1), R.id.message_tv_content));
		assertEquals("13800000021 邀请您成为家人", text(list.getChildAt(2), R.id.message_tv_content));
		// The messages were created during this test, so the time column shows today's date in
		// yyyy-MM-dd form.
		assertEquals(java.time.LocalDate.now().toString(), text(list.getChildAt(0), R.id.message_tv_time));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.message_tv_mark).getVisibility());

		// opening the notice marks it read and shows it
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent details = shadowOf(inbox).getNextStartedActivity();
		assertEquals(SysmsgDetailsActivity.class.getName(), details.getComponent().getClassName());
		SysmsgDetailsActivity detail = Robolectric.buildActivity(SysmsgDetailsActivity.class, details).setup().get();
		assertEquals("家人添加", text(detail.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals("13800000023 已将您添加为家人", text(detail.getWindow().getDecorView(), R.id.editText1));
		// On the server is_look becomes 1 once a message is opened; below, 2 marks an accepted
		// invite and 3 a declined one.
		waitFor(() -> serverMessages(me.getUid()).optJSONObject(0).optInt("is_look") == 1);
		// Laying out again rebinds the visible rows, so the mark view reflects the read state.
		layout(inbox);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.message_tv_mark).getVisibility());

		// decline the uncle's invite, accept the mother's
		list.getChildAt(1).findViewById(R.id.message_btn_reject).performClick();
		// Row 1 is the uncle's invite and row 2 the mother's, as checked above.
		list.getChildAt(2).findViewById(R.id.message_btn_accept).performClick();
		waitFor(() -> serverMessages(me.getUid()).optJSONObject(1).optInt("is_look") == 3
				&& serverMessages(me.getUid()).optJSONObject(2).optInt("is_look") == 2);
		layout(inbox);
		assertEquals("[已拒绝]", text(list.getChildAt(1), R.id.message_tv_status));
		assertEquals("[已同意]", text(list.getChildAt(2), R.id.message_tv_status));
		// The trailing comma keeps a uid such as 5 from matching inside 50 in the family JSON
		// text.
		assertTrue(familyOf(mother).contains("\"mem_userid\":" + me.getUid() + ","));
		assertFalse(familyOf(uncle).contains("\"mem_userid\":" + me.getUid() + ","));

		// a long press deletes the notice on the server
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		// Item 0 of the long-press dialog is the delete entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits for both sides: the server holds 2 messages and the adapter shows 2 rows.
		waitFor(() -> serverMessages(me.getUid()).length() == 2 && list.getAdapter().getCount() == 2);
		Start.screenshot(inbox, new File("target/inbox.png"));

		// back on the home screen the red dot is gone
		inboxScreen.pause().stop().destroy();
		// With the inbox gone, IndexActivity's delayed refresh must run before the dot can hide.
		pullDelay();
		waitFor(() -> redDot.getVisibility() == View.GONE);
	}

	// Refusal: deleting a message the server no longer holds (deleted on another phone) shows the server's answer and keeps the row
	@Test
	public void deletingAMessageTheServerNoLongerHoldsIsRefused() throws Exception {
		int mother = Integer.parseInt(register("13800000027", "secret27"));
		User me = login("13800000028", "secret28");
		assertTrue(ApiClient.inviteFriend(app, mother, me.getUid(), 0).OK());
		// Built without an intent, as if opened directly, since only the list and long-press
		// delete matter here.
		SystemMessage inbox = Robolectric.buildActivity(SystemMessage.class).setup().get();
		ListView list = findList(inbox);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The adapter's item id is the server message id; deleting it behind the screen leaves a
		// row the server no longer holds.
		assertTrue(ApiClient.delSystemMsg(app, me.getUid(), (int) list.getAdapter().getItemId(0)).OK());

		layout(inbox);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The toast carries the server's refusal text; the row count staying 1 shows the adapter
		// dropped nothing.
		waitFor(() -> "消息不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
	}

	// Push: a message push notifies and its notification opens 我的消息; a type-999 push (login elsewhere) logs out and
	// its notification opens UserLogin
	@Test
	public void pushOpensTheInboxAndType999LogsOut() throws Exception {
		int mother = Integer.parseInt(register("13800000025", "secret25"));
		User me = login("13800000026", "secret26");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexActivity index = tab(main, IndexActivity.class);
		View redDot = index.findViewById(R.id.tvMsgCount);
		ListView feed = ((PullToRefreshListView) index.findViewById(R.id.refreshListView)).getRefreshableView();
		// Waiting for the feed adapter lets the first load finish, so the dot check below sees the
		// settled state rather than a pending one.
		waitFor(() -> feed.getAdapter() != null);
		assertEquals(View.GONE, redDot.getVisibility());

		// the server stores the invite and pushes it
		assertTrue(ApiClient.inviteFriend(app, mother, me.getUid(), 0).OK());
		// Extras type 103 marks a message push; the invite was stored first so the refresh it
		// triggers finds one unread message.
		app.sendBroadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":103}"));
		pullDelay();
		waitFor(() -> redDot.getVisibility() == View.VISIBLE);
		// Notification id 1 is used for the message push; the type-999 push below reuses id 1 and
		// replaces it.
		Notification notice = shadowOf(notifications()).getNotification(1);
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(SystemMessage.class.getName(), open.getComponent().getClassName());
		SystemMessage inbox = Robolectric.buildActivity(SystemMessage.class, open).setup().get();
		ListView list = findList(inbox);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// opened from the notification, back leads to the home screen
		inbox.findViewById(R.id.bt_fanhui).performClick();
		// Opened from the notification, the back button starts MainActivity instead of just
		// finishing.
		assertEquals(MainActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());

		// logged in on another device
		app.sendBroadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":999}"));
		// A type-999 push clears the saved login on the app, then the receiver finishes
		// MainActivity and posts a relogin notification.
		waitFor(() -> !app.isLogin());
		Intent relogin = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(UserLogin.class.getName(), relogin.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Opening that notification starts UserLogin from the application context;
		// peekNextStartedActivity leaves the intent in the queue while polling.
		app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":999}"));
		waitFor(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && UserLogin.class.getName().equals(next.getComponent().getClassName());
		});
	}

	/** Lets the time pass after which IndexActivity's pull-down refresh (posted 250 ms ahead) starts. */
	private static void pullDelay() {
		// The first idle runs tasks due now; idleFor then moves the clock 300 ms, past the 250 ms
		// delay of the posted refresh.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** A JPush broadcast as the SDK sends it to the app. */
	private Intent push(String action, String extras) {
		Intent intent = new Intent(action);
		// Category and package are the app's own, as the SDK addresses its broadcasts, so the
		// app's receiver matches the intent.
		intent.addCategory(app.getPackageName());
		intent.setPackage(app.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_TITLE, "Hi.茉莉");
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "Hi.茉莉");
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, "您有一条新消息");
		intent.putExtra(JPushInterface.EXTRA_ALERT, "您有一条新消息");
		// The JSON extras carry the type the receiver switches on, such as 103 or 999.
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		return intent;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The user's messages as the server holds them, newest first. */
	private JSONArray serverMessages(int uid) {
		// Checked exceptions are wrapped in AssertionError so this can run inside waitFor's
		// BooleanSupplier, which cannot throw them.
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("action", "getxiaoxi");
			params.put("userid", uid);
			return app.postJSONObject("http://service.example/action/json_201411/userdata.jsp", params, null).getJSONArray("jsonarray");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the family array as JSON text so callers can check membership by substring.
	 */
	private String familyOf(int uid) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "indexfamily");
		params.put("userid", uid);
		return app.postJSONObject(FRIENDSTER, params, null).getJSONArray("familyArray").toString();
	}

	private static ListView findList(Activity screen) {
		// The PullToRefreshListView is the first child of layoutList; its inner ListView holds the
		// message rows.
		return ((PullToRefreshListView) ((ViewGroup) screen.findViewById(R.id.layoutList)).getChildAt(0)).getRefreshableView();
	}

	private static void layout(Activity screen) {
		View root = screen.getWindow().getDecorView();
		// A fixed 480 by 1600 pixel size, measured exactly, gives the list room to create child
		// views for the rows.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
