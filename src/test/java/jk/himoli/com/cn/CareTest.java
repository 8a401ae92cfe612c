/*
 * Robolectric tests of the care features, each driving real activities and checking what they show
 * against what the server holds. A test first sets up server state, either through the helpers
 * that post HashMap parameters straight to the service endpoints (addFamily, addBp, signIn,
 * healthCard) or through ApiClient, and only then builds a screen. It then follows the intents
 * each screen starts by popping them from the activity's shadow with getNextStartedActivity,
 * builds the next activity from that intent, and repeats. The list helpers tab, row, text and find
 * read what adapters would draw, so rows can be checked without laying out the ListView.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.tortavia.app.AppService;
import net.tortavia.app.ui.GetGuanaiTaskActivity;
import net.tortavia.app.ui.Guanai;
import net.tortavia.app.ui.GuanaiTaskDetail;
import net.tortavia.app.ui.CareTarento;
import net.tortavia.app.ui.HappyBean;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.More;
import net.tortavia.app.ui.MyProfile;
import net.tortavia.app.ui.Talk;
import net.velsaro.app.api.ApiClient;

/** Care: tasks, an abnormal reading, ranking and sharing, photo moments, happiness beans. */
public class CareTest extends JobTest {

	/** A tab of MainHost, started with the intent MainHost gives its tab (MainHost's tab "tweet" is Guanai). */
	private static <T extends Activity> T tab(Class<T> cls) {
		// The host is only constructed, never set up, so none of its lifecycle runs; it serves
		// just as the Context of the Intent.
		MainHost host = Robolectric.buildActivity(MainHost.class).get();
		// setup() takes the tab through create, start, resume and visible, so its views exist when
		// this returns.
		return Robolectric.buildActivity(cls, new Intent(host, cls)).setup().get();
	}

