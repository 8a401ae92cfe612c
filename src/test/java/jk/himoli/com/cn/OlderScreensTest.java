/*
 * Exercises the app's older screens, each built with Robolectric by its class, after seeding
 * users, follows, moments and comments through ApiClient and the app's request calls. Screen
 * content is read generically: list finds the first ListView in a view tree, row and count leave
 * out header and footer views, and text flattens every TextView under a view into one string
 * joined with "|", which the assertions match against. Navigation is followed through next, which
 * checks the started intent's target and builds that activity. Uploads run by building AppService
 * from the intent a screen started and calling startCommand by hand.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import com.amap.api.location.AMapLocation;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import net.tortavia.app.AppService;
import net.tortavia.app.ui.AlarmSetting;
import net.tortavia.app.ui.AttenTweet;
import net.tortavia.app.ui.CareList;
import net.tortavia.app.ui.CarePiety;
import net.tortavia.app.ui.CareRemind;
import net.tortavia.app.ui.Discover;
import net.tortavia.app.ui.EventsNearby;
import net.tortavia.app.ui.MainHost;
import net.tortavia.app.ui.MomentHost;
import net.tortavia.app.ui.PostMoment;
import net.tortavia.app.ui.PrivatecustomDetail;
import net.tortavia.app.ui.ShortMessageNew;
import net.tortavia.app.ui.SmallTaklDetails;
import net.tortavia.app.ui.SmallTalk;
import net.tortavia.app.ui.Talk;
import net.tortavia.app.ui.TasksList;
import net.tortavia.app.ui.ValueFromActivity;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.bean.User;

/**
 * The older screens that Android opens by their names: the moments tab and small talk, the
 * piety sign-in and the care and task lists, reminders.
 */
public class OlderScreensTest extends JobTest {

	/**
	 * Checks the next started intent's target class and builds that activity fully set up; callers
	 * cast the result to the expected class.
	 */
	private static Activity next(Activity from, Class<? extends Activity> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** A moment posted with the app's own call, as its author. */
	private void post(int author, String content) throws Exception {
		Tweet t = new Tweet();
		t.setAuthorId(author);
		// Every moment seeded through post goes to this same circle.
		t.setFsid(419); // the public circle
		t.setTitle("");
		t.setBody(content);
		assertTrue(ApiClient.postTweet(app, t).OK());
	}

	/** The id of the user's newest moment, as small talk lists it. */
	private int lastPost(User me) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getFriendSters");
		params.put("userid", me.getUid());
		// Reads art_id of the first element of artArr; this throws if artArr is empty, so the user
		// must have posted at least one moment.
		return app.getJSONObject("t", "http://api.example/action/json_201411/jigou.jsp", true, params).getJSONArray("artArr").getJSONObject(0)
				.getInt("art_id");
	}

