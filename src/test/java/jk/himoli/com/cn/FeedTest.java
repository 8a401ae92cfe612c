/*
 * Robolectric tests that log in with the inherited helpers, build MainActivity, take its
 * IndexActivity tab and drive the feed's views, polling with waitFor for replies that arrive
 * later. Screens started for a result are answered by hand: the test keeps the IntentForResult and
 * passes a result back with receiveResult, playing the gallery and camera by writing real JPEG
 * files. Rows and grid cells exist only once laid out, so row, cell and width first measure the
 * whole window at 480 by 2400 pixels. The native graphics mode on the class gives real bitmaps, so
 * picture widths can be read back and a screenshot saved.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brareza.Zxing.Demo.CaptureActivity;
import com.jeremyfeinstein.slidingmenu.SlidingMenu;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import net.tortavia.app.ui.About;
import net.tortavia.app.ui.AddTopicActivity;
import net.tortavia.app.ui.BindDevice;
import net.tortavia.app.ui.EditMyProfile;
import net.tortavia.app.ui.Guanai;
import net.tortavia.app.ui.HealthService;
import net.tortavia.app.ui.MyFamilyActivity;
import net.tortavia.app.ui.MyFamilyHealthActivity;
import net.tortavia.app.ui.SystemMessage;
import net.tortavia.app.ui.ImageShower;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MainActivity;
import net.velsaro.app.bean.User;
import net.velsaro.app.widget.GalleryViewPager;

/** The family home feed and publishing a topic with photos, from MainActivity after a login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest extends JobTest {

	// A topic with a text, a gallery picture and a camera photo goes to the top of the feed with its pictures; a comment shows under it
	@Test
	public void publishedTopicShowsInTheFeedWithItsPicturesAndComment() throws Exception {
		login("13800000011", "secret11");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexActivity index = tab(main, IndexActivity.class);
		ListView feed = ((PullToRefreshListView) index.findViewById(R.id.refreshListView)).getRefreshableView();
		// Later row lookups need an adapter to exist, so the test waits for the feed's first reply
		// to set one.
		waitFor(() -> feed.getAdapter() != null);

		index.findViewById(R.id.publish).performClick();
		// The publish screen is started for a result; keeping the IntentForResult lets the test
		// return AddTopicActivity's outcome to index once it finishes.
		IntentForResult publish = shadowOf(index).getNextStartedActivityForResult();
		assertEquals(AddTopicActivity.class.getName(), publish.intent.getComponent().getClassName());
		AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class, publish.intent).setup().get();
		((EditText) add.findViewById(R.id.et_content)).setText("周末一起去爬山");
		// Each slot opens a chooser dialog; the gallery and camera helpers answer it and the
		// started activity in turn.
		pickFromGallery(add, R.id.ib_img1, picture("a.jpg", 64, 48, Color.RED));
		takeWithCamera(add, R.id.ib_img2, 40, 30, Color.BLUE);
		// With two slots filled, the third slot is now shown for another picture.
		assertEquals(View.VISIBLE, add.findViewById(R.id.ib_img3).getVisibility());
		add.findViewById(R.id.btn_publish).performClick();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Robolectric does not return a result between separately built activities, so it is
		// handed back here as the system would.
		shadowOf(index).receiveResult(publish.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

		// row returns null until the new topic is laid out as a child, so the null check comes
		// before reading its text.
		waitFor(() -> row(main, feed, 0) != null && "周末一起去爬山".equals(text(row(main, feed, 0), R.id.tv_family_content)));
		View row = row(main, feed, 0);
		GridView photos = (GridView) row.findViewById(R.id.gv_family_photo);
		// One cell for each picture sent: the red gallery picture and the blue camera photo.
		assertEquals(2, photos.getAdapter().getCount());
		// the pictures come back from the server as the images that were sent
		waitFor(() -> width(main, photos, 0) == 64 && width(main, photos, 1) == 40);

		// a tap on a picture opens the viewer on it
		cell(photos, 1).findViewById(R.id.iv_img_content).performClick();
		// The feed lives in the index tab, so the viewer's intent is read from index, not main.
		Intent shower = shadowOf(index).getNextStartedActivity();
		assertEquals(ImageShower.class.getName(), shower.getComponent().getClassName());
		ImageShower viewer = Robolectric.buildActivity(ImageShower.class, shower).setup().get();
		GalleryViewPager pager = (GalleryViewPager) viewer.findViewById(R.id.image_shower_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// The viewer opens on the tapped picture, the second of two, index 1.
		assertEquals(1, pager.getCurrentItem());

		// comment on it
		row.findViewById(R.id.iv_hint_more).performClick();
		// The comment bar belongs to the screen, not the row; the row's icon only makes it appear.
		assertEquals(View.VISIBLE, index.findViewById(R.id.ll_comment_layout).getVisibility());
		((EditText) index.findViewById(R.id.et_comment_msg)).setText("好啊，我也去");
		index.findViewById(R.id.sendComment).performClick();
		// The same row view is read again; the comment is added to it in place before any refresh.
		LinearLayout comments = (LinearLayout) row.findViewById(R.id.ll_comment);
		waitFor(() -> comments.getChildCount() == 1);
		// Only the text after the full-width colon is known here; the name before it is checked
		// after the refresh.
		assertTrue(((TextView) comments.getChildAt(0)).getText().toString().endsWith("：好啊，我也去"));

		// the comment is stored: a pulled-down feed shows it under the topic, by the commenter's name
		((PullToRefreshListView) index.findViewById(R.id.refreshListView)).doPullRefreshing(true, 0);
		// A refresh can replace the row views, so row is looked up again; the expected name is the
		// login account.
		waitFor(() -> "13800000011：好啊，我也去".equals(firstComment(row(main, feed, 0))));
		Start.screenshot(main, new File("target/feed.png"));
	}

	// A member's tile shows their latest reading (an abnormal one offers care), a member without readings gets the hint;
	// the reading's card opens the member's health screen
	@Test
	public void memberTilesShowTheLatestReading() throws Exception {
		int sister = Integer.parseInt(register("13800000014", "secret14"));
		User me = login("13800000015", "secret15");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "friendSterUserFamilyAdd");
		params.put("userid", me.getUid());
		params.put("username", "13800000014");
		params.put("password", "secret14");
		params.put("guanxi", "妹妹");
		assertTrue(app.getResult("http://app.example/action/json_201411/friendster.jsp", params, null).OK());
		params = new HashMap<String, Object>();
		params.put("action", "addbpdata");
		params.put("userid", me.getUid());
		params.put("bp_sbp", 150);
		params.put("bp_dbp", 95);
		params.put("bp_pulse", 72);
		assertTrue(app.getResult("http://health.example/action/json_201411/bloodpressure.jsp", params, null).OK());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexActivity index = tab(main, IndexActivity.class);
		ListView feed = ((PullToRefreshListView) index.findViewById(R.id.refreshListView)).getRefreshableView();
		waitFor(() -> feed.getAdapter() != null);
		// findViewById on the ListView searches only attached children, so the header must be laid
		// out before its tiles can be found.
		layout(main);
		LinearLayout tiles = (LinearLayout) feed.findViewById(R.id.ll_family_headpic);
		waitFor(() -> tiles.getChildCount() == 3);

		tiles.getChildAt(0).performClick();
		// The first tile is the logged-in user, shown as 我, whose 150/95 reading was posted above.
		assertEquals("我", text(feed, R.id.tv_family_name));
		assertEquals("150/95", text(feed, R.id.tv_xueya_value1));
		assertEquals(View.VISIBLE, feed.findViewById(R.id.tv_get).getVisibility());
		// A reading the app treats as abnormal adds the 去关爱 action to the tile.
		assertEquals("去关爱", text(feed, R.id.tv_get));
		feed.findViewById(R.id.ll_xueya).performClick();
		Intent health = shadowOf(index).getNextStartedActivity();
		assertEquals(MyFamilyHealthActivity.class.getName(), health.getComponent().getClassName());
		// The user id travels as a string extra, so it is compared with String.valueOf.
		assertEquals(String.valueOf(me.getUid()), health.getStringExtra("key_userid"));

		tiles.getChildAt(1).performClick();
		// The sister has no readings, so the hint layout replaces the blood-pressure card.
		assertEquals(View.VISIBLE, feed.findViewById(R.id.ll_not).getVisibility());
		assertEquals(View.GONE, feed.findViewById(R.id.ll_xueya).getVisibility());
		assertEquals("您的家人尚未绑定任何健康设备，请购买设备。", text(feed, R.id.tv_not_hint));

		// the reading is on the family timeline as a card too
		waitFor(() -> row(main, feed, 0) != null && "150/95".equals(text(row(main, feed, 0), R.id.tv_xueya_value1)));
	}

	// Rule: a topic with neither text nor picture is refused by the screen itself; nothing reaches the server
	@Test
	public void emptyTopicIsRefused() throws Exception {
		login("13800000012", "secret12");
		AddTopicActivity add = Robolectric.buildActivity(AddTopicActivity.class).setup().get();
		add.findViewById(R.id.btn_publish).performClick();
		assertEquals("请输入内容或添加图片", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_publish).getVisibility());
		// Reading the stored feed directly shows the refused topic never reached the server: its
		// article array is empty.
		JSONObject feed = app.postJSONObject("http://health.example/action/json_201411/apppush.jsp", feedParams(), null);
		assertEquals(0, feed.getJSONArray("artArr").length());
	}

	// The side menu opens from the feed and each entry starts its screen
	@Test
	public void sideMenuEntriesStartTheirScreens() throws Exception {
		login("13800000013", "secret13");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexActivity index = tab(main, IndexActivity.class);
		SlidingMenu menu = main.getSlidingMenu();
		assertFalse(menu.isMenuShowing());
		index.findViewById(R.id.openMenu).performClick();
		assertTrue(menu.isMenuShowing());
		ListView entries = (ListView) main.findViewById(R.id.listView);
		// Entries in menu order; null marks 邀请好友, which starts a share chooser instead of a named
		// screen.
		Class<?>[] screens = { MyFamilyActivity.class, BindDevice.class, EditMyProfile.class, null, SystemMessage.class, About.class };
		for (int i = 0; i < screens.length; i++) {
			entries.performItemClick(null, i, 0);
			// Each item click starts one activity, and getNextStartedActivity pops them in order,
			// so each check sees its own entry.
			Intent started = shadowOf(main).getNextStartedActivity();
			if (screens[i] == null) {
				// 邀请好友: the share chooser with the download link
				assertEquals(Intent.ACTION_CHOOSER, started.getAction());
				// The chooser wraps the real share intent in EXTRA_INTENT, and the download link
				// is its text.
				Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals("http://app.example/download.html", share.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				assertEquals(screens[i].getName(), started.getComponent().getClassName());
			}
		}
		// back closes the menu first
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key is taken by the open menu, so main stays up and only the menu closes.
		assertFalse(menu.isMenuShowing());

		// the QR icon opens the scanner; the bottom buttons switch the tabs
		index.findViewById(R.id.openErweima).performClick();
		assertEquals(CaptureActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.mainhost_rb_tweet).performClick();
		tab(main, Guanai.class);
		main.findViewById(R.id.mainhost_rb_service).performClick();
		tab(main, HealthService.class);
		main.findViewById(R.id.mainhost_rb_family).performClick();
		// No screen class is passed for the family tab, so the test checks its tab tag instead.
		assertEquals("family", main.getTabHost().getCurrentTabTag());
	}

	/**
	 * The same feed request the home screen makes, used by emptyTopicIsRefused to read the stored
	 * feed without the UI.
	 */
	private HashMap<String, Object> feedParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getFamilyIndex");
		params.put("userid", app.getLoginUid());
		params.put("read_type", 0);
		params.put("last_read_time", "");
		return params;
	}

	private static String firstComment(View row) {
		// Null for a row not yet laid out or with no comments, so waitFor keeps polling instead of
		// throwing.
		LinearLayout comments = row == null ? null : (LinearLayout) row.findViewById(R.id.ll_comment);
		return comments == null || comments.getChildCount() == 0 ? null : ((TextView) comments.getChildAt(0)).getText().toString();
	}

	/** A picture file as the gallery holds it. */
	private static File picture(String name, int w, int h, int color) throws Exception {
		File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
		// mkdirs also succeeds when the folder already exists from an earlier picture; its result
		// is not checked.
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// JPEG keeps the width and height, which is what the feed compares (64 and 40), even
			// if the colours shift slightly.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Taps an image slot, chooses the gallery and plays the gallery: it returns the picture. */
	private static void pickFromGallery(AddTopicActivity add, int slot, File picture) {
		add.findViewById(slot).performClick();
		// Item 0 of the slot's dialog is the gallery, item 1 the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// The gallery's answer is only a file Uri in the result's data.
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	/** Taps an image slot, chooses the camera and plays the camera: it writes its photo where the screen asked. */
	private static void takeWithCamera(AddTopicActivity add, int slot, int w, int h, int color) throws Exception {
		// the phone has its storage card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		add.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult shoot = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
		// The screen picks where the photo goes; writing the JPEG at that path is all the camera
		// does, and its result carries no data.
		Uri output = shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(add).receiveResult(shoot.intent, Activity.RESULT_OK, null);
	}

	/** Lays the screen out tall enough for the whole feed and returns the feed's row at position (after the header). */
	private static View row(Activity screen, ListView list, int position) {
		// Layout runs before every lookup because the list may have changed since the last one and
		// new rows appear only after layout.
		layout(screen);
		// For example, with one header, position 0 and nothing scrolled off, the child index is 1
		// + 0 - 0 = 1.
		int child = list.getHeaderViewsCount() + position - list.getFirstVisiblePosition();
		// Null when the row lies beyond the laid-out 2400 pixels or has not arrived yet.
		return child < list.getChildCount() ? list.getChildAt(child) : null;
	}

	private static View cell(GridView grid, int position) {
		// A grid's children are only its visible cells, so the position is offset by the first
		// visible one.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	private static int width(Activity screen, GridView grid, int position) {
		layout(screen);
		View cell = cell(grid, position);
		if (cell == null) {
			// -1 means not ready; it never equals a real width, so waitFor keeps trying.
			return -1;
		}
		ImageView iv = (ImageView) cell.findViewById(R.id.iv_img_content);
		// Only a BitmapDrawable shows the decoded size; a placeholder of another kind also gives
		// -1.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static void layout(Activity screen) {
		View root = screen.getWindow().getDecorView();
		// Exact specs force a tall, fixed window so the whole feed, header included, becomes child
		// views.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2400);
	}

	private static String text(View parent, int id) {
		TextView tv = (TextView) parent.findViewById(id);
		// Null when the view is absent, so polling callers can compare with equals safely.
		return tv == null ? null : tv.getText().toString();
	}
}
