/*
 * An Android screen that edits a user profile in one of two modes chosen by the "userid" intent
 * extra. With 0 it edits the logged-in user from the cached login info; otherwise it fetches that
 * user's data on a background thread behind a progress dialog, and the password row turns into a
 * relationship-remark editor. Each row tap opens a dialog that writes into the working copy
 * userTmp and its label, and save uploads userTmp through UploadProfileAsyncTask. Avatar changes
 * go from gallery or camera through a crop request to a scaled JPEG that is uploaded on a thread.
 * Every worker thread posts a Message whose what-code is matched in the shared handler, which
 * updates views on the main thread.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.User;
import net.velsaro.app.bean.Weather;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONObject;

public class EditMyProfile extends BaseActivity {
	public static final String TAG = "EditMyProfile";
	/**
	 * One file in the external storage root serves two uses: it is the camera's output target and
	 * it is overwritten with the cropped avatar that is uploaded.
	 */
	private static final String IMAGE_FILE_NAME = "faceImagelogo.jpg";
	private AppContext app;
	private BitmapManager bmpManager;
	private JSONObject userObject;
	/**
	 * Set by getImageToView before the upload thread starts, and read by that thread.
	 */
	private File file;
	/**
	 * Only meaningful when viewing another user: it is loaded from "fs_name", edited through the
	 * password row and sent along with every changeProfile call.
	 */
	private String strRemark;

	////////////////////////////////布局变量/////////////////////////////////////
	private ImageView imgIcon;
	private TextView txtAccount;
	private TextView txtNick;
	private TextView txtBirth;
	private TextView txtSex;
	private TextView txtHeight;
	private TextView txtWeight;
	private TextView txtCity;
	private TextView txtphone;
	private TextView txtPsw;

	private User user;
	/**
	 * 0 selects own-profile mode; any other value is the uid of the user being viewed.
	 */
	private int userid=0;
	/**
	 * Working copy that every dialog edits; values reach user and the saved login info only after
	 * a successful save in own-profile mode.
	 */
	private User userTmp=new User();

	/**
	 * Created in onCreate only when userid is not 0, and again in onPreExecute; the load handler
	 * and onPostExecute dismiss it.
	 */
	private Dialog progressDialog;

	private EditText inputView;
	private EditText oldPsw;
	private EditText newPsw;
	private EditText confirmPsw;
	private View view;
	private String strOldPsw;
	private String strNewPsw;
	private String strConfirmPsw;
	/**
	 * Reused by the avatar and gender dialogs; each case fills it just before showing its own
	 * dialog.
	 */
	private String[] items;
	private String[] proviceNames;

	/**
	 * Packed location code, province*10000 + city*100 + area; province 12, city 3 and area 4 give
	 * 120304.
	 */
	private int cityCode;
	private String strProvice;
	private String strCity;
	/**
	 * mMonth is one-based, unlike DatePicker and Calendar months.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AppContext)getApplication();
		userid = getIntent().getIntExtra("userid", 0);
		user = app.getLoginInfo();
		// The key order of Weather.map fixes the province list order, and the city dialog indexes
		// back into this same array.
		proviceNames = new String[Weather.map.keySet().size()];
		Weather.map.keySet().toArray(proviceNames);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.logo_default1));
		setContentView(R.layout.edit_myprofile);


		imgIcon = (ImageView) findViewById(R.id.edit_myprofile_img_icon);
		txtAccount = (TextView) findViewById(R.id.edit_myprofile_txt_account);
		txtNick = (TextView) findViewById(R.id.edit_myprofile_txt_nick);
		txtphone = (TextView) findViewById(R.id.edit_myprofile_txt_phone);
		txtBirth = (TextView) findViewById(R.id.edit_myprofile_txt_birth);
		txtSex = (TextView) findViewById(R.id.edit_myprofile_txt_sex);
		txtHeight = (TextView) findViewById(R.id.edit_myprofile_txt_height);
		txtWeight = (TextView) findViewById(R.id.edit_myprofile_txt_weight);
		txtCity = (TextView) findViewById(R.id.edit_myprofile_txt_city);
		txtPsw = (TextView) findViewById(R.id.edit_myprofile_txt_psw);

		if(userid==0){
			// Packs the three stored codes the same way the city dialog unpacks them.
			cityCode=user.getProvinceCode() * 10000 + user.getCityCode() * 100 + user.getAreaCode();
			// Index 0 of the result is used as the province name and index 1 as the city name.
			String[] tempAddress=Weather.getAddress(cityCode);
			strProvice=tempAddress[0];
			strCity=tempAddress[1];

			txtAccount.setText(user.getAccount());
			txtphone.setText(user.getMobile());
			txtCity.setText(strProvice+" "+strCity);
			// Copies the current values so fields the user leaves untouched are still sent
			// unchanged on save.
			userTmp.setProvinceCode(user.getProvinceCode());
			userTmp.setCityCode(user.getCityCode());
			userTmp.setAreaCode(user.getAreaCode());
			userTmp.setMobile(user.getMobile());
			userTmp.setAccount(user.getAccount());
			userTmp.setUid(user.getUid());
			userTmp.setGender(user.getGender());

			// Gender 2 shows female and every other value shows male, which matches the gender
			// dialog storing which+1.
			if(user.getGender()==2){
				txtSex.setText("女");
			}else {
				txtSex.setText("男");
			}

			// Only non-empty name, positive height and weight, and non-empty birth are copied;
			// anything else keeps the default of a new User.
			if (user.getName()!=null&&user.getName().length() > 0) {
				txtNick.setText(user.getName());
				userTmp.setName(user.getName());
			}

			if (user.getHeight() > 0) {
				txtHeight.setText(user.getHeight() + "cm");
				userTmp.setHeight(user.getHeight());
			}

			if (user.getWeight() > 0) {
				txtWeight.setText(user.getWeight() + "kg");
				userTmp.setWeight(user.getWeight());
			}

			if (user.getBirth()!=null&&user.getBirth().length() > 0) {
				txtBirth.setText(user.getBirth());
				userTmp.setBirth(user.getBirth());
				userTmp.setAge(user.getAge());
			}

			if(!StringUtils.isEmpty(user.getFace())&&user.getFace().startsWith("http://")){
				bmpManager.loadBitmap(
						user.getFace(), imgIcon);
			}else {
				imgIcon.setImageResource(R.drawable.logo_default1);
			}
		}else{
			// The uid must be set before loadUserData, because its thread reads it for both the
			// cache key and the request.
			userTmp.setUid(userid);
			loadUserData(true);

			// Back can dismiss this dialog, but the empty cancel listener leaves the load thread
			// running, and its handler still fills the views.
			progressDialog = ProgressDialog.show(this,null,"请稍后",true,true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_myprofile_title:
			finish();
			break;
		case R.id.edit_myprofile_save:
			// A name of 1 or 2 characters is rejected as too short, for example "ab", and one over
			// 32 as too long; the nickname dialog's filter already caps typed input at 32.
			if(userTmp.getName()==null||userTmp.getName().length()<1){
				Util.toastS(this, "昵称不能为空");
			}else if(userTmp.getName().length()<3){
				Util.toastS(this, "昵称最小长度为3个字符");
			}else if(userTmp.getName().length()>32){
				Util.toastL(this, "昵称最大长度为32个字符");
			}else{
				// The upload runs off the main thread; onPreExecute shows the submit dialog first.
				UploadProfileAsyncTask uploadWeiboTask = new UploadProfileAsyncTask();
				uploadWeiboTask.execute(userTmp);
			}
			break;
		case R.id.edit_myprofile_item_icon:// 修改头像            
			// Entry 0 starts the gallery with request code 0 and entry 1 starts the camera with
			// code 1; onActivityResult routes on these codes.
			items = new String[] { getString(R.string.media_library),
					getString(R.string.camera) };
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
			.setTitle("修改头像")
			.setCancelable(true)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // 从媒体库选择  
						Intent intentFromGallery = new Intent();
						intentFromGallery.setType("image/*"); // 设置文件类型
						intentFromGallery
						.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intentFromGallery,
								0);
						break;
					case 1: // 拍照上传
						Intent intentFromCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// 判断存储卡是否可以用，可用进行存储  
						if (hasSdcard()) {

							intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											IMAGE_FILE_NAME)));
						}
						startActivityForResult(
								intentFromCapture, 1);
						break;
					}
				}
			}).show();
			break;
		case R.id.edit_myprofile_item_nick://昵称
			inputView = new EditText(this);
			// The 32-character filter matches the save check's maximum.
			inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
			inputView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			inputView.setText(userTmp.getName());
			inputView.setSingleLine();
			new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.Dialog))
			.setView(inputView)
			.setTitle("修改昵称")
			.setCancelable(true)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					String input = inputView.getText().toString();
					// Empty input is ignored, so this dialog cannot clear the nickname.
					if (input != null
							&& input.length() > 0) {
						txtNick.setText(input);
						userTmp.setName(input);
					}
				}
			}).show();
			break;
		case R.id.edit_myprofile_item_phone://绑定手机
			// Cookies and cache are cleared on every tap of this row, before the choice between
			// going straight to binding and first asking to confirm.
			app.cleanCookie();
			app.clearAppCache();
			if(StringUtils.isEmpty(userTmp.getMobile())){
				Intent intent = new Intent(this, BindingAccount.class);
				// The uid is passed as a String extra, not an int.
				intent.putExtra("userid", new StringBuilder(String.valueOf(userTmp.getUid())).toString());
				intent.putExtra("mobile", userTmp.getMobile());
				intent.putExtra("isjump", "isjump");
				startActivity(intent);
			}else{
				inputView = new EditText(this);
				inputView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				inputView.setText(userTmp.getMobile());
				inputView.setFocusable(false);
				inputView.setSingleLine();
				new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
				.setView(inputView)
				.setTitle("是否修改绑定手机号")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(EditMyProfile.this, BindingAccount.class);
						intent.putExtra("userid", new StringBuilder(String.valueOf(userTmp.getUid())).toString());
						intent.putExtra("mobile", userTmp.getMobile());
						intent.putExtra("isjump", "isjump");
						startActivity(intent);
					}
				}).show();
			}
			break;
		case R.id.edit_myprofile_item_birth://出生日期
			// A birth string shorter than 8 characters counts as missing and is replaced by the
			// default birth string. Both day-of-year corrections can never hold for the first day
			// of the first month, so age becomes the current year minus the default year.
			if(userTmp.getBirth()==null||userTmp.getBirth().length()<8){
				userTmp.setBirth("1990-01-01");
				Calendar calendar_tmp = Calendar.getInstance();
				int age=calendar_tmp.get(Calendar.YEAR)-1990;
				if (1 > calendar_tmp.get(Calendar.MONTH)+1)
				{
					age--;
				}
				else if (1 == calendar_tmp.get(Calendar.MONTH)+1 && 1 > calendar_tmp.get(Calendar.DAY_OF_MONTH))
				{
					age--;
				}

				userTmp.setAge(age);
			}
			// Expects three numeric parts, year-month-day. The unpadded form written below, such
			// as "-3-7", still parses because Integer.parseInt accepts it.
			final String[] strValue=userTmp.getBirth().split("-");
			mYear=Integer.parseInt(strValue[0]);
			mMonth=Integer.parseInt(strValue[1]);
			mDay=Integer.parseInt(strValue[2]);
			// The dialog opens at mMonth-1 because DatePicker months are zero-based; the listener
			// adds 1 back before storing.
			DatePickerDialog datePickerDialog= new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear+1;
					mDay = dayOfMonth;
					txtBirth.setText(new StringBuilder().append(mYear).append("-")
							.append(mMonth).append("-").append(mDay));
					userTmp.setBirth(new StringBuilder().append(mYear).append("-")
							.append(mMonth).append("-").append(mDay).toString());

					Calendar calendar_tmp = Calendar.getInstance();
					// Age drops by one when this year's birthday is still ahead. Born in month 10
					// on day 5 with today month 10 day 3, the months match and 5 > 3, so age is
					// reduced.
					int age=calendar_tmp.get(Calendar.YEAR)-mYear;
					// Calendar.MONTH is zero-based while mMonth is one-based
					if (mMonth > calendar_tmp.get(Calendar.MONTH)+1)
					{
						age--;
					}
					else if (mMonth == calendar_tmp.get(Calendar.MONTH)+1 && mDay > calendar_tmp.get(Calendar.DAY_OF_MONTH))
					{
						age--;
					}

					userTmp.setAge(age);

				}
			}, mYear, mMonth-1, mDay);
			datePickerDialog.setCancelable(true);
			datePickerDialog.setCanceledOnTouchOutside(true);
			datePickerDialog.show();
			break;
		case R.id.edit_myprofile_item_sex://性别
			items = new String[] { getString(R.string.male),
					getString(R.string.female) };
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
			.setTitle("修改性别")
			.setCancelable(true)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					txtSex.setText(items[which]);
					// Entry 0 (male) stores gender 1 and entry 1 (female) stores gender 2,
					// matching the gender==2 checks elsewhere.
					userTmp.setGender(which + 1);
				}
			}).show();
			break;
		case R.id.edit_myprofile_item_height://身高
			// Range is 30 to 250 cm, and the picker starts at 170 when no height is set.
			NumberPicker mPicker=new NumberPicker(this);
			mPicker.setMinValue(30);
			mPicker.setMaxValue(250);
			if(userTmp.getHeight()==0){
				mPicker.setValue(170);
			}else {
				mPicker.setValue(userTmp.getHeight());
			}
			// userTmp changes on every wheel move, before the button is pressed; the label only
			// updates in the button handler.
			mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

				@Override
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					userTmp.setHeight(newVal);
				}
			});
			new AlertDialog.Builder(this)
			.setTitle("修改身高 (cm)")
			.setView(mPicker)
			.setCancelable(true)
			.setNegativeButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// If the wheel was never moved on a first edit, userTmp height stays 0 while
					// the label shows 170.
					txtHeight.setText(new StringBuilder().append(userTmp.getHeight()==0?170:userTmp.getHeight()).append("cm"));
				}
			}).create().show();
			break;
		case R.id.edit_myprofile_item_weight://体重
			// Range is 10 to 150 kg, starting at 60 when unset, with the same update behaviour as
			// the height picker.
			NumberPicker mPicker2=new NumberPicker(this);
			mPicker2.setMinValue(10);
			mPicker2.setMaxValue(150);
			if(userTmp.getWeight()==0){
				mPicker2.setValue(60);
			}else {
				mPicker2.setValue(userTmp.getWeight());
			}

			mPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal,
						int newVal) {
					userTmp.setWeight(newVal);
				}
			});
			new AlertDialog.Builder(this)
			.setTitle("修改体重 (kg)")
			.setView(mPicker2)
			.setCancelable(true)
			.setNegativeButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {

					txtWeight.setText(new StringBuilder().append(userTmp.getWeight()==0?60:userTmp.getWeight()).append("kg"));
				}
			}).create().show();		
			break;
		case R.id.edit_myprofile_item_city://城市
			// Two nested dialogs: the province choice opens a list of that province's cities.
			new AlertDialog.Builder(this)
			.setItems(proviceNames, new DialogInterface.OnClickListener() {
				private String[] cityNames;
				private Integer[] cityCodes;

				@Override
				public void onClick(DialogInterface dialog, int which) {
					strProvice=proviceNames[which];
					// Names and codes come from the keySet and values of the same map, which
					// iterate in matching order, so index which pairs a city name with its code.
					cityNames = new String[Weather.map.get(proviceNames[which]).keySet().size()];
					cityCodes = new Integer[Weather.map.get(proviceNames[which]).keySet().size()];
					Weather.map.get(proviceNames[which]).keySet().toArray(cityNames);
					Weather.map.get(proviceNames[which]).values().toArray(cityCodes);
					new AlertDialog.Builder(EditMyProfile.this)
					.setItems(cityNames, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							strCity=cityNames[which];
							cityCode=cityCodes[which];
							txtCity.setText(strProvice+" "+strCity);
							// Unpacks the code. 120304 gives province 12, city 1203-1200 = 3 and
							// area 120304-120000-300 = 4.
							int proviceCode=cityCode/10000;
							int cityCode_tmp=cityCode/100-proviceCode*100;
							int areaCode_tmp=cityCode-proviceCode*10000-cityCode_tmp*100;
							userTmp.setProvinceCode(proviceCode);
							userTmp.setCityCode(cityCode_tmp);
							userTmp.setAreaCode(areaCode_tmp);
						}
					}).show();
				}
			}).show();
			break;
		case R.id.edit_myprofile_item_psw://密码
			// Own profile changes the password; for another user this row edits the remark, which
			// is sent on save.
			if(userid==0){
				view = LayoutInflater.from(EditMyProfile.this).inflate(
						R.layout.edit_password, null);
				oldPsw=(EditText) view.findViewById(R.id.edit_psw_old);
				newPsw=(EditText) view.findViewById(R.id.edit_psw_new);
				confirmPsw=(EditText) view.findViewById(R.id.edit_psw_confirm);
				new AlertDialog.Builder(
						new ContextThemeWrapper(this, R.style.Dialog))
				.setTitle("修改密码")
				.setView(view)
				.setCancelable(true)
				.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						strOldPsw = oldPsw.getText().toString();
						strNewPsw = newPsw.getText().toString();
						strConfirmPsw = confirmPsw.getText().toString();
						// The request only runs when every check in isPswInputStatusOK passes;
						// that check reads the three fields set just above.
						if (isPswInputStatusOK()) {
							new Thread( new Runnable() {
								@Override
								public void run() {
									// The message is obtained before the call, so if the call
									// throws, obj stays null and the handler shows a connection
									// error.
									Message msg = handler.obtainMessage(131096);
									try {
										@SuppressWarnings("serial")
										HashMap<String, Object> params = new HashMap<String, Object>(){
											{

												put("action", "setpwd");
												put("userid", userTmp.getUid());
												put("oldPassword", strOldPsw);
												// The confirm value equals the new value once
												// validation has passed.
												put("newPassword", strConfirmPsw);
											}
										};
										msg.obj = app.getResult("http://api.healthapp.example/action/json_201411/login.jsp", params, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
									handler.sendMessage(msg);
								}
							}).start();
						}
					}
				}).show();
			}else{
				inputView = new EditText(this);
				inputView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				inputView.setText(strRemark);
				inputView.setSingleLine();
				new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
				.setView(inputView)
				.setTitle("修改备注")
				.setCancelable(true)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						String input = inputView.getText().toString();
						if (input != null&& input.length() > 0) {
							txtPsw.setText(input);
							strRemark=input;
						}
					}
				}).show();
			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results from any request are ignored.
		if(resultCode!= RESULT_CANCELED){
			switch(requestCode){
			case 0:  // 如果是直接从相册获取
				if(data!=null){
					Uri uri=data.getData();
					// Three lookups are tried in turn to turn the returned Uri into a file path;
					// if all fail, a toast is shown and nothing else happens.
					String thePath=ImageUtils.getAbsolutePathFromNoStandardUri(uri);

					//如果是标准Uri  
					if(StringUtils.isEmpty(thePath)){
						thePath=ImageUtils.getAbsoluteImagePath(this, uri);
					}
					if(thePath==null){
						thePath=ImageUtils.getPath(this, uri);
					}
					if(thePath==null){
						Util.toastS(this, "获取数据失败!");
						return;
					}
					// The path is turned back into a media Uri for the crop intent.
					Uri uri_tmp=ImageUtils.queryUriforImage(this,thePath);
					if(uri_tmp==null){
						Util.toastS(this, "获取数据失败!");
						return;
					}else{
						startPhotoZoom(uri_tmp);			
					}

				}
				break; 
			case 1:  // 如果是调用相机拍照时
				if(hasSdcard()){
					// The photo is read from the file named in EXTRA_OUTPUT, not from the returned
					// intent.
					startPhotoZoom(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory()+"/"+IMAGE_FILE_NAME)));
				}else{
					Util.toastL(this, R.string.no_storage);
				}
				break;
			// Request code 2 is the crop started by startPhotoZoom.
			case 2:
				if(data!=null){
					getImageToView(data);
				}
				break;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/** 
	 *  裁剪后头像显示 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		// The crop returns its bitmap inline under "data" because startPhotoZoom sets return-data
		// to true.
		Bundle extras = data.getExtras();
		Bitmap photo=null;
		if (extras == null) {
			return;
		}
		photo = extras.getParcelable("data");
		if (photo == null) {
			return;
		}
		int w = photo.getWidth();//获取事先选好的头像 
		int h = photo.getHeight();
		Matrix matrix = new Matrix();
		// Scales to 128x128 whatever the aspect ratio; a 320x320 crop gives a factor of 128/320 =
		// 0.4 on both axes.
		float scaleWidht = ((float) 128 / w);//按照固定大小对图片进行缩放 
		float scaleHeight = ((float) 128 / h);
		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap bmpMyFace = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
		imgIcon.setImageBitmap(bmpMyFace);

		// Overwrites the same file the camera writes to.
		String strPath= Environment.getExternalStorageDirectory()+"/"+IMAGE_FILE_NAME;
		file= new File(strPath);  
		FileOutputStream outputStream = null;
		try {  
			outputStream = new FileOutputStream(file);  
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
			// Compresses to JPEG at quality 80 in memory, then writes the bytes to the file.
			bmpMyFace.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);  
			outputStream.write(byteArrayOutputStream.toByteArray());  
			outputStream.close(); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A failed write returns before the upload, so the view shows the new face but nothing
			// is sent.
			return;
		} catch (IOException e) { 
			e.printStackTrace(); 
			return;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		// The avatar upload runs off the main thread; its result comes back as code 131080, or
		// with a null obj if the call throws.
		new Thread(){
			public void run() { 
				Message msg = handler.obtainMessage(131080);
				try{
					msg.obj=ApiClient.changeIcon(app, userTmp.getUid(), file);
				} catch(AppException e){
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();

	}
	private Handler handler = new Handler(){
		// Runs on the main thread. Each case matches the what-code of one sender: 131081 from
		// loadUserData, 131080 from the avatar upload and 131096 from the password change.
		public void handleMessage(Message msg) { 
			switch (msg.what){
			case -1:
				Util.toastS(EditMyProfile.this, R.string.unknow_error);
			case 131073:
				user=app.getLoginInfo();
				txtphone.setText(user.getMobile());
				break;
			case 131081:
				if(msg.obj!=null){
					userObject=(JSONObject)msg.obj;
					// A true "type" flag marks success; otherwise the server's "msg" is shown, or
					// the unknown-error text when it is absent.
					if(userObject.optBoolean("type", false)){
						userTmp.setName(userObject.optString("mem_name"));
						userTmp.setMobile(userObject.optString("mem_mobile"));
						userTmp.setAccount(userObject.optString("mem_username"));
						userTmp.setFace(userObject.optString("mem_headpic"));
						userTmp.setHeight(userObject.optInt("men_shengao"));
						userTmp.setWeight(userObject.optInt("men_tizhong"));
						userTmp.setBirth(userObject.optString("mem_birth"));
						// If the location keys are missing, the provided defaults are used
						// instead.
						userTmp.setProvinceCode(userObject.optInt("mem_province", 10128));
						userTmp.setCityCode(userObject.optInt("mem_city", 1));
						userTmp.setAreaCode(userObject.optInt("mem_area", 0));
						userTmp.setGender(userObject.optInt("mem_sex", 0));
						strRemark=userObject.optString("fs_name");
						txtPsw.setText(strRemark);
						
						((TextView) findViewById(R.id.edit_myprofile_txt_psw_title)).setText("关系备注");

						if(!StringUtils.isEmpty(userTmp.getFace())&&userTmp.getFace().startsWith("http://")){
							bmpManager.loadBitmap(userTmp.getFace(), imgIcon);
						}else {
							imgIcon.setImageResource(R.drawable.logo_default1);
						}

						txtNick.setText(userTmp.getName());
						txtBirth.setText(userTmp.getBirth());
						if(userTmp.getHeight()>0){
							txtHeight.setText(userTmp.getHeight()+"cm");
						}
						if(userTmp.getWeight()>0){
							txtWeight.setText(userTmp.getWeight()+"kg");
						}

						if(userTmp.getGender()==2){
							txtSex.setText("女");
						}else {
							txtSex.setText("男");
						}
						// Rebuilds the packed code and the location names the same way onCreate
						// does for the logged-in user.
						cityCode=userTmp.getProvinceCode() * 10000 + userTmp.getCityCode() * 100 + userTmp.getAreaCode();
						String[] tempAddress=Weather.getAddress(cityCode);
						strProvice=tempAddress[0];
						strCity=tempAddress[1];
						txtAccount.setText(userTmp.getAccount());
						txtphone.setText(userTmp.getMobile());
						txtCity.setText(strProvice+" "+strCity);

					}else{
						Util.toastS(EditMyProfile.this, userObject.optString("msg", getString(R.string.unknow_error)));
					}

				}else{
					Util.toastS(EditMyProfile.this, R.string.load_failed);
				}
				// This dialog exists because onCreate shows it in the same mode that calls
				// loadUserData.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			case 131080:
				if(msg.obj!=null){
					net.velsaro.app.bean.Result result=(net.velsaro.app.bean.Result)msg.obj;
					if(result.OK()){
						String strFace;
						strFace=(String) result.getObject();
						if(!StringUtils.isEmpty(strFace)&&strFace.startsWith("http://")){
							bmpManager.loadBitmap(strFace, imgIcon);
							user.setFace(strFace);
							app.saveLoginInfo(user);
							Intent intent=new Intent();
							intent.setAction("jk.tortavia.com.cn.PROFILE");
							intent.putExtra("action", 131080);
							intent.putExtra("url", strFace);
							sendBroadcast(intent);
						}
					}
					Util.toastS(EditMyProfile.this, result.getMessage());
				}else{
					Util.toastS(EditMyProfile.this, R.string.connection_error);
				}
				break;
			case 131096:
				if (msg.obj != null) {
					net.velsaro.app.bean.Result result=(net.velsaro.app.bean.Result)msg.obj;
					if (result.OK()) {
						// Stores the new password so a later old-password check compares against
						// it.
						user.setPwd(strConfirmPsw);
						app.saveLoginInfo(user);
					}
					Util.toastS(EditMyProfile.this, result.getMessage());
				} else {
					Util.toastS(EditMyProfile.this,R.string.connection_error);
				}
				break;
			}
		};
	};
	/**
	 * Fetches user data on a thread through app.getJSONObject with a per-user cache key, passing
	 * isRefresh along, and posts the result as 131081; an exception leaves obj null, which shows
	 * the load-failed toast.
	 */
	public void loadUserData(final boolean isRefresh){

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = null;
				msg =handler.obtainMessage(131081);
				String key="userdata"  +userTmp.getUid();
				@SuppressWarnings("serial")
				HashMap<String, Object> params = new HashMap<String, Object>(){
					{
						put("action", "userdata");
						put("userid", userTmp.getUid());
						put("mem_userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					msg.obj  =app.getJSONObject(key, "http://api.healthapp.example/action/json_201411/userdata.jsp",
							isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * Requests a 1:1 crop at 320x320 with the bitmap returned inline, under request code 2.
	 */
	public void startPhotoZoom(Uri uri){
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}
	/** 
	 * 检测修改密码时各输入控件的状态是否正常 
	 *  
	 * @return
	 */
	public boolean isPswInputStatusOK() {
		// Checks run in order: each field is non-empty, each length is 3 to 32, the old password
		// equals the stored one and the confirm value equals the new one. The first failure shows
		// a toast and returns false.
		boolean isOK = false;
		if (strOldPsw==null||strOldPsw.length() < 1) {
			Util.toastL(this, "密码不能为空");
		} else if(strNewPsw==null||strNewPsw.length() < 1){
			Util.toastL(this, "密码不能为空");
		} else if(strConfirmPsw==null||strConfirmPsw.length() < 1){
			Util.toastL(this, "密码不能为空");
		} else if (strOldPsw.length() < 3) {
			Util.toastL(this, "密码最小长度为3");
		} else if (strOldPsw.length() > 32) {
			Util.toastL(this, "密码最大长度为32");
		} else if (strNewPsw.length() < 3) {
			Util.toastL(this, "密码最小长度为3");
		} else if (strNewPsw.length() > 32) {
			Util.toastL(this, "密码最大长度为32");
		} else if (strConfirmPsw.length() < 3) {
			Util.toastL(this, "密码最小长度为3");
		} else if (strConfirmPsw.length() > 32) {
			Util.toastL(this, "密码最大长度为32");
		} else if (!strOldPsw.equals(user.getPwd())) {
			Util.toastL(this, "原始密码错误");
		} else if (!strConfirmPsw.equals(strNewPsw)) {
			Util.toastL(this, "重复密码不一致");
		} else {
			isOK = true;
		}

		return isOK;
	} 
	/** 
	 * 判断系统有没SD卡 
	 * 有则返回true 
	 * @return
	 */
	public boolean hasSdcard(){
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Back closes the screen at once, dropping any unsaved changes in userTmp.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Uploads the edited profile together with strRemark, then updates local state on success.
	 */
	public class UploadProfileAsyncTask extends AsyncTask<User, Integer, net.velsaro.app.bean.Result> {
		private AppException error;

		@Override
		protected net.velsaro.app.bean.Result doInBackground(User... uploadUsers) {
			// If changeProfile throws, this default Result is returned and error is recorded,
			// which picks the connection-error toast.
			net.velsaro.app.bean.Result result = new net.velsaro.app.bean.Result();
			try {
				result = ApiClient.changeProfile(
						app,
						uploadUsers[0],strRemark);
			} catch (AppException e) {
				e.printStackTrace();
				error = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(net.velsaro.app.bean.Result result) {
			// On success, own-profile mode copies the edited fields back into user and saves them;
			// face and account are not copied. A profile broadcast is then sent and the screen
			// closes.
			if (result.OK()) {
				if(userid==0){
					user.setName(userTmp.getName());
					user.setBirth(userTmp.getBirth());
					user.setGender(userTmp.getGender());
					user.setHeight(userTmp.getHeight());
					user.setWeight(userTmp.getWeight());
					user.setMobile(userTmp.getMobile());
					user.setAge(userTmp.getAge());
					user.setProvinceCode(userTmp.getProvinceCode());
					user.setCityCode(userTmp.getCityCode());
					user.setAreaCode(userTmp.getAreaCode());
					app.saveLoginInfo(user);
				}
				Intent intent=new Intent();
				intent.setAction("jk.tortavia.com.cn.PROFILE");
				intent.putExtra("action", 131079);
				sendBroadcast(intent);
				EditMyProfile.this.finish();
			}
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// The toast still shows after finish(), with either the connection error or the server
			// message.
			Util.toastS(EditMyProfile.this, error != null ? getString(R.string.connection_error) : result.getMessage());
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling this dialog cancels the task with interruption, so AsyncTask skips
			// onPostExecute for it.
			progressDialog = ProgressDialog.show(EditMyProfile.this,null,"提交中",true,true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					UploadProfileAsyncTask.this.cancel(true);
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}
}
