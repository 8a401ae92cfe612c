/*
 * Drives the moment and people screens end to end under Robolectric, moving from screen to screen
 * as a user would after seeding accounts, nicknames, follows, posts and comments through ApiClient
 * and the app's request calls. Navigation goes through next, which takes the intent the previous
 * activity started, checks its target class and builds that activity, so every step also asserts
 * where the app went. Lists are searched row by row by the text under a view id, and checks on
 * loaded data go through waitFor conditions because lists and counts fill in after a screen
 * starts. Tests that change account call switchTo, so the screens that follow act as the saved
 * login.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.tortavia.app.AppService;
import net.tortavia.app.ui.CareTarento;
import net.tortavia.app.ui.HappyBean;
import net.tortavia.app.ui.HotEvents;
import net.tortavia.app.ui.ImageShower;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.More;
import net.tortavia.app.ui.MyAttens;
import net.tortavia.app.ui.MyFans;
import net.tortavia.app.ui.MyProfile;
import net.tortavia.app.ui.PostMoment;
import net.tortavia.app.ui.RelatedToMe;
import net.tortavia.app.ui.SearchUser;
import net.tortavia.app.ui.TweetDetailsNew;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.bean.User;

/** Moments and people: profile, follows and fans, compose, moment detail, hot moments. */
public class MomentTest extends JobTest {

	/** MainHost's tab "more" (More), started with the intent MainHost gives it. */
	private static More more() {
		// The host is only built, not set up, so it can serve as the intent's context without
		// running MainHost's own lifecycle.
		MainHost host = Robolectric.buildActivity(MainHost.class).get();
		// setup() runs create, start and resume, so More's views exist and respond to clicks when
		// the caller gets it.
		return Robolectric.buildActivity(More.class, new Intent(host, More.class)).setup().get();
	}

