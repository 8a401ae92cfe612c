/*
 * Shows a web page inside an activity with a browser-style toolbar (back, forward/stop, home,
 * refresh) and a progress bar. onCreate reads the title and start URL from the launching intent,
 * and initview sets up the WebView, its JavaScript bridges and clients, then loads the URL, or a
 * bundled error page when offline. MyWebViewClient handles every navigation: links with the
 * callback prefix are parsed as JSON and may open AddFamilyMember for a result, and other links
 * are loaded after the stored cookie is applied. When that child returns RESULT_OK,
 * onActivityResult reloads the page.
 */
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

@SuppressLint("JavascriptInterface")
public class PhoneCareService extends BaseActivity{
	private final static String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/miao/Portrait/";
	private ProgressBar progressBar;
	private WebView webview;
	final BaseActivity activity = this;
	private AppContext appContext;
	private AppContext app;
	private TextView title;
	private ImageButton ibBack;
	private ImageButton ibForward;
	private ImageButton ibHome;
	private ImageButton ibRefresh;
	private String strTitle;
	private String action_http = "";//跳转链接
	/**
	 * Set to 1 after each navigation or finished page; the polling handler clears it once it has
	 * asked the page for its title.
	 */
	private int ishuoqu = 0;
	/**
	 * The polling loop re-arms itself only while this is 1; the back key sets it to 0 when it
	 * closes the activity.
	 */
	private int islunxun = 1;
	/**
	 * Last progress value (0 to 100) from onProgressChanged; onClick reads it to decide whether
	 * the forward button stops the load or goes forward.
	 */
	private int loadProgress;
	private Handler mHandler = new Handler();
	User user;
	/**
	 * URLs with this prefix are not loaded; after URL decoding, the rest is read as a JSON
	 * command.
	 */
	private static final String ANDROID_CALLBACK = "androidcallback://";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.phonecareservice);
		app = (AppContext)getApplication();
		user = app.getLoginInfo();
		Intent intent = getIntent();
		strTitle = intent.getStringExtra("title");
		action_http = intent.getStringExtra("http");
		appContext = (AppContext)getApplication();
		initview();
	}
	
	//初始化控件
	private void initview(){
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		title = (TextView)findViewById(R.id.web_tv_title);
		ibBack = (ImageButton)findViewById(R.id.web_ib_back);
		ibForward = (ImageButton)findViewById(R.id.web_ib_forward);
		ibHome = (ImageButton)findViewById(R.id.web_ib_home);
		ibRefresh = (ImageButton)findViewById(R.id.web_ib_refresh);
		title.setText(strTitle);
		// All four buttons start disabled; the first progress update below 100 enables them.
		ibBack.setEnabled(false);
		ibRefresh.setEnabled(false);
		ibForward.setEnabled(false);
		ibHome.setEnabled(false);
		webview = (WebView) findViewById(R.id.webview);
		//启用js功能
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setDomStorageEnabled(true);
		//设置数据库路径
		String dir = this.webview.getContext().getDir("database", Context.MODE_PRIVATE).getPath();  
		webview.getSettings().setDatabasePath(dir); 
		// Exposes InJavaScriptLocalObj to page script as window.local_obj, which the injected
		// title scripts call.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		webview.setWebViewClient(new MyWebViewClient());// 使用自己的WebViewClient处理相关事件
		webview.setWebChromeClient(new WebChromeClient()  
        {  
            @Override  
            public void onProgressChanged(WebView view, int progress)  
            {  
                loadProgress = progress;
                //判断页面加载，当页面加载到100%的时候，让progressbar不在显示，否则显示页面加载的进度
                if (progress == 100) {
                	if (progressBar != null) {
                		progressBar.setVisibility(View.GONE);
					}
                	if (webview.canGoBack()) {
                		ibBack.setEnabled(true);
					}
					else {
		                ibBack.setEnabled(false);
					}
                	if (webview.canGoForward()) {
                		ibForward.setEnabled(true);
					}
                	else {
    	                ibForward.setEnabled(false);
    				}
                	ibForward.setImageResource(R.drawable.web_forward_selector);
				}
                else {
                	ibForward.setImageResource(R.drawable.web_stop_selector);
            		ibBack.setEnabled(true);
	                ibForward.setEnabled(true);
	                ibHome.setEnabled(true);
	                ibRefresh.setEnabled(true);
				}
            }  
        });
		// Page script can call window.demo.clickOnAndroid; bridge calls arrive off the UI thread,
		// so the work is posted to mHandler.
		webview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void clickOnAndroid(final String act, final String tit) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (act.equals("savecookies")) {
                        }
                        else if (act.equals("clearcookies")) {
						}
                    }
                });
            }
        }, "demo");
		// When offline, the bundled err.html asset is shown instead of the start URL.
		if (appContext.isNetworkConnected()) {
			webview.loadUrl((action_http));
		}
		else {
			webview.loadUrl("file:///android_asset/err.html");
		}
	}
	
	/**
	 * 隔一秒查询页面标题
	 * */
	private void foreachUserNotice() {
		// Each call starts a thread that sleeps one second and then messages this handler, which
		// calls foreachUserNotice again while islunxun is 1, giving a one-second loop. The handler
		// binds to the calling thread's looper, so it must be called from the UI thread.
		final Handler handler = new Handler() {
			   @Override
			   public void handleMessage(Message msg) {
				   if (ishuoqu == 1) {
					   // Reads the inner HTML of the first title element and passes it to
					   // showSource; if the page has no title element, the script fails in the
					   // page and nothing is passed.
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
	 * 点击事件
	 * @param v
	 */
	public void onClick(View v){
		//防止重复点击
		v.setEnabled(false);
		// The clicked view was disabled just above; toolbar buttons are enabled again only by
		// later progress updates.
		switch (v.getId()) {
		case R.id.web_tv_title:
			finish();
			break;
		case R.id.web_ib_back:
			if (webview != null && webview.canGoBack()) {
				webview.goBack();
			}
			break;
			
		case R.id.web_ib_forward:
			if (webview != null ) {
				// Forward doubles as stop: at progress 45 it stops the load and restores the
				// forward icon; at 100 it goes forward if history exists.
				if (loadProgress != 100) {
					webview.stopLoading();
    				ibForward.setImageResource(R.drawable.web_forward_selector);
				}
				else{
					if (webview.canGoForward()) {
						webview.goForward();
					}
				}
			}
			break;
		case R.id.web_ib_home:
			// Home reloads the start URL only when it is non-empty and the network is up;
			// otherwise the error page is shown.
			if ((webview != null && !StringUtils.isEmpty(action_http) && appContext.isNetworkConnected())) {
				webview.loadUrl((action_http));
			}
			else {
	        	webview.loadUrl("file:///android_asset/err.html");
	        }
			break;
		case R.id.web_ib_refresh:
			if (webview != null) {
				webview.reload();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first; only when there is none does it stop polling and
		// close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview != null && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			islunxun = 0;
			UIHelper.finish(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the stored "cookie" property, converts it with AjaxXml.getString, and sets the result
	 * as the cookie for this URL when it is non-null.
	 */
	public void onLoadResource(WebView view, String url) {
		String cookies = ((AppContext)this.getApplication()).getProperty("cookie");
		String wap = AjaxXml.getString(cookies);
		if(wap != null){
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(url, wap);
		}
	}
	
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) { 
			// Called from page script off the UI thread; it stores the page title in strTitle.
			strTitle = html;
		}
	}
	
	final class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The decoded form is used only for matching; loading uses the raw URL so its encoded
			// characters stay intact.
			final String rawUrl = url;
			try {
				// If decoding fails, url keeps its raw value.
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			if (url.startsWith(ANDROID_CALLBACK)) {
				url = url.substring(ANDROID_CALLBACK.length());
				JSONTokener jsonParser = new JSONTokener(url);
				JSONObject jo = null;
				try {
					Object value = jsonParser.nextValue();
					jo = value instanceof JSONObject ? (JSONObject) value : null;
				} catch (JSONException e) {
				}
				// A parse error or a non-object value shows a toast, sets RESULT_CANCELED and
				// closes the activity.
				if(jo == null) {
					Toast.makeText(PhoneCareService.this, "Service Error", Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
				boolean type = jo.optBoolean("type", false);
				if (type == true) {
					Intent intent = new Intent(PhoneCareService.this, AddFamilyMember.class);
					// optInt gives 0 when fs_id is absent.
					int fsid = jo.optInt("fs_id");
					intent.putExtra("fsid", fsid);
					startActivityForResult(intent, 4);
				}
			}
			else {
				if (appContext.isNetworkConnected()) {
					progressBar.setVisibility(View.VISIBLE);
					// The cookie is applied before loadUrl so it goes with this request.
					PhoneCareService.this.onLoadResource(view, rawUrl);
					view.loadUrl(rawUrl);
				}
				else {
		        	view.loadUrl("file:///android_asset/err.html");
		        }
			}
			ishuoqu = 1;
			
			// Returning true stops the WebView from navigating by itself; any load happens through
			// the explicit loadUrl calls above.
			return true;
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Also sets the flag, so the next poll tick asks for the title again.
			ishuoqu = 1;
			view.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");
        	super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any reported load error shows a toast and closes the activity.
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(PhoneCareService.this, "网络不给力", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Matches the request code used when opening AddFamilyMember; the page is reloaded only
		// when that child returns RESULT_OK.
		case 4:
			if (resultCode == RESULT_OK) {
				webview.reload();
			}
			break;
		}
	}
}