	private static int count(ListView list) {
		// Counts data rows only: an adapter of 5 entries with 1 header and 1 footer gives 3; with
		// no adapter yet it gives 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	// The moments tab (followed moments, care tips, messages) and small talk
	@Test
	public void momentsTabAndSmallTalk() throws Exception {
		// The friend registers first and the user logs in last, so the screens act as the user.
		int friend = Integer.parseInt(register("13900000042", "pw4242"));
		User me = login("13800000042", "pw4242");
		// The user follows the friend, so the followed-moments tab shows only the friend's moment.
		assertTrue(ApiClient.addAtten(app, me.getUid(), friend).OK());
		post(friend, "公园里的花开了");
		post(me.getUid(), "今天走了一万步");
		HashMap<String, Object> params = new HashMap<String, Object>(); // the friend comments on it, from their phone
		params.put("action", "addarticlecomm");
		params.put("userid", friend);
		// The friend's comment goes on the user's newest moment, so it appears among the user's
		// messages.
		params.put("fs_art_id", lastPost(me));
		params.put("content", "真棒");
		assertTrue(app.postResult("http://moments.example/action/json_201411/jigou.jsp", params, "artJson").OK());

		MomentHost host = Robolectric.buildActivity(MomentHost.class).setup().get();
		AttenTweet atten = tab(host, AttenTweet.class); // moments of the people I follow
		ListView tweets = list(atten.getWindow().getDecorView());
		waitFor(() -> count(tweets) == 1);
		assertTrue(text(row(tweets, 0)).contains("公园里的花开了"));

		((RadioButton) host.findViewById(R.id.radio_tab2)).setChecked(true);
		CareRemind remind = tab(host, CareRemind.class); // care tips
		ListView tips = list(remind.getWindow().getDecorView());
		// Three care tips are listed; the first row's flattened text begins with its title.
		waitFor(() -> count(tips) == 3);
		assertTrue(text(row(tips, 0)).startsWith("给父母打一个电话|"));
		// performItemClick takes positions that include headers, so the header count is added to
		// reach the first data row.
		tips.performItemClick(row(tips, 0), tips.getHeaderViewsCount(), 0);
		PrivatecustomDetail tip = (PrivatecustomDetail) next(remind, PrivatecustomDetail.class);
		WebView body = (WebView) tip.findViewById(R.id.tv_pcservice_content);
		// The tip's body is loaded into a WebView with loadDataWithBaseURL; the shadow records the
		// last such call and its data.
		waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.startsWith("常给父母打电话"));

		((RadioButton) host.findViewById(R.id.radio_tab3)).setChecked(true);
		ShortMessageNew messages = tab(host, ShortMessageNew.class); // comments on my moments
		ListView msgs = list(messages.getWindow().getDecorView());
		waitFor(() -> count(msgs) == 1);
		// The message row names the commenter by account, then the comment.
		assertTrue(text(row(msgs, 0)).contains("13900000042评论了你：真棒"));

		SmallTalk talk = Robolectric.buildActivity(SmallTalk.class).setup().get(); // my family's moments
		ListView family = list(talk.getWindow().getDecorView());
		// The family list shows one moment: the user's own, without a photo.
		waitFor(() -> count(family) == 1);
		// a moment without a photo or likers shows no picture, in the list and in its detail
		assertEquals(View.GONE, row(family, 0).findViewById(R.id.tweet_list_item_image).getVisibility());
		family.performItemClick(row(family, 0), family.getHeaderViewsCount(), 0);
		SmallTaklDetails plain = (SmallTaklDetails) next(talk, SmallTaklDetails.class);
		waitFor(() -> ((TextView) plain.findViewById(R.id.tweet_details_txt_content)).getText().toString().equals("今天走了一万步"));
		assertEquals(View.GONE, plain.findViewById(R.id.tweet_list_item_image).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.tweet_details_ico_one).getVisibility());
		// a photo moment: small talk's camera, then Talk, which AppService sends
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		talk.findViewById(R.id.talk_ib_camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(talk).getNextStartedActivityForResult().intent;
		// Creates the photo file under the name the camera intent gives in EXTRA_OUTPUT, then
		// reports RESULT_OK with no data, as a camera writing to that output would.
		CareTest.photo(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
		shadowOf(talk).receiveResult(camera, Activity.RESULT_OK, null);
		Talk write = (Talk) next(talk, Talk.class);
		((EditText) write.findViewById(R.id.talk_et_moment)).setText("陪爸爸下棋");
		write.findViewById(R.id.talk_tv_post).performClick();
		Robolectric.buildService(AppService.class, shadowOf(write).getNextStartedService()).create().startCommand(0, 1);
		// After AppService sends the Talk moment, the family list reloads with two moments, the
		// new one in row 0.
		waitFor(() -> count(family) == 2);
		family.performItemClick(row(family, 0), family.getHeaderViewsCount(), 0);
		SmallTaklDetails details = (SmallTaklDetails) next(talk, SmallTaklDetails.class);
		TextView content = (TextView) details.findViewById(R.id.tweet_details_txt_content);
		waitFor(() -> content.getText().toString().equals("陪爸爸下棋"));
		details.findViewById(R.id.tweet_details_item_comment).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.comment_edit_input)).setText("谢谢");
		dialog.findViewById(R.id.comment_btn_send).performClick();
		// The comment dialog's text shows up in the detail's view tree once sent.
		waitFor(() -> text(details.getWindow().getDecorView()).contains("谢谢"));
		details.findViewById(R.id.tweet_details_item_love).performClick();
		waitFor(() -> ((TextView) details.findViewById(R.id.tweet_list_item_txt_love)).getText().toString().equals("1"));
		// One like shows one liker avatar and hides the second slot.
		assertEquals(View.VISIBLE, details.findViewById(R.id.tweet_details_ico_one).getVisibility()); // one liker, one avatar
		assertEquals(View.GONE, details.findViewById(R.id.tweet_details_ico_two).getVisibility());

