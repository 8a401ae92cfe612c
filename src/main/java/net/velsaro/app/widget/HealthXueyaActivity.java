/*
 * Shows and records blood-pressure readings for the member held in IndexActivity.currentMember,
 * through a day view with the latest values and a report list, a manual entry form and a history
 * list, switched by radio buttons via setCurPoint. onCreate must run init first, because it builds
 * the handlers, the receiver and the saved device, then initViews, which uses them, then initData.
 * Every network load runs on its own thread and hands its result to one of four main-thread
 * Handlers: handler for upload results, ccHandler for day lists and deletes, mmhandler for latest
 * values, reports and history, and mHandler for cuff progress. Bytes from a BLE cuff arrive as
 * broadcasts, are gathered in mBuffer and cut into frames by transform. A final reading is
 * uploaded the same way a hand entry is.
 */
package net.velsaro.app.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.BLEBloodPressure;
import net.tortavia.app.ScanBleActivity;
import net.tortavia.app.ui.HistoryXueyaActivity;
import net.tortavia.app.ui.IndexActivity;
import net.tortavia.app.ui.PhoneCareService;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.DateUtil;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.ListView_sports_Adapter;
import net.velsaro.app.api.AjaxDate;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NewApi is suppressed for the whole activity, so API-level checks such as the SDK_INT tests
 * around BLE and receiver registration have to be kept by hand.
 */
@SuppressLint("NewApi")
public class HealthXueyaActivity extends Activity implements OnClickListener {

	public static JSONObject fuwuJson;
	public String bp_measuretime;

	private LinearLayout tab1;
	private LinearLayout tab2;
	private LinearLayout tab3;
	private LinearLayout tab4;
	private RadioButton radio_tab1, radio_tab3,radio_tab4;
	private PullToRefreshListView tab2listviewRefresh;
	private ListView tab2listview;
	private ListView_sports_Adapter tab2_adapter;
	private List<Doc> tab2listdata = new ArrayList<Doc>();
	private List<Doc> tab4listdata = new ArrayList<Doc>();
	private int dangqian = 0;
	public Handler ccHandler = null, mmhandler = null;
	private ImageView ivBluetooth;
	private int sourceid;
	private SoundPool pool;
	private String PREFS_NAME = "BLE_Device";
	/**
	 * Runs on the main thread. Connect, timeout and disconnect events set mnBLEState. Data events
	 * append raw bytes to mBuffer and cut out complete frames, so a frame split over several
	 * broadcasts is joined before transform sees it.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i("",
					"mGattUpdateReceiver + "
							+ action + ">");
			// State 2 means connected. The connect sound plays at once, and the progress dialog
			// only moves on after a delay.
			if (BLEBP_ACTION_CONNECTED.equals(action)) {
				mnBLEState = 2;
				scanStateChanged();
				pool.play(sourceid, 1, 1, 0, 0, 1);
				TimerTask task = new TimerTask() {
					public void run() {
						Message message = new Message();
						message.what = 1;
						mHandler.sendMessage(message);
					}
				};
				// A daemon Timer fires once after 2000 ms and posts what=1 to mHandler, which
				// turns step 0 of the progress dialog into its connected text.
				Timer timer = new Timer(true);
				timer.schedule(task, 2000);

			} else if (BLEBP_ACTION_CONNECTTIMEOUT.equals(action)) {
				mnBLEState = 0;
				scanStateChanged();

			} else if (BLEBP_ACTION_DISCONNECTED.equals(action)) {
				mnBLEState = 0;
				scanStateChanged();

			} else if (BLEBP_ACTION_RECVDATA.equals(action)) {
				// Each data broadcast carries a byte array and a count, and only the first length
				// bytes are used.
				int length = intent.getIntExtra("length", 0);
				byte[] buffer = intent.getByteArrayExtra("buffer");
				Log.i("",
						"<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< transform 01 _"
								+ length);

				// Drops chunks whose count is negative or larger than the array, so arraycopy
				// cannot read past the source.
				if (buffer == null || length < 0 || length > buffer.length)
					return;

				// mBuffer holds 256 bytes. A chunk that would overflow it is dropped whole; for
				// example, with 250 bytes already held, an 8-byte chunk is ignored.
				if (length > (256 - mnBufferSize))
					return;

				System.arraycopy(buffer, 0, mBuffer, mnBufferSize, length);
				mnBufferSize += length;

				// Six bytes is the smallest amount transform will look at. The loop keeps cutting
				// frames until transform reports an incomplete frame (0) or fewer than 6 bytes
				// remain.
				while (mnBufferSize >= 6) {
					Log.i("dddd", "0000:" + 0);
					int len = transform(mBuffer, mnBufferSize);

					// Slides the leftover bytes to the front by way of mTempBuffer. For example,
					// 14 buffered bytes with an 8-byte frame leave 6 bytes, copied from index 8 to
					// index 0, and the loop tries again. When len equals the whole size, nothing
					// is copied.
					if ((len > 0) && (mnBufferSize > len)) {
						System.arraycopy(mBuffer, 0, mTempBuffer, 0,
								mnBufferSize);
						System.arraycopy(mTempBuffer, len, mBuffer, 0,
								mnBufferSize - len);

						Log.i("", "===========================");
						for (int i = 0; i < mnBufferSize - len; i++) {
							Log.i("", String.format("[%d]%x", i, mBuffer[i]));
						}
						Log.i("", "===========================>");
					}
					// Consumed bytes leave the count. When transform returns the full size, for a
					// bad header or CRC, the buffer is emptied.
					mnBufferSize -= len;
					Log.i("", "mnBufferSize:" + mnBufferSize);
					if (len == 0)
						break;
				}
				Log.i("dddd", "mnBufferSize:" + mnBufferSize);
			} else if (BLEBP_ACTION_WRITEOK.equals(action)) {

			}
		}
	};

	public void back(View view) {
		finish();
	}

	private TextView glucose_input_tv_date, tv_xueya_cout_sbp,
			tv_xueya_cout_dbp, tv_xueya_cout_pulse, xueya_input_tv_time2,
			now_date, tvSbp, tvDbp, tvHr, tvTime, tvStatus, tvBLEState,
			tvLastDevice, tvLastAddress, tvDeviceStatus, tvDatatime,
			tvxinlvstatus, tv_xueya_status;
	private Button btnTest;

	private LinearLayout ll_xueya_cout_sbp, ll_xueya_cout_dbp,
			ll_xueya_cout_pulse, xueya_input_ll_time2, xueya_input_ll_date;

	/**
	 * mMonth holds a 1-based month, so every DatePickerDialog built from it is passed mMonth - 1.
	 */
	private int mYear, mMonth, mDay, mhour, mminite;
	private String[] currentTime;

	private TextView start_date, end_date,
			glucose_input_et_glucose, xueya_input_tv_date;

	private Button btn_save_data;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private Doc xuetangdoc = new Doc();
	private int times = 0;
	private DrawChart drawChart;

	private long refreshTime;
	private AppContext app;
	private Context context;

	NumberPicker mPicker = null;
	AlertDialog mAlertDialog = null;
	int sbp = 0, dbp = 0, pulse = 0;

	/**
	 * Date from the starting intent's "key_time1" extra. loadxueyaData and bleloadData fall back
	 * to it when the member's "key_time" is empty.
	 */
	String keytime1 = "";

	private ListView lv_xueya_baogao;

	private JSONArray familyArray;
	private JSONObject familyDataObject;

	private Button btn_xueya_baobiao;
	/**
	 * Set when the user picks a start or end date by hand, and cleared when the history list
	 * reloads. It decides whether the report button sends the picked range or the loaded history
	 * array.
	 */
	private boolean isByHand = false;
	// 用户点击日期对话框的取消时置为true
	private boolean isCancel = false;

	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	LinearLayout linearLayout;

	PullToRefreshListView mRefreshListView;
	ListView mListView;


	private JSONArray xueyahistoryarray;
	private JSONObject xueyahistoryObject;

	private ImageView iv_xuetang_left, iv_xuetang_right;

	/**
	 * Thirty days in milliseconds, 2,592,000,000. The 1000L makes the product a long, because the
	 * value exceeds Integer.MAX_VALUE (2,147,483,647).
	 */
	private static final long DAY30 = 1000L * 60 * 60 * 24 * 30;

