/*
 * Backs a feed list with a JSONArray of post objects keyed by art_id, drawing each post as a row
 * with author, source group, time, distance, counters, up to nine pictures and inline comments.
 * The public mutators edit or replace that array and match posts through containsTweet; none of
 * them refreshes the list, so callers must call notifyDataSetChanged themselves. Row buttons store
 * the targeted post in the shared tweet field, then open the bottom comment dialog, start a like
 * request, or offer sharing. Network calls run on plain threads and report back through handler,
 * which shows the server message, merges a returned post with putObject and refreshes the list.
 */
package net.velsaro.app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.FriendSterNew;
import net.tortavia.app.ui.ImageShower;
import net.tortavia.app.ui.MyProfile;
import net.tortavia.app.ui.PostMoment;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlazaListAdapter extends BaseAdapter {
	/**
	 * Backing list: getCount, getItem and getItemId read it, and every mutator either edits it in
	 * place or swaps in a new array.
	 */
	private JSONArray tweets ;
	/**
	 * Collects every post passed to addDataToHead until putTempToData makes it the whole list.
	 */
	private JSONArray tempData ;
	private AppContext app;
	/**
	 * Post most recently targeted by a row's comment, like or share button; the send thread and
	 * the share dialog read it when they run, not when the row was drawn.
	 */
	private JSONObject tweet;
	private Context context;
	/**
	 * Avatar loader with logo_default1 as its placeholder; imgBmpManager loads post pictures with
	 * pic1 and also serves as the cache for share thumbnails.
	 */
	private BitmapManager icoBmpManager;
	private BitmapManager imgBmpManager;
	private Dialog dialog;
	private Window window;
	private EditText edtInput;
	private Button btnSend;
	
	private IWXAPI api;
	/**
	 * Largest edge, in pixels, that a share thumbnail may keep after scaling.
	 */
	private final static int THUMB_SIZE = 150;
	
	/**
	 * Slot i of a row shows picture i of picArr, which caps a row at nine pictures; a click
	 * handler also maps a view id back to its index here.
	 */
	private int[] imageViewIDs = new int[]{
		R.id.tweet_list_item_image_one,
		R.id.tweet_list_item_image_two,
		R.id.tweet_list_item_image_three,
		R.id.tweet_list_item_image_four,
		R.id.tweet_list_item_image_five,
		R.id.tweet_list_item_image_six,
		R.id.tweet_list_item_image_seven,
		R.id.tweet_list_item_image_eight,
		R.id.tweet_list_item_image_nine
	};
	
	@SuppressLint("NewApi") 
	public PlazaListAdapter(Context context, String jsonStr){
		this.context = context;
		app = (AppContext) context.getApplicationContext();
		try {
			// If jsonStr is not a valid JSON array, the exception is only printed and tweets is
			// left unset.
			this.tweets = new JSONArray(jsonStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		imgBmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.pic1));
		icoBmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default1));
		
		api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
		
		// A single comment dialog serves every row; the tweet field decides which post receives
		// the comment.
		dialog = new Dialog(context, R.style.TransparentDialog);
		dialog.setContentView(R.layout.comment_input_item);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// Clearing focus and requesting it again on show makes the listener below show the
		// keyboard once the dialog is visible.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface dialog) {
				edtInput.clearFocus();
				edtInput.requestFocus();
			}
		});
		// Makes the dialog full width, content height and pinned to the bottom of the screen,
		// above the keyboard.
		window = dialog.getWindow();
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT; 
	    window.setAttributes(lp);
	    window.setGravity(Gravity.BOTTOM);
	    
	    edtInput = (EditText) dialog.findViewById(R.id.comment_edit_input);
	    edtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The soft keyboard follows the input's focus, so focus changes alone open and
				// close it.
				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(hasFocus)
					inputManager.showSoftInput(v, 0);
				else
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 2);
			}
		});
	    btnSend = (Button) dialog.findViewById(R.id.comment_btn_send);
	    btnSend.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Input is trimmed, so a blank or whitespace-only comment sends nothing.
				final String content = edtInput.getText().toString().trim();
				if(StringUtils.isEmpty(content))
					return;
				// Disabling the button allows only one send per tap; the comment case in handler
				// enables it again however the request ended.
				btnSend.setClickable(false);
				btnSend.setText("发送中");
				new Thread(new Runnable() {					
					@Override
					public void run() {
						// The message is obtained before the request, so handler still receives
						// it, with a null obj, when postResult throws.
						Message msg = handler.obtainMessage(131083);
						HashMap<String, Object> params = new HashMap<String, Object>(){
							{
								put("action", "addarticlecomm");
								put("userid", app.getLoginUid());
								// The post id is read from tweet when this thread runs.
								put("fs_art_id", tweet.optInt("art_id"));
								put("content", content);
							}
						};
						try {							
							msg.obj = app.postResult("http://app.example/action/json_201411/jigou.jsp", params ,"artJson");
						} catch (Exception e) {
							e.printStackTrace();							
						}
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
	    
	    try {
			tempData = new JSONArray("[]");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: with data [A,B,C], all three are first appended to tempData, then C, B and A are
	 * prepended in that order, leaving A,B,C at the head in their original order. A post already
	 * present keeps its position and is replaced there.
	 */
	public void addDataToHead(String data){
	    try {
	      JSONArray ja = new JSONArray(data);
	      for (int i = 0; i < ja.length(); i++) {
	        JSONObject jo = ja.optJSONObject(i);
	        this.tempData.put(jo);
	      }
	      for(int i=ja.length()-1;i>=0;i--){
	    	  JSONObject jo = ja.optJSONObject(i);
		      putObjectToHead(jo);
	      }
	    } catch (JSONException e){
	      e.printStackTrace();
	    }
  }
  
  /**
   * Drops every post whose art_id equals id and returns whether any matched. Null entries are
   * skipped while rebuilding, but the new array is kept only when a match was found.
   */
  public boolean removeObject(int id){
	  JSONArray temp = new JSONArray();
	  boolean removed = false;
	  for(int i=0;i<tweets.length();i++){
		  JSONObject jo = tweets.optJSONObject(i);
		  if(jo == null)continue;
		  if(jo.optInt("art_id", 0) != id){
			  temp.put(jo);
		  }else{
			  removed = true;
		  }
	  }
	  if(removed) tweets = temp;
	  return removed;
  }
  
  /**
   * Replaces an existing post with the same art_id and returns true; a post not yet in the list is
   * ignored and false is returned. handler uses the result to decide whether to refresh.
   */
  public boolean putObject(JSONObject object){
	  int ret = containsTweet(object.optInt("art_id"));
	  if(ret != -1){
		  try {
			tweets.put(ret,object);
			return true;
		  } catch (JSONException e) {
			e.printStackTrace();
		  }
	  }
	  return false;
  }
  
  /**
   * Updates a known post where it already is; otherwise puts the new one at index 0.
   */
  public void putObjectToHead(JSONObject object){
	  int ret = containsTweet(object.optInt("art_id"));
	  try {
		if(ret != -1) tweets.put(ret,object);
		else tweets = addObjectToHead(tweets, object);
	  } catch (JSONException e) {
		e.printStackTrace();
	}
  }
  
  /**
   * Returns a new JSONArray holding object first, followed by the entries Util.asList yields for
   * array.
   */
  public JSONArray addObjectToHead(JSONArray array,JSONObject object){
	  List<JSONObject> objs = Util.asList(array);
	  objs.add(0, object);
	  JSONArray ja = new JSONArray();
	  for(JSONObject obj : objs){
		  ja.put(obj);
	  }
	  return ja;
  }
  
  /**
   * Merges a page at the tail: posts already present are replaced in place, and new ones are
   * appended in the given order.
   */
  public void addData(String data){
    try {
      JSONArray jsonArray = new JSONArray(data);
      for(int i=0;i<jsonArray.length();i++){
    	  JSONObject jo = jsonArray.optJSONObject(i);
    	  int ret = containsTweet(jo.optInt("art_id"));
    	  if(ret != -1)
    		  tweets.put(ret,jo);
    	  else
    		  tweets.put(jo);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Makes everything gathered by addDataToHead the whole list, dropping what tweets held, then
   * starts a fresh empty buffer.
   */
  public void putTempToData(){
	  this.tweets = this.tempData;
	  try {
		tempData = new JSONArray("[]");
	  } catch (JSONException e) {
		e.printStackTrace();
	  }
  }
  
  public void clearData(){
	  try {
		tweets = new JSONArray("[]");
	  } catch (JSONException e) {
		e.printStackTrace();
	  }
  }
  
  /**
   * Linear scan that returns the first index whose art_id equals id, or -1. Through getItemId, a
   * post without art_id counts as 0.
   */
  public int containsTweet(long id){
	  for(int i=0;i<tweets.length();i++)
		  if(this.getItemId(i) == id)
			  return i;
	  return -1;
  }
  
  public JSONArray getData(){
	  return tweets;
  }
  
  @Override
	public int getCount() {
		return this.tweets.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return this.tweets.optJSONObject(position);
	}
	
	@Override
	public long getItemId(int id) {
		return this.getItem(id).optInt("art_id");
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObject = this.getItem(position);
		// A fresh row is inflated on every call and convertView is never reused, so no state has
		// to be reset between posts.
		View v = LayoutInflater.from(context).inflate(R.layout.tweet_list_item_new, null);
		TextView txtNick = (TextView) v.findViewById(R.id.tweet_list_item_txt_nick);
		txtNick.setText(jsonObject.optString("mem_name"));
		txtNick.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyProfile.class);
				// The post is looked up again at click time from position, not taken from
				// jsonObject.
				intent.putExtra("userid", getItem(position).optInt("mem_userid"));
				context.startActivity(intent);
			}
		});
		final String jTitle = jsonObject.optString("fs_name");
		// The source-group link appears only when fs_name is non-empty, and it opens that group by
		// fs_id.
		if(!StringUtils.isEmpty(jTitle)){
			v.findViewById(R.id.tweet_list_item_txt_from).setVisibility(View.VISIBLE);
			TextView txtFrom = (TextView) v.findViewById(R.id.tweet_list_item_txt_from_ster);
			txtFrom.setVisibility(View.VISIBLE);
			txtFrom.setText(jTitle);
			txtFrom.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, FriendSterNew.class);
					intent.putExtra("fsid", getItem(position).optInt("fs_id"));
					context.startActivity(intent);
				}
			});
		}
		TextView txtTime = (TextView) v.findViewById(R.id.tweet_list_item_txt_time);
		txtTime.setText(jsonObject.optString("create_time"));
		int distance = jsonObject.optInt("distance", 0);
		// Distance shows only when positive; for example, 120 becomes " 120m".
		if(distance>0){
			TextView txtDP = (TextView) v.findViewById(R.id.tweet_list_item_txt_distance);
			txtDP.setText(" " + distance + "m");
			txtDP.setVisibility(View.VISIBLE);
		}
		TextView txtContent = (TextView) v.findViewById(R.id.tweet_list_item_txt_content);
		txtContent.setText(jsonObject.optString("content"));
		int sNum = jsonObject.optInt("share_num");
		// A counter of zero leaves the layout's default text untouched.
		if(sNum > 0){
			TextView txtShare = (TextView) v.findViewById(R.id.tweet_list_item_txt_share);
			txtShare.setText(""+sNum);
		}
		int cNum = jsonObject.optInt("comment_num");
		if(cNum > 0){
			TextView txtComment = (TextView) v.findViewById(R.id.tweet_list_item_txt_comment);
			txtComment.setText(""+cNum);
		}
		int lNum = jsonObject.optInt("love_num");
		if(lNum > 0){
			TextView txtLove = (TextView) v.findViewById(R.id.tweet_list_item_txt_love);
			txtLove.setText(""+lNum);
		}
		
		v.findViewById(R.id.tweet_list_item_comment).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				tweet = getItem(position);
				dialog.show();
				// Focus is requested here as well as in the show listener, so the keyboard opens
				// when the dialog appears.
				edtInput.requestFocus();
			}
		});
		
		v.findViewById(R.id.tweet_list_item_love).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The like request captures item itself, so it targets the clicked post even if
				// tweet changes before the thread runs.
				final JSONObject item = getItem(position);
				tweet = item;
				new Thread(new Runnable() {					
					@Override
					public void run() {
						Message msg = handler.obtainMessage(131084);
						HashMap<String, Object> params = new HashMap<String, Object>(){
							{
								put("action", "addarticleclove");
								put("userid", app.getLoginUid());
								put("fs_art_id", item.optInt("art_id"));
							}
						};
						try {							
							// Likes use getResult, while comments use postResult, with the same
							// action URL and result key.
							msg.obj = app.getResult("http://app.example/action/json_201411/jigou.jsp", params ,"artJson");
						} catch (Exception e) {
							e.printStackTrace();							
						}
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
		
		v.findViewById(R.id.tweet_list_item_share).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				tweet = getItem(position);
				final String[] items = new String[]{
						context.getString(R.string.share_to_miao_moment),
						context.getString(R.string.share_to_weichat)
				};
				new AlertDialog.Builder(context)
				.setItems(items, new DialogInterface.OnClickListener() {
					private JSONArray imageArray;
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						// Choice 0 opens PostMoment with this post converted by
						// Tweet.fromJSONObject; choice 1 shares the post's first picture through
						// the WeChat API.
						switch (which) {
						case 0:
							Intent intent = new Intent(context, PostMoment.class);
							intent.putExtra("isShare", true);
							intent.putExtra("tweet", Tweet.fromJSONObject(tweet));
							context.startActivity(intent);
							break;
						case 1:
							imageArray = tweet.optJSONArray("picArr");
							// A post with no pictures can't be shared this way; the user only gets
							// a toast.
							if(imageArray == null || imageArray.length()<1){
								Util.toastS(context,"只能分享图片哦");
								break;
							}
							new Thread(new Runnable() {								
								@Override
								public void run() {
									String url = imageArray.optJSONObject(0).optString("file_path","http://app.example");
									if(url == null || url.equals("") || !url.startsWith("http://"))
										url = "http://app.example";
									Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
									try {
										// The bitmap cache is tried first, and the picture is
										// downloaded only on a miss; if decoding still gives null,
										// the thread ends without sending anything.
										thumb = imgBmpManager.getBitmapFromCache(url);
										if(thumb == null){
											try {
												InputStream is = new URL(url).openStream();
												try {
													thumb = BitmapFactory.decodeStream(is);
												} finally {
													is.close();
												}
											} catch (MalformedURLException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
							    			if(thumb == null)
							    				return;
										}
										// Scales so that neither edge exceeds THUMB_SIZE while
										// keeping the aspect ratio. Example: 600x300 first becomes
										// 300x150 (150/300*600), then 150x75 (150/300*150).
										if(thumb.getHeight()>THUMB_SIZE){
											thumb = Bitmap.createScaledBitmap(thumb,
													(int)(((double)THUMB_SIZE/(double)thumb.getHeight())*thumb.getWidth()),
													THUMB_SIZE, true);
										}
										if(thumb.getWidth()>THUMB_SIZE){
											thumb = Bitmap.createScaledBitmap(thumb, THUMB_SIZE,
													(int)(((double)THUMB_SIZE/(double)thumb.getWidth())*thumb.getHeight()), 
													true);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									WXImageObject imageObject = new WXImageObject(thumb);
									imageObject.imageUrl = url;
									
									WXMediaMessage msg = new WXMediaMessage();
									msg.mediaObject = imageObject;
									msg.thumbData = Util.bmpToByteArray(thumb, true);
									
									SendMessageToWX.Req req = new SendMessageToWX.Req();
									req.transaction = Util.buildTransaction("img");
									req.message = msg;
									req.scene = 1;
									api.sendReq(req);
								}
							}).start();
							// Shown at once on the UI thread while the download continues in the
							// background.
							Util.toastS(context, "正在下载图片，请稍后。");
							break;
						}
					}
				}).show();
			}
		});
		
		//头像
		ImageView mLogo = (ImageView) v.findViewById(R.id.tweet_list_item_image_icon);
		String sMemPic = jsonObject.optString("mem_headpic");
		if(sMemPic == null || sMemPic.equals("") || !sMemPic.startsWith("http://"))
			mLogo.setImageResource(R.drawable.logo_default1);
		else
			icoBmpManager.loadBitmap(sMemPic, mLogo);
		mLogo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyProfile.class);
				intent.putExtra("userid", getItem(position).optInt("mem_userid"));
				context.startActivity(intent);
			}
		});
		
		JSONArray picArr = jsonObject.optJSONArray("picArr");
		// Shows at most nine pictures, each in its slot; slots without a picture keep their layout
		// visibility.
		for(int i=0;i<picArr.length() && i<9;i++){
			JSONObject image = picArr.optJSONObject(i);			
			String sImgUrl = image.optString("file_path","http://app.example");
			ImageView mImage = (ImageView) v.findViewById(imageViewIDs[i]);
			if(sImgUrl == null || sImgUrl.equals("") || !sImgUrl.startsWith("http://"))
				mImage.setImageResource(R.drawable.pic1);
			else
				imgBmpManager.loadBitmap(sImgUrl, mImage);
			mImage.setVisibility(View.VISIBLE);
			mImage.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The viewer's URL list is rebuilt from the current post at click time.
					// Example: "a_100.jpg" becomes "a_550.jpg"; other URLs pass through unchanged.
					JSONArray imageArray = getItem(position).optJSONArray("picArr");
					List<String> images = new ArrayList<String>();
					for(int i=0;i<imageArray.length() && i<9;i++){
						JSONObject image = imageArray.optJSONObject(i);
						String sImgUrl = image.optString("file_path","http://app.example");
						if(sImgUrl == null || sImgUrl.equals("") || !sImgUrl.startsWith("http://"))
							sImgUrl = "http://app.example";
						if(sImgUrl.contains("_100."))
							images.add(sImgUrl.replace("_100.", "_550."));
						else
							images.add(sImgUrl);
					}
					Intent intent = new Intent(context, ImageShower.class);
					intent.putStringArrayListExtra("images", (ArrayList<String>) images);
					// The clicked view's id is matched against imageViewIDs to tell the viewer
					// which picture to open first.
					for(int i=0;i<imageViewIDs.length;i++){
						if(v.getId() == imageViewIDs[i]){
							intent.putExtra("position", i);
							break;
						}
					}
					context.startActivity(intent);
				}
			});
		}
		
		// Each inline comment gets its own inflated line. The name falls back to the default
		// nickname text when mem_name is absent.
		JSONArray comArr = jsonObject.optJSONArray("comArr");
		if(comArr != null){
			LinearLayout llPhoto = (LinearLayout) v.findViewById(R.id.tweet_item_ll_photo);
			for(int i=0;i<comArr.length();i++){
				JSONObject object = comArr.optJSONObject(i);
				View view = LayoutInflater.from(context).inflate(R.layout.list_comment_item, null);
				TextView tvNick = (TextView) view.findViewById(R.id.comment_tv_nick);
				tvNick.setText(object.optString("mem_name","游客") + "：");
				TextView tvCommemt = (TextView) view.findViewById(R.id.comment_tv_content);
				tvCommemt.setText(object.optString("content"));
				llPhoto.addView(view);
			}
			// Example: comment_num 10 with 3 inline comments shows a link for 7 more.
			int moreComment = jsonObject.optInt("comment_num") - comArr.length();
			if(moreComment>0){
				TextView txtMoreC = (TextView) v.findViewById(R.id.tweet_list_tv_morecomment);				
				txtMoreC.setText("查看更多"+ moreComment +"条");
				txtMoreC.setVisibility(View.VISIBLE);
			}
		}
		
		TextView tvTime = (TextView) v.findViewById(R.id.tweet_list_item_txt_time);
		tvTime.setText(jsonObject.optString("create_time"));
		
		// The row's tag holds the post serialized as a JSON string.
		v.setTag(jsonObject.toString());
		return v;
	}
	
	/**
	 * Created when the adapter is built, so its messages run on that thread; the worker threads
	 * send their results here so all UI updates happen there.
	 */
	private Handler handler = new Handler(){
		private Result result;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// comment posted
			case 131083:
				// obj is null when the request threw, and then only the button is restored.
				result = (Result) msg.obj;
				if(result != null)
					Util.toastS(context, result.getMessage());
				// On success the returned post replaces its old entry and the row is redrawn; the
				// dialog closes only after a successful send.
				if(result != null && result.OK()){
					if(putObject((JSONObject) result.getObject()))
						notifyDataSetChanged();
					if(dialog.isShowing())
						dialog.dismiss();
				}
				// Restored whatever the outcome, because the click handler disabled the button
				// before sending.
				btnSend.setText("发送");
				btnSend.setClickable(true);
				break;
			// like posted
			case 131084:
				result = (Result) msg.obj;
				if(result != null)
					Util.toastS(context, result.getMessage());
				if(result != null && result.OK()){
					// A successful like also merges the returned post, which carries the updated
					// counters, and then redraws the list.
					if(putObject((JSONObject) result.getObject()))
						notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
}
