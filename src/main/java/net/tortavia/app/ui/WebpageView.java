package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.common.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 显示页面内容
 * 
 */
@SuppressLint("JavascriptInterface")
public class WebpageView extends BaseActivity {

	final BaseActivity activity = this;
	private WebView webview;
	private String action_http = "";
	private ProgressBar progressBar;
	private ImageButton ibBack, ibForward, ibHome, ibRefresh;
	private TextView title;
	private String strTitle;
	/**
	 * Last progress value (0 to 100) reported by the WebChromeClient; onClick reads it to decide
	 * whether the forward button stops the load or goes forward.
	 */
	private int loadProgress;
	private AppContext app;
	private Handler mHandler = new Handler();
	/**
	 * Set to 1 on each handled link and each finished page; foreachUserNotice reruns the title
	 * script only while it is 1 and then clears it to 0.
	 */
	private int ishuoqu = 0;
	/**
	 * While 1, foreachUserNotice schedules itself again; the back key with no page history sets it
	 * to 0, which ends that loop.
	 */
	private int islunxun = 1;
	/**
	 * Compared against the URL-decoded link in shouldOverrideUrlLoading; the text after this
	 * prefix is parsed as JSON.
	 */
	private static final String ANDROID_CALLBACK = "androidcallback://";
	private static final String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/miao/Portrait/";

	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage_view);
		app = (AppContext) getApplication();
		user = app.getLoginInfo();

		Intent intent = getIntent();
		strTitle = intent.getStringExtra("title");
		action_http = intent.getStringExtra("http");
		initview();
	}

	private void initview() {
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		title = (TextView) findViewById(R.id.web_tv_title);
		ibBack = (ImageButton) findViewById(R.id.web_ib_back);
		ibForward = (ImageButton) findViewById(R.id.web_ib_forward);
		ibHome = (ImageButton) findViewById(R.id.web_ib_home);
		ibRefresh = (ImageButton) findViewById(R.id.web_ib_refresh);
		title.setText(strTitle);
		// All four buttons start disabled; onProgressChanged enables them as soon as a progress
		// value below 100 arrives.
		ibBack.setEnabled(false);
		ibRefresh.setEnabled(false);
		ibForward.setEnabled(false);
		ibHome.setEnabled(false);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setDomStorageEnabled(true);

		// Gives DOM storage an app-private directory named "database".
		String dir = webview.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webview.getSettings().setDatabasePath(dir);
		// Registered so the title script run in onPageFinished can reach showSource.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				loadProgress = progress;
				if (progress == 100) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (webview.canGoBack()) {
						ibBack.setEnabled(true);
					} else {
						ibBack.setEnabled(false);
					}
					if (webview.canGoForward()) {
						ibForward.setEnabled(true);
					} else {
						ibForward.setEnabled(false);
					}
					ibForward.setImageResource(R.drawable.web_forward_selector);
				} else {
					ibForward.setImageResource(R.drawable.web_stop_selector);
					ibBack.setEnabled(true);
					ibForward.setEnabled(true);
					ibHome.setEnabled(true);
					ibRefresh.setEnabled(true);
				}
			}

		});

		// JavaScript bridge calls arrive off the UI thread, so clickOnAndroid posts its work to
		// mHandler to run on the main thread.
		Object obj = new Object() {
			@JavascriptInterface
			public void clickOnAndroid(final String act, final String tit) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (act.equals("savecookies")) {
						}
						if (act.equals("clearcookies")) {

						}

					}
				});
			}
		};

		webview.addJavascriptInterface(obj, "demo");

		// If action_http is null or empty, the home button later falls back to the error page.
		if (app.isNetworkConnected()) {
			webview.loadUrl(action_http);
		} else {
			webview.loadUrl("file:///android_asset/err.html");
		}
	}

	/** WebViewClient主要帮助WebView处理各种通知、请求事件的 */
	final class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String decoded = url;
			try {
				decoded = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (decoded.startsWith(ANDROID_CALLBACK)) {
				String fex = ANDROID_CALLBACK;
				url = decoded.substring(fex.length());

				JSONTokener jsonParser = new JSONTokener(url);
				JSONObject jo;
				try {
					// nextValue can also yield an array, string or number; only a JSONObject is
					// accepted, and anything else counts as an error.
					Object value = jsonParser.nextValue();
					jo = value instanceof JSONObject ? (JSONObject) value : null;
				} catch (JSONException e) {
					jo = null;
				}

				if (jo == null) {
					Toast.makeText(WebpageView.this, "Service Error", Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					WebpageView.this.finish();
					return true;
				}

			} else if (app.isNetworkConnected()) {
				// The cookie is synced before loadUrl so that the request carries it.
				progressBar.setVisibility(View.VISIBLE);
				WebpageView.this.onLoadResource(view, url);
				view.loadUrl(url);
			} else {
				view.loadUrl("file:///android_asset/err.html");
			}
			ishuoqu = 1;
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		// 网页加载完调用的方法
		@Override
		public void onPageFinished(WebView view, String url) {
			ishuoqu = 1;
			// Reads the innerHTML of the first title element; on a page without one the script
			// throws inside the page and showSource is not called.
			view.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");
			super.onPageFinished(view, url);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows a toast and closes the activity.
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(WebpageView.this, "网络不给力", Toast.LENGTH_SHORT).show();
			WebpageView.this.finish();
		}
	}

	/**
	 * Each call starts a thread that sleeps one second and then posts a message to a Handler on
	 * the calling thread. That handler reruns the title script if ishuoqu is 1 and calls this
	 * method again while islunxun is 1, forming a one-second polling loop. msg.what is set, but
	 * the handler does not read it.
	 */
	private void foreachUserNotice() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ishuoqu == 1) {
					webview.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");
					ishuoqu = 0;
				}
				if (islunxun == 1) {
					foreachUserNotice();
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					sleep(1000);
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The clicked button is disabled first and is enabled again by the next progress value below
	 * 100. Home loads action_http only when it is non-empty and the network is up; otherwise it
	 * shows the error page.
	 */
	public void onClick(View v) {
		v.setEnabled(false);
		switch (v.getId()) {
		case R.id.web_ib_back:
			if (webview != null && webview.canGoBack()) {
				webview.goBack();
			}
			break;
		case R.id.web_ib_forward:
			if (webview != null) {
				if (loadProgress != 100) {
					webview.stopLoading();
					ibForward.setImageResource(R.drawable.web_forward_selector);
				} else if (webview.canGoForward()) {
					webview.goForward();
				}
			}
			break;
		case R.id.web_ib_home:
			if (webview != null && !StringUtils.isEmpty(action_http)
					&& app.isNetworkConnected()) {
				webview.loadUrl(action_http);
			} else {
				webview.loadUrl("file:///android_asset/err.html");
			}
			break;
		case R.id.web_ib_refresh:
			if (webview != null) {
				webview.reload();
			}
			break;
		case R.id.web_ib_finish:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history; with no history it stops the polling loop, closes
		// through UIHelper.finish and still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview != null
				&& webview.canGoBack()) {
			webview.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			islunxun = 0;
			UIHelper.finish(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 将cookie同步到WebView
	 * 
	 * @param url
	 *            WebView要加载的url
	 */
	public void onLoadResource(WebView view, String url) {
		// Reads the app's "cookie" property through AjaxXml.getString and sets it for this url;
		// nothing is set when the result is null.
		String tempCookies = AjaxXml
				.getString(((AppContext) getApplication()).getProperty("cookie"));
		if (tempCookies != null) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(url, tempCookies);
		}
	}

	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			// Called from page JavaScript with the title text; only strTitle is replaced.
			strTitle = html;

		}
	}

	/**
	 * 处理Activity的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 with RESULT_OK reloads the current page; every other result is ignored.
		switch (requestCode) {
		case 4:
			if (resultCode == RESULT_OK) {
				webview.reload();
			}
			break;
		default:
			break;
		}
	}
}
