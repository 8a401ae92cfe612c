/*
 * Shows a single post in full: avatar, author, time, text, up to nine pictures, up to five liker
 * avatars and its comments, and lets the user comment, like, share, delete and open pictures full
 * size. onCreate fills the views at once from the JSON post passed in the launching intent and
 * then starts a background load. Every network call runs on a new thread and posts its outcome as
 * a Message to the shared handler, which runs on the main thread and updates the views. A
 * successful load replaces the tweet field and refreshView redraws everything from it. Comment,
 * like and delete results are also broadcast so that other screens can update their copy of the
 * post.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetDetailsNew extends BaseActivity
{
	public static final String TAG = "TweetDetails";

	/**
	 * Post id read from the "art_id" field of the launching JSON; 0 if the field is absent. Sent
	 * as "fs_art_id" in every request.
	 */
	private int tweetID;
	/**
	 * Server refresh time in seconds since the epoch, not milliseconds; refreshView multiplies it
	 * by 1000 to build the last-updated label.
	 */
	private long refreshTime;

	/**
	 * Formats the pull-to-refresh "last updated" label as month-day hour:minute, e.g. "03-07
	 * 14:05".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private AppContext app;
	private Dialog dialog;

	/**
	 * The post currently shown. Click listeners read this field when clicked rather than capturing
	 * it, so after a refresh they use the newest data.
	 */
	private JSONObject tweet;
	/**
	 * Loads post pictures, with the share icon as the placeholder bitmap.
	 */
	private BitmapManager imgBmpManager;
	/**
	 * Loads avatars (author, likers, commenters), with the default logo as the placeholder bitmap.
	 */
	private BitmapManager icoBmpManager;
	private View contentView;
	private ViewGroup viewContainer;
	private PullToRefreshScrollView pullScrollView;
	private ImageView imgIcon;
	private TextView txtNick;
	private TextView txtTime;
	private TextView txtContent;
	private TextView txtDel;
	private TextView txtShare;
	private TextView txtComment;
	private TextView txtLove;
	private Window window;
	private EditText edtInput;
	private Button btnSend;
	/**
	 * Nine fixed picture slots; picArr entries past the ninth are not shown. A view's index here
	 * is the position passed to the full-screen viewer.
	 */
	private int imageViewIDs[] = { R.id.tweet_list_item_image_one,R.id.tweet_list_item_image_two,R.id.tweet_list_item_image_three,
			 R.id.tweet_list_item_image_four,R.id.tweet_list_item_image_five,
			 R.id.tweet_list_item_image_six,R.id.tweet_list_item_image_seven,
			 R.id.tweet_list_item_image_eight,R.id.tweet_list_item_image_nine };
	/**
	 * Five fixed slots for liker avatars, filled from loveArr in order.
	 */
	private int[] imgLoveIcoIDs = { R.id.tweet_details_ico_one,
			R.id.tweet_details_ico_two, R.id.tweet_details_ico_three,
			R.id.tweet_details_ico_four, R.id.tweet_details_ico_five };
	
	// 微信分享
	private static final int THUMB_SIZE = 150; 
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * WeChat API handle used only by the timeline share in onClick.
	 */
	private IWXAPI api; 
			
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		
		// Created before anything else so the share path can use it whenever the share dialog is
		// opened.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		
		try
		{
			// The caller passes the post as a JSON string extra; the screen can draw it right
			// away, before any network reply.
			tweet = new JSONObject(getIntent().getStringExtra("tweet"));
			tweetID = tweet.optInt("art_id");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		// Each manager gets its own placeholder bitmap, so pictures and avatars show different
		// images while loading.
		imgBmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_up));
		icoBmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.logo_default1));
		

		setContentView(R.layout.tweet_details_new);

		pullScrollView = (PullToRefreshScrollView) findViewById(R.id.tweet_details_pullview);
		ScrollView scrollView = pullScrollView.getRefreshableView();

		LayoutInflater mInflater = getLayoutInflater();
		// Inflating with the scroll view as root attaches the content directly inside the
		// pull-to-refresh container.
		contentView = mInflater.inflate(R.layout.tweet_details_content,
				scrollView);

		pullScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
				{

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView)
					{
						// Pulling down always forces a refresh, unlike the first load in onCreate,
						// which passes false.
						loadData(tweetID, true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView)
					{

					}
				});

		viewContainer = (ViewGroup) contentView
				.findViewById(R.id.tweet_details_comment_container);

		imgIcon = (ImageView) contentView
				.findViewById(R.id.tweet_details_img_icon);
		// The delete control is shown only when the post has an author id and it equals the
		// logged-in user's id; the 0 check keeps an anonymous post from matching an unset login id
		// of 0.
		if(tweet.optInt("mem_userid",0) != 0 && tweet.optInt("mem_userid",0) == app.getLoginUid()){
			txtDel = (TextView) contentView
					.findViewById(R.id.tweet_details_img_del);
			txtDel.setVisibility(View.VISIBLE);
		}
		txtNick = (TextView) contentView
				.findViewById(R.id.tweet_details_txt_nick);
		txtTime = (TextView) contentView
				.findViewById(R.id.tweet_details_txt_time);
		txtContent = (TextView) contentView
				.findViewById(R.id.tweet_details_txt_content);

		txtShare = (TextView) findViewById(R.id.tweet_details_item_txt_share);
		txtComment = (TextView) findViewById(R.id.tweet_details_item_txt_comment);
		txtLove = (TextView) findViewById(R.id.tweet_details_item_txt_love);
		
		// Comment input sheet: a transparent dialog, dismissable by back or an outside touch.
		dialog = new Dialog(this, R.style.TransparentDialog);
		
		dialog.setContentView(R.layout.comment_input_item);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		// Clearing focus on show means the focus listener below only opens the keyboard when
		// onClick requests focus after show.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				edtInput.clearFocus();
			}
		});
		
		// Full width, content height and bottom gravity make the dialog sit above the soft
		// keyboard like an input bar.
		window = dialog.getWindow();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.BOTTOM);
		
		// Ties the soft keyboard to the field's focus: gaining focus shows it, losing focus hides
		// it.
		edtInput = (EditText) dialog.findViewById(R.id.comment_edit_input);
		edtInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (hasFocus)
					imm.showSoftInput(v, 0);
				else
					imm.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		btnSend = (Button) dialog.findViewById(R.id.comment_btn_send);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			private String content;
			@Override
			public void onClick(View v)
			{
		        // Trimmed, so input of only spaces counts as empty and nothing is sent.
		        content = edtInput.getText().toString().trim();
		        if(content != null && content.length() > 0)
		        {
		        	// The button is disabled here and enabled again in the handler's comment case
		        	// whatever the result, so a second tap cannot send a duplicate while one is in
		        	// flight.
		        	btnSend.setText("发送中");
		        	btnSend.setClickable(false);
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// The message is obtained before the request so that on failure it is
							// still sent, with a null obj, and the handler resets the button.
							Message msg = handler
									.obtainMessage(131083);
							HashMap<String, Object> params = new HashMap<String, Object>()
							{{
								put("action", "addarticlecomm");
								put("userid", app.getLoginUid());
								put("fs_art_id", tweetID);
								put("content", content);
							}};
							try
							{
								// Posted rather than fetched; the reply is parsed from the
								// "artJson" key into a Result.
								msg.obj = app.postResult("http://app.example/action/json_201411/jigou.jsp",
										params, "artJson");
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						}
					}).start();
		        }
			}
		});

		String value = tweet.optString("mem_headpic");
		if (value != null && !value.equals("") && value.length() >= 7
				&& value.startsWith("http://"))
			icoBmpManager.loadBitmap(value, imgIcon);
		else
			imgIcon.setImageResource(R.drawable.logo_default1);
		value = tweet.optString("mem_name");
		if (value != null && !value.equals(""))
			txtNick.setText(value);
		value = tweet.optString("create_time");
		if (value != null && !value.equals(""))
			txtTime.setText(value);
		value = tweet.optString("content");
		if (value != null && !value.equals(""))
			txtContent.setText(value);

		// Counts are written only when above zero, so a count of 0 leaves the layout's default
		// label in place.
		int count = tweet.optInt("share_num", 0);
		if (count > 0)
			txtShare.setText(count + "");
		count = tweet.optInt("comment_num", 0);
		if (count > 0)
			txtComment.setText(count + "");
		count = tweet.optInt("love_num", 0);
		if (count > 0)
			txtLove.setText(count + "");

		JSONArray imgArray = tweet.optJSONArray("picArr");
		
		// Fills at most nine slots; a missing picArr shows no pictures, and unused slots keep
		// their layout visibility.
		for(int i = 0;imgArray != null && i < imgArray.length() && i < imageViewIDs.length;i++)
		{
			JSONObject imgObject = imgArray.optJSONObject(i);
			ImageView imageView = (ImageView) contentView.findViewById(imageViewIDs[i]);
			String imgUrl = imgObject.optString("file_path");
		
			if (imgUrl != null && !imgUrl.equals("") && imgUrl.length() >= 7
					&& imgUrl.startsWith("http://"))
				imgBmpManager.loadBitmap(imgUrl, imageView);
			else
				imageView.setImageResource(R.drawable.ico_share_up);
			
			imageView.setVisibility(View.VISIBLE);
			
			// Each click rebuilds the URL list from the current tweet, so the viewer gets every
			// picture and opens at the tapped one.
			imageView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					JSONArray array = null;
					if (tweet != null)
					{
						if (tweet.has("picArr"))
							array = tweet.optJSONArray("picArr");
						else
							array = tweet.optJSONArray("picArr");
					}
					List<String> strings = new ArrayList<String> ();
					// Invalid or missing paths become a fixed fallback URL so list positions still
					// match slot indexes.
					for(int i = 0;i < array.length() && i < imageViewIDs.length;i++){
						String url= array.optJSONObject(i).optString("file_path","http://app.example");
						if(url == null || url.equals("") || !url.startsWith("http://"))
							url = "http://app.example";
						// Swaps the thumbnail size marker for the large one, e.g. "p_100.jpg"
						// becomes "p_550.jpg"; URLs without the marker pass through unchanged.
						if(url.contains("_100."))
							strings.add(url.replace("_100.", "_550."));
						else
							strings.add(url);
					}
					
					Intent intent = new Intent(TweetDetailsNew.this,ImageShower.class);
					intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
					// Finds the tapped slot by view id; tapping the third picture gives position
					// 2.
					for(int i = 0;i < imageViewIDs.length;i++)
					{
						if(v.getId() == imageViewIDs[i])
						{
							intent.putExtra("position", i);
							break;
						}
					}
					startActivity(intent);
				}
			});
			
		}

		// First load does not force a refresh; its result reaches the handler like any later load.
		loadData(tweetID, false);
	}

	/**
	 * Click handler for the screen's controls, matched by view id; any id not listed is ignored.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_title:
		{
			finish();
			break;
		}
		case R.id.tweet_details_item_comment:
		{
			// Focus is requested after show because the show listener clears it; gaining focus
			// then opens the keyboard.
			dialog.show();
			edtInput.requestFocus();
			break;
		}
		case R.id.tweet_details_item_share:
		{
			// Item 0 shares inside the app, item 1 shares the first picture to the WeChat
			// timeline.
			String[] items = { getString(R.string.share_to_miao_moment),
					getString(R.string.share_to_weichat) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					JSONArray array = null;
					switch (which)
					{
					// In-app share opens the post editor in share mode with the post converted to
					// a Tweet bean.
					case 0:
						Intent intent = new Intent(TweetDetailsNew.this,
								PostMoment.class);
						intent.putExtra("isShare", true);
						intent.putExtra("tweet", Tweet.fromJSONObject(tweet));
						startActivity(intent);
						break;
					case 1:
						if (tweet != null)
						{
							// 微信分享
							if (tweet.has("picArr"))
								array = tweet.optJSONArray("picArr");
							else
								array = tweet.optJSONArray("picArr");
						}
						// WeChat sharing needs at least one picture; a post without pictures only
						// gets a toast.
						if (array == null || array.length() < 1)
							Util.toastS(TweetDetailsNew.this, "只能分享图片哦");
						else
						{
							// Runs on a worker thread because the picture may have to be
							// downloaded.
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									Bitmap bmp = null;
									JSONArray array = null;
									if (tweet != null)
									{
										if (tweet.has("picArr"))
											array = tweet.optJSONArray("picArr");
										else
											array = tweet.optJSONArray("picArr");
									}

									// Only the first picture is shared; an invalid path falls back
									// to the fixed URL.
									String url = array.optJSONObject(0).optString(
											"file_path");
									
									if (url == null || url.equals("") || url.length() < 7
											|| !url.startsWith("http://"))
										url = "http://app.example";
									
									// 先从缓存中读取，有则使用。更快更省流量
									bmp = imgBmpManager.getBitmapFromCache(url);
									// A cache miss downloads the picture; if decoding or the
									// download fails the share is dropped quietly.
									if (bmp == null)
									{
										try
										{
											InputStream in = new URL(url).openStream();
											try
											{
												bmp = BitmapFactory.decodeStream(in);
											}
											finally
											{
												in.close();
											}
										}
										catch (MalformedURLException e)
										{
											e.printStackTrace();
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
										if (bmp == null)
											return;
									}

									// Scales to at most 150 px on each side, keeping the aspect
									// ratio. A 600x400 bitmap becomes 225x150 from the height
									// check, then 150x100 from the width check.
									if (bmp.getHeight() > THUMB_SIZE)
									{
										bmp = Bitmap
												.createScaledBitmap(
														bmp,
														(int) ((double) THUMB_SIZE
																/ (double) bmp
																		.getHeight() * bmp
																.getWidth()),
														THUMB_SIZE, true);
									}
									if (bmp.getWidth() > THUMB_SIZE)
									{
										bmp = Bitmap
												.createScaledBitmap(
														bmp,
														THUMB_SIZE,
														(int) ((double) THUMB_SIZE
																/ (double) bmp
																		.getWidth() * bmp
																.getHeight()),
														true);
									}
									
									// The scaled bitmap is both the image and the thumbnail; the
									// URL is attached as the image's source.
									WXImageObject imgObj = new WXImageObject(bmp);
									imgObj.imageUrl = url;
									
									WXMediaMessage msg = new WXMediaMessage(); 
									msg.mediaObject = imgObj;

									msg.thumbData = Util.bmpToByteArray(bmp, true); // 设置缩略图
								
									SendMessageToWX.Req req = new SendMessageToWX.Req();
									req.transaction = Util.buildTransaction("img");
									req.message = msg;
									// Timeline scene, so the picture goes to the user's moments
									// rather than a chat.
									req.scene = SendMessageToWX.Req.WXSceneTimeline;
									api.sendReq(req);
								}
							}).start();
							
							// Shown at once on the main thread while the worker is still fetching
							// the picture.
							Util.toastS(TweetDetailsNew.this,"正在下载图片，请稍后。");
						}
						break;
					default:
						break;
					}

				}
			});
			builder.show();

			break;
		}
		case R.id.tweet_details_item_love:
		{
			// Like request on a worker thread; the reply arrives in the handler's like case.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Message msg = handler
							.obtainMessage(131084);
					HashMap<String, Object> params = new HashMap<String, Object>()
					{{
						put("action", "addarticleclove");
						put("userid", app.getLoginUid());
						put("fs_art_id", tweetID);
					}};
					try
					{
						// Like uses a GET, where comments use a POST; both parse the "artJson"
						// part of the reply.
						msg.obj = app.getResult("http://app.example/action/json_201411/jigou.jsp", params,
								"artJson");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			break;
		}
		case R.id.tweet_details_img_icon:
		{
			String imgUrl;
			List<String> strings = new ArrayList<String> ();
			
			// Author avatar tap opens the viewer with a one-item list at position 0, using the
			// large version of the URL when it has the size marker.
			if (tweet != null && tweet.has("mem_headpic"))
				imgUrl = tweet.optString("mem_headpic");
			else
				imgUrl = tweet.optString("mem_headpic");
			
			if (imgUrl == null || imgUrl.equals("") || imgUrl.length() < 7
					|| !imgUrl.startsWith("http://"))
				imgUrl = "http://app.example";
			
			if(imgUrl.contains("_100."))
				strings.add(imgUrl.replace("_100.", "_550."));
			else
				strings.add(imgUrl);
			
			Intent intent = new Intent(TweetDetailsNew.this,ImageShower.class);
			intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
			intent.putExtra("position", 0);
			startActivity(intent);
			break;
		}
		case R.id.tweet_details_img_del:
		{
			// Deletion asks for confirmation first; only the positive button starts the request.
			new AlertDialog.Builder(this)
			.setMessage("确认删除？")
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// msg.what stays -1 if deleteTweet throws, and the handler ignores
							// that code, so a failed delete shows nothing.
							Message msg = new Message();
							msg.what = -1;
							try
							{
								// The success code is set only after deleteTweet returns, which
								// marks the message as holding a Result.
								msg.obj = ApiClient.deleteTweet(app, app.getLoginUid(), tweetID);
								msg.what = 131082;
							}
							catch (AppException e)
							{
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						}
					}).start();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.show();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread that created the activity, so worker threads post results here to
	 * touch the views.
	 */
	private Handler handler = new Handler()
	{
		private Result result;

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 131081:
			{
				// The pull indicator is stopped first so that both success and failure end the
				// refresh animation.
				pullScrollView.onPullDownRefreshComplete();
				if (msg.obj != null)
				{
					JSONObject json = (JSONObject) msg.obj;
					// A successful response replaces the post wholesale. refreshView then reads every
					// field from it. A failed one leaves the shown post as it was.
					if (json != null)
					{
						if (json.optBoolean("type", false))
						{
							tweet = json;
							// If the post's refresh time is more than 3600 seconds in the past and
							// the network is up, a forced pull refresh starts. A post without
							// "refresh_time" takes the current time, so the difference is 0 and
							// nothing starts.
							long now = new Date().getTime();
							refreshTime = tweet.optLong("refresh_time",
									now / 1000);

							// 查询此条动态是否有更新
							if ((now / 1000) - refreshTime > 3600)
							{
								if (app.isNetworkConnected())
									pullScrollView.doPullRefreshing(true, 0);
							}
							refreshView();
						}
						else
							Util.toastS(TweetDetailsNew.this, json.optString("msg"));
					}
				}
				else
					Util.toastS(TweetDetailsNew.this, R.string.load_failed);
				
				break;
			}
			case 131082:
			{
				// Delete result: the message is always toasted; on success other screens are told
				// the post id and its "fs_id", and this screen closes.
				result = (Result) msg.obj;
				Util.toastS(TweetDetailsNew.this, result.getMessage());
				if (result.OK())
				{
					Intent intent = new Intent();
					intent.setAction("jk.tortavia.com.cn.MOMENT");
					intent.putExtra("action", 131082);
					intent.putExtra("fsid", tweet.optInt("fs_id", 0));
					intent.putExtra("tweetid", tweetID);
					sendBroadcast(intent);
					finish();
				}
				break;
			}
			case 131083:
			{
				// Comment result: obj is null when the request threw, which skips the toast and
				// the success steps.
				result = (Result) msg.obj;
				if (result != null)
					Util.toastS(TweetDetailsNew.this, result.getMessage());
				if (result != null && result.OK())
				{
					// On success the post is reloaded with a forced refresh so the new comment
					// appears, the keyboard is hidden and the dialog closed.
					loadData(tweetID, true);
					edtInput.clearFocus();
					btnSend.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					dialog.dismiss();
					
					JSONObject artJson = (JSONObject) result.getObject();
					Intent intent = new Intent();
					intent.setAction("jk.tortavia.com.cn.MOMENT");
					intent.putExtra("action",131083);
					intent.putExtra("fsid", tweet.optInt("fs_id", 0));
					intent.putExtra("tweet", artJson.toString());
					sendBroadcast(intent);
				}
				// Reached on every path of this case, which ends the disabled state set when
				// sending began.
				btnSend.setText("发送");
				btnSend.setClickable(true);
				break;
			}
			case 131084:
			{
				// Like result follows the comment case: reload the post and broadcast the updated
				// post JSON from the reply.
				result = (Result) msg.obj;
				if (result != null)
					Util.toastS(TweetDetailsNew.this, result.getMessage());
				if (result != null && result.OK())
				{
					loadData(tweetID, true);
					JSONObject artJson = (JSONObject) result.getObject();
					Intent intent = new Intent();
					intent.setAction("jk.tortavia.com.cn.MOMENT");
					intent.putExtra("action",131084);
					intent.putExtra("fsid", tweet.optInt("fs_id", 0));
					intent.putExtra("tweet", artJson.toString());
					sendBroadcast(intent);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Fetches the post detail on a worker thread and always posts the load code to the handler;
	 * obj is null when the call throws.
	 */
	public void loadData(final int fsArtId, final boolean isRefresh)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				HashMap<String, Object> params = new HashMap<String, Object>()
				{{
					put("action", "getartdetail");
					put("userid", app.getLoginUid());
					put("fs_art_id", fsArtId);
					put("pic", "all");
				}};

				// Cache key made from the action, user id and post id, so each user and post has
				// its own cached entry.
				String key = "getartdetail" + app.getLoginUid() + fsArtId;

				JSONObject json = null;
				Message msg = handler
						.obtainMessage(131081);
				try
				{
					// isRefresh is passed through with the cache key; onCreate passes false and
					// every later reload passes true.
					json = app.getJSONObject(key, "http://app.example/action/json_201411/jigou.jsp", isRefresh,
							params);
					msg.obj = json;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}).start();
	}

	/**
	 * Redraws every view from the tweet field; call it on the main thread after tweet has been
	 * replaced.
	 */
	public void refreshView()
	{
		// refreshTime is in seconds, so it is multiplied by 1000 for Date.
		pullScrollView.setLastUpdatedLabel(dateFormat
				.format(new Date(refreshTime * 1000)));

		// Unlike onCreate, an invalid avatar URL here loads the fixed fallback URL instead of
		// setting the logo resource.
		String imgUrl = tweet.optString("mem_headpic", "http://app.example");
		if (imgUrl == null || imgUrl.equals("") || imgUrl.length() < 7
				|| !imgUrl.startsWith("http://"))
			imgUrl = "http://app.example";
		icoBmpManager.loadBitmap(imgUrl, imgIcon);

		txtNick.setText(tweet.optString("mem_name"));
		txtTime.setText(tweet.optString("create_time"));
		txtContent.setText(tweet.optString("content"));

		// As in onCreate, zero counts leave the existing labels untouched.
		int count = tweet.optInt("share_num", 0);
		if (count > 0)
			txtShare.setText(count + "");
		count = tweet.optInt("comment_num", 0);
		if (count > 0)
			txtComment.setText(count + "");
		count = tweet.optInt("love_num", 0);
		if (count > 0)
			txtLove.setText(count + "");

		int i = 0;
		JSONArray jsonArray = tweet.optJSONArray("picArr");

		// Fills up to nine picture slots; slots beyond the new list keep what an earlier draw put
		// there.
		for (; jsonArray != null && i < jsonArray.length() && i < imageViewIDs.length;i++)
		{
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			imgUrl = jsonObject.optString("file_path", "http://app.example");
			if (imgUrl == null || imgUrl.equals("") || imgUrl.length() < 7
					|| !imgUrl.startsWith("http://"))
				imgUrl = "http://app.example";


			ImageView imageView = (ImageView) contentView
					.findViewById(imageViewIDs[i]);
			imgBmpManager.loadBitmap(imgUrl, imageView);
			imageView.setVisibility(View.VISIBLE);

			// Same viewer behaviour as the picture listener set in onCreate: full list from the
			// current tweet, position from the tapped slot.
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					JSONArray array  = tweet.optJSONArray("picArr");
					List<String> strings = new ArrayList<String> ();
					for(int i = 0;i < array.length() && i < imageViewIDs.length;i++){
						String url= array.optJSONObject(i).optString("file_path","http://app.example");
						if(url == null || url.equals("") || !url.startsWith("http://"))
							url = "http://app.example";
						if(url.contains("_100."))
							strings.add(url.replace("_100.", "_550."));
						else
							strings.add(url);
					}
					
					Intent intent = new Intent(TweetDetailsNew.this,ImageShower.class);
					intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
					for(int i = 0;i < imageViewIDs.length;i++)
					{
						if(v.getId() == imageViewIDs[i])
						{
							intent.putExtra("position", i);
							break;
						}
					}
					startActivity(intent);
				}
			});
		}
		
		// Liker avatars come from "loveArr" and fill at most five slots.
		i = 0;
		jsonArray = tweet.optJSONArray("loveArr");
		for (; i < jsonArray.length() && i < imgLoveIcoIDs.length; i++)
		{
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			imgUrl = jsonObject.optString("mem_headpic", "http://app.example");
			if (imgUrl == null || imgUrl.equals("") || imgUrl.length() < 7
					|| !imgUrl.startsWith("http://"))
				imgUrl = "http://app.example";

			ImageView imageView = (ImageView) contentView
					.findViewById(imgLoveIcoIDs[i]);
			icoBmpManager.loadBitmap(imgUrl, imageView);
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Opens the viewer over the liker avatars, at the index of the tapped slot.
					JSONArray array  = tweet.optJSONArray("loveArr");
					List<String> strings = new ArrayList<String> ();
					for(int i = 0;i < array.length() && i < imageViewIDs.length;i++){
						String url= array.optJSONObject(i).optString("mem_headpic","http://app.example");
						if(url == null || url.equals("") || !url.startsWith("http://"))
							url = "http://app.example";
						if(url.contains("_100."))
							strings.add(url.replace("_100.", "_550."));
						else
							strings.add(url);
					}
					
					Intent intent = new Intent(TweetDetailsNew.this,ImageShower.class);
					intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
					for(int i = 0;i < imgLoveIcoIDs.length;i++)
					{
						if(v.getId() == imgLoveIcoIDs[i])
						{
							intent.putExtra("position", i);
							break;
						}
					}
					startActivity(intent);
				}
			});
		}

		// Comment rows are cleared before rebuilding so that each refresh does not append a second
		// copy.
		viewContainer.removeAllViews();
		jsonArray = tweet.optJSONArray("comArr");
		
		for (i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			imgUrl = jsonObject.optString("mem_headpic", "http://app.example");
			if (imgUrl == null || imgUrl.equals("") || imgUrl.length() < 7
					|| !imgUrl.startsWith("http://"))
				imgUrl = "http://app.example";

			// Each comment gets its own inflated row, added to the container in the order of
			// "comArr".
			View comItem = LayoutInflater.from(this).inflate(
					R.layout.comment_list_item, null);

			ImageView imgIcon = (ImageView) comItem
					.findViewById(R.id.comment_list_img);
			icoBmpManager.loadBitmap(imgUrl, imgIcon);
			// The checked URL is stored on the view so the click handler can read it without
			// capturing the loop variable.
			imgIcon.setTag(imgUrl);
			imgIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					List<String> strings = new ArrayList<String> ();
					String url = (String) v.getTag();
					if(url.contains("_100."))
						strings.add(url.replace("_100.", "_550."));
					else
						strings.add(url);
					Intent intent = new Intent(TweetDetailsNew.this,ImageShower.class);
					intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
					intent.putExtra("position", 0);
					startActivity(intent);
				}
			});
			TextView txtNick = (TextView) comItem
					.findViewById(R.id.comment_list_txt_nick);
			txtNick.setText(jsonObject.optString("mem_name"));
			TextView txtTime = (TextView) comItem
					.findViewById(R.id.comment_list_txt_time);
			txtTime.setText(jsonObject.optString("create_time"));
			TextView txtContent = (TextView) comItem
					.findViewById(R.id.comment_list_txt_content);
			txtContent.setText(jsonObject.optString("content"));

			// Rows are added on the main thread as the loop runs; the bitmap managers fill in the
			// avatars later.
			viewContainer.addView(comItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the screen and is consumed. Every other key goes to the default
		// handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
}
