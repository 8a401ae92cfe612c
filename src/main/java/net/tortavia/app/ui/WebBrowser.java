package net.tortavia.app.ui;

import android.annotation.SuppressLint;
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
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("JavascriptInterface")
public class WebBrowser extends BaseActivity {
	// 网页载入进度条
	private ProgressBar progressBar;
	// 网页内容
	private WebView webview;
	/**
	 * Last progress reported by the chrome client; anything below 100 makes the forward button act
	 * as stop.
	 */
	private int loadProgress;
	private ImageButton ibBack, ibForward, ibHome, ibRefresh;// 后退，前进/停止下载，主页,刷新
	private TextView title;// 标题文本
	private String strTitle;
	final BaseActivity activity = this;
	private String action_http = "";
	private AppContext appContext;
	private AppContext app;
	/**
	 * Set to 1 after navigation and page finish; the polling loop consumes it by running the title
	 * script once and resetting it to 0.
	 */
	private int ishuoqu = 0;
	/**
	 * While 1 the polling loop reschedules itself; the back key sets it to 0 when leaving.
	 */
	private int islunxun = 1;
	private Handler mHandler = new Handler();
	private static final String ANDROID_CALLBACK = "androidcallback://";
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/miao/Portrait/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonecareservice);
		app = (AppContext) getApplication();
		Intent intent = this.getIntent();
		strTitle = intent.getStringExtra("title");
		action_http = intent.getStringExtra("http");
		appContext = (AppContext) getApplication();
		this.initview();
	}
	private void initview(){
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);

		title = (TextView) findViewById(R.id.web_tv_title);
		ibBack = (ImageButton) findViewById(R.id.web_ib_back);
		ibForward = (ImageButton) findViewById(R.id.web_ib_forward);
		ibHome = (ImageButton) findViewById(R.id.web_ib_home);
		ibRefresh = (ImageButton) findViewById(R.id.web_ib_refresh);

		// 更改标题
		title.setText(strTitle);

		// 按钮可用不可用
		ibBack.setEnabled(false);
		ibRefresh.setEnabled(false);
		ibForward.setEnabled(false);
		ibHome.setEnabled(false);

		webview = (WebView) findViewById(R.id.webview);
		// 启用脚本，设置可以支持缩放
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setDomStorageEnabled(true);

		String appCacheDir = this.webview.getContext()
				.getDir("database", MODE_PRIVATE).getPath();
		this.webview.getSettings().setDatabasePath(appCacheDir);

		webview.addJavascriptInterface(new InJavaScriptLocalObj(),
				"local_obj");
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				loadProgress = progress;
				// At 100 the bar is hidden, back and forward follow the history, and the forward
				// icon returns from stop to forward.
				if (progress == 100) {
					// Once showSource has stored a non-empty title, this no longer replaces the
					// heading with the page's title.
					if (StringUtils.isEmpty(strTitle)) {
						title.setText(webview.getTitle());
					}
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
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
					ibForward
							.setImageResource(R.drawable.web_forward_selector);
				} else {
					ibForward.setImageResource(R.drawable.web_stop_selector);
					ibBack.setEnabled(true);
					ibForward.setEnabled(true);
					ibHome.setEnabled(true);
					ibRefresh.setEnabled(true);
				}
			}
		});

		webview.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void clickOnAndroid(final String act, final String tit) {
				// Bridge methods are called off the main thread, so the work is posted to mHandler
				// to run on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						if (act.equals("savecookies")) {

						}else if(act.equals("clearcookies")){

						}
					}
				});
			}
		}, "demo");
		// Without a connection the bundled error page is shown instead of the requested URL.
		if(appContext.isNetworkConnected()){
			webview.loadUrl(action_http);
		}else{
			webview.loadUrl("file:///android_asset/err.html");
		}
	}
	
	// 循环获取页面标题
	private void foreachUserNotice() {
		final Handler handler = new Handler() {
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
					// If the sleep is interrupted, what becomes -1, but the handler ignores what,
					// so the loop carries on either way.
					Thread.sleep(1000);
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	// 按钮事件
	public void onClick(View v) {
		// The tapped button stays disabled until a later progress report re-enables it.
		v.setEnabled(false);
		switch (v.getId()) {
		case R.id.web_tv_title: // 关闭页面
			finish();
			break;
		case R.id.web_ib_back: // 后退
			if (webview != null && webview.canGoBack()) {
				webview.goBack();
			}
			break;
		case R.id.web_ib_forward: // 下载或停止
			if (webview != null) {
				// 下载
				if (loadProgress != 100) {
					// 停止下载
					webview.stopLoading();
					ibForward.setImageResource(R.drawable.web_forward_selector);
				} else {
					// 前进
					if (webview.canGoForward()) {
						webview.goForward();
					}
				}
			}
			break;
		case R.id.web_ib_home: // 回到主页
			// Home reloads the start URL only when one was given and the device is online;
			// otherwise the error page loads.
			if (webview != null && !StringUtils.isEmpty(action_http)&&appContext.isNetworkConnected()) {
				webview.loadUrl(action_http);
			} else {
				webview.loadUrl("file:///android_asset/err.html");
			}
			break;
			
		case R.id.web_ib_refresh: // 页面刷新
			if (webview != null) {
				webview.reload();
			}
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键且可后退时返回上一页，否则结束页面
		if (keyCode == KeyEvent.KEYCODE_BACK && webview != null && webview.canGoBack()) {
			webview.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stops the polling loop before finishing; the key is still passed on to the
			// superclass.
			islunxun = 0;
			finish();// 结束退出程序
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called by MyWebViewClient before each load, so the cookie stored under the "cookie" property
	 * is set in CookieManager for that URL; nothing is set when AjaxXml returns null.
	 */
	public void onLoadResource(WebView view, String url) {
		AppContext ac = (AppContext) getApplication();
		String cookie = AjaxXml.getString(ac.getProperty("cookie"));
		if (cookie != null) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(url, cookie);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 4 returning RESULT_OK reloads the page so it reflects what the other
			// screen changed.
			case 4:
				if(resultCode==RESULT_OK){
					webview.reload();
				}
				break;
		}
	}


	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			// Called from the page script after load; the value only feeds the heading check
			// above.
			strTitle = html;
		}
	}

	final class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {

			String decodedUrl = urlStr;
			try {
				decodedUrl = URLDecoder.decode(urlStr, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			if (decodedUrl.startsWith(ANDROID_CALLBACK)) {
				String callbackJSON = decodedUrl.substring(ANDROID_CALLBACK
						.length());

				JSONTokener jsonParser = new JSONTokener(callbackJSON);

				JSONObject data = null;

				try {
					// Only a JSON object counts; a parse error or an array or other value leaves
					// data null.
					Object value = jsonParser.nextValue();
					if (value instanceof JSONObject) {
						data = (JSONObject) value;
					}
				} catch (JSONException e) {
				}
				// An unreadable callback closes the screen and reports RESULT_CANCELED to the
				// caller.
				if (data == null) {
					Toast.makeText(WebBrowser.this, "Service Error",
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					finish();
					return true;
				} 
			}else{
				if(appContext.isNetworkConnected()){
					// The bar is shown again here because each navigation is loaded by hand below
					// rather than by the WebView.
					progressBar.setVisibility(View.VISIBLE);
					WebBrowser.this.onLoadResource(view, urlStr);
					view.loadUrl(urlStr);
				}else{
					view.loadUrl("file:///android_asset/err.html");
				}
			}
			// Returning true for every URL means the WebView never navigates by itself; each load
			// comes from the loadUrl calls in this method.
			ishuoqu = 1;
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			ishuoqu = 1;
			// Reads the first title element and hands its text to showSource through the local_obj
			// bridge.
			view.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(WebBrowser.this, "网络不给力", Toast.LENGTH_SHORT).show();
			// Any load error closes the screen after the toast.
			finish();
		}
	}
}
