/*
 * Drives a chat screen for one problem id passed in the launching Intent. init reads the extras
 * and the logged-in user, initview wires the views and the pull-to-refresh list, and initData
 * installs txHandler and starts the first load. loadData fetches the thread on a background thread
 * through app.getJSONArray under a per-user, per-problem cache key and posts the parsed list to
 * txHandler, which replaces listData. SendMsg appends the outgoing message at once, rewrites that
 * cached copy and uploads it with any queued image, reporting back through handle. In voice mode
 * onTouchEvent starts and stops the SoundMeter, whose amplitude mPollTask shows in the volume
 * image, and an emoji pager inserts image spans into the input.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.SoundMeter;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.DoctorChatContentAdapter;
import net.velsaro.app.adapter.DoctorChatContentBqAdapter;
import net.velsaro.app.adapter.MyViewPagerAdapter;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.api.Doc;
import net.velsaro.app.api.StringUtil;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * Activity and the single click listener for its buttons; onClick dispatches by view id.
 */
public class DoctorChatContent extends BaseActivity implements
		View.OnClickListener {
	private ImageView ivPopUp;
	private RelativeLayout rl_bottom;
	private LinearLayout ll_zhuiwen;
	private Button btn_sendpic;
	private Button btn_sendphoto;
	private ImageView volume;
	private ImageView img1;
	private ImageView sc_img1;
	private ListView lvMsg;
	private LinearLayout del_re;
	private EditText et_sendmessage;
	private Button btn_sendMsg;
	private Button btn_pinglun;
	private InputMethodManager imm;
	private LinearLayout voice_rcd_hint_rcding;
	private LinearLayout voice_rcd_hint_loading;
	private LinearLayout voice_rcd_hint_tooshort;
	private View rcChat_popup;
	private LinearLayout ll_pinglun;
	private ViewPager bqviewPager;
	private Button btn_tiwen;
	private TextView btn_overqus;
	private MyViewPagerAdapter bqadapter;
	private RelativeLayout bqfootlayout;
	private ImageView btn_biaoqin;
	private TextView tv_title;
	private TextView btn_rcd;
	/**
	 * Main-thread handler; it runs the recording hint delays and the amplitude polling, and stop()
	 * removes the pending poll task from it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Wall-clock millisecond stamps set on press and release in onTouchEvent; startVoiceT also
	 * names the recording file.
	 */
	private long startVoiceT, endVoiceT;
	private String voiceName;
	/**
	 * Read from the Intent in init; together with yi_pinglun and yi_huifu it decides in initview
	 * which bottom controls show.
	 */
	boolean is_my;
	private PullToRefreshListView tixinglist;
	private DoctorChatContentAdapter tixinglistAdapter;
	/**
	 * Problem id from the "id" extra, default 0; it is part of the cache key, the request
	 * parameters and the preference key written by saveMode.
	 */
	int problem_id;
	private AppContext app;
	private LoadingDialog loading;
	private User user;
	/**
	 * Backing list shared with tixinglistAdapter; txHandler replaces its contents and SendMsg
	 * appends to it, both on the main thread.
	 */
	private List<Doc> listData = new ArrayList<Doc>();
	/**
	 * Last "datestr" value from the server response, written by the loader thread and passed to
	 * DoctorChatContentStart.
	 */
	String datestr;
	private Doc doc = new Doc();
	/**
	 * One Doc per emoji icon, built in bqinitViews; an entry's index maps to the "f%03d" text
	 * inserted into the input, and handle's cases 6 and 7 write a "sendstate" entry into it.
	 */
	List<Doc> bqapps = new ArrayList<Doc>();
	/**
	 * One GridView per emoji page; bqinitViews replaces this list with the filled one before
	 * bqfooterinit hands it to the pager adapter.
	 */
	private ArrayList<GridView> bqarray = new ArrayList<GridView>();
	/**
	 * Index of the emoji page whose indicator dot is currently highlighted.
	 */
	private int countpage = 0;
	/**
	 * Emoji per page; with 6 columns a full page has four rows, and 89 icons need ceil(89 / 24) =
	 * 4 pages.
	 */
	private static final int APP_PAGE_SIZE = 24;
	private Context context = this;
	/**
	 * Recording state for onTouchEvent: 1 means idle and accepts a press, 2 means recording and
	 * accepts a release.
	 */
	private int flag = 1;
	/**
	 * Set while the too-short hint shows, so the delayed runnable from a press does not switch to
	 * the recording hint.
	 */
	private boolean isShosrt = false;
	private String docstring = "";
	private String title = "";
	private ImageButton set;
	private TextView tixinglist_text;
	/**
	 * Server timestamp in seconds from the last response; multiplied by 1000 for the last-updated
	 * label and written back into the cache by SendMsg.
	 */
	long refresh_time = 0;

	/**
	 * photoUri is restored first so a camera result after recreation still finds its output file;
	 * init must precede initview, which reads is_my, yi_pinglun and yi_huifu, and initData needs
	 * the adapter initview creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		setContentView(R.layout.doctorchat_content);
		init();
		initview();
		initData();
	}

	public void initview() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(UIHelper.finish(this));

		btn_biaoqin = (ImageView) findViewById(R.id.btn_biaoqin);
		btn_sendMsg = (Button) findViewById(R.id.btn_sendMsg);
		btn_pinglun = (Button) findViewById(R.id.btn_pinglun);
		btn_tiwen = (Button) findViewById(R.id.btn_tiwen);
		btn_sendpic = (Button) findViewById(R.id.btn_sendpic);
		btn_sendphoto = (Button) findViewById(R.id.btn_sendphoto);
		btn_rcd = (TextView) findViewById(R.id.btn_rcd);
		btn_overqus = (TextView) findViewById(R.id.btn_overqus);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		ivPopUp = (ImageView) findViewById(R.id.ivPopUp);
		volume = (ImageView) this.findViewById(R.id.volume);
		img1 = (ImageView) this.findViewById(R.id.img1);
		sc_img1 = (ImageView) this.findViewById(R.id.sc_img1);
		del_re = (LinearLayout) findViewById(R.id.del_re);
		voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
		voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		ll_pinglun = (LinearLayout) findViewById(R.id.ll_pinglun);
		rcChat_popup = (View) findViewById(R.id.rcChat_popup);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);

		ivPopUp.setOnClickListener(this);
		btn_sendMsg.setOnClickListener(this);
		btn_pinglun.setOnClickListener(this);
		btn_biaoqin.setOnClickListener(this);
		btn_tiwen.setOnClickListener(this);
		btn_sendpic.setOnClickListener(this);
		btn_sendphoto.setOnClickListener(this);
		et_sendmessage.setOnClickListener(this);

		// 判断是否提问完
		ll_zhuiwen = (LinearLayout) findViewById(R.id.ll_zhuiwen);
		// The input bar and emoji footer are set up only when is_my is true and yi_pinglun is 0 or
		// less, with ll_pinglun hidden while yi_huifu is below 1; otherwise the input row goes and
		// btn_tiwen shows for others' problems, btn_overqus for own ones with yi_pinglun above 0.
		if (is_my && yi_pinglun <= 0) {
			if (yi_huifu < 1)
				ll_pinglun.setVisibility(View.GONE);
			bqfooterinit();
		} else {
			ll_zhuiwen.setVisibility(View.GONE);
			btn_pinglun.setVisibility(View.GONE);
			if (!is_my) {
				btn_tiwen.setVisibility(View.VISIBLE);
			} else {
				if (yi_pinglun > 0) {
					btn_overqus.setVisibility(View.VISIBLE);
				}
			}
		}
		mSensor = new SoundMeter();

		// Each edit stores the whole text in the application properties under tempTweetKey, so the
		// draft is saved on every keystroke.
		et_sendmessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				((AppContext) getApplication()).setProperty(tempTweetKey,
						s.toString());
				s.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		// The listener consumes nothing; recording is driven from onTouchEvent instead.
		btn_rcd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		tixinglistAdapter = new DoctorChatContentAdapter(DoctorChatContent.this,
				listData);
		tixinglist = (PullToRefreshListView) this.findViewById(R.id.listview);
		// Pull-up and scroll loading are off, so only a pull-down triggers a load.
		tixinglist.setPullLoadEnabled(false);
		tixinglist.setScrollLoadEnabled(false);

		lvMsg = tixinglist.getRefreshableView();
		lvMsg.setAdapter(tixinglistAdapter);
		tixinglist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Action 2 sets the refresh flag passed to getJSONArray and makes
						// txHandler end the pull-down animation even when the load fails.
						loadData(0, txHandler, 2);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});
		// Touching the list hides the keyboard on press and closes the emoji footer.
		lvMsg.setOnTouchListener(new MyOnTouchListener());
	}

	/**
	 * Reads the logged-in user and the launch extras; yi_pinglun defaults to 1, so omitting it
	 * selects the layout without the input bar even when is_my is true.
	 */
	public void init() {
		app = ((AppContext) this.getApplication());
		this.user = this.app.getLoginInfo();
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		is_my = this.getIntent().getBooleanExtra("is_my", false);
		yi_pinglun = this.getIntent().getIntExtra("yi_pinglun", 1);
		yi_huifu = this.getIntent().getIntExtra("yi_huifu", 0);
		problem_id = this.getIntent().getIntExtra("id", 0);
		// Collects picked or captured images keyed "img0"; SendMsg uploads and then clears it.
		files = new HashMap<String, File>();
	}

	/**
	 * bqinitViews must run first, since it replaces bqarray with the filled page list that the
	 * adapter created below holds.
	 */
	public void bqfooterinit() {
		bqinitViews();
		bqfootlayout = (RelativeLayout) findViewById(R.id.bqfootlayout);
		bqviewPager = (ViewPager) findViewById(R.id.myviewpager);
		bqviewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Skips the redraw when the selected page already has the highlighted dot.
				if (position != countpage) {
					bqchangePointView(position);
				}
			}
		});
		bqadapter = new MyViewPagerAdapter(this, bqarray);
		bqviewPager.setAdapter(bqadapter);
	}

	/**
	 * Handles hold-to-talk while voice mode is on, comparing the event position with the window
	 * positions of btn_rcd and del_re. A press past btn_rcd's top-left corner starts recording, a
	 * release inside del_re discards it, any other release ends it, and the pointer above btn_rcd
	 * shows the cancel area.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
			return false;
		}
		if (btn_vocie) {
			System.out.println("1");
			int[] location = new int[2];
			btn_rcd.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			int[] del_location = new int[2];
			del_re.getLocationInWindow(del_location);
			int del_Y = del_location[1];
			int del_x = del_location[0];
			System.out.println("endVoiceT:" + endVoiceT + ";startVoiceT:"
					+ startVoiceT);
			// Only a press while flag is 1 can start recording, so another press during recording
			// is ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
					return false;
				}
				System.out.println("2");
				// Only the top-left corner of btn_rcd is checked, so with the button at (50, 1700)
				// a press at (400, 1800) counts, as does any point further down and right.
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
					System.out.println("3");
					btn_rcd.setBackgroundResource(R.drawable.chat_button_p);
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					// After 10 ms the loading hint is swapped for the recording hint unless a
					// too-short release has set isShosrt meanwhile.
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
					// The press time in milliseconds T gives the name "T.amr"; the release
					// branches rebuild it as a file at the external storage root.
					startVoiceT = System.currentTimeMillis();
					voiceName = startVoiceT + ".amr";
					start(voiceName);
					// Arms the release branch below.
					flag = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {// 松开手势时执行录制完成

				System.out.println("4");
				btn_rcd.setBackgroundResource(R.drawable.chat_button_n);

				// A release inside del_re's rectangle cancels: recording stops and the file at the
				// storage root is deleted if present.
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y + del_re.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x + del_re.getWidth()) {
					System.out.println("41");
					rcChat_popup.setVisibility(View.GONE);
					img1.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.GONE);
					endVoiceT = System.currentTimeMillis();
					flag = 1;
					stop();
					File file = new File(
							Environment.getExternalStorageDirectory() + "/"
									+ voiceName);
					if (file.exists()) {
						file.delete();
					}
				} else {
					// Any other release ends the recording and keeps the file.
					System.out.println("42" + voiceName);
					File file = new File(
							Environment.getExternalStorageDirectory() + "/"
									+ voiceName);
					if (file.exists()) {
						System.out.println("存在" + voiceName);
					}
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					endVoiceT = System.currentTimeMillis();
					long currentTime = System.currentTimeMillis();
					System.out.println("currentTime:" + currentTime);
					flag = 1;
					stop();
					// Both stamps come from System.currentTimeMillis(), so this is the wall-clock
					// time between press and release. A
					// difference below 1 ms shows the too-short hint.
					int time = (int) (endVoiceT - startVoiceT);
					if (time < 1) {
						isShosrt = true;
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
						// The too-short hint and the popup are cleared 10 ms later and isShosrt
						// reset.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								voice_rcd_hint_tooshort
										.setVisibility(View.GONE);
								rcChat_popup.setVisibility(View.GONE);
								isShosrt = false;
							}
						}, 10);
						// Returning here skips the cancel-area update below and the superclass
						// call.
						return false;
					}
					rcChat_popup.setVisibility(View.GONE);
				}
			}
			// Runs for every event in voice mode, not only moves: above btn_rcd's top edge the
			// cancel area replaces img1, and it is highlighted and animated while the pointer is
			// inside it.
			if (event.getY() < btn_rc_Y) {// 手势移到录音按钮上方时显示取消区域
				System.out.println("5");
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
					// The second startAnimation replaces the first on the same view, so
					// mBigAnimation is the one that plays.
					sc_img1.startAnimation(mBigAnimation);
				}
			} else {

				// At or below btn_rcd's top edge the normal image returns and the cancel area is
				// hidden.
				img1.setVisibility(View.VISIBLE);
				del_re.setVisibility(View.GONE);
				del_re.setBackgroundResource(0);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Milliseconds between amplitude samples while recording.
	 */
	private static final int POLL_INTERVAL = 300;

	/**
	 * Calls stop() when run; stop() itself removes any pending copy of this task from mHandler.
	 */
	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	private SoundMeter mSensor;

	/**
	 * Starts the meter with the file name and schedules the first amplitude poll; mPollTask then
	 * reposts itself until stop().
	 */
	private void start(String name) {
		mSensor.start(name);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Removing mPollTask ends the polling loop; then the meter is stopped and the volume image
	 * reset to its lowest level.
	 */
	private void stop() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		int time = (int) (endVoiceT - startVoiceT);
		System.out.println(endVoiceT + "time:" + time + ";" + startVoiceT);
		// The sensor is stopped on every call.
		mSensor.stop();
		volume.setImageResource(R.drawable.amp1);
	}

	/**
	 * Samples the amplitude, updates the image and reposts itself every POLL_INTERVAL ms; only
	 * stop() breaks the cycle.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * Maps the amplitude's integer part to seven images in steps of two: 0-1 amp1, 2-3 amp2, up to
	 * 10-11 amp6, and 12 or more, or a negative value, amp7; for example 5.7 truncates to 5 and
	 * shows amp3.
	 */
	private void updateDisplay(double signalEMA) {

		double amp = signalEMA;
		switch ((int) amp) {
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

	/**
	 * Main-thread receiver for loadData results: what 0 carries a List<Doc>, -1 an exception, -2 a
	 * response without dataArr, and arg1 the action.
	 */
	private Handler txHandler;

	private void initData() {
		txHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (loading != null) {
					loading.dismiss();
				}
				// On success the list is replaced, not merged, and setHasMoreData(false) is set
				// because loads are not paged.
				if (msg.what >= 0) {
					List<Doc> list = (List<Doc>) msg.obj;
					listData.clear();
					listData.addAll(list);
					tixinglistAdapter.notifyDataSetChanged();
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
					tixinglist.setHasMoreData(false);

					// Only the first load, action 1, sets the last-updated label, converting
					// seconds to milliseconds, e.g. 1000 s becomes 1,000,000 ms.
					if (msg.arg1 == 1) {
						tixinglist.setLastUpdatedLabel(refresh_time * 1000);
					}

				} else if (msg.what == -1 && msg.obj instanceof AppException) {
					((AppException) msg.obj).makeToast(context);
				}
				// For a pull-down load the refresh animation is ended whatever the outcome, so the
				// header does not stay in its loading state.
				if (msg.arg1 == 2) {
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
				}
			}

		};
		loadData(0, txHandler, 1);
	}

	/**
	 * Runs the request on a new thread and posts one Message to handler, except on the stale-cache
	 * path, which hands over to a new action-2 call instead.
	 */
	private void loadData(final int pageIndex, final Handler handler,
			final int action) {
		new Thread() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				// Actions 2 and 3 are refresh loads; the flag is passed through to getJSONArray.
				if (action == 2 || action == 3) {
					isRefresh = true;
				}
				HashMap<String, Object> cansu = new HashMap<String, Object>() {

					{
						put("action", "getProblemDetail");
						put("userid", user.getUid());
						put("problem_id", problem_id);
					}
				};

				// The same key SendMsg rewrites, so a later load that uses the cache returns the
				// locally appended message.
				String key = "JSON_CHUNYU_getProblemDetail_" + user.getUid()
						+ "_" + problem_id;
				try {
					JSONString arry = app.getJSONArray(
							pageIndex,
							key,
							"http://health-app.example/action/json/chunyu.jsp",
							isRefresh, cansu);
					List<Doc> newList = new ArrayList<Doc>();

					// Only the first element of the returned array is read; it holds refresh_time,
					// datestr and dataArr.
					JSONObject jo = arry.getArrry().getJSONObject(0);
					if (jo.has("refresh_time")) {
						// On the first load a refresh_time more than 86,400 s old starts a refresh
						// load instead; e.g. 100,000 s behind now exceeds 86,400, so action 2 runs
						// and this call posts nothing.
						refresh_time = jo.getLong("refresh_time");
						// 缓存超过一天时重新从服务器加载
						if (action == 1
								&& (System.currentTimeMillis() / 1000 - refresh_time) > 24 * 60 * 60) {
							System.out.println("REFRESH>>>>>>>>>>>>");
							loadData(0, txHandler, 2);
							return;
						}
					}
					if (jo.has("datestr")) {
						datestr = jo.getString("datestr");
					}
					// A missing dataArr gives what -2, which txHandler treats as neither success
					// nor exception, so the list is kept.
					if (jo.has("dataArr")) {
						List<Doc> getlist = JSONString.getlist(jo
								.getString("dataArr"));
						msg.what = 0;
						msg.obj = getlist;
						System.out.println("pagesize " + msg.what);
					} else {
						msg.what = -2;
					}

				} catch (Exception e) {
					// Any failure inside the try, including a missing first element, becomes what
					// -1 with the exception as obj; txHandler toasts it only if it is an
					// AppException.
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				}
				// arg1 carries the action so txHandler can tell first loads from pull-down loads.
				msg.arg1 = action;
				handler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * True while voice mode is on; onTouchEvent ignores events when it is false.
	 */
	private boolean btn_vocie = false;;

	/**
	 * Request codes 0 to 3 started here are handled in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPopUp:
			// Toggles between text and voice input by swapping the input row and the record
			// button.
			if (btn_vocie) {
				btn_rcd.setVisibility(View.GONE);
				rl_bottom.setVisibility(View.VISIBLE);
				btn_vocie = false;
				ivPopUp.setImageResource(R.drawable.chatting_setmode_msg_btn);
			} else {
				rl_bottom.setVisibility(View.GONE);
				btn_rcd.setVisibility(View.VISIBLE);
				ivPopUp.setImageResource(R.drawable.chatting_setmode_voice_btn);
				btn_vocie = true;
			}
			bqfootlayout.setVisibility(View.GONE);
			break;
		case R.id.btn_biaoqin:
			// Visibility 0 is View.VISIBLE, so an open footer closes and the keyboard shows;
			// otherwise the footer opens and a null tag makes showOrHideIMM hide the keyboard.
			int isVisibel = bqfootlayout.getVisibility();
			if (isVisibel == 0) {
				bqfootlayout.setVisibility(View.GONE);
				btn_biaoqin.setImageResource(R.drawable.add_1);
				showIMM();
			} else {
				bqfootlayout.setVisibility(View.VISIBLE);
				btn_biaoqin.setImageResource(R.drawable.chaoshang);
				et_sendmessage.setTag(null);
				showOrHideIMM();
			}
			break;
		case R.id.et_sendmessage:
			showIMM();
			break;
		case R.id.btn_sendpic:
			// Request code 0: picking an image; the returned Uri goes to getImageFile.
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentFromGallery, 0);
			break;
		case R.id.btn_sendphoto:
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可用，存储照片文件
			if (hasSdcard()) {

				// The capture target is named from the current time to the second under the
				// storage root; onSaveInstanceState keeps photoUri across recreation.
				SimpleDateFormat timeStampFormat = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				String filename = timeStampFormat.format(new Date())+".jpg";
				photoUri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), filename));
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(intentFromCapture, 1);
			} else {
				Util.toastS(context, R.string.no_storage);
			}

			break;
		case R.id.btn_pinglun:
			// Request code 2; RESULT_OK then marks the problem with saveMode and switches the
			// bottom controls.
			Intent intent = new Intent(context, DoctorChatContentEnd.class);
			intent.putExtra("problem_id", problem_id);
			startActivityForResult(intent, 2);
			break;
		case R.id.btn_sendMsg:
			// A null image means only the text and any files already queued are sent.
			SendMsg(null);
			break;
		case R.id.btn_tiwen:
			// Request code 3 passes datestr from the last load; a RESULT_OK reply opens a new
			// instance of this screen for the returned id.
			Intent intent1 = new Intent(context, DoctorChatContentStart.class);
			intent1.putExtra("datestr", datestr);
			startActivityForResult(intent1, 3);
			break;
		}
	}

	int day = 30;
	/**
	 * Main-thread receiver for SendMsg and the emoji adapters: 0 hides the keyboard, -1 toasts the
	 * server's message, -2 shows the connection-error toast.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			System.out.println("what " + what);
			switch (what) {
			case 0:
				String content = et_sendmessage.getText().toString();
				hideIMM(null);
				break;
			case 1:
				Message obj = (Message) msg.obj;
				break;
			case -1:
				// msg.obj is the String from Result.getMessage(), set by SendMsg for a failed
				// result.
				Toast.makeText(DoctorChatContent.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(DoctorChatContent.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
				break;
			case 7:
			case 6:
				// Cases 6 and 7 decrement sendingCount and use the new value as the bqapps index,
				// storing "sendstate" 0 when arg1 is 6 and 1 otherwise.
				sendingCount--;
				int pos = sendingCount;
				int state = msg.arg1 == 6 ? 0 : 1;
				System.out.println("pos:" + pos + " state:" + state);
				bqapps.get(pos).put("sendstate", state + "");
				tixinglistAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Moves the highlight from the dot at countpage to the dot at cur; countpage changes only when
	 * both dots exist, so an out-of-range cur leaves everything unchanged.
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

	public void bqinitViews() {
		// Builds one Doc per icon, f000 to f088 for express_counts 89, looking each drawable id up
		// by its name.
		for (int i = 0; i < express_counts; i++) {
			Class drawable = R.drawable.class;
			String imgName = String.format("f%03d", i);
			int icon = StringUtil.getResourceId(drawable, imgName);
			Doc abc = new Doc();
			abc.putIn("appicon", icon);
			bqapps.add(abc);
		}
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		// Page count rounds up: 89 / 24 = 3.7 gives 4 pages, the last holding 89 - 72 = 17 icons.
		int PageCount = (int) Math.ceil(bqapps.size() * 1.0 / APP_PAGE_SIZE);
		bqarray = new ArrayList<GridView>();
		for (int i = 0; i < PageCount; i++) {
			GridView appPage = new GridView(this);
			// Each page's adapter gets the full list plus its page index; handle is passed on for
			// adapter messages.
			appPage.setAdapter(new DoctorChatContentBqAdapter(this, bqapps, i, handle));
			appPage.setNumColumns(6);
			final int index = i;
			appPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int positon, long id) {
					// Converts the grid position to a list index, e.g. position 5 on page 2 gives
					// 5 + 2 * 24 = 53, inserted as the text "f053".
					int bqIndex = positon + (index * APP_PAGE_SIZE);
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(),
							bqapps.get(bqIndex).getIn("appicon"));
					ImageSpan imageSpan = new ImageSpan(bitmap);
					String str = String.format("f%03d", bqIndex);
					// The code text stays in the EditText with the icon drawn over it, so the text
					// SendMsg sends contains the "fNNN" code.
					SpannableString spannableString = new SpannableString(str);
					spannableString.setSpan(imageSpan, 0, str.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					et_sendmessage.append(spannableString);
					bqfootlayout.setVisibility(View.GONE);
				}
			});
			bqarray.add(appPage);
			ImageView pointView = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 0, 10, 0);
			pointView.setLayoutParams(lp);
			pointView.setPadding(5, 0, 5, 0);
			pointView.setVisibility(View.VISIBLE);
			// The first page's dot starts highlighted, matching countpage 0.
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.kakalib_huoyan_download_clicked);
			} else {
				pointView.setBackgroundResource(R.drawable.kakalib_huoyan_download1_clicked);
			}
			pointLinear.addView(pointView);
		}
	}

	/**
	 * A non-null tag is what showOrHideIMM reads as show; the emoji footer is closed at the same
	 * time.
	 */
	private void showIMM() {
		et_sendmessage.setTag(1);
		showOrHideIMM();
		bqfootlayout.setVisibility(View.GONE);
	}

	public void hideIMM(View v) {
		if(imm.isActive())
			imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
	}

	/**
	 * et_sendmessage's tag acts as the keyboard mode: null hides it, any other value shows it.
	 */
	private void showOrHideIMM() {
		if (et_sendmessage.getTag() == null) {
			imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
		} else {
			imm.showSoftInput(et_sendmessage, 0);
		}
	}

	/**
	 * Application property key under which the draft text is stored on every change.
	 */
	private String tempTweetKey = "temp_tweet";
	private String tempTweetImageKey = "temp_tweet_image";
	/**
	 * Recording parameters for RecordThread: 16-bit mono PCM at 8000 Hz.
	 */
	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int SAMPLE_RATE_IN_HZ = 8000;
	/**
	 * Number of emoji drawables, named f000 upward.
	 */
	public static final int express_counts = 89;
	private int sendingCount = 0;

	public void openRecordWindow(View view) {
	}

	/**
	 * Reads microphone PCM into output until isRun turns false; every 500 ms of read time or 6
	 * reads it averages the mean byte magnitude and posts what 4 to handle when that exceeds
	 * BLOW_BOUNDARY.
	 */
	public final class RecordThread extends Thread {
		private boolean isRun = true;
		private BufferedOutputStream output;
		private int bufferSize = 100;
		private AudioRecord audioRecord;

		public RecordThread(BufferedOutputStream outp) {
			output = outp;
			// Uses the platform minimum buffer size for these parameters for both the recorder and
			// the read buffer.
			bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
					CHANNEL_CONFIG, AUDIO_FORMAT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT,
					bufferSize);
		}

		long time = 0;
		private int BLOW_BOUNDARY = 30;
		int number = 0;
		int sumvolume = 0;

		@SuppressWarnings("static-access")
		@Override
		public void run() {
			audioRecord.startRecording();
			byte[] buffer = new byte[bufferSize];
			try {
				while (isRun) {
					number++;
					long currenttime = System.currentTimeMillis();
					// 取出当前bufferSize（可用的）
					int bufferReadResult = audioRecord.read(buffer, 0,
							bufferSize);
					int sume = 0;
					for (int j = 0; j < buffer.length; j++) {
						sume += Math.abs(buffer[j]);
					}
					output.write(buffer, 0, bufferReadResult);
					// Mean magnitude per byte read, e.g. a sum of 64,000 over 640 bytes gives 100.
					int valume = sume / bufferReadResult;
					sumvolume += valume;
					time += System.currentTimeMillis() - currenttime;
					// Averages the per-read means over the window, then resets the counters; e.g.
					// means 20, 40, 60, 40, 20, 60 over six reads give 240 / 6 = 40, above 30, so
					// a message is posted.
					if (time >= 500 || number > 5) {
						int volume = sumvolume / number;
						sumvolume = 0;
						number = 0;
						time = 0;
						if (volume > BLOW_BOUNDARY) {
							Message msg = handle.obtainMessage();
							msg.obj = volume;
							msg.what = 4;
							handle.sendMessage(msg);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					output.close();
					audioRecord.stop();
					audioRecord.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Ends the loop after its current read; output is closed here and again in run's finally
		 * block.
		 */
		public void pause() {
			isRun = false;
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Starts the thread only while isRun is still true, so a paused instance is never started.
		 */
		public void start() {
			if (isRun) {
				super.start();
			}
		}
	}

	/**
	 * Keeps the camera output Uri so onCreate can restore it if the activity is recreated while
	 * the camera is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	/**
	 * Request 4 is the nested screen started from case 3; whatever its result, this screen then
	 * finishes too.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4) {
			finish();
		} else {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 0:
					// Gallery results carry the image Uri in data; a null data is ignored.
					if (data != null)
						getImageFile(data.getData());
					break;
				case 1:
					// Camera results are read from the file written to photoUri rather than from
					// data.
					if (hasSdcard()) {
						getImageFile(photoUri);
					} else {
						Toast.makeText(context, R.string.no_storage,
								Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					// Stores state 1 under key "ypl" for this problem, then shows the same bottom
					// bar initview uses when yi_pinglun is above 0.
					saveMode("ypl", problem_id, 1);
					ll_zhuiwen.setVisibility(View.GONE);
					btn_pinglun.setVisibility(View.GONE);
					btn_overqus.setVisibility(View.VISIBLE);
					break;
				case 3:
					// Opened as the user's own problem with both counters 0, so initview shows the
					// input bar; request code 4 makes this screen close when it returns.
					Intent intent = new Intent(context, DoctorChatContent.class);
					intent.putExtra("id", data.getIntExtra("id", 0));
					intent.putExtra("yi_pinglun", 0);
					intent.putExtra("yi_huifu", 0);
					intent.putExtra("is_my", true);
					startActivityForResult(intent, 4);
					break;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Resolves the Uri to a path through the MediaStore DATA column, falling back to the Uri's own
	 * path when the query throws, then compresses the file, queues it as "img0" and sends.
	 */
	private void getImageFile(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		File file = null;
		String img_path = "";
		try {
			Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			img_path = actualimagecursor
					.getString(actual_image_column_index);
			file = new File(img_path);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (file == null) {
			// Used when the query threw; img_path then stays empty, so SendMsg adds no
			// "uri_image".
			file = new File(uri.getPath());
		}
		file = ImageUtils.compressFile(file, 100000);
		// The key is fixed, so a second image queued before sending replaces the first.
		files.put("img0", file);
		SendMsg(img_path);
	}

	Map<String, File> files;
	private Uri photoUri;
	private File file;

	/**
	 * Sends the trimmed input text with any queued files and does nothing when both are empty. The
	 * message shows at once, the cache is rewritten with it, and the upload result goes to handle.
	 */
	public void SendMsg(String image) {
		String sendmessage = et_sendmessage.getText().toString().trim();
		if (!sendmessage.equals("") || files.size() >= 1) {
			et_sendmessage.setText("");
			// Local Doc marked with the user's id and the current time in "HH:MI" form; the doctor
			// fields are blank.
			Doc doc = new Doc();
			doc.put("isuser", user.getUid());
			doc.put("mem_userid", user.getUid());
			doc.put("problem_title", sendmessage);
			doc.put("problem_image", "");
			doc.put("time_str", AjaxXml.Get_Date("now", "HH:MI"));
			doc.put("audio_url", "");
			doc.put("doctor_id", 0);
			doc.put("doctor_title", "");
			doc.put("doctor_name", "");
			doc.put("doctor_image", "");
			if (image != null && !image.equals("")) {
				doc.put("uri_image", image);
			}
			// Appended and scrolled to before the upload finishes, so the message shows even if
			// sending fails.
			listData.add(doc);
			tixinglistAdapter.notifyDataSetChanged();
			lvMsg.setSelection(listData.size() - 1);
			// Snapshot for the background thread, so later main-thread changes to listData do not
			// reach the cache write.
			final ArrayList<Doc> sendList = new ArrayList<Doc>(listData);

			new Thread() {
				@Override
				public void run() {

					Message msg = new Message();
					try {
						String key = "JSON_CHUNYU_getProblemDetail_"
								+ user.getUid() + "_" + problem_id;
						// Writes the snapshot as the dataArr of the cached response under the key
						// loadData reads, keeping the old refresh_time.
						String cacheStr = new JSONString().Updatefanhui(
								sendList, "dataArr", "refresh_time",
								refresh_time + "");
						app.setDiskCache(key, cacheStr);
						HashMap<String, Object> cansu = new HashMap<String, Object>() {

							{
								put("action", "createProblemAdd");
								put("problem_id", problem_id);
								put("text", sendmessage);
								put("userid", user.getUid());
								// filenum is sent only when images are queued.
								if (files != null && files.size() > 0) {
									put("filenum", files.size());
								}
							}
						};
						Result rs = ApiClient.chunyu_sendmsg(app, cansu, files);
						// Queued files are cleared only after the request returns; if it throws
						// they stay queued for the next send.
						if (files != null && files.size() > 0)
							files.clear();
						// what 0 on success, otherwise -1 with the server message for handle to
						// show.
						msg.what = rs.OK() ? 0 : -1;
						msg.obj = rs.getMessage();
					} catch (UnsupportedEncodingException e) {
						// Encoding, AppException and IO failures all map to -2, the
						// connection-error toast.
						msg.what = -2;
						e.printStackTrace();
					} catch (AppException e) {
						msg.what = -2;
						e.printStackTrace();
					} catch (IOException e) {
						msg.what = -2;
						e.printStackTrace();
					}

					handle.sendMessage(msg);
				}
			}.start();

		}
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED; checked before camera capture
	 * and when reading its result.
	 */
	public boolean hasSdcard() {
		if ((Environment.getExternalStorageState())
				.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {

			return false;
		}

	}
	/**
	 * 列表项点击时以其图标设置标题
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent,// The AdapterView where the
													// click happened 事件的控件
				View view,// The view within the AdapterView that was clicked被点击的视图
				int position,// The position of the view in the adapter被点击的位置
				long id// The row id of the item that was clicked
		) {
			Doc doc = (Doc) parent.getItemAtPosition(position);
			setTitle(doc.get("appicon"));
		}
	}

	/**
	 * Reads an int stored as a string under "chunyu_<uid>_<key>_<problem_id>" in the "data"
	 * preferences, 0 when absent; saveMode writes the same key format.
	 */
	public int readMode(String key, int problem_id) {
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		return Integer.parseInt(sharedata.getString("chunyu_" + user.getUid()
				+ "_" + key + "_" + problem_id, "0"));
	}

	public void saveMode(String key, int problem_id, int state) {
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("chunyu_" + user.getUid() + "_" + key + "_" + problem_id,
				state + "");
		// commit writes synchronously on the calling thread.
		edit.commit();
	}

	/**
	 * Hides the keyboard on press and closes the emoji footer on any touch; returning false leaves
	 * the list free to scroll.
	 */
	public final class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				hideIMM(v);
			}
			// bqfootlayout is set only by bqfooterinit, so it is null on screens without the input
			// bar.
			if (bqfootlayout != null) {
				if (bqfootlayout.isShown()) {
					bqfootlayout.setVisibility(View.GONE);
				}
			}
			return false;
		}
	}
	/**
	 * Read from the launch extras in init, yi_huifu defaulting to 0 and yi_pinglun to 1; together
	 * with is_my they choose the bottom controls in initview.
	 */
	int yi_huifu;
	int yi_pinglun;
}
