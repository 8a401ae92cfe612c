/*
 * Shows a care screen with three panels swapped by bottom radio buttons through setCurPoint: a
 * pull-to-refresh task list, a two-fragment ranking pager, and a share panel that is inflated on
 * first use. Every network call runs on a background thread and returns its result to the main
 * thread as a Handler message. loadD feeds the task list through mHandler's REF case, which
 * rebuilds the list adapter in refData. loadShareGuanaiData feeds the share panel through the
 * REFshareGuanai case, and loadData(int, Handler) fills care_listDoc2 and task_listDoc before
 * handler refilters care_listDoc. Claiming a task goes through Tasklingqu, whose result reaches
 * lingquhandler, which reloads the list.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.BaseAdapterHelper;
import net.velsaro.app.adapter.GuanaiAdapter;
import net.velsaro.app.adapter.QuickAdapter;
import net.velsaro.app.adapter.TaskAdapter;
import net.velsaro.app.adapter.TaskAdapter.OnBtnClickListener;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.widget.PagerSlidingTabStrip2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the empty-view refresh and camera buttons; onClick
 * picks the action by view id.
 */
@SuppressLint("ResourceAsColor")
public class Guanai extends FragmentActivity implements OnClickListener {

	private AppContext app;
	/**
	 * Message codes dispatched by mHandler: REF carries the task-list response and REFshareGuanai
	 * the share-panel response. LOAD selects the getindex request in loadData(int).
	 */
	final static int REF = 100;
	final static int REFshareGuanai = 101;
	private static final int LOAD = 1;
	private static final String ARG_TWEETLIST = "friendster";
	private PagerSlidingTabStrip2 tabs;
	private ViewPager viewpager;
	private MyPagerAdapter mAdapter;

	PullToRefreshListView mRefreshListView;
	ListView mListView;
	QuickAdapter<HashMap<String, Object>> listAdapter;
	/**
	 * Rows behind listAdapter. refData rebuilds this list, and the item click handler reads it by
	 * position.
	 */
	ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();

	private AppContext appcontext;
	private BroadcastReceiver myRecever;
	private Context mcontext = this;
	public Handler handler;

	private GuanaiAdapter care_Adapter;
	private JSONObject jsonObject;

	ImageView ivWeixin, ivWeiBo, ivQQ;

	private long refreshTime;
	/**
	 * page is read only as the last part of the cache key in loadData(int, Handler), so that key
	 * always ends in "_1" here.
	 */
	private int page = 1;
	private int pageSize = 0;
	private int pageCount = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private View viewShare = null;
	private View viewGuanai = null;
	private View viewRank = null;
	/**
	 * care_listDoc2 holds every care category merged together, and care_listDoc is the filtered
	 * subset shown by care_Adapter. The worker thread writes care_listDoc2 and the main thread
	 * reads it, so both sides lock on it.
	 */
	private List<Doc> care_listDoc = new ArrayList<Doc>();
	private List<Doc> care_listDoc2 = new ArrayList<Doc>();
	/**
	 * Compared with each Doc's "classnavicontent" value to choose which category care_listDoc
	 * shows.
	 */
	private String care_type[] = { "关爱文化-老人", "关爱文化-男人", "关爱文化-女人", "关爱文化-小孩" };

	/**
	 * Index into care_type, 0 to 3. Nothing in this class reassigns it, so the filter uses
	 * care_type[0].
	 */
	private int care_curtype = 0;

	private LinearLayout tab1, tab2, tab3;
	private LinearLayout care_tab1, care_tab2, care_tab3, care_tab4;

	private RadioButton radio_tab1, radio_tab2, radio_tab3;
	TextView xuexi_wenzhang, guanai_article_num, guanai_zhi, guanai_tian,
			day_zhi, guanai_name;

	private ListView task_listView;