	/**
	 * Must run before initViews. It builds the context, the sound, all four handlers, the saved
	 * BLE device and the receiver registration that the views' listeners rely on.
	 */
	public void init() {
		context = this.getApplication();
		app = (AppContext) context.getApplicationContext();

		// Up to 10 streams on the system stream. sourceid is the id that the connect branch of the
		// receiver plays.
		pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sourceid = pool.load(this, R.raw.connected, 0);

		// Receives what=131111 from uploadData and loadxtData. A non-null Result means the server
		// answered, and a null obj means the request threw.
		handler = new Handler() {

			public void handleMessage(Message msg) {

				switch (msg.what) {

				// 上传数据结果
				case 131111:

					if (msg.obj != null) {
						radio_tab1.setClickable(true);
						// Returns to the day view, whether the upload came from the form or from
						// the cuff.
						setCurPoint(1);
						System.out.println("进来handler Constant.MSG_ADD_DATA");
						Result res = (Result) msg.obj;

						Util.toastS(HealthXueyaActivity.this, res.getMessage());
						// On success, listeners elsewhere are told through a local broadcast, and
						// the day's values are fetched again for the date shown in the entry form.
						if (res.OK()) {
							final LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
									.getInstance(HealthXueyaActivity.this);
							final Intent intent = new Intent(
									"ACTION_INPUTHEALTHDATA_SUCCEED");
							mLocalBroadcastManager.sendBroadcast(intent);
							loadxueyasaveData(2, mmhandler);
						}
					} else {
						Util.toastS(HealthXueyaActivity.this,
								R.string.load_failed);
					}

					// Re-enables the save button that the save click disabled, on both success and
					// failure, so a failed upload can be retried.
					btn_save_data.setClickable(true);
					break;
				}
			}
		};

		// Handles loadData replies and delete replies. arg1 carries the load's action, arg2
		// selects which list is filled (0 day list, 1 tab4 list, 3 delete result), and what=1 also
		// runs the progress-ring block.
		ccHandler = new Handler() {

			public void handleMessage(Message msg) {

				if (msg.what == 1) {

					if (msg.obj != null) {
						JSONObject jobj = (JSONObject) msg.obj;
						if (jobj.optBoolean("type", false)) {
							JSONObject datajson = jobj.optJSONObject("datajson");

							// Progress is (am_data + pm_data) over target. For example, 50 of 200
							// shows "已完成25.0%".
							int nCurrentsteps = datajson.optInt("am_data", 0)
									+ datajson.optInt("pm_data", 0);
							int ntarget = datajson.optInt("target", 0);
							if (nCurrentsteps <= 0) {
								drawChart.setTextT("已完成0%", false);
							} else {
								drawChart.setTextT(String.format("已完成%1.1f%s",
										100.0 * nCurrentsteps / ntarget, "%"),
										false);
							}
							// Maps the ratio to degrees. The +0.001 keeps the divisor nonzero when
							// target is 0. For 50 of 200: 50 / 200.001 * 360 = 89.9995, which
							// truncates to 89.
							drawChart
									.setPos((int) (((double) nCurrentsteps / (ntarget + 0.001)) * 360));
							drawChart.Animation((long) (800));

							final Date linshi1 = new Date();
							final long now = linshi1.getTime();
							// Server refresh time in seconds, defaulting to the current time in
							// seconds.
							refreshTime = jobj.optLong("refresh_time",
									now / 1000);
						} else {
							Util.toastS(context, jobj.optString("msg",
									getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(context, R.string.load_failed);
					}
				}
				final int packageNum = msg.what;
				final int tb_id = msg.what;
				final int isRefresh = msg.arg2;

				viewxiayiri();
						
				// Runs for every message, including what=1, so a delete reply is also read as a
				// list reply through its arg2.
				if (msg.obj != null) {
					familyDataObject = (JSONObject) msg.obj;
					// The network-error toast only appears for refresh loads (arg1 == 2) made
					// while offline.
					if (!app.isNetworkConnected() && msg.arg1 == 2)// 提示网络错误
						Util.toastS(
								context,
								familyDataObject.optString("msg",
										getString(R.string.error_network)));
					if (familyDataObject.optBoolean("type", false)) {
						final Date linshi1 = new Date();
						final long now = linshi1.getTime();
						refreshTime = familyDataObject.optLong("refresh_time",
								now / 1000);
						if (now / 1000 - refreshTime > 43200)
							app.isNetworkConnected();
						List<Doc> abc;
						// Replaces the day list wholesale for actions 1, 2 and 4, then ends both
						// pull animations. Action 0 leaves the list as it was.
						if (msg.arg2 == 0) {
							JSONArray familyArray = familyDataObject
									.optJSONArray("jsonarray");
							System.out.println(familyArray.toString());
							xuetangdoc = new Doc();
							abc = Util.getlist(familyArray);
							int k = 0;
							switch (msg.arg1) {
							case 0:
								break;

							case 1:
							case 2:
							case 4:

								tab2listdata.clear();
								tab2listdata.addAll(abc);
								for (Doc h1 : abc) {
									System.out.println(h1);

									// Keeps the first entry whose item is "步行" with am_data above
									// 0. k stops later matches from replacing it, and xuetangdoc
									// stays empty when nothing matches.
									if (AjaxXml.getString(h1.get("sport_item"))
											.equals("步行") && h1.getIn("am_data") > 0 && k == 0) {
										xuetangdoc = h1;
										k++;
									}

								}
								break;
							default:
								break;
							}
							// Notifies the adapter and ends the pull animations even for action 0,
							// where the list was not touched.
							tab2_adapter.notifyDataSetChanged();
							tab2listviewRefresh.onPullDownRefreshComplete();
							tab2listviewRefresh.onPullUpRefreshComplete();

							changeuserDate();
						}

						// Fills tab4listdata only, with no adapter refresh.
						if (msg.arg2 == 1) {
							JSONArray familyArray = familyDataObject
									.optJSONArray("jsonarray");

							abc = Util.getlist(familyArray);
							switch (msg.arg1) {
							case 0:
								break;
							
							case 1:
							case 2:
							case 4:
								tab4listdata.clear();
								tab4listdata.addAll(abc);
								break;
							default:
								break;
							}

						}
						// arg2 3 is set by the delete thread, so the server's message is shown as
						// the delete result.
						if (msg.arg2 == 3) {
							Util.toastS(context, familyDataObject.optString(
									"msg", getString(R.string.unknow_error)));
						}

					} else

					{
						Util.toastS(context, familyDataObject.optString("msg",
								getString(R.string.unknow_error)));

					}

				} else

				{
					Util.toastS(context, R.string.load_failed);
				}

			}

		};

		// Serves the day view and history tab. 100 redraws the latest values from the m_ fields,
		// 101 builds the report list from "listArry", and 102 fills the history list and date
		// range from "jsonarray".
		mmhandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					break;
				case 1:
					break;
				// The loader threads set the m_ fields before posting 100, so UpViews reads values
				// that were already stored.
				case 100:

					UpViews();

					break;
				// familyArray is shared with XueyaItemAdapter, which reads it on every getCount
				// and getView, so it must be set before the adapter is attached.
				case 101:
					System.out.println(msg.obj + "进来101");
					if (msg.obj != null) {
						familyDataObject = (JSONObject) msg.obj;

						familyArray = familyDataObject
								.optJSONArray("listArry");
						System.out.println(familyArray.length() + ">>familyArray.length()");
						if (familyArray.length() > 0) {

							 lv_xueya_baogao.setVisibility(View.VISIBLE);

							lv_xueya_baogao.setAdapter(new XueyaItemAdapter());
							XueyaItemAdapter xueyaitemadapter=new XueyaItemAdapter();
							// 计算列表完整显示所需的高度
							int totalHeight = 0;    
						    // Measures every row with an unspecified size and adds up the heights
						    // so the list can be shown in full inside the outer ScrollView.
						    for (int i = 0; i < xueyaitemadapter.getCount(); i++) {    
						        View listItem = xueyaitemadapter.getView(i, null, lv_xueya_baogao);    
						        listItem.measure(0, 0);  
						        totalHeight += listItem.getMeasuredHeight();    
						    }
						    ViewGroup.LayoutParams params = lv_xueya_baogao.getLayoutParams();    
						    // Total height is the rows plus one divider between each pair. For
						    // example, 3 rows of 100 px with 2 px dividers give 300 + 2 * 2 = 304.
						    params.height = totalHeight + lv_xueya_baogao.getDividerHeight() * (xueyaitemadapter.getCount() - 1); 
						    lv_xueya_baogao.getLayoutParams();
						} else {
							// With no report rows, the latest values are redrawn and the report
							// list is hidden.
							UpViews();
							 lv_xueya_baogao.setVisibility(View.GONE);
						}
					} else {
						Util.toastS(HealthXueyaActivity.this,
								R.string.load_failed);

					}
					// Ends the outer scroll view's pull animation, whether or not the load
					// succeeded.
					mPullRefreshScrollView.onPullDownRefreshComplete();
					break;

				// The pull-to-refresh animation and the "MM-dd HH:mm" last-updated label are
				// finished before the result is checked, so they end on failure too.
				case 102:
					System.out.println(msg.obj+"进来102");
					   SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
			                    "MM-dd HH:mm");
			            mRefreshListView.onPullDownRefreshComplete();
			            mRefreshListView.onPullUpRefreshComplete();
			            mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat.format(new Date()));
					if (msg.obj != null) {
						isByHand = false;
						xueyahistoryObject = (JSONObject) msg.obj;
						xueyahistoryarray = xueyahistoryObject
								.optJSONArray("jsonarray");
						System.out.println(xueyahistoryarray.length() + ">>>familyArray.length()");
						XueyaHistoryItemAdapter xueyahistoryitemadapter=new XueyaHistoryItemAdapter();
						if(xueyahistoryarray.length()>0){
							// The last row fills the start label and the first row fills the end
							// label. substring(0,10) keeps the date part of the measure time, and
							// a missing field shows the "----/--/--" placeholder that the date
							// checks look for.
							start_date.setText(xueyahistoryarray.optJSONObject(xueyahistoryarray.length()-1).optString("bp_measuretime", "----/--/--").substring(0,10));
							end_date.setText(xueyahistoryarray.optJSONObject(0).optString("bp_measuretime", "----/--/--").substring(0,10));
							mListView.setVisibility(View.VISIBLE);
							mListView.setAdapter(xueyahistoryitemadapter);
						
						}
						
					} else {
						Util.toastS(HealthXueyaActivity.this,
								R.string.load_failed);

					}
					mRefreshListView.onPullDownRefreshComplete(); 
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The last chosen device is stored in "BLE_Device" under keys made from mstrRedName with
		// its spaces removed, the same keys that onActivityResult reads back after a scan.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		mstrSelBLEName = settings.getString(
				removeAllSpace(mstrRedName) + "_history_BthName", "");
		mstrSelBLEAddress = settings.getString(
				removeAllSpace(mstrRedName) + "_history_BthAddress", "");
		// Lists the five BLE events handled by mGattUpdateReceiver.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BLEBP_ACTION_RECVDATA);
		intentFilter.addAction(BLEBP_ACTION_WRITEOK);
		intentFilter.addAction(BLEBP_ACTION_CONNECTED);
		intentFilter.addAction(BLEBP_ACTION_DISCONNECTED);
		intentFilter.addAction(BLEBP_ACTION_CONNECTTIMEOUT);
		// From API 33 the receiver is registered as not exported, so other apps cannot deliver
		// these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mGattUpdateReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mGattUpdateReceiver, intentFilter);

		// bleClient is only created on API 18 and later. Below that it stays null, and the connect
		// controls are hidden by initViews and intiPullRefreshScrollView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			bleClient = new BLEBloodPressure(this);

		// Drives the four-step TestProgressDialog and the result labels during a cuff measurement.
		// Messages come from the receiver's timer and from transform.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// Moves from step 0 to step 1 only once, however many connect messages arrive.
				case 1:
					if (mTPDialog != null) {
						if (mTPDialog.getCursel() == 0) {
							mTPDialog.setCurselText("连接成功");
							mTPDialog.next();
						}
					}
					break;
				// The first pressure frame moves the dialog from step 1 to step 2, and every frame
				// then rewrites the text with the cuff pressure from arg1.
				case 2:

					if ((mTPDialog != null) && (mTPDialog.getCursel() == 1)) {
						mTPDialog.next();
					}
					if (mTPDialog != null) {
						mTPDialog.setCurselText("正在测量.当前袖套压力 " + msg.arg1
								+ " .");
					}
					break;
				// A final reading has already been stored in the m_ fields by transform. The
				// labels show it, the dialog is closed, the connection is closed, and the reading
				// is uploaded.
				case 3:
					tvSbp.setText(m_nsbp + "");
					tvDbp.setText(m_ndbp + "");
					tvHr.setText(m_nHeartRate + "");
					tvxinlvstatus.setText(m_tvxinlvstatus + "");
					tv_xueya_status.setText(m_tv_xueya_status + "");
					tvDatatime.setText(bp_measuretime + "");

					if (mTPDialog != null) {
						mTPDialog.next();
						mTPDialog.dismiss();
						mTPDialog = null;
					}
					// Returns to state 0 so the connect buttons work again, then loadxtData posts
					// what=4 and uploads.
					bleClient.Close();
					mnBLEState = 0;
					loadxtData(true);

					break;
				// Redraws the labels only, without touching the dialog or the connection.
				case 4:
				
					tvSbp.setText(m_nsbp + "");
					tvDbp.setText(m_ndbp + "");
					tvHr.setText(m_nHeartRate + "");
					tvxinlvstatus.setText(m_tvxinlvstatus + "");
					tv_xueya_status.setText(m_tv_xueya_status + "");
					tvDatatime.setText(bp_measuretime + "");

					break;
				}
			}
		};

	}

	/**
	 * Needs context and the handlers from init. Most widgets live in linearLayout, which
	 * intiPullRefreshScrollView later adds into the pull-to-refresh scroll view, while the date
	 * range, report button, radio buttons and tab4 come from the activity layout.
	 */
	public void initViews() {
		String headImage = IndexActivity.currentMember.get("key_headpic");
		String Name = IndexActivity.currentMember.get("key_name");
		
		
		// Name and photo come from the shared current member, and each is skipped when that key is
		// absent.
		if (Name != null)
			((TextView) findViewById(R.id.tvMyname)).setText(Name);
		if (headImage != null) {
			ImageView imageViewxx = (ImageView) findViewById(R.id.iv_headpic);
			BitmapManager bmpManager = new BitmapManager(
					BitmapFactory
							.decodeResource(getResources(), R.drawable.user));
			bmpManager.loadBitmap(headImage, imageViewxx);
		}
		
		// Inflated here and added as the header of the day list further down.
		View index_header = LayoutInflater.from(context).inflate(
				R.layout.my_family_sports_header, null);
		

		// Inflated without a parent, so its widgets can be found and wired up before it is
		// attached.
		linearLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.my_family_xueya_cout, null);

		start_date = (TextView) findViewById(R.id.tv_time_start);
		end_date = (TextView) findViewById(R.id.tv_time_end);

		// Start-date picker. It checks that the start is not after the end, not in the future, and
		// not more than 30 days before the end; when the end still shows "----/--/--", only the
		// future check applies.
		start_date.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dialog = new DatePickerDialog(
						HealthXueyaActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// isCancel is set by the negative button. The set listener still
								// guards with it, so a cancelled pick never changes the labels.
								if (!isCancel) {
									String time = String.format(
											"%4d-%02d-%02d", year,
											(monthOfYear + 1), dayOfMonth);
									String endTime = end_date.getText()
											.toString();
									long startTimes = DateUtil
											.getTimestamp(time + " 00:00:00");
									long now = System.currentTimeMillis();
									// Both ends are compared as timestamps at 00:00:00, so the
									// checks work in whole days.
									if (!endTime.equals("----/--/--")) {
										long endTimes = DateUtil
												.getTimestamp(endTime
														+ " 00:00:00");
										// Equal days are allowed. A span of exactly DAY30 passes
										// because the check is strictly greater; for example, day
										// 1 to day 31 of a month is 30 days and is accepted, and
										// day 1 to day 32 is refused.
										if (startTimes > endTimes/* 排除相等情况 */) {
											// 如果起始时间大于结束时间
											Toast.makeText(
													HealthXueyaActivity.this,
													"起始时间不能大于结束时间",
													Toast.LENGTH_SHORT).show();
										} else if (startTimes > now) {
											// 超过当前时间了
											Toast.makeText(
													HealthXueyaActivity.this,
													"不能选择未来的时间",
													Toast.LENGTH_SHORT).show();
										} else {
											// 否则判断时间间隔
											if ((endTimes - startTimes) > DAY30) {
												Toast.makeText(
														HealthXueyaActivity.this,
														"时间间隔不能超过30天",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												isByHand = true;// 手动选择时间
												isCancel = false;
												start_date.setText(time);
											}
										}

									} else if (endTime.equals("----/--/--")) {
										// 如果结束时间为空 判断是否超过当前时间

										if (startTimes > now) {
											// 超过当前时间了
											Toast.makeText(
													HealthXueyaActivity.this,
													"不能选择未来的时间",
													Toast.LENGTH_SHORT).show();
										} else {
											isByHand = true;// 手动选择时间
											isCancel = false;
											start_date.setText(time);
										}

									}
								}

							}
						}, year, month, day);
				// Replacing the positive button removes the dialog's own handling, so it clears
				// isCancel and calls the dialog's onClick itself to deliver the date to the set
				// listener.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isCancel = false;
								((DatePickerDialog) dialog).onClick(dialog, which);
							}
						});
				// Only sets the flag. The set listener then ignores the pick.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isCancel = true;
							}
						});
				// Not cancelable, so the dialog can only be closed through one of the two buttons,
				// each of which sets isCancel.
				dialog.setCancelable(false);
				dialog.setTitle("选择起始时间");
				dialog.show();
			}
		});
		// End-date picker with the same rules as the start picker, seen from the other end: the
		// end may not come before the start, may not be in the future, and may not be more than 30
		// days after the start.
		end_date.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dialog = new DatePickerDialog(
						HealthXueyaActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Same cancel guard as the start picker.
								if (!isCancel) {
									String startTime = start_date.getText()
											.toString();
									String endTime = String.format(
											"%4d-%02d-%02d", year,
											(monthOfYear + 1), dayOfMonth);
									long endTimes = DateUtil
											.getTimestamp(endTime
													+ " 00:00:00");
									long now = System.currentTimeMillis();
									if (!startTime.equals("----/--/--")) {
										long startTimes = DateUtil
												.getTimestamp(startTime
														+ " 00:00:00");

										if (startTimes > endTimes/* 排除相等情况 */) {
											// 如果起始时间大于结束时间
											Toast.makeText(
													HealthXueyaActivity.this,
													"结束时间不能小于开始时间",
													Toast.LENGTH_SHORT).show();
										} else if (endTimes > now) {
											// 超过当前时间了
											Toast.makeText(
													HealthXueyaActivity.this,
													"不能选择未来的时间",
													Toast.LENGTH_SHORT).show();
										} else {
											// 否则判断时间间隔
											if ((endTimes - startTimes) > DAY30) {
												Toast.makeText(
														HealthXueyaActivity.this,
														"时间间隔不能超过30天",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												isByHand = true;// 手动选择时间
												isCancel = false;
												end_date.setText(endTime);
											}
										}

									} else if (startTime.equals("----/--/--")) {
										// 如果开始时间为空 判断是否超过当前时间

										if (endTimes > now) {
											// 超过当前时间了
											Toast.makeText(
													HealthXueyaActivity.this,
													"不能选择未来的时间",
													Toast.LENGTH_SHORT).show();
										} else {
											isByHand = true;// 手动选择时间
											isCancel = false;
											end_date.setText(endTime);
										}

									}
								}

							}
						}, year, month, day);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isCancel = false;
								((DatePickerDialog) dialog).onClick(dialog, which);
							}
						});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isCancel = true;
							}
						});
				dialog.setCancelable(false);
				dialog.setTitle("选择结束时间");
				dialog.show();

			}
		});
		lv_xueya_baogao = (ListView) linearLayout
				.findViewById(R.id.lv_xueya_baogao);

		btn_xueya_baobiao = (Button) findViewById(R.id.btn_xueya_baobiao);

		// The report button opens HistoryXueyaActivity in one of two modes, depending on isByHand.
		btn_xueya_baobiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A range picked by hand is sent as "start" and "end" strings only when both ends
				// are set. If either end is still the placeholder, nothing happens.
				if (isByHand) {
					String start = start_date.getText().toString();
					String end = end_date.getText().toString();
					if (!(start.equals("----/--/--") || end
							.equals("----/--/--"))) {
						Intent intent = new Intent(context,
								HistoryXueyaActivity.class);
						intent.putExtra("hand", true);
						intent.putExtra("start", start);
						intent.putExtra("end", end);
						startActivity(intent);
					}
				} else {
					// Otherwise the last loaded history array is passed as a JSON string. With no
					// history, only a toast is shown.
					if (xueyahistoryarray!= null && xueyahistoryarray.length() > 0) {
						Intent intent = new Intent(context,
								HistoryXueyaActivity.class);
						intent.putExtra("hand", false);
						intent.putExtra("data", xueyahistoryarray.toString()+"");
						startActivity(intent);
					} else {
						Toast.makeText(HealthXueyaActivity.this,
								"无数据，无法查看数据报表", Toast.LENGTH_SHORT).show();
					}

				}

			}
		});

		glucose_input_et_glucose = (TextView) linearLayout
				.findViewById(R.id.glucose_input_et_glucose);

		tvSbp = (TextView) linearLayout.findViewById(R.id.tv_xueya_gao_value);
		tvDbp = (TextView) linearLayout.findViewById(R.id.tv_xueya_di_value);
		tvHr = (TextView) linearLayout.findViewById(R.id.tv_xueya_xinlv_value);
		tvxinlvstatus = (TextView) linearLayout
				.findViewById(R.id.tv_xueya_xinlv_status);
		tv_xueya_status = (TextView) linearLayout
				.findViewById(R.id.tv_xueya_status);
		tvStatus = (TextView) linearLayout
				.findViewById(R.id.family_tv_bp_status);

		// 选择心率
		ll_xueya_cout_pulse = (LinearLayout) linearLayout
				.findViewById(R.id.ll_xueya_cout_pulse);
		// Pulse picker. Values from 50 to 120 start at 80, and each scroll writes into pulse and
		// the label at once.
		ll_xueya_cout_pulse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The NumberPicker is built on the application context and the dialog on the
				// activity.
				mPicker = new NumberPicker(context);
				mPicker.setMinValue(50);
				mPicker.setMaxValue(120);
				mPicker.setValue(80);
				mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {

						pulse = newVal;
						tv_xueya_cout_pulse.setText(pulse + "");
					}
				});

				mAlertDialog = new AlertDialog.Builder(HealthXueyaActivity.this)
						.setTitle("心率bmp").setView(mPicker).setCancelable(true)
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// pulse only changes when the picker is scrolled. Confirming
								// without scrolling leaves it 0, so the label shows the starting
								// 80 instead.
								if (pulse == 0) {
									tv_xueya_cout_pulse.setText("80");
								} else {
									tv_xueya_cout_pulse.setText(pulse + "");
								}
							}
						}).create();
				mAlertDialog.show();

			}
		});

		// 选择舒张压
		ll_xueya_cout_dbp = (LinearLayout) linearLayout
				.findViewById(R.id.ll_xueya_cout_dbp);
		// Diastolic picker. Values from 50 to 150 start at 100, with the same rule for confirming
		// without a scroll.
		ll_xueya_cout_dbp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPicker = new NumberPicker(context);
				mPicker.setMinValue(50);
				mPicker.setMaxValue(150);
				mPicker.setValue(100);
				mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {

						dbp = newVal;
						tv_xueya_cout_dbp.setText(dbp + "");
					}
				});

				mAlertDialog = new AlertDialog.Builder(HealthXueyaActivity.this)
						.setTitle("舒张压(低压)mmHg").setView(mPicker).setCancelable(true)
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (dbp == 0) {
									tv_xueya_cout_dbp.setText("100");
								} else {
									tv_xueya_cout_dbp.setText(dbp + "");
								}

							}
						}).create();
				mAlertDialog.show();

			}
		});

		// 选择收缩压
		ll_xueya_cout_sbp = (LinearLayout) linearLayout
				.findViewById(R.id.ll_xueya_cout_sbp);

		// Systolic picker. Values from 60 to 200 start at 120, with the same rule for confirming
		// without a scroll.
		ll_xueya_cout_sbp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mPicker = new NumberPicker(context);
				mPicker.setMinValue(60);
				mPicker.setMaxValue(200);
				mPicker.setValue(120);
				mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {

						sbp = newVal;
						tv_xueya_cout_sbp.setText(sbp + "");
					}
				});

				mAlertDialog = new AlertDialog.Builder(HealthXueyaActivity.this)
						.setTitle("收缩压(高压)mmHg").setView(mPicker).setCancelable(true)
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (sbp == 0) {
									tv_xueya_cout_sbp.setText("120");
								} else {
									tv_xueya_cout_sbp.setText(sbp + "");
								}

							}
						}).create();
				mAlertDialog.show();

			}
		});
		tvDatatime = (TextView) linearLayout.findViewById(R.id.tvDatatime);
		xueya_input_tv_time2 = (TextView) linearLayout
				.findViewById(R.id.xueya_input_tv_time2);
		tv_xueya_cout_sbp = (TextView) linearLayout
				.findViewById(R.id.tv_xueya_cout_sbp);
		tv_xueya_cout_dbp = (TextView) linearLayout
				.findViewById(R.id.tv_xueya_cout_dbp);
		tv_xueya_cout_pulse = (TextView) linearLayout
				.findViewById(R.id.tv_xueya_cout_pulse);

		xueya_input_ll_time2 = (LinearLayout) linearLayout
				.findViewById(R.id.xueya_input_ll_time2);
		// Time picker for the entry form. It opens on mhour and mminite, 24-hour.
		xueya_input_ll_time2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog timePickerDialog = new TimePickerDialog(
						HealthXueyaActivity.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view,
									int hour, int minite) {

								mhour = hour;
								mminite = minite;
								String time = Util.getTime(mhour, mminite);
								long now = System.currentTimeMillis();
								// The chosen time is joined with the date label and refused if the
								// result is later than now. mhour and mminite keep the chosen
								// values even when refused.
								long setTime = DateUtil
										.getTimestamp(xueya_input_tv_date
												.getText() + " " + time
												+ ":00");
								if (setTime > now) {
									// 超过当前时间了
									Util.toastS(HealthXueyaActivity.this,
											"不能选择未来的时间");
								} else {
									xueya_input_tv_time2.setText(time);
								}

							}
						}, mhour, mminite, true);
				timePickerDialog.setCancelable(true);
				timePickerDialog.setCanceledOnTouchOutside(true);
				timePickerDialog.show();
			}
		});

		ivBluetooth = (ImageView) linearLayout
				.findViewById(R.id.moment_img_post);

		// Tapping the Bluetooth icon connects without showing the progress dialog.
		ivBluetooth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only acts in state 0. With no saved address it opens ScanBleActivity for request
				// 4, and onActivityResult then connects to the chosen device. Otherwise it
				// connects to the saved address and marks state 1.
				if (mnBLEState == 0) {
					if (mstrSelBLEAddress.isEmpty()) {
						Intent intent2 = new Intent();
						intent2.setClass(HealthXueyaActivity.this,
								ScanBleActivity.class);
						intent2.putExtra("redname", mstrRedName);
						startActivityForResult(intent2, 4);

					} else {
						bleClient.Connect(mstrSelBLEAddress);
						mnBLEState = 1;
					}
				}
			}
		});

		tvLastDevice = (TextView) linearLayout.findViewById(R.id.tvLastDevice);
		tvLastAddress = (TextView) linearLayout
				.findViewById(R.id.tvLastAddress);
		// Labels show the saved device only when name and address are non-empty.
		if (!mstrSelBLEName.isEmpty())
			tvLastDevice.setText("您上次连接的蓝牙设备:" + mstrSelBLEName);
		if (!mstrSelBLEAddress.isEmpty())
			tvLastAddress.setText("设备地址:" + mstrSelBLEAddress);

		btnTest = (Button) linearLayout.findViewById(R.id.btnConnect);
		// Starts a measurement. It has the same state and address rules as the icon, but also
		// opens the four-step progress dialog that mHandler moves through.
		btnTest.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mnBLEState == 0) {
					if (mstrSelBLEAddress.isEmpty()) {
						Intent intent2 = new Intent();
						intent2.setClass(HealthXueyaActivity.this,
								ScanBleActivity.class);
						intent2.putExtra("redname", mstrRedName);
						startActivityForResult(intent2, 4);
					} else {
						// A dialog already open is reused, so repeated taps do not stack dialogs.
						if (mTPDialog == null) {
							String[] items = { "正在连接设备",
									"绑好袖套后,按血压计［开始］按钮", "正在测量,当前袖套压力 --",
									"测量完成" };
							mTPDialog = new TestProgressDialog(
									HealthXueyaActivity.this, "血压测量",
									"取消", items);
							mTPDialog
									.setOnClickWhenStateIsZHENGCHANG(mOnBoxClickedListener);
							mTPDialog.show();
						}

						// State 1 marks connecting. The receiver's connect, timeout or disconnect
						// broadcast moves it on.
						bleClient.Connect(mstrSelBLEAddress);
						mnBLEState = 1;
					}
				}

			}
		});

		tvTime = (TextView) linearLayout.findViewById(R.id.glucose_input_tv_time);
		
		
		tab2listviewRefresh = (com.lee.pullrefresh.ui.PullToRefreshListView) linearLayout
				.findViewById(R.id.tab2listviewRefresh);
		tab2listviewRefresh.setPullLoadEnabled(false);
		tab2listviewRefresh.setScrollLoadEnabled(false);
		tab2listview = tab2listviewRefresh.getRefreshableView();
		tab2listview.addHeaderView(index_header);
		tab2listview.setAdapter(tab2_adapter);
		tab2listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

		
			}
		});
		// A long press asks to delete the pressed day-list record and sends the request with the
		// record's "id".
		tab2listview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
												   View view, int position, final long id) {
						Doc post = null;
						// The record Doc is taken from the view's tag, or from the tag of its
						// baogaoid child when the row is not a bare TextView.
						if (view instanceof TextView) {
							post = (Doc) view.getTag();
						} else {
							TextView tv = (TextView) view
									.findViewById(R.id.baogaoid);
							post = (Doc) tv.getTag();
						}
						if (post != null) {
							final int sportid = post.getIn("id");
							new AlertDialog.Builder(context)
									.setTitle(
											"确认删除(" + post.get("sport_item") + ")？")
									.setMessage("此操作将解除当前记录")
									.setPositiveButton(
											R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Posts "delsports" on a worker thread. The reply
													// reaches ccHandler with what=1 and arg2=3, which
													// shows the server's message.
													new Thread(new Runnable() {
														public void run() {
															Message msg = new Message();
															final HashMap<String, Object> map = new HashMap<String, Object>() {
																{
																	put("action",
																			"delsports");
																	put("userid",
																			app.getLoginUid());
																	put("foruserid",
																			IndexActivity.currentMember
																					.get("key_userid"));
																	put("sportid",sportid);
																}
															};
															try {
																// On an exception msg.obj stays null, so ccHandler
																// shows the load-failed toast.
																msg.arg1 = 0;
																msg.arg2 = 3;
																msg.what = 1;
																msg.obj = app.getJSONObject(
																		0,
																		"",
																		"http://health-api.example/action/json_201411/bloodpressure.jsp",
																		true, map);

															} catch (Exception e) {
																e.printStackTrace();

															}
															ccHandler
																	.sendMessage(msg);
														}

													}).start();
												}
											}).setNegativeButton(R.string.cancel, null)
									.show();
						}

						// The long press is not consumed.
						return false;
					}
				});

		// Pulling down reloads the day data as action 2, so a network-error toast can appear.
		// Pull-up is disabled above and does nothing.
		tab2listviewRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData("getbpdaydata", 0, ccHandler, 2, 0);

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				System.out.println("上扬");

			}
		});
		//设置按钮前一天后一天
		iv_xuetang_left = (ImageView) linearLayout.findViewById(R.id.iv_xuetang_left);
	   iv_xuetang_right = (ImageView) linearLayout.findViewById(R.id.iv_xuetang_right);
	   //前一天
	   iv_xuetang_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous day. The shown measure date gets a midnight time added, one day is
				// taken off for now_date, and loadxuetangleftData works out its own date again
				// from tvDatatime.
				String nowdata = tvDatatime.getText().toString();
				nowdata += " 00:00:00";
				String newdata = new AjaxDate().DateAdd("d", -1,
						nowdata);
				now_date.setText(
						AjaxXml.Get_Date(
								newdata,
								"YY04-MM-DD"));
								loadxuetangleftData(2, mmhandler);
			}
		});
	   //后一天
	iv_xuetang_right.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Next day. It is only allowed when DateCompare finds today's date and the shown date
			// at least one whole day apart.
			String nowdata = tvDatatime.getText().toString();
			nowdata += " 00:00:00";
			String newdata = new AjaxDate().DateAdd("d", 1,
					nowdata);
			
			try {
				System.out.println(getStringDate()+"------"+nowdata);
				// getStringDate's first 10 characters give today's "yyyy-MM-dd", and the shown
				// date is cut to the same length before comparing.
				if (DateCompare(getStringDate().substring(0, 10)+"", nowdata.substring(0, 10))) {
					now_date.setText(
							AjaxXml.Get_Date(
									newdata,
									"YY04-MM-DD"));
					loadxuetangrightData(2, mmhandler);
				} else {
					Util.toastL(context, "不能超过今天的日期");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});

		btn_save_data = (Button) linearLayout.findViewById(R.id.btn_save_data);
		// Save hand entry. After validation the form switches to the day view and uploads; the
		// upload result arrives at handler's 131111 case.
		btn_save_data.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inputStatusOK()) {
					radio_tab1.setClickable(true);
					radio_tab1.setChecked(true);
					boolean bChecked = radio_tab1.isSelected();
					setCurPoint(1);
					// Disabled so a second tap cannot send a duplicate while the upload is in
					// flight. handler re-enables it on success or failure.
					btn_save_data.setClickable(false);

					// The joined date and time are passed here, but the request rebuilds its
					// measure time from the two labels.
					uploadData(xueya_input_tv_date.getText().toString()
							+ xueya_input_tv_time2.getText().toString());
				}
			}
		});

		xueya_input_tv_date = (TextView) linearLayout.findViewById(R.id.xueya_input_tv_date);
		// Splits today's "yyyy-MM-dd" into year, 1-based month and day for the entry form and its
		// date picker.
		currentTime = dateFormat.format(new Date(new Date().getTime())).split(
				"-");
		mYear = Integer.parseInt(currentTime[0]);
		mMonth = Integer.parseInt(currentTime[1]);
		mDay = Integer.parseInt(currentTime[2]);

		// Default entry time is the current hour and minute.
		Calendar c = Calendar.getInstance(); // 当前时间
		mhour = c.get(Calendar.HOUR_OF_DAY);
		mminite = c.get(Calendar.MINUTE);
		xueya_input_tv_date.setText(Util.getData(mYear, mMonth, mDay));
		xueya_input_tv_time2.setText(Util.getTime(mhour, mminite));
		now_date = (TextView) linearLayout.findViewById(R.id.now_date);

		now_date.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// AjaxDate gives a 1-based month, so the picker gets Month - 1.
				int Year = AjaxDate.Getdate("Y", "now");
				int Month = AjaxDate.Getdate("M", "now");
				int Day = AjaxDate.Getdate("D", "now");
				DatePickerDialog dp = new DatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								now_date.setText(year + "-" + (monthOfYear + 1)
										+ "-" + dayOfMonth);
								// Loads the chosen day into the day list as action 1. The date is
								// read back from now_date inside loadData.
								loadData("getbpdaydata", 0, ccHandler, 1, 0);
							}
						}, Year, Month - 1, Day);
				dp.setCancelable(true);
				dp.setCanceledOnTouchOutside(true);
				dp.show();
			}
		});

		glucose_input_tv_date = (TextView) linearLayout.findViewById(R.id.glucose_input_tv_date);

		xueya_input_ll_date = (LinearLayout) linearLayout.findViewById(R.id.xueya_input_ll_date);
		xueya_input_ll_date.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog myDateDialog = new DatePickerDialog(
						HealthXueyaActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								// mYear, mMonth and mDay are updated before the future check, so
								// the next dialog opens on this date even if it was refused.
								mYear = year;
								mMonth = monthOfYear + 1;
								mDay = dayOfMonth;
								String date = Util.getData(mYear, mMonth, mDay);
								long now = System.currentTimeMillis();
								long setTime = DateUtil
										.getTimestamp(date
												+ " "
												+ xueya_input_tv_time2.getText()
												+ ":00");
								// The date is combined with the current time label, so picking
								// today with a later time than now is also refused.
								if (setTime > now) {
									// 超过当前时间了
									Util.toastS(HealthXueyaActivity.this,
											"不能选择未来的时间");
								} else {
									xueya_input_tv_date.setText(date);
								}

							}
						}, mYear, mMonth - 1, mDay);
				myDateDialog.setCancelable(true);
				myDateDialog.setCanceledOnTouchOutside(true);
				myDateDialog.show();
			}
		});

		new AjaxDate();
		// now_date starts at today, in the format used by AjaxXml.Get_Date everywhere else in this
		// activity.
		now_date.setText(AjaxXml.Get_Date("now",
				"YY04-MM-DD"));

		// tab2_adapter shares tab2listdata, so ccHandler's clear and addAll followed by
		// notifyDataSetChanged change what it shows.
		tab2_adapter = new ListView_sports_Adapter(context,
				tab2listdata,
				R.layout.listview_sports_item);
		tab1 = (LinearLayout) linearLayout.findViewById(R.id.tab1);
		tab2 = (LinearLayout) linearLayout.findViewById(R.id.tab2);
		tab3 = (LinearLayout) linearLayout.findViewById(R.id.tab3);
		// tab4 is looked up in the activity layout, unlike tabs 1 to 3, which are in linearLayout.
		tab4 = (LinearLayout) findViewById(R.id.tab4);
		radio_tab1 = (RadioButton) findViewById(R.id.radio_tab1);
		radio_tab3 = (RadioButton) findViewById(R.id.radio_tab3);
		radio_tab4 = (RadioButton) findViewById(R.id.radio_tab4);

		radio_tab1.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				setCurPoint(1);
			}
		});
		radio_tab3.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				System.out.println("进入手动几率血压");

				setCurPoint(3);
			}
		});
		// Opening the history tab sets up its list, starts loadbpdatalist, shows tab4, and
		// triggers the list's pull-refresh, whose listener loads the history again.
		radio_tab4.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				
				System.out.println("radio_tab4radio_tab4radio_tab4");
				initPull();
				loadbpdatalist(2, mmhandler);
				setCurPoint(4);
				mRefreshListView.doPullRefreshing(true, 20);
			}
		});
		// Below API 18 the connect section is hidden, to match bleClient never being created
		// there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			((LinearLayout) linearLayout.findViewById(R.id.layoutConnect))
					.setVisibility(View.GONE);
		// Runs last, because it adds linearLayout into the scroll view and reads ivBluetooth, both
		// set up above.
		intiPullRefreshScrollView();
	}

	// 初始化历史记录列表
	private void initPull() {
		// Runs on every tap of the history tab, replacing the refresh listener each time.
		// Pull-down reloads the history through mmhandler's 102 case.
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.tab4listviewRefresh_xueya);
		mRefreshListView.setPullLoadEnabled(false);
		mRefreshListView.setPullRefreshEnabled(true);
		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadbpdatalist(2, mmhandler);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});
		mListView = mRefreshListView.getRefreshableView();
		mListView.smoothScrollToPosition(200);
		
		// 去除的listview的分割线
		mListView.setDivider(getResources().getDrawable(
				android.R.color.transparent));
		mListView.setSelector(android.R.color.transparent);
		// Transparent dividers 16 dp tall, converted to pixels for the current screen density.
		mListView.setDividerHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics()));

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

			}
		});

	}

	/**
	 * Loads the day's values and report list as a refresh (action 2), then updates from
	 * xuetangdoc, which is still empty at this point.
	 */
	private void initData() {
		loadxueyaData(2, mmhandler);
		changeuserDate();
	}

	/**
	 * Hides all four tabs, then shows one. The outer pull-to-refresh stays on only for tabs 1 and
	 * 4, so on tabs 2 and 3 pulling does nothing.
	 */
	private void setCurPoint(int index) {
		tab1.setVisibility(View.GONE);
		tab2.setVisibility(View.GONE);
		tab3.setVisibility(View.GONE);
		tab4.setVisibility(View.GONE);
		mPullRefreshScrollView.setPullRefreshEnabled(false);
		if (index == 1) {
			tab1.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setPullRefreshEnabled(true);
		}
		if (index == 2) {
			tab2.setVisibility(View.VISIBLE);
		}

		if (index == 3) {
			tab3.setVisibility(View.VISIBLE);
		}
		if (index == 4) 
		{
			tab4.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setPullRefreshEnabled(true);
		}
	}

	/**
	 * Acts only when ccHandler has chosen a record into xuetangdoc.
	 */
	public void changeuserDate() {
		System.out.println("changeuser");
		if (!xuetangdoc.isEmpty()) {
			int userStep = xuetangdoc.getIn("am_data");
			int t_Step = xuetangdoc.getIn("target");
			changesportData(xuetangdoc.getIn("am_data"));
			System.out.println("quxian" + xuetangdoc.getIn("quxian"));
			// When quxian is 1 and all_data is non-empty, all_data must hold at least 720
			// comma-separated "a:b" pairs, each with a colon, or the indexing throws.
			if (xuetangdoc.getIn("quxian") == 1) {
				String all_data = AjaxXml.getString(xuetangdoc
						.get("all_data"));
				if(!all_data.equals("")){
				String[] all_datas = all_data.split(",");
				int[] type = new int[720];
				int[] stepss = new int[720];
				for (int p = 0; p < 720; p++) {
					type[p] = AjaxXml.getInt(all_datas[p].split(":")[0], 0);
					stepss[p] = AjaxXml.getInt(all_datas[p].split(":")[1], 0);
				}
				}
			}

		}

	}

	public void viewxiayiri() {

		String nowdata = now_date.getText().toString();
		if (nowdata.equals(""))
			nowdata = AjaxXml.Get_Date("now",
					"YY04-MM-DD");

		try {
			nowdata = URLEncoder.encode(nowdata, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

	}
	
	 /**
	  * Copies the shared m_ values and bp_measuretime into the day view. It runs on the main
	  * thread through mmhandler 100 or mHandler.
	  */
	 private void UpViews()
	    {
		 
		 
		   tvSbp.setText(m_nsbp+"");
		   tvDbp.setText(m_ndbp+"");
		   tvHr.setText(m_nHeartRate+"");
		   tvxinlvstatus.setText(m_tvxinlvstatus + "");
		   tv_xueya_status.setText(m_tv_xueya_status+"");
		   tvDatatime.setText(bp_measuretime + "");   

	    }

	/**
	 * 后一天
	 * @param action
	 * @param handler
	 */
	public void loadxuetangrightData(final int action, final Handler handler) {
		// Next-day loader. It computes the date after tvDatatime's text, fetches that day, stores
		// its latest reading in the m_ fields and posts 100, and posts the report list as 101. It
		// runs in parallel with loadxuetangleftData, with the same steps.
		new Thread(new Runnable() {
			public void run() {
				// msg is taken as 100 but its what is reset to 0 and sent last. msg2 keeps 101 and
				// carries the report payload.
				Message msg = handler.obtainMessage(100);
				Message msg2 = handler.obtainMessage(101);
				msg.what = 0;
				boolean isrefresh = action == 2 ? true : false;

				final String key = "getbpdaydata"
						+ IndexActivity.currentMember.get("key_userid")
						+ "_";

				 // This reads a TextView from a worker thread. An empty label falls back to today.
				 String nowdata = tvDatatime.getText().toString();
				if (nowdata.equals(""))
					nowdata = AjaxXml.Get_Date("now","YY04-MM-DD");

				
				AjaxDate abc = new AjaxDate();
				// One day is added to the shown date, and the result is URL-encoded for the
				// request's "nowdate".
				String newdata = abc.DateAdd("d", 1, nowdata);
				
				try {
					newdata = URLEncoder.encode(newdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				final String csnowdata = newdata;
				System.out.println("000000" + "loadxuetangleftData=" + csnowdata);
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getbpdaydata");
						put("userid", app.getLoginUid());
						put("foruserid",
								IndexActivity.currentMember
										.get("key_userid"));
						put("nowdate",csnowdata);
					}
				};
				try {

					JSONString jsonstr;
					// The same request is made three times: once to parse here, and once each for
					// the two messages' payloads.
					jsonstr = app.getJSONArray(0, key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh,map);
					msg.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					msg2.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					
					
					JSONObject jobj = jsonstr.getObject();
					String s =  jobj.getString("type");
					if(s.equals("true")){
						 // Only the first row of "jsonarray" is used. getInt and getString throw
						 // when a field is missing, which skips the rest of the try.
						 if (jobj.has("jsonarray")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("jsonarray"));
							
							 if (resultArray.length() > 0)
				                {
				                    JSONObject jo2 = resultArray.optJSONObject(0);
				                    m_nsbp = jo2.getInt("bp_sbp");
				                    m_ndbp = jo2.getInt("bp_dbp");
				                    m_nHeartRate = jo2.getInt("bp_pulse");
				                    m_tvxinlvstatus =  jo2.getString("xinlv_zhuangtai");
				                    m_tv_xueya_status = jo2.getString("zhuangtai") ;
				                    bp_measuretime = jo2.getString("bp_measuretime");

					    	        Message msgbp = mmhandler.obtainMessage(100);
				                	mmhandler.sendMessage(msgbp);
				                }
						        
						}
						 // Posts msg2 to mmhandler, whose 101 case reads "listArry" from the same
						 // object to build the report list.
						 if (jobj.has("listArry")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("listArry"));
							 System.out.println(resultArray.length()+">>>>resultArray.length()");
							 JSONObject jo2 = resultArray.optJSONObject(0);
							 mmhandler.obtainMessage(101);
							 mmhandler.sendMessage(msg2);
						 }
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after an exception, with arg1 holding the action.
				msg.arg1 = action;
				handler.sendMessage(msg);

			}
		}).start();

	}
	/**
	 * 前一天
	 * @param action
	 * @param handler
	 */
	public void loadxuetangleftData(final int action, final Handler handler) {
		// Previous-day loader. It matches loadxuetangrightData except that one day is subtracted
		// from tvDatatime's date.
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(100);
				Message msg2 = handler.obtainMessage(101);
				msg.what = 0;
				boolean isrefresh = action == 2 ? true : false;

				final String key = "getbpdaydata"
						+ IndexActivity.currentMember.get("key_userid")
						+ "_";

				 String nowdata = tvDatatime.getText().toString();
				if (nowdata.equals(""))
					nowdata = AjaxXml.Get_Date("now","YY04-MM-DD");

				
				AjaxDate abc = new AjaxDate();
				String newdata = abc.DateAdd("d", -1, nowdata);
				
				try {
					newdata = URLEncoder.encode(newdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				final String csnowdata = newdata;
				System.out.println("000000" + "loadxuetangrightData=" + csnowdata);
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getbpdaydata");
						put("userid", app.getLoginUid());
						put("foruserid",
								IndexActivity.currentMember
										.get("key_userid"));
						put("nowdate",csnowdata);
					}
				};
				try {

					JSONString jsonstr;
					jsonstr = app.getJSONArray(0, key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh,map);
					msg.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					msg2.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					JSONObject jobj = jsonstr.getObject();
					String s =  jobj.getString("type");
					if(s.equals("true")){
						 if (jobj.has("jsonarray")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("jsonarray"));
							
							 if (resultArray.length() > 0)
				                {
				                    JSONObject jo2 = resultArray.optJSONObject(0);
				                    m_nsbp = jo2.getInt("bp_sbp");
				                    m_ndbp = jo2.getInt("bp_dbp");
				                    m_nHeartRate = jo2.getInt("bp_pulse");
				                    m_tvxinlvstatus =  jo2.getString("xinlv_zhuangtai");
				                    m_tv_xueya_status = jo2.getString("zhuangtai") ;
				                    bp_measuretime = jo2.getString("bp_measuretime");

					    	        Message msgbp = mmhandler.obtainMessage(100);
				                	mmhandler.sendMessage(msgbp);
				                }
						        
						}
						 if (jobj.has("listArry")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("listArry"));
							 System.out.println(resultArray.length()+">>>>resultArray.length()");
							 JSONObject jo2 = resultArray.optJSONObject(0);
							 mmhandler.obtainMessage(101);
							 mmhandler.sendMessage(msg2);
						 }
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.arg1 = action;
				handler.sendMessage(msg);

			}
		}).start();

	}

	/**
	 * Generic day loader. It sends the reply object to the given handler with what 0 on success or
	 * -1 on an exception, the action in arg1 and the list selector falg in arg2, which ccHandler
	 * reads.
	 */
	private void loadData(final String tag, final int pageIndex,
						  final Handler handler, final int action, final int falg) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				// Actions 2 and 3 ask for a refresh. Actions 0, 1 and 4 do not.
				boolean isRefresh = (action == 2 || action == 3) ? true : false;
				String nowdata = now_date.getText().toString();
				if (nowdata.equals(""))
					nowdata = AjaxXml.Get_Date("now",
							"YY04-MM-DD");

				try {
					nowdata = URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				 final String csnowdata = nowdata;
				try {
					final HashMap<String, Object> map = new HashMap<String, Object>() {
						{
							put("action", tag);
							put("userid", app.getLoginUid());
							// The date is URL-encoded first and then passed through
							// AjaxXml.escape.
							put("nowdate", AjaxXml.escape(csnowdata));
							put("foruserid",
									IndexActivity.currentMember
											.get("key_userid"));
						}
					};
					// The key includes the tag, encoded date and member id, so each day and member
					// gets its own key.
					String key = "JSON_" + tag + "_" + csnowdata + "_for"
							+ IndexActivity.currentMember.get("key_userid");
					msg.obj = app.getJSONObject(pageIndex, key,
							 "http://health-api.example/action/json_201411/bloodpressure.jsp", isRefresh, map);
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					// On failure msg.obj stays null and ccHandler shows load_failed.
					msg.what = -1;
				}
				msg.arg1 = action;
				msg.arg2 = falg;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Attaches linearLayout to the scroll view inside the pull-to-refresh container. Pull-down
	 * reloads the date shown in tvDatatime through loadxueyaData1.
	 */
	private void intiPullRefreshScrollView() {

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.my_famil_PullToRefreshScrollView_xueya);
		mPullRefreshScrollView.setPullRefreshEnabled(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		mScrollView = mPullRefreshScrollView.getRefreshableView();
		// linearLayout was inflated without a parent, so it can be added here. A second call would
		// fail because it then already has one.
		mScrollView.addView(linearLayout);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						loadxueyaData1(2, mmhandler);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

					}
				});
		// Below API 18 a toast says the phone cannot use the BLE device, and the Bluetooth icon is
		// hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			Toast.makeText(
				this,
				"您的手机不支持蓝牙4.0设备的数据传输",
				Toast.LENGTH_SHORT).show(); 
		 ivBluetooth.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads through app.blegetJSONObject and sends what 0 or -1 with the action in arg1, in the
	 * same shape as loadData.
	 */
	private void bleloadData(final String tag, final Handler handler,
							 final int action) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				boolean isRefresh = (action == 2 || action == 3) ? true : false;
				String nowdata = IndexActivity.currentMember.get("key_time");
				// The member's "key_time" wins when non-empty. Otherwise keytime1 from the intent
				// is used, then today.
				if (!(IndexActivity.currentMember.get("key_time").equals("") || IndexActivity.currentMember
						.get("key_time").equals(null)))
					nowdata = IndexActivity.currentMember.get("key_time");
				else
					nowdata = keytime1;
				if (nowdata.equals(""))
					nowdata = AjaxXml.Get_Date("now","YY04-MM-DD");
				try {
					nowdata = URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				final String csnowdata = nowdata;
				try {
					// The key adds the login uid to tag, date and member.
					String key = "JSON_" + tag + "_" + csnowdata + "_"
							+ IndexActivity.currentMember.get("key_userid") + "_"
							+ app.getLoginUid();

					msg.obj = app.blegetJSONObject(key, "", isRefresh);
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Reloads the day list (action 1, arg2 dangqian) only while no walking record has been chosen.
	 */
	public void changeData() {
		if (xuetangdoc.isEmpty())

		{
			loadData("getbpdaydata", 0, ccHandler, 1, dangqian);
		}

	}

	/**
	 * Passes a new step count on only when now_date shows today, as formatted by AjaxXml.Get_Date.
	 */
	public void nowdaysportDate(int nCurrentsteps) {
		String nowdata = now_date.getText().toString();
		Log.i("nowdaysportDate", "nowdaysportDate" + nCurrentsteps + "|||"
				+ nowdata + "|||"
				+ AjaxXml.Get_Date("now",
						"YY04-MM-DD"));
		if (nowdata
				.equals(AjaxXml.Get_Date("now",
						"YY04-MM-DD")))
			changesportData(nCurrentsteps);
	}

	public void changesportData(int nCurrentsteps) {
	}

	public void changetimeData() {
		times++;
		time();

	}

	/**
	 * Formats the times counter of seconds as "hh:mm:ss". Hours count only above 3600, minutes and
	 * seconds take the remainders, and each part is zero-padded. For example, 3725 gives 01:02:05
	 * and 75 gives 00:01:15.
	 */
	private String time() {
		int shi = 0, fen, miao;
		String shis, fens, miaos;
		if (times > 3600)
			shi = times / 3600;
		shis = String.valueOf(shi);
		if (shi < 10)
			shis = "0" + String.valueOf(shi);

		if (shi > 0)
			fen = ((times % 3600) / 60);
		else
			fen = times / 60;
		fens = String.valueOf(fen);
		if (fen < 10)
			fens = "0" + String.valueOf(fen);

		if (fen > 0 || shi > 0)
			miao = times % 60;
		else
			miao = times;
		miaos = String.valueOf(miao);
		if (miao < 10)
			miaos = "0" + String.valueOf(miao);
		return shis + ":" + fens + ":" + miaos;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

	}

	/**
	 * History loader. A single what=102 message always reaches mmhandler: it carries the object
	 * when the reply's type is "true" and has "jsonarray", and null otherwise, which gives a
	 * load-failed toast.
	 */
	public void loadbpdatalist(final int action, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				boolean isrefresh = false;
				// Taken from the handler argument but always sent to mmhandler.
				Message msg = handler.obtainMessage(102);
				boolean sent = false;
				isrefresh = action == 2 ? true : false;

				String key = "getbpdatalist"
						+ IndexActivity.currentMember.get("key_userid")
						+ "_";
				
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getbpdatalist");
						put("userid", app.getLoginUid());
						put("foruserid",
								IndexActivity.currentMember
										.get("key_userid"));
						
					}
				};
				try {

					JSONString jsonstr;
					jsonstr = app.getJSONArray(0, key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh,map);
					msg.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);

					JSONObject jobj = jsonstr.getObject();
					String s =  jobj.getString("type");
					if(s.equals("true")){
						 if (jobj.has("jsonarray")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("jsonarray"));
			                
				                    JSONObject jo2 = resultArray.optJSONObject(0);
				                 				                
				                	// sent prevents the null fallback below from sending the same
				                	// message a second time.
				                	mmhandler.sendMessage(msg);
				                	sent = true;
				                
						        
						}
						 
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Covers a false type, a missing "jsonarray" and exceptions alike.
				if (!sent) {
					msg.obj = null;
					mmhandler.sendMessage(msg);
				}

			}
		}).start();

	}


    /**
     * Initial day loader, called by initData. Its date comes from the member's "key_time", then
     * keytime1, then today, and it follows the same steps as loadxuetangrightData.
     */
    public void loadxueyaData(final int action, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(100);
				Message msg2 = handler.obtainMessage(101);
				msg.what = 0;
				boolean isrefresh = action == 2 ? true : false;

				final String key = "getbpdaydata"
						+ IndexActivity.currentMember.get("key_userid")
						+ "_";
				// The member's key_time is read again in the condition and must not be null.
				String nowdata = IndexActivity.currentMember.get("key_time");
				if (!(IndexActivity.currentMember.get("key_time").equals("") || IndexActivity.currentMember
						.get("key_time").equals(null)))
					nowdata = IndexActivity.currentMember.get("key_time");
				else
					nowdata = keytime1;
				if (nowdata.equals(""))
					nowdata = AjaxXml.Get_Date("now","YY04-MM-DD");

				try {
					nowdata = URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				final String csnowdata = nowdata;
				System.out.println("000000" + "loadxueyaData=" + csnowdata);
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getbpdaydata");
						put("userid", app.getLoginUid());
						put("foruserid",
								IndexActivity.currentMember
										.get("key_userid"));
						put("nowdate",csnowdata);
					}
				};
				try {

					JSONString jsonstr;
					jsonstr = app.getJSONArray(0, key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh,map);
					msg.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					msg2.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					
					
					JSONObject jobj = jsonstr.getObject();
					String s =  jobj.getString("type");
					if(s.equals("true")){
						 if (jobj.has("jsonarray")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("jsonarray"));
				                if (resultArray.length() > 0)
				                {
				                    JSONObject jo2 = resultArray.optJSONObject(0);
				                    m_nsbp = jo2.getInt("bp_sbp");
				                    m_ndbp = jo2.getInt("bp_dbp");
				                    m_nHeartRate = jo2.getInt("bp_pulse");
				                    m_tvxinlvstatus =  jo2.getString("xinlv_zhuangtai");
				                    m_tv_xueya_status = jo2.getString("zhuangtai") ;
				                    bp_measuretime = jo2.getString("bp_measuretime");

					    	        Message msgbp = mmhandler.obtainMessage(100);
				                	mmhandler.sendMessage(msgbp);
				                }
						        
						}
						 if (jobj.has("listArry")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("listArry"));
							 System.out.println(resultArray.length()+">>>>resultArray.length()");
							 JSONObject jo2 = resultArray.optJSONObject(0);
							 mmhandler.obtainMessage(101);
							 mmhandler.sendMessage(msg2);
						 }
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.arg1 = action;
				handler.sendMessage(msg);

			}
		}).start();

	}
	
	
    /**
     * Loader run after a successful upload. It fetches the day given in the entry form's date
     * label, so the day view shows the date just saved.
     */
    public void loadxueyasaveData(final int action, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(100);
				Message msg2 = handler.obtainMessage(101);
				msg.what = 0;
				boolean isrefresh = action == 2 ? true : false;

				final String key = "getbpdaydata"
						+ IndexActivity.currentMember.get("key_userid")
						+ "_";

				 // The entry form's date label is read from the worker thread, and an empty label
				 // falls back to today.
				 String nowdata = xueya_input_tv_date.getText().toString();
				if (nowdata.equals(""))
					nowdata = AjaxXml.Get_Date("now","YY04-MM-DD");

				try {
					nowdata = URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				final String csnowdata = nowdata;
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getbpdaydata");
						put("userid", app.getLoginUid());
						put("foruserid",
								IndexActivity.currentMember
										.get("key_userid"));
						put("nowdate",csnowdata);
					}
				};
				try {
					JSONString jsonstr;
					jsonstr = app.getJSONArray(0, key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh,map);
					msg.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					msg2.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					
					
					JSONObject jobj = jsonstr.getObject();
					String s =  jobj.getString("type");
					if(s.equals("true")){
						 if (jobj.has("jsonarray")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("jsonarray"));
				                if (resultArray.length() > 0)
				                {
				                    JSONObject jo2 = resultArray.optJSONObject(0);
				                    m_nsbp = jo2.getInt("bp_sbp");
				                    m_ndbp = jo2.getInt("bp_dbp");
				                    m_nHeartRate = jo2.getInt("bp_pulse");
				                    m_tvxinlvstatus =  jo2.getString("xinlv_zhuangtai");
				                    m_tv_xueya_status = jo2.getString("zhuangtai") ;
				                    bp_measuretime = jo2.getString("bp_measuretime");

					    	        Message msgbp = mmhandler.obtainMessage(100);
				                	mmhandler.sendMessage(msgbp);
				                }
						        
						}
						 if (jobj.has("listArry")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("listArry"));
							 System.out.println(resultArray.length()+">>>>resultArray.length()");
							 JSONObject jo2 = resultArray.optJSONObject(0);
							 mmhandler.obtainMessage(101);
							 mmhandler.sendMessage(msg2);
						 }
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.arg1 = action;
				handler.sendMessage(msg);

			}
		}).start();

	}
    
    /**
     * Pull-down loader. It fetches the date currently shown in tvDatatime, without shifting it.
     */
    public void loadxueyaData1(final int action, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(100);
				Message msg2 = handler.obtainMessage(101);
				msg.what = 0;
				boolean isrefresh = action == 2 ? true : false;

				final String key = "getbpdaydata"
						+ IndexActivity.currentMember.get("key_userid")
						+ "_";

				 String nowdata = tvDatatime.getText().toString();
				 System.out.println("nowdata===="+nowdata);
				if (nowdata.equals(""))
					nowdata = AjaxXml.Get_Date("now","YY04-MM-DD");

				try {
					nowdata = URLEncoder.encode(nowdata, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				final String csnowdata = nowdata;
				HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "getbpdaydata");
						put("userid", app.getLoginUid());
						put("foruserid",
								IndexActivity.currentMember
										.get("key_userid"));
						put("nowdate",csnowdata);
					}
				};
				try {
					JSONString jsonstr;
					jsonstr = app.getJSONArray(0, key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh,map);
					msg.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					msg2.obj = app.getJSONObject(key, "http://health-api.example/action/json_201411/bloodpressure.jsp", isrefresh, map);
					
					
					JSONObject jobj = jsonstr.getObject();
					String s =  jobj.getString("type");
					if(s.equals("true")){
						 if (jobj.has("jsonarray")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("jsonarray"));
				                if (resultArray.length() > 0)
				                {
				                    JSONObject jo2 = resultArray.optJSONObject(0);
				                    m_nsbp = jo2.getInt("bp_sbp");
				                    m_ndbp = jo2.getInt("bp_dbp");
				                    m_nHeartRate = jo2.getInt("bp_pulse");
				                    m_tvxinlvstatus =  jo2.getString("xinlv_zhuangtai");
				                    m_tv_xueya_status = jo2.getString("zhuangtai") ;
				                    bp_measuretime = jo2.getString("bp_measuretime");

					    	        Message msgbp = mmhandler.obtainMessage(100);
				                	mmhandler.sendMessage(msgbp);
				                }
						        
						}
						 if (jobj.has("listArry")) {
							 JSONArray resultArray = new JSONArray(jobj.getString("listArry"));
							 System.out.println(resultArray.length()+">>>>resultArray.length()");
							 JSONObject jo2 = resultArray.optJSONObject(0);
							 mmhandler.obtainMessage(101);
							 mmhandler.sendMessage(msg2);
						 }
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.arg1 = action;
				handler.sendMessage(msg);

			}
		}).start();

	}
    
	/**
	 * Checks only that the three labels are non-empty after trimming, in the order systolic,
	 * diastolic, pulse, and shows a toast for the first one missing. The pickers already limit the
	 * ranges.
	 */
	public boolean inputStatusOK() {
		boolean bInputOK = false;
		String tv_xueya_cout_sbp3 = tv_xueya_cout_sbp.getText().toString().trim()+"";
		String tv_xueya_cout_dbp3 = tv_xueya_cout_dbp.getText().toString().trim()+"";
		String tv_xueya_cout_pulse3 = tv_xueya_cout_pulse.getText().toString().trim()+"";
		
		
        if (StringUtils.isEmpty(tv_xueya_cout_sbp3)){
            Util.toastL(this, "请输入收缩压(高压)");
        } else if (StringUtils.isEmpty(tv_xueya_cout_dbp3)) {
            Util.toastL(this, "请输入舒张压(低压)");
        } else if (StringUtils.isEmpty(tv_xueya_cout_pulse3)) {
            Util.toastL(this, "请输入心率");
        }else {
        	bInputOK=true;
        }
		return bInputOK;
	}

	/**
	 * Does nothing without a current member. Otherwise it posts "addbpdata" with the values as
	 * shown in the labels and always sends what=131111 to handler, with a null obj if the request
	 * threw.
	 */
	public void uploadData(final String datatime) {
		if (IndexActivity.currentMember != null)
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = handler.obtainMessage(131111);
					try {
						final HashMap<String, Object> map = new HashMap<String, Object>() {
							{
								System.out.println("datatime>>>"+xueya_input_tv_date.getText().toString()+" "+xueya_input_tv_time2.getText().toString());
								put("action", "addbpdata");
								put("userid", app.getLoginUid());
								put("foruserid", IndexActivity.currentMember
										.get("key_userid"));
								// Date and time labels are joined with "%20", a URL-encoded space,
								// instead of the datatime argument.
								put("bp_measuretime", xueya_input_tv_date.getText().toString()+"%20"+xueya_input_tv_time2.getText().toString());
								put("bp_sbp", tv_xueya_cout_sbp.getText().toString());    // 记录高血压
								put("bp_dbp", tv_xueya_cout_dbp.getText().toString());    // 记录低血压
								put("bp_pulse", tv_xueya_cout_pulse.getText().toString());                         
								
							}
						};
						msg.obj = app.getResult("http://health-api.example/action/json_201411/bloodpressure.jsp", map, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}

			}).start();
	}

	/**
	 * Zero-pads month and day to two digits. For example, year Y, month 3, day 9 gives "Y-03-09",
	 * and month 11, day 25 gives "Y-11-25".
	 */
	public String formatDate(int wYear, int wMonth, int wDay) {
		String strDate;
		strDate = String.format("%d", wYear);
		if (wMonth < 10) {
			strDate += String.format("-0%d", wMonth);
		} else {
			strDate += String.format("-%d", wMonth);
		}

		if (wDay < 10) {
			strDate += String.format("-0%d", wDay);
		} else {
			strDate += String.format("-%d", wDay);
		}

		return strDate;
	}

	public void StateChanged() {
	}

	/**
	 * The order matters: keytime1 is read before initData uses it, and init has to run before
	 * initViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_family_xueya);
		// Read before initData so loadxueyaData can fall back to it.
		keytime1 = getIntent().getStringExtra("key_time1");
		init();

		initViews();

		initData();

	}
	
	

	/**
	 * Report rows come straight from the familyArray field, so a new array from mmhandler 101
	 * replaces what every later getView call reads.
	 */
	private class XueyaItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return familyArray.length();
		}

		@Override
		public JSONObject getItem(int position) {

			return familyArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {

			// Uses "bp_id" as the row id, or 0 when it is absent.
			return getItem(position).optInt("bp_id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row and never reuses convertView, which case 101's height
			// measurement also relies on.
			View v = LayoutInflater.from(HealthXueyaActivity.this).inflate(
					R.layout.xueyabaogao_list_item, null);

			final JSONObject bean = getItem(position);

			TextView tv_xueyabaogao_bp = (TextView) v
					.findViewById(R.id.tv_xueyabaogao_bp);
			TextView tv_xueyabaogao_status = (TextView) v
					.findViewById(R.id.tv_xueyabaogao_status);
			TextView tv_xueyabaogao_time = (TextView) v
					.findViewById(R.id.tv_xueyabaogao_time);
			TextView tv_xueyabaogao_pulse = (TextView) v
					.findViewById(R.id.tv_xueyabaogao_pulse);
			TextView tv_xueyabaogao_xinlv_status = (TextView) v
					.findViewById(R.id.tv_xueyabaogao_xinlv_status);
			Button btn_xueya_baogao = (Button) v
					.findViewById(R.id.btn_xueya_baogao);

			String bpresult = bean.optString("bp_sbp") + "/"
					+ bean.optString("bp_dbp");
			tv_xueyabaogao_bp.setText(bpresult);
			tv_xueyabaogao_status.setText(bean.optString("zhuangtai"));
			tv_xueyabaogao_time.setText(bean.optString("bp_measuretime") + "");
			tv_xueyabaogao_pulse.setText(bean.optString("bp_pulse") + "");
			tv_xueyabaogao_xinlv_status.setText(bean
					.optString("xinlv_zhuangtai"));
			final String report_url=bean.optString("report_url");
			// Starts PhoneCareService with the row's "report_url" under "http" and a fixed title.
			btn_xueya_baogao.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(HealthXueyaActivity.this,
							PhoneCareService.class);
					intent.putExtra("http",
							report_url);
					intent.putExtra("title", "血压健康贴士");
					startActivity(intent);
				}
			});

			v.setTag(bean);

			return v;
		}

	}

	/**
	 * History rows read the xueyahistoryarray field that mmhandler 102 sets, with the same row
	 * layout rules as the report adapter.
	 */
	private class  XueyaHistoryItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return xueyahistoryarray.length();
		}

		@Override
		public JSONObject getItem(int position) {

			return xueyahistoryarray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {

			return getItem(position).optInt("bp_id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(HealthXueyaActivity.this).inflate(
					R.layout.xueyahistory_list_item, null);

			final JSONObject bean = getItem(position);
			System.out.println(bean+"---");
			TextView tv_xueyahistory_bp = (TextView) v
					.findViewById(R.id.tv_xueyahistory_bp);
			TextView tv_xueyahistory_status = (TextView) v
					.findViewById(R.id.tv_xueyahistory_status);
			TextView tv_xueyahistory_xinlv_status = (TextView) v
					.findViewById(R.id.tv_xueyahistory_xinlv_status);
			TextView tv_xueyahistory_time = (TextView) v
					.findViewById(R.id.tv_xueyahistory_time);
			TextView tv_xueyahistory_pulse = (TextView) v
					.findViewById(R.id.tv_xueyahistory_pulse);
		

			String bpresult = bean.optString("bp_sbp") + "/"
					+ bean.optString("bp_dbp");
			tv_xueyahistory_bp.setText(bpresult);
			tv_xueyahistory_status.setText(bean.optString("zhuangtai"));
			tv_xueyahistory_xinlv_status.setText(bean
					.optString("xinlv_zhuangtai"));
			tv_xueyahistory_time.setText(bean.optString("bp_measuretime") + "");
			tv_xueyahistory_pulse.setText(bean.optString("bp_pulse") +"");

			v.setTag(bean);

			return v;
		}

	}

	/**
	 * Request 4 returns from ScanBleActivity, and request 5 reloads data when the result is
	 * RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 4:
			SharedPreferences settings = getSharedPreferences("BLE_Device", MODE_PRIVATE);
			mstrSelBLEName = settings.getString(
					removeAllSpace(mstrRedName) + "_history_BthName", "");
			mstrSelBLEAddress = settings.getString(
					removeAllSpace(mstrRedName) + "_history_BthAddress", "");
			// Any open connection is closed before connecting to the newly saved address. With no
			// saved address, the state stays 0.
			if (bleClient.IsConnected()) {
				bleClient.Close();
				mnBLEState = 0;
			}
			if (mstrSelBLEAddress.length() > 0) {
				Log.i("mstrSelBLEAddress", mstrSelBLEAddress);
				bleClient.Connect(mstrSelBLEAddress);
				mnBLEState = 1;
			}
			break;

		// refData posts its JSON to mHandler as what 101 on a worker thread.
		case 5:

			if (resultCode == RESULT_OK) {
				refData();
			}
			break;

		default:
		}

	}

	/**
	 * Runs getBGData off the main thread. On an exception no message is sent.
	 */
	private void refData() {
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();
				message.what = 101;
				try {
					message.obj = getBGData();
					mHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Fetches the current member's day blood-pressure data as a forced refresh. Its key is a
	 * 16-character lowercase MD5 of the joined URL, action, user and member.
	 */
	private JSONObject getBGData() throws Exception {
		
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("action", "getbpdaydata");
			params.put("userid", app.getLoginUid() + "");
			params.put("foruserid", IndexActivity.currentMember
					.get("key_userid"));

			// params.get("userid") is the login uid turned into a string, so the key changes with
			// the logged-in user.
			String key = Util.MD5Lower16("http://health-api.example/action/json_201411/"
					+ "apppush.jsp" + params.get("action")
					+ params.get("userid")
					+ IndexActivity.currentMember.get("key_userid"));

			JSONObject jsonObject = app.getJSONObject(key,
					"http://health-api.example/action/json_201411/bloodpressure.jsp", true, params);
		
	return jsonObject;
		
	}
	
	
	
	

	/**
	 * Removes only ASCII spaces, leaving tabs and other whitespace in place.
	 */
	public String removeAllSpace(String str) {
		String tmpstr = str.replace(" ", "");
		return tmpstr;
	}

	/**
	 * Broadcast actions received from the BLE client, matched by the receiver and listed in init's
	 * IntentFilter.
	 */
	private static final String BLEBP_ACTION_CONNECTED = "BLEBP_ACTION_CONNECTED";
	private static final String BLEBP_ACTION_DISCONNECTED = "BLEBP_ACTION_DISCONNECTED";
	private static final String BLEBP_ACTION_WRITEOK = "BLEBP_ACTION_WRITEOK";
	private static final String BLEBP_ACTION_RECVDATA = "BLEBP_ACTION_RECVDATA";
	private static final String BLEBP_ACTION_CONNECTTIMEOUT = "BLEBP_ACTION_CONNECTTIMEOUT";

	private Handler handler;
	Handler mHandler = null;
	/**
	 * 0 idle, 1 connecting (set by the buttons and onActivityResult), 2 connected (set by the
	 * receiver). The connect buttons only act in state 0.
	 */
	private int mnBLEState = 0;
	BLEBloodPressure bleClient = null;
	boolean mbFound = false;
	private String mstrSelBLEAddress = "";
	private String mstrSelBLEName = "";
	/**
	 * Used only as the prefix of the saved-device preference keys, with its spaces removed.
	 */
	private String mstrRedName = "SZLSD SPPLE Module";
	private int timeSlot = 0;
	final int REF_BG = 101;

	/**
	 * Sends a 20-byte command whose first five bytes are set and whose other bytes stay zero.
	 */
	private void bleSyn() {
		System.out.println("<<<<<bleSyn()");
		byte[] bleCmd = new byte[20];
		bleCmd[0] = 0x67;
		bleCmd[1] = 0x6c;
		bleCmd[2] = 0x70;
		bleCmd[3] = 0x6c;
		bleCmd[4] = 0x6b;
		bleClient.Send2(bleCmd);
	}

	/**
	 * Shows the time and glucose value, with "--" when the value is missing. A null object leaves
	 * the labels unchanged.
	 */
	private void showData(JSONObject jsonObject) {
		if (jsonObject != null) {
			tvTime.setText(jsonObject.optString("bg_measure_time"));
			tvDeviceStatus.setText(jsonObject.optString("bloodglucose","--")+ "mmol/L");
		}
	}

	private void scanStateChanged() {

	}

	/**
	 * Latest reading, shared across threads. The loader threads and transform write it, and
	 * UpViews and mHandler read it on the main thread.
	 */
	private int m_nsbp = 0, m_ndbp = 0, m_nHeartRate = 0;
	private String m_tvxinlvstatus ="",m_tv_xueya_status="";
	private int m_nArrhythmia;
	/**
	 * mBuffer holds partial frames between broadcasts, and mTempBuffer is scratch space for
	 * shifting the leftovers to the front. Both are fixed at 256 bytes, which bounds mnBufferSize.
	 */
	private byte[] mBuffer = new byte[256];
	private byte[] mTempBuffer = new byte[256];
	private int mnBufferSize = 0;

	// 返回已处理的字节数；0 表示数据不完整，需等待更多数据
	private int transform(byte[] buffer, int size) {
		int length = size;
		Log.i("", "transform 001");
		// A header plus a type and a CRC needs 6 bytes, so anything shorter waits for more data.
		if (size < 6)
			return 0;
		Log.i("", "transform 002");
		// Without the two fixed header bytes the whole buffer is discarded instead of searching
		// forward for a header.
		if ((buffer[0] != (byte) 0xd0) || (buffer[1] != (byte) 0xc2))
			return length;
		Log.i("", "transform 003");
		// Byte 2 gives the payload length, and 4 more bytes cover header, length and CRC. For
		// example, a length byte of 4 gives an 8-byte frame.
		int len = Byte2Int(buffer[2]) + 4;
		if (len > buffer.length)
			return length;
		if (size < len)
			return 0;
		Log.i("", "transform 004");
		// The CRC covers bytes 3 to len-2, skipping the header and length, and must equal the last
		// byte.
		byte crc8 = CRC8(buffer, len - 1);
		if (crc8 != buffer[len - 1])
			return length;
		Log.i("", "transform 005");
		// An 8-byte frame of type cb carries a 16-bit big-endian pressure plus a heart value. For
		// example, bytes 4 to 6 of 00 78 50 give 120 and 80, posted to mHandler as what 2.
		if (len == 8 && buffer[3] == (byte) 0xcb) {
			int nbp = Byte2Int(buffer[4]) * 256 + Byte2Int(buffer[5]);
			int nHeart = Byte2Int(buffer[6]);
			Log.i("", "nbp=" + nbp + "   nHeart=" + nHeart);

			Message msg = mHandler.obtainMessage(2);
			msg.arg1 = nbp;
			msg.arg2 = nHeart;
			mHandler.sendMessage(msg);
			length = len;
		} else if (len == 9 && buffer[3] == (byte) 0xcc) {
			m_nsbp = Byte2Int(buffer[4]);
			m_ndbp = Byte2Int(buffer[5]);
			m_nHeartRate = Byte2Int(buffer[6]);
			m_nArrhythmia = Byte2Int(buffer[7]);

			Message msg = mHandler.obtainMessage(3);
			mHandler.sendMessage(msg);

			length = len;
		}

		// A valid frame of any other length or type returns the whole size, so it and any bytes
		// after it are dropped.
		return length;
	}

	/**
	 * Reads a byte as unsigned from 0 to 255. For example, (byte) 0xC8 is -56 as a Java byte and
	 * becomes 200.
	 */
	public int Byte2Int(byte x) {
		int nRet = (int) x;

		if (nRet < 0) {
			nRet += 256;

		}
		return nRet;
	}

	/**
	 * Reflected 8-bit CRC that starts at 0, begins at index 3, and XORs 0x8C after each one-bit
	 * right shift when the low bit was set. For example, a single byte 01 gives 0x5E.
	 */
	private byte CRC8(byte[] pBytes, int iLength) {
		byte i;
		byte crc08;
		byte hh = 0;
		int ii = 0;

		crc08 = 0;
		i = 3;

		// iLength is exclusive, so the byte at iLength, where transform keeps the expected CRC, is
		// not included.
		for (ii = i; ii < iLength; ii++) {
			crc08 = (byte) (pBytes[ii] ^ crc08);

			for (hh = 0; hh < 8; hh++) {
				if ((crc08 & 0x1) != 0) {
					crc08 = (byte) ((byte) (((crc08 & 0xff) >>> 1)) ^ (byte) (0x8C));
				} else {
					crc08 = (byte) ((crc08 & 0xff) >>> 1);
				}

			}

		}

		return crc08;
	}

	/**
	 * Releases what init acquired: the receiver registration, the BLE connection when one exists,
	 * and the sound pool.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		unregisterReceiver(mGattUpdateReceiver);
		if (bleClient != null) {
			bleClient.Close();
		}
		pool.release();
	}

	// Uploads the cuff's reading; the reply goes to the same handler case as a hand entry.
	private void loadxtData(final boolean force) {
		new Thread(new Runnable() {
			public void run() {
				// Redraws the labels with the received reading before the upload starts.
				Message msgbp = mHandler.obtainMessage(4);
				mHandler.sendMessage(msgbp);
				
				final Message msg = handler.obtainMessage(131111);
				final HashMap<String, Object> map = new HashMap<String, Object>() {
					{
						put("action", "addbpdata");
						put("userid", app.getLoginUid());
						put("foruserid",
								IndexActivity.currentMember.get("key_userid"));
						// Sent with an empty measure time, unlike a hand entry, and with the
						// device address as "deve_id".
						put("bp_measuretime", "");
						put("bp_sbp", m_nsbp);
						put("bp_dbp", m_ndbp);
						put("bp_pulse", m_nHeartRate);
						put("deve_id", mstrSelBLEAddress);
					}
				};
				try {
					msg.obj = app.getResult("http://health-api.example/action/json_201411/bloodpressure.jsp", map, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);

			}
		}).start();

	}
	/**
	 * Current local time as "yyyy-MM-dd HH:mm:ss". The next-day check cuts it to the date part.
	 */
	public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }
	 
	 /**
	  * Parses both strings as "yyyy-MM-dd" and returns true when they are at least one whole day
	  * apart in either direction, and false for the same day. A string that does not parse throws.
	  */
	 public Boolean DateCompare(String s1,String s2) throws Exception{
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			Date d1=sdf.parse(s1);
			Date d2=sdf.parse(s2);
			if (Math.abs((d1.getTime()-d2.getTime())/(24 * 60 * 60 * 1000))>=1) {// 相差至少一天
				System.out.println("下一天");
				return true;
			}else {
				System.out.println("不能超过今天的日期");
				return false;
			}
		}

	/**
	 * The progress dialog's cancel button closes the dialog, closes the connection and returns to
	 * state 0, so a new measurement can start.
	 */
	private TestProgressDialog.OnBtnClickedListener mOnBoxClickedListener = new TestProgressDialog.OnBtnClickedListener() {

		@Override
		public void onClick(String strButton) {

			mTPDialog.dismiss();
			mTPDialog = null;
			bleClient.Close();
			mnBLEState = 0;
		}
	};
	/**
	 * Non-null only while a measurement dialog is open. mHandler checks it before every step, and
	 * case 3 and cancel set it back to null.
	 */
	TestProgressDialog mTPDialog = null;

}
