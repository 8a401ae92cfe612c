/*
 * Shows one record passed in the Intent under "privateCustom", fills the header views from it at
 * once, then fetches its HTML body on a background thread and can share a link to it through the
 * WeChat SDK. onCreate calls initData, which creates ccHandler before loadData starts the worker,
 * because doInBackground posts to ccHandler. The worker stores the fetched content with setGys and
 * sends message 1, and the handler, on the main thread, calls upView to load that HTML into the
 * WebView. Sharing runs on its own thread and builds a thumbnail no larger than THUMB_SIZE on
 * either side, taken from the cache, the network or the launcher icon.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.HttpUtil;
import net.tellatra.util.Util;
import net.velsaro.app.bean.PrivateCustom;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivatecustomDetail extends Activity {

	private WebView webContent;
	private AppContext app;
	private PrivateCustom privateCustom;
	private BitmapManager bmpManager;

	private TextView txtTitle;
	private ImageView imgImage;
	private TextView txtName;
	private TextView txtTime;
	private TextView txtJs;
	/**
	 * Fetches each image source synchronously over the network and sizes it to its intrinsic
	 * bounds; any failure, including a bad URL or a stream that cannot be decoded, is caught and
	 * yields null.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			URL url;
			try {
				url = new URL(source);
				// 获取网上图片
				InputStream is = (InputStream) url.getContent();
				drawable = Drawable.createFromStream(is, "src");
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				is.close();
			} catch (Exception e) {
				System.out.println("获取失败");
				return null;
			}
			return drawable;
		}
	};

	
	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    
    /**
     * Longest side, in pixels, of the share thumbnail; the two scaling passes in the share thread
     * enforce it.
     */
    private static final int THUMB_SIZE = 150;
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
	    api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		setContentView(R.layout.custom_service_detail);
		privateCustom = (PrivateCustom) getIntent().getSerializableExtra("privateCustom");
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
                getResources(), R.drawable.pic1));

		// 初始化资源
		initData();
		// initData has already started the worker, and that works because upView only runs from a
		// message handled on this main thread after onCreate returns, when webContent is already
		// set.
		webContent = (WebView) findViewById(R.id.tv_pcservice_content);
		webContent.getSettings().setJavaScriptEnabled(false);
		webContent.getSettings().setSupportZoom(true);
		webContent.getSettings().setBuiltInZoomControls(true);
		webContent.getSettings().setDefaultFontSize(15);
		txtTitle = (TextView) findViewById(R.id.tv_title);
		// 初始化控件
		imgImage = (ImageView) findViewById(R.id.iv_pcservice_appfile);
		txtName = (TextView) findViewById(R.id.tv_pcservice_shop_name);
		txtTime = (TextView) findViewById(R.id.tv_pcservice_time);
		txtJs = (TextView) findViewById(R.id.tv_pcservice_js);
		// 加入图片
		bmpManager.loadBitmap(privateCustom.getAppfile(), imgImage);
		// 加入标题
		txtTitle.setText(privateCustom.getShopname());
		txtName.setText(privateCustom.getShopname());
		txtTime.setText(privateCustom.getPaytime());
		txtJs.setText(privateCustom.getJs());
	}

	/**
	 * The title view finishes the activity; the share button opens a one-item dialog whose only
	 * choice, index 0, starts the share thread.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:// 返回
			finish();
			break;
		case R.id.ib_share:// 文件/图片分享
			String[] items = new String[1];
			items[0] = getString(R.string.share_to_weichat);
			
			new AlertDialog.Builder(this).setItems(items,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										String url = privateCustom.getAppfile();
										if(StringUtils.isEmpty(url)||!url.startsWith("http://")){
											url ="http://app.example";
										}
										// Tries the bitmap cache first, then downloads and decodes
										// the image; a failed download only logs and leaves bmp
										// null.
										Bitmap bmp = bmpManager.getBitmapFromCache(url);
										if(bmp == null){
									        try {
												URL u = new URL(url);
												InputStream in = u.openStream();
												try {
													bmp = BitmapFactory.decodeStream(in);
												} finally {
													in.close();
												}
											} catch (MalformedURLException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
									        
										}
										
										// The launcher icon guarantees a non-null bitmap for the
										// scaling and byte conversion below.
										if(bmp == null){
											bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
										}
										
								        // Two passes keep the aspect ratio and bound both sides by
								        // THUMB_SIZE: a 600x300 (w x h) image becomes 300x150
								        // after the height pass, then 150x75 after the width pass;
								        // a 300x600 image becomes 75x150 and skips the second
								        // pass.
								        if (bmp.getHeight() > THUMB_SIZE) {
								        	bmp = Bitmap.createScaledBitmap(bmp, (int)(THUMB_SIZE/(double)bmp.getHeight()*bmp.getWidth()), THUMB_SIZE, true);					        
								        }
								        if (bmp.getWidth() > THUMB_SIZE) {
								        	bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, (int)(THUMB_SIZE/(double)bmp.getWidth()*bmp.getHeight()), true);					        
								        }
										
										WXWebpageObject webpageObject = new WXWebpageObject();
										// The shared link points at the web page for this record's
										// id, not at the image; the title and description come
										// from the shop name and the js text.
										webpageObject.webpageUrl = "http://app.example/html/conncern.html?id="+privateCustom.getId();
										WXMediaMessage msg = new WXMediaMessage(webpageObject);
										msg.title = privateCustom.getShopname();
										msg.description = privateCustom.getJs();
										msg.thumbData = Util.bmpToByteArray(bmp, true);
										
										SendMessageToWX.Req req = new SendMessageToWX.Req();
										req.transaction = Util.buildTransaction("webpage");
										req.message = msg;
										// 分享到朋友圈
										req.scene = 1;

										api.sendReq(req);
									}
								}).start();
								
								// The toast shows at once on the UI thread while the download and
								// send continue in the background.
								Util.toastS(PrivatecustomDetail.this, "正在下载图片，请稍后...");
								break;
							default:
								break;
							}
						}
					}).show();
			break;
		default:
			break;// 其它
		}
	}

	/**
	 * 获取界面数据
	 */

	public void upView() {
		// Renders the HTML that doInBackground stored, as UTF-8 text/html; it touches the WebView,
		// so it must run on the main thread, which the ccHandler path ensures.
		webContent.loadDataWithBaseURL(null, privateCustom.getGys(), "text/html",
				"utf-8", null);
	}

	/**
	 * 初始化资源
	 */
	private void initData() {
		// Only message 1 triggers upView; other codes, such as -1 from loadData, are ignored.
		ccHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					upView();
				}
			}
		};
		loadData(ccHandler);

	}

	/**
	 * Set in initData before the worker starts; doInBackground reads it, so it must be non-null by
	 * then.
	 */
	private Handler ccHandler;

	/**
	 * 加载数据
	 * 
	 * @param handler
	 */

	private void loadData(final Handler handler) {

		// A message is handed to handler only when isRefresh is true, and doInBackground always
		// returns false, so a successful load reaches the UI through its own sendEmptyMessage(1)
		// instead. An exception leaves isRefresh true and sends what -1 with the exception in obj.
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = true;
				try {
					isRefresh = doInBackground();
					sleep(10);
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				if (isRefresh) {
					handler.sendMessage(msg);
				}

			}
		}.start();
	}

	protected boolean doInBackground() {
		// The query carries the record id and the logged-in user id.
		String url = "http://app.example/action/json_201411/jigou.jsp?action=loveLTipsDetail&id="
				+ privateCustom.getId() + "&userid=" + app.getLoginUid();
		String strJson = HttpUtil.doGet(url);
		// A null or empty reply, or JSON without a "sterArr" array, leaves the content unset and
		// sends no message, so the WebView stays empty; only the first array element's "content"
		// is used.
		if (strJson != null) {
			try {
				if (strJson.length() > 0) {
					JSONObject obj = new JSONObject(strJson);
					JSONArray objArr = obj.getJSONArray("sterArr");
					obj = objArr.getJSONObject(0);
					privateCustom.setGys(obj.getString("content"));
					ccHandler.sendEmptyMessage(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			Bundle b = data.getExtras();
			String string = b.getString("PrivatecustomDetail");
			break;

		default:
			break;
		}
	}
}
