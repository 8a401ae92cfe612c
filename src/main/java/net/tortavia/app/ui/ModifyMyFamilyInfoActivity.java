/*
 * Lets the user view and edit one family member's profile, seeded entirely from the static
 * MyFamilyActivity.family_map, and then save it to the server or delete the member. initView fills
 * the views and keeps a string or integer mirror of each field; setting() opens one dialog per
 * row, and each dialog writes both the mirror and the view. A new head picture goes from the
 * gallery or camera through a crop step into getImageToView, which saves a JPEG to file. Saving
 * starts one or two background threads whose JSON results come back through handler, which
 * refreshes the stored login info when the member is the logged-in user and broadcasts the change.
 * Deleting runs DelFamilyAsyncTask, whose result goes to mHandler2.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppConfig;
import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.User;
import net.velsaro.app.bean.Weather;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONObject;

public class ModifyMyFamilyInfoActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * View references are looked up in initView; the text views only display values, and the
	 * string members below are what gets sent.
	 */
	private TextView title;
	private TextView tv_save_family;
	private TextView name;
	private TextView relation;
	private TextView account;
	private RadioGroup sex;
	private TextView tel;
	private TextView birth;
	private TextView city;
	private TextView height;
	private TextView weight;
	private TextView wedding;
	private ImageView headpic;
	
	/**
	 * Mirrors of the editable fields, read by loadData and by handler; namestr is set equal to
	 * relationstr everywhere relation is set, so the name shown is the relation text.
	 */
	private String namestr;
	private String relationstr;
	private String sexstr;
	private String birthstr;
	private String weddingstr;
	private String telstr;
	private String provincestr;
	private String citystr;
	private String heightstr;
	private String weightstr;
	
	/**
	 * Parts of one combined address code, code = province*10000 + city*100 + area, so parts 12, 3
	 * and 4 combine to 120304.
	 */
	private int province_code;
	private int city_code;
	private int area_code;
	
	/**
	 * Shared progress dialog: onClick shows it on save and handler dismisses it after a result.
	 */
	private ProgressDialog dialog;
	private AppContext context;
	private BitmapManager manager;
	/**
	 * Scaled crop result from getImageToView; together with a non-null file it decides whether the
	 * head picture is uploaded.
	 */
	private Bitmap bmpFace;
	
	/**
	 * Used both as handler message codes and as the request selector in loadData, whose switch
	 * uses the literal values 1 and 2.
	 */
	private final static int HEADPIC = 1;
	private final static int MODIFY = 2;
	
	/**
	 * 修改家人选择地址
	 */
	private Integer[] city_codes;
	/**
	 * city_names and city_codes are rebuilt whenever a province is picked and are matched by
	 * index, relying on keySet and values of the same map iterating in the same order;
	 * province_names is filled once in initView.
	 */
	private String[] city_names;
	private String[] province_names;


	/**
	 * JPEG written by getImageToView; null until a photo is saved and reset to null when writing
	 * fails.
	 */
	private File file;
	
	
	
	/**
	 * 操作删除家人的handler
	 */
	private Handler mHandler2 = null;
	
	/**
	 * Login id from the intent, default 0; compared as text with fs_mem_id to hide the delete
	 * button.
	 */
	private int mnLoginId = 0;
	/**
	 * 家人ID
	 */
	private String fs_mem_id;
	
	/**
	 * 处理上传头像和修改资料的结果
	 */
	private Handler handler = new Handler(){

		// Runs on the main thread for both save requests; msg.obj is the server JSON, or null when
		// the request threw. After the switch, every message dismisses the dialog and sends a
		// local broadcast, even on failure, so with two requests each result broadcasts and the
		// first one dismisses the dialog.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HEADPIC:
				if (msg.obj != null) {
					JSONObject object = (JSONObject) msg.obj;
					// Only when the edited member is the logged-in user is the cached login record
					// updated, here with the new head picture path from the response.
					if (context.getLoginUid() == Integer.parseInt(MyFamilyActivity.family_map.get("key_userid"))) {
						User user = context.getLoginInfo();
						user.setFace(object.optString("mem_headpic", ""));
						context.saveLoginInfo(user);
					}
					Toast.makeText(context, object.optString("msg", "未知错误"), Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;
			case MODIFY:
				if (msg.obj != null) {
					JSONObject object = (JSONObject) msg.obj;
					if (context.getLoginUid() == Integer.parseInt(MyFamilyActivity.family_map.get("key_userid"))) {
						User user = context.getLoginInfo();
						// sexstr was set by loadData's background thread before this message was
						// sent; heightstr and weightstr must hold integer text here or parseInt
						// throws.
						user.setName(namestr);
						user.setAccount(MyFamilyActivity.family_map.get("key_account"));
						user.setBirth(birthstr);
						user.setGender(Integer.parseInt(sexstr));
						user.setHeight(Integer.parseInt(heightstr));
						user.setWeight(Integer.parseInt(weightstr));
						user.setMobile(telstr);
						user.setProvinceCode(province_code);
						user.setCityCode(city_code);
						user.setAreaCode(area_code);
						context.saveLoginInfo(user);
					}
					Toast.makeText(context, object.optString("msg", "未知错误"), Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			dialog.dismiss();
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ModifyMyFamilyInfoActivity.this);
			Intent mIntent = new Intent("jk.tortavia.com.cn.ModifyMyFamilyInfo");
			broadcastManager.sendBroadcast(mIntent);
		}
	};
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras must be read before initView, which compares fs_mem_id with mnLoginId.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_myfamily_info);
		Intent intent = getIntent();
		fs_mem_id = intent.getStringExtra("fs_mem_id");
		mnLoginId = intent.getIntExtra("login_id", 0);
		initView();
		initdata();
	}
	
	
	/**
	 * Creates the progress dialog and view references, then seeds every field from family_map;
	 * sex, province, city and area must be integer strings there.
	 */
	private void initView(){
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("上传中...");
		context = (AppContext) getApplicationContext();
		manager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		title = (TextView) findViewById(R.id.tv_title);
		tv_save_family = (TextView) findViewById(R.id.tv_save_family);
		tv_save_family.setOnClickListener(this);
		name = (TextView) findViewById(R.id.tv_name);
		relation = (TextView) findViewById(R.id.tv_relation);
		account = (TextView) findViewById(R.id.tv_account);
		sex = (RadioGroup) findViewById(R.id.rg_sex);
		tel = (TextView) findViewById(R.id.tv_tel);
		birth = (TextView) findViewById(R.id.tv_birth);
		city = (TextView) findViewById(R.id.tv_city);
		height = (TextView) findViewById(R.id.tv_height);
		weight = (TextView) findViewById(R.id.tv_weight);
		wedding = (TextView) findViewById(R.id.tv_wedding);
		headpic = (ImageView) findViewById(R.id.iv_headpic);
		
		title.setText("修改家人信息");
		// BitmapManager was built with the default user drawable, which it is given for use while
		// the picture loads.
		manager.loadRoundBitmap(MyFamilyActivity.family_map.get("key_headpic"), headpic);
		relationstr = MyFamilyActivity.family_map.get("key_relation");
		namestr = relationstr;
		name.setText(namestr);
		relation.setText(relationstr);
		account.setText(MyFamilyActivity.family_map.get("key_account"));
		// Value 1 checks male and 2 female; any other value leaves the group unchecked, which
		// loadData later sends as "0".
		switch (Integer.parseInt(MyFamilyActivity.family_map.get("key_sex"))) {
		case 1:
			sex.check(R.id.rb_male);
			break;
		case 2:
			sex.check(R.id.rb_female);
			break;

		default:
			break;
		}
		telstr = MyFamilyActivity.family_map.get("key_mobile");
		tel.setText(telstr);
		birthstr = MyFamilyActivity.family_map.get("key_birth");
		birth.setText(birthstr);
		province_code = Integer.parseInt(MyFamilyActivity.family_map.get("key_province"));
		city_code = Integer.parseInt(MyFamilyActivity.family_map.get("key_city"));
		area_code = Integer.parseInt(MyFamilyActivity.family_map.get("key_area"));
		// Combines the stored parts, e.g. 12, 3, 4 gives 120304; getAddress returns an array whose
		// first two entries are shown as province and city.
		int code = province_code * 10000 + city_code * 100 + area_code;
		String[] tempAddress = Weather.getAddress(code);
		provincestr = tempAddress[0];
		citystr = tempAddress[1];
		city.setText(provincestr + " " + citystr);
		weddingstr = MyFamilyActivity.family_map.get("key_wedding");
		wedding.setText(weddingstr);
		heightstr = MyFamilyActivity.family_map.get("key_height");
		height.setText(heightstr + " cm");
		weightstr = MyFamilyActivity.family_map.get("key_weight");
		weight.setText(weightstr + " kg");
		// Province names are the keys of Weather.map, in that map's iteration order.
		province_names = new String[Weather.map.keySet().size()];
		Weather.map.keySet().toArray(province_names);
		
		Log.i("dsfd", fs_mem_id+"|"+mnLoginId);
		// fs_mem_id must be non-null here; when it equals the login id the delete button is
		// hidden.
		if (fs_mem_id.equals(""+mnLoginId)) {//自己本人是不让删除的
			findViewById(R.id.btn_del_family).setVisibility(View.GONE);
		}
	}

	
	/**
	 * 初始化删除家人的handler
	 */
	public void initdata(){
		// Created in onCreate, so it exists before DelFamilyAsyncTask's thread can send to it.
		mHandler2 = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Matches the what value the delete thread sets on its message.
				case 131073:
					System.out.println(msg.obj+"=====");
					JSONObject mResult = (JSONObject) msg.obj;
					// A null result means the request threw; the toast is shown and the activity
					// stays open.
					if (mResult == null) {
						Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
						break;
					}
					Toast.makeText(context, mResult.optString("msg"), Toast.LENGTH_LONG).show();
					// On success a local ACTION_DELMEMBER broadcast is sent; any non-null result
					// finishes the activity whatever its type.
					if (mResult.optBoolean("type")) {
						LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ModifyMyFamilyInfoActivity.this);
						Intent mIntent = new Intent("ACTION_DELMEMBER");
						broadcastManager.sendBroadcast(mIntent);
					}
					
					finish();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
			
		};
		
		
	}

	/**
	 * Click handler for the back control; closes the screen without saving.
	 */
	public void back(View v){
		finish();
	}
	
	/**
	 * Click handler for the delete button; confirming in the dialog runs DelFamilyAsyncTask,
	 * cancelling does nothing.
	 */
	public void doMore(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout content = new LinearLayout(this);
		TextView tv = new TextView(this);
		content.addView(tv);
		switch (v.getId()) {
		case R.id.btn_del_family:
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
			dialog.setTitle("确定解除");
			dialog.setView(content);
			dialog.setPositiveButton("确定解除", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					System.out.println("确定解除");
					DelFamilyAsyncTask task = new DelFamilyAsyncTask();
					task.execute();
				}
			});
			
			dialog.setNegativeButton("取消", null);
			dialog.create().show();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shared click handler for the editable rows. One EditText with a 16dp top margin sits in a
	 * LinearLayout; each text case configures it and shows it in a dialog whose OK button copies
	 * the text into the string member and the view, while Cancel leaves both unchanged.
	 */
	@SuppressLint("DefaultLocale")
	public void setting(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		Calendar c = Calendar.getInstance();
		
		final EditText et = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 16dp to pixels for the current display density.
		int dp_16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		lp.topMargin = dp_16;
		et.setLayoutParams(lp);
		LinearLayout content = new LinearLayout(this);
		content.addView(et);
		
		switch (v.getId()) {
		case R.id.ll_headpic:
			// Item 0 starts the gallery with request code 0 and item 1 the camera with request
			// code 1; onActivityResult dispatches on those codes.
			String[] items = new String[]{getString(R.string.media_library),getString(R.string.camera)};
			AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog)).setTitle("修改头像").setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
					case 0:
						Intent intentFromGallery = new Intent();
						intentFromGallery.setType("image/*"); // 设置文件类型
						intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intentFromGallery, 0);
						break;
					case 1:
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// 判断存储卡是否可用，存储照片文件
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							// The camera writes to a file named from the hashed account under the
							// default image path; onActivityResult case 1 builds the same path, so
							// both must stay identical. Without mounted storage no output path is
							// given.
							intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(AppConfig.DEFAULT_SAVE_IMAGE_PATH,Util.MD5Lower16(MyFamilyActivity.family_map.get("key_account"))+".jpg")));
						}
						startActivityForResult(intentFromCapture, 1);
						break;
					default:
						break;
					}
				}
			});
			b.show();
			
			break;
		case R.id.ll_relation:
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setText(relationstr);
			builder.setTitle("输入关系");
			builder.setView(content);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					relationstr = et.getText().toString();
					namestr = relationstr;
					relation.setText(relationstr);
					name.setText(namestr);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			break;
		case R.id.ll_tel:
			// Limits the phone number to 11 digits.
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setText(telstr);
			builder.setTitle("输入手机号码");
			builder.setView(content);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					telstr = et.getText().toString();
					tel.setText(telstr);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			break;
		case R.id.ll_birth:
			int birth_year;
			int birth_month;
			int birth_day;
			
			// Parses the shown "yyyy-MM-dd" text; the month is reduced by one because
			// DatePickerDialog months start at 0, so "1980-07-15" opens at 1980, 6, 15. Empty text
			// opens at today.
			if (!StringUtils.isEmpty(birth.getText().toString())) {
				String[] temp = birth.getText().toString().split("-");
				birth_year = Integer.parseInt(temp[0]);
				birth_month = Integer.parseInt(temp[1]) - 1;
				birth_day = Integer.parseInt(temp[2]);
			}else {
				birth_year = c.get(Calendar.YEAR);
				birth_month = c.get(Calendar.MONTH);
				birth_day = c.get(Calendar.DAY_OF_MONTH);
			}
			
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Adds the month back and zero-pads, so (1980, 6, 5) becomes "1980-07-05".
					birthstr = String.format("%d-%02d-%02d", year,(monthOfYear+1),dayOfMonth);
					birth.setText(birthstr);
				}
			},birth_year,birth_month,birth_day).show();
			break;
		case R.id.ll_city:
			// Two steps: a province list, then a list of that province's cities, whose codes set
			// all three address parts.
			builder.setItems(province_names, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					provincestr = province_names[which];
					city_names = new String[Weather.map.get(province_names[which]).keySet().size()];
					city_codes = new Integer[Weather.map.get(province_names[which]).keySet().size()];
					Weather.map.get(province_names[which]).keySet().toArray(city_names);
					Weather.map.get(province_names[which]).values().toArray(city_codes);
					
					new AlertDialog.Builder(ModifyMyFamilyInfoActivity.this).setItems(city_names, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							citystr = city_names[which];
							int code = city_codes[which];
							city.setText(provincestr + " " + citystr);
							// Splits the combined code, e.g. 120304 gives province 12, city 1203 -
							// 1200 = 3, area 120304 - 120000 - 300 = 4.
							province_code = code / 10000;
							city_code = code / 100 - province_code * 100;
							area_code = code - province_code * 10000 - city_code * 100;
						}
					}).show();
				}
			}).show();
			break;
		case R.id.ll_wedding:
			int wedding_year;
			int wedding_month;
			int wedding_day;
			
			// Same parsing and defaults as the birth date.
			if (!StringUtils.isEmpty(wedding.getText().toString())) {
				String[] temp = wedding.getText().toString().split("-");
				wedding_year = Integer.parseInt(temp[0]);
				wedding_month = Integer.parseInt(temp[1]) - 1;
				wedding_day = Integer.parseInt(temp[2]);
			}else {
				wedding_year = c.get(Calendar.YEAR);
				wedding_month = c.get(Calendar.MONTH);
				wedding_day = c.get(Calendar.DAY_OF_MONTH);
			}
			
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					weddingstr = String.format("%d-%02d-%02d", year,(monthOfYear+1),dayOfMonth);
					wedding.setText(weddingstr);
				}
			},wedding_year,wedding_month,wedding_day).show();
			break;
		case R.id.ll_height:
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setText(heightstr);
			// Height, and weight below, are limited to three digits.
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			builder.setTitle("输入身高");
			builder.setView(content);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					heightstr = et.getText().toString();
					height.setText(heightstr + " cm");
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			break;
		case R.id.ll_weight:
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setText(weightstr);
			builder.setTitle("输入体重");
			builder.setView(content);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					weightstr = et.getText().toString();
					weight.setText(weightstr + " kg");
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			break;

		default:
			break;
		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only non-cancelled results are handled: request 0 is the gallery, 1 the camera, 2 the
		// crop.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 0:
				if (intent != null) {
					Uri uri = intent.getData();
					// Tries three ways to turn the returned Uri into a file path, each only when
					// the one before gave nothing, then looks up a content Uri for that path; any
					// failure shows a toast and stops.
					String path = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
					// 如果是标准Uri
					if (StringUtils.isEmpty(path)) {
						path = ImageUtils.getAbsoluteImagePath(this, uri);
					}
					if (path == null) {
						path = ImageUtils.getPath(this, uri);
					}
					if (path == null) {
						Util.toastS(this, "获取数据失败!");
						return;
					}
					Uri newUri = ImageUtils.queryUriforImage(this, path);
					if (newUri == null) {
						Util.toastS(this, "获取数据失败!");
						return;
					}
					startPhotoZoom(newUri);
				}
				break;
			case 1:
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Crops the file the camera wrote, at the same hashed-account path; without
					// storage only a toast is shown.
					startPhotoZoom(Uri.fromFile(new File(AppConfig.DEFAULT_SAVE_IMAGE_PATH,Util.MD5Lower16(MyFamilyActivity.family_map.get("key_account"))+".jpg")));
				}else {
					Util.toastL(this, R.string.no_storage);
				}
				break;
			case 2:
				if (intent != null) {
					getImageToView(intent);
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Asks a crop activity for a square 320x320 image; with return-data the bitmap comes back in
	 * the "data" extra under request code 2.
	 */
	@SuppressLint("SdCardPath")@SuppressWarnings("deprecation")
	public void startPhotoZoom(Uri uri) {
		final Intent intent = new Intent("com.android.camera.action.CROP");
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

		startActivityForResult(intent, 2);
	}
	
	/**
	 * Takes the cropped bitmap from the "data" extra, scales it, writes it to file as JPEG and
	 * shows it rounded; a missing extra or bitmap leaves everything unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo == null) {
				return;
			}
			
			int w = photo.getWidth(); // 得到图片的宽，高
			int h = photo.getHeight();

			Matrix matrix = new Matrix();

			// Scales to 128x128 whatever the input size, e.g. 320x320 gives factors of 0.4 for
			// both sides.
			float scaleWidht = ((float) 128 / w); // 得到缩放的倍数
			float scaleHeight = ((float) 128 / h);

			matrix.postScale(scaleWidht, scaleHeight);
			
			bmpFace = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
			
			// 保存头像到本地
			file = new File(AppConfig.DEFAULT_SAVE_IMAGE_PATH,Util.MD5Lower16(MyFamilyActivity.family_map.get("key_account"))+".jpg");
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmpFace.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				fos.write(baos.toByteArray());
				fos.close();
			} catch (FileNotFoundException e) {
				// A failed write sets file to null, so saving skips the head picture upload while
				// the new picture is still shown.
				file = null;
				e.printStackTrace();
			} catch (IOException e) {
				file = null;
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (bmpFace!=null) {
				// The radius is half the longer side, 64 for the 128x128 bitmap, which makes the
				// picture a circle.
				Bitmap rounded = ImageUtils.getRoundedCornerBitmap(bmpFace, (bmpFace.getWidth() >= bmpFace.getHeight() ? bmpFace.getWidth()/2 : bmpFace.getHeight()/2));
				headpic.setImageBitmap(rounded);
			}
		}
	}
	
	
	/**
	 * Saving always starts the profile update, and starts the head picture upload first only when
	 * a new photo was saved; both run on separate threads, so their results can reach handler in
	 * either order.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save_family:
			dialog.show();
			if (file != null && bmpFace != null) {
				loadData(HEADPIC);
			}
			loadData(MODIFY);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds the parameters for the given request and posts them on a new thread; the message
	 * comes from handler with that what value, and if the post throws, msg.obj stays null and
	 * handler shows a failure toast.
	 */
	private void loadData(final int what){
		new Thread(new Runnable(){
			public void run() {
				Message msg = handler.obtainMessage(what);
				HashMap<String, Object> params = new HashMap<String, Object>();
				
				switch (what) {
				case 1:
					params.put("action", "setuserhead");
					params.put("userid", MyFamilyActivity.family_map.get("key_userid"));
					// Always 1 when reached from onClick, which checks file first.
					params.put("filenum", file == null ? 0 : 1);
					break;
				case 2:
					params.put("action", "memberinfoedits");
					params.put("userid", context.getLoginUid());
					params.put("foruserid", MyFamilyActivity.family_map.get("key_userid"));
					params.put("mem_birth", birthstr);
					params.put("marry_date", weddingstr);
						
					// Reads the radio group on the background thread and stores sexstr for handler
					// to use when the reply arrives.
					switch (sex.getCheckedRadioButtonId()) {
					case R.id.rb_male:
						sexstr = "1";
						break;
					case R.id.rb_female:
						sexstr = "2";
						break;
					default:
						sexstr = "0";
						break;

					}
						
					
					params.put("mem_sex", sexstr);
					// The relation text is sent as the member's relation field.
					params.put("guanxi", namestr);
					params.put("men_tizhong", weightstr);
					params.put("men_shengao", heightstr);
					params.put("mem_mobile", telstr);
					params.put("mem_province", province_code);
					params.put("mem_city", city_code);
					params.put("mem_area", area_code);
					break;

				default:
					break;
				}
				
				try {
					// The picture request attaches file under the "img0" key and posts to one
					// endpoint; the profile request sends no files and posts to another.
					if (what == HEADPIC) {
						Map<String, File> files = null;
						if (file != null) {
							files = new HashMap<String, File>();
							files.put("img0", file);
						}
						
						msg.obj = context.postJSONObject("http://jk.tortavia.com.cn/action/json_201411/userdata.jsp", params, files);
						
					}else if (what == MODIFY) {
						msg.obj = context.postJSONObject("http://jk.tortavia.com.cn/action/json_201411/login.jsp", params, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	

	
	/**
	 * doInBackground checks the network and, when connected, starts a thread that requests the
	 * deletion and sends the result to mHandler2; the task itself always returns false and its pre
	 * and post steps only call super. With no connection nothing is sent, so no toast appears and
	 * the screen stays open.
	 */
	private class DelFamilyAsyncTask extends AsyncTask<Void, Integer, Boolean>{
		ProgressDialog progressDialog;
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			new net.velsaro.app.bean.Result();
			
			if (ModifyMyFamilyInfoActivity.this.context.isNetworkConnected()) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						final Message msg = new Message();
						// Anonymous HashMap subclass whose initializer fills the action, login uid
						// and member id.
						HashMap<String, Object> mParams = new HashMap<String, Object>() {{
							put("action", "delmember");
							put("userid", ModifyMyFamilyInfoActivity.this.context.getLoginUid());
							put("fs_mem_id", fs_mem_id);
						}};
						try {
							// what is set before the request, so a request that throws still
							// reaches mHandler2's case with a null obj, which shows a failure
							// toast without finishing.
							msg.what = 131073;
							msg.obj = ModifyMyFamilyInfoActivity.this.context.getJSONObject(0, "", "http://jk.tortavia.com.cn/action/json_201411/friendster.jsp", true, mParams);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mHandler2.sendMessage(msg);
					}
				}).start();
				
			}
			
			
			return false;
		}
		
	}



	
}
