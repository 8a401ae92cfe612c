package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

import net.tortavia.app.AppService;
import net.tortavia.app.ui.GuanaiFmailyTaskActivity;
import net.tortavia.app.ui.MessageOfMiaoQuan;
import net.tortavia.app.ui.MiaoquanQuanziActivity;
import net.tortavia.app.ui.QuanziFromTypeActivity;
import net.tortavia.app.ui.MyCollection;
import net.tortavia.app.ui.MyPost;
import net.tortavia.app.ui.Post;
import net.tortavia.app.ui.PostDetails;
import net.tortavia.app.ui.QuanZi;
import net.tortavia.app.ui.SterLabel;
import net.tortavia.app.ui.SterNote;
import net.tortavia.app.ui.SterSettings;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.User;

/** The 妙圈 community: circles, posts, comments and likes, messages, opened as Android opens them. */
public class CommunityTest extends JobTest {

	/** The activity from opens next, started as Android would start it. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static QuanZi openCircle(int fsid) {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("jk.himoli.com.cn", QuanZi.class.getName()).putExtra("fsid", fsid);
		return Robolectric.buildActivity(QuanZi.class, intent).setup().get();
	}

	/** The list a fragment or screen shows: the first PullToRefreshListView under root. */
	private static ListView listIn(View root) {
		if (root instanceof PullToRefreshListView) {
			return ((PullToRefreshListView) root).getRefreshableView();
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = listIn(g.getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** The first list under root once it is laid out (a ViewPager adds its pages' views only then). */
	private static ListView laidOutList(View root) {
		waitFor(() -> listIn(root) != null);
		return listIn(root);
	}

	/** The texts of the circle's header (name, note, posts) above the first page's posts, "" until it shows. */
	private static String header(QuanZi circle) {
		ListView l = listIn(circle.findViewById(R.id.quan_viewpager));
		return l == null || l.getHeaderViewsCount() == 0 ? "" : text(l.getAdapter().getView(0, null, l));
	}

	/** The list under root (any page of a pager) that shows a row with s, or null. */
	private static ListView listShowing(View root, String s) {
		if (root instanceof ListView && find((ListView) root, s) >= 0) {
			return (ListView) root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = listShowing(g.getChildAt(i), s);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	/** All texts a row shows, joined. */
	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(text(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Index of the first row (after headers) that shows s, or -1. */
	private static int find(ListView list, String s) {
		ListAdapter a = list == null ? null : list.getAdapter();
		for (int i = a == null ? 0 : list.getHeaderViewsCount(); a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			if (row != null && text(row).contains(s)) {
				return i;
			}
		}
		return -1;
	}

	/** The first row (after headers) that shows s. */
	private static View row(ListView list, String s) {
		return list.getAdapter().getView(find(list, s), null, list);
	}

	private static void clickRow(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
	}

	private static File photo(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF1565C0);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private void relogin(String mobile, String pwd) throws Exception {
		app.Logout();
		User user = ApiClient.login(app, mobile, pwd, "imei", null);
		assertTrue(user.getValidate().OK());
		user.setAccount(mobile);
		user.setPwd(pwd);
		app.saveLoginInfo(user);
	}

	/** Runs the upload service Post started, as Android would, and waits until its upload is done. */
	private void runUpload() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(AppService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "jk.tortavia.com.cn.MOMENT".equals(i.getAction()) && i.getIntExtra("action", 0) == 131093));
	}

	// A user finds the circles of a category, joins one in QuanZi and writes a post with a picture in Post; it shows in the circle and in
	// MyPost; another user comments on it and likes it in PostDetails; the author sees each under its title in MessageOfMiaoQuan.
	@Test
	public void circlePostCommentLikeAndMessage() throws Exception {
		register("13800000412", "pw0412");
		login("13800000411", "pw0411");

		// circles by type: the circle browser's categories, then the circles of one
		Intent browse = new Intent().setClassName("jk.himoli.com.cn", MiaoquanQuanziActivity.class.getName());
		MiaoquanQuanziActivity browser = Robolectric.buildActivity(MiaoquanQuanziActivity.class, browse).setup().get();
		browser.findViewById(R.id.rb_quanzi_type).performClick();
		waitFor(() -> listShowing(browser.findViewById(R.id.viewPager_quanzi), "慢病管理") != null);
		ListView types = listShowing(browser.findViewById(R.id.viewPager_quanzi), "慢病管理");
		clickRow(types, find(types, "慢病管理"));
		QuanziFromTypeActivity ofType = next(browser, QuanziFromTypeActivity.class);
		waitFor(() -> listShowing(ofType.getWindow().getDecorView(), "控糖生活圈") != null);
		ListView circles = listShowing(ofType.getWindow().getDecorView(), "血压管理交流圈");
		assertEquals(-1, find(circles, "健步走俱乐部"));
		clickRow(circles, find(circles, "血压管理交流圈"));
		QuanZi circle = next(ofType, QuanZi.class);
		ListView posts = laidOutList(circle.findViewById(R.id.quan_viewpager));
		waitFor(() -> header(circle).startsWith("血压管理交流圈|"));
		circle.findViewById(R.id.quan_btn_join).performClick();
		waitFor(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));

		circle.findViewById(R.id.quan_btn_post).performClick();
		Post post = next(circle, Post.class);
		((EditText) post.findViewById(R.id.post_et_title)).setText("晨起血压偏高怎么办");
		((EditText) post.findViewById(R.id.post_et_content)).setText("最近早上量血压总在140左右，大家有什么经验？");
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the phone's storage, for the camera
		post.findViewById(R.id.post_ib_one).performClick();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1); // 相机
		shadowOf(Looper.getMainLooper()).idle();
		Intent capture = shadowOf(post).getNextStartedActivityForResult().intent;
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
			capture = shadowOf(post).getNextStartedActivityForResult().intent; // Post itself, started before
		}
		photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(post).receiveResult(capture, Activity.RESULT_OK, new Intent());
		post.findViewById(R.id.post_tv_post).performClick();
		runUpload();

		// the post shows in the circle (pull down) and in MyPost, at its age (moved three hours back)
		((PullToRefreshListView) posts.getParent()).doPullRefreshing(true, 0);
		waitFor(() -> find(posts, "晨起血压偏高怎么办") >= 0);
		for (Object p : (java.util.List<?>) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Backend.class, "store"), "posts")) {
			ReflectionHelpers.setField(p, "time", LocalDateTime.now().minusHours(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
		MyPost mine = Robolectric.buildActivity(MyPost.class, new Intent().setClassName("jk.himoli.com.cn", MyPost.class.getName()))
				.setup().get();
		ListView minePosts = laidOutList(mine.getWindow().getDecorView());
		waitFor(() -> find(minePosts, "晨起血压偏高怎么办") >= 0);
		assertTrue(text(row(minePosts, "晨起血压偏高怎么办")).contains("|3小时前|"));

		// another user comments and likes it
		relogin("13800000412", "pw0412");
		QuanZi other = openCircle(601);
		ListView otherPosts = laidOutList(other.findViewById(R.id.quan_viewpager));
		waitFor(() -> find(otherPosts, "晨起血压偏高怎么办") >= 0);
		clickRow(otherPosts, find(otherPosts, "晨起血压偏高怎么办"));
		PostDetails details = next(other, PostDetails.class);
		waitFor(() -> "赞(0)".equals(((TextView) details.findViewById(R.id.post_tv_like)).getText().toString()));
		details.findViewById(R.id.post_tv_like).performClick();
		waitFor(() -> ((TextView) details.findViewById(R.id.post_tv_like)).getText().toString().equals("已赞(1)"));
		details.findViewById(R.id.post_tv_comment).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.comment_edit_input)).setText("睡前少喝水，早上起床慢一点再量");
		input.findViewById(R.id.comment_btn_send).performClick();
		ListView comments = laidOutList(details.getWindow().getDecorView());
		waitFor(() -> find(comments, "睡前少喝水，早上起床慢一点再量") >= 0);
		assertEquals(View.VISIBLE, row(comments, "睡前少喝水").findViewById(R.id.comment_tv_delete).getVisibility()); // one's own

		// the author sees the comment and the like among the circle messages, the like at the time it was made (two hours ago)
		for (Object like : (java.util.List<?>) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Backend.class, "store"), "likes")) {
			ReflectionHelpers.setField(like, "time", LocalDateTime.now().minusHours(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
		}
		relogin("13800000411", "pw0411");
		MessageOfMiaoQuan messages = Robolectric.buildActivity(MessageOfMiaoQuan.class,
				new Intent().setClassName("jk.himoli.com.cn", MessageOfMiaoQuan.class.getName())).setup().get();
		ListView messageList = laidOutList(messages.getWindow().getDecorView());
		waitFor(() -> find(messageList, "睡前少喝水") >= 0);
		assertTrue(find(messageList, "赞了你的帖子") >= 0);
		// each under its own title
		assertEquals(find(messageList, "赞了你的帖子"), find(messageList, "有人赞了我"));
		assertEquals(find(messageList, "睡前少喝水"), find(messageList, "有了新的评论"));
		assertEquals(find(messageList, "赞了你的帖子"), find(messageList, "2小时前"));

		// the author sees the comment without its quoted floor or 删除, and replies to it: the reply quotes its floor and shows 楼主
		QuanZi own = openCircle(601);
		ListView ownPosts = laidOutList(own.findViewById(R.id.quan_viewpager));
		waitFor(() -> find(ownPosts, "晨起血压偏高怎么办") >= 0);
		clickRow(ownPosts, find(ownPosts, "晨起血压偏高怎么办"));
		PostDetails read = next(own, PostDetails.class);
		ListView thread = laidOutList(read.getWindow().getDecorView());
		waitFor(() -> find(thread, "睡前少喝水") >= 0);
		View others = row(thread, "睡前少喝水");
		assertEquals(View.GONE, others.findViewById(R.id.comment_tv_content).getVisibility());
		assertEquals(View.GONE, others.findViewById(R.id.comment_tv_delete).getVisibility());
		others.findViewById(R.id.comment_tv_replyto).performClick();
		Dialog reply = ShadowDialog.getLatestDialog();
		((EditText) reply.findViewById(R.id.comment_edit_input)).setText("谢谢，明天试试");
		reply.findViewById(R.id.comment_btn_send).performClick();
		waitFor(() -> find(thread, "谢谢，明天试试") >= 0);
		View answer = row(thread, "谢谢，明天试试");
		assertEquals(View.VISIBLE, answer.findViewById(R.id.comment_tv_content).getVisibility());
		TextView bloger = (TextView) answer.findViewById(R.id.comment_tv_bloger); // the post author's comment
		assertEquals(View.VISIBLE, bloger.getVisibility());
		assertEquals("楼主", bloger.getText().toString());
		assertEquals(View.GONE, others.findViewById(R.id.comment_tv_bloger).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a post to circle fsid through QuanZi and Post (no picture), as the author does. */
	private void writePost(int fsid, String title, String content) {
		QuanZi circle = openCircle(fsid);
		waitFor(() -> circle.findViewById(R.id.quan_btn_post).getVisibility() == View.VISIBLE
				&& header(circle).length() > 0);
		circle.findViewById(R.id.quan_btn_post).performClick();
		Post post = next(circle, Post.class);
		((EditText) post.findViewById(R.id.post_et_title)).setText(title);
		((EditText) post.findViewById(R.id.post_et_content)).setText(content);
		post.findViewById(R.id.post_tv_post).performClick();
		runUpload();
	}

	// Rule: Post refuses a post without a title, then one without text, and sends nothing.
	@Test
	public void emptyPostIsRefused() throws Exception {
		login("13800000413", "pw0413");
		QuanZi circle = openCircle(603);
		waitFor(() -> header(circle).startsWith("健步走俱乐部|"));
		circle.findViewById(R.id.quan_btn_post).performClick();
		Post post = next(circle, Post.class);
		((EditText) post.findViewById(R.id.post_et_content)).setText("今天走了一万二");
		post.findViewById(R.id.post_tv_post).performClick();
		assertEquals("要加标题哦", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.post_et_title)).setText("打卡");
		((EditText) post.findViewById(R.id.post_et_content)).setText("   ");
		post.findViewById(R.id.post_tv_post).performClick();
		assertEquals("写点什么吧", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedService());
		assertTrue(!post.isFinishing());
	}

	// A reader favourites a post (it shows in MyCollection) and reports it; the circle's admin changes the
	// circle's labels and note in SterSettings.
	@Test
	public void favouriteReportAndCircleSettings() throws Exception {
		register("13900000602", "admin602"); // runs circle 602 (data/quanzi.txt)
		login("13800000414", "pw0414");
		QuanZi circle = openCircle(602);
		waitFor(() -> header(circle).startsWith("控糖生活圈|"));
		circle.findViewById(R.id.quan_btn_join).performClick();
		waitFor(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
		writePost(602, "控糖早餐分享", "燕麦加鸡蛋，餐后两小时7.2");

		relogin("13900000602", "admin602");
		QuanZi reader = openCircle(602);
		ListView posts = laidOutList(reader.findViewById(R.id.quan_viewpager));
		waitFor(() -> find(posts, "控糖早餐分享") >= 0);
		clickRow(posts, find(posts, "控糖早餐分享"));
		PostDetails details = next(reader, PostDetails.class);
		TextView collect = (TextView) details.findViewById(R.id.post_tv_collect);
		waitFor(() -> "收藏".equals(collect.getText().toString()));
		collect.performClick();
		waitFor(() -> "已收藏".equals(collect.getText().toString()));
		details.findViewById(R.id.post_tv_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.report_tv_advertisement).performClick();
		TextView report = (TextView) details.findViewById(R.id.post_tv_report);
		waitFor(() -> "已举报".equals(report.getText().toString()));
		MyCollection favourites = Robolectric.buildActivity(MyCollection.class,
				new Intent().setClassName("jk.himoli.com.cn", MyCollection.class.getName())).setup().get();
		waitFor(() -> find(listIn(favourites.getWindow().getDecorView()), "控糖早餐分享") >= 0);

		// the admin's settings: the circle as QuanZi holds it
		java.util.HashMap<String, Object> p = new java.util.HashMap<String, Object>();
		p.put("action", "getFriendSterArticle");
		p.put("fs_id", 602);
		p.put("userid", app.getLoginUid());
		p.put("pages", 1);
		String ster = app.getJSONObject("", "http://api.quanzi.example/action/json_201411/guanai_quanzi.jsp", true, p).toString();
		SterSettings settings = Robolectric.buildActivity(SterSettings.class,
				new Intent().setClassName("jk.himoli.com.cn", SterSettings.class.getName()).putExtra("ster", ster)).setup().get();
		settings.findViewById(R.id.setting_ll_label).performClick();
		Intent labelIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		SterLabel label = Robolectric.buildActivity(SterLabel.class, labelIntent).setup().get();
		((EditText) label.findViewById(R.id.ster_et_label)).setText("食谱");
		label.findViewById(R.id.ster_btn_add).performClick();
		label.findViewById(R.id.ster_tv_submit).performClick();
		waitFor(label::isFinishing);
		shadowOf(settings).receiveResult(labelIntent, shadowOf(label).getResultCode(), shadowOf(label).getResultIntent());
		assertEquals("饮食、运动、食谱", ((TextView) settings.findViewById(R.id.setting_tv_label)).getText().toString());

		settings.findViewById(R.id.setting_ll_note).performClick();
		Intent noteIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		SterNote note = Robolectric.buildActivity(SterNote.class, noteIntent).setup().get();
		((EditText) note.findViewById(R.id.ster_et_note)).setText("糖友互助，分享食谱与血糖记录");
		note.findViewById(R.id.ster_tv_submit).performClick();
		waitFor(note::isFinishing);
		shadowOf(settings).receiveResult(noteIntent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
		assertEquals("糖友互助，分享食谱与血糖记录", ((TextView) settings.findViewById(R.id.setting_tv_note)).getText().toString());

		// a fresh look at the circle shows both
		QuanZi again = openCircle(602);
		waitFor(() -> header(again).contains("|糖友互助，分享食谱与血糖记录|"));
	}

	// Refusal: joining a circle one already belongs to shows the server's refusal and changes nothing.
	@Test
	public void joiningTwiceIsRefused() throws Exception {
		login("13800000415", "pw0415");
		QuanZi circle = openCircle(604);
		waitFor(() -> header(circle).startsWith("银发养生堂|"));
		circle.findViewById(R.id.quan_btn_join).performClick();
		waitFor(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
		circle.findViewById(R.id.quan_btn_join).performClick();
		waitFor(() -> "您已是圈子成员".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> header(circle).contains("|帖子|0|"));
	}

	// Own posts (GuanaiFmailyTaskActivity): a failed load ends the pull, so a later pull loads; a pull down after
	// the end of the list was reached turns paging on again while more posts exist; the screen survives a rotation.
	@Test
	public void ownPostsReloadAfterAFailurePageAgainAfterAPullDownAndSurviveARotation() throws Exception {
		User me = login("13800000416", "pw0416");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<GuanaiFmailyTaskActivity> screen = Robolectric.buildActivity(GuanaiFmailyTaskActivity.class).setup();
		waitFor(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(cm).setActiveNetworkInfo(online);
		for (int i = 0; i < 3; i++) {
			postMoment(me.getUid(), 603, "散步第" + i + "天");
		}
		PullToRefreshScrollView posts = ownPosts(screen.get());
		posts.doPullRefreshing(true, 0);
		waitFor(() -> rowCount(posts) == 3);
		assertEquals(false, posts.isPullLoadEnabled());
		for (int i = 3; i < 25; i++) {
			postMoment(me.getUid(), 603, "散步第" + i + "天");
		}
		posts.doPullRefreshing(true, 0);
		waitFor(() -> rowCount(posts) == 20);
		assertTrue(posts.isPullLoadEnabled());

		screen.recreate();
		waitFor(() -> rowCount(ownPosts(screen.get())) == 20);
	}

	/** The pull view of the first page, 我的安在. */
	private static PullToRefreshScrollView ownPosts(GuanaiFmailyTaskActivity screen) {
		Fragment first = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
		return (PullToRefreshScrollView) first.getView().findViewById(R.id.refreshScrollView);
	}

	private static int rowCount(PullToRefreshScrollView posts) {
		return ((ViewGroup) posts.getRefreshableView().getChildAt(0)).getChildCount();
	}
}
