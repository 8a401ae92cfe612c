/*
 * Shows one subscription's feed as a chat-like list, with a bottom menu bar and an input row for
 * the user's own text and photos. onCreate reads the "id" extra and builds the scroll container.
 * initView then wires the views, fetches the menu bar on a worker thread and starts a refresh
 * whose listener fetches the feed on another worker thread. Both workers hand their JSON to
 * handler, which runs on the main thread and builds cells into linearLayout. Typed text and picked
 * or captured photos are appended locally as the user's own bubbles, the photos after a downscale
 * in onActivityResult.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.MediaUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订阅资讯的详细
 * 
 */
public class SubscribeActivity extends BaseActivity implements OnClickListener {

	/**
	 * Application object cast to AppContext; it supplies the login uid, the login info and the
	 * cached JSON fetch that both requests use.
	 */
	AppContext mAppContext;
	/**
	 * Set in initView from the login info; its face URL is the avatar shown on the user's own
	 * bubbles.
	 */
	User user;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	/**
	 * Single child of the scroll view; every time label and bubble is added here, at index 0 when
	 * isAddHead is true and at the end otherwise.
	 */
	LinearLayout linearLayout;
	View cell;
	EditText mEditText;
	Button mSandButton;
	/**
	 * tool1 and tool2 are always switched as a pair, so whenever the code changes them one is
	 * shown and the other hidden.
	 */
	LinearLayout tool1;
	LinearLayout tool2;
	ImageView cutButton;
	/**
	 * fs_id taken from the launching intent; sent with both requests, mixed into their cache keys
	 * and passed on to SubscribeJiGouActivity.
	 */
	String id;
	private BitmapManager bmpManager;
	/**
	 * Message codes that tell handler which result it received: a decoded photo, the menu bar
	 * config or the feed.
	 */
	static final int UPDATA_IMAGE = 101;
	static final int REF_TOOL = 102;
    static final int REF_DINGYUE = 103;

