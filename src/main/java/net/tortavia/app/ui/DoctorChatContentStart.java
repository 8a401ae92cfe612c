/*
 * Collects an age, a sex from a radio group, free text and up to nine images, then sends them all
 * in one request from a background thread. Images come back through onActivityResult from a
 * gallery pick (request 0) or a camera capture (request 1). Each one adds a Uri to imageUris and a
 * file to tweet, fills the current imgBtn slot and reveals the next slot, which then acts as the
 * add button. On post, SendMsg turns each Uri into a compressed file in the files map and sends on
 * a worker thread, which reports to mHandler by message code. A per-user yimai value read from
 * shared preferences decides whether posting opens the popup window instead of sending.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.Friendster;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.MediaUtils;
import net.velsaro.app.common.MethodsCompat;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.common.UIHelper;

/**
 * 咨询内容发送界面
 */
public class DoctorChatContentStart extends BaseActivity {

	public final static String TAG = "DoctorChatContentStart";
	private AppContext app;
	private User user;
	private List<Friendster> friendsters;
	private String content;
	private boolean isShare;
	private Tweet tweet;
	/**
	 * Uris of images the user added, in slot order. SendMsg resolves each one to a file, and
	 * deleteImage removes entries by slot index minus the number of shared images.
	 */
	private List<Uri> imageUris;
	/**
	 * Set to the upload thumbnail file for the latest image in onActivityResult.
	 */
	private File imgFile;

	private TextView tt_datestr;
	private TextView tv_title;
	private TextView tv_post;
	private EditText edit_item;
	private RadioGroup group;
	private RadioButton rb_man;
	private EditText edit_content;
	private BitmapManager bmpManager;

	/**
	 * Property key under which the latest thumbnail path is stored in AppContext.
	 */
	private String tempTweetImageKey = "temp_tweet_image";
	private Intent intent;
	String datestr;
	// 原图路径
	private String theLarge;
	// 缩略图路径
	private String theThumbnail;
	// 拍照文件Uri
	private Uri photoUri;

	// 图片按钮集合
	private ImageButton[] imgBtn;
	// 当前点击的图片按钮
	private int currentBtn = 0;
	/**
	 * Dialog labels, rebuilt by uploadPhoto and deleteImage before each dialog.
	 */
	private String[] items;