	/** Row i of a list, drawn by its adapter. */
	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row on each call; views returned here
		// are copies, not the ListView's own children, and each call inflates again.
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Throws ClassCastException if the view under id is not a TextView, and NullPointerException
	 * if the row has no such id.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The first row of the list whose view shows text under id, or -1. */
	private static int find(ListView list, int id, String text) {
		// Checking for a null adapter lets this run inside waitFor before the list has loaded,
		// returning -1 instead of throwing.
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Each candidate row is inflated afresh; for rows titled A, B, C and text B the loop
			// stops at i = 1.
			if (text.equals(text(row(list, i), id))) {
				return i;
			}
		}
		return -1;
	}

	// The care tab lists the care tasks; one is taken and then shows its progress, also in its detail page.
	@Test
	public void careTabListsTasksAndTakingOneShowsItTaken() throws Exception {
		login("13900000001", "pw0001");
		Guanai guanai = tab(Guanai.class);
		ListView list = ((PullToRefreshListView) guanai.findViewById(R.id.guanaiListView)).getRefreshableView();
		// The row index is looked up again after the wait, because find returns -1 until the row
		// appears.
		waitFor(() -> find(list, R.id.taskTitle, "每日关爱动态") >= 0);
		int i = find(list, R.id.taskTitle, "每日关爱动态");
		// Before the task is taken, its button shows the take label.
		assertEquals("领取", text(row(list, i), R.id.tv_guanai_lingqu));

		// The click goes to a freshly drawn row, so it reaches the listener the adapter attaches
		// to that button.
		row(list, i).findViewById(R.id.tv_guanai_lingqu).performClick();
		// The row is searched for again on every poll, so the check still holds if the list
		// reloads and the task moves; "0/1" is no parts done out of one.
		waitFor(() -> "0/1".equals(text(row(list, find(list, R.id.taskTitle, "每日关爱动态")), R.id.tv_guanai_lingqu)));

		// The row's position is passed as its id as well.
		list.performItemClick(row(list, i), i, i);
		// Each getNextStartedActivity call removes the intent it returns, so the detail intent is
		// read only once.
		Intent next = shadowOf(guanai).getNextStartedActivity();
		assertEquals(GuanaiTaskDetail.class.getName(), next.getComponent().getClassName());
		GuanaiTaskDetail detail = Robolectric.buildActivity(GuanaiTaskDetail.class, next).setup().get();
		waitFor(() -> "0/1".equals(text(detail.getWindow().getDecorView(), R.id.tv_guanai_lingqu)));
		assertEquals("每日关爱动态", text(detail.getWindow().getDecorView(), R.id.taskTitle));
		ListView parts = (ListView) detail.findViewById(R.id.lv_guanai_task);
		// The detail page of this task lists exactly one part, not yet done.
		assertEquals(1, parts.getAdapter().getCount());
		assertEquals("发表一条关爱动态", text(row(parts, 0), R.id.tv_childTaskTitle));
		assertEquals("查看", text(row(parts, 0), R.id.tv_childTaskStatus));
		assertTrue(detail.findViewById(R.id.lv_guanai_task).isEnabled());
	}

	/** Adds the account mobile/pwd to the login user's family as AddFamilyMember does. */
	private void addFamily(String mobile, String pwd, String guanxi) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "friendSterUserFamilyAdd");
		params.put("userid", app.getLoginUid());
		params.put("username", mobile);
		params.put("password", pwd);
		params.put("guanxi", guanxi);
		// The request is built exactly as the screen sends it, and the test fails here if the
		// server refuses the member.
		assertTrue(app.getResult("http://service.example/action/json_201411/friendster.jsp", params, null).OK());
	}

	/** A blood-pressure reading of member, stored as the blood-pressure screens store it. */
	private void addBp(int member, int sbp, int dbp) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "addbpdata");
		params.put("userid", app.getLoginUid());
		params.put("foruserid", member);
		params.put("bp_sbp", sbp);
		params.put("bp_dbp", dbp);
		// Pulse is fixed at 80; only the two pressures vary between calls.
		params.put("bp_pulse", 80);
		assertTrue(app.getResult("http://service.example/action/json_201411/bloodpressure.jsp", params, null).OK());
	}

	/** The member's latest health card in the home feed (getFamilyIndex), which IndexActivity hands to GetGuanaiTaskActivity. */
	private JSONObject healthCard(int member) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getFamilyIndex");
		params.put("userid", app.getLoginUid());
		JSONArray mems = app.getJSONObject("index", "http://service.example/action/json_201411/apppush.jsp", true, params)
				.getJSONArray("memArray");
		// A linear scan of memArray by mem_userid; the first matching member's health JSON is
		// returned.
		for (int i = 0; i < mems.length(); i++) {
			if (mems.getJSONObject(i).getInt("mem_userid") == member) {
				return mems.getJSONObject(i).getJSONObject("mem_healthjson");
			}
		}
		// Fails the test with a message rather than a later NullPointerException when the member
		// is absent.
		throw new AssertionError("member not in the family");
	}

	// A member's high blood pressure leads from "我要关爱" to its care task; measuring the member again does a part of it.
	@Test
	public void abnormalReadingLeadsToItsCareTask() throws Exception {
		// Mum's account must exist before the logged-in user can add her by mobile and password.
		int mum = Integer.parseInt(register("13900000022", "pw0022"));
		login("13900000021", "pw0021");
		addFamily("13900000022", "pw0022", "妈妈");
		addBp(mum, 165, 100);
		JSONObject card = healthCard(mum);
		// For this 165/100 reading the card carries data_xueya_status 0; the screen below is
		// checked to show the raised label for the same card.
		assertEquals(0, card.getInt("data_xueya_status"));

		// The card goes over as its JSON text, with the member's name and the reading type beside
		// it.
		Intent intent = new Intent(app, GetGuanaiTaskActivity.class);
		intent.putExtra("extra_name", "妈妈");
		intent.putExtra("extra_type", "血压");
		intent.putExtra("extra_health", card.toString());
		GetGuanaiTaskActivity care = Robolectric.buildActivity(GetGuanaiTaskActivity.class, intent).setup().get();
		View screen = care.getWindow().getDecorView();
		assertEquals("妈妈的血压", text(screen, R.id.tv_name));
		assertEquals("165/100", text(screen, R.id.tv_xueya_value1));
		assertEquals("偏高", text(screen, R.id.tv_xueya_status));
		// The task part of the screen is waited for, since it is looked up only after the reading
		// is shown.
		waitFor(() -> screen.findViewById(R.id.tv_task_title) != null);
		assertEquals("关心家人血压", text(screen, R.id.tv_task_title));
		assertEquals("去关爱", text(screen, R.id.tv_task_get));

		screen.findViewById(R.id.tv_task_get).performClick();
		Intent next = shadowOf(care).getNextStartedActivity();
		// The button opens the detail page of the task with id "1".
		assertEquals("1", next.getStringExtra("taskId"));
		// The controller is kept, not just the activity, so the test can pause and resume the page
		// later.
		ActivityController<GuanaiTaskDetail> detail = Robolectric.buildActivity(GuanaiTaskDetail.class, next).setup();
		View page = detail.get().getWindow().getDecorView();
		waitFor(() -> "领取".equals(text(page, R.id.tv_guanai_lingqu)) && "关心家人血压".equals(text(page, R.id.taskTitle)));
		page.findViewById(R.id.tv_guanai_lingqu).performClick();
		// After taking, the button counts parts as done over total: none of two.
		waitFor(() -> "0/2".equals(text(page, R.id.tv_guanai_lingqu)));

		// the user measures mum again and comes back to the page, which reloads on resume
		addBp(mum, 135, 85);
		// Pausing and resuming runs the page's resume step again.
		detail.pause().resume();
		waitFor(() -> "1/2".equals(text(page, R.id.tv_guanai_lingqu)));
		ListView parts = (ListView) page.findViewById(R.id.lv_guanai_task);
		// The first part is done by the second reading; the second part still only offers viewing.
		assertEquals("已完成", text(row(parts, 0), R.id.tv_childTaskStatus));
		assertEquals("查看", text(row(parts, 1), R.id.tv_childTaskStatus));
	}

	/** Care points for user: a sign-in (setQiandaoAdd, as CarePiety sends it). */
	private void signIn(int user) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "setQiandaoAdd");
		params.put("userid", user);
		// This endpoint is read with postJSONObject and its boolean "type" field instead of
		// getResult().OK().
		assertTrue(app.postJSONObject("http://service.example/action/json_201411/guanai.jsp", params, null).getBoolean("type"));
	}

	// The ranking lists the user's friends by care points; the share panel shows the user's figures,
	// and with neither WeChat nor QQ on the phone sharing starts nothing (QQ says so).
	@Test
	public void rankingOrdersFriendsByPointsAndSharingNeedsTheApps() throws Exception {
		int b = Integer.parseInt(register("13900000032", "pw0032"));
		int c = Integer.parseInt(register("13900000033", "pw0033"));
		// User a follows b and c, so the friends ranking holds three people: a, b and c.
		int a = login("13900000031", "pw0031").getUid();
		assertTrue(ApiClient.addAtten(app, a, b).OK());
		assertTrue(ApiClient.addAtten(app, a, c).OK());
		signIn(b);
		signIn(c);
		// Only c takes task "2" and posts a moment, which puts c ahead of the others, who only
		// sign in.
		assertTrue(ApiClient.tasklingqu(app, c, "2").OK());
		postMoment(c, 419, "今天陪爸爸散步");
		signIn(a);

		Guanai guanai = tab(Guanai.class);
		guanai.findViewById(R.id.radio_tab2).performClick();
		// Clicking the second radio button makes tab2 visible.
		assertEquals(View.VISIBLE, guanai.findViewById(R.id.tab2).getVisibility());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guanai.findViewById(R.id.private_pager);
		// The first pager page's view exists only once its fragment has been created.
		waitFor(() -> ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView() != null);
		View friends = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		ListView rank = ((PullToRefreshListView) friends.findViewById(R.id.refreshListView)).getRefreshableView();
		waitFor(() -> rank.getAdapter().getCount() == 3);
		// Columns are name, points and rank; c has 10 and ranks 1, while b and a both have 5 and
		// share rank 2.
		String[][] expected = { { "13900000033", "10", "1" }, { "13900000032", "5", "2" }, { "13900000031", "5", "2" } };
		for (int i = 0; i < 3; i++) {
			View r = row(rank, i);
			assertEquals(expected[i][0], text(r, R.id.rank_list_tvName));
			assertEquals(expected[i][1], text(r, R.id.rank_list_guanai));
			assertEquals(expected[i][2], text(r, R.id.rank_list_mingci));
		}

		guanai.findViewById(R.id.radio_tab3).performClick();
		View share = guanai.findViewById(R.id.tab3);
		// The share tab fills its figures later, so the text is waited for; the logged-in user has
		// 5 points and one day.
		waitFor(() -> share.findViewById(R.id.tvGaValue) != null && "5".equals(text(share, R.id.tvGaValue)));
		assertEquals("5", text(share, R.id.tvGaValue2));
		assertEquals("1", text(share, R.id.tvDays));
		share.findViewById(R.id.ivWeixin).performClick();
		// A null intent means the button started no activity.
		assertEquals(null, shadowOf(guanai).getNextStartedActivity());
		share.findViewById(R.id.ivQQ).performClick();
		waitFor(() -> "安装了QQ才能使用QQ分享哦".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(guanai).getNextStartedActivity());
	}

	/** A photo in the phone's storage, as the gallery would hand it over. */
	static File photo(String name) throws Exception {
		// The file sits in external storage, where the gallery result points.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// try-with-resources closes the stream before the file is handed on, so the JPEG is
		// complete on disk.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	// A photo picked from the gallery on the care tab goes to Talk; AppService uploads it in the background
	// under an upload notification that opens MainHost, and the server keeps the moment with its picture.
	@Test
	public void photoMomentFromTalkIsUploadedByAppService() throws Exception {
		login("13900000041", "pw0041");
		Guanai guanai = tab(Guanai.class);
		guanai.findViewById(R.id.talk_ib_camera).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the camera dialog opens a chooser for a picture, started for a result.
		shadowOf(choose).clickOnItem(1);
		Intent chooser = shadowOf(guanai).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File file = photo("walk.jpg");
		// The chosen file's URI reaches the tab's onActivityResult as the gallery would deliver
		// it.
		shadowOf(guanai).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent toTalk = shadowOf(guanai).getNextStartedActivity();
		assertEquals(Talk.class.getName(), toTalk.getComponent().getClassName());
		// Talk gets the picture as a file path in the "path" extra, not as a URI.
		assertEquals(file.getPath(), toTalk.getStringExtra("path"));

		Talk talk = Robolectric.buildActivity(Talk.class, toTalk).setup().get();
		((TextView) talk.findViewById(R.id.talk_et_moment)).setText("和爸爸去公园");
		talk.findViewById(R.id.talk_tv_post).performClick();
		Intent upload = shadowOf(talk).getNextStartedService();
		assertEquals(AppService.class.getName(), upload.getComponent().getClassName());
		// Posting hands the upload to the service and closes Talk at once.
		assertTrue(talk.isFinishing());

		// The service is created and given one start command with flags 0 and start id 1.
		Robolectric.buildService(AppService.class, upload).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The upload notification has id 0, and tapping it opens MainHost.
		Notification uploading = shadowOf(nm).getNotification(0);
		assertEquals(MainHost.class.getName(), shadowOf(uploading.contentIntent).getSavedIntent().getComponent().getClassName());
		// The upload is done once a broadcast carries this action value in its "action" extra.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("action", 0) == 131093));

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getFamilyIndex");
		params.put("userid", app.getLoginUid());
		JSONObject art = app.getJSONObject("index", "http://service.example/action/json_201411/apppush.jsp", true, params)
				.getJSONArray("artArr").getJSONObject(0);
		assertEquals("和爸爸去公园", art.getString("content"));
		assertEquals(1, art.getJSONArray("picArr").length());
		// The stored picture must be reachable at its file_path URL and not empty.
		try (InputStream in = new URL(art.getJSONArray("picArr").getJSONObject(0).getString("file_path")).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	/** The bean task row of group (a LinearLayout of HappyBean) whose title is name. */
	private static View mission(View group, String name) {
		android.view.ViewGroup g = (android.view.ViewGroup) group;
		// Only direct children of the group are searched; null means the task row has not been
		// drawn yet, which makes this usable in waitFor.
		for (int i = 0; i < g.getChildCount(); i++) {
			if (name.equals(text(g.getChildAt(i), R.id.mission_tv_title))) {
				return g.getChildAt(i);
			}
		}
		return null;
	}

	// More → HappyBean shows the user's beans; its task "关注关爱达人" leads through CareTarento to a user's
	// profile, and after following them the beans have grown and the task shows done.
	@Test
	public void happyBeansGrowWhenABeanTaskIsDone() throws Exception {
		int star = Integer.parseInt(register("13900000052", "pw0052"));
		login("13900000051", "pw0051");
		More more = tab(More.class);
		more.findViewById(R.id.more_ll_bean).performClick();
		Intent toBeans = shadowOf(more).getNextStartedActivity();
		assertEquals(HappyBean.class.getName(), toBeans.getComponent().getClassName());
		HappyBean beans = Robolectric.buildActivity(HappyBean.class, toBeans).setup().get();
		View screen = beans.getWindow().getDecorView();
		waitFor(() -> mission(screen.findViewById(R.id.happy_ll_sys), "关注关爱达人") != null);
		// A new account starts with no beans.
		assertEquals("0", text(screen, R.id.happy_tv_beans));
		View task = mission(screen.findViewById(R.id.happy_ll_sys), "关注关爱达人");
		// The task gives 5 beans and needs one follow.
		assertEquals("+5", text(task, R.id.mission_tv_beans));
		assertEquals("0/1", text(task, R.id.mission_tv_times));

		task.findViewById(R.id.mission_ll_container).performClick();
		Intent toTarento = shadowOf(beans).getNextStartedActivity();
		assertEquals(CareTarento.class.getName(), toTarento.getComponent().getClassName());
		CareTarento tarento = Robolectric.buildActivity(CareTarento.class, toTarento).setup().get();
		android.widget.GridView grid = (android.widget.GridView) ((com.lee.pullrefresh.ui.PullToRefreshGridView) tarento
				.findViewById(R.id.pull_grid_view)).getRefreshableView();
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Item ids are matched to the registered user's id; if the first tile is not theirs, the
		// second is taken.
		int pos = grid.getAdapter().getItemId(0) == star ? 0 : 1;
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, grid.getAdapter().getItemId(pos));
		Intent toProfile = shadowOf(tarento).getNextStartedActivity();
		assertEquals(MyProfile.class.getName(), toProfile.getComponent().getClassName());
		MyProfile profile = Robolectric.buildActivity(MyProfile.class, toProfile).setup().get();
		View page = profile.getWindow().getDecorView();
		waitFor(() -> "关注".equals(text(page, R.id.myprofile_edit)));
		page.findViewById(R.id.myprofile_edit).performClick();
		// Following changes the button to followed and raises that user's fan count to 1.
		waitFor(() -> "已关注".equals(text(page, R.id.myprofile_edit)) && "1".equals(text(page, R.id.myprofile_fans_count)));

		((com.lee.pullrefresh.ui.PullToRefreshScrollView) beans.findViewById(R.id.pullscrollview)).doPullRefreshing(true, 0);
		// Refreshing the bean screen picks up the reward: 0 + 5 = 5.
		waitFor(() -> "5".equals(text(screen, R.id.happy_tv_beans)));
		View done = mission(screen.findViewById(R.id.happy_ll_sys), "关注关爱达人");
		// A finished task hides its counter and shows the complete mark instead.
		assertEquals(View.GONE, done.findViewById(R.id.mission_tv_times).getVisibility());
		assertEquals(View.VISIBLE, done.findViewById(R.id.mission_iv_complete).getVisibility());
	}

	// Talk takes only a picture, and only with some words: a text file is refused and the screen closes;
	// a picture without words is not posted.
	@Test
	public void talkRefusesNonPicturesAndEmptyText() throws Exception {
		login("13900000061", "pw0061");
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		// A file that is not a picture, passed to Talk as if the gallery had picked it.
		java.nio.file.Files.writeString(notes.toPath(), "hello");
		Talk refused = Robolectric.buildActivity(Talk.class, new Intent(app, Talk.class).putExtra("path", notes.getPath())).setup().get();
		assertEquals(app.getString(R.string.choose_image), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The refused screen closes itself at once.
		assertTrue(refused.isFinishing());

		Talk talk = Robolectric.buildActivity(Talk.class, new Intent(app, Talk.class).putExtra("path", photo("tree.jpg").getPath())).setup().get();
		talk.findViewById(R.id.talk_tv_post).performClick();
		// With a picture but no words, posting only shows a toast.
		assertEquals("写点什么吧...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(talk).getNextStartedService());
		// The screen stays open so the user can add words.
		assertTrue(!talk.isFinishing());
	}

	// The nearby ranking holds the users of the user's own city only (the profile's province and city).
	@Test
	public void nearbyRankingKeepsToTheUsersCity() throws Exception {
		int far = Integer.parseInt(register("13900000072", "pw0072"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "memberinfoedits");
		params.put("userid", far);
		// Only the far account's profile gets mem_city 5; 13900000073 keeps what registration gave
		// it.
		params.put("mem_city", 5);
		assertTrue(app.getResult("http://service.example/action/json_201411/login.jsp", params, null).OK());
		register("13900000073", "pw0073");
		login("13900000071", "pw0071");

		Guanai guanai = tab(Guanai.class);
		guanai.findViewById(R.id.radio_tab2).performClick();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guanai.findViewById(R.id.private_pager);
		android.support.v4.app.FragmentPagerAdapter pages = (android.support.v4.app.FragmentPagerAdapter) pager.getAdapter();
		// The second pager page is the nearby ranking.
		assertEquals("附近排行", pages.getPageTitle(1));
		waitFor(() -> pages.getItem(1).getView() != null);
		ListView rank = ((PullToRefreshListView) pages.getItem(1).getView().findViewById(R.id.refreshListView)).getRefreshableView();
		// The nearby list settles at two rows, and the far account is not among them.
		waitFor(() -> rank.getAdapter().getCount() == 2);
		assertEquals(-1, find(rank, R.id.rank_list_tvName, "13900000072"));
		assertTrue(find(rank, R.id.rank_list_tvName, "13900000073") >= 0);
	}
}
