/*
 * Lets the user write a topic and attach images from the gallery or camera, then posts the text
 * and files from a background thread. Image picks go addImg → onActivityResult, which downsamples
 * and re-encodes the picture to a file, appends it to mFileData and updates the tapped slot
 * through changeAddImgViewStatus. publish checks the input, starts the frame animation in
 * mLoadingRunnable and calls loadData, whose thread hands the server's JSONObject to mHandler on
 * the main thread. mFileData and the nine mIbImgs slots are kept in step by position; the slot at
 * index mFileData.size() acts as the next add button, and long-pressing a filled slot removes its
 * file and shifts later images left.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppConfig;
import net.tortavia.app.AppContext;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.MediaUtils;
import net.velsaro.app.common.StringUtils;
import net.tellatra.util.Util;

import org.json.JSONObject;

/**
 * 发表话题的界面
 */
public class AddTopicActivity extends BaseActivity implements View.OnLongClickListener
{
	
	/*界面相关*/
	/**
	 * 多线程加载任务标示--发表话题
	 */
	private static final int PUBLISH = 1;
	
	/**
	 * 当前添加图片的imageButton
	 */
	private ImageButton mClickImgView;
	
	/**
	 * 顶部的标题
	 */
	private TextView mTvHeadTitle;

	/**
	 * 全局Context
	 */
	private AppContext mAppContext;
	
	/**
	 * 加载进度
	 */
	private ImageView mIvLoading;
	
	/**
	 * 重新加载按钮
	 */
	private Button mBtnRefresh;
	
	/**
	 * 发表按钮
	 */
	private Button mBtnPublish;
	
	/**
	 * 频道id
	 */
	private String mChannelId = "";
	
	/**
	 * 机构id
	 */
	private String mOrganizationId = "";
	
	/**
	 * 话题内容
	 */
	private String mContent = "";
	
	/**
	 * 话题内容输入框
	 */
	private EditText mEtContent;
	
	/**
	 * 添加图片的ImageButton
	 */
	private ImageButton[] mIbImgs = new ImageButton[9];
	
	
	/**
	 * 添加图片的布局容器
	 */
	private LinearLayout mLlImgContent1;
	private LinearLayout mLlImgContent2;
	private LinearLayout mLlImgContent3;
	
	/**
	 * 上传的图片数据
	 */
	private ArrayList<File> mFileData;
	
	/**
	 * 拍摄的照片地址
	 */
	private Uri mImgFileUri;
	
	/**
	 * 选择的或拍摄的图片路径
	 */
	private String mImgFilePath;
	
	/**
	 * Frames for the loading animation; mLoadingRunnable steps through indexes 0 to 12, so the
	 * length of 13 must match the wrap check in run().
	 */
	private int[] mImgResIds = 
		{
			R.drawable.loading1,
			R.drawable.loading2, 
			R.drawable.loading3, 
			R.drawable.loading4,
			R.drawable.loading5, 
			R.drawable.loading6, 
			R.drawable.loading7, 
			R.drawable.loading8,
			R.drawable.loading9, 
			R.drawable.loading10, 
			R.drawable.loading11,
			R.drawable.loading12, 
			R.drawable.loading13 
		};

	/**
	 * Index of the frame now shown; mHandler resets it to 0 when a publish result arrives so the
	 * next run starts from the first frame.
	 */
	private int mImgIndex = 0;
	
	@SuppressWarnings("deprecation")
	private Runnable mLoadingRunnable = new Runnable() 
	{
		// Reposts itself on mHandler every 100 ms until the activity is finishing or mHandler
		// removes it after a publish result.
		public void run() 
		{
			if (!isFinishing()) 
			{
				mImgIndex++;
				// 12 is the last index of the 13-entry mImgResIds, so adding frames means raising
				// this bound.
				if (mImgIndex > 12) 
				{
					mImgIndex = 0;
				}
				mIvLoading.setBackgroundResource(mImgResIds[mImgIndex]);
				mHandler.postDelayed(this, 100);
			}
		}
	};
	
