package net.tortavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.tortavia.app.service.UpdateAppService;
import net.tortavia.app.ui.UserLogin;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.PrivateCustom;
import net.velsaro.app.bean.PrivateCustomList;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Update;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The application: login state and saved properties, the server calls with their disk cache,
 * the activity stack (AppManager) and the update check.
 *
 * Properties live in the SharedPreferences file "app_config"; the login is kept there under
 * user.uid, user.account, user.pwd, user.name, user.face, user.mobile, user.birth, user.gender,
 * user.age, user.height, user.weight, user.province, user.city and user.area, and ApiClient keeps
 * the session cookie under "cookie". Cached replies are files in the files directory, named by
 * their key.
 */
public class AppContext extends Application {

	private static final String CONFIG = "app_config";
	/** the per-user screen state (chat and booking marks) that clearSharedPreferences wipes */
	private static final String DATA_PREFS = "data";

	private static final String USER_UID = "user.uid";
	private static final String USER_ACCOUNT = "user.account";
	private static final String USER_PWD = "user.pwd";
	private static final String USER_NAME = "user.name";
	private static final String USER_FACE = "user.face";
	private static final String USER_MOBILE = "user.mobile";
	private static final String USER_BIRTH = "user.birth";
	private static final String USER_GENDER = "user.gender";
	private static final String USER_AGE = "user.age";
	private static final String USER_HEIGHT = "user.height";
	private static final String USER_WEIGHT = "user.weight";
	private static final String USER_PROVINCE = "user.province";
	private static final String USER_CITY = "user.city";
	private static final String USER_AREA = "user.area";
	private static final String[] USER_KEYS = { USER_UID, USER_ACCOUNT, USER_PWD, USER_NAME, USER_FACE,
			USER_MOBILE, USER_BIRTH, USER_GENDER, USER_AGE, USER_HEIGHT, USER_WEIGHT, USER_PROVINCE,
			USER_CITY, USER_AREA };

	private static final String PROP_COOKIE = "cookie";
	private static final String PROP_APP_ID = "app.uniqueid";
	private static final String PROP_HTTPS_LOGIN = "https_login";

	/** what getUnLoginHandler's message asks for: the login has ended, show the login screen */
	private static final int MSG_UNLOGIN = 1;

