/*
 * Drives subscription, exam booking and web-page flows end to end against the test backend, using
 * login, waitFor and app from the JobTest base and the navigation helpers imported from
 * HealthServiceTest. Each test logs in with its own phone number, so their server-side data stay
 * apart. The local helpers click list rows, start pull-to-refresh, fetch page HTML directly over a
 * URL stream, read the address a WebView was last told to load, and hand a link to the screen's
 * WebViewClient; web content is therefore checked by downloading it, not by rendering it.
 */
package jk.himoli.com.cn;

import static jk.himoli.com.cn.HealthServiceTest.forResult;
import static jk.himoli.com.cn.HealthServiceTest.forget;
import static jk.himoli.com.cn.HealthServiceTest.list;
import static jk.himoli.com.cn.HealthServiceTest.moreTab;
import static jk.himoli.com.cn.HealthServiceTest.next;
import static jk.himoli.com.cn.HealthServiceTest.post;
import static jk.himoli.com.cn.HealthServiceTest.serviceTab;
import static jk.himoli.com.cn.HealthServiceTest.settle;
import static jk.himoli.com.cn.HealthServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.tortavia.app.ui.AddFamilyMember;
import net.tortavia.app.ui.HealthService;
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.More;
import net.tortavia.app.ui.MyAppointment;
import net.tortavia.app.ui.PhoneCareService;
import net.tortavia.app.ui.SubscribeActivity;
import net.tortavia.app.ui.SubscribeJiGouActivity;
import net.tortavia.app.ui.SubscribeListActivity;
import net.tortavia.app.ui.SubscribeSearchActivity;
import net.tortavia.app.ui.TijianHospitalList;
import net.tortavia.app.ui.TijianIntro;
import net.tortavia.app.ui.Tijianfapiaoxinxi;
import net.tortavia.app.ui.Tijianyuyuexinxi;
import net.tortavia.app.ui.WebBrowser;

/** Subscriptions to institutions, physical-exam booking and the shop and care pages. */
public class SubscribeTest extends JobTest {

