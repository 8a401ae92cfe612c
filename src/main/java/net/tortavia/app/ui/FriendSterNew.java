/*
 * Shows one group's chat lines in a list and lets the user post text, gallery or camera pictures
 * and hold-to-record voice clips, with a bottom bar that switches between the input row, a row of
 * up to three menu spinners and an emoticon pager. onCreate runs init, bqfooterinit, initview and
 * initData in that order, and initData starts two background loadData requests whose replies reach
 * txHandler, which fills the spinners (what 0) or replaces the chat rows (what 1). Every post goes
 * through SendData on a worker thread and its reply comes back to bqHandler, which appends the new
 * row or triggers a reload. Pictures and voice clips reach SendData through the shared files map
 * under the key "img", and the inner adapter renders rows from tixinglistData by tx_type and plays
 * voice clips with one MediaPlayer.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.BduDownloader;
import net.tellatra.util.SoundMeter;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.MyViewPagerAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LineEditText;
import net.velsaro.app.widget.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for bt_xiangqing, ivdaohang, ivPopUp, the send, emoticon and
 * picture buttons and the text field; onClick dispatches on the view id.
 */
public class FriendSterNew extends BaseActivity implements OnClickListener {
	private Context context = FriendSterNew.this;
	private PullToRefreshListView tixinglist;
	private ListView_xiaoxiAdapter tixinglistAdapter;
	private LinearLayout del_re;
	private View tixinglist_footer;
	private TextView tixinglist_foot_more;
	private ProgressBar tixinglist_foot_progress;

	/**
	 * Rows shown by the adapter, which holds this same list object; a lookxiaoxi reply clears and
	 * refills it and a successful post appends one row, each followed by notifyDataSetChanged.
	 */
	private List<Doc> tixinglistData = new ArrayList<Doc>();
	private List<Doc> listData0 = new ArrayList<Doc>();
	private User user;
	private Doc appsimage;
	private List<Doc> apps;
	private AppContext app;
	private String action = "";
	private String readme = "";
	private String title = "";
	/**
	 * Raw JSON text from the "friendster" intent extra; init parses name and fs_id out of it, and
	 * the bt_xiangqing click forwards it unchanged.
	 */
	private String friendster = "";

	/**
	 * Group id taken from the friendster JSON; sent with every request and part of the loadData
	 * cache key, and it stays empty if that JSON fails to parse.
	 */
	private String fs_id = "";
	private TextView tv_title, btn_rcd, txt_sendyue, txt_sendzhou;

	private Button btn_sendtext, btn_sendpic, btn_sendphoto;
	private JSONObject jsonObject;
	private ImageView ivdaohang, btn_biaoqin, ivPopUp, volume, img1, sc_img1;
	private Doc doc = new Doc();
	/**
	 * Attachments passed to every SendData call; pictures and voice clips both use the key "img",
	 * so each new one replaces the previous entry.
	 */
	Map<String, File> files = new HashMap<String, File>();
	private ImageButton bt_fanhui, bt_xiangqing;
	/**
	 * True while the hold-to-record button replaces the text row; onTouchEvent only tracks
	 * recording gestures in this mode.
	 */
	private boolean btn_vocie = false;
	/**
	 * When true, the next daohang call shows the spinner row; otherwise it shows the input row.
	 */
	private boolean btn_daohang = false;
	/**
	 * Set once the menu reply has filled the spinners; until then daohang never sets btn_daohang,
	 * so it keeps showing the input row.
	 */
	private boolean btn_spinner = false;
	private LinearLayout jiayuanfootlayout, ll_xiaoxilist_spinner,
			voice_rcd_hint_rcding, voice_rcd_hint_loading,
			voice_rcd_hint_tooshort;
	private Spinner spinner1, spinner2, spinner3;
	private ArrayAdapter<String> spinner_adapter1;

	private ArrayAdapter<String> spinner_adapter2;
	private ArrayAdapter<String> spinner_adapter3;
	private List<String> allspinner1, allspinner2, allspinner3;
	/**
	 * Recording state for onTouchEvent: 1 means idle and lets ACTION_DOWN start a clip, 2 means
	 * recording and lets ACTION_UP finish or cancel it.
	 */
	private int flag = 1;
	private Handler mHandler = new Handler();
	/**
	 * Target file for the camera capture; kept in the saved instance state because the activity
	 * can be recreated while the camera app is in front.
	 */
	private Uri photoUri;
	/**
	 * Static reference used by the handlers for toasts and by txHandler to build the spinner
	 * adapters.
	 */
	public static Context mContext;
	private LoadingDialog loading_up;
	private SoundMeter mSensor;
	private View rcChat_popup;
	/**
	 * Wall-clock millis at press and release; their difference decides whether a clip is too short
	 * to send.
	 */
	private long startVoiceT, endVoiceT;
	private String voiceName;
	/**
	 * Set while the too-short hint is showing so the delayed switch from the loading hint to the
	 * recording hint does not run.
	 */
	private boolean isShosrt = false;
	List<String> imageUrlStrings = new ArrayList<String>();
	private int newid = 0;

	private RelativeLayout mBottom;