		// shared from the list into a circle (PostMoment, uploaded by AppService), the list reloads: the moment keeps its like and liker
		row(family, 0).findViewById(R.id.tweet_list_item_tv_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PostMoment share = (PostMoment) next(talk, PostMoment.class);
		waitFor(() -> ((TextView) share.findViewById(R.id.post_txt_share_friendster)).getText().length() > 0);
		share.findViewById(R.id.miao_post).performClick();
		Robolectric.buildService(AppService.class, shadowOf(share).getNextStartedService()).create().startCommand(0, 1);
		// The list reloads with three moments; the liked one is now in row 1.
		waitFor(() -> count(family) == 3);
		View liked = row(family, 1);
		assertEquals("陪爸爸下棋", ((TextView) liked.findViewById(R.id.tweet_list_item_txt_content)).getText().toString());
		assertEquals("1", ((TextView) liked.findViewById(R.id.tweet_list_item_txt_love)).getText().toString());
		assertEquals("1", ((TextView) liked.findViewById(R.id.tweet_list_item_txt_share)).getText().toString());
		// The row's tag holds the moment's JSON; its loveArr still names the user as the liker.
		JSONObject liker = new JSONObject((String) liked.getTag()).getJSONArray("loveArr").getJSONObject(0);
		assertEquals(me.getUid(), liker.getInt("mem_userid"));

		// the author deletes the liked moment from its detail: it closes, and the reloaded list no longer has it
		family.performItemClick(liked, family.getHeaderViewsCount() + 1, 0);
		SmallTaklDetails mine = (SmallTaklDetails) next(talk, SmallTaklDetails.class);
		waitFor(() -> ((TextView) mine.findViewById(R.id.tweet_details_txt_content)).getText().toString().equals("陪爸爸下棋"));
		TextView del = (TextView) mine.findViewById(R.id.tweet_details_img_del);
		assertEquals("删除", del.getText().toString());
		// performClick returns true only when a click listener handled the click.
		assertTrue(del.performClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> mine.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// After the delete the list reloads to two moments, and 今天走了一万步 is again in row 1.
		waitFor(() -> count(family) == 2);
		assertEquals("今天走了一万步", ((TextView) row(family, 1).findViewById(R.id.tweet_list_item_txt_content)).getText().toString());
	}

	// The piety sign-in raises the care points once a day; the care articles and the family's tasks list
	@Test
	public void pietySignInAndCareLists() throws Exception {
		User me = login("13800000043", "pw4343");
		post(me.getUid(), "陪妈妈去公园");
		CarePiety piety = Robolectric.buildActivity(CarePiety.class).setup().get();
		TextView value = (TextView) piety.findViewById(R.id.tv_value);
		TextView signin = (TextView) piety.findViewById(R.id.tv_signin);
		// The care points read 0 before the sign-in.
		waitFor(() -> value.getText().toString().equals("0"));
		assertTrue(signin.isEnabled());
		signin.performClick();
		// The sign-in adds 5 points, and the entry shows under ll_value.
		waitFor(() -> value.getText().toString().equals("5"));
		assertEquals("已签到", signin.getText().toString());
		assertEquals("每日签到|+5|", text(piety.findViewById(R.id.ll_value)));
		// opened again the same day: signed in already, the points stay
		CarePiety again = Robolectric.buildActivity(CarePiety.class).setup().get();
		TextView signin2 = (TextView) again.findViewById(R.id.tv_signin);
		waitFor(() -> !signin2.isEnabled());
		assertEquals("5", ((TextView) again.findViewById(R.id.tv_value)).getText().toString());
		again.findViewById(R.id.tv_know).performClick();
		Activity rules = next(again, ValueFromActivity.class);
		// The rules screen lists the same entry with its points.
		waitFor(() -> text(rules.findViewById(R.id.ll_detail_values)).contains("每日签到|+5|"));

		CareList care = Robolectric.buildActivity(CareList.class).setup().get();
		ListView old = list(care.findViewById(R.id.tab1));
		waitFor(() -> count(old) == 2);
		assertTrue(text(row(old, 0)).contains("老人冬季保暖的五个要点"));
		care.findViewById(R.id.radio_tab2).performClick();
		ListView women = list(care.findViewById(R.id.tab2));
		waitFor(() -> count(women) == 1);
		assertTrue(text(row(women, 0)).contains("职场女性的颈椎保养"));
		// opened again, the user turns to the second tab before the first tab's articles have come: each tab gets its own
		ActivityController<CareList> quick = Robolectric.buildActivity(CareList.class).create();
		quick.get().findViewById(R.id.radio_tab2).performClick();
		// start, postCreate, resume and visible finish the lifecycle that setup() would have run
		// in one call.
		CareList care2 = quick.start().postCreate(null).resume().visible().get();
		ListView old2 = list(care2.findViewById(R.id.tab1));
		ListView women2 = list(care2.findViewById(R.id.tab2));
		// Each tab gets its own articles: two on the first, one on the second.
		waitFor(() -> count(old2) == 2 && count(women2) == 1);
		assertTrue(text(row(women2, 0)).contains("职场女性的颈椎保养"));

		TasksList tasks = Robolectric.buildActivity(TasksList.class).setup().get();
		ListView family = list(tasks.findViewById(R.id.layoutListview));
		waitFor(() -> count(family) == 1);
		// The task row's flattened text holds the account, an empty text view, then the moment's
		// content.
		assertTrue(text(row(family, 0)).contains("13800000043||陪妈妈去公园|"));
		// opened again, it shows the stored list, then the server's; pulled down, it shows a moment posted since
		ActivityController<TasksList> reopened = Robolectric.buildActivity(TasksList.class).create();
		ListView family2 = list(reopened.get().findViewById(R.id.layoutListview));
		// A one-element array lets the anonymous observer increment a count that the lambda below
		// reads.
		int[] loads = { 0 };
		family2.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				loads[0]++;
			}
		});
		reopened.start().postCreate(null).resume().visible();
		// Two changes are counted: the stored list, then the server's.
		waitFor(() -> loads[0] == 2);
		post(me.getUid(), "陪爸爸散步");
		((PullToRefreshListView) family2.getParent()).doPullRefreshing(true, 0);
		waitFor(() -> count(family2) == 2);
	}

	// A reminder set on the alarm screen is handed back to its caller
	@Test
	public void reminderSetAndKept() throws Exception {
		// Index 1 and 2 hold hour and minute, shown as 08:00; indices 4 to 10 hold one flag per
		// weekday box, 0 to 6.
		int[] settings = { 0, 8, 0, 5, 0, 0, 0, 0, 0, 0, 0 };
		Intent in = new Intent(app, AlarmSetting.class).putExtra("settings", settings);
		AlarmSetting alarm = Robolectric.buildActivity(AlarmSetting.class, in).setup().get();
		assertEquals("关闭", ((TextView) alarm.findViewById(R.id.alarm_tv_status)).getText().toString());
		assertEquals("08:00", ((TextView) alarm.findViewById(R.id.alarm_tv_time)).getText().toString());
		alarm.findViewById(R.id.alarm_ll_time).performClick();
		// The time row opens a TimePickerDialog, the latest dialog shown.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		// updateTime sets the picker to 7:30 and the positive button applies it to the screen.
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((TextView) alarm.findViewById(R.id.alarm_tv_time)).getText().toString().equals("07:30"));
		alarm.findViewById(R.id.alarm_cb_weekday0).performClick();
		alarm.findViewById(R.id.alarm_cb_weekday6).performClick();
		// Clicking the title finishes the screen with RESULT_OK and the settings as its result.
		alarm.findViewById(R.id.alarm_tv_title).performClick();
		assertTrue(alarm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(alarm).getResultCode());
		int[] kept = shadowOf(alarm).getResultIntent().getIntArrayExtra("settings");
		// Worked example: hour and minute become 7 and 30, and the flags for weekday0 and weekday6
		// land at indices 4 and 10; the other values come back unchanged.
		assertEquals("[0, 7, 30, 5, 1, 0, 0, 0, 0, 0, 1]", java.util.Arrays.toString(kept));
	}

	/** The view of a list's row (headers not counted). */
	private static View row(ListView list, int i) {
		// i counts data rows; adding the header count gives the adapter position, and the row is
		// inflated fresh without a convertView.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** All texts in a view tree, joined with "|". */
	private static String text(View v) {
		// TextView subclasses such as Button and EditText also end here, so their children are
		// never visited.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		// Children are visited in order and their texts concatenated, so a row with texts a and b
		// gives "a|b|"; a view that is neither text nor group gives "".
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	// Discover → EventsNearby: moments of people whose last position is known, nearest to the user first
	@Test
	public void eventsNearbyListsMomentsNearestFirst() throws Exception {
		int near = Integer.parseInt(register("13900000061", "pw6161"));
		int far = Integer.parseInt(register("13900000062", "pw6262"));
		login("13800000060", "pw6060");
		post(far, "外滩的夜景");
		post(near, "天安门升旗");
		// Stores each author's last position: near is about a kilometre from the fix set below,
		// far in another city.
		Backend.addPosition(near, 39.9087, 116.3975, "北京");
		Backend.addPosition(far, 31.2400, 121.4900, "上海");
		// MainHost.aMapLocation is static, so it is saved here and restored in finally for the
		// tests that run after this one.
		AMapLocation before = MainHost.aMapLocation;
		AMapLocation here = new AMapLocation("lbs"); // the phone's last fix, as MainHost keeps it
		here.setLatitude(39.9000);
		here.setLongitude(116.3900);
		MainHost.aMapLocation = here;
		try {
			Discover discover = Robolectric.buildActivity(Discover.class).setup().get();
			discover.findViewById(R.id.discover_ll_hot_nearby).performClick();
			EventsNearby nearby = (EventsNearby) next(discover, EventsNearby.class);
			ListView rows = list(nearby.getWindow().getDecorView());
			waitFor(() -> count(rows) == 2);
			View first = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
			assertEquals("天安门升旗", ((TextView) first.findViewById(R.id.tweet_list_item_txt_content)).getText().toString());
			// The nearer author's moment comes first, with its distance shown as " 1160m", leading
			// space included.
			assertEquals(" 1160m", ((TextView) first.findViewById(R.id.tweet_list_item_txt_distance)).getText().toString());
		} finally {
			MainHost.aMapLocation = before;
		}
	}

	/** The first list in the view tree. */
	private static ListView list(View v) {
		// Searches depth first in child order and returns the first ListView met, or null if the
		// tree has none.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
