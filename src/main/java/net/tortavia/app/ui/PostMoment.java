/*
 * Screen for composing a post (a Tweet) with text, up to nine images from the gallery or camera,
 * and a target group chosen from the user's friendster list. onCreate wires ten image slots; in
 * share mode it preloads the shared tweet's image thumbnails. It then starts LoadDataAsyncTask,
 * whose result fills the tweet's group, share and author fields. Tapping a slot opens either the
 * picker dialog (uploadPhoto) or the delete dialog (deleteImage), and the picked image comes back
 * through onActivityResult. There the image is decoded, attached to the tweet and shown in the
 * slot named by currentBtn. Posting hands the tweet to AppService and closes the screen.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tortavia.app.AppService;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.Friendster;
import net.velsaro.app.bean.Tweet;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.MediaUtils;
import net.velsaro.app.common.MethodsCompat;
import net.velsaro.app.common.StringUtils;

/**
 * 发布动态页面
 * 
 */
public class PostMoment extends BaseActivity {
	public static final String TAG = "PostMoment";

	private AppContext app;

	private TextView txtShareFriendSter;
	/**
	 * Ten slots, indices 0 to 9. A slot counts as filled when the slot after it is visible, so the
	 * last visible slot is always the empty "add" slot, and at most nine images can be shown.
	 */
	private ImageButton imgBtn[];
	private EditText editText;

	/**
	 * Key under which the path of the most recent upload thumbnail is stored in the application's
	 * properties.
	 */
	private String tempTweetImageKey = "temp_tweet_image";

	/**
	 * Target file for the camera capture, set in uploadPhoto and read back in onActivityResult for
	 * request code 1.
	 */
	private Uri photoUri;
	private File imgFile;
	private String[] items;
	private BitmapManager bmpManager;
	private String theLarge, theThumbnail;
	/**
	 * Index of the slot the user last tapped. Dialogs and activity results read it after they
	 * return, so each image case in onClick sets it before opening either dialog.
	 */
	private int currentBtn = 0;

	private Intent intent;

	private List<Friendster> friendsters;
	private boolean isShare;
	private Tweet tweet;
	private String content;

	private static final String IMAGE_FILE_NAME = "faceImagelogo.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_moment);
		// The camera app can cause this activity to be recreated, so the capture target written by
		// onSaveInstanceState is restored here; otherwise request code 1 would read a null
		// photoUri.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		txtShareFriendSter = (TextView) findViewById(R.id.post_txt_share_friendster);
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

		editText = (EditText) findViewById(R.id.post_edit_content);

		bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.ico_share_up));

		app = (AppContext) getApplication();

		intent = getIntent();
		isShare = intent.getBooleanExtra("isShare", false);
		if (isShare) {
			tweet = (Tweet) intent.getSerializableExtra("tweet");

			// Capped at 9 so that imgBtn[i + 1] stays inside the ten-slot array. An entry with an
			// empty smallpic leaves its slot unloaded, and the following slot is not revealed for
			// it.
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
		// The login uid arrives in doInBackground as params[0].
		new LoadDataAsyncTask().execute(app.getLoginUid());
	}

	/**
	 * Loads the user's friendster list off the UI thread into the friendsters field, then sets the
	 * tweet's fields on the UI thread. Until it finishes, friendsters is null, which
	 * choiceShareFriendSter checks.
	 */
	private class LoadDataAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result comes only from an AppException in doInBackground; the screen then
			// closes.
			if (result) {
				if (friendsters.size() > 0) {

					if (isShare) {
						txtShareFriendSter.setText(friendsters.get(0).getName());
						tweet.setFsid(friendsters.get(0).getId());
						// In share mode the Tweet came through the intent, so its own id becomes
						// the id of the shared article.
						tweet.setShareArtID(tweet.getId());
						tweet.setIsShare(1);
						editText.setText(tweet.getBody());
					} else {
						String fsName = intent.getStringExtra("fsname");
						// A missing or blank fsname extra falls back to the first friendster's
						// name, and a missing fsid extra likewise defaults to the first
						// friendster's id.
						if (null == fsName || fsName.equals("") || fsName.length() < 1) {
							fsName = friendsters.get(0).getName();
						}
						txtShareFriendSter.setText(fsName);

						tweet.setFsid(intent.getIntExtra("fsid", friendsters.get(0).getId()));
						tweet.setShareArtID(0);
						tweet.setIsShare(0);
					}
					tweet.setAuthorId(app.getLoginUid());

					tweet.setIsPlaza(1); // 是否为广场
				} else {
					// An empty list means the user belongs to no group, so the screen sends them
					// to SearchCircle and closes.
					Util.toastL(PostMoment.this, "加入圈子才能分享哦！找些圈子加入吧！");
					startActivity(new Intent(PostMoment.this, SearchCircle.class));
					finish();
				}
			} else {
				Util.toastL(PostMoment.this, "发现异常");
				finish();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				friendsters = ApiClient.getFriendsters(app, params[0]);
			} catch (AppException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}

	/**
	 * Each image case follows the same rule. If the next slot is hidden, the tapped slot is the
	 * empty add slot and the picker opens. In share mode, a slot holding one of the shared tweet's
	 * own images does nothing. Anything else opens the delete dialog. Example: sharing a tweet
	 * with 3 images, tapping index 1 does nothing, while tapping index 3 after adding a picture
	 * offers deletion. The tenth slot has no case.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title: {
			finish();
			break;
		}
		case R.id.post_item_image_one: {
			currentBtn = 0;
			if (!imgBtn[1].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_two: {
			currentBtn = 1;
			if (!imgBtn[2].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_three: {
			currentBtn = 2;
			if (!imgBtn[3].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_four: {
			currentBtn = 3;
			if (!imgBtn[4].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_five: {
			currentBtn = 4;
			if (!imgBtn[5].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_six: {
			currentBtn = 5;
			if (!imgBtn[6].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_seven: {
			currentBtn = 6;
			if (!imgBtn[7].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_eight: {
			currentBtn = 7;
			if (!imgBtn[8].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.post_item_image_nine: {
			currentBtn = 8;
			if (!imgBtn[9].isShown()) {
				uploadPhoto();
			} else if (isShare && currentBtn < tweet.getImages().size()) {

			} else {
				deleteImage();
			}
			break;
		}
		case R.id.miao_post: {
			// Empty text keeps the screen open; otherwise the body is set and the tweet is
			// serialized into an intent for AppService, which does the upload after this activity
			// finishes.
			content = editText.getText().toString();
			if (null == content || content.length() <= 0) {
				Util.toastS(this, "写点什么吧...");
			} else {
				tweet.setBody(content);
				Util.toastL(this, "正在发布");
				Intent intent = new Intent(this, AppService.class);
				intent.putExtra("tweet", tweet);
				startService(intent);
				finish();
			}
			break;
		}
		case R.id.post_share_friendster: {
			choiceShareFriendSter();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;
		// Canceled or failed results are ignored. Request code 0 is the gallery chooser and 1 is
		// the camera, matching uploadPhoto.
		if (resultCode == Activity.RESULT_OK) {
			boolean loaded = false;
			switch (requestCode) {
			case 0: {
				if (null != data) {
					Uri thisUri = data.getData();
					// 从部分第三方获得的Uri的Scheme为非标准做法
					String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(thisUri);

					// 尝试找到真实的图片路径
					if (StringUtils.isEmpty(thePath)) {
						theLarge = ImageUtils.getAbsoluteImagePath(this, thisUri);
					} else {
						theLarge = thePath;
					}

					if (theLarge == null) {
						theLarge = ImageUtils.getPath(this, thisUri);
					}

					if (theLarge == null) {
						Util.toastS(this, "获取数据失败!");
						return;
					} else {
						String fileFormat = FileUtils.getFileFormat(theLarge);
						if (!"photo".equals(MediaUtils.getContentType(fileFormat))) {
							Util.toastS(this, R.string.choose_image);
							return;
						} else {
							// On newer platform levels the MediaStore micro thumbnail is tried
							// first by file name, with a direct 100x100 decode as the fallback.
							if (AppContext.isMethodsCompat(android.os.Build.VERSION_CODES.ECLAIR_MR1)) {
								String imgName = FileUtils.getFileName(theLarge);
								bitmap = ImageUtils.loadImgThumbnail(this, imgName, MediaStore.Images.Thumbnails.MICRO_KIND);
							}
							if (bitmap == null && !StringUtils.isEmpty(theLarge)) {
								bitmap = ImageUtils.loadImgThumbnail(theLarge, 100, 100);
							}
							// The tweet carries the original full-size file; the thumbnail built
							// below is only shown and recorded in the properties.
							if (bitmap != null) {
								tweet.addFile(new File(theLarge));
							}

							loaded = true;
						}

					}

				}
				break;
			}
			case 1: {
				// photoUri points at the file the camera was told to write in uploadPhoto.
				theLarge = photoUri.getPath();
				File file = new File(theLarge);
				if (!loaded && !StringUtils.isEmpty(theLarge)) {
					BitmapFactory.Options newOpts = new BitmapFactory.Options();
					newOpts.inJustDecodeBounds = true;

					// With inJustDecodeBounds only the dimensions are read into outWidth and
					// outHeight, so no pixel memory is allocated for the full photo.
					BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
					newOpts.inJustDecodeBounds = false;
					int w = newOpts.outWidth;
					int h = newOpts.outHeight;
					// 缩略图的目标高和宽
					float hh = 100f;
					float ww = 100f;
					// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
					int be = 1;// be=1表示不缩放
					// Example: 3000x2000 gives be = 3000 / 100 = 30. When width equals height
					// the height branch sets the scale.
					if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
						be = (int) (newOpts.outWidth / ww);
					} else if (w <= h && h > hh) {// 如果高度高的话根据高度固定大小缩放
						be = (int) (newOpts.outHeight / hh);
					}
					if (be <= 0)
						be = 1;
					// BitmapFactory rounds inSampleSize down to a power of two, so the 30 from the
					// example above decodes at 1/16, giving about 187x125.
					newOpts.inSampleSize = be;// 设置缩放比例
					// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
					newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					newOpts.inPurgeable = true;// 同时设置才会有效
					newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收

					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);

				}

				if (bitmap != null) {
					tweet.addFile(file);
				}

				break;
			}
			default: {
				break;
			}
			}

			// 将新拍摄的图片保存到指定目录
			if (null != bitmap) {
				String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/velsaro/Camera/";
				File savedir = new File(savePath);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}

				String largeFileName = FileUtils.getFileName(theLarge);
				String largeFilePath = savePath + largeFileName;
				// 判断是否已下载至本地
				if (largeFileName.startsWith("thumb_") && new File(largeFilePath).exists()) {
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
							// 压缩上传的图片
							ImageUtils.createImageThumbnail(this, theLarge, theThumbnail, 1024, 80);

							imgFile = new File(theThumbnail);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				((AppContext) getApplication()).setProperty(tempTweetImageKey, theThumbnail);
				// The bound keeps currentBtn + 1 inside the array; the picked slot shows the
				// bitmap and the next slot becomes the new add slot.
				if (currentBtn < 9) {
					imgBtn[currentBtn].setImageBitmap(bitmap);
					imgBtn[currentBtn + 1].setVisibility(View.VISIBLE);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取本地图片准备上传
	 * 
	 * @param uri
	 */
	private void getImage(Uri uri) {
		// Same resolve, thumbnail and display steps as request code 0 in onActivityResult, but
		// with local theLarge and theThumbnail. The fields and imgFile stay unchanged, and no file
		// is added to the tweet.
		Bitmap bitmap = null;
		// 从部分第三方获得的Uri的Scheme为非标准做法
		String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);

		// 尝试找到真实的图片路径
		String theLarge;
		if (StringUtils.isEmpty(thePath)) {
			theLarge = ImageUtils.getAbsoluteImagePath(this, uri);
		} else {
			theLarge = thePath;
		}

		String fileFormat = FileUtils.getFileFormat(theLarge);
		if (!"photo".equals(MediaUtils.getContentType(fileFormat))) {
			Util.toastS(this, R.string.choose_image);
		} else {
			if (AppContext.isMethodsCompat(android.os.Build.VERSION_CODES.ECLAIR_MR1)) {
				String imgName = FileUtils.getFileName(theLarge);
				bitmap = ImageUtils.loadImgThumbnail(this, imgName, MediaStore.Images.Thumbnails.MICRO_KIND);
			}
			if (bitmap == null && !StringUtils.isEmpty(theLarge)) {
				bitmap = ImageUtils.loadImgThumbnail(theLarge, 100, 100);
			}
		}

		// 将新拍摄的图片保存到指定目录
		if (null != bitmap) {
			String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/velsaro/Camera/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}

			String largeFileName = FileUtils.getFileName(theLarge);
			String largeFilePath = savePath + largeFileName;
			String theThumbnail;
			// 判断是否已下载至本地
			if (largeFileName.startsWith("thumb_") && new File(largeFilePath).exists()) {
				theThumbnail = largeFilePath;

				new File(theThumbnail);

			} else {
				// 生成上传的缩略图
				String thumbFileName = "thumb_" + largeFileName;
				theThumbnail = savePath + thumbFileName;
				if (new File(theThumbnail).exists()) {
					new File(theThumbnail);
				} else {
					try {
						// 压缩上传的图片
						ImageUtils.createImageThumbnail(this, theLarge, theThumbnail, 1024, 80);

						new File(theThumbnail);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			((AppContext) getApplication()).setProperty(tempTweetImageKey, theThumbnail);
			if (currentBtn < 9) {
				imgBtn[currentBtn].setImageBitmap(bitmap);
				imgBtn[currentBtn + 1].setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 从相册获取图片
	 * 
	 * @param uri
	 */
	private void getImageFile(Uri uri) {
		// Queries the media store row behind the URI for its _ID, then loads the micro thumbnail
		// for that id at full sample size through MethodsCompat.
		ContentResolver cr = this.getContentResolver();

		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		String[] proj = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME };
		@SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(uri, proj, null, null, null);

		// 获得用户选择的图片的索引值
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			options.inSampleSize = 1;
			bitmap = MethodsCompat.getThumbnail(cr, cursor.getInt(0), MediaStore.Images.Thumbnails.MICRO_KIND, options);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (currentBtn < 9) {
			imgBtn[currentBtn].setImageBitmap(bitmap);
			imgBtn[currentBtn + 1].setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Dialog item 0 opens a chooser for any openable image (request code 0). Item 1 starts the
	 * camera with EXTRA_OUTPUT set (request code 1). The slot that receives the result is whatever
	 * currentBtn holds when the result arrives.
	 */
	public void uploadPhoto() {
		items = new String[2];
		items[0] = getString(R.string.media_library);
		items[1] = getString(R.string.camera);
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
					break;
				}
				case 1: {
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 判断存储卡是否可用，存储照片文件
					if (hasSdcard()) {
						// The name has one-second resolution, so two captures within the same
						// second would target the same file.
						SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						String filename = timeStampFormat.format(new Date());
						// Stored in a field so onActivityResult can find the photo, and saved in
						// onSaveInstanceState across recreation.
						photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), filename + ".jpg"));
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(intentFromCapture, 1);
					} else {
						Util.toastS(PostMoment.this, R.string.no_storage);
					}
					break;
				}
				default:
					break;
				}
			}
		}).show();
	}

	public boolean hasSdcard() {
		// Only a fully mounted, writable card counts; read-only media returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public void choiceShareFriendSter() {
		// Returns silently while the background load is still running or after it failed.
		if (friendsters == null) {
			return;
		}
		if (friendsters.size() > 0) {
			// The dialog position equals the list index, so "which" selects both the name and the
			// group id. The listener reads the shared items array when clicked, which uploadPhoto
			// and deleteImage also overwrite.
			items = new String[friendsters.size()];
			for (int i = 0; i < friendsters.size(); i++) {
				items[i] = new String(friendsters.get(i).getName());
			}
			new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					txtShareFriendSter.setText(items[which]);
					tweet.setFsid(friendsters.get(which).getId());
				}
			}).show();

		} else {
			Util.toastL(PostMoment.this, "你还没有加入任何圈子哦");

		}
	}

	public void deleteImage() {
		items = new String[1];
		items[0] = getString(R.string.delete);
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In share mode the shared tweet's own images occupy the first slots, so the index
				// of an added file is the slot minus their count. Example: 2 shared images and
				// slot 3 deleted gives file index 1.
				tweet.deleteFile(isShare ? currentBtn - tweet.getImages().size() : currentBtn);
				int i = currentBtn;
				// Shifts each following visible slot's drawable one place left, then hides the
				// last slot reached. Example: slots 0 to 4 visible and slot 1 deleted copies 2 to
				// 1, 3 to 2 and 4 to 3, stops because slot 5 is hidden, and hides slot 4. The i <
				// 9 bound keeps i + 1 inside the array.
				while (i < 9 && imgBtn[i + 1].isShown()) {

					imgBtn[i].setImageDrawable(imgBtn[i + 1].getDrawable());
					i++;

				}
				imgBtn[i].setVisibility(View.GONE);
			}
		}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly and reports the key as handled, so the superclass never
		// sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so a pending camera capture survives recreation.
		outState.putParcelable("photoUri", photoUri);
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
