/*
 * Shows and edits the settings of one group, described by a JSON string passed in the "ster"
 * intent extra. onCreate parses that JSON into a field and fills the views. It then uses the
 * "is_guanliyuan" value to decide which rows can be edited and whether the exit button shows.
 * onClick opens child screens or image pickers, and their results come back through
 * onActivityResult under request codes 0 to 4; note and tag edits are written back into the same
 * JSON, so later screens receive current data. Leaving the group and uploading a new logo run on
 * background threads and report back through the handler.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SterSettings extends BaseActivity {
	
	private TextView tvName;
	private TextView tvNick;
	private TextView tvMember;
	private TextView tvType;
	private TextView tvLabel;
	private TextView tvNote;
	
	private ImageView ivLogo;
	private ImageView ivIcon;
	
	private Button btnExit;
	
	/**
	 * Group data parsed from the "ster" extra; onActivityResult rewrites its fs_note and fs_tag
	 * keys, and the label and note screens receive its current text.
	 */
	private JSONObject json;
	
	private AppContext app;
	
	/**
	 * Role value read from "is_guanliyuan", -1 when the key is absent. Roles 0 and -1 are
	 * read-only, only 1 and 2 may edit the label and note, and roles 1 and -1 hide the exit
	 * button.
	 */
	private int authority;
	
	private BitmapManager bmpManager;
	
	/**
	 * Cropped logo saved to external storage, kept in a field so the upload thread can send it.
	 */
	private File file;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.pic1));
		
		try {
			json = new JSONObject(getIntent().getStringExtra("ster"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.ster_setting);
		
		ivLogo = (ImageView) findViewById(R.id.setting_iv_logo);
		ivIcon = (ImageView) findViewById(R.id.setting_iv_icon);
		tvName = (TextView) findViewById(R.id.setting_tv_name);
		tvNick = (TextView) findViewById(R.id.setting_tv_nick);
		tvMember = (TextView) findViewById(R.id.setting_tv_member);
		tvType = (TextView) findViewById(R.id.setting_tv_type);
		tvLabel = (TextView) findViewById(R.id.setting_tv_label);
		tvNote = (TextView) findViewById(R.id.setting_tv_note);
		btnExit = (Button) findViewById(R.id.setting_btn_exit);
		
		String url = json.optString("fs_headpic");
		if(!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			bmpManager.loadBitmap(url, ivLogo);
		}
		url = json.optString("mem_headpic");
		if(!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			bmpManager.loadBitmap(url, ivIcon);
		}
		
		tvName.setText(json.optString("fs_name", "妙圈"));
		tvNick.setText(json.optString("mem_name", "游客"));
		// Member count followed by "人", giving "0人" when fs_num is absent.
		tvMember.setText(new StringBuilder(String.valueOf(json.optString("fs_num", "0"))).append("人").toString());
		tvType.setText(json.optString("fs_leibie"));
		tvNote.setText(json.optString("fs_note"));
		
		// Tag names are joined with "、" and the trailing separator is cut off: tags "a", "" and
		// "b" build "a、b、", which shows as "a、b". If every tag name is empty, the label keeps its
		// layout text.
		JSONArray labelArray = json.optJSONArray("fs_tag");
		url = "";
		for(int i = 0; i < labelArray.length(); i++) {
			String tagName = labelArray.optJSONObject(i).optString("tag_name");
			if (!StringUtils.isEmpty(tagName)) {
				url += tagName + "、";
			}
		}
		if(!StringUtils.isEmpty(url)) {
			tvLabel.setText(url.substring(0, url.length() - 1));
		}
		
		authority = json.optInt("is_guanliyuan", -1);
		
		// The arrows mark editable rows, so they are hidden for role 0 and for a missing role.
		if (authority == 0 || authority == -1) {
			findViewById(R.id.setting_iv_logo_arrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.setting_iv_label_arrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.setting_iv_note_arrow).setVisibility(View.INVISIBLE);
		}
		
		if(authority == -1 || authority ==1)
			btnExit.setVisibility(View.GONE);
	}
	
	/**
	 * Handles clicks on the screen's rows and buttons; ids not listed in the switch do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_ib_back :
			finish();
			break;
		case R.id.setting_ll_logo :
			// Changing the logo is offered to every role except 0 and -1. Dialog item 0 picks an
			// image from the gallery (request 0), and item 1 opens the camera (request 1).
			if(authority != 0 && authority != -1) {
				String[] items = new String[] { getString(R.string.media_library), getString(R.string.camera)};
				new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery, 0);
							break;
						case 1:
							Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							// 判断存储卡是否可以用，可用进行存储
					        if (Util.hasSdcard()) {       
					            // With storage available, the camera writes its picture to
					            // IMAGE_FILE_NAME at the storage root, where onActivityResult case
					            // 1 reads it back. Without storage, no output path is set.
					            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
					                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(),IMAGE_FILE_NAME)));
					            
					        }            
							startActivityForResult(intentFromCapture, 1);
							break;
						}
					}
				}).show();
			}
			break;
		case R.id.setting_ll_member :
			Intent intent = new Intent(this, SterMember.class);
			// The member list and the admin homepage receive only ids, while the label and note
			// screens receive the whole JSON text.
			intent.putExtra("fsID", json.optInt("fs_id"));
			startActivity(intent);
			break;
		case R.id.setting_ll_admin :
			Intent i = new Intent(this, PersonalHomepage.class);
			i.putExtra("userID", json.optInt("mem_userid"));
			startActivity(i);
			break;
		case R.id.setting_ll_label :
			if(authority == 1 || authority == 2) {
				Intent intent_label = new Intent(this, SterLabel.class);
				intent_label.putExtra("ster", json.toString());
				// Request codes 4 and 3 bring the edited tags and note back into onActivityResult.
				startActivityForResult(intent_label, 4);
			}
			break;
		case R.id.setting_ll_note :
			if(authority == 1 || authority ==2) {
				Intent intent1 = new Intent(this, SterNote.class);
				intent1.putExtra("ster", json.toString());
				startActivityForResult(intent1, 3);
			}
			break;
			
		case R.id.setting_btn_exit :
			if(authority == 1 || authority == -1) {
				
			} else {
				new AlertDialog.Builder(this).setTitle("退出圈子？").setMessage("退出圈子将收不到相关信息。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button is disabled and relabelled while the request runs; the
						// handler restores it when the reply arrives.
						btnExit.setClickable(false);
						btnExit.setText("请求中...");
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The message is sent even when leaveSter throws, with obj left
								// null, so the handler still shows the error toast and re-enables
								// the button.
								Message msg = handler.obtainMessage(131074);
								try {
									msg.obj = ApiClient.leaveSter(app, app.getLoginUid(), json.optInt("fs_id"));
								} catch (AppException e) {
									e.printStackTrace();
								}
								handler.sendMessage(msg);
							}
						}).start();
						
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
			break;
		}
	}
	
	/**
	 * One file name shared by the camera output, the crop input for camera photos and the saved
	 * logo that gets uploaded.
	 */
	private static final String IMAGE_FILE_NAME = "miaoimagelogo.jpg";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result except a cancel is handled, so the cases that read data still check it for
		// null.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 0:
				if (data != null) {
					Uri uri = data.getData();
					// The image path is resolved by three helpers in turn, each tried only when
					// the previous one gave nothing. The path is then turned into a media store
					// Uri for cropping, and a failure at either stage shows a toast and stops.
					String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
					if (StringUtils.isEmpty(thePath)) {
						thePath = ImageUtils.getAbsoluteImagePath(SterSettings.this, uri);
					}
					if (thePath == null) {
						thePath = ImageUtils.getPath(this, uri);
					}
					if (thePath == null) {
						Util.showToastS(this, "获取数据失败!");
						return;
					}
					Uri uri_ = ImageUtils.queryUriforImage(this, thePath);
					if (uri_ == null) {
						Util.showToastS(this, "获取数据失败!");
						return;
					}
					startPhotoZoom(uri_);
					// 获取图片成功，然后开始写入数据
				}
				break;
			case 1:
				// 将保存在本地的图片取出并缩小后显示在界面上
				if (Util.hasSdcard()) {
					// Reads back the photo the camera wrote to external storage and sends it to
					// cropping.
					startPhotoZoom(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME)));
				} else {
					Util.showToastL(this,R.string.no_storage);
				}
				break;
			case 2:
				if (data != null) {
					// The crop result (request 2) carries the bitmap in its extras.
					getImageToView(data);
				}
				break;
			case 3:
				if(data != null) {
					try {
						tvNote.setText(data.getStringExtra("note"));
						// The note is also written into json, so a later visit to the note or
						// label screen starts from the updated text.
						json.put("fs_note", data.getStringExtra("note"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 4:
				if(data != null) {
					// Rebuilds fs_tag as objects with a "tag_name" key, the same shape onCreate
					// reads, and skips empty labels. The display text uses the same join-and-trim
					// as onCreate.
					ArrayList<String> labels = data.getStringArrayListExtra("labels");
					String ts = "";
					JSONArray jary = new JSONArray();
					for(String label : labels) {
						if(!StringUtils.isEmpty(label)) {
							ts += label + "、";
							
							// 添加到Json对象中去
							try {
								JSONObject tagObj = new JSONObject();
								tagObj.put("tag_name", label);
								jary.put(tagObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// 保存到json数据
					try {
						json.put("fs_tag", jary);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(StringUtils.isEmpty(ts)) {
						tvLabel.setText("");
					} else {
						tvLabel.setText(ts.substring(0, ts.length() - 1));
					}
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a system crop activity for a square 320 by 320 crop. The bitmap comes back in the
	 * result intent under "data", as request 2.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");

		// 设置裁剪
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();

		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo == null) {
				Util.showToastS(this, "获取数据失败!");
				return;
			}

			// 重新设定大小
			int width = photo.getWidth();
			int height = photo.getHeight();
			Matrix matrix = new Matrix();
			// Scales the returned bitmap to 128 by 128; for a 320 by 320 crop, both factors are
			// 128/320 = 0.4. The factors come from the bitmap's actual size, so a non-square
			// bitmap is also stretched to a square.
			float scaleWidth = ((float) 128) / width;
			float scaleHeight = ((float) 128) / height;
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap newbm = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);

			ivLogo.setImageBitmap(newbm);

			// The bitmap is encoded as JPEG at quality 80 in memory, then written to the shared
			// file. Any failure here shows a toast and returns before the upload starts.
			file = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();// 用来存储图片的流的，读取到内存中.
				newbm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				fos.write(baos.toByteArray());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Util.showToastS(this, R.string.unknow_error);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Util.showToastS(this, R.string.unknow_error);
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

			new Thread(new Runnable() {
				@Override
				public void run() {
					// As when leaving the group, the message is sent even if the upload throws,
					// with obj null.
					Message msg = handler.obtainMessage(131080);
					try {
						msg.obj = ApiClient.changeSterIcon(app, app.getLoginUid(), json.optInt("fs_id"), file);
					} catch (AppException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Created along with the activity, so handleMessage runs on the thread that built it and can
	 * update the views directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131074:
				if (msg.obj != null) {
					Result res = (Result) msg.obj;
					Util.showToastS(SterSettings.this, res.getMessage());
					// After a successful leave, a broadcast carrying the group and user ids tells
					// other screens, and this screen closes.
					if (res.OK()) {
						Intent i = new Intent();
						i.setAction("jk.tortavia.com.cn.STER");
						i.putExtra("action", 131074);
						i.putExtra("fsID", json.optInt("fs_id"));
						i.putExtra("userID", app.getLoginUid());
						sendBroadcast(i);
						
						SterSettings.this.finish();
					}
				} else {
					Util.showToastS(SterSettings.this, R.string.unknow_error);
				}
				
				btnExit.setText("退出圈子");
				btnExit.setClickable(true);
				break;
			case 131080 :
				if(msg.obj != null) {
					Result res = (Result) msg.obj;
					// A successful upload sends a broadcast with the same action name, its own
					// action value and the group id. The result message is shown in either case.
					if(res.OK()) {
						Intent i = new Intent();
						i.setAction("jk.tortavia.com.cn.STER");
						i.putExtra("action", 131080);
						i.putExtra("fsID", json.optInt("fs_id"));
						sendBroadcast(i);
					}
					Util.showToastS(SterSettings.this, res.getMessage());
				} else {
					Util.showToastS(SterSettings.this, R.string.unknow_error);
				}
			break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