	/**
	 * Pull gestures are switched off with setPullRefreshEnabled(false); the feed is loaded once,
	 * when initView calls doPullRefreshing.
	 */
	private void intiPullRefreshScrollView() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.my_famil_PullToRefreshScrollView);
		mPullRefreshScrollView.setPullRefreshEnabled(false);
		LinearLayout.LayoutParams pullRefreshScrollViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		// A ScrollView holds one child, so this inflated LinearLayout wraps all the cells and the
		// add methods insert into it.
		linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.subscribe_tool_popu, null);
		mScrollView.addView(linearLayout);
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// getDingyuXiaoxiList blocks on the network, so it runs off the main thread and
				// the result travels back to handler as a REF_DINGYUE message.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = REF_DINGYUE;
						try {
							message.obj = getDingyuXiaoxiList();
							handler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
							// The message is still sent on failure, with obj left null, so handler
							// ends the refresh indicator; mangeCout returns at once on null.
							handler.sendMessage(message);
						}
					}
				}).start();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
			}
		});
	}

	/**
	 * Built in onCreate from the loading_image_def drawable; it loads every remote picture and
	 * avatar into the cells.
	 */
	BitmapManager bitmapManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the activity is recreated, the camera result in onActivityResult case 1 still
		// needs the capture file's URI, so it is restored here.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		setContentView(R.layout.subscribe_cout);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.loading_image_def));
		mAppContext = (AppContext) getApplication();
		// Read before the two init calls because both start requests that send this id.
		id = this.getIntent().getStringExtra("id");
		// The scroll view has to exist before initView calls doPullRefreshing on it.
		intiPullRefreshScrollView();
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with the restore in onCreate; the camera writes to this URI and returns no path
		// of its own.
		outState.putParcelable("photoUri", photoUri);
	}

	/****
	 * 获取订阅信息
	 * @return
	 * @throws Exception
	 */
	JSONObject getDingyuXiaoxiList() throws Exception {
		// Runs on the worker thread. last_xiaoxi_id is always "0" here, and the cache key hashes
		// the endpoint, action, uid and id with Util.MD5Lower16, so each user and subscription
		// pair gets its own cached feed.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getDingyuXiaoxiList");
		params.put("userid", mAppContext.getLoginUid() + "");
		params.put("fs_id", id);
		params.put("last_xiaoxi_id", "0");
		String json_key = Util.MD5Lower16("http://api.example/action/json_201411/apppush.jsp"
				+ params.get("action") + params.get("userid") + id);
		JSONObject jsonObject= mAppContext.getJSONObject(json_key, "http://api.example/action/json_201411/apppush.jsp", true, params);
		
		return jsonObject;
	}

	/**
	 * 处理数据
	 * @param jsonObject from getDingyuXiaoxiList
	 * @param isAddHead 添加的数据添加到前面
	 */
	private void mangeCout(JSONObject jsonObject,boolean isAddHead) {
		// Walks xiaoxiArr in order. xinxi_type 1 goes to getDingyue with its sucaiArr; xinxi_type
		// 0 becomes a user bubble when mem_userid is above 0 and a platform bubble when it is 0;
		// any other or missing type (read as -1) is skipped. For example
		// {"xinxi_type":0,"mem_userid":0} reaches addSysSay with the top-level fs_headpic as
		// avatar.
		if (jsonObject == null)
			return;
		JSONArray xiaoxiArr = jsonObject.optJSONArray("xiaoxiArr");
		if (xiaoxiArr == null) {
			return;
		}
		for (int i = 0; i < xiaoxiArr.length(); i++) {
			JSONObject object = xiaoxiArr.optJSONObject(i);
			if (object.optInt("xinxi_type", -1) == 1) {
				getDingyue(object.optJSONArray("sucaiArr"),isAddHead);
			} else if (object.optInt("xinxi_type", -1) == 0) {
				if (object.optInt("mem_userid", -1) > 0) {
					// 用户发言
					addOneselfSay(object, isAddHead);
				} else if (object.optInt("mem_userid", -1) == 0) {
					// 平台发言
					System.out.println("对话内容");
					addSysSay(object, jsonObject.optString("fs_headpic", ""),isAddHead);
				}
			}
		}
	}

	/**
	 * One sucai item becomes a single article card and two or more become a list card; an empty
	 * array adds nothing.
	 */
	private void getDingyue(JSONArray sucaiArr,boolean isAddHead) {
		if (sucaiArr.length() == 1) {
			// 添加日志文本！
			addLogText(sucaiArr.optJSONObject(0),isAddHead);
		} else if (sucaiArr.length() > 1) {
			addTextList(sucaiArr,isAddHead);
		}
	}

	/***
	 * 刷新工具栏菜单
	 * @param arr from getToolInfo
	 */
	private void refTool(JSONArray arr) {
		// A null or empty array shows tool2 instead of the menu. Otherwise button i fills
		// toolTextView[i], which has three slots, and its click is chosen by "type".
		if(arr==null){
			tool1.setVisibility(View.GONE);
			tool2.setVisibility(View.VISIBLE);
		}else{
			if(arr.length()==0){
				tool1.setVisibility(View.GONE);
				tool2.setVisibility(View.VISIBLE);
			}
			for(int i=0;i<arr.length();i++){
				final JSONObject object=arr.optJSONObject(i);
				final int  n = i;
				toolTextView[i].setVisibility(View.VISIBLE);
				toolTextView[i].setText(object.optString("name", ""));
				toolTextView[i].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// "view" opens the button's url, "click" does nothing, and any other type
						// opens a popup built from sub_button when that array is not empty.
						if (object.optString("type", "").equals("view")) {
							toWeb(object.optString("url", ""));
						} else if (object.optString("type", "").equals("click")) {
							;
						} else {
							if(object.optJSONArray("sub_button")!=null && object.optJSONArray("sub_button").length()>0){
								// Each popup row takes the width and height of the tapped label.
								PopupWindow pop = showPopu(
										toolTextView[n].getWidth(), toolTextView[n].getHeight(),
										object.optJSONArray("sub_button"));
								if (pop.isShowing()) {
									pop.dismiss();
								} else {
									// The popup sits just above the tapped label: y is the label's
									// top on screen minus the popup height. With a label top at
									// 1800 px and two 120 px rows, the height is 2*120+5 = 245, so
									// y = 1555.
									int location[] = new int[2];
									v.getLocationOnScreen(location);
									pop.showAtLocation(v, Gravity.NO_GRAVITY,
											location[0], location[1] - pop.getHeight());
								}
							}else{
								;
							}
						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Filled by initTool from textView1, textView2 and textView3; refTool shows and labels only as
	 * many as the menu has buttons.
	 */
	TextView[] toolTextView=new TextView[3];

	/**
	 * Hides all three labels first, then fetches the menu on a worker thread. When getToolInfo
	 * throws, no message is sent, so the labels stay hidden and tool1 and tool2 keep their layout
	 * state.
	 */
	private void initTool(){
		toolTextView[0]=(TextView)findViewById(R.id.textView1);
		toolTextView[1]=(TextView)findViewById(R.id.textView2);
		toolTextView[2]=(TextView)findViewById(R.id.textView3);
		
		toolTextView[0].setVisibility(View.GONE);
		toolTextView[1].setVisibility(View.GONE);
		toolTextView[2].setVisibility(View.GONE);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = REF_TOOL;
				try {
					JSONObject jsonObject = getToolInfo();
					message.obj = jsonObject;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Same endpoint and key scheme as getDingyuXiaoxiList; only the action "showjigou" differs,
	 * which keeps the two cache keys apart.
	 */
	private JSONObject getToolInfo() throws Exception{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "showjigou");
		params.put("userid", mAppContext.getLoginUid() + "");
		params.put("fs_id", id);
		String json_key = Util.MD5Lower16("http://api.example/action/json_201411/apppush.jsp"
				+ params.get("action") + params.get("userid") + id);
		JSONObject jsonObject= mAppContext.getJSONObject(json_key, "http://api.example/action/json_201411/apppush.jsp", true, params);
		
		return jsonObject;
	}

	/**
	 * 初始化话界面
	 */
	private void initView() {
		user = mAppContext.getLoginInfo();
		cell = getLayoutInflater().inflate(
				R.layout.subscribe_cout_cell_cell1, null);
		tool1 = (LinearLayout) findViewById(R.id.subscribe_tool1);
		tool2 = (LinearLayout) findViewById(R.id.subscribe_tool2);
		cutButton = (ImageView) findViewById(R.id.cutImageView1);
		// Focus starts on the toggle image, matching what onClick does when it shows tool1.
		cutButton.setOnClickListener(this);
		cutButton.requestFocus();
		mEditText = (EditText) findViewById(R.id.editText1);
		mSandButton = (Button) findViewById(R.id.button1);
		mSandButton.setOnClickListener(this);

		ImageButton ib_jigouxiangqing = (ImageButton) findViewById(R.id.ib_jigouxiangqing);
		ib_jigouxiangqing.setOnClickListener(this);
		ib_jigouxiangqing.setVisibility(View.VISIBLE);

		ImageView imageButton1 = (ImageView) findViewById(R.id.imageButton1);
		imageButton1.setOnClickListener(this);

		// initTool starts the menu fetch; doPullRefreshing then starts the refresh whose listener
		// loads the feed, so the two requests run side by side.
		initTool();

		mPullRefreshScrollView.doPullRefreshing(true, 3);
	}

	/**
	 * Inserts a time label cell. Every add method calls this first, so with isAddHead true the
	 * content inserted afterwards at index 0 ends up above its own time label.
	 */
	private void addTiemText(String text,boolean isAddHead) {
		LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
				R.layout.subscribe_cout_cell_cell1, null);
		if(isAddHead){
			linearLayout.addView(cell, 0);
		}else{
			linearLayout.addView(cell);
		}
		
		TextView textView = (TextView) cell.findViewById(R.id.textView2);
		textView.setText(text);
	}

	/**
	 * The label shows the device's current time as month-day hour:minute, not a time from the
	 * feed.
	 */
	private void addLogText(final JSONObject jsonObject,boolean isAddHead) { // title_pic
																		// title
																		// title_content
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
		String date = formatter.format(new Date());
		addTiemText(date,isAddHead);

		LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
				R.layout.subscribe_cout_cell3, null);
		if(isAddHead){
			linearLayout.addView(cell, 0);
		}else{
			linearLayout.addView(cell);
		}
	
		TextView textView = (TextView) cell.findViewById(R.id.textView1);

		TextView textView3 = (TextView) cell.findViewById(R.id.textView3);

		ImageView imageView = (ImageView) cell.findViewById(R.id.imageView1);

		textView.setText(jsonObject.optString("title", ""));
		textView3.setText(jsonObject.optString("title_content", ""));
		// 换用 550 尺寸的图片
		String url = jsonObject.optString("title_pic", "").replace("_100.",
				"_550.");
		bitmapManager.loadBitmap(url, imageView);

		// Tapping anywhere on the card opens title_url in WebBrowser.
		cell.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toWeb(jsonObject.optString("title_url", ""));
			}
		});
	}

	/**
	 * Element 0 supplies the large header picture and its link; elements 1 onward become rows with
	 * their own title and thumbnail. Three elements give a header and two rows. Row pictures keep
	 * their original URL, without the _550 swap.
	 */
	private void addTextList(final JSONArray jsonArray,boolean isAddHead) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
		String date = formatter.format(new Date());
		addTiemText(date,isAddHead);

		LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
				R.layout.subscribe_cout_cell4, null);

		ImageView imageView = (ImageView) cell.findViewById(R.id.imageView1);

		// 首条用 550 尺寸的图片
		String url = jsonArray.optJSONObject(0).optString("title_pic", "")
				.replace("_100.", "_550.");
		bitmapManager.loadBitmap(url, imageView);

		if(isAddHead){
			linearLayout.addView(cell, 0);
		}else{
			linearLayout.addView(cell);
		}
	
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toWeb(jsonArray.optJSONObject(0).optString("title_url", ""));
			}
		});

		for (int i = 1; i < jsonArray.length(); i++) {
			// Final copy of the index for the listener; the loop variable itself can't be
			// captured.
			final int n = i;
			LinearLayout cellItem = (LinearLayout) getLayoutInflater().inflate(
					R.layout.subscribe_cout_cell_cell2, null);
			TextView textView = (TextView) cellItem.findViewById(R.id.textView1);

			imageView = (ImageView) cellItem.findViewById(R.id.imageView1);
			textView.setText(jsonArray.optJSONObject(i).optString("title", ""));
			bitmapManager.loadBitmap(
					jsonArray.optJSONObject(i).optString("title_pic", ""),
					imageView);
			cellItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toWeb(jsonArray.optJSONObject(n).optString("title_url", ""));
				}
			});

			// Rows go into the card, which is already attached, so they show under the header.
			cell.addView(cellItem);
		}
	}

	/**
	 * 添加自己说的话
	 * 
	 * @param jsonObject
	 * @param isAddHead
	 */
	private void addOneselfSay(JSONObject jsonObject,boolean isAddHead) {
		String url = user.getFace();
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {

		}

		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
		String date = formatter.format(new Date());
		addTiemText(date,isAddHead);
		
		if (jsonObject.optString("pic_path", "").length() > 0) {
			LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
					R.layout.subscribe_cout_cell5, null);
			
			if(isAddHead){
				linearLayout.addView(cell, 0);
			}else{
				linearLayout.addView(cell);
			}
			
			// In subscribe_cout_cell5 the view with id textView1 is an ImageView and holds the
			// posted picture, while imageView1 holds the avatar.
			ImageView imageView = (ImageView) cell.findViewById(R.id.textView1);
			ImageView imageView2 = (ImageView) cell
					.findViewById(R.id.imageView1);
			if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
				bitmapManager.loadBitmap(url, imageView2);
			}
			bitmapManager.loadBitmap(jsonObject.optString("pic_path", ""), imageView);
		}

		if (jsonObject.optString("content", "").length() > 0) {
			LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
					R.layout.subscribe_cout_cell2, null);
			
			if(isAddHead){
				linearLayout.addView(cell, 0);
			}else{
				linearLayout.addView(cell);
			}
			
			TextView textView = (TextView) cell.findViewById(R.id.textView1);

			ImageView imageView2 = (ImageView) cell
					.findViewById(R.id.imageView1);
			if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
				bitmapManager.loadBitmap(url, imageView2);
			}
			textView.setText(jsonObject.optString("content", ""));
			
		}
	}

	
	/**
	 * 添加自己说的话
	 * 
	 * @param url 未使用，头像取自当前用户
	 * @param text
	 * @param image
	 * @param btimp
	 * @param isAddHead
	 */
	private void addOneselfSay(String url, String text,boolean image,Bitmap btimp,boolean isAddHead) {
		
		url = user.getFace();
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
		String date = formatter.format(new Date());
		addTiemText(date,isAddHead);

		if(image){
			LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
					R.layout.subscribe_cout_cell5, null);
			
			if(isAddHead){
				linearLayout.addView(cell, 0);
			}else{
				linearLayout.addView(cell);
			}
			
			ImageView imageView = (ImageView) cell.findViewById(R.id.textView1);
			// The bitmap was decoded in onActivityResult, so it is set directly rather than
			// fetched through bitmapManager.
			imageView.setImageBitmap(btimp); 

			ImageView imageView2 = (ImageView) cell.findViewById(R.id.imageView1);
			if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
				bitmapManager.loadBitmap(url, imageView2);
			}
		}else{
			LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
					R.layout.subscribe_cout_cell2, null);
			
			if(isAddHead){
				linearLayout.addView(cell, 0);
			}else{
				linearLayout.addView(cell);
			}
			TextView textView = (TextView) cell.findViewById(R.id.textView1);
			textView.setText(text);
			
			ImageView imageView2 = (ImageView) cell.findViewById(R.id.imageView1);
			if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
				bitmapManager.loadBitmap(url, imageView2);
			}
		}
	}

	
	/**
	 * 添加系统说的话
	 * 
	 * @param jsonObject
	 * @param url 机构头像
	 * @param isAddHead
	 */
	private void addSysSay(final JSONObject jsonObject, String url,boolean isAddHead) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
		String date = formatter.format(new Date());
		addTiemText(date,isAddHead);

		if (jsonObject.optString("content", "").length() > 0) {
			LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
					R.layout.subscribe_cout_cell1, null);
			TextView textView = (TextView) cell.findViewById(R.id.textView1);

			textView.setText(jsonObject.optString("content", ""));
			ImageView imageView = (ImageView) cell
					.findViewById(R.id.imageView1);

			bitmapManager.loadBitmap(url, imageView);
			
			if(isAddHead){
				linearLayout.addView(cell, 0);
			}else{
				linearLayout.addView(cell);
			}

			// Tapping the platform avatar opens SubscribeJiGouActivity with the same extras as the
			// ib_jigouxiangqing button.
			imageView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(SubscribeActivity.this,
							SubscribeJiGouActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("isload", true);
					startActivity(intent);
				}
			});
		}

		if (jsonObject.optString("pic_path", "").length() > 0) {
			LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(
					R.layout.subscribe_cout_cell6, null);
			
			if(isAddHead){
				linearLayout.addView(cell, 0);
			}else{
				linearLayout.addView(cell);
			}
			
			ImageView textView = (ImageView) cell.findViewById(R.id.textView1);
			bitmapManager.loadBitmap(
					jsonObject.optString("pic_path", ""), textView);
		
			ImageView imageView2 = (ImageView) cell.findViewById(R.id.imageView1);
			bitmapManager.loadBitmap(url, imageView2);
		}
	}

	/**
	 * Dialog item 0 opens the gallery with request code 0 and item 1 the camera with request code
	 * 1; onActivityResult switches on these same two codes.
	 */
	public void uploadPhoto() {
		items = new String[] { getString(R.string.media_library),
				getString(R.string.camera) };
		new AlertDialog.Builder(this)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0: // 从媒体库选择图片
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							SubscribeActivity.this
									.startActivityForResult(Intent
											.createChooser(intent, "选择图片"), 0);
							break;

						case 1: // 拍照
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可以用，可用进行储存
							if (hasSdcard()) {
								// The capture file is named from the current time down to seconds
								// plus ".jpg" and placed at the external storage root.
								SimpleDateFormat timeStampFormat = new SimpleDateFormat(
										"yyyyMMddHHmmss");
								String filename = timeStampFormat
										.format(new Date()) + ".jpg";
								// Stored in the field, and saved across recreation, because
								// onActivityResult reads the capture path from here.
								photoUri = Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										filename));
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT, photoUri);
								SubscribeActivity.this.startActivityForResult(
										intentFromCapture,
										1);
							} else {
								Util.showToastS(SubscribeActivity.this,
										R.string.no_storage);
							}
							break;
						}
					}
				}).show();
	}

	private Uri photoUri;
	private String[] items;
	/**
	 * Path of the full-size picked or captured image; its file name is reused for the thumbnail's
	 * name.
	 */
	private String theLarge;
	/**
	 * Path of the thumbnail in the velsaro/Camera folder, named with a "thumb_" prefix.
	 */
	String theThumbnail;
	File imgFile;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled pick or capture goes straight to super.
		if (resultCode == RESULT_OK) {
			Bitmap photo = null;
			switch (requestCode) {
			// 从媒体库选择图片
			case 0:
				if (data == null)
					break;
				// Three lookups are tried in turn: the non-standard URI path, then
				// getAbsoluteImagePath, then getPath. When all fail a toast is shown and the
				// method returns.
				Uri thisUri = data.getData();
				String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(thisUri);
				// 如果是标准Uri
				if (StringUtils.isEmpty(thePath)) {
					theLarge = ImageUtils.getAbsoluteImagePath(
							SubscribeActivity.this, thisUri);
				} else {
					theLarge = thePath;
				}
				if (theLarge == null) {
					theLarge = ImageUtils.getPath(this, thisUri);
				}
				if(theLarge == null){
					Util.showToastS(SubscribeActivity.this,
							"获取数据失败!");
					return;
				}
				// The extension must map to the "photo" content type; anything else shows the
				// choose_image toast.
				String ext = FileUtils.getFileFormat(theLarge);
				String fileType = MediaUtils.getContentType(ext);
				if (!"photo".equals(fileType)) {
					Util.showToastS(SubscribeActivity.this, R.string.choose_image);
					return;
				} else {
					// On API 7 and up the system micro thumbnail is tried by file name first; if
					// that gives nothing the file is decoded down to 100 by 100.
					if (AppContext.isMethodsCompat(7)) {// API7以上版本特殊处理
						String imgName = FileUtils.getFileName(theLarge);
						photo = ImageUtils.loadImgThumbnail(
								SubscribeActivity.this, imgName,
								MediaStore.Images.Thumbnails.MICRO_KIND);

					}
					if (photo == null && !StringUtils.isEmpty(theLarge)) {
						// 缩小图片尺寸
						photo = ImageUtils.loadImgThumbnail(theLarge, 100, 100);
					}
				}
				break;

			// 拍照
			case 1:
				// The camera returns no path here, so the file named in uploadPhoto is read
				// through photoUri.
				String thePath1 = photoUri.getPath();
				theLarge = thePath1;
				File imgFile = new File(thePath1);
				photo = null;
				if (photo == null && !StringUtils.isEmpty(theLarge)) {
					/**
					 * 压缩图片
					 */
					BitmapFactory.Options newOpts = new BitmapFactory.Options();
					newOpts.inJustDecodeBounds = true; // 只读边,不读内容
					// With inJustDecodeBounds set, this decode returns no bitmap and only fills
					// outWidth and outHeight, so the size is known before any pixels are read.
					Bitmap bitmap = BitmapFactory.decodeFile(
							imgFile.getAbsolutePath(), newOpts);
					newOpts.inJustDecodeBounds = false;
					int w = newOpts.outWidth;
					int h = newOpts.outHeight;
					float hh = 100f;// 这里设置高度为100f
					float ww = 100f;// 这里设置宽度为100f
					int be = 1;// be=1表示不缩放
					// Sample size is the larger side divided by 100, truncated. For 4000x3000, be
					// = 40, which the decoder rounds down to a power of two (32), giving about
					// 125x93. Square images are scaled by the height branch.
					if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
						be = (int) (newOpts.outWidth / ww);
					} else if (w <= h && h > hh) {// 如果高度高的话根据高度固定大小缩放
						be = (int) (newOpts.outHeight / hh);
					}
					if (be <= 0)
						be = 1;
					// An image with both sides at most 100, such as 80x60, keeps be = 1 and
					// decodes at full size.
					newOpts.inSampleSize = be;// 设置采样率
					newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					newOpts.inPurgeable = true;// 同时设置才会有效
					newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收

					photo = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
							newOpts);
				}
				break;
			default:break;
			}

			// 如果有新照片则进行更新
			if (photo != null) {
				// Thumbnails live in velsaro/Camera under external storage; the folder is created
				// on first use.
				String savePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/velsaro/Camera/";
				File savedir = new File(savePath);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				// For a chosen "IMG1.jpg" the thumbnail is velsaro/Camera/thumb_IMG1.jpg. A file
				// that is already a thumbnail in that folder is used as is, and an existing
				// thumbnail is reused instead of rebuilt.
				String largeFileName = FileUtils.getFileName(theLarge);
				String largeFilePath = savePath + largeFileName;
				// 判断是否已存在缩略图
				if (largeFileName.startsWith("thumb_")
						&& new File(largeFilePath).exists()) {
					theThumbnail = largeFilePath;
					this.imgFile = new File(theThumbnail);
				} else {
					// 生成缩略图
					String thumbFileName = "thumb_" + largeFileName;
					theThumbnail = savePath + thumbFileName;
					if (new File(theThumbnail).exists()) {
						this.imgFile = new File(theThumbnail);
					} else {
						try {
							ImageUtils.createImageThumbnail(this, theLarge,
									theThumbnail, 1024, 80);
							this.imgFile = new File(theThumbnail);
						} catch (IOException e) {
							// On failure imgFile keeps its earlier value and the photo is still
							// posted below.
							e.printStackTrace();
						}
					}
				}

				// The bitmap goes through handler, which adds it as the user's picture bubble and
				// scrolls to the bottom.
				Message message = new Message();
				message.what = UPDATA_IMAGE;
				message.obj = photo;
				handler.sendMessage(message);
			}
		}
		// super is called after the handling, once the result has been used.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 判断 SD卡是否可用
	 * 
	 * @return
	 */
	public boolean hasSdcard() {
		// True only for MEDIA_MOUNTED; a read-only mount reports a different state and gives
		// false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Created on the main thread, so every message is handled there. Each message, of any code,
	 * first ends both refresh states and stamps the last-updated label with the current time.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

			mPullRefreshScrollView.onPullDownRefreshComplete();
			mPullRefreshScrollView.onPullUpRefreshComplete();
			mPullRefreshScrollView.setLastUpdatedLabel(formatter
					.format(new Date()));
			switch (msg.what) {
			case UPDATA_IMAGE:
				Bitmap bitmap1 = (Bitmap) msg.obj;
				addOneselfSay("", "", true,bitmap1,false);
				// Posted so the scroll runs after the new bubble has been laid out; scrolling at
				// once would stop short of it.
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				break;
			case REF_TOOL:
				// The menu is built only when "type" is true and menu_daohang has a button array;
				// a null object, a false type, a missing menu_daohang or an empty array all show
				// tool2.
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					if(jsonObject.optBoolean("type")){
						if(jsonObject.optJSONObject("menu_daohang")==null){
							tool1.setVisibility(View.GONE);
							tool2.setVisibility(View.VISIBLE);
						}else{
							JSONArray arr = jsonObject.optJSONObject("menu_daohang").optJSONArray("button");
			
							if(arr==null || arr.length()==0){
								tool1.setVisibility(View.GONE);
								tool2.setVisibility(View.VISIBLE);
							}
							refTool(arr);
						}
					}else{
						tool1.setVisibility(View.GONE);
						tool2.setVisibility(View.VISIBLE);
					}
				} else {
					tool1.setVisibility(View.GONE);
					tool2.setVisibility(View.VISIBLE);
				}
				break;
				
			case REF_DINGYUE:
				// The feed is always appended at the end here; obj is null after a failed fetch,
				// and mangeCout returns on null.
				JSONObject jsonObject1 = (JSONObject) msg.obj;
				mangeCout(jsonObject1,false);
				break;
			default:
				break;
			}

		};
	};
	
	/**
	 * Vertical list with one row per sub-button, each row as tall as the tapped label. The window
	 * is rows times height plus 5 px, so two 120 px rows give 245 px.
	 */
	private PopupWindow showPopu(int width, int height,JSONArray arr) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height, 1);
		LinearLayout view = new LinearLayout(this);
		view.setBackgroundColor(Color.parseColor("#ffffff"));

		view.setOrientation(LinearLayout.VERTICAL);
		final PopupWindow popupWindow = new PopupWindow(view, width,
				arr.length() * height+5);
		// Focusable and outside-touchable together, with the background set below, let a tap
		// outside the popup close it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 这里如果不设置背景颜色无法点击View以外的地方
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		for (int i = 0; i < arr.length(); i++) {
			TextView textView = new TextView(this);
			final int n=i;
			textView.setTextColor(Color.BLACK);
			textView.setLayoutParams(params);
			textView.setGravity(Gravity.CENTER);
			textView.setText(arr.optJSONObject(i).optString("name", ""));
			textView.setTextColor(Color.BLACK);
			textView.setBackgroundResource(R.drawable.normal_press_white);
			textView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The popup is closed before acting, so it is gone by the time WebBrowser
					// opens.
					popupWindow.dismiss();
					if(arr.optJSONObject(n).optString("type", "").equals("view")){
						toWeb(arr.optJSONObject(n).optString("url", ""));
					}else{
						if(arr.optJSONObject(n).optString("type", "").equals("click")){
							;
						}
					}
				}
			});
			view.addView(textView);
		}
		
		// A 2 px grey divider goes after the rows and fits in the 5 px added to the window height.
		TextView textView11 = new TextView(this);
		textView11.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 2));
		textView11.setBackgroundColor(Color.parseColor("#EEEEEE"));
		view.addView(textView11);

		return popupWindow;
	}

	/**
	 * The URL travels in the "http" extra; a missing field arrives as an empty string.
	 */
	private void toWeb(String url){
		Intent intent = new Intent(SubscribeActivity.this, WebBrowser.class);
		intent.putExtra("http", url);
		startActivity(intent);
	}
	

	/**
	 * Dispatches by view id; ids not listed fall through to default and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.ib_jigouxiangqing:
			Intent i = new Intent(SubscribeActivity.this,
					SubscribeJiGouActivity.class);
			i.putExtra("id", id);
			i.putExtra("isload", true);
			startActivity(i);
			break;

		case R.id.button1:
			// Empty text is refused with a toast. Otherwise this method only adds the text locally
			// as the user's bubble, clears the field and scrolls to the bottom.
			if (mEditText.getText().toString().length() == 0) {
				Util.showToastS(SubscribeActivity.this, "消息内容不能为空");
				return;
			}
			addOneselfSay("", mEditText.getText().toString(),false,null,false);
			mEditText.setText("");

			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			break;
		case R.id.cutImageView1:
			// Flips which of tool1 and tool2 is shown and moves focus with it: to the edit text
			// when tool2 appears, back to the toggle when tool1 returns.
			if (tool1.getVisibility() == View.VISIBLE) {
				tool1.setVisibility(View.GONE);
				tool2.setVisibility(View.VISIBLE);
				mEditText.requestFocus();
			} else {
				tool1.setVisibility(View.VISIBLE);
				tool2.setVisibility(View.GONE);
				cutButton.requestFocus();
			}
			break;
		case R.id.imageButton1:
			// Opens the gallery-or-camera dialog; the result comes back through onActivityResult.
			uploadPhoto();
			break;
		default:
			break;
		}
	}

}
