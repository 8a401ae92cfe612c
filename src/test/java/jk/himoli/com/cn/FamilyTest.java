package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ui.AddFamilyMember;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.InviteFriend;
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.MyFamily_Msg;
import net.tortavia.app.ui.ModifyMyFamilyInfoActivity;
import net.tortavia.app.ui.MyFamilyActivity;
import net.tortavia.app.ui.MyFamilyHealthActivity;
import net.tortavia.app.ui.PhoneCareService;
import net.tortavia.app.ui.ReportListActivity;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.FragmentBloodPressure;
import net.velsaro.app.widget.FragmentCare;
import net.velsaro.app.widget.FragmentShuifen;
import net.velsaro.app.widget.FragmentSleep;
import net.velsaro.app.widget.FragmentSports;
import net.velsaro.app.widget.FragmentTiwen;
import net.velsaro.app.widget.FragmentXuetang;

/** Family members, a member's dashboard and the MainHost family cards. */
public class FamilyTest extends JobTest {

	// From the side menu, add one member by account and one found by search (who accepts), edit the first,
	// delete the second; the list shows what the server stores
	@Test
	public void addTwoMembersEditOneDeleteTheOther() throws Exception {
		int found = Integer.parseInt(register("13800000022", "pw22"));
		register("13800000023", "pw23");
		login("13800000021", "pw21");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		ActivityController<MyFamilyActivity> familyCtl = Robolectric.buildActivity(MyFamilyActivity.class, next(main, MyFamilyActivity.class)).setup();
		MyFamilyActivity family = familyCtl.get();
		ListView list = (ListView) family.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());

		// a member with an account: its account, password and the relation
		family.findViewById(R.id.iv_domore).performClick();
		AddFamilyMember add = Robolectric.buildActivity(AddFamilyMember.class, next(family, AddFamilyMember.class)).setup().get();
		((EditText) add.findViewById(R.id.add_member_et_account)).setText("13800000023");
		((EditText) add.findViewById(R.id.add_member_et_psw)).setText("pw23");
		((EditText) add.findViewById(R.id.add_member_et_relation)).setText("妈妈");
		add.findViewById(R.id.tv_submit).performClick();
		waitFor(add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		// a member found by search: the add screen's skip leads to the invitation list
		family.findViewById(R.id.iv_domore).performClick();
		AddFamilyMember add2 = Robolectric.buildActivity(AddFamilyMember.class, next(family, AddFamilyMember.class)).setup().get();
		add2.findViewById(R.id.tv_skip).performClick();
		InviteFriend invite = Robolectric.buildActivity(InviteFriend.class, next(add2, InviteFriend.class)).setup().get();
		ListView users = ((PullToRefreshListView) invite.findViewById(R.id.invite_friend_list)).getRefreshableView();
		View head = users.getAdapter().getView(0, null, users);
		((EditText) head.findViewById(R.id.search_edt)).setText("13800000022");
		head.findViewById(R.id.search_btn_search).performClick();
		waitFor(() -> users.getAdapter().getCount() == 2);
		View row = users.getAdapter().getView(1, null, users);
		row.findViewById(R.id.invite_listitem_txt_invite).performClick();
		waitFor(invite::isFinishing);
		assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
		// the invitee accepts in their messages (the call SystemMessage makes)
		JSONObject notice = notices(found).getJSONArray("jsonarray").getJSONObject(0);
		assertTrue(ApiClient.agreeJoinSter(app, found, notice.getInt("id"), notice.getJSONObject("extras").getInt("extension2")).OK());

		familyCtl.pause().resume();
		waitFor(() -> rows(list).size() == 2);
		assertEquals(List.of("妈妈 13800000023", " 13800000022"), rows(list));

		// edit the first: a new relation
		list.performItemClick(null, 0, 0);
		ModifyMyFamilyInfoActivity edit = Robolectric.buildActivity(ModifyMyFamilyInfoActivity.class, next(family, ModifyMyFamilyInfoActivity.class)).setup().get();
		assertEquals("13800000023", text(edit, R.id.tv_account));
		edit.findViewById(R.id.ll_relation).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("外婆");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "外婆".equals(text(edit, R.id.tv_relation)));
		edit.findViewById(R.id.tv_save_family).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		edit.finish();

