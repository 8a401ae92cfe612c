package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import net.tortavia.app.AppContext;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.MyFamily;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.bean.User;

/**
 * Shared steps of the job tests: a fresh backend replacement for each test, a user registered and logged in
 * through the app's own calls (the ones the registration and login screens make), and waiting for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	protected AppContext app;

	@Before
	public void freshBackend() {
		Backend.start();
		Backend.reset();
		app = (AppContext) RuntimeEnvironment.getApplication();
		// the member a screen chose lives in static fields, which outlive a test
		IndexActivity.currentMember = null;
		MyFamily.currentMember = null;
		MyFamily.familyArray = null;
		MyFamily.userid = 0;
	}

	/** Registers mobile with pwd (verification code, mobilereg) and saves the login as UserLogin does. */
	protected User login(String mobile, String pwd) throws Exception {
		register(mobile, pwd);
		User user = ApiClient.login(app, mobile, pwd, "imei", null);
		assertTrue(user.getValidate().getMessage(), user.getValidate().OK());
		user.setAccount(mobile);
		user.setPwd(pwd);
		app.saveLoginInfo(user);
		return user;
	}

	/** Registers mobile with pwd through the calls UserRegister makes; returns the new user id. */
	protected String register(String mobile, String pwd) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getverify");
		params.put("opt", "1");
		params.put("mobile", mobile);
		assertTrue(app.getResult("http://api.vendor.example/action/json_201411/login.jsp", params, null).OK());
		return ApiClient.mobileRegisterUser(app, mobile, pwd, Backend.verifyCode(mobile)).getString("userid");
	}

	/** user posts a moment without pictures to circle fsid through the app's own upload call. */
	protected void postMoment(int user, int fsid, String text) throws Exception {
		Tweet tweet = new Tweet();
		tweet.setAuthorId(user);
		tweet.setFsid(fsid);
		tweet.setBody(text);
		assertTrue(ApiClient.postTweet(app, tweet).OK());
	}

	/**
	 * The activity a tab shell (MainActivity, MainHost) shows in its current tab. Robolectric's TabHost starts no
	 * tab activity, so this starts it from the tab's intent with the shell as its parent and puts its view in the
	 * tab area, as the shell would.
	 */
	protected static <T extends Activity> T tab(TabActivity host, Class<T> cls) {
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		shadowOf(c.get()).setParent(host);
		c.create().start().postCreate(null).resume();
		FrameLayout content = (FrameLayout) host.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		content.addView(c.get().getWindow().getDecorView());
		return c.get();
	}

	/** Runs the main looper until cond holds (background threads post their results to it), for up to 10 s. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