	private TaskAdapter task_Adapter;
	private List<Doc> task_listDoc = new ArrayList<Doc>();
	private GridView lvApp2;
	private TextView tvGavalue, tvDengji, tvXuexineirong, tvLoading;
	private RelativeLayout rl_ga_laoren, rl_ga_kid, rl_ga_nan, rl_ga_nv;
	/**
	 * Last task id seen. It is set by a row click and also by every row bind in refData's convert,
	 * so it ends up holding the most recently bound row's id. gahandler claims this id.
	 */
	private String taskId;
	IWXAPI api;
	float mfDensity = 1.0f;
	/**
	 * Output file for a camera capture. It is kept across recreation so that onActivityResult
	 * request 1 can still read the path.
	 */
	private Uri photoUri;
	/**
	 * Read and written by loadData(int) on its worker thread to tell a first cached load apart
	 * from later loads.
	 */
	private boolean is_init = true;

	/**
	 * 收到消息后领取当前任务
	 */
	public static Handler gahandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// photoUri is restored before anything else, so that a camera result delivered to a
		// recreated activity still has its target path.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		app = (AppContext) getApplication();
		setContentView(R.layout.guanai);

		// This api instance is used by ivWeiBo to send the timeline share.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

		gahandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// what 3 claims the task whose id is in taskId, and lingquhandler receives the
				// outcome. The Result in msg.obj is not used here.
				case 3:
					System.out.println("1111");
					Result objo = (Result) msg.obj;
					Tasklingqu(lingquhandler, taskId);

				}
			}
		};
		// The order matters: initViews creates the list views and adapters, and initData then
		// creates handler, which onResume's loads post to.
		this.init();
		this.initViews();
		this.initData();
	}

	/**
	 * 领取任务的handler
	 */
	Handler lingquhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what 2 is the code Tasklingqu uses. The server message is toasted, and loadD then
			// reloads the list so the claimed task's status is redrawn.
			case 2:
				System.out.println("1111");
				Result objo = (Result) msg.obj;
				Util.showToastS(app, objo.getMessage());
				loadD();
			}
		};
	};

	/**
	 * The receiver listens for the MOMENT action, but its switch has no cases, so received
	 * broadcasts change nothing. onDestroy unregisters it.
	 */
	public void init() {
		this.appcontext = (AppContext) this.getApplicationContext();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		myRecever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getIntExtra("action", 0)) {
				}

			}
		};
		this.registerReceiver(myRecever, intentFilter);
	}

	/**
	 * 初始化分享view
	 */
	private void initViewShare() {
		// The share widgets are looked up only once the panel has been inflated, but the two loads
		// below start in either case.
		if (viewShare != null) {
			xuexi_wenzhang = (TextView) viewShare
					.findViewById(R.id.tvArticleCount);
			guanai_article_num = (TextView) viewShare
					.findViewById(R.id.tvGaTask);
			guanai_zhi = (TextView) viewShare.findViewById(R.id.tvGaValue);
			guanai_tian = (TextView) viewShare.findViewById(R.id.tvDays);
			day_zhi = (TextView) viewShare.findViewById(R.id.tvGaValue2);
			guanai_name = (TextView) viewShare.findViewById(R.id.tvName);
			ivWeixin = (ImageView) viewShare.findViewById(R.id.ivWeixin);
			// The first share icon calls ivWeiBo, which posts a webpage link to the WeChat
			// timeline.
			ivWeixin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ivWeiBo();
				}
			});
			ivWeiBo = (ImageView) viewShare.findViewById(R.id.ivWeibo);
			ivQQ = (ImageView) viewShare.findViewById(R.id.ivQQ);
			ivWeiBo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			ivQQ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ivQQ();
				}
			});
		}
		// refShareGuanai writes into the TextViews found above, so the share data load has to
		// start after they are looked up.
		loadShareGuanaiData();
		loadD();
	}

	/**
	 * 任务列表和分享数据返回的handler
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A response with "type" true fills the share panel. Otherwise the server "msg" is
			// toasted, or a generic error text if "msg" is missing. A null obj is ignored.
			case REFshareGuanai:
				JSONObject jsonObjectss = (JSONObject) msg.obj;
				if (jsonObjectss != null) {
					if (jsonObjectss.optBoolean("type", false)) {
						refShareGuanai(jsonObjectss);
					} else {
						Util.showToastS(app,
								jsonObjectss.optString("msg", "发生未知错误"));
					}
				}
				break;

			// Both refresh indicators are ended and the label is stamped for every REF message,
			// even one with a null obj. For example, initData's sendEmptyMessage(100) only stops
			// the spinners and updates the time.
			case REF:
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
						"MM-dd HH:mm");
				mRefreshListView.onPullDownRefreshComplete();
				mRefreshListView.onPullUpRefreshComplete();
				mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat
						.format(new Date()));
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject != null) {
					// optBoolean accepts a JSON true or the string "true". Any other value, or a
					// missing key, shows the error toast.
					if (jsonObject.optBoolean("type")) {
						refData(jsonObject.optJSONArray("dataArray"));
					} else {
						Util.showToastS(app,
								jsonObject.optString("msg", "发生未知错误"));
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 加载关爱圈首页数据，首次加载且已有缓存时保持初始化状态
	 */
	private void loadData(final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message is taken from handler's pool but sent through mHandler, which
				// becomes its target. For what == LOAD (1), mHandler's switch reaches the default
				// case.
				Message msg = handler.obtainMessage(what);
				HashMap<String, Object> params = new HashMap<String, Object>();
				switch (what) {
				case LOAD:
					params.put("action", "getindex");
					params.put("userid", appcontext.getLoginUid());
					break;
				default:
					break;
				}
				try {
					// The cache key is MD5Lower16 of url + "getindex" + uid. Both branches make
					// the same call; they differ only in is_init, which stays true while a first
					// load finds a cached file and turns false otherwise. After that the else
					// branch is always taken.
					if (what == LOAD) {
						String url = "http://service.example/action/json_201411/guanai_quanzi.jsp";
						String key = Util.MD5Lower16(url + "getindex"
								+ appcontext.getLoginUid());
						if (is_init && appcontext.isExistDatafile(key)) {
							msg.obj = appcontext.getJSONObject(key, url, params);
							is_init = true;
						} else {
							msg.obj = appcontext.getJSONObject(key, url, params);
							is_init = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when the request threw or what was not LOAD; in those
				// cases obj stays null.
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 微信分享
	 */
	private void ivWeiBo() {

		// The link carries the login uid as the userid query value. The thumbnail is the logo
		// drawable converted to bytes, and the scene sends the share to the timeline rather than
		// to a chat.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://service.example/html/share/guanai_moli.html?userid="
				+ app.getLoginUid();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "关爱 健康 服务";
		msg.description = "让关爱成为一种习惯";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo_top);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = Util.buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	/**
	 * QQ分享
	 */
	private void ivQQ() {
		// This runs on a worker thread. intent11, with only the explicit class set, is resolved to
		// check that the target package exists before the send intent is started.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.tencent.mobileqq",
						"com.tencent.mobileqq.activity.JumpActivity"));
				intent.setAction(Intent.ACTION_SEND);
				// 文件格式
				intent.setType("text/plain");
				intent.putExtra(
						Intent.EXTRA_TEXT,
						"让关爱成为一种习惯"
								+ "http://service.example/html/share/guanai_moli.html?userid="
								+ app.getLoginUid());

				Intent intent11 = new Intent();
				intent11.setClassName("com.tencent.mobileqq",
						"com.tencent.mobileqq.activity.JumpActivity");
				if (getPackageManager().resolveActivity(intent11, 0) != null) {
					startActivity(intent);
				} else {
					// The toast is posted through handler so that it is shown on the main thread
					// and not on this worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Util.showToastS(appcontext, "安装了QQ才能使用QQ分享哦");
						}
					});
				}
			}
		}).start();

	}

	/**
	 * 微信分享
	 */
	private void ivWenxin() {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);// 创建api
		// A share is attempted only when the app is installed and reports API support; otherwise a
		// toast is shown.
		if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {// 判断是否安装微信
			new Thread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.tencent.mm",
							"com.tencent.mm.ui.tools.ShareImgUI"));
					intent.setAction(Intent.ACTION_SEND);
					// 文件格式
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, "xxxxxxxxxxxxxxx");
					startActivity(intent);
				}
			}).start();
		} else {
			Util.showToastS(this, "未安装微信或者微信不可用");
		}
	}

	/**
	 * 初始化控件
	 */
	public void initViews() {

		// tab1 to tab3 are the three panels that setCurPoint shows and hides.
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		tab2 = (LinearLayout) findViewById(R.id.tab2);
		tab3 = (LinearLayout) findViewById(R.id.tab3);
		radio_tab1 = (RadioButton) findViewById(R.id.radio_tab1);
		radio_tab2 = (RadioButton) findViewById(R.id.radio_tab2);
		radio_tab3 = (RadioButton) findViewById(R.id.radio_tab3);

		LayoutInflater mInflater = LayoutInflater.from(this);

		// 初始化个爱listview
		this.mRefreshListView = (PullToRefreshListView) findViewById(R.id.guanaiListView);
		// Only pull-down refresh is enabled, and onPullUpToRefresh has no body.
		this.mRefreshListView.setPullLoadEnabled(false);
		this.mRefreshListView.setPullRefreshEnabled(true);
		this.mRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// loadD starts its own thread, and mHandler's REF case later ends this
						// refresh.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									loadD();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});
		this.mListView = this.mRefreshListView.getRefreshableView();
		this.mListView.setVerticalScrollBarEnabled(false);
		this.mListView.setDivider(getResources().getDrawable(R.color.black_f2));
		this.mListView.setSelector(android.R.color.transparent);
		this.mListView.setDividerHeight(Util.dip2px(this, 1));

		this.mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// This relies on position matching the index in arrayList.
						HashMap<String, Object> art = arrayList.get(position);
						System.out.println("任务详情1");
						// Kept in the field so that a later what 3 on gahandler claims this task.
						taskId = (String) art.get("taskId");
						System.out.println("taskId__+"
								+ (String) art.get("taskId"));
						Intent intent = new Intent(app, GuanaiTaskDetail.class);
						intent.putExtra("taskId", (String) art.get("taskId"));
						startActivity(intent);

					}
				});
		// 第一次加载是刷新
		mRefreshListView.doPullRefreshing(true, 15);

		// 初始化底部tab
		radio_tab1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurPoint(1);
			}
		});
		radio_tab2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 排行
				System.out.println("进入排行");
				setCurPoint(2);

			}
		});
		radio_tab3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 分享
				if (viewShare == null) {
					LayoutInflater mInflater = LayoutInflater.from(Guanai.this);
					viewShare = mInflater.inflate(R.layout.share, null);
					tab3.addView(viewShare);
					initViewShare();
				}
				setCurPoint(3);
			}
		});
		// Both adapters must exist before handler's first message, because it calls
		// notifyDataSetChanged on each of them.
		care_initListView();
		initAppListView2();

		this.initTabs();

	}

	/**
	 * 初始化listview
	 */
	private void care_initListView() {

		care_Adapter = new GuanaiAdapter(this, care_listDoc,
				R.layout.guanai_list_item);

	}

	private void task_initListView() {
		task_Adapter = new TaskAdapter(this, task_listDoc,
				R.layout.task_list_item);
		task_Adapter.setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(int pos, int mode) {
				Log.i("", "pos:" + pos + "  mode:" + mode);
			}
		});
		task_listView.setAdapter(task_Adapter);

		task_listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Doc item = (Doc) task_Adapter.getItem(position);

			}
		});

		task_listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}

		});

	}

	private void initAppListView2() {

		this.task_Adapter = new TaskAdapter(this, task_listDoc,
				R.layout.task_list_item);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The display density is stored in mfDensity.
		mfDensity = dm.density;

		int i = (int) (300 * mfDensity);

	}

	/**
	 * 初始化数据
	 */
	public void initData() {

		// loadData(int, Handler) always sends what 0, so the default branch of the arg1 switch
		// runs. It copies into care_listDoc only the first Doc whose classnavicontent matches
		// care_type[care_curtype], then breaks. With care_curtype 0, at most one Doc from the
		// first category is shown.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					switch (msg.arg1) {
					default: {
						Doc fav;

						care_listDoc.clear();
						// The lock is needed because loadData's worker thread clears and refills
						// care_listDoc2 under the same lock.
						synchronized (care_listDoc2) {
						for (int i = 0; i < care_listDoc2.size(); i++) {
							fav = care_listDoc2.get(i);
							if (fav.get("classnavicontent")
									.equals(care_type[care_curtype])) {
								care_listDoc.add(fav);
								break;
							}
						}
						}

						UpViews();
						care_Adapter.notifyDataSetChanged();
						task_Adapter.notifyDataSetChanged();
					}
						break;
					}
				} else {
					if (msg.what == -1) {

					}
				}
			}
		};

		// 100 is REF. With a null obj the REF case only completes the refresh indicators and
		// stamps the label; no list data changes.
		mHandler.sendEmptyMessage(100);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume reloads the task list, sends the getindex request to mHandler, and requests
		// the care index with action 2.
		loadD();
		loadData(1);
		loadData(2, handler);
	}

	public Mycare mycare = new Mycare();

	/**
	 * Holder for the care index summary fields. loadData(int, Handler) fills it on its worker
	 * thread.
	 */
	public class Mycare {
		public String mem_dengji;
		public int guanaizhi;
		public String xuexineirong;
		public String refresh_time;
		public String msg;

	}

	public void loadData(final int action, final Handler handler) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isRefresh = false;
				// what is overwritten with 0 and the action is moved into arg1 before sending. For
				// action 2, handler receives what 0 and arg1 2 and runs its default branch.
				Message msg = handler.obtainMessage(action);
				msg.what = 0;
				// Only action 2 passes isRefresh true to getJSONArray.
				if (action == 2) {
					isRefresh = true;
				}

				// Cache key per user and page; uid 42 with page 1 gives "getcareindex42_1".
				String key = "getcareindex" + app.getLoginUid() + "_" + page;

				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getcareindex");
						put("userid", app.getLoginUid());
						put("classename", "careoldman");
					}
				};

				try {
					JSONString favoriteList = app.getJSONArray(0, key,
							"http://service.example/action/json_201411/care.jsp", isRefresh,
							params);
					JSONObject jo = favoriteList.getObject();
					if (jo.getString("type").equals("true")) {
						mycare.msg = jo.getString("msg");
						mycare.refresh_time = jo.getString("refresh_time");
						if (jo.has("artArr")) {
							// artArr holds a JSON array encoded as a string. It is parsed again,
							// and only its first element is read.
							JSONArray ja = new JSONArray(jo.getString("artArr"));
							JSONObject item = ja.optJSONObject(0);
							mycare.mem_dengji = item.getString("mem_dengji");
							mycare.guanaizhi = item.getInt("guanaizhi");
							mycare.xuexineirong = item.getString("xuexineirong");

							// Categories are appended in this order: old man, woman, man, child. A
							// category whose list is null is skipped. Because the filter takes the
							// first match per type, this order decides nothing across types.
							synchronized (care_listDoc2) {
							care_listDoc2.clear();
							List<Doc> list;
							// 老人
							list = JSONString.getlist(item
									.getString("careoldman"));
							if (list != null) {
								care_listDoc2.addAll(list);
							}
							// 妇女
							list = JSONString.getlist(item
									.getString("carewoman"));
							if (list != null) {
								care_listDoc2.addAll(list);
							}
							// 男人
							list = JSONString.getlist(item
									.getString("careman"));
							if (list != null) {
								care_listDoc2.addAll(list);
							}
							// 孩子
							list = JSONString.getlist(item
									.getString("carechild"));
							if (list != null) {
								care_listDoc2.addAll(list);
							}
							// 任务
							list = JSONString.getlist(item.getString("renwu"));
							// The task list is replaced only when "renwu" parses to a list;
							// otherwise the previous tasks stay.
							if (list != null) {
								task_listDoc.clear();
								task_listDoc.addAll(list);
							}
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The message is sent even after an exception, so handler refilters with whatever
				// care_listDoc2 then holds.
				msg.arg1 = action;
				handler.sendMessage(msg);

			}
		}).start();
	}

	private void UpViews() {
	}

	/**
	 * 切换tab
	 * 
	 * @param index
	 */
	private void setCurPoint(int index) {
		// All three panels are hidden first and then the one that matches index is shown. Any
		// index other than 1, 2 or 3, for example 4, leaves all of them hidden.
		Log.i("index", "setCurPoint" + index);
		tab1.setVisibility(View.GONE);
		tab2.setVisibility(View.GONE);
		tab3.setVisibility(View.GONE);
		if (index == 1)
			tab1.setVisibility(View.VISIBLE);
		if (index == 2)
			tab2.setVisibility(View.VISIBLE);
		if (index == 3)
			tab3.setVisibility(View.VISIBLE);

	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empty_ll_refresh:
			Util.toastS(this, "empty_ll_refresh");
			break;
		// A dialog lets the user pick the camera (which 0, request 1) or the gallery (which 1,
		// request 0). onActivityResult turns either result into a path for Talk.
		case R.id.talk_ib_camera:
			String[] items = new String[] {
					getString(R.string.camera),
					getString(R.string.media_library) };
			new AlertDialog.Builder(this).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							switch (which) {
							case 0:
								Intent cameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								if (Util.hasSdcard()) {
									// The file name is the current time plus ".jpg", for example
									// 20240101120000.jpg, placed in the external storage root.
									// Without an SD card a toast is shown and nothing starts.
									SimpleDateFormat timeStampFormat = new SimpleDateFormat(
											"yyyyMMddHHmmss");
									String filename = timeStampFormat
											.format(new Date());
									filename = filename + ".jpg";
									photoUri = Uri.fromFile(new File(
											Environment
													.getExternalStorageDirectory(),
											filename));
									cameraIntent.putExtra(
											MediaStore.EXTRA_OUTPUT, photoUri);
									startActivityForResult(cameraIntent, 1);
								} else {
									Util.toastS(Guanai.this, R.string.no_storage);
								}
								break;
							case 1:
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("image/*");
								startActivityForResult(
										Intent.createChooser(intent, "选择图片"), 0);
								break;
							default:
								break;
							}
						}
					}).show();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in init.
		this.unregisterReceiver(myRecever);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore it when the activity is recreated while the camera is
		// open.
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. A failed path lookup returns early and skips
		// super.onActivityResult.
		if (resultCode == RESULT_OK) {
			String theLarge = null;
			switch (requestCode) {
			case 0:
				if (data != null) {
					Uri thisUri = data.getData();
					// Three lookups are tried in order, each only if the previous one gave an
					// empty path. If all three fail, the error toast is shown.
					theLarge = ImageUtils
							.getAbsolutePathFromNoStandardUri(thisUri);
					if (StringUtils.isEmpty(theLarge))
						theLarge = ImageUtils.getAbsoluteImagePath(this,
								thisUri);
					if (StringUtils.isEmpty(theLarge))
						theLarge = ImageUtils.getPath(this, thisUri);
					if (StringUtils.isEmpty(theLarge)) {
						Util.toastS(this, "获取数据失败!");
						return;
					}
					Intent intent = new Intent(this, Talk.class);
					intent.putExtra("path", theLarge);
					startActivity(intent);
				}
				break;
			case 1:
				// This reads the capture target set before startActivityForResult, or the one
				// restored in onCreate.
				theLarge = photoUri.getPath();
				if (StringUtils.isEmpty(theLarge)) {
					Util.toastS(this, "获取数据失败!");
					return;
				}
				Intent intent = new Intent(this, Talk.class);
				intent.putExtra("path", theLarge);
				startActivity(intent);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 刷新广爱的内容
	 * 
	 * @param dataArray
	 *            任务数据
	 */
	private void refData(JSONArray dataArray) {
		// A null array is ignored. An empty array shows a toast but still clears the rows, so the
		// list becomes empty.
		if (dataArray != null) {
			if (dataArray.length() == 0) {
				Util.showToastS(app, "数据为空!");
			}
			this.arrayList.clear();
			// 开始解析数据
			JSONObject jsonObject;
			for (int i = 0; i < dataArray.length(); i++) {
				jsonObject = dataArray.optJSONObject(i);
				// An entry that is not an object becomes an empty JSONObject, giving a row of
				// empty strings and report_type 0.
				if (jsonObject == null) {
					jsonObject = new JSONObject();
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", jsonObject.optString("title", ""));
				map.put("http", jsonObject.optString("report_url", ""));
				map.put("report_type", jsonObject.optInt("report_type", 0));
				map.put("taskId", jsonObject.optString("taskId", ""));
				map.put("taskPic", jsonObject.optString("taskPic", ""));
				map.put("taskTitle", jsonObject.optString("taskTitle", ""));
				map.put("taskSummary", jsonObject.optString("taskSummary", ""));
				map.put("taskPercent", jsonObject.optString("taskPercent", ""));
				map.put("taskStatus", jsonObject.optString("taskStatus", ""));
				map.put("jsono", jsonObject.toString());
				this.arrayList.add(map);
			}
			// A new adapter is built over arrayList on every refresh instead of notifying the old
			// one.
			listAdapter = new QuickAdapter<HashMap<String, Object>>(
					getApplicationContext(), R.layout.guanai_list_cell,
					arrayList) {

				@Override
				protected void convert(BaseAdapterHelper helper,
						final HashMap<String, Object> item) {
					helper.setImageUrl(R.id.iv_guanai_head, item.get("taskPic")
							+ "");
					helper.setText(R.id.taskTitle,
							(String) (item.get("taskTitle")));
					helper.setText(R.id.taskSummary,
							(String) (item.get("taskSummary")));
					// This runs for every row as it is bound, so taskId keeps changing while the
					// list scrolls.
					taskId = (String) item.get("taskId");
					System.out.println(item.get("taskStatus") + "==="
							+ item.get("taskId"));

					((TextView) helper.getView(R.id.tv_guanai_lingqu))
							.setEnabled(true);
					helper.getView(R.id.tv_guanai_lingqu).setOnClickListener(null);
					helper.getView(R.id.tv_guanai_lingqu).setClickable(false);
					// Status "0" shows a claim button that calls Tasklingqu. "1" shows taskPercent
					// as plain right-aligned text. "2" shows a disabled done label. Any other
					// status keeps the reset state.
					if (item.get("taskStatus").equals("0")) {
						helper.setText(R.id.tv_guanai_lingqu, "领取");
						((TextView) helper.getView(R.id.tv_guanai_lingqu))
								.setSelected(true);
						helper.setBackgroundRes(R.id.tv_guanai_lingqu,
								R.drawable.pencil_corners_4radius);
						helper.setOnClickListener(R.id.tv_guanai_lingqu,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										System.out.println("领取任务");
										Tasklingqu(lingquhandler,
												(String) item.get("taskId"));
									}
								});
					} else if (item.get("taskStatus").equals("1")) {
						helper.setText(R.id.tv_guanai_lingqu,
								item.get("taskPercent") + "");
						helper.setBackgroundRes(R.id.tv_guanai_lingqu,
								android.R.color.transparent);
						TextView textView = (TextView) helper
								.getView(R.id.tv_guanai_lingqu);
						textView.setGravity(Gravity.RIGHT | Gravity.CENTER);
						textView.setTextSize(16);
						textView.setTextColor(getResources().getColor(
								R.color.main));

					} else if (item.get("taskStatus").equals("2")) {
						helper.setText(R.id.tv_guanai_lingqu, "已完成");
						((TextView) helper.getView(R.id.tv_guanai_lingqu))
								.setEnabled(false);
					}

				}
			};
			mListView.setAdapter(listAdapter);
		}

	}

	/**
	 * 分享个爱的内容
	 * 
	 * @param jsonObjectss
	 *            数据和标志
	 */
	private void refShareGuanai(JSONObject jsonObjectss) {
		// Any key missing from the response is shown as "--".
		guanai_name.setText(appcontext.getLoginInfo().getName());
		xuexi_wenzhang.setText(jsonObjectss.optString("xuexi_wenzhang", "--"));
		guanai_article_num.setText(jsonObjectss.optString("guanai_article_num",
				"--"));
		guanai_zhi.setText(jsonObjectss.optString("guanai_zhi", "--"));
		guanai_tian.setText(jsonObjectss.optString("guanai_tian", "--"));
		day_zhi.setText(jsonObjectss.optString("day_zhi", "--"));

	}

	/**
	 * 初始化广爱信息
	 */
	private void loadD() {
		// This runs on a worker thread, and mHandler's REF case receives the result on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = REF;
				try {
					message.obj = getData(true);
					// If getData throws, the REF message is still posted with a null obj so the
					// pull-refresh state ends, and an error toast is shown.
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Util.showToastS(app, "发生未知错误");
						}
					});
				}
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 加载分享个爱的信息
	 */
	private void loadShareGuanaiData() {
		// Unlike loadD, this sends nothing when the request throws, so the share panel keeps its
		// previous text.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = REFshareGuanai;
				try {
					message.obj = getShareGuanaiData(true);
					mHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 获取个爱任务
	 * 
	 * @param isRef
	 *            设为true
	 * @return 返回json数据和type类型
	 * @throws Exception
	 */
	JSONObject getData(boolean isRef) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		String url =  "http://service.example/action/json/task.jsp";
		params.put("action", "getTaskList");
		// The uid is turned into a string by appending "", and the request passes null as the
		// cache key.
		params.put("userid", app.getLoginUid() + "");
		String key = Util.MD5Lower16(url + params.get("action")
				+ params.get("userid"));
		JSONObject jsonObject = app.getJSONObject(null, url, isRef, params);
		return jsonObject;

	}

	/**
	 * 获取个爱
	 * 
	 * @param isRef
	 *            设为true
	 * @return 返回json数据和type类型
	 * @throws Exception
	 */
	JSONObject getShareGuanaiData(boolean isRef) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		String url = "http://service.example/action/json_201411/"+ ("share.jsp");
		params.put("action", "shareGuanai");
		// Same request shape as getData, with action shareGuanai sent to the share endpoint.
		params.put("userid", app.getLoginUid() + "");
		String key = Util.MD5Lower16(url + params.get("action")
				+ params.get("userid"));
		JSONObject jsonObject = app.getJSONObject(null, url, isRef, params);
		return jsonObject;
	}

	private void initTabs() {
		tabs = (PagerSlidingTabStrip2) findViewById(R.id.private_tabs);
		viewpager = (ViewPager) findViewById(R.id.private_pager);
		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		// The pager gets its adapter before the tab strip is bound to it.
		viewpager.setAdapter(mAdapter);
		tabs.setViewPager(viewpager);
		tabs.setIndicatorColorResource(R.color.record_tab_indicator_color);
		tabs.setTextColor(Color.WHITE);
		tabs.setIndicatorHeight(Util.dip2px(this, 3));
		tabs.setDividerColorResource(android.R.color.transparent);
		tabs.setUnderlineHeight(Util.dip2px(this, 1));
		tabs.setUnderlineColorResource(R.color.record_tab_indicator_color);
		tabs.setTextSize(Util.dip2px(this, 14));
		// The listener only records the selected flag and the scroll position; neither field is
		// read anywhere.
		tabs.setOnPageChangeListener(new OnPageChangeListener() {
			boolean pageSelected = false;

			@Override
			public void onPageSelected(int index) {
				pageSelected = true;

			}

			int currentPage;

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				currentPage = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				default:
					break;
				}
			}
		});

	}

	/**
	 * Both fragments are created once in the constructor, and getItem returns those same
	 * instances. The titles array fixes the page count at 2.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {

		private String[] titles = new String[] { "好友排行", "附近排行" };
		Fragment framgentList[] = new Fragment[titles.length];

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			// 好友
			framgentList[0] = new Rank_Fragment(1);
			// 附近
			framgentList[1] = new Rank_Fragment(2);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return titles[position];
		}

		@Override
		public Fragment getItem(int position) {
			return framgentList[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

	}

	/**
	 * 领取任务
	 * 
	 * @param handler
	 *            接收领取结果
	 * @param taskId
	 *            任务id
	 */
	private void Tasklingqu(final Handler handler, final String taskId) {
		new Thread() {
			public void run() {
				try {
					Result res = new Result();
					// Without a network connection nothing is sent, so the handler gets no reply.
					// An AppException posts an error toast and a list reload onto the handler's
					// thread. A successful call sends what 2 with the Result.
					if (app.isNetworkConnected()) {
						res = ApiClient.tasklingqu(app, app.getLoginUid(),
								taskId);
						Message msg = new Message();
						msg.what = 2;
						msg.obj = res;
						handler.sendMessage(msg);
					}
				} catch (AppException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Util.showToastS(app, "发生未知错误");
							loadD();
						}
					});
				}
			}
		}.start();

	}
}
