/*
 * Shows a friend circle's details from a JSON string passed in the launching intent, and lets the
 * circle's owner edit its name, description and icon. Ownership compares the JSON's mem_userid
 * with the logged-in uid; for non-owners the save button and edit arrows are hidden and the edit
 * handlers return early. Name and description edits only change the local strName and strNote
 * fields and their labels until save runs UploadProfileAsyncTask, which sends the name and then
 * the description. An icon change goes from gallery or camera to a crop activity and then to
 * getImageToView, which shrinks, saves and uploads it at once. Join, leave and icon uploads run on
 * plain threads and report back through the shared handler by message code.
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

public class FriendSterjieshao extends BaseActivity {
	private final static String TAG = "EditFriendSter";
	
	private AppContext app;
	private BitmapManager bmpManager;
	private TextView txtTitle,txtNum,txtContent;
	private String strName,strNote;
	private String[] items;
	private EditText inputView;
	private JSONObject friendster;
	private Button button;
	private File file;
	/**
	 * The same file in the external storage root is the camera's output target, the crop source
	 * for camera shots and the file uploaded as the new icon, so each capture or crop overwrites
	 * it.
	 */
	private static final String IMAGE_FILE_NAME = "faceImagelogo.jpg";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(),R.drawable.logo_default4));
		try {
			// The whole screen reads this object through opt* calls, so missing keys give defaults
			// such as an empty string or 0 instead of exceptions.
			friendster = new JSONObject(getIntent().getStringExtra("friendster"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.edit_ster);
		imgIcon = (ImageView) this.findViewById(R.id.edit_ster_img_icon);
		String imgUrl = friendster.optString("fs_headpic","http://site.example");
		if (imgUrl!=null && !imgUrl.equals("") && imgUrl.length()>=7 && imgUrl.startsWith("http://"))
			bmpManager.loadBitmap(imgUrl, imgIcon);
		else
			imgIcon.setImageResource(R.drawable.logo_default4);
		txtContent = (TextView) findViewById(R.id.edit_ster_txt_content);
		txtNum = (TextView) findViewById(R.id.edit_ster_txt_num);
		txtTitle = (TextView) findViewById(R.id.edit_ster_txt_name);
		strName = friendster.optString("fs_name");
		// These start as the server's values, so saving without edits resends the name and
		// description unchanged.
		strNote = friendster.optString("fs_note");
		txtContent.setText(friendster.optString("fs_note"));
		// The member count falls back to 0 when fs_num is missing; for example, fs_num 12 shows
		// "12人".
		txtNum.setText(new StringBuilder().append(friendster.optInt("fs_num",0)).append("人").toString());
		txtTitle.setText(friendster.optString("fs_name"));
		button = (Button) findViewById(R.id.edit_ster_btn_guanzu);
		// optInt gives 0 when mem_userid is missing, so such a circle counts as owned only if the
		// login uid is also 0. The rows stay clickable, which is why each edit case in onClick
		// repeats this test.
		if (friendster.optInt("mem_userid")!=app.getLoginUid())
		{
			findViewById(R.id.edit_ster_save).setVisibility(View.GONE);
			findViewById(R.id.edit_ster_item_icon_arrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.edit_ster_item_name_arrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.edit_ster_item_content_arrow).setVisibility(View.INVISIBLE);
		}
	}
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.editster_tv_title: //取消
			finish();break;
		case R.id.edit_ster_save:
			// The login uid is the task's single parameter and arrives in doInBackground as
			// params[0].
			new UploadProfileAsyncTask().execute(app.getLoginUid());
			break;
		case R.id.edit_ster_item_icon:
			if (friendster.optInt("mem_userid")!=app.getLoginUid())
				return;
			items = new String[]{
					getString(R.string.media_library),getString(R.string.camera)
			};
			// The chosen index follows the order of items: 0 opens the gallery, 1 opens the
			// camera.
			new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					switch(which)
					{
					case 0://图库
						Intent intentFromGallery = new Intent();
						// 设置文件类型
						intentFromGallery.setType("image/*");
						intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
						break;
					case 1://相机
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// 判断存储卡是否可以用，可用进行存储
						if (Util.hasSdcard()) {
							intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											IMAGE_FILE_NAME)));
						}
						startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAMERA);
						break;
					}
				}
			}).show();break;
		case R.id.edit_ster_item_name:
			if (friendster.optInt("mem_userid")!=app.getLoginUid())
				return;
			inputView = new EditText(this);
			inputView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			inputView.setHint("圈子标题");
			inputView.setSingleLine();
			// The length filter stops typing after 8 characters, and the pattern below then checks
			// which characters were used.
			inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
			new AlertDialog.Builder(this)
					.setView(inputView)
					.setPositiveButton(
							R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String input = inputView.getText()
											.toString();
									if (input != null && input.length() > 0) {
										// Accepts one or more ASCII letters, digits or
										// punctuation, since these classes are ASCII-only by
										// default in Java, plus CJK ideographs from 一 to 龥; for
										// example "读书会01!" passes, while "读书 会" fails because a
										// space is in none of the classes.
										String ss = "^[\\p{Alnum}\\p{Punct}一-龥]+$";
										Pattern p = Pattern.compile(ss);
										Matcher m = p.matcher(input);
										if (m.matches())
										{
											txtTitle.setText(input);
											// Nothing is sent here; the new name reaches the
											// server only when save is pressed.
											strName = input;
										}
										else
											Util.toastS(FriendSterjieshao.this, "圈子名称只支持中英文、数字、符号");
									}
								}
							}).show();break;
		case R.id.edit_ster_item_num:
			Intent intent = new Intent(this,FriendSterMember.class);
			intent.putExtra("fsid", friendster.optInt("fs_id"));
			startActivity(intent);
			break;
		case R.id.edit_ster_item_content:
			if (friendster.optInt("mem_userid")!=app.getLoginUid())
				return;
			// Unlike the name, the description has no length limit or character check, so any
			// non-empty text is accepted.
			inputView = new EditText(this);
			inputView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			inputView.setHint("圈子描述");
			new AlertDialog.Builder(this)
					.setView(inputView)
					.setPositiveButton(
							R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String input = inputView.getText()
											.toString();
									if (input != null && input.length() > 0) {
										txtContent.setText(input);
										strNote = input;
									}
								}
							}).show();break;
		case R.id.edit_ster_btn_exit: //退出圈子
			new AlertDialog.Builder(this)
			.setTitle("退出圈子？").setMessage("退出圈子将收不到相关信息。")
			.setPositiveButton(
					R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The old label is kept in the tag so the handler can restore it if
							// the request fails, and disabling the button blocks repeated requests
							// meanwhile.
							button.setClickable(false);
							button.setTag(button.getText());
							button.setText("请求中...");
							new Thread(new Runnable(){
								@Override
								public void run() {
									// The code starts at -1 so an AppException ends in the generic
									// error toast; only a completed call replaces it with 0x20002.
									Message msg = new Message();
									msg.what = -1;
									try {
										Result rs = ApiClient.leaveSter(app, "outmember", app.getLoginUid(), friendster.optInt("fs_id"));
										msg.obj = rs;
										msg.what = 0x20002;
									} catch (AppException e) {
										e.printStackTrace();
									}
									handler.sendMessage(msg);
								}
							}).start();
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			break;
		case R.id.edit_ster_btn_guanzu:
			new Thread(new Runnable(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = -1;
					try {
						// Joining uses the same API call with the "addmember" action and the same
						// result code, so the handler treats join and leave alike. The button's
						// tag is not set here, so on failure its label changes only if an earlier
						// leave attempt stored one.
						Result rs = ApiClient.leaveSter(app, "addmember", app.getLoginUid(), friendster.optInt("fs_id"));
						msg.obj = rs;
						msg.what = 0x20002;
					} catch (AppException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			break;
		}
	}
	
	/**
	 * A Handler built without a Looper binds to the thread creating the activity, the main thread,
	 * so handleMessage may show toasts and change views for results from the worker threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// Join and leave both report with this code. On success, the circle id is broadcast
			// before the screen closes. On failure, the button is re-enabled with its earlier label.
			case 0x20002:
				Result rs = (Result) msg.obj;
				Util.toastS(FriendSterjieshao.this, rs.getMessage());
				if (rs.OK())
				{
					Intent intent = new Intent();
					// Receivers registered for this action get the action code 0x200E and the
					// circle id.
					intent.setAction("jk.tortavia.com.cn.STER");
					intent.putExtra("action", 0x200E);
					intent.putExtra("fsid", friendster.optInt("fs_id"));
					sendBroadcast(intent);
					finish();
				}
				else
				{
					if (button.getTag() != null)
						button.setText((CharSequence) button.getTag());
					button.setClickable(true);
				}
				break;
			// Only a toast here; the new icon was already shown locally before the upload began.
			case 0x20008:
				rs = (Result) msg.obj;
				Util.toastS(FriendSterjieshao.this, rs.getMessage());
				if (rs.OK())
				{
					
				}
				break;
			// Worker threads send -1 when their API call throws.
			case -1:
				Util.toastS(FriendSterjieshao.this, R.string.unknow_error);
				break;
			}
		}
	};

	/**
	 * Shows a cancellable progress dialog, sends the name and then the description, and closes the
	 * screen when the final result is OK. Cancelling the dialog calls cancel(true), and AsyncTask
	 * then runs onCancelled instead of onPostExecute.
	 */
	public class UploadProfileAsyncTask extends AsyncTask<Integer, Integer, Result> {
		User user;
		ProgressDialog progressDialog;
		@Override
		protected void onPostExecute(Result result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// result is null only when an API call threw; a refused name returns that refusal here
			// without trying the description.
			if (result == null) {
				Util.toastS(FriendSterjieshao.this, R.string.unknow_error);
			} else {
				Util.toastS(FriendSterjieshao.this, result.getMessage());
				if (result.OK()) {
					finish();
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(FriendSterjieshao.this, null, "提交中...",true,true,new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					UploadProfileAsyncTask.this.cancel(true);
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Result doInBackground(Integer... params) {
			Result result = null;
			try {
				// The description is sent only if the name change succeeded, so a rejected name
				// also leaves the old description on the server.
				result = ApiClient.changeSterName(app, params[0], friendster.optInt("fs_id"), strName);
				if (result.OK())
					result = ApiClient.changeSterNote(app, params[0], friendster.optInt("fs_id"), strNote);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	private ImageView imgIcon;
    private static final int PHOTO_REQUEST_GALLERY = 0;// 从相册中选择
    private static final int PHOTO_REQUEST_CAMERA = 1;// 从相机中选择
    private static final int PHOTO_REQUEST_CUT = 2;// 结果
    @Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
    	// A cancelled result from any of the three steps is ignored, so backing out of the crop
    	// keeps the current icon.
    	if (resultCode != RESULT_CANCELED){
        switch (requestCode) {
        case PHOTO_REQUEST_GALLERY:
			if (data != null) {
                                Uri uri =  data.getData();
                                // Three ways of turning the Uri into a path are tried in turn; the
                                // first result is checked with isEmpty, the later ones only for
                                // null.
                                String theFilePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
                                if (StringUtils.isEmpty(theFilePath)) {
                                                theFilePath =  ImageUtils.getAbsoluteImagePath(FriendSterjieshao.this, uri);
                                }
                                if (theFilePath == null) {
                                                theFilePath =  ImageUtils.getPath(FriendSterjieshao.this, uri);
                                }

                                if (theFilePath == null) {
                                                Util.toastS(this, "获取数据失败!");
                                                return;
                                }

                                // The file path is turned back into a content Uri, which is what
                                // the crop request is given.
                                Uri theUri = ImageUtils.queryUriforImage(this, theFilePath);
                                if(theUri==null){
                                                Util.toastS(this, "获取数据失败!");
                                                return;
                                }
                                startPhotoZoom(theUri);
			}
			break;
        case PHOTO_REQUEST_CAMERA:
			if (Util.hasSdcard()) {
				// The camera result carries no image here; the picture is read from the file
				// passed as EXTRA_OUTPUT.
				File tempFile = new File(
						Environment.getExternalStorageDirectory() + "/"
								+ IMAGE_FILE_NAME);
				startPhotoZoom(Uri.fromFile(tempFile));
			} else {
				Util.toastL(this, R.string.no_storage);
			}
			break;
        case PHOTO_REQUEST_CUT:
			if (data != null)
				getImageToView(data);
			break;
        }
    	}
        super.onActivityResult(requestCode, resultCode, data);
	}
    /**
     * Reads the cropped bitmap from the "data" extra, which is present because the crop asks for
     * return-data. Each axis is scaled on its own to 128 pixels, so a 320x320 crop gets a factor
     * of 0.4 on both and becomes 128x128, while a non-square image would be stretched.
     */
    private void getImageToView(Intent data) {
 		Bundle extras = data.getExtras();
 		if (extras != null) {
 				Bitmap photo = extras.getParcelable("data");
 				if (photo == null) {
 					return;
 				}
 				int w = photo.getWidth(),h = photo.getHeight(); 
                 Matrix matrix = new Matrix(); 
                 int size = 128;
                 float scaleWidth = ((float)size / w);
                 float scaleHeight = ((float)size / h);
                 matrix.postScale(scaleWidth, scaleHeight);            
                 Bitmap bitmap = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
 				imgIcon.setImageBitmap(bitmap);
 				file = new File(Environment.getExternalStorageDirectory()+"/"+IMAGE_FILE_NAME);
				FileOutputStream fos = null;
				try {
				    fos = new FileOutputStream(file);
				    // The JPEG at quality 80 is built fully in memory and then written with a
				    // single call.
				    ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				    fos.write(baos.toByteArray());
				    fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Util.toastS(this, R.string.unknow_error);
					// Returning here on a write error means no upload is started with a partial
					// file.
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Util.toastS(this, R.string.unknow_error);
					return;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The upload runs off the UI thread; its result comes back as 0x20008, and an
				// exception as -1.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							Result rs = ApiClient.changeSterIcon(app, app.getLoginUid(), friendster.optInt("fs_id"), file);
							Message msg = new Message();
							msg.obj = rs;
							msg.what = 0x20008;
							handler.sendMessage(msg);
						} catch (AppException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(-1);
						}
					}
				}).start();
 		}
 	}
    /**
     * Requests a square crop with 320x320 output and return-data true, so the bitmap comes back in
     * the result extras rather than as a file, with the PHOTO_REQUEST_CUT code.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 回退键
			// Returning true marks the key as handled, so the default back handling does not also
			// run after finish.
			finish();
			return true;
		}
		// Only back is consumed; other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