		// delete the second
		familyCtl.pause().resume();
		waitFor(() -> rows(list).get(0).startsWith("外婆"));
		list.performItemClick(null, 1, 1);
		ModifyMyFamilyInfoActivity del = Robolectric.buildActivity(ModifyMyFamilyInfoActivity.class, next(family, ModifyMyFamilyInfoActivity.class)).setup().get();
		assertEquals("13800000022", text(del, R.id.tv_account));
		del.findViewById(R.id.btn_del_family).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(del::isFinishing);
		assertEquals("已解除家人关系", ShadowToast.getTextOfLatestToast());

		familyCtl.pause().resume();
		waitFor(() -> rows(list).size() == 1);
		assertEquals(List.of("外婆 13800000023"), rows(list));
		assertEquals(2, family().getJSONArray("familyArray").length()); // the user and the one member
	}

	// The invitation list the add screen's skip opens shows the users one follows at once, without a pull-up
	@Test
	public void inviteListShowsFollowedUsersAtOnce() throws Exception {
		int friend = Integer.parseInt(register("13800000029", "pw29"));
		User me = login("13800000028", "pw28");
		assertTrue(ApiClient.addAtten(app, me.getUid(), friend).OK());
		AddFamilyMember add = Robolectric.buildActivity(AddFamilyMember.class).setup().get();
		add.findViewById(R.id.tv_skip).performClick();
		InviteFriend invite = Robolectric.buildActivity(InviteFriend.class, next(add, InviteFriend.class)).setup().get();
		ListView users = ((PullToRefreshListView) invite.findViewById(R.id.invite_friend_list)).getRefreshableView();
		waitFor(() -> users.getAdapter().getCount() == 2); // the search head and the followed user
	}

	// Error path: without a network the member list says it failed and offers a refresh, which loads it later
	@Test
	public void memberListFailsWithoutNetworkAndRefreshesLater() throws Exception {
		register("13800000027", "pw27");
		login("13800000026", "pw26");
		assertTrue(addMember("13800000027", "pw27", "哥哥").OK());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MyFamilyActivity family = Robolectric.buildActivity(MyFamilyActivity.class).setup().get();
		waitFor(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, family.findViewById(R.id.refresh).getVisibility());
		assertEquals(View.GONE, family.findViewById(R.id.listView).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		family.findViewById(R.id.refresh).performClick();
		ListView list = (ListView) family.findViewById(R.id.listView);
		waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list).equals(List.of("哥哥 13800000027")));
		assertEquals(View.GONE, family.findViewById(R.id.refresh).getVisibility());
	}

	// A tap on a member in the family tab opens their dashboard with their latest readings and the weather of
	// their city, with its icon; its health report list opens the member's report page
	@Test
	public void memberDashboardShowsLatestReadingsWeatherAndReports() throws Exception {
		int mother = Integer.parseInt(register("13800000032", "pw32"));
		login("13800000031", "pw31");
		assertTrue(addMember("13800000032", "pw32", "妈妈").OK());
		assertTrue(editMember(mother, "妈妈", 10121, 1, 1).optBoolean("type"));
		assertTrue(addBp(mother, 135, 85, 72).OK());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexActivity index = tab(main, IndexActivity.class);
		ListView feed = ((PullToRefreshListView) index.findViewById(R.id.refreshListView)).getRefreshableView();
		waitFor(() -> feed.getAdapter() != null);
		View header = feed.getAdapter().getView(0, null, feed);
		LinearLayout heads = (LinearLayout) header.findViewById(R.id.ll_family_headpic);
		waitFor(() -> heads.getChildCount() == 3);
		heads.getChildAt(1).performClick();
		View card = header.findViewById(R.id.ll_xueya);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("135/85", text(card, R.id.tv_xueya_value1));
		card.performClick();

		MyFamilyHealthActivity health = Robolectric.buildActivity(MyFamilyHealthActivity.class, next(index, MyFamilyHealthActivity.class)).setup().get();
		assertEquals("妈妈", text(health, R.id.tv_head_name));
		ListView stewards = (ListView) health.findViewById(R.id.lv_steward);
		waitFor(() -> "135 / 85 mmHg".equals(text(stewards.getAdapter().getView(0, null, stewards), R.id.tv_family_health)));
		assertEquals("1", text(stewards.getAdapter().getView(0, null, stewards), R.id.tv_steward_num));
		// the last row, 最新监测时间, shows the time now
		assertTrue(text(stewards.getAdapter().getView(4, null, stewards), R.id.tv_family_time).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		waitFor(() -> "杭州".equals(text(health, R.id.family_tv_city)));
		assertEquals("22℃~29℃", text(health, R.id.family_tv_temperature));
		assertEquals("小雨", text(health, R.id.family_tv_weather));
		assertEquals("东北风，风力3级", text(health, R.id.family_tv_wind));
		ImageView icon = (ImageView) health.findViewById(R.id.family_iv_weather);
		assertEquals(R.drawable.d7, shadowOf(icon.getDrawable()).getCreatedFromResId()); // 小雨, d7.gif

		health.findViewById(R.id.jiankangbaogao).performClick();
		ReportListActivity reports = Robolectric.buildActivity(ReportListActivity.class, next(health, ReportListActivity.class)).setup().get();
		ListView list = ((PullToRefreshListView) reports.findViewById(R.id.refreshListView)).getRefreshableView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15)); // the list pulls itself to refresh after 15 ms
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("血压报告（1次测量）", text(list.getAdapter().getView(0, null, list), R.id.textView1));
		list.performItemClick(null, 0, 0);
		Intent page = next(reports, PhoneCareService.class);
		assertTrue(get(page.getStringExtra("http")).contains("<td>135/85</td><td>72</td><td>正常</td>"));
	}

	// With a saved login the start opens MainHost on MyFamily; a member chosen in its menu gets her cards, whose
	// sleep card shows her last night; her MyFamily_Msg has no 关爱提醒; the cards switched off in it stay off, also
	// after a new start, and with all of them off she has none
	@Test
	public void mainHostFamilyCardsShowTheMembersReadingsAndKeepTheChoiceOfCards() throws Exception {
		int mother = Integer.parseInt(register("13800000042", "pw42"));
		login("13800000041", "pw41");
		assertTrue(addMember("13800000042", "pw42", "妈妈").OK());
		assertTrue(addSleep(mother, "23:00", "06:30", "6.5", "良好").OK());

		MyFamily family = startOnMyFamily();
		ViewPager pager = (ViewPager) family.findViewById(R.id.family_viewpager);
		waitFor(() -> "13800000041的消息".equals(text(family, R.id.family_tv_name)));
		assertEquals(8, pager.getAdapter().getCount());
		assertTrue(card(pager, 0) instanceof FragmentCare);

		showMember(family, 1);
		waitFor(() -> pager.getAdapter().getCount() == 7 && "妈妈的运动".equals(text(family, R.id.family_tv_name)));
		assertTrue(card(pager, 0) instanceof FragmentSports);
		Fragment sleep = card(pager, 1);
		assertTrue(sleep instanceof FragmentSleep);
		waitFor(() -> sleep.getView() != null && "7.5".equals(text(sleep.getView(), R.id.family_sleep_tv_total)));
		assertEquals("6.5", text(sleep.getView(), R.id.family_sleep_tv_effective));
		assertEquals("良好", text(sleep.getView(), R.id.family_sleep_tv_status));

		// switch her sleep and weight cards off
		family.findViewById(R.id.family_iv_refresh).performClick();
		IntentForResult choose = shadowOf(family).getNextStartedActivityForResult();
		assertEquals(MyFamily_Msg.class.getName(), choose.intent.getComponent().getClassName());
		MyFamily_Msg msg = Robolectric.buildActivity(MyFamily_Msg.class, choose.intent).setup().get();
		assertFalse(msg.findViewById(R.id.guanai_set).isShown()); // 关爱提醒 is the user's own
		tap(msg.findViewById(R.id.shuimian_set));
		tap(msg.findViewById(R.id.tizhong_set));
		msg.findViewById(R.id.settingmsg_tv_title).performClick();
		assertTrue(msg.isFinishing());
		shadowOf(family).receiveResult(choose.intent, shadowOf(msg).getResultCode(), shadowOf(msg).getResultIntent());
		waitFor(() -> pager.getAdapter().getCount() == 5);
		assertEquals(List.of(FragmentSports.class, FragmentBloodPressure.class, FragmentXuetang.class, FragmentTiwen.class, FragmentShuifen.class),
				cards(pager));

		// a new start keeps the choice
		MyFamily again = startOnMyFamily();
		ViewPager pager2 = (ViewPager) again.findViewById(R.id.family_viewpager);
		showMember(again, 1);
		waitFor(() -> pager2.getAdapter().getCount() == 5 && "妈妈的运动".equals(text(again, R.id.family_tv_name)));
		assertEquals(cards(pager), cards(pager2));

		// with every card off she has none
		again.findViewById(R.id.family_iv_refresh).performClick();
		IntentForResult all = shadowOf(again).getNextStartedActivityForResult();
		MyFamily_Msg allOff = Robolectric.buildActivity(MyFamily_Msg.class, all.intent).setup().get();
		for (int id : new int[] { R.id.yundong_set, R.id.xueya_set, R.id.xuetang_set, R.id.tiwen_set, R.id.shuifen_set }) {
			tap(allOff.findViewById(id));
		}
		allOff.findViewById(R.id.settingmsg_tv_title).performClick();
		shadowOf(again).receiveResult(all.intent, shadowOf(allOff).getResultCode(), shadowOf(allOff).getResultIntent());
		waitFor(() -> pager2.getAdapter().getCount() == 0);
	}

	// Error path: a member removed with a long press in MyFamily's menu while offline stays, and the screen says why;
	// online she is removed
	@Test
	public void removingAMemberOfflineKeepsHerAndSaysWhy() throws Exception {
		register("13800000044", "pw44");
		login("13800000043", "pw43");
		assertTrue(addMember("13800000044", "pw44", "爸爸").OK());
		MyFamily family = startOnMyFamily();
		family.findViewById(R.id.family_iv_icon).performClick();
		waitFor(() -> ((LinearLayout) family.findViewById(R.id.family_ll_container)).getChildCount() > 1);
		View father = ((LinearLayout) family.findViewById(R.id.family_ll_container)).getChildAt(1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		remove(father);
		waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(cm).setActiveNetworkInfo(online);
		assertEquals(2, family().getJSONArray("familyArray").length());
		remove(father);
		waitFor(() -> "已解除家人关系".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, family().getJSONArray("familyArray").length());
	}

	/** Long-presses a member in the menu, chooses 删除家人 and confirms. */
	private static void remove(View member) {
		member.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	// Rule: the add screen refuses an empty account or relation itself; nothing is sent, the screen stays
	@Test
	public void addingAMemberWithAnEmptyNameIsRefused() throws Exception {
		register("13800000025", "pw25");
		login("13800000024", "pw24");
		AddFamilyMember add = Robolectric.buildActivity(AddFamilyMember.class).setup().get();
		((EditText) add.findViewById(R.id.add_member_et_psw)).setText("pw25");
		((EditText) add.findViewById(R.id.add_member_et_relation)).setText("爸爸");
		add.findViewById(R.id.tv_submit).performClick();
		assertEquals("请填写帐号", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.add_member_et_account)).setText("13800000025");
		((EditText) add.findViewById(R.id.add_member_et_relation)).setText(" ");
		add.findViewById(R.id.tv_submit).performClick();
		assertEquals("关系也要填哦", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(1, family().getJSONArray("familyArray").length());

		// a wrong password is refused by the server, with its message
		((EditText) add.findViewById(R.id.add_member_et_relation)).setText("爸爸");
		((EditText) add.findViewById(R.id.add_member_et_psw)).setText("wrong");
		add.findViewById(R.id.tv_submit).performClick();
		waitFor(() -> "家人账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		assertEquals(1, family().getJSONArray("familyArray").length());
	}

	// ---------------------------------------------------------------- helpers

	/** The intent that from started last, checked to open cls. */
	private static Intent next(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Each row of the member list as "name account". */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			out.add(text(row, R.id.tv_name) + " " + text(row, R.id.tv_account));
		}
		return out;
	}

	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The start with a saved login: the launcher's button opens MainHost, whose first tab is MyFamily. */
	private static MyFamily startOnMyFamily() throws Exception {
		Activity start = Start.launch();
		start.findViewById(R.id.startbutton).performClick();
		MainHost host = Robolectric.buildActivity(MainHost.class, next(start, MainHost.class)).setup().get();
		MyFamily family = tab(host, MyFamily.class);
		waitFor(() -> family.findViewById(R.id.family_ll_container) != null);
		return family;
	}

	/** Opens MyFamily's member menu and taps member i. */
	private static void showMember(MyFamily family, int i) {
		family.findViewById(R.id.family_iv_icon).performClick();
		// the menu starts empty; the family's reply puts a filled one in its place
		waitFor(() -> ((LinearLayout) family.findViewById(R.id.family_ll_container)).getChildCount() > i);
		((LinearLayout) family.findViewById(R.id.family_ll_container)).getChildAt(i).performClick();
	}

	private static Fragment card(ViewPager pager, int i) {
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
	}

	private static List<Class<?>> cards(ViewPager pager) {
		List<Class<?>> out = new ArrayList<Class<?>>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			out.add(card(pager, i).getClass());
		}
		return out;
	}

	/** A finger lifted on a switch. */
	private static void tap(View v) {
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** A night's sleep for a member (the call SleepRecord makes). */
	private Result addSleep(int member, String from, String to, String effective, String quality) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "addsleepdata");
		params.put("userid", member);
		params.put("sleep_youxiao", effective);
		params.put("sleepdate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
		params.put("sleep_zhiliang", quality);
		params.put("s_sleeptime", from);
		params.put("e_sleeptime", to);
		return app.getResult("http://health.example/action/json/sleep.jsp", params, null);
	}

	/** Adds an account to the logged-in user's family (the call AddFamilyMember makes). */
	private Result addMember(String account, String pwd, String relation) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "friendSterUserFamilyAdd");
		params.put("userid", app.getLoginUid());
		params.put("fs_id", 0);
		params.put("username", account);
		params.put("password", pwd);
		params.put("guanxi", relation);
		return app.getResult("http://app.example/action/json_201411/friendster.jsp", params, null);
	}

	/** Edits a member's relation and region (the call ModifyMyFamilyInfoActivity makes). */
	private JSONObject editMember(int member, String relation, int province, int city, int area) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "memberinfoedits");
		params.put("userid", app.getLoginUid());
		params.put("foruserid", member);
		params.put("guanxi", relation);
		params.put("mem_province", province);
		params.put("mem_city", city);
		params.put("mem_area", area);
		return app.postJSONObject("http://jk.tortavia.com.cn/action/json_201411/login.jsp", params, null);
	}

	/** A blood-pressure reading for a member, now (the call the blood-pressure screen makes). */
	private Result addBp(int member, int sbp, int dbp, int pulse) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "addbpdata");
		params.put("userid", app.getLoginUid());
		params.put("foruserid", member);
		params.put("bp_measuretime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
		params.put("bp_sbp", sbp);
		params.put("bp_dbp", dbp);
		params.put("bp_pulse", pulse);
		return app.getResult("http://health-api.example/action/json_201411/bloodpressure.jsp", params, null);
	}

	/** A page as a WebView would load it. */
	private static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The logged-in user's family as the server holds it (the call MyFamilyActivity makes). */
	private JSONObject family() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "indexfamily");
		params.put("userid", app.getLoginUid());
		return app.getJSONObject(null, "http://app-server.example/action/json_201411/friendster.jsp", true, params);
	}

	/** A user's messages (the call SystemMessage makes). */
	private JSONObject notices(int userid) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getxiaoxi");
		params.put("userid", userid);
		params.put("pages", 1);
		return app.getJSONObject(null, "http://service.example/action/json_201411/userdata.jsp", true, params);
	}
}
