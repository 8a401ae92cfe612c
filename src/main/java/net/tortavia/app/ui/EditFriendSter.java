/*
 * Shows one group, passed in as JSON in the intent, with its icon, name, description and member
 * count, and lets any user open the member list or leave the group. When the group's mem_userid
 * equals the logged-in uid, the user may also edit the name and description in dialogs and save
 * both with UploadProfileAsyncTask. That user may also pick a new icon, which goes gallery or
 * camera (request 0 or 1), then crop (request 2), then getImageToView, where it is scaled, written
 * to external storage and uploaded on a thread. Worker threads report back through the handler by
 * message code, so all UI changes happen on the main thread.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFriendSter extends BaseActivity {

	private final static String TAG = EditFriendSter.class.getSimpleName();
	private AppContext app;
	private BitmapManager bmpManager;
	/**
	 * The camera is told to write its capture to this name in the external storage root, request 1
	 * reads it back from there, and getImageToView later overwrites the same file with the scaled
	 * icon.
	 */
	private static final String IMAGE_FILE_NAME = "faceImagelogo.jpg";
	//图片；
	private File file;
	private ImageView imgIcon;
	private TextView txtTitle, txtContent, txtNum;
	/**
	 * Keys are read with opt methods, so a missing key yields 0 or an empty string rather than an
	 * exception.
	 */
	private JSONObject friendster;
	private String[] items;
	private EditText inputView;
	private Button button;
	/**
	 * Pending name and description: the edit dialogs change them and the save task sends them.
	 */
	private String strName, strNote;
	/**
	 * Built without a Looper argument, so it runs on the thread that constructs the activity;
	 * worker threads post here so their results can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted when an API call threw AppException.
			case -1:
				Util.toastS(EditFriendSter.this, R.string.unknow_error);
				break;
			// Leave result: success broadcasts the group id and closes the screen; a failure
			// result restores the exit button that the confirm handler disabled.
			case 131074:
				Result res = (Result) msg.obj;
				Util.toastS(EditFriendSter.this, res.getMessage());
				if (res.OK()) {
					Intent intent = new Intent();
					intent.setAction("jk.tortavia.com.cn.STER");
					intent.putExtra("action", 8206);
					intent.putExtra("fsid", friendster.optInt("fs_id"));
					sendBroadcast(intent);
					finish();
				} else {
					button.setText("退出圈子");
					button.setClickable(true);
				}
				break;
			// Icon upload result only shows its message, because the image view already shows the
			// new picture.
			case 131080:
				res = (Result) msg.obj;
				Util.toastS(EditFriendSter.this, res.getMessage());
				if (res.OK()) {
					// 没啥要做的
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.logo_default4));
		try {
			friendster = new JSONObject(getIntent().getStringExtra(
					"friendster"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.edit_ster);
		imgIcon = (ImageView) findViewById(R.id.edit_ster_img_icon);
		String imgUrl = friendster.optString("fs_headpic",
				"http://app.example");
		if (imgUrl != null && !imgUrl.equals("") && imgUrl.length() >= 7
				&& imgUrl.startsWith("http://")) {
			bmpManager.loadBitmap(imgUrl, imgIcon);
		} else {
			imgIcon.setImageResource(R.drawable.logo_default4);
		}
		txtContent = (TextView) findViewById(R.id.edit_ster_txt_content);
		txtNum = (TextView) findViewById(R.id.edit_ster_txt_num);
		txtTitle = (TextView) findViewById(R.id.edit_ster_txt_name);
		// Seeding the pending values with the current ones makes a save without edits resend them
		// unchanged.
		strName = friendster.optString("fs_name");
		strNote = friendster.optString("fs_note");
		txtContent.setText(friendster.optString("fs_note"));
		txtNum.setText(friendster.optInt("fs_num", 0) + "人");
		txtTitle.setText(friendster.optString("fs_name"));

		button = (Button) findViewById(R.id.edit_ster_btn_exit);
		// For anyone but the owner, the save button and edit arrows are hidden; the click cases
		// for icon, name and description repeat the same check, so tapping them does nothing.
		if (friendster.optInt("mem_userid") != app.getLoginUid()) {
			// 只读
			findViewById(R.id.edit_ster_save).setVisibility(View.GONE);
			findViewById(R.id.edit_ster_item_icon_arrow).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.edit_ster_item_name_arrow).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.edit_ster_item_content_arrow).setVisibility(
					View.INVISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.editster_tv_title:
			super.finish();
			break;
		case R.id.edit_ster_save:
			// The login uid becomes params[0] in doInBackground.
			new UploadProfileAsyncTask().execute(app.getLoginUid());
			break;
		case R.id.edit_ster_item_icon:
			if (friendster.optInt("mem_userid") == app.getLoginUid()) {
				items = new String[] { getString(R.string.media_library),
						getString(R.string.camera) };
				// Choice 0 starts the gallery with request 0 and choice 1 starts the camera with
				// request 1; both results arrive in onActivityResult.
				new AlertDialog.Builder(this).setItems(items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								switch (which) {
								case 0:
									Intent intentFromGallery = new Intent();
									intentFromGallery.setType("image/*"); // 设置文件类型
									intentFromGallery
											.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intentFromGallery,
											0);
									break;
								case 1:
									Intent intentFromCapture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// 判断存储卡是否可用，存储照片文件

									if (Util.hasSdcard()) {
										intentFromCapture.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(Environment
														.getExternalStorageDirectory(),
														IMAGE_FILE_NAME)));
									}

									startActivityForResult(intentFromCapture,
											1);
									break;
								}
							}
						}).show();

			}
			break;
		case R.id.edit_ster_item_name:
			if (friendster.optInt("mem_userid") == app.getLoginUid()) {
				inputView = new EditText(this);
				inputView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				inputView.setHint("圈子标题");
				inputView.setSingleLine();
				// The filter caps the name at 8 characters; empty input is ignored on confirm.
				inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
				new AlertDialog.Builder(this)
						.setView(inputView)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String input = inputView.getText()
												.toString();
										if (input != null && input.length() > 0) {
											// Only input that matches the pattern replaces the
											// title and strName; otherwise a toast is shown and
											// the earlier name is kept. Nothing reaches the server
											// until save.
											Pattern pattern = Pattern
													.compile("^[[:alnum:][:punct:]一-龥]+$");
											Matcher matcher = pattern
													.matcher(input);
											if (matcher.matches()) {
												txtTitle.setText(input);
												strName = input;
											} else {
												Util.toastS(EditFriendSter.this, "圈子名称只支持中英文、数字、符号");
											}
										}
									}
								}).show();
			}
			break;
		case R.id.edit_ster_item_num:
			// The member list has no owner check and opens for every user.
			Intent intent_member = new Intent(this, FriendSterMember.class);
			intent_member.putExtra("fsid", friendster.optInt("fs_id"));
			startActivity(intent_member);
			break;
		case R.id.edit_ster_item_content:
			if (friendster.optInt("mem_userid") == app.getLoginUid()) {
				inputView = new EditText(this);
				inputView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				inputView.setHint("圈子描述");
				new AlertDialog.Builder(this)
						.setView(inputView)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String input = inputView.getText()
												.toString();
										// The description takes any non-empty text, with no
										// pattern or length limit.
										if (input != null && input.length() > 0) {
											txtContent.setText(input);
											strNote = input;
										}
									}
								}).show();
			}
			break;
		case R.id.edit_ster_btn_exit:
			new AlertDialog.Builder(this).setTitle("取消关注？")
					.setMessage("取消关注将收不到相关信息。")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Disabling the button before the thread starts blocks repeated
							// requests; the handler restores it only when the server returns a
							// failure result.
							button.setClickable(false);
							button.setText("请求中...");
							new Thread(new Runnable() {
								public void run() {
									Message msg = new Message();
									// The code is preset to -1, so an exception leaves the error
									// code; it is switched to the leave code only after the call
									// returns.
									msg.what = -1;
									try {
										msg.obj = ApiClient.leaveSter(app,
												"outmember", app.getLoginUid(),
												friendster.optInt("fs_id"));

										msg.what = 131074;
									} catch (AppException e) {
										e.printStackTrace();
									}
									handler.sendMessage(msg);
								}
							}).start();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, capture or crop is ignored, but super still receives the result.
		if (resultCode == RESULT_CANCELED) {
		} else {
			switch (requestCode) {
			case 0:

				if (data != null) {
					Uri uri = data.getData();
					// The path is resolved by up to three lookups in turn, then mapped back to an
					// image Uri for cropping; a null at either stage shows a toast and stops.
					String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
					// 如果是标准Uri
					if (StringUtils.isEmpty(thePath)) {
						thePath = ImageUtils.getAbsoluteImagePath(this, uri);
					}
					if(thePath == null){
						thePath = ImageUtils.getPath(this, uri);
					}
					if (thePath == null) {
						Util.toastS(this, "获取数据失败!");
						return;
					}
					Uri uri2 = ImageUtils.queryUriforImage(this, thePath);
					if (uri2 == null) {
						Util.toastS(this, "获取数据失败!");
						return;
					}
					startPhotoZoom(uri2);
				}
				break;
			case 1:
				// 如果有SDCARD则直接获取uri，否则提示无存储卡
				if (Util.hasSdcard()) {
					// Reads the file the camera was told to write in the capture request.
					startPhotoZoom(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory()
							+ "/"
							+ IMAGE_FILE_NAME)));
				} else {
					Util.toastL(this, R.string.no_storage);
				}
				break;
			case 2:
				// Request 2 is the crop result, whose bitmap is in the extras.
				if (data != null)
					getImageToView(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 设置头像到ImageView
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo == null) {
				return;
			}
			// 为防止原始图片过大导致内存溢出，这里先缩小原图显示
			int w = photo.getWidth();
			int h = photo.getHeight();
			Matrix matrix = new Matrix();
			float scaleWidht = (float) 128 / w;
			float scaleHeight = (float) 128 / h;
			matrix.postScale(scaleWidht, scaleHeight);
			Bitmap bitmap = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
			imgIcon.setImageBitmap(bitmap);
			file = new File(Environment.getExternalStorageDirectory() + "/"
					+ IMAGE_FILE_NAME);
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);

				ByteArrayOutputStream byteAo = new ByteArrayOutputStream();

				// JPEG at quality 80, buffered in memory and then written to the file in one call.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteAo);

				outStream.write(byteAo.toByteArray());

				outStream.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A failed open returns before the upload thread starts, so no request is sent.
				return;
			} catch (IOException e) {

				e.printStackTrace();
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException ignored) {
					}
				}
				return;
			}
			// Posts either the upload result or -1 to the handler.
			new Thread(new Runnable() {
				public void run() {
					try {
						Result res = ApiClient.changeSterIcon(app,
								app.getLoginUid(), friendster.optInt("fs_id"),
								file);
						Message msg = new Message();
						msg.obj = res;
						msg.what = 131080;
						handler.sendMessage(msg);
					} catch (AppException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
					}
				}
			}).start();
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Asks for a 1:1 crop of 320x320 with return-data set, so the cropped bitmap comes back
		// under the "data" extra that getImageToView reads, with request code 2.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// crop 为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);

		intent.putExtra("aspectY", 1);

		// outputX。outputY 是剪裁图片的宽高

		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	/*
	 * 返回按钮
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key closes the screen; other keys reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the screen directly and consumes the key, so unsaved edits are
			// dropped.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saves the name and then the description with the uid passed to execute, behind a cancellable
	 * progress dialog.
	 */
	public class UploadProfileAsyncTask extends
			AsyncTask<Integer, Integer, Result> {
		User user;
		ProgressDialog progressDialog;

		@Override
		protected void onPostExecute(Result result) {
			// The dialog is dismissed before the result is checked, so it closes on every outcome.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result == null) {
				Util.toastS(EditFriendSter.this, R.string.unknow_error);
				return;
			}
			Util.toastS(EditFriendSter.this, result.getMessage());
			// The screen closes only on success; on failure the edits stay for another try.
			if (result.OK()) {
				finish();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling the dialog cancels the task with interrupt, so by AsyncTask rules
			// onPostExecute is not called for that run.
			progressDialog = ProgressDialog.show(EditFriendSter.this, null,
					"提交中...", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							UploadProfileAsyncTask.this.cancel(true);
						}
					});
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Result doInBackground(Integer... params) {
			Result res = null;
			try {
				// The description is sent only if the name change succeeded, so the returned
				// result is the description result, the name failure, or null if either call
				// threw, which shows the unknown-error toast.
				res = ApiClient.changeSterName(app, params[0],
						friendster.optInt("fs_id"), strName);
				if (res.OK())
					res = ApiClient.changeSterNote(app, params[0],
							friendster.optInt("fs_id"), strNote);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return res;
		}
	}
}
