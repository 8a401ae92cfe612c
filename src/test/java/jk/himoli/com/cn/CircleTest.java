package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.tortavia.app.ui.FriendSterAbout;
import net.tortavia.app.ui.FriendSterMember;
import net.tortavia.app.ui.FriendSterNew;
import net.tortavia.app.ui.FriendSterjieshao;
import net.tortavia.app.ui.InviteFriend;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.SearchCircle;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.User;

/** Service groups: the user's groups, chat, search and join, name and note, members, leave. */
public class CircleTest extends JobTest {

	/** The activity from opens next, started as Android would start it. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** MainHost's family tab, its side menu's "services" entry: the user's service groups. */
	private FriendSterAbout openServices() {
		MainHost host = Robolectric.buildActivity(MainHost.class).setup().get();
		MyFamily family = tab(host, MyFamily.class);
		family.findViewById(R.id.fuwu_list).performClick();
		return next(family, FriendSterAbout.class);
	}

	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The texts shown in the list's rows under id (header rows left out). */
	private static String rows(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			View v = row.findViewById(id);
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
				sb.append(((TextView) v).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	private static void clickRow(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
	}

	/** The next activity a started for a result with this action (activities started before it are passed over). */
	private static Intent nextForResult(Activity a, String action) {
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		while (!action.equals(intent.getAction())) {
			intent = shadowOf(a).getNextStartedActivityForResult().intent;
		}
		return intent;
	}

	/** The group a row of the services list stands for (the JSON its name holds for the click). */
	private static JSONObject groupJson(ListView groups, int i) {
		try {
			return new JSONObject((String) groups.getAdapter().getView(i, null, groups).findViewById(R.id.search_circle_txt_name).getTag());
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Types text into the open dialog's input and confirms it. */
	private static void answerDialog(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The MediaRecorder the chat's SoundMeter records with (the microphone the test plays). */
	private static MediaRecorder recorder(FriendSterNew chat) throws Exception {
		Field meter = FriendSterNew.class.getDeclaredField("mSensor");
		meter.setAccessible(true);
		Object soundMeter = meter.get(chat);
		Field rec = soundMeter.getClass().getDeclaredField("mRecorder");
		rec.setAccessible(true);
		return (MediaRecorder) rec.get(soundMeter);
	}

	private static File picture() throws Exception {
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "chat.jpg");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF2E7D32);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Logs out and logs in again as an account that exists, as UserLogin does. */
	private void relogin(String mobile, String pwd) throws Exception {
		app.Logout();
		User user = ApiClient.login(app, mobile, pwd, "imei", null);
		assertTrue(user.getValidate().OK());
		user.setAccount(mobile);
		user.setPwd(pwd);
		app.saveLoginInfo(user);
	}

	private JSONObject notices(String userid) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("action", "getxiaoxi");
		p.put("userid", userid);
		p.put("pages", 1);
		return app.getJSONObject("", "http://app.example/action/json_201411/userdata.jsp", true, p);
	}

	private JSONObject members(int fsId) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("action", "getstermember");
		p.put("fs_id", fsId);
		p.put("pages", 1);
		return app.getJSONObject("", "http://app.example/action/json_201411/jigou.jsp", true, p);
	}

	// A user finds a service group by name and joins it; chats with text and a picture, which the group's
	// admin sees; the admin renames the group and changes its note and sees the member; the user leaves.
	@Test
	public void serviceGroupSearchJoinChatEditMembersAndLeave() throws Exception {
		register("13900000501", "admin501"); // the account that runs group 501 (data/jigou.txt)
		String friend = register("13800000342", "pw0342");
		login("13800000341", "pw0341");

		FriendSterAbout about = openServices();
		ListView groups = list(about, R.id.friend_ster_listview);
		waitFor(() -> groups.getAdapter() != null);
		assertEquals("", rows(groups, R.id.search_circle_txt_name));

		// search by name and join
		about.findViewById(R.id.search_jigou).performClick();
		SearchCircle search = next(about, SearchCircle.class);
		ListView found = list(search, R.id.search_circle_list);
		waitFor(() -> rows(found, R.id.search_circle_txt_name).split("\n").length == 3);
		((EditText) search.findViewById(R.id.search_edt)).setText("养老");
		search.findViewById(R.id.search_btn_search).performClick();
		waitFor(() -> rows(found, R.id.search_circle_txt_name).equals("关爱养老服务站\n"));
		((EditText) search.findViewById(R.id.search_edt)).setText("社区健康");
		search.findViewById(R.id.search_btn_search).performClick();
		waitFor(() -> rows(found, R.id.search_circle_txt_name).equals("社区健康服务中心\n"));
		clickRow(found, 1);
		FriendSterjieshao intro = next(search, FriendSterjieshao.class);
		assertEquals("社区健康服务中心", ((TextView) intro.findViewById(R.id.edit_ster_txt_name)).getText().toString());
		intro.findViewById(R.id.edit_ster_btn_guanzu).performClick();
		waitFor(intro::isFinishing);

		// the group is now among the user's groups (pull down to reload)
		((PullToRefreshListView) about.findViewById(R.id.friend_ster_listview)).doPullRefreshing(true, 0);
		waitFor(() -> rows(groups, R.id.search_circle_txt_name).equals("社区健康服务中心\n"));

		// chat: a text line, then a picture from the gallery
		clickRow(groups, 0);
		FriendSterNew chat = next(about, FriendSterNew.class);
		ListView lines = list(chat, R.id.tixinglist);
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("请问周六的筛查几点开始？");
		chat.findViewById(R.id.btn_sendtext).performClick();
		waitFor(() -> rows(lines, R.id.tv_chatcontent).equals("请问周六的筛查几点开始？\n"));
		chat.findViewById(R.id.btn_sendpic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		waitFor(() -> lines.getAdapter().getCount() == 2);
		// and a voice line: held record button; the test plays the microphone by writing what MediaRecorder records
		chat.findViewById(R.id.ivPopUp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View rcd = chat.findViewById(R.id.btn_rcd);
		int[] at = new int[2];
		rcd.getLocationInWindow(at);
		at[0] += rcd.getWidth() / 2;
		at[1] += rcd.getHeight() / 2;
		chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		Files.write(new File(shadowOf(recorder(chat)).getOutputPath()).toPath(), "#!AMR\n".getBytes());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		chat.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, at[0], at[1], 0));
		waitFor(() -> lines.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, lines.getAdapter().getView(2, null, lines).findViewById(R.id.iv_answer_audio).getVisibility());

		// an invited friend gets the invite message (InviteFriend, opened as FriendSterAbout's invite header opens it)
		Intent invite = new Intent(app, InviteFriend.class).putExtra("user", app.getLoginInfo()).putExtra("friendsterId", 501);
		InviteFriend inviting = Robolectric.buildActivity(InviteFriend.class, invite).setup().get();
		ListView people = list(inviting, R.id.invite_friend_list);
		((EditText) inviting.findViewById(R.id.search_edt)).setText("13800000342");
		inviting.findViewById(R.id.search_btn_search).performClick();
		waitFor(() -> people.getAdapter().getCount() == 2);
		people.getAdapter().getView(1, null, people).findViewById(R.id.invite_listitem_txt_invite).performClick();
		waitFor(inviting::isFinishing);
		assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
		JSONObject notice = notices(friend).getJSONArray("jsonarray").getJSONObject(0);
		assertEquals(103, notice.getInt("type"));
		assertEquals("501", notice.getJSONObject("extras").getString("extension2"));

		// the admin sees both lines
		relogin("13900000501", "admin501");
		FriendSterAbout adminAbout = openServices();
		ListView adminGroups = list(adminAbout, R.id.friend_ster_listview);
		waitFor(() -> rows(adminGroups, R.id.search_circle_txt_name).equals("社区健康服务中心\n"));
		clickRow(adminGroups, 0);
		FriendSterNew adminChat = next(adminAbout, FriendSterNew.class);
		ListView adminLines = list(adminChat, R.id.tixinglist);
		waitFor(() -> adminLines.getAdapter().getCount() == 3);
		assertEquals("请问周六的筛查几点开始？\n", rows(adminLines, R.id.tv_chatcontent));
		assertEquals(1, ((android.widget.LinearLayout) adminLines.getAdapter().getView(1, null, adminLines)
				.findViewById(R.id.ll_problem_image)).getChildCount());

		// the admin renames the group and changes its note
		adminChat.findViewById(R.id.bt_xiangqing).performClick();
		FriendSterjieshao adminIntro = next(adminChat, FriendSterjieshao.class);
		adminIntro.findViewById(R.id.edit_ster_item_name).performClick();
		answerDialog("社区家医服务");
		adminIntro.findViewById(R.id.edit_ster_item_content).performClick();
		answerDialog("家庭医生签约、随访与健康讲座");
		adminIntro.findViewById(R.id.edit_ster_save).performClick();
		waitFor(adminIntro::isFinishing);
		((PullToRefreshListView) adminAbout.findViewById(R.id.friend_ster_listview)).doPullRefreshing(true, 0);
		waitFor(() -> rows(adminGroups, R.id.search_circle_txt_name).equals("社区家医服务\n"));

		// the member list shows who joined
		adminChat.findViewById(R.id.bt_xiangqing).performClick();
		FriendSterjieshao again = next(adminChat, FriendSterjieshao.class);
		// and a new icon: a photo from the camera, cropped (the test plays camera and crop)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowToast.reset(); // the name and note changes said 修改成功 already
		again.findViewById(R.id.edit_ster_item_icon).performClick();
		ListView sources = ShadowAlertDialog.getLatestAlertDialog().getListView();
		sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1); // 相机
		Intent camera = nextForResult(again, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = nextForResult(again, "com.android.camera.action.CROP");
		Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFFAD1457);
		shadowOf(again).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		((PullToRefreshListView) adminAbout.findViewById(R.id.friend_ster_listview)).doPullRefreshing(true, 0);
		waitFor(() -> groupJson(adminGroups, 0).optString("fs_headpic").contains("/upload/"));
		again.findViewById(R.id.edit_ster_item_num).performClick();
		FriendSterMember memberList = next(again, FriendSterMember.class);
		ListView members = list(memberList, R.id.ster_member_list);
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
		assertEquals("13900000501\n13800000341\n", rows(members, R.id.search_user_nick));

		// the user leaves: no longer a member
		relogin("13800000341", "pw0341");
		FriendSterAbout userAbout = openServices();
		ListView userGroups = list(userAbout, R.id.friend_ster_listview);
		((PullToRefreshListView) userAbout.findViewById(R.id.friend_ster_listview)).doPullRefreshing(true, 0);
		waitFor(() -> rows(userGroups, R.id.search_circle_txt_name).equals("社区家医服务\n"));
		clickRow(userGroups, 0);
		FriendSterNew userChat = next(userAbout, FriendSterNew.class);
		userChat.findViewById(R.id.bt_xiangqing).performClick();
		FriendSterjieshao userIntro = next(userChat, FriendSterjieshao.class);
		userIntro.findViewById(R.id.edit_ster_btn_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(userIntro::isFinishing);
		assertEquals(1, members(501).getJSONArray("memArray").length());
	}

	// Rules: FriendSterNew refuses an empty message and sends nothing; a member who does not run the group sees
	// no edit controls in FriendSterjieshao, and its rows open no editor.
	@Test
	public void emptyMessageIsRefusedAndOnlyTheAdminEdits() throws Exception {
		login("13800000343", "pw0343");
		assertTrue(ApiClient.leaveSter(app, "addmember", app.getLoginUid(), 502).OK()); // joined, as FriendSterjieshao joins
		FriendSterAbout about = openServices();
		ListView groups = list(about, R.id.friend_ster_listview);
		waitFor(() -> rows(groups, R.id.search_circle_txt_name).equals("关爱养老服务站\n"));
		clickRow(groups, 0);
		FriendSterNew chat = next(about, FriendSterNew.class);
		chat.findViewById(R.id.btn_sendtext).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertTrue(chat.findViewById(R.id.btn_sendtext).isClickable());

		chat.findViewById(R.id.bt_xiangqing).performClick();
		FriendSterjieshao intro = next(chat, FriendSterjieshao.class);
		// a join the server refuses (a member already) leaves the join button as it was
		intro.findViewById(R.id.edit_ster_btn_guanzu).performClick();
		waitFor(() -> "您已是圈子成员".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加入圈子", ((TextView) intro.findViewById(R.id.edit_ster_btn_guanzu)).getText().toString());
		assertEquals(View.GONE, intro.findViewById(R.id.edit_ster_save).getVisibility());
		assertEquals(View.INVISIBLE, intro.findViewById(R.id.edit_ster_item_name_arrow).getVisibility());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		intro.findViewById(R.id.edit_ster_item_name).performClick();
		intro.findViewById(R.id.edit_ster_item_content).performClick();
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
