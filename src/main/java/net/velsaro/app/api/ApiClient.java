/*
 * Sends the app's requests to the service.example JSON endpoints and turns the replies into
 * Result, User, Bundle, list or stream values. Most public methods fill a parameter map with an
 * action name and ids, then either post it as a multipart form through _post or turn it into a
 * query string with _MakeURL and fetch it through http_get. Both transports add the same four
 * client fields, make up to three attempts with a one-second pause after each failed one, strip
 * control characters from the body and hand it back as an in-memory stream. The static appCookie
 * carries the session cookie: getCookie loads it from the "cookie" property when it is empty, and
 * _post replaces it when a 200 response carries cookies. A reply holding "result" and "errorCode"
 * with code 0, while a "user.uid" property exists, logs the user out.
 */
package net.velsaro.app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Constant;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Friendster;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.Message2;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.bean.Update;
import net.velsaro.app.bean.User;
import net.velsaro.app.bean.Weather;
import net.velsaro.app.common.StringUtils;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    public static final String ASC = "ascend";
    public static final String DESC = "descend";
    public static final String TAG = "ApiClient";
    public static final String UTF_8 = "UTF-8";
    private static final int RETRY_TIME = 3;
    /**
     * Connection timeout in milliseconds, 20000 being 20 seconds; getHttpClient sets the same
     * figure for both the connect and the read timeout.
     */
    private static final int TIMEOUT_CONNECTION = 20000;
    private static final int TIMEOUT_SOCKET = 20000;
    /**
     * Session cookie text sent with the requests of http_get and _post; it starts null, is filled
     * lazily from the "cookie" property, and is rewritten by _post after a 200 response that sets
     * cookies.
     */
    private static String appCookie;
    /**
     * User-Agent text built once by getUserAgent and reused for the life of the process; only
     * _post sends it.
     */
    private static String appUserAgent;

    /**
     * Blanks the in-memory cookie only; the "cookie" property is left as it is, so the next
     * getCookie call sees the empty literal and reads the stored value back.
     */
    public static void cleanCookie() {
        appCookie = "";
    }

    /**
     * Returns the cached cookie, reading the "cookie" property from appContext first when the
     * field is null or holds the empty literal set by cleanCookie.
     */
    private static String getCookie(AppContext appContext) {
        if (appCookie == null || appCookie == "") {
            appCookie = appContext.getProperty("cookie");
        }
        return appCookie;
    }

    /**
     * Posts action "memberNO" with the user, member and fs_id values to friendster.jsp and parses
     * the JSON reply into a Result; agreeJoinSter sends the same fields with action "membercon".
     */
    public static Result disagreeJoinSter(AppContext appContext, int uid, int mid, int fsid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "memberNO");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_id", Integer.valueOf(fsid));
        params.put("mid", Integer.valueOf(mid));
        try {
            return http_post(appContext, "http://service.example/action/json_201411/friendster.jsp", params, null);
        } catch (Exception e) {
            // An AppException raised by the transport passes through unchanged; any other
            // exception caught here, such as a parse failure, is wrapped by AppException.network.
            // The same pattern closes most methods below.
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "setTaskAdd" with the user id and the task id to task.jsp; taskId goes out as
     * the given string, unconverted.
     */
    public static Result tasklingqu(AppContext appContext, int uid, String taskId) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "setTaskAdd");
        params.put("userid", Integer.valueOf(uid));
        params.put("taskId", taskId);
        try {
            return http_post(appContext, "http://service.example/action/json/task.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Builds and caches the agent string as
     * client.example/versionName_versionCode/Android/release/model/appId; for version 2.1 with
     * code 21 on Android release 4.4 and model X it starts "client.example/2.1_21/Android/4.4/X/".
     * Each '+' chain includes a String operand, so the chars and the int version code are joined
     * as text, not added as numbers.
     */
    private static String getUserAgent(AppContext appContext) {
        if (appUserAgent == null || appUserAgent == "") {
            StringBuilder ua = new StringBuilder("client.example");
            ua.append('/' + appContext.getPackageInfo().versionName + '_' + appContext.getPackageInfo().versionCode);
            ua.append("/Android");
            ua.append("/" + Build.VERSION.RELEASE);
            ua.append("/" + Build.MODEL);
            ua.append("/" + appContext.getAppId());
            appUserAgent = ua.toString();
        }
        // Logs the agent on every call, cached or not, under the tag "abc".
        Log.d("abc", appUserAgent);
        return appUserAgent;
    }

    /**
     * Same request as disagreeJoinSter except that the action is "membercon".
     */
    public static Result agreeJoinSter(AppContext appContext, int uid, int mid, int fsid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "membercon");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_id", Integer.valueOf(fsid));
        params.put("mid", Integer.valueOf(mid));
        try {
            return http_post(appContext, "http://service.example/action/json_201411/friendster.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Creates a new client on each call, so no connection or client cookie state is kept between
     * attempts; the session travels only in the Cookie header set by getHttpGet or getHttpPost. It
     * uses the compatibility cookie policy, the library's default method retry handler beneath the
     * callers' own three-attempt loops, 20-second connect and read timeouts and UTF-8 for content.
     */
    private static HttpClient getHttpClient() {
        HttpClient httpClient = new HttpClient();
        httpClient.getParams().setCookiePolicy("compatibility");
        httpClient.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler());
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(20000);
        httpClient.getParams().setContentCharset("UTF-8");
        return httpClient;
    }

    /**
     * Prepares a GET with a 20-second read timeout, fixed Host and Keep-Alive headers, and the
     * given cookie and agent as request headers.
     */
    private static GetMethod getHttpGet(String url, String cookie, String userAgent) {
        GetMethod httpGet = new GetMethod(url);
        httpGet.getParams().setSoTimeout(20000);
        httpGet.setRequestHeader("Host", "service.example");
        httpGet.setRequestHeader("Connection", "Keep-Alive");
        httpGet.setRequestHeader("Cookie", cookie);
        httpGet.setRequestHeader("User-Agent", userAgent);
        return httpGet;
    }

    /**
     * POST counterpart of getHttpGet with the same timeout and headers; the request body is
     * attached later by _post.
     */
    private static PostMethod getHttpPost(String url, String cookie, String userAgent) {
        PostMethod httpPost = new PostMethod(url);
        httpPost.getParams().setSoTimeout(20000);
        httpPost.setRequestHeader("Host", "service.example");
        httpPost.setRequestHeader("Connection", "Keep-Alive");
        httpPost.setRequestHeader("Cookie", cookie);
        httpPost.setRequestHeader("User-Agent", userAgent);
        return httpPost;
    }

    /**
     * Runs _post, reads the whole body into a string and parses it with Result.fromJSON;
     * postResult does the same as a public method.
     */
    private static Result http_post(AppContext appContext, String url, Map<String, Object> params, Map<String, File> files) throws AppException, IOException {
        return Result.fromJSON(StringUtils.inputStream2String(_post(appContext, url, params, files)));
    }

    private static String _MakeURL(AppContext appContext, String p_url, Map<String, Object> params) {
        params.put("sys_type", "moli");
        params.put("des_sys_type", "DES_SYS_TYPE_PLACEHOLDER");
        params.put("mobile_market", "android_ysh");
        params.put("mobile_version", Constant.getVersion(appContext));
        StringBuilder url = new StringBuilder(p_url);
        if (url.indexOf("?") < 0) {
            url.append('?');
        }
        for (String name : params.keySet()) {
            url.append('&');
            url.append(name);
            url.append('=');
            url.append(Uri.encode(String.valueOf(params.get(name))));
        }
        return url.toString().replace("?&", "?");
    }

    /**
     * Fetches a URL with the stored cookie and returns the body, cleaned of control characters, as
     * a new byte stream after running the session check.
     */
    private static InputStream http_get(AppContext appContext, String url) throws AppException {
        Util.i("get_url==>", url);
        String cookie = getCookie(appContext);
        // GET requests send this fixed agent text, not the one built by getUserAgent.
        String userAgent = "yishihu";
        int time = 0;
        String responseBody = "";
        // Each HttpException or IOException bumps time; after the first and second failures the
        // loop sleeps one second and tries again, and the third failure rethrows, giving at most
        // three attempts and two seconds of waiting. A successful read leaves through break, so
        // the while test only ends the failure path.
        do {
            HttpClient httpClient = null;
            GetMethod httpGet = null;
            try {
                httpClient = getHttpClient();
                httpGet = getHttpGet(url, cookie, userAgent);
                int statusCode = httpClient.executeMethod(httpGet);
                // Any status other than 200 raises AppException.http carrying that status code
                // instead of reading a body.
                if (statusCode != 200) {
                    throw AppException.http(statusCode);
                }
                responseBody = StringUtils.inputStream2String(httpGet.getResponseBodyAsStream());
                Util.i("XMLDATA=====>", responseBody);
                break;
            } catch (HttpException e) {
                time++;
                if (time < 3) {
                    try {
                        // An interrupt during the pause is caught and ignored, and the next
                        // attempt starts straight away.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                } else {
                    e.printStackTrace();
                    throw AppException.http(e);
                }
            } catch (IOException e) {
                time++;
                if (time < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                } else {
                    e.printStackTrace();
                    throw AppException.network(e);
                }
            } finally {
                // the connection is released on success, before a retry and when an error leaves the loop
                if (httpClient != null) {
                    httpGet.releaseConnection();
                }
            }
        } while (time < 3);
        // \p{Cntrl} matches the ASCII control characters U+0000 to U+001F and U+007F, so line
        // breaks and tabs vanish everywhere, including inside JSON string values; "{\n\"x\":1\n}"
        // becomes "{\"x\":1}".
        responseBody = responseBody.replaceAll("\\p{Cntrl}", "");
        // Session check: the text is parsed as a Result only when it mentions both "result" and
        // "errorCode" and a user uid is stored; a code of 0 logs the user out and sends message 1
        // to the unlogin handler. A failed parse is only printed, and the body is returned either
        // way.
        if (responseBody.contains("result") && responseBody.contains("errorCode") && appContext.containsProperty("user.uid")) {
            try {
                Result res = Result.parse(new ByteArrayInputStream(responseBody.getBytes()));
                if (res.getCode() == 0) {
                    appContext.Logout();
                    appContext.getUnLoginHandler().sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // getBytes uses the platform default charset, which on Android is UTF-8.
        return new ByteArrayInputStream(responseBody.getBytes());
    }

    /**
     * Sends params and files as one multipart POST and returns the cleaned body as a byte stream.
     * The four client fields are written into the caller's map first, so a reused map carries them
     * into later requests. String values go through String.valueOf, so a null value is posted as
     * "null". The cookie and agent are read once and reused for all attempts.
     */
    public static InputStream _post(AppContext appContext, String url, Map<String, Object> params, Map<String, File> files) throws AppException {
        params.put("sys_type", "moli");
        params.put("des_sys_type", "DES_SYS_TYPE_PLACEHOLDER");
        params.put("mobile_market", "android_ysh");
        params.put("mobile_version", Constant.getVersion(appContext));
        String cookie = getCookie(appContext);
        String userAgent = getUserAgent(appContext);
        Util.println("post_url==> " + url);
        PostMethod httpPost = null;
        int timesize = 0;
        if (params != null) {
            timesize = params.size();
        }
        int filesize = 0;
        if (files != null) {
            filesize = files.size();
        }
        // One slot per parameter and per file; with six parameters and two files the array holds
        // eight parts.
        Part[] parts = new Part[(timesize + filesize)];
        int index = 0;
        if (params != null) {
            for (String name : params.keySet()) {
                // index2 holds the next free slot and index takes it once the part is stored,
                // keeping the parts in map iteration order.
                int index2 = index + 1;
                parts[index] = new StringPart(name, String.valueOf(params.get(name)), "UTF-8");
                // the password value stays out of the log
                String logValue = "password".equals(name) ? "***" : String.valueOf(params.get(name));
                Util.println("post_key==> " + name + "    value==>" + logValue);
                index = index2;
            }
        }
        if (files != null) {
            for (String fileName : files.keySet()) {
                int index2 = index + 1;
                try {
                    // A file that cannot be opened ends the call with AppException.network before
                    // any request is sent.
                    parts[index] = new FilePart(fileName, files.get(fileName));
                    index = index2;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw AppException.network(e);
                }
            }
        }
        String responseBody = "";
        int time = 0;
        // Retry loop as in http_get: up to three attempts, one second apart, each with a new
        // client and PostMethod but the same parts array.
        do {
            try {
                HttpClient httpClient = getHttpClient();
                httpPost = getHttpPost(url, cookie, userAgent);
                httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
                int statusCode = httpClient.executeMethod(httpPost);
                // After a 200 response the client's cookies are joined with ";" after each, so
                // cookies printing as a=1 and b=2 give "a=1;b=2;". The text is saved to the
                // "cookie" property and the static field, replacing the old session; when no
                // cookie came back the string is still the empty literal and the old cookie is
                // kept.
                if (statusCode == 200) {
                    if (statusCode == 200) {
                        String tmpcookies = "";
                        for (Cookie ck : httpClient.getState().getCookies()) {
                            tmpcookies = tmpcookies + ck.toString() + ";";
                        }
                        if (!(appContext == null || tmpcookies == "")) {
                            appContext.setProperty("cookie", tmpcookies);
                            appCookie = tmpcookies;
                        }
                    }
                }
                // The body is read whatever the status, so a non-200 reply reaches the caller like
                // a normal one instead of raising an error as in http_get.
                responseBody = httpPost.getResponseBodyAsString();
                Util.println("XMLDATA=====>" + responseBody);
                break;
            } catch (HttpException e) {
                time++;
                if (time < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                } else {
                    e.printStackTrace();
                    throw AppException.http(e);
                }
            } catch (IOException e) {
                time++;
                if (time < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                } else {
                    e.printStackTrace();
                    throw AppException.network(e);
                }
            } finally {
                // Releases the connection after success, before each retry and when the final
                // error leaves the loop.
                httpPost.releaseConnection();
            }
        } while (time < 3);
        // Same control-character removal and session check as in http_get.
        responseBody = responseBody.replaceAll("\\p{Cntrl}", "");
        if (responseBody.contains("result") && responseBody.contains("errorCode") && appContext.containsProperty("user.uid")) {
            try {
                Result res = Result.parse(new ByteArrayInputStream(responseBody.getBytes()));
                if (res.getCode() == 0) {
                    appContext.Logout();
                    appContext.getUnLoginHandler().sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ByteArrayInputStream(responseBody.getBytes());
    }

    /**
     * Public form of http_post: reads the whole reply and parses it with Result.fromJSON.
     */
    public static Result postResult(AppContext appContext, String url, Map<String, Object> params, Map<String, File> files) throws AppException, IOException {
        return Result.fromJSON(StringUtils.inputStream2String(_post(appContext, url, params, files)));
    }

    /**
     * Like postResult, but parses with Result.fromJSONExObject and passes exName along; changeIcon
     * passes "mem_headpic".
     */
    public static Result postResultEx(AppContext appContext, String url, Map<String, Object> params, Map<String, File> files, String exName) throws AppException, IOException {
        return Result.fromJSONExObject(StringUtils.inputStream2String(_post(appContext, url, params, files)), exName);
    }

    /**
     * Downloads an image without a cookie or agent and decodes it with BitmapFactory; a non-200
     * status gives null, as does a body BitmapFactory cannot decode. Network errors are retried up
     * to three times, one second apart, as in http_get, but the body is not cleaned and no session
     * check runs.
     */
    public static Bitmap getNetBitmap(String url) throws AppException {
        Bitmap bitmap = null;
        int time = 0;
        GetMethod httpGet = null;
        do {
            try {
                HttpClient httpClient = getHttpClient();
                httpGet = getHttpGet(url, null, null);
                if (httpClient.executeMethod(httpGet) == 200) {
                    InputStream inStream = httpGet.getResponseBodyAsStream();
                    bitmap = BitmapFactory.decodeStream(inStream);
                    inStream.close();
                } else {
                    bitmap = null;
                }
                break;
            } catch (HttpException e) {
                time++;
                if (time < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                } else {
                    e.printStackTrace();
                    throw AppException.http(e);
                }
            } catch (IOException e) {
                time++;
                if (time < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                } else {
                    e.printStackTrace();
                    throw AppException.network(e);
                }
            } finally {
                httpGet.releaseConnection();
            }
        } while (time < 3);
        return bitmap;
    }

    /**
     * Builds a Weather from two GET requests for the same city code: the first reply supplies WD
     * and WS for wind1 and fl1, the second the city, temperatures, weather text and image names.
     * Each reply must hold a "weatherinfo" object or getJSONObject throws and the call fails as a
     * network AppException; missing fields inside it become empty strings through optString.
     */
    public static Weather getWeather(AppContext app, int cityCode) throws AppException {
        try {
            Weather weather = new Weather();
            JSONObject jsonObject = new JSONObject(StringUtils.inputStream2String(http_get(app, Weather.getWeatherURLsk(cityCode)))).getJSONObject("weatherinfo");
            weather.wind1 = jsonObject.optString("WD");
            weather.fl1 = jsonObject.optString("WS");
            jsonObject = new JSONObject(StringUtils.inputStream2String(http_get(app, Weather.getWeatherURLcityinfo(cityCode)))).getJSONObject("weatherinfo");
            weather.city = jsonObject.optString("city");
            weather.cityid = jsonObject.optString("cityid");
            weather.temp1 = jsonObject.optString("temp1");
            weather.temp2 = jsonObject.optString("temp2");
            weather.weather1 = jsonObject.optString("weather");
            weather.img1 = jsonObject.optString("img1");
            weather.img2 = jsonObject.optString("img2");
            return weather;
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Builds a GET URL from params, which gains the four client fields, and returns the cleaned
     * body stream from http_get.
     */
    public static InputStream getInputStream(AppContext appContext, String url, HashMap params) throws AppException {
        String newUrl = _MakeURL(appContext, url, params);
        System.out.println("newUrl:" + newUrl);
        try {
            return http_get(appContext, newUrl);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Registers by mobile number: posts action "mobilereg" with mobile, password and verify to
     * login.jsp and reports the reply in a Bundle. The anonymous HashMap subclass fills the map in
     * its initializer, reading the method's parameters.
     */
    public static Bundle mobileRegisterUser(AppContext appContext, String name, String password, String verify) throws AppException {
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("action", "mobilereg");
                put("mobile", name);
                put("password", password);
                put("verify", verify);
            }
        };
        String regurl = "http://service.example/action/json_201411/login.jsp";
        Bundle bundle = new Bundle();
        bundle.putInt("statusCode", 404);
        bundle.putString("msg", "\u8bf7\u6c42\u9519\u8bef!");
        try {
            // The reply must hold a boolean "type" and a string "msg", plus "userid" when type is
            // true; a missing key throws JSONException, which surfaces as a network AppException.
            // On success the Bundle carries type, msg, userid when present and statusCode 200.
            JSONObject jb = new JSONObject(StringUtils.inputStream2String(_post(appContext, regurl, params, null)));
            boolean type = jb.getBoolean("type");
            bundle.putBoolean("type", type);
            if (type) {
                bundle.putString("userid", jb.getString("userid"));
            }
            bundle.putString("msg", jb.getString("msg"));
            bundle.putInt("statusCode", 200);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
        return bundle;
    }

    /**
     * Registers by user name with a GET whose query carries action "reg", the credentials, the
     * JPush registration id, mobile_type "1" and the coordinates; a null lat or lng is sent as the
     * text "null". The reply is read into a Bundle exactly as in mobileRegisterUser.
     */
    public static Bundle RegisterUser(AppContext appContext, String name, String password, Double lat, Double lng) throws AppException {
        String newUrl = _MakeURL(appContext, "http://service.example/action/json_201411/login.jsp", new HashMap<String, Object>() {
            {
                put("action", "reg");
                put("username", name);
                put("password", password);
                put("jpush_registrationid", JPushInterface.getRegistrationID(appContext));
                put("mobile_type", "1");
                put("mobile_lng", lng);
                put("mobile_lat", lat);
            }
        });
        Bundle bundle = new Bundle();
        bundle.putInt("statusCode", 404);
        bundle.putString("msg", "\u8bf7\u6c42\u9519\u8bef!");
        try {
            JSONObject jb = new JSONObject(StringUtils.inputStream2String(http_get(appContext, newUrl)));
            boolean type = jb.getBoolean("type");
            bundle.putBoolean("type", type);
            if (type) {
                bundle.putString("userid", jb.getString("userid"));
            }
            bundle.putString("msg", jb.getString("msg"));
            bundle.putInt("statusCode", 200);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
        return bundle;
    }

    /**
     * Logs in with two POSTs: the first reply is parsed by User.fromLoginJSON, the second loads
     * the profile for that uid from userdata.jsp and copies it into the same User.
     */
    public static User login(AppContext appContext, String username, String pwd, String deviceid, String userTypestr) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "login");
        params.put("username", username);
        params.put("password", pwd);
        params.put("jpush_registrationid", JPushInterface.getRegistrationID(appContext));
        params.put("mobile_type", "1");
        String loginurl = "http://service.example/action/json_201411/login.jsp";
        if (appContext.isHttpsLogin()) {
            loginurl = "http://service.example/action/json_201411/login.jsp";
        }
        try {
            User user = User.fromLoginJSON(_post(appContext, loginurl, params, null));
            // Clearing drops the login fields, password included, from the reused map; _post then
            // adds the four client fields again.
            params.clear();
            params.put("action", "userdata");
            params.put("userid", user.getUid());
            params.put("waibao_id", Integer.valueOf(0));
            JSONObject jsonObject = new JSONObject(StringUtils.inputStream2String(_post(appContext, "http://service.example/action/json_201411/userdata.jsp", params, null)));
            // Profile fields are copied from the first array element only when type is true;
            // otherwise the User from the first step is returned as is. Each getString or getInt
            // key must exist, so one missing key fails the whole login even though the first POST
            // succeeded; province, city and area fall back to 10128, 1 and 0 through optInt.
            if (jsonObject.getBoolean("type")) {
                JSONArray jsonArray = jsonObject.getJSONArray("jsonarray");
                if (jsonArray != null) {
                    JSONObject jsonUser = jsonArray.getJSONObject(0);
                    if (jsonUser != null) {
                        user.setFace(jsonUser.getString("mem_headpic"));
                        user.setName(jsonUser.getString("mem_name"));
                        user.setMobile(jsonUser.getString("mem_mobile"));
                        user.setAccount(jsonUser.getString("mem_username"));
                        user.setHeight(jsonUser.getInt("men_shengao"));
                        user.setWeight(jsonUser.getInt("men_tizhong"));
                        user.setBirth(jsonUser.getString("mem_birth"));
                        user.setProvinceCode(jsonUser.optInt("mem_province", 10128));
                        user.setCityCode(jsonUser.optInt("mem_city", 1));
                        user.setAreaCode(jsonUser.optInt("mem_area", 0));
                    }
                }
            }
            return user;
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * GET variant: the map gains the four client fields, and the cleaned reply is handed to
     * JSONString.parse.
     */
    public static JSONString getJSONArrayget(AppContext appContext, String url, HashMap cansu) throws AppException {
        String newUrl = _MakeURL(appContext, url, cansu);
        try {
            return JSONString.parse(http_get(appContext, newUrl));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * POST variant of getJSONArrayget; cansu gains the four client fields and files, when not
     * null, are sent as file parts.
     */
    public static JSONString postJSONArrayget(AppContext appContext, String url, HashMap cansu, Map<String, File> files) throws AppException {
        try {
            return JSONString.parse(_post(appContext, url, cansu, files));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts the caller's params and files to chunyu.jsp and parses a Result; the caller's map
     * gains the four client fields.
     */
    public static Result chunyu_sendmsg(AppContext appContext, Map<String, Object> params, Map<String, File> files) throws AppException {
        try {
            return postResult(appContext, "http://service.example/action/json/chunyu.jsp", params, files);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Same post, parsed with Result.fromJSONExObject and the given field name.
     */
    public static Result chunyu_sendmsg(AppContext appContext, Map<String, Object> params, Map<String, File> files, String exStringName) throws AppException {
        try {
            return postResultEx(appContext, "http://service.example/action/json/chunyu.jsp", params, files, exStringName);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * GETs action "getlovetipslist" for the user and page from jigou.jsp with pic "all" and
     * returns the reply as raw JSON text for the caller to parse.
     */
    public static String getPrivateCustomService(AppContext appContext, int uid, int pages) throws AppException {
        String newUrl = _MakeURL(appContext, "http://service.example/action/json_201411/jigou.jsp", new HashMap<String, Object>() {
            {
                put("action", "getlovetipslist");
                put("userid", Integer.valueOf(uid));
                put("pages", Integer.valueOf(pages));
                put("pic", "all");
            }
        });
        try {
            return StringUtils.inputStream2String(http_get(appContext, newUrl));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Turns a reply into Message2 objects: type false gives an empty list, while type true
     * requires "jsonarray" whose elements each hold id, is_look, title, pushtime, content, type
     * and an "extras" object with extension1 and extension2. A single missing key fails the whole
     * parse as AppException.xml, so no partial list is returned.
     */
    public static List<Message2> getMsgListfromJSON(String response) throws AppException {
        List<Message2> list = new ArrayList();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("type")) {
                JSONArray jsonArray = jsonObject.getJSONArray("jsonarray");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Message2 msg = new Message2();
                    msg.setId(object.getInt("id"));
                    msg.setRead(object.getInt("is_look"));
                    msg.setTitle(object.getString("title"));
                    msg.setDatetime(object.getString("pushtime"));
                    msg.setBody(object.getString("content"));
                    msg.setType(object.getInt("type"));
                    JSONObject object2 = object.getJSONObject("extras");
                    msg.setExtension1(object2.getString("extension1"));
                    msg.setExtension2(object2.getString("extension2"));
                    list.add(msg);
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            throw AppException.xml(e);
        }
    }

    /**
     * Loads one page of getxiaoxi messages with push_type 0, from the network when isRefresh is
     * true and from the stored property otherwise. With no refresh and no stored page, jsonObject
     * stays null and the Bundle holds an empty message list and pagesize 0.
     */
    public static Bundle getSystemMsgList(AppContext appContext, int uid, int pageIndex, boolean isRefresh) throws AppException {
        final Bundle bundle = new Bundle();
        String newUrl = _MakeURL(appContext, "http://service.example/action/json_201411/userdata.jsp", new HashMap<String, Object>() {
            {
                put("action", "getxiaoxi");
                put("userid", Integer.valueOf(uid));
                put("push_type", Integer.valueOf(0));
                put("pages", Integer.valueOf(pageIndex));
            }
        });
        try {
            // Cache key per user and page; uid 7 and page 2 give "getxiaoxi_0_7_2". The Bundle
            // also gets a true boolean under this key.
            String key = "getxiaoxi_0_" + uid + "_" + pageIndex;
            JSONObject jsonObject = null;
            String response = "";
            int nPagesize = 0;
            // A fresh reply is stored only when its type is true, but it is parsed and returned
            // even when type is false.
            if (isRefresh) {
                response = StringUtils.inputStream2String(http_get(appContext, newUrl));
                jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("type")) {
                    appContext.setProperty(key, response);
                    Util.i("", "new:" + response);
                }
            } else if (appContext.containsProperty(key)) {
                response = appContext.getProperty(key);
                Util.i("", "cache:" + response);
                jsonObject = new JSONObject(response);
            }
            ArrayList list = new ArrayList();
            List<Message2> msglist = new ArrayList();
            if (jsonObject != null) {
                JSONObject jsonObject1 = new JSONObject(response);
                msglist = getMsgListfromJSON(response);
                nPagesize = jsonObject1.optInt("pagesize");
            }
            // The Bundle's "list" is a one-element list whose only element is the message list, so
            // readers must unwrap one level.
            list.add(msglist);
            bundle.putParcelableArrayList("list", list);
            bundle.putInt("pagesize", nPagesize);
            bundle.putBoolean(key, true);
            return bundle;
        } catch (JSONException e) {
            throw AppException.xml(e);
        } catch (Exception e2) {
            if (e2 instanceof AppException) {
                throw ((AppException) e2);
            }
            throw AppException.network(e2);
        }
    }

    /**
     * Same flow as getSystemMsgList but asks for msg_type 2, with a differently laid out cache
     * key: uid 7 and page 2 give "getxiaoxi7_2_2", so the two lists keep separate stored pages.
     */
    public static Bundle getMyMsgList(AppContext appContext, int uid, int pageIndex, boolean isRefresh) throws AppException {
        final Bundle bundle = new Bundle();
        String newUrl = _MakeURL(appContext, "http://service.example/action/json_201411/userdata.jsp", new HashMap<String, Object>() {
            {
                put("action", "getxiaoxi");
                put("userid", Integer.valueOf(uid));
                put("msg_type", Integer.valueOf(2));
                put("pages", Integer.valueOf(pageIndex));
            }
        });
        try {
            String key = "getxiaoxi" + uid + "_2_" + pageIndex;
            JSONObject jsonObject = null;
            String response = "";
            int nPagesize = 0;
            if (isRefresh) {
                response = StringUtils.inputStream2String(http_get(appContext, newUrl));
                jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("type")) {
                    appContext.setProperty(key, response);
                    Util.i("", "new:" + response);
                }
            } else if (appContext.containsProperty(key)) {
                response = appContext.getProperty(key);
                Util.i("", "cache:" + response);
                jsonObject = new JSONObject(response);
            }
            ArrayList list = new ArrayList();
            List<Message2> msglist = new ArrayList();
            if (jsonObject != null) {
                JSONObject jsonObject1 = new JSONObject(response);
                msglist = getMsgListfromJSON(response);
                nPagesize = jsonObject1.optInt("pagesize");
            }
            list.add(msglist);
            bundle.putParcelableArrayList("list", list);
            bundle.putInt("pagesize", nPagesize);
            bundle.putBoolean(key, true);
            return bundle;
        } catch (JSONException e) {
            throw AppException.xml(e);
        } catch (Exception e2) {
            if (e2 instanceof AppException) {
                throw ((AppException) e2);
            }
            throw AppException.network(e2);
        }
    }

    /**
     * Posts action "delmessage" for the user and message id to userdata.jsp and parses the reply
     * as a Result.
     */
    public static Result delSystemMsg(AppContext appContext, int userid, int msgId) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "delmessage");
        params.put("userid", Integer.valueOf(userid));
        params.put("mid", Integer.valueOf(msgId));
        try {
            return Result.fromJSON(StringUtils.inputStream2String(_post(appContext, "http://service.example/action/json_201411/userdata.jsp", params, null)));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "delmember" to friendster.jsp; fs_mem_id is passed as the given string.
     */
    public static Result delFamily(AppContext appContext, int userid, String fsmemid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "delmember");
        params.put("userid", Integer.valueOf(userid));
        params.put("fs_mem_id", fsmemid);
        try {
            return Result.fromJSON(StringUtils.inputStream2String(_post(appContext, "http://service.example/action/json_201411/friendster.jsp", params, null)));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "updateusercity" with the province, city and area codes to userdata.jsp.
     */
    public static Result changeFamilyAdd(AppContext appContext, int uid, int province, int city, int area) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "updateusercity");
        params.put("userid", Integer.valueOf(uid));
        params.put("province", Integer.valueOf(province));
        params.put("city", Integer.valueOf(city));
        params.put("area", Integer.valueOf(area));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/userdata.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts a new article with its files: files are keyed img0, img1 and so on in list order and
     * filenum carries the count, so two files give img0, img1 and filenum 2. The request goes
     * through http_post, which parses the reply with Result.fromJSON.
     */
    public static Result postTweet(AppContext appContext, Tweet tweet) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "setArticleAdd");
        params.put("userid", tweet.getAuthorId());
        params.put("title", tweet.getTitle());
        params.put("content", tweet.getBody());
        params.put("title", tweet.getTitle());
        params.put("fs_id", tweet.getFsid());
        List<File> filess = tweet.getFilelist();
        Map<String, File> files = new HashMap();
        int i = 0;
        for (File file : filess) {
            files.put("img" + i, file);
            i++;
        }
        params.put("filenum", Integer.valueOf(i));
        try {
            return http_post(appContext, "http://service.example/action/json_201411/uppagepost.jsp", params, files);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Shares an article the same way as postTweet, adding the plaza, share and location fields;
     * each getter value is posted through String.valueOf, so a null one is sent as "null".
     */
    public static Result shareTweet(AppContext appContext, Tweet tweet) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "addsterarticleshare");
        params.put("userid", tweet.getAuthorId());
        params.put("content", tweet.getBody());
        params.put("fs_id", tweet.getFsid());
        params.put("is_plaza", tweet.getIsPlaza());
        params.put("is_share", tweet.getIsShare());
        params.put("share_art_id", tweet.getShareArtID());
        params.put("mobileLat", tweet.getLatitude());
        params.put("mobileLng", tweet.getLongitude());
        List<File> filess = tweet.getFilelist();
        Map<String, File> files = new HashMap();
        int i = 0;
        for (File file : filess) {
            files.put("img" + i, file);
            i++;
        }
        params.put("filenum", Integer.valueOf(i));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/uppagepost.jsp", params, files);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Uploads one file as img0 with filenum 1 and action "setuserhead", and parses the reply with
     * the extra field name "mem_headpic".
     */
    public static Result changeIcon(AppContext appContext, int uid, File file) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "setuserhead");
        params.put("userid", Integer.valueOf(uid));
        params.put("pic", "all");
        Map<String, File> files = new HashMap();
        files.put("img0", file);
        params.put("filenum", Integer.valueOf(1));
        try {
            return postResultEx(appContext, "http://service.example/action/json_201411/userdata.jsp", params, files, "mem_headpic");
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts the profile fields of user to login.jsp. id and foruserid take the edited user's uid
     * while mem_userid takes the logged-in uid, so the two differ when the User is not the
     * logged-in one. fs_name is sent only when non-empty.
     */
    public static Result changeProfile(AppContext appContext, User user, String fsname) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "memberinfoedits");
        params.put("id", user.getUid());
        params.put("mem_userid", appContext.getLoginUid());
        params.put("mem_name", user.getName());
        params.put("mem_birth", user.getBirth());
        params.put("mem_sex", user.getGender());
        params.put("men_shengao", user.getHeight());
        params.put("men_tizhong", user.getWeight());
        params.put("mem_province", user.getProvinceCode());
        params.put("mem_city", user.getCityCode());
        params.put("mem_area", user.getAreaCode());
        params.put("foruserid", user.getUid());
        if (!StringUtils.isEmpty(fsname)) {
            params.put("fs_name", fsname);
        }
        try {
            return postResult(appContext, "http://service.example/action/json_201411/login.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "setmobile" with the uid as text, the new number and the verify code to
     * login.jsp.
     */
    public static Result bindingMobile(AppContext appContext, User user, int uid, String mobile, String verify) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "setmobile");
        params.put("userid", String.valueOf(uid));
        params.put("mobile", mobile);
        params.put("verify", verify);
        try {
            return postResult(appContext, "http://service.example/action/json_201411/login.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "setfriend" with the target as fu_id to userdata.jsp.
     */
    public static Result addAtten(AppContext appContext, int uid, int frid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "setfriend");
        params.put("userid", Integer.valueOf(uid));
        params.put("fu_id", Integer.valueOf(frid));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/userdata.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "memberinvite" to friendster.jsp, sending frid as invite_id and fsid as fs_id.
     */
    public static Result inviteFriend(AppContext appContext, int uid, int frid, int fsid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "memberinvite");
        params.put("userid", Integer.valueOf(uid));
        params.put("invite_id", Integer.valueOf(frid));
        params.put("fs_id", Integer.valueOf(fsid));
        try {
            return http_post(appContext, "http://service.example/action/json_201411/friendster.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "memberSetFriendOut" with fu_id to userdata.jsp; addAtten sends the same fields
     * with "setfriend".
     */
    public static Result unfollowFriend(AppContext appContext, int uid, int frid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "memberSetFriendOut");
        params.put("userid", Integer.valueOf(uid));
        params.put("fu_id", Integer.valueOf(frid));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/userdata.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "updataMessage" with the message id as id to jigou.jsp.
     */
    public static Result readMiaoMessage(AppContext appContext, int userid, int msgId) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "updataMessage");
        params.put("userid", Integer.valueOf(userid));
        params.put("id", Integer.valueOf(msgId));
        try {
            return Result.fromJSON(StringUtils.inputStream2String(_post(appContext, "http://service.example/action/json_201411/jigou.jsp", params, null)));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "delSterMessage" with the message id as mid to jigou.jsp.
     */
    public static Result delMiaoMessage(AppContext appContext, int userid, int msgId) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "delSterMessage");
        params.put("userid", Integer.valueOf(userid));
        params.put("mid", Integer.valueOf(msgId));
        try {
            return Result.fromJSON(StringUtils.inputStream2String(_post(appContext, "http://service.example/action/json_201411/jigou.jsp", params, null)));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Sends a GET whose query holds only the four client fields and parses the reply with
     * Update.parse.
     */
    public static Update checkVersion(AppContext appContext) throws AppException {
        try {
            Map<String, Object> params = new HashMap();
            return Update.parse(http_get(appContext, _MakeURL(appContext, "http://service.example/action/json/MobileAppVersion.jsp", params)));
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "applystermember" for the user and fs_id to jigou.jsp.
     */
    public static Result joinSter(AppContext appContext, int uid, int fsid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "applystermember");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_id", Integer.valueOf(fsid));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/jigou.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts the caller-given action with userid and fs_id to jigou.jsp, letting one method serve
     * several actions that share these fields.
     */
    public static Result leaveSter(AppContext appContext, String action, int uid, int fsid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", action);
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_id", Integer.valueOf(fsid));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/jigou.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts the fixed action "setMemberOut" to guanai_quanzi.jsp; the two leaveSter overloads
     * differ in endpoint as well as action.
     */
    public static Result leaveSter(AppContext appContext, int uid, int fsid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "setMemberOut");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_id", Integer.valueOf(fsid));
        try {
            return http_post(appContext, "http://service.example/action/json_201411/guanai_quanzi.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Uploads one file as img0 with filenum 1 and action "editsterheadpic" to uppicpagepost.jsp.
     */
    public static Result changeSterIcon(AppContext appContext, int uid, int fsid, File file) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "editsterheadpic");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_id", Integer.valueOf(fsid));
        Map<String, File> files = new HashMap();
        files.put("img0", file);
        params.put("filenum", Integer.valueOf(1));
        try {
            return postResult(appContext, "http://service.example/action/json/uppicpagepost.jsp", params, files);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "editstername" with the new name as fs_name to jigou.jsp.
     */
    public static Result changeSterName(AppContext appContext, int uid, int fsid, String name) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "editstername");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_name", name);
        params.put("fs_id", Integer.valueOf(fsid));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/jigou.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "editsternote" with the new note as fs_note to jigou.jsp.
     */
    public static Result changeSterNote(AppContext appContext, int uid, int fsid, String note) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "editsternote");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_id", Integer.valueOf(fsid));
        params.put("fs_note", note);
        try {
            return postResult(appContext, "http://service.example/action/json_201411/jigou.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Reads the list from the disk cache entry "getsterlist<uid>" when it exists, so once a list
     * is cached no request is made; otherwise it posts and caches the reply only when type is
     * true. Friendster.fromJSON parses whichever text was found.
     */
    public static List<Friendster> getFriendsters(AppContext app, int uid) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "getsterlist");
        params.put("userid", Integer.valueOf(uid));
        try {
            String url = "http://service.example/action/json_201411/jigou.jsp";
            String response;
            if (app.isExistDatafile("getsterlist" + uid)) {
                response = app.getDiskCache("getsterlist" + uid);
            } else {
                response = StringUtils.inputStream2String(_post(app, url, params, null));
                // A reply that is not JSON throws JSONException here, which is wrapped as a
                // network error, and nothing is cached.
                if (new JSONObject(response).getBoolean("type")) {
                    app.setDiskCache("getsterlist" + uid, response);
                }
            }
            return Friendster.fromJSON(response);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Posts action "delart" with fs_art_id to jigou.jsp.
     */
    public static Result deleteTweet(AppContext appContext, int uid, int fsArtId) throws AppException {
        Map<String, Object> params = new HashMap();
        params.put("action", "delart");
        params.put("userid", Integer.valueOf(uid));
        params.put("fs_art_id", Integer.valueOf(fsArtId));
        try {
            return postResult(appContext, "http://service.example/action/json_201411/jigou.jsp", params, null);
        } catch (Exception e) {
            if (e instanceof AppException) {
                throw ((AppException) e);
            }
            throw AppException.network(e);
        }
    }

    /**
     * Sends a GET setting is_look on one message; returns 1 and stores the reply under
     * "setMessageLook_<uid>_<msgid>" when type is true, otherwise 0.
     */
    public static int setMiaoQuanMsgRead(AppContext appContext, int uid, int msgid, int islook) throws AppException {
        String newUrl = _MakeURL(appContext, "http://service.example/action/json_201411/guanai_quanzi.jsp", new HashMap<String, Object>() {
            {
                put("action", "setMessageLook");
                put("userid", Integer.valueOf(uid));
                put("message_id", Integer.valueOf(msgid));
                put("is_look", Integer.valueOf(islook));
            }
        });
        try {
            String response = StringUtils.inputStream2String(http_get(appContext, newUrl));
            if (new JSONObject(response).getBoolean("type")) {
                appContext.setProperty("setMessageLook_" + uid + "_" + msgid, response);
                return 1;
            }
            return 0;
        } catch (JSONException e) {
            throw AppException.xml(e);
        } catch (Exception e2) {
            if (e2 instanceof AppException) {
                throw ((AppException) e2);
            }
            throw AppException.network(e2);
        }
    }

    /**
     * Sends action "setMessageClear" by GET; returns 1 and stores the reply under
     * "setMessageClear<uid>" when type is true, otherwise 0.
     */
    public static int emptyMiaoQuanMsgs(AppContext appContext, int uid) throws AppException {
        String newUrl = _MakeURL(appContext, "http://service.example/action/json_201411/guanai_quanzi.jsp", new HashMap<String, Object>() {
            {
                put("action", "setMessageClear");
                put("userid", Integer.valueOf(uid));
            }
        });
        try {
            String response = StringUtils.inputStream2String(http_get(appContext, newUrl));
            int result;
            if (new JSONObject(response).getBoolean("type")) {
                appContext.setProperty("setMessageClear" + uid, response);
                result = 1;
            } else {
                result = 0;
            }
            return result;
        } catch (JSONException e) {
            throw AppException.xml(e);
        } catch (Exception e2) {
            if (e2 instanceof AppException) {
                throw ((AppException) e2);
            }
            throw AppException.network(e2);
        }
    }

    /**
     * Sends action "updatexiaoxistatus" by GET. It returns 0 when type is true, storing the reply
     * under "updataxiaoxi<uid>", and 1 otherwise, the reverse of the mapping in
     * setMiaoQuanMsgRead.
     */
    public static int setSystemMsgRead(AppContext appContext, int uid, int msgid, int islook) throws AppException {
        String newUrl = _MakeURL(appContext, "http://service.example/action/json_201411/userdata.jsp", new HashMap<String, Object>() {
            {
                put("action", "updatexiaoxistatus");
                put("userid", Integer.valueOf(uid));
                put("mid", Integer.valueOf(msgid));
                put("is_look", Integer.valueOf(islook));
            }
        });
        try {
            String response = StringUtils.inputStream2String(http_get(appContext, newUrl));
            int result;
            if (new JSONObject(response).getBoolean("type")) {
                appContext.setProperty("updataxiaoxi" + uid, response);
                result = 0;
            } else {
                result = 1;
            }
            return result;
        } catch (JSONException e) {
            throw AppException.xml(e);
        } catch (Exception e2) {
            if (e2 instanceof AppException) {
                throw ((AppException) e2);
            }
            throw AppException.network(e2);
        }
    }

    /**
     * Public entry to _post for callers that read the raw cleaned reply stream themselves.
     */
    public static InputStream post(AppContext appContext, String url, Map<String, Object> params, Map<String, File> files) throws AppException {
        return _post(appContext, url, params, files);
    }
}
