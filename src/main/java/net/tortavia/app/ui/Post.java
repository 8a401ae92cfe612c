/*
 * A screen for writing a post. It reads a JSON extra "ster" to fill a tag grid and name the target
 * section, checks the title and body, and sends a Tweet to AppService. Pictures go into a row of
 * ten ImageButton slots: onClick either picks an image or deletes one, depending on whether the
 * next slot is shown. uploadPhoto starts the gallery or camera for a result, onActivityResult
 * decodes a preview and attaches the file, and deleteImage shifts previews left. photoUri is saved
 * and restored across recreation so the camera result can still be found.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppService;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.LabelGridViewAdapter;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.MediaUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Post extends BaseActivity{
	private EditText etTitle;	//帖子标题
	private EditText etContent;	//帖子内容
	private ImageButton ibPhoto;	//照片按钮
	private ImageButton ibLabel;	//标签按钮
	private LinearLayout llPhoto;	//照片容器
	private GridView gridView;	//标签表格
	private InputMethodManager imm;
	/**
	 * Ten picture slots. A slot counts as filled when the slot after it is visible, and onClick
	 * uses this to choose between adding and deleting.
	 */
	private ImageButton[] imgBtn;	//照片按钮数组
	/**
	 * Parsed from the "ster" intent extra. Supplies the tag array, the section name and the fs_id
	 * used for the tweet.
	 */
	private JSONObject json;
	/**
	 * Collects the title, body and attached files, and is handed whole to AppService when the post
	 * is sent.
	 */
	private Tweet tweet;
	private LabelGridViewAdapter gridViewAdapter;
	private AppContext app;
	private String[] items;
	//原始图片
	private Uri photoUri;	//图片
	/**
	 * The thumbnail file last found or created in onActivityResult.
	 */
	private File imgFile; //缩略图文件
	
	private String theLarge; //图片原图路径
	private String theThumbnail; //文件缩略图路径
	/**
	 * Key under which the latest thumbnail path is stored as an AppContext property.
	 */
	private String tempTweetImageKey = "temp_tweet_image";
	private final static String IMAGE_FILE_NAME = "faceImagelogo.jpg";
	
	/**
	 * Index of the slot last tapped. It is set before the dialogs open, so the later result or
	 * delete callback knows which slot to change.
	 */
	private int currentBtn = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target if the activity was recreated while the camera app was in
		// front.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		app = (AppContext)getApplication();
		setContentView(R.layout.post);
			
		imgBtn = new ImageButton[10];
		imgBtn[0] = (ImageButton)findViewById(R.id.post_ib_one);
		imgBtn[1] = (ImageButton)findViewById(R.id.post_ib_two);
		imgBtn[2] = (ImageButton)findViewById(R.id.post_ib_three);
		imgBtn[3] = (ImageButton)findViewById(R.id.post_ib_four);
		imgBtn[4] = (ImageButton)findViewById(R.id.post_ib_five);
		imgBtn[5] = (ImageButton)findViewById(R.id.post_ib_six);
		imgBtn[6] = (ImageButton)findViewById(R.id.post_ib_seven);
		imgBtn[7] = (ImageButton)findViewById(R.id.post_ib_eight);
		imgBtn[8] = (ImageButton)findViewById(R.id.post_ib_nine);
		imgBtn[9] = (ImageButton)findViewById(R.id.post_ib_ten);
		
		ibLabel = (ImageButton)findViewById(R.id.post_ib_label);
		ibPhoto = (ImageButton)findViewById(R.id.post_ib_photo);
		gridView = (GridView)findViewById(R.id.post_gridview);
		llPhoto = (LinearLayout)findViewById(R.id.post_ll_photo);
		
		etTitle = (EditText)findViewById(R.id.post_et_title);
		etContent = (EditText)findViewById(R.id.post_et_content);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//设置标签列表
		try {
			// "fs_tag" feeds the label grid, and "fs_name" labels the target, falling back to a
			// default text when it is absent.
			json = new JSONObject(getIntent().getStringExtra("ster"));
			gridViewAdapter = new LabelGridViewAdapter(this, json.optJSONArray("fs_tag"));
			gridView.setAdapter(gridViewAdapter);
			((TextView)findViewById(R.id.post_tv_ster)).setText("发帖到："+json.optString("fs_name", "妙圈"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Every post made here is a plain post in section fs_id: the plaza and share flags are 0,
		// and the author is the logged-in user.
		tweet = new Tweet();
		tweet.setFsid(json.optInt("fs_id"));
		tweet.setIsPlaza(0);
		tweet.setShareArtID(0);
		tweet.setIsShare(0);
		tweet.setAuthorId(app.getLoginUid());
		// Focusing either text field closes both the label panel and the photo panel, so a panel
		// and the keyboard are not shown together.
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					ibLabel.setSelected(false);
					ibPhoto.setSelected(false);
					llPhoto.setVisibility(View.GONE);
					gridView.setVisibility(View.GONE);
				}
			}
		};
		etTitle.setOnFocusChangeListener(focusChangeListener);
		etContent.setOnFocusChangeListener(focusChangeListener);
	}
	
	/**
	 * Click handler for the views in this layout, dispatched by view id.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.post_ib_back:
				finish();
				break;
			case R.id.post_tv_post:
				// The title is checked before the body. Either one being empty shows a toast and
				// returns without sending anything.
				String title = etTitle.getText().toString().trim();
				if(StringUtils.isEmpty(title)){
					Util.showToastS(this,"要加标题哦");
					return;
				}
				tweet.setTitle(title);
				String content = etContent.getText().toString().trim();
				if(StringUtils.isEmpty(content)){
					Util.showToastS(this,"写点什么吧");
					return;
				}
				tweet.setBody(content);
				// Posting happens in the service. The activity passes the tweet with shareTo 0 and
				// closes at once.
				Intent intent = new Intent(this,AppService.class);
				intent.putExtra("tweet", tweet);
				intent.putExtra("shareTo", 0);
				startService(intent);
				finish();
				break;
			case R.id.post_et_title:
				ibLabel.setSelected(false);
				ibPhoto.setSelected(false);
				llPhoto.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				break;
			case R.id.post_et_content:
				ibLabel.setSelected(false);
				ibPhoto.setSelected(false);
				llPhoto.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				
				break;
			// Closing the label panel brings the keyboard back for the focused view. Opening it
			// hides the keyboard and also closes the photo panel if that is open.
			case R.id.post_ib_label:
				if(ibLabel.isSelected()){
					gridView.setVisibility(View.GONE);
					ibLabel.setSelected(false);
					imm.showSoftInput(getCurrentFocus(), 0);
					
				}else{
					gridView.setVisibility(View.VISIBLE);
					ibLabel.setSelected(true);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					if(ibPhoto.isSelected()){
						ibPhoto.setSelected(false);
						llPhoto.setVisibility(View.GONE);
					}
				}
				break;
			// Mirrors the label toggle: opening the photo row hides the keyboard and the label
			// grid.
			case R.id.post_ib_photo:
				if(ibPhoto.isSelected()){
					llPhoto.setVisibility(View.GONE);
					ibPhoto.setSelected(false);
					imm.showSoftInput(getCurrentFocus(), 0);
					
				}else{
					ibPhoto.setSelected(true);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					if(ibLabel.isSelected()){
						ibLabel.setSelected(false);
						gridView.setVisibility(View.GONE);
					}
					llPhoto.setVisibility(View.VISIBLE);
				}
				break;
			// Slot i opens the picker when slot i+1 is hidden, and offers deletion otherwise. For
			// example, tapping slot 0 while slot 1 is hidden starts a pick; with slot 1 visible it
			// asks to delete. Slot index 9 has no case here.
			case R.id.post_ib_one:
				currentBtn = 0;
				if(!imgBtn[1].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_two:
				currentBtn = 1;
				if(!imgBtn[2].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_three:
				currentBtn = 2;
				if(!imgBtn[3].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_four:
				currentBtn = 3;
				if(!imgBtn[4].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_five:
				currentBtn = 4;
				if(!imgBtn[5].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_six:
				currentBtn = 5;
				if(!imgBtn[6].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_seven:
				currentBtn = 6;
				if(!imgBtn[7].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_eight:
				currentBtn = 7;
				if(!imgBtn[8].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
			case R.id.post_ib_nine:
				currentBtn = 8;
				if(!imgBtn[9].isShown()){
					uploadPhoto();
				}else{
					deleteImage();
				}
				break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera file Uri so that request code 1 can still read it after the activity is
		// recreated.
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. Cancelled picks skip straight to the superclass
		// call.
		if (resultCode == RESULT_OK) 
		{		
			Bitmap bmp = null;
			boolean decodeFlag = false;
			switch (requestCode){
				case 0: //--媒体库
					if(data == null) break;
					Uri thisUri = data.getData();
					// The file path is tried three ways in turn: a non-standard Uri path, then a
					// lookup through the content resolver, then ImageUtils.getPath. If all three
					// fail, a toast is shown and the method returns.
					String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(thisUri);

					//--如果是标准Uri
					if(StringUtils.isEmpty(thePath)){
						theLarge = ImageUtils.getAbsoluteImagePath(this, thisUri);
					}else{
						theLarge = thePath;
					}
					if(theLarge == null){
						theLarge = ImageUtils.getPath(this, thisUri);
					}
					if(theLarge != null){
						//--如果是图片格式
						if("photo".equals(MediaUtils.getContentType(FileUtils.getFileFormat(theLarge)))){
							// On API level ECLAIR_MR1 or later, the MediaStore micro thumbnail is
							// tried first, looked up by file name. Otherwise, or when that lookup
							// fails, the file is decoded at 100x100.
							if(AppContext.isMethodsCompat(Build.VERSION_CODES.ECLAIR_MR1)){
								String imgName =  FileUtils.getFileName(theLarge);
								bmp = ImageUtils.loadImgThumbnail(this, imgName, MediaStore.Images.Thumbnails.MICRO_KIND);							
							}
							if(bmp == null && !StringUtils.isEmpty(theLarge)){
								bmp = ImageUtils.loadImgThumbnail(theLarge, 100, 100);
							}
							// The file is attached only when a preview was decoded, so the slots
							// and the tweet's files change together.
							if(bmp != null){
								tweet.addFile(new File(theLarge));
							}
						}else{
							Util.showToastS(this, R.string.choose_image);
							return;
						}
					}else{	
						Util.showToastS(this,"获取数据失败!");
						return;
					}
					break;
				case 1: //--照相	
					// decodeFlag is still false here, so the sampling block below runs whenever
					// the path is non-empty.
					theLarge = photoUri.getPath();
					File file = new File(theLarge);
					if(decodeFlag == false){
						if(!StringUtils.isEmpty(theLarge)){
							int wid = 100;
							int hig = 100;
							BitmapFactory.Options newOpts = new BitmapFactory.Options();
							//set inJustDecodeBounds to true in order to get image width and height data from the file
							newOpts.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
							newOpts.inJustDecodeBounds = false;
							// The sample size comes from the longer side measured against 100 px,
							// and it stays at 1 for images 100 px or smaller on that side.
							int outWidth = newOpts.outWidth;
							int outHeight = newOpts.outHeight;
							float maxHight = hig;
							float maxWidth = wid;
							int be = 1;//be=1表示不缩放
							// Example: a 4000x3000 photo gives be = 4000/100 = 40. A square image
							// is scaled by its height.
							if(outWidth > outHeight && outWidth > maxWidth){
								be = (int)(newOpts.outWidth / maxWidth);
							}else if(outWidth <= outHeight && outHeight > maxHight){
								be = (int)(newOpts.outHeight / maxHight);
							}
							if(be <= 0){
								be = 1;
							}							
							newOpts.inSampleSize = be; //设置缩放比例
							newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
							//decode bitmap with inSampleSize set
							newOpts.inPurgeable = true;// 同时设置才会有效
					        newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
					        bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
						}
					}
					// A failed decode leaves bmp null: nothing is attached and the thumbnail step
					// below is skipped.
					if(bmp != null){
						tweet.addFile(file);
					}
					break;
			}
			
			//--生成图片的缩略图
			if(bmp != null){
				
				//-- 存放照片的文件夹
				String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/velsaro/Camera/";
				// Thumbnails are kept in a velsaro/Camera folder on external storage, which is
				// created if it is missing.
				File savedir = new File(savePath);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				String largeFileName = FileUtils.getFileName(theLarge);
				String largeFilePath = savePath + largeFileName;
				//--判断文件是否已存在，缩略图是否存在
				if(largeFileName.startsWith("thumb_") && new File(largeFilePath).exists()){
					theThumbnail = largeFilePath;
					imgFile =  new File(theThumbnail);
				}else{				
					String thumbFileName = "thumb_" + largeFileName;
					theThumbnail = savePath + thumbFileName;
					
					if(new File(theThumbnail).exists()){
						imgFile =  new File(theThumbnail);
					}else{
						try {
							// Makes the thumbnail from the original using the arguments 1024 and
							// 80. If this throws, imgFile keeps its previous value.
							ImageUtils.createImageThumbnail(this,theLarge, theThumbnail, 1024, 80);
							imgFile =  new File(theThumbnail);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				//保存到配置文件中
				((AppContext)getApplication()).setProperty(tempTweetImageKey, theThumbnail);
				// The bound keeps currentBtn+1 inside the ten-slot array. Showing the next slot is
				// what marks the current slot as filled.
				if(currentBtn<9){
					imgBtn[currentBtn].setImageBitmap(bmp);
					imgBtn[currentBtn+1].setVisibility(View.VISIBLE);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//上传照片
	public void uploadPhoto(){
		// The dialog's item order sets the request codes: item 0 opens the gallery with code 0,
		// and item 1 opens the camera with code 1. These must match the cases in onActivityResult.
		items = new String[]{getString(R.string.media_library),getString(R.string.camera)};
		new AlertDialog.Builder(this).setItems(items,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0:
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
			            intent.setType("image/*");
			            startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
						break;
					case 1:
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// 判断存储卡是否可以用，可用进行存储
						if (hasSdcard()) {
							// The camera writes to a file at the storage root named by the current
							// time to the second. If storage is not mounted, the camera is not
							// started.
							SimpleDateFormat timeStampFormat = new SimpleDateFormat(
									"yyyyMMddHHmmss");
							String filename = timeStampFormat.format(new Date());
							photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),filename+".jpg"));
							intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
						}else{
							Util.showToastS(Post.this, R.string.no_storage);
							return;
						}
						startActivityForResult(intentFromCapture, 1);
						break;
				}
			}
		}).show();
	}
	
	//删除图片
	public void deleteImage(){
		items = new String[]{getString(R.string.delete)};
		new AlertDialog.Builder(this).setItems(items,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the tweet file at the slot's index, then copies each following shown
				// preview one slot left. For example, with slots 0 to 2 filled and slot 3 as the
				// visible add slot, deleting slot 1 copies 2 into 1 and 3 into 2, then hides 3.
				tweet.deleteFile(currentBtn);
				int i =currentBtn;
				// Stopping at i<9 keeps i+1 within the array.
				for(; i<9 && imgBtn[i+1].isShown(); i++){
					imgBtn[i].setImageDrawable(imgBtn[i+1].getDrawable());
				}
				imgBtn[i].setVisibility(View.GONE);
			}
		}).show();
	}
	
	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Returns true only for the MEDIA_MOUNTED state, so storage mounted read-only counts as
		// unavailable.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override	
	protected void onPause() {
		
		super.onPause();
	}
	
	@Override	
	protected void onResume() {
		
		super.onResume();
	}
		
	
}