	/**
	 * 加载的对象
	 */
	private Handler mHandler = new Handler() 
	{
		// Created on the main thread as a field, so the message sent from loadData's worker thread
		// is handled here, where views may be touched.
		public void handleMessage(Message msg) 
		{
			JSONObject obj = null;
			switch (msg.what) 
			{
			case PUBLISH:
				if (msg.obj != null) 
				{
					obj = (JSONObject) msg.obj;
					// A true "type" means success: the caller gets RESULT_OK with extra type=true
					// and the activity finishes; otherwise the refresh button is shown so the user
					// can retry through refresh().
					if (obj.optBoolean("type", false)) 
					{
						Intent intent = new Intent();
						intent.putExtra("type", true);
						setResult(RESULT_OK, intent);
						finish();
						mIvLoading.setVisibility(View.GONE);
						mBtnPublish.setVisibility(View.VISIBLE);
						
					} 
					else 
					{
						mIvLoading.setVisibility(View.GONE);
						mBtnRefresh.setVisibility(View.VISIBLE);
					}
					// The server's msg is shown on success and failure alike, falling back to
					// unknow_error when the field is absent.
					Util.showToastS(mAppContext,
							obj.optString("msg",
									getString(R.string.unknow_error)));
				} 
				else 
				{
					// msg.obj stays null when postJSONObject threw or gave nothing back, which is
					// reported as a load error.
					mIvLoading.setVisibility(View.GONE);
					mBtnRefresh.setVisibility(View.VISIBLE);
					Util.showToastS(mAppContext, R.string.load_error);
				}
				// Runs on every outcome so the animation stops and shows its first frame again.
				mIvLoading.setBackgroundResource(mImgResIds[0]);
				mImgIndex = 0;
				mHandler.removeCallbacks(mLoadingRunnable);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 数据处理
	 */
	private void loadData(final int flag) 
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// The message is obtained before the request so that, if the post throws, it is
				// still sent with a null obj and the handler can stop the animation.
				Message msg = mHandler.obtainMessage(flag);
				HashMap<String, Object> params = new HashMap<String, Object>();
				Map<String, File> files = new HashMap<String, File>();
				switch (flag) 
				{
				case PUBLISH:
					// Files are keyed img0, img1, … in mFileData order, with filenum as their
					// count; two images give img0, img1 and filenum 2.
					params.put("action", "setArticleAdd");
					params.put("userid", mAppContext.getLoginUid());
					params.put("content", mContent);
					params.put("fs_id", "0");
					params.put("fs_type", "4");
					params.put("filenum", mFileData.size());
					for (int i = 0; i < mFileData.size(); i++) 
					{
						files.put("img" + i, mFileData.get(i));
					}
					break;
				}
				try 
				{
					msg.obj = mAppContext.postJSONObject("http://api.example/action/json_201411/uppagepost.jsp", params,
							files);
					Util.d("json", msg.obj.toString());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				// Sent outside the try so the handler always gets a reply, even after an
				// exception.
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_topic_activity);
		initView();
		if (savedInstanceState != null)
		{
			// Restores the camera output uri and the slot being filled if the activity was
			// recreated while the picker or camera was open; without it case 1 of onActivityResult
			// would have no path to read.
			mImgFileUri = savedInstanceState.getParcelable("img_file_uri");
			int clickId = savedInstanceState.getInt("click_img_id", View.NO_ID);
			if (clickId != View.NO_ID)
			{
				mClickImgView = (ImageButton) findViewById(clickId);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Key names must match those read back in onCreate.
		outState.putParcelable("img_file_uri", mImgFileUri);
		if (mClickImgView != null)
		{
			outState.putInt("click_img_id", mClickImgView.getId());
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() 
	{
		mAppContext = (AppContext)getApplicationContext();
		mChannelId = getIntent().getStringExtra("channel_id");
		mOrganizationId = getIntent().getStringExtra("organization_id");
		mFileData = new ArrayList<File>();
		mTvHeadTitle = (TextView) findViewById(R.id.tv_head_title);
		mTvHeadTitle.setText("发表话题");
		mIvLoading = (ImageView) findViewById(R.id.iv_loading);
		mIvLoading.setBackgroundResource(mImgResIds[0]);
		mBtnRefresh = (Button) findViewById(R.id.btn_refresh);
		mBtnPublish = (Button) findViewById(R.id.btn_publish);
		mEtContent = (EditText) findViewById(R.id.et_content);
		mIbImgs[0] = (ImageButton) findViewById(R.id.ib_img1);
		mIbImgs[1] = (ImageButton) findViewById(R.id.ib_img2);
		mIbImgs[2] = (ImageButton) findViewById(R.id.ib_img3);
		mIbImgs[3] = (ImageButton) findViewById(R.id.ib_img4);
		mIbImgs[4] = (ImageButton) findViewById(R.id.ib_img5);
		mIbImgs[5] = (ImageButton) findViewById(R.id.ib_img6);
		mIbImgs[6] = (ImageButton) findViewById(R.id.ib_img7);
		mIbImgs[7] = (ImageButton) findViewById(R.id.ib_img8);
		mIbImgs[8] = (ImageButton) findViewById(R.id.ib_img9);
		mIbImgs[0].setOnLongClickListener(this);
		mIbImgs[1].setOnLongClickListener(this);
		mIbImgs[2].setOnLongClickListener(this);
		mIbImgs[3].setOnLongClickListener(this);
		mIbImgs[4].setOnLongClickListener(this);
		mIbImgs[5].setOnLongClickListener(this);
		mIbImgs[6].setOnLongClickListener(this);
		mIbImgs[7].setOnLongClickListener(this);
		mIbImgs[8].setOnLongClickListener(this);
		mLlImgContent1 = (LinearLayout) findViewById(R.id.ll_img_content1);
		mLlImgContent2 = (LinearLayout) findViewById(R.id.ll_img_content2);
		mLlImgContent3 = (LinearLayout) findViewById(R.id.ll_img_content3);
	}
	
    /**
     * 返回事件
     */
	public void back(View view)
	{
		finish();
	}
	
	/**
	 * Retries through the same path as the publish button, using whatever text and images are
	 * current.
	 */
	public void refresh(View view)
	{
		publish(view);
	}
	
	/**
	 * 发表新话题事件
	 */
	public void publish(View view)
	{
		mContent = mEtContent.getText().toString();
		int size = mFileData.size();
		// Either text or at least one image suffices; empty text with one image still publishes.
		if(mContent.length()<=0 && size<=0)
		{
			Util.showToastS(AddTopicActivity.this, "请输入内容或添加图片");
		}
		else
		{
			// Both buttons are hidden while the request runs so a second tap cannot start a
			// parallel upload.
			mBtnPublish.setVisibility(View.GONE);
			mBtnRefresh.setVisibility(View.GONE);
			mIvLoading.setVisibility(View.VISIBLE);
			mHandler.post(mLoadingRunnable);
			loadData(PUBLISH);
		}
	}
	
	/**
	 * 添加图片按钮
	 */
	public void addImg(View view)
	{
		// Item order fixes the request code: index 0 opens the gallery with code 0, index 1 the
		// camera with code 1, matching the cases in onActivityResult.
		final String[] items = new String[] { getString(R.string.media_library),
				getString(R.string.camera) };
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
				.setTitle("添加图片")
				.setCancelable(true)
				.setItems(items, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) 
						{
						case 0:
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							startActivityForResult(Intent.createChooser(intent,
									"选择图片"), 0);
							break;
						case 1:
							// 调用系统相机
							Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可用，存储照片文件
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) 
							{
								// The name has one-second resolution, so two shots within the same
								// second get the same file.
								SimpleDateFormat timeStampFormat = new SimpleDateFormat(
										"yyyyMMddHHmmss");
								String filename = timeStampFormat
										.format(new Date());
								filename += ".jpg";
								File path = new File(
										AppConfig.DEFAULT_SAVE_IMAGE_PATH);
								if (!path.exists()) 
								{
									path.mkdirs();
								}
								// Kept in a field because case 1 of onActivityResult reads the
								// photo path from here rather than from the result intent.
								mImgFileUri = Uri.fromFile(new File(
										AppConfig.DEFAULT_SAVE_IMAGE_PATH,
										filename));
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT, mImgFileUri);
								// If external storage is not mounted the camera is never launched
								// and the tap does nothing.
								startActivityForResult(intentFromCapture, 1);
							}
							break;
						}
					}
				}).show();
		// The dialog does not block, so this runs before any choice; onActivityResult later fills
		// this button.
		mClickImgView = (ImageButton) view;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled picks skip straight to super.
		if (resultCode == RESULT_OK)
		{
			Bitmap bm = null;
			boolean isNoErrorBitmap = false;
			switch (requestCode)
			{
			case 0: // 相册选择
			{
				if (data == null)
				{
					Util.showToastS(this, "获取数据失败!");
					return;
				}
				if (data != null)
				{
					Uri uri = data.getData();
					// Path lookup tries three helpers in turn, moving on when the previous one
					// yields an empty or null path.
					String filename = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
					if (StringUtils.isEmpty(filename)) 
					{
						mImgFilePath = ImageUtils.getAbsoluteImagePath(this, uri);
					} 
					else 
					{
						mImgFilePath = filename;
					}
					if (mImgFilePath == null) 
					{
						mImgFilePath = ImageUtils.getPath(this, uri);
					}
					if (mImgFilePath == null) 
					{
						Util.showToastS(this, "获取数据失败!");
						return;
					}
					// Rejects picks whose extension does not map to the "photo" content type.
					if (!"photo"
							.equals(MediaUtils
									.getContentType(FileUtils
											.getFileFormat(mImgFilePath)))) 
					{
						Util.showToastS(this, R.string.choose_image);
						return;
					}
				}
			}
				break;
			case 1: // 照相录入
			{
				// Relies on mImgFileUri set in addImg or restored in onCreate.
				mImgFilePath = mImgFileUri.getPath();
			}
				break;
			}
			File uploadFile = new File(mImgFilePath);
			// isNoErrorBitmap is never set true here, so only an empty path skips decoding.
			if (!isNoErrorBitmap && !StringUtils.isEmpty(mImgFilePath)) 
			{
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
		        // 先只读入图片尺寸
		       newOpts.inJustDecodeBounds = true;
		       // With inJustDecodeBounds set, this call fills only outWidth and outHeight without
		       // loading pixels.
		       BitmapFactory.decodeFile(uploadFile.getAbsolutePath(),newOpts);
		       newOpts.inJustDecodeBounds = false;
		       int w = newOpts.outWidth;
		       int h = newOpts.outHeight;
		       // The factor is truncated to an int, so 1000x2000 gives 2000/1280 = 1.56 → 1 and
		       // the image is decoded at full size; only images at least twice the limit are
		       // reduced.
		       float hh = 1280f;// 这里设置高度为1280f
		        float ww = 720f;// 这里设置宽度为720f
		       // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		       int be = 1;// be=1表示不缩放
		        // Example: 3000x2000 gives be = 3000/720 = 4 after truncation. A square image
		        // takes the height branch.
		        if (w > h && w > ww) 
		        {// 如果宽度大的话根据宽度固定大小缩放
		          be = (int) (newOpts.outWidth / ww);
		        } 
		        else if (w <= h && h > hh) 
		        {// 如果高度高的话根据高度固定大小缩放
		          be = (int) (newOpts.outHeight / hh);
		        }
		        // Keeps inSampleSize at least 1.
		        if (be <= 0)
		          be = 1;
		        newOpts.inSampleSize = be;// 设置缩放比例
		        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		       newOpts.inPurgeable = true;// 同时设置才会有效
		       newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
		       // A null result here, such as for an unreadable file, skips saving and adding
		       // without a message.
		       bm = BitmapFactory.decodeFile(uploadFile.getAbsolutePath(),newOpts);
			}
			if (bm != null) 
			{
				// The re-encoded JPEG (quality 80) is written over the file at mImgFilePath, so
				// the upload sends the downscaled image. For a gallery pick, a copy in the cache
				// directory is written instead.
				File newfile = requestCode == 0
						? new File(getCacheDir(), "upload_" + Integer.toHexString(mImgFilePath.hashCode()) + ".jpg")
						: new File(mImgFilePath);
				// Any IOException abandons the add with a toast; the stream is closed in finally
				// even if the write fails.
				try 
				{
					if (!newfile.exists()) 
					{
						newfile.createNewFile();
					}
					FileOutputStream outputStream = new FileOutputStream(newfile);// 指定要写入的文件
					try
					{
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.JPEG, 80, output);
						outputStream.write(output.toByteArray());// 将图片数据写入文件中
					}
					finally
					{
						outputStream.close();// 关闭写入
					}
					// Only the file on disk is kept after compression, so the bitmap's memory is
					// released here.
					bm.recycle();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					Util.showToastS(this, "获取数据失败!");
					return;
				}
				if (newfile.exists()) 
				{
					if (newfile.length() == 0) 
					{
						Util.showToastS(this, "选择的是空文件");
					} 
					else 
					{
						// File equality compares paths, so picking the same gallery image again
						// maps to the same cache name and is refused; camera shots get their own
						// timestamp names.
						if(mFileData.contains(newfile))
						{
							Util.showToastS(this, "已经添加了该图片");
							return;
						}
						mFileData.add(newfile);
						changeAddImgViewStatus(mClickImgView, newfile);
					}
				} 
				else 
				{
					Util.showToastS(this, "选择文件不存在");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void changeAddImgViewStatus(ImageButton mImageView,File file)
	{
		// The thumbnail is sized to the first slot, on the basis that every slot has the same
		// size.
		Bitmap bm = ImageUtils.loadImgThumbnail(file.getAbsolutePath(), mIbImgs[0].getWidth(), mIbImgs[0].getHeight());
		Drawable bg = ImageUtils.bitmapToDrawable(bm);
		mImageView.setBackgroundDrawable(bg);
		// Filling a slot reveals the next one; the third and sixth also reveal the next row's
		// layout, and ib_img9 reveals nothing.
		switch (mImageView.getId()) 
		{
		case R.id.ib_img1:
			mIbImgs[1].setVisibility(View.VISIBLE);
			break;
		case R.id.ib_img2:
			mIbImgs[2].setVisibility(View.VISIBLE);
			break;
		case R.id.ib_img3:
			mLlImgContent2.setVisibility(View.VISIBLE);
			mIbImgs[3].setVisibility(View.VISIBLE);
			break;
		case R.id.ib_img4:
			mIbImgs[4].setVisibility(View.VISIBLE);
			break;
		case R.id.ib_img5:
			mIbImgs[5].setVisibility(View.VISIBLE);
			break;
		case R.id.ib_img6:
			mLlImgContent3.setVisibility(View.VISIBLE);
			mIbImgs[6].setVisibility(View.VISIBLE);
			break;
		case R.id.ib_img7:
			mIbImgs[7].setVisibility(View.VISIBLE);
			break;
		case R.id.ib_img8:
			mIbImgs[8].setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onLongClick(final View v) 
	{
		// 没有图片或长按的是当前的添加按钮时不处理
		if(mFileData.size()<=0 || (mFileData.size() < mIbImgs.length && v.getId() == mIbImgs[mFileData.size()].getId()))
		{
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(AddTopicActivity.this);
		builder.setMessage("是否要将该图片从上传列表中删除？");
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface itemDeleteDialog, int which) 
			{
				// The slot's position, found by id, is also the index of its file in mFileData.
				int index = 0;
				for (ImageButton ib : mIbImgs) 
				{
					if(ib.getId() == v.getId())
					{
						mFileData.remove(index);
						break;
					}
					index++;
				}
				// Deleting index 0 of three files leaves two: slot 0 takes slot 1's image, and
				// slot 1 takes slot 2's.
				for (int i = index; i < mFileData.size(); i++) 
				{
					mIbImgs[i].setBackgroundDrawable(mIbImgs[i+1].getBackground());
				}
				// The old add button, one past the new end, is hidden, and slot size is reset to a
				// blank add button.
				if (mFileData.size() + 1 < mIbImgs.length)
				{
					mIbImgs[mFileData.size()+1].setVisibility(View.INVISIBLE);
				}
				mIbImgs[mFileData.size()].setBackgroundResource(R.drawable.normal_press_transparent);
			}
		});
		builder.setNegativeButton("取消", null);
		AlertDialog itemDeleteDialog = builder.create();
		itemDeleteDialog.show();
		// Returning true consumes the long press so no click follows it.
		return true;
	}
}
