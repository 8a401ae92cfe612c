package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import net.tortavia.app.ui.DoctorChatContent;
import net.tortavia.app.ui.DoctorChatContentEnd;
import net.tortavia.app.ui.DoctorChatContentStart;
import net.tortavia.app.ui.DoctorChatHistory;
import net.tortavia.app.ui.DoctorChatList;
import net.tortavia.app.ui.DoctorIntro;
import net.tortavia.app.ui.DoctorList;
import net.tortavia.app.ui.HealthFame;
import net.tortavia.app.ui.HealthFameCout;
import net.tortavia.app.ui.HealthFameOnline;
import net.tortavia.app.ui.HealthService;
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.More;
import net.tortavia.app.ui.PhoneCareService;
import net.tortavia.app.ui.SubscribeJiGouActivity;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;

/** The service hub, the online doctor consultation and the famous doctors and hospitals. */
public class HealthServiceTest extends JobTest {

	/** waitFor, letting the main looper's clock run on, so that delayed posts (pull-to-refresh starts) run too. */
	static void settle(BooleanSupplier cond) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return cond.getAsBoolean();
		});
	}

	/** A package-private flag of a screen (e.g. HealthFame's isLoad while it loads). */
	static boolean flag(Object screen, String name) {
		try {
			java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getBoolean(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The service tab of a shell (MainActivity or MainHost), switched to as the user taps it. The
	 * tab's content is HealthService; Robolectric's LocalActivityManager cannot start a tab's
	 * activity (ActivityThread.startActivityNow fails there), so the screen is opened alone.
	 */
	static HealthService serviceTab(ActivityGroup shell) {
		shell.findViewById(R.id.mainhost_rb_service).performClick();
		assertEquals("service", ((TabActivity) shell).getTabHost().getCurrentTabTag());
		return Robolectric.buildActivity(HealthService.class).setup().get();
	}

	/** MainHost's More tab (its content, opened alone as in HealthServiceTest.serviceTab). */
	static More moreTab() {
		TabActivity host = Robolectric.buildActivity(MainHost.class).setup().get();
		host.findViewById(R.id.mainhost_rb_more).performClick();
		assertEquals("more", host.getTabHost().getCurrentTabTag());
		return Robolectric.buildActivity(More.class).setup().get();
	}

	/** The intent of the newest startActivity (Robolectric keeps them as a stack). */
	static Intent newest() {
		Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** Forgets every activity started so far, so that waiting for the next start means a new one. */
	static void forget(Activity a) {
		while (shadowOf(a).getNextStartedActivityForResult() != null) {
		}
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
	}

	/** The activity the newest startActivity asked for, created and shown. */
	static <T extends Activity> T next(Class<T> cls) {
		Intent intent = newest();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The intent of the newest startActivityForResult. */
	static Intent forResult(Activity a) {
		org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull("nothing started for a result", i);
		return i.intent;
	}

	static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** A row of a list as the user sees it (the adapter's view), clicked. */
	static View row(ListView lv, int position) {
		View v = lv.getAdapter().getView(position, null, lv);
		v.performClick();
		return v;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** What the doctor's side sends: chunyu.jsp with its doctor_id instead of a user id. */
	static JSONObject post(String url, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	// The service tab of both shells shows the headline and the ads; an ad opens its page.
	@Test
	public void serviceHubShowsHeadlineAndAdsInBothShells() throws Exception {
		login("13900000001", "pw0001");
		HealthService hs = serviceTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitFor(() -> !text(hs.getWindow().getDecorView(), R.id.tv_new_content).isEmpty());
		assertEquals("社区健康服务中心：本周六免费血压血糖筛查", text(hs.getWindow().getDecorView(), R.id.tv_new_content));
		ViewPager ads = (ViewPager) hs.findViewById(R.id.service_vp_ad);
		assertEquals(2, ads.getAdapter().getCount());
		assertEquals(2, ((LinearLayout) hs.findViewById(R.id.service_ll_indicator)).getChildCount());
		waitFor(() -> ads.getChildCount() > 0);
		View ad = ads.getChildAt(0);
		assertEquals("关爱超市：血压计、血糖仪专区", text(ad, R.id.ad_tv_title));
		ad.performClick();
		Intent page = newest();
		assertEquals(PhoneCareService.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("http").endsWith("/html/conncern/market_index.html?userid=" + app.getLoginUid()));

		HealthService hs2 = serviceTab(Robolectric.buildActivity(MainHost.class).setup().get());
		waitFor(() -> ((ViewPager) hs2.findViewById(R.id.service_vp_ad)).getAdapter() != null);
		assertEquals("社区健康服务中心：本周六免费血压血糖筛查", text(hs2.getWindow().getDecorView(), R.id.tv_new_content));
	}

	// Pick a doctor, read about them, ask with a text and a picture, follow up, get the doctor's
	// answer, rate it, and find the question in the history.
	@Test
	public void askADoctorFollowUpGetTheAnswerRateAndFindItInHistory() throws Exception {
		login("13900000002", "pw0002");
		// The consultation is sold; the backend replacement answers unpaid, so the test pays here.
		Backend.markPaid(app.getLoginUid());
		HealthService hs = serviceTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		hs.findViewById(R.id.health_service_ll_enquiry).performClick();
		DoctorChatList chats = next(DoctorChatList.class);
		waitFor(() -> app.getSharedPreferences("data", 0).contains("chunyu_" + app.getLoginUid() + "_yimai_0"));

		chats.findViewById(R.id.ll_doctor_list).performClick();
		DoctorList doctors = next(DoctorList.class);
		ListView doctorRows = list(doctors, R.id.listview);
		waitFor(() -> doctorRows.getAdapter().getCount() == 4);
		assertEquals("王建华", text(row(doctorRows, 0), R.id.tv_name));
		DoctorIntro intro = next(DoctorIntro.class);
		assertEquals("主任医师/心血管内科", text(intro.getWindow().getDecorView(), R.id.tv_title_clinic));
		assertEquals("来自市第一人民医院", text(intro.getWindow().getDecorView(), R.id.tv_hospital));

		chats.findViewById(R.id.ll_tiwen).performClick();
		Intent startIntent = forResult(chats);
		DoctorChatContentStart start = Robolectric.buildActivity(DoctorChatContentStart.class, startIntent).setup().get();
		((EditText) start.findViewById(R.id.edit_content)).setText("最近早上血压偏高，需要换药吗？");
		((EditText) start.findViewById(R.id.edit_item)).setText("63");
		start.findViewById(R.id.post_item_image_one).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = forResult(start);
		shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("bp.jpg"))));
		assertEquals(View.VISIBLE, start.findViewById(R.id.post_item_image_two).getVisibility());
		start.findViewById(R.id.tv_post).performClick();
		waitFor(start::isFinishing);
		shadowOf(chats).receiveResult(startIntent, Activity.RESULT_OK, shadowOf(start).getResultIntent());

		DoctorChatContent chat = next(DoctorChatContent.class);
		ListView lines = list(chat, R.id.listview);
		waitFor(() -> lines.getAdapter().getCount() == 1);
		View question = lines.getAdapter().getView(0, null, lines);
		assertEquals("最近早上血压偏高，需要换药吗？", text(question, R.id.tv_chatcontent));
		assertEquals(1, ((LinearLayout) question.findViewById(R.id.ll_problem_image)).getChildCount());

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("平时在吃氨氯地平");
		chat.findViewById(R.id.btn_sendMsg).performClick();
		assertEquals(2, lines.getAdapter().getCount());
		// The emoticon panel: four pages of 24, a tap writes the icon's code into the message.
		chat.findViewById(R.id.btn_biaoqin).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.bqfootlayout).getVisibility());
		ViewPager faces = (ViewPager) chat.findViewById(R.id.myviewpager);
		assertEquals(4, faces.getAdapter().getCount());
		waitFor(() -> faces.getChildCount() > 0);
		GridView firstPage = (GridView) faces.getChildAt(0);
		firstPage.performItemClick(firstPage.getAdapter().getView(2, null, firstPage), 2, 2);
		assertEquals("f002", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
		assertEquals(View.GONE, chat.findViewById(R.id.bqfootlayout).getVisibility());
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("");
		String chunyu = "http://health.example/action/json/chunyu.jsp";
		String pid = String.valueOf(startIdOf(chat));
		waitFor(() -> lineCount(chunyu, pid) == 2);
		assertTrue(post(chunyu, "action", "createProblemAdd", "problem_id", pid, "doctor_id", "301", "text", "建议早晚各测一次血压，一周后复诊")
				.getBoolean("type"));
		((PullToRefreshListView) chat.findViewById(R.id.listview)).doPullRefreshing(true, 0);
		settle(() -> lines.getAdapter().getCount() == 3);
		assertEquals("建议早晚各测一次血压，一周后复诊", text(lines.getAdapter().getView(2, null, lines), R.id.tv_chatcontent));
		// The follow-up bar is there, but rating waits until the list knows of an answer.
		assertEquals(View.GONE, chat.findViewById(R.id.ll_pinglun).getVisibility());

		ListView questions = list(chats, R.id.listview);
		((PullToRefreshListView) chats.findViewById(R.id.listview)).doPullRefreshing(true, 0);
		settle(() -> questions.getAdapter().getCount() == 1
				&& text(questions.getAdapter().getView(0, null, questions), R.id.tv_doctor_name).equals("王建华"));
		assertEquals("建议早晚各测一次血压，一周后复诊", text(row(questions, 0), R.id.tv_chatcontent));
		DoctorChatContent answered = next(DoctorChatContent.class);
		assertEquals(View.VISIBLE, answered.findViewById(R.id.ll_pinglun).getVisibility());
		answered.findViewById(R.id.btn_pinglun).performClick();
		Intent endIntent = forResult(answered);
		DoctorChatContentEnd end = Robolectric.buildActivity(DoctorChatContentEnd.class, endIntent).setup().get();
		end.findViewById(R.id.iv_xing5).performClick();
		((EditText) end.findViewById(R.id.edit_content)).setText("回答很详细");
		end.findViewById(R.id.btn_ok).performClick();
		waitFor(end::isFinishing);
		shadowOf(answered).receiveResult(endIntent, Activity.RESULT_OK, shadowOf(end).getResultIntent());
		assertEquals(View.VISIBLE, answered.findViewById(R.id.btn_overqus).getVisibility());
		assertEquals(View.GONE, answered.findViewById(R.id.ll_zhuiwen).getVisibility());
		// the chat still open from before sends to the rated question, and the server's refusal is shown
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("还想再问一句");
		chat.findViewById(R.id.btn_sendMsg).performClick();
		waitFor(() -> "该问题已结束".equals(ShadowToast.getTextOfLatestToast()));

		moreTab().findViewById(R.id.more_ll_history).performClick();
		DoctorChatHistory history = next(DoctorChatHistory.class);
		ListView past = list(history, R.id.listview);
		waitFor(() -> past.getAdapter().getCount() == 1);
		View done = past.getAdapter().getView(0, null, past);
		assertEquals("最近早上血压偏高，需要换药吗？", text(done, R.id.tv_title));
		assertEquals("已评价", text(done, R.id.tv_problem_status));

		// The doctor's page, pulled down to reload, now lists the answered question.
		ListView answeredRows = list(intro, R.id.listview);
		((PullToRefreshListView) intro.findViewById(R.id.listview)).doPullRefreshing(true, 0);
		settle(() -> answeredRows.getAdapter().getCount() == 1);
		assertEquals("Q：最近早上血压偏高，需要换药吗？", text(answeredRows.getAdapter().getView(0, null, answeredRows), R.id.tv_title));
	}

	// Rules: unpaid, the post button only shows the service popup and sends nothing, and the server
	// refuses the question; paid, a question with no text is refused with the server's word and can be sent again.
	@Test
	public void anUnpaidUserCannotAskAndAQuestionWithoutTextIsRefused() throws Exception {
		login("13900000003", "pw0003");
		DoctorChatList chats = Robolectric.buildActivity(DoctorChatList.class).setup().get();
		waitFor(() -> app.getSharedPreferences("data", 0).contains("chunyu_" + app.getLoginUid() + "_yimai_0"));
		chats.findViewById(R.id.ll_tiwen).performClick();
		DoctorChatContentStart unpaid = next(DoctorChatContentStart.class);
		((EditText) unpaid.findViewById(R.id.edit_content)).setText("血压偏高怎么办？");
		unpaid.findViewById(R.id.tv_post).performClick();
		waitFor(() -> true);
		assertTrue(unpaid.findViewById(R.id.tv_post).isEnabled());
		assertFalse(unpaid.isFinishing());
		// the screen's own createProblem call, sent unpaid all the same: the paid service refuses it with its word
		HashMap<String, Object> ask = new HashMap<String, Object>();
		ask.put("action", "createProblem");
		ask.put("text", "血压偏高怎么办？");
		ask.put("userid", app.getLoginUid());
		Result refused = ApiClient.chunyu_sendmsg(app, ask, new HashMap<String, File>(), "problem_id");
		assertFalse(refused.OK());
		assertEquals("请先开通在线问诊服务", refused.getMessage());

		login("13900000004", "pw0004");
		Backend.markPaid(app.getLoginUid());
		DoctorChatList paidChats = Robolectric.buildActivity(DoctorChatList.class).setup().get();
		waitFor(() -> app.getSharedPreferences("data", 0).getString("chunyu_" + app.getLoginUid() + "_yimai_0", "0").equals("1"));
		paidChats.findViewById(R.id.ll_tiwen).performClick();
		DoctorChatContentStart start = next(DoctorChatContentStart.class);
		View post = start.findViewById(R.id.tv_post);
		post.performClick();
		assertFalse(post.isEnabled());
		waitFor(post::isEnabled);
		assertEquals("请描述您的问题", ShadowToast.getTextOfLatestToast());
		assertFalse(start.isFinishing());
	}

	// The famous doctors and hospitals of the data file, filtered by a keyword; one opens its
	// page, its online chat and the institution to follow.
	@Test
	public void famousDoctorsAndHospitalsByKeyword() throws Exception {
		login("13900000004", "pw0004");
		HealthService hs = serviceTab(Robolectric.buildActivity(MainHost.class).setup().get());
		hs.findViewById(R.id.health_service_fame).performClick();
		HealthFame fame = next(HealthFame.class);
		ListView rows = ((PullToRefreshListView) fame.findViewById(R.id.refreshListView)).getRefreshableView();
		GridView tags = (GridView) fame.findViewById(R.id.gv_tag_search);
		settle(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5 + 1 && tags.getAdapter() != null
				&& !flag(fame, "isLoad") && !flag(fame, "isLoad2"));
		assertEquals("市第一人民医院", text(rows.getAdapter().getView(1, null, rows), R.id.item_title));
		assertEquals("心血管", tags.getAdapter().getItem(0));
		// A tap on the header row (the ads and the tags) opens nothing.
		forget(fame);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertNull(shadowOf(fame).getNextStartedActivity());

		// The tag 糖尿病 (fourth keyword) leaves one entry.
		assertEquals("糖尿病", tags.getAdapter().getItem(3));
		tags.performItemClick(tags.getAdapter().getView(3, null, tags), 3, 3);
		settle(() -> rows.getAdapter().getCount() == 1 + 1);
		assertEquals("李晓梅 副主任医师", text(rows.getAdapter().getView(1, null, rows), R.id.item_title));
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		HealthFameCout cout = next(HealthFameCout.class);
		assertEquals("李晓梅 副主任医师", text(cout.getWindow().getDecorView(), R.id.textView2));

		cout.findViewById(R.id.toonline).performClick();
		HealthFameOnline online = next(HealthFameOnline.class);
		online.findViewById(R.id.comment_btn_send).performClick();
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) online.findViewById(R.id.comment_edit_input)).setText("请问周几出诊？");
		online.findViewById(R.id.comment_btn_send).performClick();
		ViewGroup said = (ViewGroup) ((PullToRefreshScrollView) online.findViewById(R.id.my_famil_PullToRefreshScrollView))
				.getRefreshableView().getChildAt(0);
		assertEquals(2, said.getChildCount());
		assertEquals("请问周几出诊？", text(said.getChildAt(1), R.id.textView1));

		cout.findViewById(R.id.button1).performClick();
		SubscribeJiGouActivity jigou = next(SubscribeJiGouActivity.class);
		waitFor(() -> text(jigou.getWindow().getDecorView(), R.id.textView1).length() > 0);
		assertEquals("营养膳食指导室", text(jigou.getWindow().getDecorView(), R.id.textView1));
		assertEquals("关注", text(jigou.getWindow().getDecorView(), R.id.button1));
	}

	private static File photo(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static int startIdOf(DoctorChatContent chat) {
		return chat.getIntent().getIntExtra("id", 0);
	}

	private int lineCount(String url, String pid) {
		try {
			return post(url, "action", "getProblemDetail", "userid", String.valueOf(app.getLoginUid()), "problem_id", pid)
					.getJSONArray("dataArr").length();
		} catch (Exception e) {
			return -1;
		}
	}
}