	/**
	 * Created in initData on the thread that runs onCreate. Worker threads post codes 200, 100, -1
	 * and -2 to it.
	 */
	private Handler mHandler = null;
	/**
	 * Keys are built from the current size, so a send that starts empty with three Uris yields
	 * img0, img1 and img2. Both outcomes of a send clear the map, so a retry rebuilds it from
	 * imageUris.
	 */
	Map<String, File> files = new HashMap<String, File>();
	int age = 0;
	/**
	 * Default only; SendMsg overwrites it with the label of the checked radio button.
	 */
	String sex = "男";
	/**
	 * Below 1, posting opens the popup window instead of sending, and initData opens it once after
	 * a delay.
	 */
	int yimai = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The camera result in onActivityResult case 1 reads photoUri.getPath(), so the Uri is
			// restored if the activity was recreated while the camera ran.
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		setContentView(R.layout.doctorchat_content_start);
		// initview must run before init because init loads shared images into imgBtn. initData
		// must come after init because it reads yimai.
		initview();
		init();
		initData();
	}

	public void initview() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(UIHelper.finish(this));
		tv_post = (TextView) findViewById(R.id.tv_post);
		tt_datestr = (TextView) findViewById(R.id.tt_datestr);
		tt_datestr.setText(getIntent().getStringExtra("datestr"));
		edit_item = (EditText) findViewById(R.id.edit_item);
		group = (RadioGroup) findViewById(R.id.gender);
		rb_man = (RadioButton) findViewById(R.id.rb_man);
		// Clearing and then checking rb_man makes the group start with a selection, which SendMsg
		// needs because it looks up the checked button's id.
		group.clearCheck();
		rb_man.setChecked(true);
		// Ten buttons hold at most nine images; the tenth exists only to be revealed as the add
		// slot after the ninth image.
		imgBtn = new ImageButton[10];
		imgBtn[0] = (ImageButton) findViewById(R.id.post_item_image_one);
		imgBtn[1] = (ImageButton) findViewById(R.id.post_item_image_two);
		imgBtn[2] = (ImageButton) findViewById(R.id.post_item_image_three);
		imgBtn[3] = (ImageButton) findViewById(R.id.post_item_image_four);
		imgBtn[4] = (ImageButton) findViewById(R.id.post_item_image_five);
		imgBtn[5] = (ImageButton) findViewById(R.id.post_item_image_six);
		imgBtn[6] = (ImageButton) findViewById(R.id.post_item_image_seven);
		imgBtn[7] = (ImageButton) findViewById(R.id.post_item_image_eight);
		imgBtn[8] = (ImageButton) findViewById(R.id.post_item_image_nine);
		imgBtn[9] = (ImageButton) findViewById(R.id.post_item_image_ten);

		edit_content = (EditText) findViewById(R.id.edit_content);

	}

	public void init() {
		imageUris = new ArrayList<Uri>();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.ico_share_up));
		app = (AppContext) getApplication();
		user = app.getLoginInfo();
		intent = getIntent();
		// In share mode the shared tweet's images take the first slots, and onClick refuses to
		// delete them.
		isShare = intent.getBooleanExtra("isShare", false);
		datestr = intent.getStringExtra("datestr");
		if (isShare) {
			tweet = (Tweet) intent.getSerializableExtra("tweet");
			// The cap of nine keeps imgBtn[i + 1] inside the ten-button array. A Doc whose
			// smallpic is empty is skipped without loading or revealing anything.
			for (int i = 0; i < tweet.getImages().size() && i < 9; i++) {
				Doc doc = tweet.getImages().get(i);
				if (!doc.get("smallpic").equals("")) {
					bmpManager.loadBitmap(doc.get("smallpic"), imgBtn[i]);
					imgBtn[i + 1].setVisibility(View.VISIBLE);
				}
			}
		} else {
			tweet = new Tweet();
		}
		// Reads the preference key chunyu_<uid>_yimai_0, so a logged-in user must be present here.
		yimai = readMode("yimai", 0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_post:
			// With yimai below 1 the popup opens instead of sending. Otherwise the post button
			// stays disabled until the handler re-enables it on a -1 or -2 result.
			if (yimai < 1) {
				uploadImage();
			} else {
				SendMsg(edit_content.getText().toString());
				tv_post.setEnabled(false);
			}
			break;
		case R.id.post_item_image_one:
			currentBtn = 0;
			// If the next slot is hidden, this slot is the empty add slot, so tapping it offers a
			// photo source. Otherwise it holds an image, and delete is offered unless it is a
			// shared image. For example, with two shared images, tapping slot 1 does nothing while
			// slot 2 can be deleted.
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_two:
			currentBtn = 1;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_three:
			currentBtn = 2;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_four:
			currentBtn = 3;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_five:
			currentBtn = 4;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_six:
			currentBtn = 5;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_seven:
			currentBtn = 6;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_eight:
			currentBtn = 7;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		case R.id.post_item_image_nine:
			currentBtn = 8;
			if (!imgBtn[currentBtn + 1].isShown()) {
				uploadPhoto();
			} else if (!(isShare && currentBtn < tweet.getImages().size())) {
				deleteImage();
			}
			break;
		}
	}

	/**
	 * Built anew by each uploadImage call; any click routed through itemsOnClick only dismisses
	 * it.
	 */
	DoctorChatContentPopupWindow menuWindow;
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		private String strPath;
		private Bitmap bitmap;

		public void onClick(View v) {
			menuWindow.dismiss();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks skip all handling and go straight to the super call.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;
			// 判断requestCode参数可以知道图片来自于哪个上传
			switch (requestCode) {
			case 0:
				// 获取返回的图片Uri，并查询解析、定位到具体路径
				if (data != null) {
					Uri uri = data.getData();
					// The path is resolved in three steps: the non-standard-Uri parser, then the
					// media query, then ImageUtils.getPath. If all three give null, a toast is
					// shown and nothing is added.
					String thePath = ImageUtils
							.getAbsolutePathFromNoStandardUri(uri);

					// 如果是标准Uri
					if (StringUtils.isEmpty(thePath)) {
						theLarge = ImageUtils.getAbsoluteImagePath(this, uri);
					} else {
						theLarge = thePath;
					}
					if (theLarge == null) {
						theLarge = ImageUtils.getPath(this, uri);
					}
					if (theLarge == null) {
						Util.toastS(this, "获取数据失败!");
						return;
					}
					String end = FileUtils.getFileFormat(theLarge);
					// Only extensions that MediaUtils classifies as "photo" are accepted.
					if (!"photo".equals(MediaUtils.getContentType(end))) {
						Util.toastS(this, R.string.choose_image);
						return;
					}
					// The image is recorded for sending before any preview is made, so it is
					// counted even if no bitmap results and no slot is filled.
					tweet.addFile(new File(theLarge));
					imageUris.add(uri);
					// On API level 7 and above, a system thumbnail looked up by file name is tried
					// first; otherwise, or if that fails, the file is decoded at 100x100.
					if (AppContext.isMethodsCompat(7)) {
						final String imgName = FileUtils.getFileName(theLarge);
						bitmap = ImageUtils.loadImgThumbnail(this, imgName, 3);
					}

					// 根据路径获取缩略图
					if (bitmap == null && !StringUtils.isEmpty(theLarge)) {
						bitmap = ImageUtils.loadImgThumbnail(theLarge, 100, 100);
					}
				}
				break;
			// 拍摄图片
			case 1:
				// Uses the file Uri that uploadPhoto passed to the camera as EXTRA_OUTPUT.
				theLarge = photoUri.getPath();
				File file = new File(theLarge);
				tweet.addFile(file);
				imageUris.add(photoUri);
				// bitmap is still null at this point, so the check reduces to a non-empty path.
				if (bitmap == null && !StringUtils.isEmpty(theLarge)) {
					BitmapFactory.Options newOpts = new BitmapFactory.Options();
					// 开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
					newOpts.inJustDecodeBounds = true;

					// With inJustDecodeBounds set, this call only fills outWidth and outHeight;
					// the pixels are decoded by the second call.
					BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);

					newOpts.inJustDecodeBounds = false;
					int w = newOpts.outWidth;
					int h = newOpts.outHeight;
					float hh = 100f;// 这里设置高度为100f
					float ww = 100f;// 这里设置宽度为100f
					// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
					int be = 1;// be=1表示不缩放
					// Picks the sample size from the longer side. For 4000x3000, be = 40, and the
					// decoder rounds a non-power of two down to 32, giving about 125x93. A square
					// image is scaled by its width.
					if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
						be = (int) (newOpts.outWidth / ww);
					} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
						be = (int) (newOpts.outHeight / hh);
					}
					if (be <= 0)
						be = 1;
					newOpts.inSampleSize = be;// 设置缩放比例
					// 设置颜色格式
					newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					newOpts.inPurgeable = true;
					newOpts.inInputShareable = true;
					// 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为false
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
							newOpts);
					
				}
				break;
			}

			// Only when a preview bitmap exists is the upload thumbnail prepared and the slot
			// filled.
			if (bitmap != null) {
				// 存放照片的文件夹
				String savePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/velsaro/Camera/";
				File savedir = new File(savePath);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}

				// A file that is already a thumb_ file in the save folder is reused as is.
				// Otherwise, IMG_1.jpg maps to <external>/velsaro/Camera/thumb_IMG_1.jpg, which is
				// created once at size 1024 and quality 80 and reused afterwards.
				String largeFileName = FileUtils.getFileName(theLarge);
				String largeFilePath = savePath + largeFileName;
				// 判断是否已存在缩略图
				if (largeFileName.startsWith("thumb_")
						&& new File(largeFilePath).exists()) {
					theThumbnail = largeFilePath;
					imgFile = new File(theThumbnail);
				} else {
					// 生成上传的缩略图
					String thumbFileName = "thumb_" + largeFileName;
					theThumbnail = savePath + thumbFileName;
					if (new File(theThumbnail).exists()) {
						imgFile = new File(theThumbnail);
					} else {
						try {
							ImageUtils.createImageThumbnail(this, theLarge,
									theThumbnail, 1024, 80);
							imgFile = new File(theThumbnail);
						} catch (IOException e) {
							// If creation fails, imgFile keeps its earlier value, but theThumbnail
							// is still stored below.
							e.printStackTrace();
						}
					}
				}

				((AppContext) getApplication()).setProperty(tempTweetImageKey,
						theThumbnail);
				// The bound keeps currentBtn + 1 inside the ten buttons.
				if (currentBtn < 9) {
					imgBtn[currentBtn].setImageBitmap(bitmap);
					imgBtn[currentBtn + 1].setVisibility(View.VISIBLE);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Queries the Uri for its id and display name and loads the MICRO_KIND thumbnail for that id.
	 * If the query finds no row, the slot gets a null bitmap but the Uri is still recorded and the
	 * next slot revealed.
	 */
	private void getImageFile(Uri uri) {
		ContentResolver cr = this.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = null;
		String[] proj = { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DISPLAY_NAME };

		// 获得游标
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		// 游标从最初开始
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			options.inSampleSize = 1;
			// 通过id得到bitmap
			bitmap = MethodsCompat.getThumbnail(cr, cursor.getInt(0),
					MediaStore.Images.Thumbnails.MICRO_KIND, options);
		}
		if (currentBtn < 9) {
			imageUris.add(uri);
			imgBtn[currentBtn].setImageBitmap(bitmap);
			imgBtn[currentBtn + 1].setVisibility(View.VISIBLE);
		}
	}

	public void uploadPhoto() {
		items = new String[] { getString(R.string.media_library),
				getString(R.string.camera) };

		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Gallery pick returns with request code 0.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							startActivityForResult(Intent.createChooser(intent,
									"选择图片"), 0);
							break;
						case 1:
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The capture target is a file named yyyyMMddHHmmss.jpg in the
							// external storage root; without mounted storage only a toast is
							// shown.
							if (hasSdcard()) {
								SimpleDateFormat timeStampFormat = new SimpleDateFormat(
										"yyyyMMddHHmmss");
								String filename = timeStampFormat
										.format(new Date());
								filename += ".jpg";
								photoUri = Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										filename));
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT, photoUri);
								startActivityForResult(intentFromCapture, 1);
							} else {
								Util.toastS(DoctorChatContentStart.this,
										R.string.no_storage);
							}
							break;
						}
					}
				}).show();
	}

	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Read-only mounted storage reports a different state, so it counts as absent.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private void initData() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Code 200 opens the popup. Code 100 returns arg1 to the caller as "id" and
				// finishes. Code -1 toasts the AppException, and -2 toasts the server message;
				// both re-enable posting.
				if (msg.what == 200) {
					uploadImage();
				}
				if (msg.what == 100) {
					Intent intent = new Intent();
					/*
					 * 发送intent.putExtra要与接收时setResult(RESULT_OK, intent);中的intent一至
					 */
					intent.putExtra("id", msg.arg1);
					setResult(RESULT_OK, intent);
					finish();
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(DoctorChatContentStart.this);
					tv_post.setEnabled(true);
				} else if (msg.what == -2) {
					Toast.makeText(DoctorChatContentStart.this,
							(String) msg.obj, Toast.LENGTH_SHORT).show();
					tv_post.setEnabled(true);
				}
			}

		};
		if (yimai < 1) {
			// 延迟后弹出菜单窗口
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = -3;
					try {
						Thread.sleep(300);
						msg.what = 200;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * 发送开始
	 * 
	 * @param sendmessage
	 */
	public void SendMsg(final String sendmessage) {

		String[] proj = { MediaStore.Images.Media.DATA };
		File file = null;
		// Each Uri is resolved through its MediaStore DATA column. A null cursor
		// (NullPointerException) or a missing column (IllegalArgumentException) falls back to
		// uri.getPath(), which is how the file Uris from the camera resolve.
		for (Uri uri : imageUris) {
			file = null;
			try {
				Cursor actualimagecursor = this.managedQuery(uri, proj, null,
						null, null);
				int actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				actualimagecursor.moveToFirst();
				String img_path = actualimagecursor
						.getString(actual_image_column_index);
				file = new File(img_path);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (file == null) {
				System.out.println("uri.getPath()>>>>" + uri.getPath());
				file = new File(uri.getPath());
			}
			file = ImageUtils.compressFile(file, 100 * 1000);
			files.put("img" + files.size(), file);

		}
		RadioButton radioButton = (RadioButton) findViewById(group
				.getCheckedRadioButtonId());

		// Sends the checked button's label text, not an id.
		sex = radioButton.getText().toString();
		// Unparseable age text is given 0 as the fallback argument.
		age = AjaxXml.getInt(edit_item.getText().toString().trim(), 0);
		// The network call runs off the UI thread, and its outcome reaches the UI only through
		// mHandler.
		new Thread() {
			public void run() {
				Message msg = new Message();

				try {
					HashMap<String, Object> cansu = new HashMap<String, Object>() {
						{
							put("action", "createProblem");
							put("age", age);
							put("sex", sex);
							put("text", sendmessage);
							put("userid", user.getUid());

							// Equals the number of entries built above, img0 through img(n-1).
							put("filenum", files.size());
						}
					};

					Result result = ApiClient.chunyu_sendmsg(app, cansu,
							files, "problem_id");
					files.clear();
					// 返回处理
					msg.what = result.OK() ? 100 : -2;
					msg.arg1 = AjaxXml.getInt(result.getExMessage(), 0);
					msg.obj = result.getMessage();
				} catch (AppException e) {
					files.clear();
					msg.what = -1;
					msg.obj = e;
					e.printStackTrace();
				}
				mHandler.sendMessage(msg);

			}
		}.start();
	}

	public void uploadImage() {
		menuWindow = new DoctorChatContentPopupWindow(this, itemsOnClick);
		View view = findViewById(R.id.tv_title);
		WindowManager wm = getWindowManager();
		int wmwidth = wm.getDefaultDisplay().getWidth();
		int wmheight = wm.getDefaultDisplay().getHeight();
		// Passing -xoff centres the popup horizontally: for a 1080-wide screen and a 600-wide
		// popup, xoff = 300 - 540 = -240, so x = 240. The y value -yoff / 2 is half the centring
		// offset, for example 280 instead of 560 for a 1920-high screen and an 800-high popup.
		int xoff = menuWindow.getWidth() / 2 - wmwidth / 2;
		int yoff = menuWindow.getHeight() / 2 - wmheight / 2;

		menuWindow.update();
		menuWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, -xoff,
				-yoff / 2);

	}

	public void deleteImage() {
		items = new String[] { getString(R.string.delete) };

		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 删除Tweet中的files对应的文件
						tweet.deleteFile(currentBtn);
						int uriIndex = currentBtn
								- (isShare ? tweet.getImages().size() : 0);
						if (uriIndex >= 0 && uriIndex < imageUris.size()) {
							imageUris.remove(uriIndex);
						}
						// 删除imgBtns对应的图片并重整imgBtns
						int i = currentBtn;
						// Drawables shift left until the first hidden slot, and then the last
						// shown slot is hidden. With images in 0 to 2 and the add slot at 3,
						// deleting 1 copies 2 into 1 and 3 into 2, then hides 3.
						for (; i < 9; i++) {
							if (imgBtn[i + 1].isShown()) {
								imgBtn[i].setImageDrawable(imgBtn[i + 1]
										.getDrawable());
							} else {
								break;
							}
						}
						imgBtn[i].setVisibility(View.GONE);
					}
				}).show();
	}

	/**
	 * With uid 42, key yimai and id 0, the key is chunyu_42_yimai_0. The value is stored as a
	 * string with a default of "0", so a non-numeric stored value makes parseInt throw.
	 */
	public int readMode(String key, int problem_id) {
		SharedPreferences sharedata = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		int p = Integer.parseInt(sharedata.getString("chunyu_" + user.getUid()
				+ "_" + key + "_" + problem_id, "0"));
		return p;
	}

	/**
	 * Writes under the same key format readMode reads, as a string, and commits synchronously.
	 */
	public void saveMode(String key, int problem_id, int state) {
		SharedPreferences.Editor sharedata = getSharedPreferences("data",
				Context.MODE_PRIVATE).edit();
		sharedata.putString("chunyu_" + user.getUid() + "_" + key + "_"
				+ problem_id, state + "");
		sharedata.commit();
	}
}