	/** A row of a list clicked the way the list hands it to its item listener. */
	private static void click(ListView lv, int position) {
		// getView with no convertView builds a fresh row bound to that position's data; the
		// position is also passed as the id argument.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/**
	 * Starts a refresh on any PullToRefreshBase by id, as a finished pull gesture would, so the
	 * screen reloads its data from the server.
	 */
	private static void pull(Activity a, int id) {
		((com.lee.pullrefresh.ui.PullToRefreshBase<?>) a.findViewById(id)).doPullRefreshing(true, 0);
	}

	/** A page as the web screen would load it. */
	private static String page(String url) throws Exception {
		// Robolectric's WebView fetches nothing, so the whole body is read here as UTF-8 to see
		// what the server serves for that address.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String loaded(Activity web) {
		// The shadow records the last address passed to loadUrl, which is the page the screen
		// chose to show.
		return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** A link the user taps in the page, as the web screen's WebViewClient receives it. */
	private static void tap(Activity web, String url) {
		WebView view = (WebView) web.findViewById(R.id.webview);
		// Calling shouldOverrideUrlLoading directly runs the screen's own link handling, such as
		// setting cookies or starting activities, as a real tap would.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	// Find an institution, follow it, read its messages and open one, then unfollow it.
	@Test
	public void followAnInstitutionReadItsMessagesAndUnfollow() throws Exception {
		login("13900000011", "pw0011");
		// serviceTab picks the HealthService screen out of the tabbed main activity.
		HealthService hs = serviceTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		hs.findViewById(R.id.health_service_sub).performClick();
		SubscribeListActivity subs = next(SubscribeListActivity.class);
		ListView subRows = ((PullToRefreshListView) subs.findViewById(R.id.refreshListView)).getRefreshableView();
		// Before anything is followed, the list loads empty; settle only waits for the adapter to
		// exist.
		settle(() -> subRows.getAdapter() != null);
		assertEquals(0, subRows.getAdapter().getCount());

		subs.findViewById(R.id.ib_share).performClick();
		SubscribeSearchActivity search = next(SubscribeSearchActivity.class);
		((EditText) search.findViewById(R.id.et_search)).setText("社区");
		search.findViewById(R.id.search).performClick();
		ListView found = ((PullToRefreshListView) search.findViewById(R.id.refreshListView)).getRefreshableView();
		settle(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		assertEquals("社区健康服务中心", text(found.getAdapter().getView(0, null, found), R.id.textView1));
		click(found, 0);
		SubscribeJiGouActivity jigou = next(SubscribeJiGouActivity.class);
		View follow = jigou.findViewById(R.id.button1);
		// The label is read through the root view of the follow button's window.
		assertEquals("关注", text(follow.getRootView(), R.id.button1));
		follow.performClick();
		// The follow request is asynchronous; the label switches to the unfollow text only once
		// the server has answered.
		waitFor(() -> text(follow.getRootView(), R.id.button1).equals("取消关注"));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		// The list screen is still alive behind the others, so refreshing it shows the newly
		// followed institution with its latest message.
		pull(subs, R.id.refreshListView);
		settle(() -> subRows.getAdapter().getCount() == 1);
		View row = subRows.getAdapter().getView(0, null, subRows);
		assertEquals("社区健康服务中心", text(row, R.id.textView1));
		assertEquals("本周六免费血压血糖筛查", text(row, R.id.textView3));
		// The unread badge shows 2, one for each message sent to the new follower.
		assertEquals("2", text(row, R.id.textView4));

		click(subRows, 0);
		SubscribeActivity messages = next(SubscribeActivity.class);
		ViewGroup chat = (ViewGroup) ((PullToRefreshScrollView) messages.findViewById(R.id.my_famil_PullToRefreshScrollView))
				.getRefreshableView().getChildAt(0);
		// Two messages: a single article (time row + card) and a bundle of two (time row + card with a row).
		settle(() -> chat.getChildCount() == 4);
		// Child 1 is the first message's card, right after its time row.
		assertEquals("冬季血压管理要点", text(chat.getChildAt(1), R.id.textView1));
		View menu = messages.findViewById(R.id.subscribe_tool1);
		assertEquals("机构介绍", text(menu, R.id.textView1));
		assertEquals("健康资讯", text(menu, R.id.textView2));
		chat.getChildAt(1).performClick();
		WebBrowser article = next(WebBrowser.class);
		// The article address is downloaded to confirm that the card leads to the right text.
		assertTrue(page(loaded(article)).contains("每天固定时间测量血压并记录"));
		menu.findViewById(R.id.textView1).performClick();
		assertTrue(page(loaded(next(WebBrowser.class))).contains("为社区居民提供家庭医生签约与慢病随访"));

		// Read now: the badge is gone.
		pull(subs, R.id.refreshListView);
		// Once the messages are read, either an empty badge text or a GONE badge is accepted.
		settle(() -> text(subRows.getAdapter().getView(0, null, subRows), R.id.textView4).isEmpty()
				|| subRows.getAdapter().getView(0, null, subRows).findViewById(R.id.textView4).getVisibility() == View.GONE);

		messages.findViewById(R.id.ib_jigouxiangqing).performClick();
		SubscribeJiGouActivity profile = next(SubscribeJiGouActivity.class);
		View unfollow = profile.findViewById(R.id.button1);
		// The profile loads its follow state asynchronously; waiting for the unfollow label first
		// makes sure the click unfollows.
		waitFor(() -> text(unfollow.getRootView(), R.id.button1).equals("取消关注"));
		unfollow.performClick();
		waitFor(() -> text(unfollow.getRootView(), R.id.button1).equals("关注"));
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		pull(subs, R.id.refreshListView);
		settle(() -> subRows.getAdapter().getCount() == 0);
	}

	// Book an exam with invoice details, see it in the list, open it and cancel it.
	@Test
	public void bookAnExamWithInvoiceThenCancelIt() throws Exception {
		login("13900000012", "pw0012");
		// moreTab gives the More screen, whose appointment row opens the booking list.
		moreTab().findViewById(R.id.more_ll_appointment).performClick();
		MyAppointment appointments = next(MyAppointment.class);
		ListView rows = list(appointments, R.id.listview);
		// The backend offers three packages; the first one is not yet booked.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		assertEquals("中老年基础体检套餐", text(rows.getAdapter().getView(0, null, rows), R.id.tv_tijian_newstitle));
		assertEquals("未预约", text(rows.getAdapter().getView(0, null, rows), R.id.tv_tijian_zhuangtai));

		click(rows, 0);
		Tijianyuyuexinxi form = next(Tijianyuyuexinxi.class);
		form.findViewById(R.id.tv_yuyuexinxi_tijianyiyuan).performClick();
		// forResult returns the intent the form started for a result, so the hospital list is
		// built from it and its answer can be fed back.
		Intent pickHospital = forResult(form);
		TijianHospitalList hospitals = Robolectric.buildActivity(TijianHospitalList.class, pickHospital).setup().get();
		ListView hospitalRows = (ListView) hospitals.findViewById(R.id.listview);
		waitFor(() -> hospitalRows.getAdapter().getCount() == 3);
		click(hospitalRows, 1);
		assertTrue(hospitals.isFinishing());
		// Robolectric does not route results between separately built activities, so the picked
		// hospital is handed to the form by receiveResult.
		shadowOf(form).receiveResult(pickHospital, Activity.RESULT_OK, shadowOf(hospitals).getResultIntent());
		assertEquals("市中心医院健康管理中心", text(form.getWindow().getDecorView(), R.id.tv_yuyuexinxi_tijianyiyuan));

		form.findViewById(R.id.ll_fapiaoxinxi).performClick();
		Intent invoiceIntent = forResult(form);
		Tijianfapiaoxinxi invoice = Robolectric.buildActivity(Tijianfapiaoxinxi.class, invoiceIntent).setup().get();
		((EditText) invoice.findViewById(R.id.et_fapiao_leixing)).setText("增值税普通发票");
		((EditText) invoice.findViewById(R.id.et_fapiao_taitou)).setText("张丽");
		((EditText) invoice.findViewById(R.id.et_fapiao_title)).setText("体检费");
		invoice.findViewById(R.id.btn_sure).performClick();
		assertTrue(invoice.isFinishing());
		shadowOf(form).receiveResult(invoiceIntent, Activity.RESULT_OK, shadowOf(invoice).getResultIntent());

		((EditText) form.findViewById(R.id.ed_yuyuexinxi_name)).setText("张丽");
		form.findViewById(R.id.tv_yuyuexinxi_sex).performClick();
		// The sex field opens a list dialog; item 1 is chosen here, item 0 in the refusal test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((EditText) form.findViewById(R.id.et_yuyuexinxi_age)).setText("58");
		((EditText) form.findViewById(R.id.tv_yuyuexinxi_phone)).setText("13912345678");
		forget(form);
		form.findViewById(R.id.btn_submit).performClick();
		// Submitting is asynchronous; once the server accepts, the form opens the booked exam
		// screen for a result.
		waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
		TijianIntro booked = Robolectric.buildActivity(TijianIntro.class, forResult(form)).setup().get();
		ListView replies = list(booked, R.id.listview);
		waitFor(() -> replies.getAdapter().getCount() == 2);
		assertTrue(text(replies.getAdapter().getView(0, null, replies), R.id.tv_content).contains("体 检 人 ：张丽"));
		// The second reply row names the hospital chosen in the picker.
		assertEquals("市中心医院健康管理中心", text(replies.getAdapter().getView(1, null, replies), R.id.tv_jigou)); // the replying hospital
		assertEquals("中老年基础体检套餐", text(booked.getWindow().getDecorView(), R.id.tv_title2));
		// The booking id from the opened screen is used to query the backend directly, confirming
		// the invoice fields were stored with the booking.
		String yuyueId = booked.getIntent().getStringExtra("yuyueid");
		JSONObject stored = post("http://app.example/action/json/tijian.jsp", "action", "getYuyueDetail", "userid",
				String.valueOf(app.getLoginUid()), "yuyue_id", yuyueId);
		assertEquals("张丽", stored.getString("fapiao_taitou"));
		assertEquals("增值税普通发票", stored.getString("fapiao_leixing"));

		pull(appointments, R.id.listview);
		// After a refresh the first package's status changes from not booked to submitted.
		settle(() -> text(rows.getAdapter().getView(0, null, rows), R.id.tv_tijian_zhuangtai).equals("已提交"));
		click(rows, 0);
		TijianIntro opened = next(TijianIntro.class);
		assertEquals("取消预约", text(opened.getWindow().getDecorView(), R.id.btn_cancel));
		opened.findViewById(R.id.btn_cancel).performClick();
		// The positive button of the confirm dialog sends the cancellation; the detail screen
		// finishes once the server has answered.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(opened::isFinishing);
		pull(appointments, R.id.listview);
		settle(() -> text(rows.getAdapter().getView(0, null, rows), R.id.tv_tijian_zhuangtai).equals("已取消"));
	}

	// Rule: the form is refused without a name, then without a phone number; nothing is booked.
	@Test
	public void bookingWithoutNameOrPhoneIsRefused() throws Exception {
		login("13900000013", "pw0013");
		// The form is built directly with a package id, skipping the list.
		Tijianyuyuexinxi form = Robolectric.buildActivity(Tijianyuyuexinxi.class, new Intent().putExtra("id", "901")).setup().get();
		forget(form);
		View submit = form.findViewById(R.id.btn_submit);
		// With every field empty, the name check fails first.
		submit.performClick();
		assertEquals("体检人名称不能为空", ShadowToast.getTextOfLatestToast());
		// A refused submit leaves the button enabled, so the user can correct the form and retry.
		assertTrue(submit.isEnabled());
		((EditText) form.findViewById(R.id.ed_yuyuexinxi_name)).setText("张丽");
		form.findViewById(R.id.tv_yuyuexinxi_sex).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) form.findViewById(R.id.et_yuyuexinxi_age)).setText("58");
		// Name, sex and age are now set but the phone is empty, so the phone check gives the
		// second message.
		submit.performClick();
		assertEquals("联系电话不能为空", ShadowToast.getTextOfLatestToast());
		// No screen was started for a result, so no booking was sent.
		assertEquals(null, shadowOf(form).peekNextStartedActivityForResult());
		JSONObject list = post("http://app.example/action/json/tijian.jsp", "action", "getYuyueList", "userid", String.valueOf(app.getLoginUid()));
		// The server's list confirms it: the first package still has a booking count of 0.
		assertEquals(0, list.getJSONArray("dataArr").getJSONObject(0).getInt("yuyue"));
	}

	// The shop page, an order placed there (with the login cookie) and the orders page; the care page's link reaches the app.
	@Test
	public void shopOrdersAndCarePagesReachTheApp() throws Exception {
		login("13900000014", "pw0014");
		int uid = app.getLoginUid();
		HealthService hs = serviceTab(Robolectric.buildActivity(MainHost.class).setup().get());
		hs.findViewById(R.id.health_service_ll_market).performClick();
		PhoneCareService shop = next(PhoneCareService.class);
		// The shop address carries the logged-in uid as its userid parameter.
		assertEquals("http://service.example/html/conncern/market_index.html?userid=" + uid, loaded(shop));
		String goods = page(loaded(shop));
		assertTrue(goods.contains("上臂式电子血压计"));
		// The page calls the app's JavaScript bridge with savecookies, which the app handles.
		assertTrue(goods.contains("demo.clickOnAndroid('savecookies'"));
		// The buy link for goods 601 is taken from the HTML; its &amp; entities are turned back
		// into & before the tap.
		Matcher buy = Pattern.compile("href=\"([^\"]*goods_id=601)\"").matcher(goods);
		assertTrue(buy.find());
		// a stored login cookie goes with the tapped link
		app.setProperty("cookie", "JSESSIONID=shop14");
		String order = "http://service.example" + buy.group(1).replace("&amp;", "&");
		tap(shop, order);
		assertTrue(page(loaded(shop)).contains("下单成功：上臂式电子血压计"));
		// Tapping the link copies the stored cookie property into CookieManager for the order
		// address.
		assertEquals("JSESSIONID=shop14", CookieManager.getInstance().getCookie(order));

		// The physical-exam row opens the same web screen, this time with the exam packages page.
		hs.findViewById(R.id.health_service_ll_physical_exam).performClick();
		String packages = page(loaded(next(PhoneCareService.class)));
		assertTrue(packages.contains("中老年基础体检套餐"));
		assertTrue(packages.contains("市第一人民医院体检中心"));

		More more = moreTab();
		more.findViewById(R.id.more_ll_myorder).performClick();
		PhoneCareService orders = next(PhoneCareService.class);
		String orderPage = page(loaded(orders));
		assertTrue(orderPage.contains("上臂式电子血压计"));
		// The orders page lists exactly the one order placed above.
		assertTrue(orderPage.contains("共 1 个订单"));

		more.findViewById(R.id.more_ll_service).performClick();
		PhoneCareService care = next(PhoneCareService.class);
		// The care page holds a link with the androidcallback scheme, which the screen must handle
		// itself instead of loading it.
		Matcher link = Pattern.compile("href='(androidcallback://[^']*)'").matcher(page(loaded(care)));
		assertTrue(link.find());
		tap(care, link.group(1));
		Intent add = forResult(care);
		// The tapped link starts AddFamilyMember for a result instead of loading a page.
		assertEquals(AddFamilyMember.class.getName(), add.getComponent().getClassName());
		JSONObject family = post("http://service.example/action/json_201411/friendster.jsp", "action", "indexfamily", "userid", String.valueOf(uid));
		assertTrue(family.getBoolean("type"));
		assertTrue(add.getIntExtra("fsid", 0) > 0);
		// The fsid handed to AddFamilyMember is positive and equals the fs_id in the link's JSON,
		// so it comes from the link itself.
		assertTrue(link.group(1).contains("\"fs_id\":" + add.getIntExtra("fsid", 0)));
	}
}
