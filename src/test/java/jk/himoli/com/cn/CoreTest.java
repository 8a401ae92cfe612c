/*
 * Checks the application's login state and its cached JSON calls, using the register and login
 * helpers and the app field it inherits. Logging in sets isLogin and the login uid, and Logout
 * clears them back to false and 0. A wrong password comes back as a refused validation carrying
 * the server's message. A getJSONObject call made online under a key answers from that key's cache
 * once the network is gone.
 */
package jk.himoli.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import net.tortavia.app.AppException;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.User;

/** The application's login state and its cached calls over HTTP, against the backend replacement. */
public class CoreTest extends JobTest {

	@Test
	public void loginReturnsTheStoredUserAndAppContextKeepsIt() throws Exception {
		assertFalse(app.isLogin());
		User user = login("13800000001", "secret1");
		assertTrue(user.getUid() > 0);
		assertTrue(app.isLogin());
		assertEquals(user.getUid(), app.getLoginUid());
		assertEquals("13800000001", app.getLoginInfo().getMobile());
		app.Logout();
		assertFalse(app.isLogin());
		assertEquals(0, app.getLoginUid());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		// Registering first means the account exists, so the refusal comes from the password
		// alone.
		register("13800000002", "secret2");
		User user = ApiClient.login(app, "13800000002", "wrong", "imei", null);
		assertFalse(user.getValidate().OK());
		assertEquals("用户名或密码错误", user.getValidate().getMessage());
	}

	@Test
	public void cachedCallAnswersFromItsCacheWhenTheNetworkIsDown() throws Exception {
		User user = login("13800000003", "secret3");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "userdata");
		params.put("userid", user.getUid());
		String url = "http://service.example/action/json_201411/userdata.jsp";
		// The first argument is the cache key, and this online call stores its answer under that
		// key.
		JSONObject fresh = app.getJSONObject("userdata" + user.getUid(), url, true, params);
		assertTrue(fresh.getBoolean("type"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isNetworkConnected turns false, so the repeat call with the same
		// key must come from the cache.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(app.isNetworkConnected());
		JSONObject cached = app.getJSONObject("userdata" + user.getUid(), url, true, params);
		assertEquals(fresh.toString(), cached.toString());
		try {
			// Same URL and params but a key never stored: with no cache entry and no network,
			// getJSONObject throws AppException.
			app.getJSONObject("never-fetched", url, true, params);
			fail("no cache and no network must fail");
		} catch (AppException expected) {
		}
	}
}