	/** Follows the activity that from started last: checks its class and shows it. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the next intent queued on from's shadow; if from started nothing this is null, and
		// getComponent() then throws, failing the test here.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Comparing class names pins the navigation target, so a wrong screen fails before
		// anything is built from the intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The unchecked cast holds because the activity is built from cls itself.
		return (T) Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The position of the first row of the list whose view shows text under id, or -1. */
	private static int find(ListView list, int id, String text) {
		ListAdapter a = list.getAdapter();
		// A null adapter means the list has not been filled yet, so find returns -1 and a waitFor
		// on it keeps waiting; each row is inflated fresh with no convertView, so it is read as
		// the adapter would draw it.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			// Rows that lack the id, such as headers or other layouts, are skipped rather than
			// making text throw on a null view.
			if (row.findViewById(id) != null && text.equals(text(row, id))) {
				return i;
			}
		}
		return -1;
	}

	/** Clicks the row at position as a user's tap would. */
	private static void tap(ListView list, int position) {
		// Passes a freshly built row, the position and the adapter's item id, so the list's
		// item-click listener gets the same three values a real tap gives; callers must pass a
		// position that find returned, not -1.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Logs in an existing account as UserLogin does. */
	private User switchTo(String mobile, String pwd) throws Exception {
		// The login must validate, or the test stops here rather than later on a screen that waits
		// for a user.
		User user = ApiClient.login(app, mobile, pwd, "imei", null);
		assertTrue(user.getValidate().OK());
		// Account and password are put on the returned user before saving, so the saved login
		// holds them for later screens.
		user.setAccount(mobile);
		user.setPwd(pwd);
		app.saveLoginInfo(user);
		return user;
	}

	/** Gives user a nickname, as EditMyProfile saves it. */
	private void nick(int user, String name) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "memberinfoedits");
		params.put("userid", user);
		params.put("mem_name", name);
		// A refused edit fails at once, instead of surfacing later as a screen that never shows
		// the nickname.
		assertTrue(app.getResult("http://service.example/action/json_201411/login.jsp", params, null).OK());
	}

	/** The bean task row of HappyBean's group whose title is name. */
	private static View mission(View group, String name) {
		// groupId must name a container whose direct children are all task rows holding
		// mission_tv_title; any other child would make text throw on a null view.
		ViewGroup g = (ViewGroup) group;
		for (int i = 0; i < g.getChildCount(); i++) {
			if (name.equals(text(g.getChildAt(i), R.id.mission_tv_title))) {
				return g.getChildAt(i);
			}
		}
		// null means the task row has not loaded yet; fromBeanTask waits until it is there.
		return null;
	}

	/** More → HappyBean → the bean task name: the screen it opens. */
	private <T extends Activity> T fromBeanTask(String group, int groupId, String name, Class<T> cls) {
		// clickMore opens a fresh More and clicks its bean entry; next then builds HappyBean from
		// the intent More started.
		HappyBean beans = next(clickMore(R.id.more_ll_bean), HappyBean.class);
		// HappyBean's tasks arrive after it starts, so the row is awaited before it is clicked.
		waitFor(() -> mission(beans.findViewById(groupId), name) != null);
		// The click goes to the row's mission_ll_container, the view whose click starts the task's
		// screen.
		mission(beans.findViewById(groupId), name).findViewById(R.id.mission_ll_container).performClick();
		return next(beans, cls);
	}

	private More clickMore(int id) {
		More more = more();
		// Each call builds a new More, so no clicks or state carry over between calls.
		more.findViewById(id).performClick();
		return more;
	}

	// A finds B with SearchUser and follows B; A's profile counts one followed user (MyAttens shows B), and
	// B's profile counts one fan, whom MyFans shows.
	@Test
	public void followAUserFoundBySearchAndTheySeeTheFan() throws Exception {
		// register returns the new user's id as a string; A logs in after B registers, so the
		// screens below act as A.
		int b = Integer.parseInt(register("13900000062", "pw0062"));
		nick(b, "小红");
		nick(login("13900000061", "pw0061").getUid(), "阿明");

		// The bean task 关注关爱达人 opens CareTarento, whose search button leads on to SearchUser.
		CareTarento tarento = fromBeanTask("sys", R.id.happy_ll_sys, "关注关爱达人", CareTarento.class);
		tarento.findViewById(R.id.ib_search).performClick();
		SearchUser search = next(tarento, SearchUser.class);
		// The search box and button are looked up inside the refreshable list, where they sit
		// among its views.
		ListView found = list(search, R.id.search_user_list);
		((TextView) found.findViewById(R.id.search_edt)).setText("小红");
		found.findViewById(R.id.search_btn_search).performClick();
		waitFor(() -> find(found, R.id.search_user_nick, "小红") > 0);
		tap(found, find(found, R.id.search_user_nick, "小红"));
		MyProfile profile = next(search, MyProfile.class);
		// A label of 关注 means A does not follow B yet; the click follows B, after which the label
		// reads 已关注 and B's fan count reads 1.
		waitFor(() -> "关注".equals(text(screen(profile), R.id.myprofile_edit)));
		assertEquals("小红", text(screen(profile), R.id.myprofile_txt_nick));
		screen(profile).findViewById(R.id.myprofile_edit).performClick();
		waitFor(() -> "已关注".equals(text(screen(profile), R.id.myprofile_edit)) && "1".equals(text(screen(profile), R.id.myprofile_fans_count)));

		// A's own profile, reached through More, counts one followed user, and MyAttens lists B by
		// nickname.
		MyProfile mine = next(clickMore(R.id.more_ll_myprofile), MyProfile.class);
		waitFor(() -> "1".equals(text(screen(mine), R.id.myprofile_followers_count)));
		screen(mine).findViewById(R.id.myprofile_item_followers_count).performClick();
		MyAttens attens = next(mine, MyAttens.class);
		waitFor(() -> find(list(attens, R.id.invite_friend_list), R.id.invite_listitem_txt_nick, "小红") >= 0);

		// Saving B's login makes More open B's profile instead of A's.
		switchTo("13900000062", "pw0062");
		MyProfile hers = next(clickMore(R.id.more_ll_myprofile), MyProfile.class);
		waitFor(() -> "1".equals(text(screen(hers), R.id.myprofile_fans_count)));
		screen(hers).findViewById(R.id.myprofile_item_fans_count).performClick();
		MyFans fans = next(hers, MyFans.class);
		ListView fanList = list(fans, R.id.invite_friend_list);
		waitFor(() -> find(fanList, R.id.search_user_nick, "阿明") >= 0);
		// Exactly one row, so A is B's only fan.
		assertEquals(1, fanList.getAdapter().getCount());
	}

	/** The profile user shows, reached as the login user would: More → MyProfile (own), or on through MyAttens. */
	private MyProfile ownProfile() {
		MyProfile mine = next(clickMore(R.id.more_ll_myprofile), MyProfile.class);
		// A non-empty nickname shows that the profile's data has loaded before callers read its
		// counts or list.
		waitFor(() -> !"".equals(text(screen(mine), R.id.myprofile_txt_nick)));
		return mine;
	}

	// From HappyBean's "发表动态" A composes a moment with a picture for the circle 新鲜事 in PostMoment;
	// AppService uploads it; it shows in A's profile and, for B who follows A, in A's profile reached from B's MyAttens.
	@Test
	public void composeAMomentWithAPictureForACircle() throws Exception {
		int a = Integer.parseInt(register("13900000071", "pw0071"));
		nick(a, "阿明");
		int b = Integer.parseInt(register("13900000072", "pw0072"));
		nick(b, "小红");
		// B follows A through the API, so A's moment can later be reached from B's MyAttens.
		assertTrue(ApiClient.addAtten(app, b, a).OK());
		// Switching back makes A the author of the moment composed below.
		switchTo("13900000071", "pw0071");

		PostMoment compose = fromBeanTask("day", R.id.happy_ll_day, "发表动态", PostMoment.class);
		View page = screen(compose);
		// The circle label reads 新鲜事 once PostMoment has loaded its circles.
		waitFor(() -> "新鲜事".equals(text(page, R.id.post_txt_share_friendster)));
		page.findViewById(R.id.post_share_friendster).performClick();
		AlertDialog circles = ShadowAlertDialog.getLatestAlertDialog();
		// The circle dialog offers two entries; choosing the first keeps 新鲜事.
		assertEquals(2, circles.getListView().getAdapter().getCount());
		shadowOf(circles).clickOnItem(0);
		assertEquals("新鲜事", text(page, R.id.post_txt_share_friendster));

		page.findViewById(R.id.post_item_image_one).performClick();
		// The first choice of the picture dialog starts an activity for a result, which is
		// answered below with the photo's file uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
		File photo = CareTest.photo("park.jpg");
		// Delivers the photo as the result of that request, as a picker would return it.
		shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// After one picture the second image slot becomes visible for the next one.
		assertEquals(View.VISIBLE, page.findViewById(R.id.post_item_image_two).getVisibility());
		((TextView) page.findViewById(R.id.post_edit_content)).setText("公园里的菊花开了");
		page.findViewById(R.id.miao_post).performClick();
		// Posting hands the upload to AppService; Robolectric does not run started services by
		// itself, so the test builds the service from this intent and calls startCommand.
		Intent upload = shadowOf(compose).getNextStartedService();
		assertEquals(AppService.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildService(AppService.class, upload).create().startCommand(0, 1);
		// Waits for a broadcast from the app whose int extra action equals 131093, sent once the
		// service has handled the upload.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("action", 0) == 131093));

		MyProfile mine = ownProfile();
		ListView moments = list(mine, R.id.myprofile_list);
		waitFor(() -> find(moments, R.id.tweet_list_item_txt_content, "公园里的菊花开了") > 0);
		View row = moments.getAdapter().getView(find(moments, R.id.tweet_list_item_txt_content, "公园里的菊花开了"), null, moments);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tweet_list_item_image_one).getVisibility());
		// Each row's tag holds the moment's JSON text: fs_id 419 is the circle chosen above and
		// picArr holds the one uploaded picture.
		JSONObject moment = new JSONObject((String) row.getTag());
		assertEquals(419, moment.getInt("fs_id"));
		assertEquals(1, moment.getJSONArray("picArr").length());

		switchTo("13900000072", "pw0072");
		MyProfile hers = ownProfile();
		// myprofile_followers_count counts the users B follows, as it counted A's followed user in
		// the first test.
		waitFor(() -> "1".equals(text(screen(hers), R.id.myprofile_followers_count)));
		screen(hers).findViewById(R.id.myprofile_item_followers_count).performClick();
		MyAttens attens = next(hers, MyAttens.class);
		ListView followed = list(attens, R.id.invite_friend_list);
		waitFor(() -> find(followed, R.id.invite_listitem_txt_nick, "阿明") >= 0);
		tap(followed, find(followed, R.id.invite_listitem_txt_nick, "阿明"));
		MyProfile his = next(attens, MyProfile.class);
		ListView hisMoments = list(his, R.id.myprofile_list);
		waitFor(() -> find(hisMoments, R.id.tweet_list_item_txt_content, "公园里的菊花开了") > 0);
		// The button on A's profile, seen by B, reads 已关注 because B follows A.
		assertEquals("已关注", text(screen(his), R.id.myprofile_edit));
	}

	/** user posts a moment with a picture in 新鲜事 through the app's upload call. */
	private void postWithPicture(int user, String text) throws Exception {
		Tweet tweet = new Tweet();
		tweet.setAuthorId(user);
		tweet.setFsid(419);
		tweet.setBody(text);
		// System.nanoTime() gives each call a new file name, so two posts never share one photo
		// file.
		tweet.addFile(CareTest.photo("m" + System.nanoTime() + ".jpg"));
		assertTrue(ApiClient.postTweet(app, tweet).OK());
	}

	/** user comments on the moment as TweetDetailsNew sends it. */
	private void comment(int user, int moment, String text) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "addarticlecomm");
		params.put("userid", user);
		params.put("fs_art_id", moment);
		params.put("content", text);
		assertTrue(app.postResult("http://app.example/action/json_201411/jigou.jsp", params, "artJson").OK());
	}

	/** HappyBean's "评论热门动态" → HotEvents, its list once it shows rows. */
	private HotEvents hotEvents() {
		HotEvents hot = fromBeanTask("day", R.id.happy_ll_day, "评论热门动态", HotEvents.class);
		// The activity is returned only once its list has rows, so callers can search it at once.
		waitFor(() -> list(hot, R.id.listview).getAdapter().getCount() > 0);
		return hot;
	}

	/** Opens the moment showing text from the list of from. */
	private TweetDetailsNew open(Activity from, ListView list, String text) {
		// Waits for the moment's row, taps it, then waits until the detail shows the same content,
		// so the detail's data has loaded before callers check it.
		waitFor(() -> find(list, R.id.tweet_list_item_txt_content, text) >= 0);
		tap(list, find(list, R.id.tweet_list_item_txt_content, text));
		TweetDetailsNew detail = next(from, TweetDetailsNew.class);
		waitFor(() -> text.equals(text(screen(detail), R.id.tweet_details_txt_content)));
		return detail;
	}

	// B opens A's moment from HotEvents, looks at its picture, comments and likes it and sees the counts;
	// A opens it from the own profile and deletes it, and it is gone.
	@Test
	public void commentLikeAndDeleteAMoment() throws Exception {
		int a = Integer.parseInt(register("13900000081", "pw0081"));
		nick(a, "阿明");
		// A posts before B logs in, so B later meets the moment as someone else's.
		postWithPicture(a, "今天的晚霞");
		nick(login("13900000082", "pw0082").getUid(), "小红");

		HotEvents hot = hotEvents();
		TweetDetailsNew detail = open(hot, list(hot, R.id.listview), "今天的晚霞");
		View page = screen(detail);
		assertEquals("阿明", text(page, R.id.tweet_details_txt_nick));
		// The delete icon stays hidden because B is not the author.
		assertEquals(View.GONE, page.findViewById(R.id.tweet_details_img_del).getVisibility());

		page.findViewById(R.id.tweet_list_item_image_one).performClick();
		Intent show = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageShower.class.getName(), show.getComponent().getClassName());
		// The images extra carries the picture URLs; the first must contain "_550.".
		assertTrue(show.getStringArrayListExtra("images").get(0).contains("_550."));
		// Building ImageShower from the intent checks that it starts with what the detail passed
		// it.
		Robolectric.buildActivity(ImageShower.class, show).setup();

		page.findViewById(R.id.tweet_details_item_comment).performClick();
		android.app.Dialog input = ShadowDialog.getLatestDialog();
		((TextView) input.findViewById(R.id.comment_edit_input)).setText("真美");
		input.findViewById(R.id.comment_btn_send).performClick();
		// The comment count reads 1 once the comment is stored, and the comment container then
		// holds one row with its text.
		waitFor(() -> "1".equals(text(page, R.id.tweet_details_item_txt_comment)));
		ViewGroup comments = (ViewGroup) page.findViewById(R.id.tweet_details_comment_container);
		assertEquals(1, comments.getChildCount());
		assertEquals("真美", text(comments.getChildAt(0), R.id.comment_list_txt_content));

		page.findViewById(R.id.tweet_details_item_love).performClick();
		waitFor(() -> "1".equals(text(page, R.id.tweet_details_item_txt_love)));

		// B shares it to 新鲜事 (PostMoment with the moment, uploaded by AppService): its share count grows
		page.findViewById(R.id.tweet_details_item_share).performClick();
		// The first entry of the share dialog opens PostMoment filled with this moment's content.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PostMoment share = next(detail, PostMoment.class);
		waitFor(() -> "新鲜事".equals(text(screen(share), R.id.post_txt_share_friendster)));
		assertEquals("今天的晚霞", text(screen(share), R.id.post_edit_content));
		screen(share).findViewById(R.id.miao_post).performClick();
		Robolectric.buildService(AppService.class, shadowOf(share).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("action", 0) == 131093));
		((com.lee.pullrefresh.ui.PullToRefreshScrollView) detail.findViewById(R.id.tweet_details_pullview)).doPullRefreshing(true, 0);
		waitFor(() -> "1".equals(text(page, R.id.tweet_details_item_txt_share)));

		// B's profile counts the moment among B's footprints (RelatedToMe)
		MyProfile hers = ownProfile();
		// B's count reads 2 after B's actions on this moment, and RelatedToMe lists it.
		waitFor(() -> "2".equals(text(screen(hers), R.id.myprofile_comments_count)));
		screen(hers).findViewById(R.id.myprofile_item_comments_count).performClick();
		RelatedToMe related = next(hers, RelatedToMe.class);
		waitFor(() -> find(list(related, R.id.invite_friend_list), R.id.tweet_list_item_txt_content, "今天的晚霞") >= 0);

		switchTo("13900000081", "pw0081");
		MyProfile mine = ownProfile();
		ListView moments = list(mine, R.id.myprofile_list);
		TweetDetailsNew own = open(mine, moments, "今天的晚霞");
		assertEquals(View.VISIBLE, screen(own).findViewById(R.id.tweet_details_img_del).getVisibility());
		screen(own).findViewById(R.id.tweet_details_img_del).performClick();
		// Confirming with the dialog's positive button deletes the moment; the detail then
		// finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(own::isFinishing);
		// The same list on A's profile reloads and no longer has the row.
		waitFor(() -> find(moments, R.id.tweet_list_item_txt_content, "今天的晚霞") < 0);
	}

	// HotEvents lists moments by their number of comments; CareTarento lists the users with the most fans first.
	@Test
	public void hotMomentsByCommentsAndPeopleByFans() throws Exception {
		int a = Integer.parseInt(register("13900000091", "pw0091"));
		nick(a, "阿明");
		int b = Integer.parseInt(register("13900000092", "pw0092"));
		nick(b, "小红");
		postMoment(a, 419, "早安");
		postMoment(b, 419, "晚安");
		int c = login("13900000093", "pw0093").getUid();
		nick(c, "老王");
		// C and B follow A, and A follows B: A has two fans, B one, C none, which fixes
		// CareTarento's order below.
		assertTrue(ApiClient.addAtten(app, c, a).OK());
		assertTrue(ApiClient.addAtten(app, b, a).OK());
		assertTrue(ApiClient.addAtten(app, a, b).OK());

		HotEvents hot = hotEvents();
		ListView list = list(hot, R.id.listview);
		int earlier = find(list, R.id.tweet_list_item_txt_content, "早安");
		// Before any comments, 早安 is second, behind 晚安.
		assertEquals(1, earlier);
		// The adapter's item id is used as the moment id the comment goes to.
		comment(c, (int) list.getAdapter().getItemId(earlier), "早");
		comment(b, (int) list.getAdapter().getItemId(earlier), "早上好");
		// pull down to refresh
		((PullToRefreshListView) hot.findViewById(R.id.listview)).doPullRefreshing(true, 0);
		// The refresh refills the same adapter, so the same ListView is read again.
		ListView again = list;
		waitFor(() -> find(again, R.id.tweet_list_item_txt_content, "早安") == 0);
		// With two comments 早安 moves to the top and its row shows 2; 晚安 is second.
		assertEquals("2", text(again.getAdapter().getView(0, null, again), R.id.tweet_list_item_txt_comment));
		assertEquals(1, find(again, R.id.tweet_list_item_txt_content, "晚安"));

		CareTarento tarento = fromBeanTask("sys", R.id.happy_ll_sys, "关注关爱达人", CareTarento.class);
		android.widget.GridView grid = (android.widget.GridView) ((com.lee.pullrefresh.ui.PullToRefreshGridView) tarento
				.findViewById(R.id.pull_grid_view)).getRefreshableView();
		// All three users are listed, A first with 2 fans, then B.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("阿明", text(first, R.id.tarento_tv_nick));
		assertEquals("2", text(first, R.id.tarento_tv_fans));
		assertEquals("小红", text(grid.getAdapter().getView(1, null, grid), R.id.tarento_tv_nick));
	}

	// An empty comment is not sent (the send button stays as it is and nothing is stored); only the author sees "删除".
	@Test
	public void emptyCommentIsNotSentAndOnlyTheAuthorMayDelete() throws Exception {
		int a = Integer.parseInt(register("13900000101", "pw0101"));
		postMoment(a, 419, "雨后");
		login("13900000102", "pw0102");
		HotEvents hot = hotEvents();
		TweetDetailsNew detail = open(hot, list(hot, R.id.listview), "雨后");
		View page = screen(detail);
		assertEquals(View.GONE, page.findViewById(R.id.tweet_details_img_del).getVisibility());
		page.findViewById(R.id.tweet_details_item_comment).performClick();
		android.app.Dialog input = ShadowDialog.getLatestDialog();
		((TextView) input.findViewById(R.id.comment_edit_input)).setText("   ");
		Button send = (Button) input.findViewById(R.id.comment_btn_send);
		send.performClick();
		// The button's label stays 发送 and the dialog stays open, so nothing was sent.
		assertEquals("发送", send.getText().toString());
		assertTrue(input.isShowing());
		// Running the main looper's pending work lets any update the click queued take effect
		// before the count is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("", text(page, R.id.tweet_details_item_txt_comment));
	}
}