	private RelativeLayout rl_bottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target so request 1 in onActivityResult can still find the photo
		// after recreation.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		app = (AppContext) getApplication();
		this.setContentView(R.layout.appxiaoxi_list);
		user = app.getLoginInfo();
		mContext = this;

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Order matters: init binds the views and spinners the later steps use, bqfooterinit sets
		// bqfootlayout and bqHandler, and initData calls daohang, which hides bqfootlayout, before
		// starting the network loads.
		init();
		bqfooterinit();
		initview();
		initData();

	}

	@SuppressWarnings("static-access")
	public void init() {

		// If the extra is not valid JSON the exception is only logged and title and fs_id stay
		// empty.
		friendster = this.getIntent().getStringExtra("friendster");
		try {
			jsonObject = new JSONObject(friendster);
			title = jsonObject.optString("name");
			fs_id = jsonObject.optString("fs_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("friendster:" + friendster);
		action = this.getIntent().getStringExtra("action");
		readme = this.getIntent().getStringExtra("readme");

		// userid is later sent as the "uid" field of every SendData request.
		msgcount = this.getIntent().getIntExtra("msgcount", 0);
		userid = this.getIntent().getStringExtra("userid");
		// readme and action are overwritten here whatever the intent carried, so the visibility
		// branches below see readme "2" and an empty action.
		readme = "2";
		doc.put("title", "智慧星幼儿园");

		action = "";

		// Initial spinner entries; txHandler replaces these lists and their adapters when the menu
		// reply arrives.
		allspinner1 = new ArrayList<String>();
		allspinner1.add("幼儿园1");
		allspinner1.add("幼儿园2");

		allspinner2 = new ArrayList<String>();
		allspinner2.add("智慧星1");
		allspinner2.add("智慧星2");

		allspinner3 = new ArrayList<String>();
		allspinner3.add("ABC1");
		allspinner3.add("ABC2");

		bt_fanhui = (ImageButton) findViewById(R.id.bt_fanhui);
		tv_title = (TextView) findViewById(R.id.tv_title);
		bt_fanhui.setOnClickListener(UIHelper.finish(this));
		bt_xiangqing = (ImageButton) findViewById(R.id.bt_xiangqing);

		tv_title.setText(title);
		tixinglist = (PullToRefreshListView) findViewById(R.id.tixinglist);
		// The adapter wraps tixinglistData itself, so changes to that list show after
		// notifyDataSetChanged.
		tixinglistAdapter = new ListView_xiaoxiAdapter(this, tixinglistData,
				R.layout.appxiaoxi_chatting_item_msg_text_left);
		tixinglist.getRefreshableView().setAdapter(tixinglistAdapter);
		mBottom = (RelativeLayout) findViewById(R.id.btn_bottom);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		jiayuanfootlayout = (LinearLayout) findViewById(R.id.jiayuanfootlayout);
		ll_xiaoxilist_spinner = (LinearLayout) findViewById(R.id.ll_xiaoxilist_spinner);
		del_re = (LinearLayout) findViewById(R.id.del_re);
		voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
		voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		btn_biaoqin = (ImageView) findViewById(R.id.btn_biaoqin);
		ivdaohang = (ImageView) findViewById(R.id.ivdaohang);
		ivPopUp = (ImageView) findViewById(R.id.ivPopUp);

		volume = (ImageView) findViewById(R.id.volume);
		rcChat_popup = findViewById(R.id.rcChat_popup);
		img1 = (ImageView) findViewById(R.id.img1);
		sc_img1 = (ImageView) findViewById(R.id.sc_img1);
		btn_sendtext = (Button) findViewById(R.id.btn_sendtext);
		btn_sendpic = (Button) findViewById(R.id.btn_sendpic);
		btn_sendphoto = (Button) findViewById(R.id.btn_sendphoto);
		btn_rcd = (TextView) findViewById(R.id.btn_rcd);
		txt_sendyue = (TextView) findViewById(R.id.txt_sendyue);
		txt_sendzhou = (TextView) findViewById(R.id.txt_sendzhou);

		btn_sendpic.setOnClickListener(this);
		btn_sendphoto.setOnClickListener(this);
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		spinner3 = (Spinner) findViewById(R.id.spinner3);

		// With readme "2" and action empty this takes the innermost branch and shows the spinner
		// row; the unconditional settings just below then switch back to the input row with
		// btn_rcd visible.
		if (readme.equals("0")) {
			rl_bottom.setVisibility(View.GONE);
		} else {
			if (action.equals("lianxi")) {
				rl_bottom.setVisibility(View.GONE);
				jiayuanfootlayout.setVisibility(View.VISIBLE);
			} else {
				if (readme.equals("2")) {
					ivdaohang.setVisibility(View.VISIBLE);

					btn_daohang = false;
					ivPopUp.setVisibility(View.GONE);
					mBottom.setVisibility(View.GONE);

					btn_rcd.setVisibility(View.GONE);
					ll_xiaoxilist_spinner.setVisibility(View.VISIBLE);

				}

			}

		}

		if (action.equals("lianxi")) {
			txt_sendyue.setVisibility(View.VISIBLE);
			txt_sendzhou.setVisibility(View.VISIBLE);

		}

		ivdaohang.setVisibility(View.VISIBLE);
		ll_xiaoxilist_spinner.setVisibility(View.GONE);
		ivPopUp.setVisibility(View.VISIBLE);
		mBottom.setVisibility(View.VISIBLE);
		btn_rcd.setVisibility(View.VISIBLE);

		mSensor = new SoundMeter();
		et_sendmessage = (LineEditText) findViewById(R.id.et_sendmessage);
		et_sendmessage.setOnClickListener(this);
		// Each edit stores the current draft text in the application property named by
		// tempTweetKey.
		et_sendmessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 设置缓存
				((AppContext) getApplication()).setProperty(tempTweetKey, s
						.toString());
				int len = s.length();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Each spinner gets an ArrayAdapter over its list, with myspinner for the closed view and
		// myspinner_item for the dropdown.
		spinner_adapter1 = new ArrayAdapter<String>(this,
				R.layout.myspinner, allspinner1);
		spinner_adapter1
				.setDropDownViewResource(R.layout.myspinner_item);
		spinner1.setAdapter(spinner_adapter1);
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinner_adapter2 = new ArrayAdapter<String>(this,
				R.layout.myspinner, allspinner2);
		spinner_adapter2
				.setDropDownViewResource(R.layout.myspinner_item);
		spinner2.setAdapter(spinner_adapter2);

		spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinner_adapter3 = new ArrayAdapter<String>(this,
				R.layout.myspinner, allspinner3);
		spinner_adapter3
				.setDropDownViewResource(R.layout.myspinner_item);
		spinner3.setAdapter(spinner_adapter3);
		spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		bt_xiangqing.setOnClickListener(this);
		btn_sendtext.setOnClickListener(this);
		btn_sendpic.setOnClickListener(this);
		btn_sendphoto.setOnClickListener(this);
		ivdaohang.setOnClickListener(this);
		ivPopUp.setOnClickListener(this);
		// Returning false leaves the event unconsumed by this listener, so the button's own touch
		// handling still runs; recording is driven from the activity's onTouchEvent.
		btn_rcd.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	public void bqfooterinit() {

		// bqinitViews fills apps and resets array before the pager adapter below is built over
		// array.
		bqinitViews();

		bqfootlayout = (RelativeLayout) findViewById(R.id.bqfootlayout);

		viewPager = (ViewPager) findViewById(R.id.myviewpager);
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {
						// Skips the dot update when the selected page is already the current dot.
						if (position != countpage) {
							bqchangePointView(position);

						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}

				});
		adapter = new MyViewPagerAdapter(this, array);
		viewPager.setAdapter(adapter);

		btn_biaoqin.setOnClickListener(this);
		// Receives SendData results on the main thread; it first dismisses any loading dialog and
		// re-enables the record and send buttons that were disabled before the post.
		bqHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (loading_up != null) {
					loading_up.dismiss();
				}
				btn_rcd.setEnabled(true);
				btn_sendtext.setClickable(true);
				// arg2 is -3 when SendData found no network connection; the reply is still
				// processed below.
				if (msg.arg2 == -3) {
					UIHelper.ToastMessage(mContext, "当前未连接网络");

				}
				if (msg.obj != null) {
					// SendData's Message has what 0, so this check passes for every post; only the
					// first element of the reply array is read, and an empty array throws
					// JSONException and lands in the catch.
					if (msg.what >= 0) {
						JSONString jtList = (JSONString) msg.obj;

						try {
							String tx_type = jtList.getArrry().getJSONObject(0)
									.getString("tx_type");

							String pagesize = jtList.getArrry()
									.getJSONObject(0).getString("pagesize");
							String text = jtList.getArrry().getJSONObject(0)
									.getString("text");
							String action_type = jtList.getArrry()
									.getJSONObject(0).getString("action");

							// A tx_type other than "0" reloads the chat lines as a refresh
							// (faction 2, page 0); with "0", pagesize "0" shows the server's text
							// as a toast and any other pagesize appends the returned line.
							// Example: {"tx_type":"0","pagesize":"1",...} appends one row, while
							// {"tx_type":"1",...} reloads the whole list.
							if (!tx_type.equals("0")) {
								loadData("lookxiaoxi", 0, txHandler, 2, action);
							} else {
								if (pagesize.equals("0")) {
									UIHelper.ToastMessage(mContext, text);
								} else {

									Doc newdoc = new Doc();

									newdoc.put("uid", jtList.getArrry()
											.getJSONObject(0).getString("uid"));
									newdoc.put("id", jtList.getArrry()
											.getJSONObject(0).getString("id"));
									newdoc.put("mainid", jtList.getArrry()
											.getJSONObject(0)
											.getString("mainid"));
									newdoc.put("username", jtList.getArrry()
											.getJSONObject(0)
											.getString("username"));
									newdoc.put("userid", jtList.getArrry()
											.getJSONObject(0)
											.getString("userid"));
									newdoc.put("content", jtList.getArrry()
											.getJSONObject(0)
											.getString("content"));
									newdoc.put("addtime", jtList.getArrry()
											.getJSONObject(0)
											.getString("addtime"));
									newdoc.put("tx_type", jtList.getArrry()
											.getJSONObject(0)
											.getString("tx_type"));
									// The avatar is the logged-in user's face, not a value from
									// the reply.
									newdoc.put(
											"userpic",
											user.getFace()
													+ "");

									// Marks that a new line was added so onDestroy runs its cache
									// split, and lastTime records that line's addtime for saving
									// on destroy.
									isTimeSave = true;
									lastTime = jtList.getArrry().getJSONObject(
											0).getString("addtime");
									tixinglistData.add(newdoc);
									tixinglistAdapter.notifyDataSetChanged();
								}
							}

						} catch (JSONException e) {
							UIHelper.ToastMessage(mContext, "当前网络不稳定");
							e.printStackTrace();
						}
					}
				} else {
					// A null obj means SendData's request threw or returned nothing.
					UIHelper.ToastMessage(mContext, "当前网络不稳定未能提交数据");
				}

			}

		};

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Opens FriendSterjieshao with the same friendster JSON.
		case R.id.bt_xiangqing:
			intent = new Intent(context, FriendSterjieshao.class);
			intent.putExtra("friendster", friendster);
			startActivity(intent);
			break;
		case R.id.ivdaohang:
			daohang();
			break;
		case R.id.ivPopUp:
			// Toggles voice mode: from voice back to the text row, or to the record button with
			// the edit text focused; either way the keyboard and the emoticon panel are closed.
			if (btn_vocie) {
				btn_rcd.setVisibility(View.GONE);
				mBottom.setVisibility(View.VISIBLE);
				btn_vocie = false;
				ivPopUp.setImageResource(R.drawable.chatting_setmode_msg_btn);
			} else {
				btn_rcd.setVisibility(View.VISIBLE);
				mBottom.setVisibility(View.GONE);
				ivPopUp.setImageResource(R.drawable.chatting_setmode_voice_btn);
				btn_biaoqin.setImageResource(R.drawable.chat_emotion_icon);
				et_sendmessage.setFocusable(true);
				et_sendmessage.setFocusableInTouchMode(true);
				et_sendmessage.requestFocus();
				et_sendmessage.requestFocusFromTouch();
				btn_vocie = true;
			}
			hideIMM();
			bqfootlayout.setVisibility(View.GONE);
			break;
		case R.id.btn_sendtext:
			String content = et_sendmessage.getText().toString();
			if (StringUtils.isEmpty(content)) {
				UIHelper.ToastMessage(v.getContext(), "请输入内容");
				return;
			}

			et_sendmessage.setText("");

			// Stays unclickable until bqHandler handles the reply.
			btn_sendtext.setClickable(false);
			SendData("savexiaoxi", 1, bqHandler, 1, content, action);
			break;
		case R.id.btn_biaoqin:
			// 0 is View.VISIBLE, so a shown panel is closed and the keyboard opened, and a hidden
			// panel is opened with the keyboard closed.
			int isVisibel = bqfootlayout.getVisibility();
			if (isVisibel == 0) {
				bqfootlayout.setVisibility(View.GONE);
				btn_biaoqin.setImageResource(R.drawable.chat_emotion_icon);
				showIMM();
			} else {
				bqfootlayout.setVisibility(View.VISIBLE);
				btn_biaoqin.setImageResource(R.drawable.msg_text_mode_default);
				et_sendmessage.setTag(null);
				hideIMM();
			}

			adapter.notifyDataSetChanged();

			break;
		case R.id.et_sendmessage:

			showIMM();
			break;
		case R.id.btn_sendpic:
			// Gallery pick, handled as request code 0 in onActivityResult.
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentFromGallery, 0);
			break;
		case R.id.btn_sendphoto:
			// Camera capture with its output written to photoUri, handled as request code 1;
			// without mounted storage only a toast is shown.
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可以用，可用进行存储
			if (hasSdcard()) {
				SimpleDateFormat timeStampFormat = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				String filename = "";
				photoUri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), filename));
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(intentFromCapture,
						1);
			} else {
				Util.showToastS(context, R.string.no_storage);
			}
			break;

		}

	}

	/**
	 * Flips between the spinner menu row and the input row. Trace: initData calls it with
	 * btn_daohang false, so the input row shows and, with btn_spinner still false, btn_daohang
	 * stays false; after the menu loads txHandler sets both flags and calls it, showing the
	 * spinners and clearing btn_daohang, and each later ivdaohang click alternates.
	 */
	public void daohang() {
		if (btn_daohang) {

			ivPopUp.setVisibility(View.GONE);
			mBottom.setVisibility(View.GONE);
			btn_rcd.setVisibility(View.GONE);
			ll_xiaoxilist_spinner.setVisibility(View.VISIBLE);
			btn_daohang = false;
			ivdaohang.setImageResource(R.drawable.chatting_setmode_msg_btn);
		} else {
			ivPopUp.setVisibility(View.VISIBLE);
			ivdaohang.setImageResource(R.drawable.chatting_setmode_voice_btn);
			btn_biaoqin.setImageResource(R.drawable.chat_emotion_icon);

			// Only once the menu has loaded does the next call go back to the spinners.
			if (btn_spinner) {
				btn_daohang = true;
			}
			ll_xiaoxilist_spinner.setVisibility(View.GONE);
			btn_rcd.setVisibility(View.GONE);
			mBottom.setVisibility(View.VISIBLE);
			btn_vocie = false;
			ivPopUp.setImageResource(R.drawable.chatting_setmode_msg_btn);
		}
		hideIMM();
		bqfootlayout.setVisibility(View.GONE);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putParcelable("photoUri", photoUri);
	}

	protected void onActivityResult(int requestCode, final int resultCode,
			final Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, are ignored.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 0:
				// Gallery result: the picked content Uri is resolved to a file and uploaded.
				if (data != null)
					getImageFile(data.getData());
				break;
			case 1:
				// Camera result: the photo sits at photoUri, not in data.
				if (hasSdcard()) {
					getImageFile(photoUri);

				} else {
					Toast.makeText(context, R.string.no_storage,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Requests 101 and 102 return text in the "msg" extra and post it like a typed
			// message; an empty text returns early, which also skips the super call at the end.
			case 101:
				if (data != null) {
					String content = data.getStringExtra("msg");
					if (StringUtils.isEmpty(content)) {
						return;
					}
					btn_sendtext.setClickable(false);
					SendData("savexiaoxi", 1, bqHandler, 1, content, action);
				}
				break;
			case 102:
				if (data != null) {
					String content = data.getStringExtra("msg");
					if (StringUtils.isEmpty(content)) {
						return;
					}
					content = "" + content;
					btn_sendtext.setClickable(false);
					SendData("savexiaoxi", 1, bqHandler, 1, content, action);
				}
				break;
			default:
				break;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves a Uri to a file, compresses it and posts it. The MediaStore DATA column gives the
	 * file path; when the lookup throws NullPointerException or IllegalArgumentException, file
	 * stays null and the Uri's own path is used instead.
	 */
	private void getImageFile(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		File file = null;
		try {
			Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);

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
		// 错误输入，尝试直接读取文件
		if (file == null) {
			file = new File(uri.getPath());
		}
		// 压缩文件
		file = ImageUtils.compressFile(file, 100000);
		// The compressed file replaces any earlier "img" entry and is sent with savexiaoxipic and
		// an empty text.
		files.put("img", file);
		SendData("savexiaoxipic", 1, bqHandler, 1, "", action);

	}

	// 表情部分

	private RelativeLayout bqfootlayout;
	private ViewPager viewPager;
	private ArrayList<GridView> array = new ArrayList<GridView>();
	private MyViewPagerAdapter adapter;
	private LineEditText et_sendmessage;
	private InputMethodManager imm;
	private int countpage = 0;
	private static final int APP_PAGE_SIZE = 18;
	private Handler bqHandler;
	private String tempTweetKey = "temp_tweet";
	private String tempTweetImageKey = "temp_tweet_image";

	/**
	 * Moves the highlight between page dots: the dot at countpage gets one background and the dot
	 * at cur the other; countpage only advances when both dots exist, so an index with no dot
	 * leaves the state unchanged.
	 */
	public void bqchangePointView(int cur) {
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(countpage);
		View curView = pointLinear.getChildAt(cur);
		if (view != null && curView != null) {
			ImageView pointView = (ImageView) view;
			ImageView curPointView = (ImageView) curView;
			pointView
					.setBackgroundResource(R.drawable.kakalib_huoyan_download1_clicked);
			curPointView
					.setBackgroundResource(R.drawable.kakalib_huoyan_download_clicked);
			countpage = cur;

		}

	}

	/**
	 * 初始化imgeview视图
	 */
	public void bqinitViews() {
		// Builds 40 emoticon entries whose codes are zero-padded to three digits: j = 7 gives
		// "[wwe_b_007]", j = 12 gives "[wwe_b_012]". appsimage maps each code to its drawable id
		// from mImageIds[j - 1].
		appsimage = new Doc();
		apps = new ArrayList<Doc>();
		for (int j = 1; j <= 40; j++) {
			Doc abc = new Doc();
			abc.putIn("appicon", mImageIds[j - 1]);

			if (j < 10) {
				abc.put("appname", "[wwe_b_00" + j + "]");
				appsimage.putIn("[wwe_b_00" + j + "]", mImageIds[j - 1]);
			} else {
				abc.put("appname", "[wwe_b_0" + j + "]");
				appsimage.putIn("[wwe_b_0" + j + "]", mImageIds[j - 1]);
			}

			apps.add(abc);
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.gallery_point_linear);
		// apps.size() / APP_PAGE_SIZE is integer division, so 40 / 18 gives 2 before ceil and
		// PageCount is 2.
		int PageCount = (int) Math.ceil(apps.size() / APP_PAGE_SIZE);
		array = new ArrayList<GridView>();
		for (int i = 0; i < PageCount; i++) {

		}

	}

	/**
	 * The emoticon drawables in code order; bqinitViews reads index j - 1 for j from 1 to 40, so
	 * the array must keep at least 40 entries.
	 */
	private static int[] mImageIds = new int[] { R.drawable.wwe_b_001,
			R.drawable.wwe_b_002, R.drawable.wwe_b_003, R.drawable.wwe_b_004,
			R.drawable.wwe_b_005, R.drawable.wwe_b_006, R.drawable.wwe_b_007,
			R.drawable.wwe_b_008, R.drawable.wwe_b_009, R.drawable.wwe_b_010,
			R.drawable.wwe_b_011, R.drawable.wwe_b_012, R.drawable.wwe_b_013,
			R.drawable.wwe_b_014, R.drawable.wwe_b_015, R.drawable.wwe_b_016,
			R.drawable.wwe_b_017, R.drawable.wwe_b_018, R.drawable.wwe_b_019,
			R.drawable.wwe_b_020, R.drawable.wwe_b_021, R.drawable.wwe_b_022,
			R.drawable.wwe_b_023, R.drawable.wwe_b_024, R.drawable.wwe_b_025,
			R.drawable.wwe_b_026, R.drawable.wwe_b_027, R.drawable.wwe_b_028,
			R.drawable.wwe_b_029, R.drawable.wwe_b_030, R.drawable.wwe_b_031,
			R.drawable.wwe_b_032, R.drawable.wwe_b_033, R.drawable.wwe_b_034,
			R.drawable.wwe_b_035, R.drawable.wwe_b_036, R.drawable.wwe_b_037,
			R.drawable.wwe_b_038, R.drawable.wwe_b_039, R.drawable.wwe_b_040, };

	/**
	 * showSoftInput is only called when the manager reports no active view; the emoticon panel is
	 * closed either way so the two never show together.
	 */
	private void showIMM() {

		if (!imm.isActive()) {
			imm.showSoftInput(et_sendmessage, 0);
		}
		bqfootlayout.setVisibility(View.GONE);
	}

	/**
	 * Hides the keyboard for the message field's window only when the manager reports an active
	 * view.
	 */
	public void hideIMM() {
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
		}
	}

	// 点击other区域是隐藏
	public final class MyOnTouchListener implements OnTouchListener {

		/**
		 * On ACTION_DOWN the keyboard is hidden, and on any action a visible emoticon panel is
		 * closed; returning false lets the touched view handle the event as well.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				hideIMM();
			}
			if (bqfootlayout != null && bqfootlayout.isShown()) {

				bqfootlayout.setVisibility(View.GONE);
				btn_biaoqin.setImageResource(R.drawable.chat_emotion_icon);
			}
			return false;
		}
	}

	/**
	 * Handles the hold-to-record gesture from touches that reach the activity. Without external
	 * storage it shows a toast and reports the event unhandled; otherwise, in voice mode only, it
	 * compares the event's coordinates with the window positions of btn_rcd and del_re.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
			return false;
		} else if (btn_vocie) {// 判断手指是在按钮上滑动还是在按钮外滑动
			int location[] = new int[2];
			btn_rcd.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			int del_location[] = new int[2];
			del_re.getLocationInWindow(del_location);
			int del_Y = del_location[1];
			int del_x = del_location[0];

			// A press below and right of the button's top-left corner while idle starts a clip:
			// the popup first shows the loading hint, switches to the recording hint 10 ms later
			// unless isShosrt is set, and flag becomes 2.
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
					return false;
				}
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
					btn_rcd.setBackgroundResource(R.drawable.chat_button_p);
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (!isShosrt) {
								voice_rcd_hint_loading.setVisibility(View.GONE);
								voice_rcd_hint_rcding
										.setVisibility(View.VISIBLE);
							}
						}
					}, 10);
					img1.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.GONE);
					// 开始录音
					startVoiceT = System.currentTimeMillis();

					// The file name is the start timestamp, e.g. "1700000000000.amr". The
					// delete and upload paths below rebuild the same path from voiceName under
					// external storage.
					voiceName = startVoiceT + ".amr";
					start(voiceName);
					flag = 2;

				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {// 松开手势时执行录制完成
				// Release while recording: landing inside del_re stops and deletes the clip;
				// landing anywhere else stops it and sends it unless it is too short. flag returns
				// to 1 on each path.
				btn_rcd.setBackgroundResource(R.drawable.chat_button_n);
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y + del_re.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x + del_re.getWidth()) {

					rcChat_popup.setVisibility(View.GONE);
					img1.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.GONE);
					endVoiceT = System.currentTimeMillis();

					stop();
					flag = 1;
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/" + voiceName);
					if (file.exists()) {
						file.delete();
					}

				} else {// 录制结束
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/" + voiceName);
					if (file.exists()) {
						Log.v("", "存在 = " + voiceName);
					}
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					endVoiceT = System.currentTimeMillis();
					long time = System.currentTimeMillis();
					stop();
					flag = 1;
					// Example: start 5000 and end 5250 give 250 and the clip is sent; equal
					// timestamps give 0, which is below 1, so the too-short hint shows for 10 ms
					// and nothing is sent.
					int time1 = (int) (endVoiceT - startVoiceT);
					if (time1 < 1) {
						isShosrt = true;
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								voice_rcd_hint_tooshort.setVisibility(View.GONE);
								rcChat_popup.setVisibility(View.GONE);
								isShosrt = false;
							}
						}, 10);
						return false;
					}

					// The clip goes out under the same "img" key as pictures; btn_rcd stays
					// disabled until bqHandler handles the reply.
					files.put("img", file);
					btn_rcd.setEnabled(false);
					SendData("savexiaoximusic", 1, bqHandler, 1, "", action);
					rcChat_popup.setVisibility(View.GONE);
				}
			}
			/*** 向上滑动 取消录音 */
			if (event.getY() < btn_rc_Y) {

				// Runs for every event in voice mode, not only while recording: above the button's
				// top edge the cancel area replaces img1, and inside del_re it takes the focused
				// background and plays both cancel animations on sc_img1.
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc2);

				img1.setVisibility(View.GONE);
				del_re.setVisibility(View.VISIBLE);
				del_re.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);

				if (event.getY() >= del_Y
						&& event.getY() <= del_Y + del_re.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x + del_re.getWidth()) {
					del_re.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
					sc_img1.startAnimation(mLitteAnimation);
					sc_img1.startAnimation(mBigAnimation);

				}
			} else {

				// Back at or below the button's top edge, img1 returns and the cancel area is
				// hidden with its background cleared.
				img1.setVisibility(View.VISIBLE);
				del_re.setVisibility(View.GONE);
				del_re.setBackgroundResource(0);
			}

		}
		// Outside the early returns above, the event also goes to the superclass, whose result is
		// returned.
		return super.onTouchEvent(event);
	}

	/**
	 * Milliseconds between amplitude reads while recording.
	 */
	private static final int POLL_INTERVAL = 300;

	/**
	 * Starts the sensor with the clip name and schedules the first amplitude poll one interval
	 * later.
	 */
	private void start(String name) {
		mSensor.start(name);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Both callbacks are removed before the sensor stops, so no pending mPollTask run reads
	 * amplitude afterwards.
	 */
	private void stop() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);

		int time = (int) (endVoiceT - startVoiceT);
		System.out.println(endVoiceT + " time:" + time + ";" + startVoiceT);
		// The sensor and the poll and sleep callbacks are stopped in every case.
		mSensor.stop();
		// Resets the volume meter to its lowest image for the next clip.
		volume.setImageResource(R.drawable.amp1);

	}

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};
	/**
	 * Reads the current amplitude, updates the meter and reschedules itself, so it repeats every
	 * POLL_INTERVAL until stop removes it.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {

			double amp = mSensor.getAmplitude();
			updateDisplay(amp);

			mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		}
	};

	/**
	 * Truncates the amplitude to an int and maps each pair of values to one of seven images: 0–1
	 * amp1, 2–3 amp2 and so on up to 10–11 amp6, anything else amp7. Example: 4.9 truncates to 4
	 * and shows amp3; 12.3 shows amp7.
	 */
	private void updateDisplay(double signalEMA) {

		switch ((int) signalEMA) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.amp2);

			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp3);

			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp6);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}

	}

	@SuppressWarnings("static-access")
	public void initview() {

	}

	private JSONObject fanhuijsonObject;
	private Handler txHandler;
	private JSONArray tweets;

	@SuppressWarnings("static-access")
	private void initData() {

		// Receives loadData results on the main thread: what 0 is the showjigou menu reply, what 1
		// the lookxiaoxi chat reply, and arg1 carries the faction the caller passed.
		txHandler = new Handler() {

			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {

				if (msg.what == 0) {
					if (msg.obj != null) {
						// A null obj leaves the previous reply in fanhuijsonObject.
						fanhuijsonObject = (JSONObject) msg.obj;
					}

					switch (msg.arg1) {
					case 1:
					case 2:

						System.out.println("fanhuijsonObject"
								+ fanhuijsonObject.toString());

						try {

							// menu_daohang is a JSON string nested in the reply, and its "button"
							// array holds the menu groups. tweets is a field, so if this parse
							// throws it keeps the array from an earlier reply.
							JSONObject menu_daohang = new JSONObject(
									fanhuijsonObject.optString("menu_daohang"));

							tweets = menu_daohang.optJSONArray("button");

						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (tweets != null) {

							for (int i = 0; i < tweets.length(); i++) {

								JSONObject jsonObject = tweets.optJSONObject(i);
								// Only the first three groups fill spinner1 to spinner3, each with
								// its sub_button names and the group name as prompt; later groups
								// are only logged. Example: a button array of two groups fills
								// spinner1 and spinner2 and leaves spinner3 with its initial
								// items.
								if (i == 0) {
									spinner1.setVisibility(View.VISIBLE);

									allspinner1 = new ArrayList<String>();
									JSONArray list_sub = jsonObject
											.optJSONArray("sub_button");
									for (int j = 0; j < list_sub.length(); j++) {
										allspinner1.add(list_sub
												.optJSONObject(j).optString(
														"name"));
									}
									System.out.println("allspinner1"
											+ String.valueOf(allspinner1));
									spinner_adapter1 = new ArrayAdapter<String>(
											mContext,
											R.layout.myspinner, allspinner1);
									spinner_adapter1
											.setDropDownViewResource(R.layout.myspinner_item);
									spinner1.setAdapter(spinner_adapter1);
									spinner1.setSelection(0, true);
									System.out.println("jsonObject.optString"
											+ jsonObject.optString("name"));
									spinner1.setPrompt(jsonObject
											.optString("name"));

								}

								if (i == 1) {
									spinner2.setVisibility(View.VISIBLE);
									spinner2.setPrompt(jsonObject
											.optString("name"));
									allspinner2 = new ArrayList<String>();
									JSONArray list_sub = jsonObject
											.optJSONArray("sub_button");
									for (int j = 0; j < list_sub.length(); j++) {
										allspinner2.add(list_sub
												.optJSONObject(j).optString(
														"name"));
									}
									spinner_adapter2 = new ArrayAdapter<String>(
											mContext,
											R.layout.myspinner, allspinner2);
									spinner_adapter2
											.setDropDownViewResource(R.layout.myspinner_item);
									spinner2.setAdapter(spinner_adapter2);

									System.out.println("jsonObject.optString"
											+ jsonObject.optString("name"));
									spinner2.setPrompt(jsonObject
											.optString("name"));

								}
								if (i == 2) {
									spinner3.setVisibility(View.VISIBLE);
									spinner3.setPrompt(jsonObject
											.optString("name"));
									allspinner3 = new ArrayList<String>();
									JSONArray list_sub = jsonObject
											.optJSONArray("sub_button");
									for (int j = 0; j < list_sub.length(); j++) {
										allspinner3.add(list_sub
												.optJSONObject(j).optString(
														"name"));
									}
									spinner_adapter3 = new ArrayAdapter<String>(
											mContext,
											R.layout.myspinner, allspinner3);
									spinner_adapter3
											.setDropDownViewResource(R.layout.myspinner_item);
									spinner3.setAdapter(spinner_adapter3);
									System.out.println("jsonObject.optString"
											+ jsonObject.optString("name"));
									spinner3.setPrompt(jsonObject
											.optString("name"));

								}

								System.out.println("jsonObject:"
										+ jsonObject.toString());
							}
							// Setting both flags before daohang makes it show the spinner row now
							// and lets later clicks alternate.
							btn_spinner = true;
							btn_daohang = true;
							daohang();

						}

						break;

					default:
						break;
					}

				}
				if (msg.what == 1) {
					if (msg.obj != null) {

						fanhuijsonObject = (JSONObject) msg.obj;

						// the group's chat lines (lookxiaoxi), oldest first
						JSONArray lines = fanhuijsonObject.optJSONArray("xiaoxiArr");
						// Without a xiaoxiArr array the reply's "msg" is shown as a toast and the
						// current rows stay.
						if (lines != null) {
							// The list is rebuilt from scratch, so rows appended by bqHandler are
							// replaced by the server's copy.
							tixinglistData.clear();
							for (int i = 0; i < lines.length(); i++) {
								JSONObject line = lines.optJSONObject(i);
								Doc linedoc = new Doc();
								linedoc.put("uid", line.optString("uid"));
								linedoc.put("id", line.optString("id"));
								linedoc.put("mainid", line.optString("mainid"));
								linedoc.put("username", line.optString("username"));
								linedoc.put("userid", line.optString("userid"));
								linedoc.put("content", line.optString("content"));
								linedoc.put("addtime", line.optString("addtime"));
								linedoc.put("tx_type", line.optString("tx_type"));
								linedoc.put("userpic", line.optString("userpic"));
								tixinglistData.add(linedoc);
							}
							tixinglistAdapter.notifyDataSetChanged();
						} else {
							UIHelper.ToastMessage(mContext, fanhuijsonObject.optString("msg"));
						}
					}
				}
			}
		};

		// Starts on the input row, then requests the menu and the first page of chat lines; both
		// threads run at once and reply to txHandler in either order, which it tells apart by
		// what.
		btn_daohang = false;
		daohang();
		loadData("showjigou", mnCurpage, txHandler, 1, action);
		loadData("lookxiaoxi", mnCurpage, txHandler, 1, action);

	}

	/**
	 * 
	 * @param tag
	 *            请求参数
	 * @param faction
	 *            请求类型
	 */
	private void loadData(final String tag, final int pageIndex,
			final Handler handler, final int faction, final String action_type) {
		// One worker thread per request. obtainMessage(faction) sets what to faction, but the tag
		// overwrites it, so faction reaches txHandler only as arg1.
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(faction);
				if (tag.equals("showjigou")) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
				// Cache key: tag "lookxiaoxi", uid 42, fs_id 7 and page 1 give "lookxiaoxi42_7_1";
				// a reload from bqHandler uses page 0 and so a different key.
				String key = tag + app.getLoginUid() + "_" + fs_id + "_"
						+ pageIndex;
				// faction 2 is passed on as the refresh flag; faction 1 from initData is not.
				boolean isRefresh = (faction == 2 ? true : false);
				Map<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", tag);
						put("userid", app.getLoginUid());
						put("fs_id", fs_id);
						put("pages", pageIndex);
						put("pic", "all");

					}
				};
				// If getJSONObject throws, obj stays null and the message is still sent, so
				// txHandler runs with no new data.
				try {
					// 提供一个JSONObject对象作为结果反馈
					msg.obj = app
							.getJSONObject(
									key,
									"http://service.example/action/json_201411/jigou.jsp",
									isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();

				}
				msg.arg1 = faction;
				handler.sendMessage(msg);

			}
		}).start();
	}

	/**
	 * Posts a message, picture or voice clip. The int parameter action shadows the String field of
	 * the same name; callers pass 1 and it ends up in arg1, while the field's value arrives as
	 * action_type. The UI is tidied on the calling thread before the worker starts.
	 */
	private void SendData(final String tag, final int pageIndex,
			final Handler handler, final int action, final String sendtext,
			final String action_type) {

		// 0 is View.VISIBLE: an open emoticon panel is closed before sending, and the keyboard is
		// hidden.
		int isVisibel = bqfootlayout.getVisibility();
		if (isVisibel == 0) {
			bqfootlayout.setVisibility(View.GONE);
			btn_biaoqin.setImageResource(R.drawable.msg_text_mode_default);
		}
		hideIMM();

		new Thread() {
			public void run() {
				// A new Message keeps what at 0, which bqHandler's what check accepts.
				Message msg = new Message();

				Map<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", tag);
						put("userid", app.getLoginUid());
						put("fs_id", fs_id);
						put("pageIndex", pageIndex);
						put("uid", userid);
						put("banjiid", user.getBanjiid());
						put("waibao_id", user.getWaibao_id());
						put("sendtext", sendtext);
						put("action_type", action_type);
						// filenum carries the number of attached files and is only added when the
						// map holds at least one entry; the whole map is passed to
						// postJSONArrayget.
						if (files != null && files.size() > 0) {
							put("filenum", files.size());// 上传文件的个数
						}

					}
				};
				String key = "JSON_UP_" + action_type + "_" + user.getUid();
				// arg2 records connectivity at send time: 0 when connected, -3 otherwise, which
				// bqHandler turns into a toast.
				if (app.isNetworkConnected())
					msg.arg2 = 0;
				else
					msg.arg2 = -3;
				msg.arg1 = action;
				// On AppException obj stays null and the message is still sent, so bqHandler shows
				// its failure toast.
				try {
					msg.obj = ApiClient.postJSONArrayget(app,
							"http://service.example/action/json_201411/jigou.jsp",
							(HashMap<String, Object>) params, files);
				} catch (AppException e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * mnCurpage is the page initData loads; mnPageCount feeds the page numbers onDestroy passes to
	 * setDiskCache.
	 */
	int mnCurpage = 1;
	int mnPageCount = 0;
	/**
	 * addtime of the last line appended by bqHandler, saved as xiaoxi_lastTime in onDestroy.
	 */
	String lastTime = "";
	String userid = "";
	int msgcount = 0;

	public void setDiskCache(int fpages, int start, int size) {

	}

	private boolean isTimeReflush = false;
	/**
	 * Set by bqHandler when a posted line is appended; onDestroy only runs its cache split when it
	 * is true.
	 */
	private boolean isTimeSave = false;
	long refresh_time = 0;

	@SuppressWarnings("deprecation")
	public void onDestroy() {
		isTimeReflush = false;
		if (isTimeSave) {
			// Splits the rows into full pages of 20 and a remainder. Example: 47 rows give num 2
			// and bbb 7, so setDiskCache gets (mnPageCount - 1, 47, 20), (mnPageCount - 2, 47, 20)
			// and then (0, 40, 7).
			int num = (int) Math.floor(tixinglistData.size() / 20.0f);
			int bbb = tixinglistData.size() - num * 20;
			for (int i = 0; i < num; i++) {
				setDiskCache(mnPageCount - i - 1, num * 20 + bbb, 20);
			}
			if (bbb > 0) {
				setDiskCache(0, num * 20, bbb);
			}

		}

		// lastTime is saved on every destroy, whether or not anything was posted.
		app.setProperty("xiaoxi_lastTime", lastTime);

		super.onDestroy();
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount counts as unavailable.
	 */
	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This local flag shadows the recording-state field, so nothing here affects recording; it
		// stays true for Back so the key counts as handled.
		boolean flag = true;
		// Back finishes the activity; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * Adapter over the activity's row list. Each getView call inflates a new row rather than
	 * reusing convertView, getItem returns the position and getItemId returns 0.
	 */
	public class ListView_xiaoxiAdapter extends BaseAdapter {
		private Context mContext;

		private LayoutInflater listContainer; // 视图容器
		private int itemViewResource; // 自定义项视图源
		private List<Doc> listItems; // 数据集合
		TextView textView;
		LinearLayout linearlayout;
		private BitmapManager bmpManager;
		private BitmapManager icoBmpManager;
		private BduDownloader bddown;

		Button button;
		private String nowtext = "";
		private String filename = "";
		ImageView imageview;
		/**
		 * One MediaPlayer per adapter, so starting a clip stops whichever clip was playing.
		 */
		private MediaPlayer mMediaPlayer = new MediaPlayer();
		/**
		 * Doc of the clip last started; playMusic uses it to reset that row's icon when another
		 * clip interrupts it.
		 */
		private Doc lastMusic;
		private Timer timer = new Timer();

		/**
		 * The default bitmaps shown while pictures and avatars load are decoded once here.
		 */
		public ListView_xiaoxiAdapter(Context c, List<Doc> data, int resource) {
			mContext = c;
			listContainer = LayoutInflater.from(c);
			itemViewResource = resource;
			listItems = data;
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.loading_image_def));
			icoBmpManager = new BitmapManager(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.loading_face_def));
			bddown = new BduDownloader(mContext);
		}

		private String readme = "";

		public void setReadMe(String readme) {
			this.readme = readme;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Doc doc = listItems.get(position);

			int isuser = 0;
			System.out.println("userid " + user.getUid());
			System.out.println("userid " + doc.getIn("userid"));
			System.out.println("isuser " + isuser);
			View itemView;
			if (isuser == 0) {
				itemView = listContainer.inflate(
						R.layout.appxiaoxi_chatting_item_msg_text_left, null);

			} else {
				itemView = listContainer.inflate(
						R.layout.appxiaoxi_chatting_item_msg_text_right, null);
			}

			// one line: who and when, then the text, the picture or the voice clip by tx_type
			((TextView) itemView.findViewById(R.id.tv_sendtime)).setText(doc
					.get("username") + "  " + doc.get("addtime"));
			TextView tvContent = (TextView) itemView
					.findViewById(R.id.tv_chatcontent);
			View ivAudio = itemView.findViewById(R.id.iv_answer_audio);
			ivAudio.setVisibility(View.GONE);
			// tx_type "1" shows content as a picture loaded into a new 200 by 200 ImageView, "2"
			// shows a voice icon whose row keeps content as its tag, and any other value shows
			// content as text.
			if ("1".equals(doc.get("tx_type"))) {
				tvContent.setVisibility(View.GONE);
				ImageView ivPic = new ImageView(mContext);
				ivPic.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
				((LinearLayout) itemView.findViewById(R.id.ll_problem_image))
						.addView(ivPic);
				bmpManager.loadBitmap(doc.get("content"), ivPic);
			} else if ("2".equals(doc.get("tx_type"))) {
				tvContent.setVisibility(View.GONE);
				ivAudio.setVisibility(View.VISIBLE);
				// playhandle reads this tag back as the clip's data source.
				itemView.setTag(doc.get("content"));
				final View row = itemView;
				final int index = position;
				ivAudio.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Message 100 carries the row position in arg1 and the row view in obj.
						Message msg = playhandle.obtainMessage(100, index, 0,
								row);
						playhandle.sendMessage(msg);
					}
				});
			} else {
				tvContent.setText(doc.get("content"));
			}
			return itemView;
		}

		private Handler playhandle = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// what 100 starts a clip: the row view must be a LinearLayout, as the cast
				// requires, and the icon's background an AnimationDrawable; the isuser value
				// chosen here later picks the idle icon when playback ends.
				if (msg.what == 100) {

					if (bddown.loading != null) {
						bddown.loading.dismiss();
					}
					LinearLayout llayout = (LinearLayout) msg.obj;
					ImageView ivPlay = (ImageView) llayout
							.findViewById(R.id.iv_answer_audio);
					int isuser = 1;
					int position = msg.arg1;
					if ((listItems.get(position).getIn("userid") != user
							.getUid())) {
						isuser = 0;
					}

					AnimationDrawable animationDrawable = (AnimationDrawable) ivPlay.getBackground();
					animationDrawable.start();

					Doc playdoc = new Doc();
					playdoc.putO("imageview", ivPlay);
					playdoc.putO("linearlayout", llayout);
					playdoc.putI("isuser", isuser);
					playMusic(llayout.getTag().toString(), 200, playdoc);

				} else if (msg.what == 200) {

					// what 200 comes from completion or interruption; it stops that row's
					// animation, sets the idle icon by isuser and re-enables the row.
					Doc playdoc = (Doc) msg.obj;
					ImageView ivPlay = (ImageView) playdoc.getO("imageview");
					LinearLayout llayout = (LinearLayout) playdoc
							.getO("linearlayout");
					llayout.setEnabled(true);
					AnimationDrawable animation = (AnimationDrawable) ivPlay
							.getBackground();
					animation.stop();
					int type = playdoc.getI("isuser");
					if (type == 0) {
						ivPlay.setBackgroundResource(R.drawable.chatfrom_voice_playing);
					} else {
						ivPlay.setBackgroundResource(R.drawable.chatto_voice_playing);
					}

				}
			}
		};

		/**
		 * 播放音乐
		 */
		private void playMusic(String name, final int mwhat,
				final Doc playdoc) {
			// A clip already playing is stopped first, and a what 200 message for lastMusic resets
			// its icon; the new clip is then prepared synchronously from name and started, and its
			// completion posts what 200 for this row. Any exception is only logged.
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					if (lastMusic != null) {
						Message msg = playhandle.obtainMessage();
						msg.obj = lastMusic;
						msg.what = mwhat;
						playhandle.sendMessage(msg);
					}
				}
				lastMusic = playdoc;
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(name);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Message msg = playhandle.obtainMessage();
								msg.obj = playdoc;
								msg.what = mwhat;
								playhandle.sendMessage(msg);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void stop() {

		}

	}

}