	private Handler unLoginHandler;
	private RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		// every activity, tab contents included, is kept in AppManager while it exists
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				AppManager.getAppManager().addActivity(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				AppManager.getAppManager().removeActivity(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	// ---------------------------------------------------------------- properties

	private SharedPreferences config() {
		return getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
	}

	public void setProperty(String key, String value) {
		config().edit().putString(key, value).apply();
	}

	/** the saved value, or null */
	public String getProperty(String key) {
		return config().getString(key, null);
	}

	public boolean containsProperty(String key) {
		return config().contains(key);
	}

	public void removeProperty(String... keys) {
		SharedPreferences.Editor editor = config().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}

	/** Clears the per-user screen state kept in the "data" preferences. */
	public void clearSharedPreferences() {
		getSharedPreferences(DATA_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
	}

	// ---------------------------------------------------------------- login

	/** Saves the user as the login; isLogin() is true from now on. */
	public void saveLoginInfo(User user) {
		SharedPreferences.Editor editor = config().edit();
		editor.putString(USER_UID, String.valueOf(user.getUid()));
		editor.putString(USER_ACCOUNT, text(user.getAccount()));
		editor.putString(USER_PWD, text(user.getPwd()));
		editor.putString(USER_NAME, text(user.getName()));
		editor.putString(USER_FACE, text(user.getFace()));
		editor.putString(USER_MOBILE, text(user.getMobile()));
		editor.putString(USER_BIRTH, text(user.getBirth()));
		editor.putString(USER_GENDER, String.valueOf(user.getGender()));
		editor.putString(USER_AGE, String.valueOf(user.getAge()));
		editor.putString(USER_HEIGHT, String.valueOf(user.getHeight()));
		editor.putString(USER_WEIGHT, String.valueOf(user.getWeight()));
		editor.putString(USER_PROVINCE, String.valueOf(user.getProvinceCode()));
		editor.putString(USER_CITY, String.valueOf(user.getCityCode()));
		editor.putString(USER_AREA, String.valueOf(user.getAreaCode()));
		editor.apply();
	}

	/** the saved login as a User; without a login, a User with uid 0 */
	public User getLoginInfo() {
		User user = new User();
		user.setUid(getLoginUid());
		user.setAccount(text(getProperty(USER_ACCOUNT)));
		user.setPwd(text(getProperty(USER_PWD)));
		user.setName(text(getProperty(USER_NAME)));
		user.setFace(text(getProperty(USER_FACE)));
		user.setMobile(text(getProperty(USER_MOBILE)));
		user.setBirth(text(getProperty(USER_BIRTH)));
		user.setGender(StringUtils.toInt(getProperty(USER_GENDER), 0));
		user.setAge(StringUtils.toInt(getProperty(USER_AGE), 0));
		user.setHeight(StringUtils.toInt(getProperty(USER_HEIGHT), 0));
		user.setWeight(StringUtils.toInt(getProperty(USER_WEIGHT), 0));
		user.setProvinceCode(StringUtils.toInt(getProperty(USER_PROVINCE), 0));
		user.setCityCode(StringUtils.toInt(getProperty(USER_CITY), 0));
		user.setAreaCode(StringUtils.toInt(getProperty(USER_AREA), 0));
		return user;
	}

	/** the saved login's user id, or 0 */
	public int getLoginUid() {
		return StringUtils.toInt(getProperty(USER_UID), 0);
	}

	public boolean isLogin() {
		return getLoginUid() > 0;
	}

	public void cleanLoginInfo() {
		removeProperty(USER_KEYS);
	}

	/** Ends the login: the saved user and the session cookie are cleared. */
	public void Logout() {
		cleanLoginInfo();
		cleanCookie();
	}

	/** Forgets the session cookie ApiClient sends. */
	public void cleanCookie() {
		removeProperty(PROP_COOKIE);
		ApiClient.cleanCookie();
	}

	/**
	 * A main-thread handler for calls that find the login gone (ApiClient sends it message 1):
	 * it asks the user to log in and opens the login screen.
	 */
	public synchronized Handler getUnLoginHandler() {
		if (unLoginHandler == null) {
			unLoginHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_UNLOGIN) {
						Toast.makeText(AppContext.this, "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(AppContext.this, UserLogin.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			};
		}
		return unLoginHandler;
	}

	/** whether logins should use https (property https_login; off unless set) */
	public boolean isHttpsLogin() {
		return Boolean.parseBoolean(getProperty(PROP_HTTPS_LOGIN));
	}

	// ---------------------------------------------------------------- device and app

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/** whether the device runs at least the given SDK version */
	public static boolean isMethodsCompat(int versionCode) {
		return Build.VERSION.SDK_INT >= versionCode;
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			PackageInfo info = new PackageInfo();
			info.versionName = "";
			return info;
		}
	}

	/** an id of this installation, made on first use and kept */
	public String getAppId() {
		String id = getProperty(PROP_APP_ID);
		if (StringUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			setProperty(PROP_APP_ID, id);
		}
		return id;
	}

	/**
	 * Asks the server for the newest version (MobileAppVersion.jsp) off the main thread. Only when
	 * its versionCode is above the installed one, a dialog on the current screen offers the
	 * download, which UpdateAppService runs (extras "url" and "titleId").
	 */
	public void isCheckUp() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					final Update update = ApiClient.checkVersion(AppContext.this);
					if (update != null && update.getVersionCode() > getPackageInfo().versionCode) {
						mainHandler.post(new Runnable() {
							public void run() {
								showUpdateDialog(update);
							}
						});
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showUpdateDialog(final Update update) {
		Activity activity = AppManager.getAppManager().currentActivity();
		if (activity == null) {
			return;
		}
		// a tab's activity shows its dialogs through the hosting activity
		while (activity.getParent() != null) {
			activity = activity.getParent();
		}
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle("发现新版本 " + text(update.getVersionName()))
				.setMessage(text(update.getUpdateLog())).setCancelable(true)
				.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AppContext.this, UpdateAppService.class);
						intent.putExtra("url", update.getDownloadUrl());
						intent.putExtra("titleId", update.getVersionName());
						startService(intent);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	// ---------------------------------------------------------------- disk cache

	private File cacheFile(String key) {
		return new File(getFilesDir(), key.replace(File.separatorChar, '_'));
	}

	public boolean isExistDatafile(String key) {
		return !StringUtils.isEmpty(key) && cacheFile(key).exists();
	}

	public void deleteDatafile(String key) {
		if (isExistDatafile(key)) {
			cacheFile(key).delete();
		}
	}

	public void setDiskCache(String key, String value) throws IOException {
		FileOutputStream out = new FileOutputStream(cacheFile(key));
		try {
			out.write(value.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** the cached text of key, or null when there is none */
	public String getDiskCache(String key) {
		if (!isExistDatafile(key)) {
			return null;
		}
		try {
			return StringUtils.inputStream2String(new FileInputStream(cacheFile(key)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void saveCache(String key, String value) throws IOException {
		setDiskCache(key, value);
	}

	/** Deletes the cached replies and everything else in the files and cache directories. */
	public void clearAppCache() {
		deleteContents(getFilesDir());
		deleteContents(getCacheDir());
		deleteContents(getExternalCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}

	// ---------------------------------------------------------------- server calls

	/** Posts params (and files) to url through ApiClient and gives the reply text. */
	private String post(String url, Map<String, ?> params, Map<String, File> files) throws AppException {
		if (!isNetworkConnected()) {
			throw AppException.network(new IOException("no network connection"));
		}
		Map<String, Object> form = new HashMap<String, Object>();
		if (params != null) {
			form.putAll(params);
		}
		return StringUtils.inputStream2String(ApiClient._post(this, url, form, files));
	}

	/**
	 * The reply of url for params: from the cache of key when the network is down, or when no
	 * refresh is asked and the cache holds a reply; otherwise from the server, and then kept as
	 * the cache of key unless its "type" is false. An empty key means no cache.
	 */
	private String load(String key, String url, boolean isRefresh, Map<String, ?> params) throws AppException {
		String cached = StringUtils.isEmpty(key) ? null : getDiskCache(key);
		if (!StringUtils.isEmpty(cached) && (!isRefresh || !isNetworkConnected())) {
			return cached;
		}
		String response = post(url, params, null);
		Object reply;
		try {
			reply = new JSONTokener(response).nextValue();
		} catch (JSONException e) {
			throw AppException.xml(e);
		}
		if (!(reply instanceof JSONObject) && !(reply instanceof JSONArray)) {
			throw AppException.xml(new JSONException("not a JSON reply: " + response));
		}
		boolean failed = reply instanceof JSONObject && !((JSONObject) reply).optBoolean("type", true);
		if (!StringUtils.isEmpty(key) && !failed) {
			try {
				setDiskCache(key, response);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	private static JSONObject toJSONObject(String text) throws AppException {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw AppException.xml(e);
		}
	}

	public JSONObject getJSONObject(String key, String url, boolean isRefresh, Map<String, ?> params)
			throws AppException, UnsupportedEncodingException {
		return toJSONObject(load(key, url, isRefresh, params));
	}

	/** always asks the server (the cache of key only answers when the network is down) */
	public JSONObject getJSONObject(String key, String url, Map<String, ?> params) throws AppException {
		return toJSONObject(load(key, url, true, params));
	}

	/** as getJSONObject(key, url, isRefresh, params); the page is already in params and key */
	public JSONObject getJSONObject(int pageIndex, String key, String url, boolean isRefresh, Map<String, ?> params)
			throws AppException {
		return toJSONObject(load(key, url, isRefresh, params));
	}

	/** the reply wrapped as a JSONString; the page is already in params and key */
	public JSONString getJSONArray(int pageIndex, String key, String url, boolean isRefresh, Map<String, ?> params)
			throws AppException {
		return new JSONString(load(key, url, isRefresh, params));
	}

	/** posts params and files (multipart, img0..imgN) and gives the reply; nothing is cached */
	public JSONObject postJSONObject(String url, Map<String, ?> params, Map<String, File> files) throws AppException {
		return toJSONObject(post(url, params, files));
	}

	/**
	 * The data the wristband or meter stored under key (setDiskCache); with a url, the server's
	 * reply when a refresh is asked or nothing is stored. Null when there is neither.
	 */
	public JSONObject blegetJSONObject(String key, String url, boolean isRefresh) throws AppException {
		if (StringUtils.isEmpty(url)) {
			String stored = getDiskCache(key);
			return StringUtils.isEmpty(stored) ? null : toJSONObject(stored);
		}
		return toJSONObject(load(key, url, isRefresh, null));
	}

	public JSONObject requestJson(String key, String url, boolean isRefresh, HashMap params)
			throws IOException, AppException {
		return toJSONObject(load(key, url, isRefresh, params));
	}

	/** posts params; the reply's envelope, with the field exName as its extra when given */
	public Result getResult(String url, Map<String, ?> params, String exName) throws AppException {
		return toResult(post(url, params, null), exName);
	}

	public Result postResult(String url, Map<String, ?> params, String exName) throws AppException {
		return toResult(post(url, params, null), exName);
	}

	private static Result toResult(String response, String exName) throws AppException {
		if (StringUtils.isEmpty(exName)) {
			return Result.fromJSON(response);
		}
		return Result.fromJSONExObject(response, exName);
	}

	/** the care tips of a page (jigou.jsp getlovetipslist), cached per user and page */
	public List<PrivateCustom> getPrivateCustomService(Integer uid, int pageIndex, boolean isRefresh)
			throws AppException {
		String key = "privatecustom_" + uid + "_" + pageIndex;
		String response = getDiskCache(key);
		if (StringUtils.isEmpty(response) || (isRefresh && isNetworkConnected())) {
			response = ApiClient.getPrivateCustomService(this, uid, pageIndex);
			try {
				setDiskCache(key, response);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return PrivateCustomList.fromJSON(response);
	}

	// ---------------------------------------------------------------- Volley

	private synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	/**
	 * GETs url with params as its query; the listener gets the reply, or null when the request
	 * fails.
	 */
	public void httpGet(String url, HashMap<String, String> params, final Response.Listener<JSONObject> listener) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, builder.build().toString(), (JSONObject) null,
				listener, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						listener.onResponse(null);
					}
				}));
	}

	/** POSTs params as a UTF-8 form to url; the reply goes to listener, a failure to errorListener */
	public void postRequest(String url, HashMap<String, String> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(text(entry.getValue()), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, url, body.toString(), listener, errorListener) {
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
		});
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
