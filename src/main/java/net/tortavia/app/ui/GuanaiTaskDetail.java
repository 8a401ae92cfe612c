/*
 * Shows one task's details for the logged-in user. The task id comes from the launching intent, a
 * background thread fetches the task, and ccHandler on the main thread parses the first entry of
 * dataArray into string fields that upview writes to the screen. Child tasks, when present, fill a
 * ListView through TaskItemAdapter, which reads the shared taskArray. Tapping the claim label runs
 * Tasklingqu on a worker thread; its Result reaches lingquhandler, which shows the message and
 * reloads the details. onCreate must call init before initdata, because loadData posts to
 * ccHandler, which init creates.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuanaiTaskDetail extends BaseActivity implements OnClickListener {
	private TextView taskTitle;//标题
	private TextView tvTaskTips;// 标题下备注
	private TextView taskjieshao;
	private TextView taskdetailNum;
	private TextView tv_guanai_lingqu;
	private ImageView iv_guanaidetail_head;
	private ListView lv_guanai_task;
	private AppContext app;
	private ImageButton bt_taskdetail_fanhui;
	private BitmapManager bmpManager;
	JSONObject jotask;
	private Context context;
	/**
	 * Created in init; it parses only replies whose what is 0, on the main thread.
	 */
	public Handler ccHandler = null;
	public Handler mmhandler = null;
	private String mStrTasktitle = "";
	private String mstrTaskTips = "";
	private String taskdetailhead = "";
	private String taskdetailNumstr;
	/**
	 * Task status from the server; upview compares it with "0", "1" and "2" and leaves the label
	 * unchanged for any other value, including the initial empty string.
	 */
	private String lingqustr = "";
	private String taskdetailSummarystr;
	private String taskPercentstr;
	private String taskId;
	/**
	 * Child tasks of the current detail, replaced on each parse that has childTask; every
	 * TaskItemAdapter method reads it, so it must be set before an adapter is attached.
	 */
	JSONArray taskArray;

	/**
	 * Bound to the main thread because it is created there; what 2 carries the claim Result, and
	 * the reload uses action 2, so loadData passes isRefresh as true.
	 */
	Handler lingquhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				System.out.println("1111");
				Result result = (Result) msg.obj;
				Util.showToastS(app, result.getMessage());
				loadData("getTaskDetails", 0, ccHandler, 2, 0);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guanaitaskdetail);
		// init has to run first: it reads taskId and creates ccHandler and bmpManager, which
		// initdata and upview use.
		init();
		initview();
		initdata();

	}

	/**
	 * Status "0" turns the label into a claim button. "1" shows taskPercent as plain text with no
	 * listener. "2" shows the done text and disables the child list.
	 */
	private void upview() {
		taskTitle.setText(mStrTasktitle + "");
		tvTaskTips.setText(mstrTaskTips);
		taskjieshao.setText(taskdetailSummarystr + "");
		taskdetailNum.setText(taskdetailNumstr + "");
		if (lingqustr.equals("0")) {
			tv_guanai_lingqu.setText("领取");
			tv_guanai_lingqu.setSelected(true);
			tv_guanai_lingqu.setBackgroundResource(R.drawable.pencil_corners_4radius);
			tv_guanai_lingqu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends message 3 to the Guanai handler when it exists, before the claim
					// request starts.
					if (Guanai.gahandler != null) {
						Guanai.gahandler.sendEmptyMessage(3);
					}
					Tasklingqu(lingquhandler, taskId);
				}
			});
		} else if (lingqustr.equals("1")) {
			tv_guanai_lingqu.setOnClickListener(null);
			tv_guanai_lingqu.setText(taskPercentstr + "");
			tv_guanai_lingqu.setBackgroundResource(android.R.color.transparent);
			tv_guanai_lingqu.setTextColor(getResources().getColor(R.color.main));
		} else if (lingqustr.equals("2")) {
			tv_guanai_lingqu.setOnClickListener(null);
			tv_guanai_lingqu.setText("已完成");
			tv_guanai_lingqu.setSelected(false);
			lv_guanai_task.setEnabled(false);
		}
		bmpManager.loadBitmap(taskdetailhead + "", iv_guanaidetail_head);
	}

	/**
	 * Action 1 leaves isRefresh false for this first load; onResume, which runs right after
	 * onCreate, then starts a second load with action 2.
	 */
	private void initdata() {
		loadData("getTaskDetails", 0, ccHandler, 1, 0);
	}

	private void initview() {
		taskTitle = (TextView) findViewById(R.id.taskTitle);
		tvTaskTips = (TextView) findViewById(R.id.tvTaskTips);
		taskjieshao = (TextView) findViewById(R.id.taskjieshao);
		taskdetailNum = (TextView) findViewById(R.id.taskdetailNum);
		tv_guanai_lingqu = (TextView) findViewById(R.id.tv_guanai_lingqu);
		iv_guanaidetail_head = (ImageView) findViewById(R.id.iv_guanaidetail_head);
		bt_taskdetail_fanhui = (ImageButton) findViewById(R.id.bt_taskdetail_fanhui);
		lv_guanai_task = (ListView) findViewById(R.id.lv_guanai_task);
		bt_taskdetail_fanhui.setOnClickListener(this);
	}

	private void init() {
		context = getApplication();
		app = (AppContext) context.getApplicationContext();
		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		ccHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (msg.obj != null) {
						jotask = (JSONObject) msg.obj;
						// Only a reply whose type is true is parsed; otherwise nothing on screen
						// changes.
						if (jotask.optBoolean("type", false)) {
							try {
								JSONArray resultArray = new JSONArray(jotask.getString("dataArray"));
								System.out.println("resultArray+++" + resultArray);
								// Only the first element of dataArray is used. An empty array
								// throws JSONException, which skips to upview with the previous
								// field values.
								JSONObject jo2 = resultArray.getJSONObject(0);
								System.out.println(jo2.has("childTask") + "{{childTask");
								mStrTasktitle = jo2.optString("taskTitle");
								mstrTaskTips = jo2.optString("taskTips");
								taskdetailhead = jo2.optString("taskPic");
								taskdetailNumstr = jo2.optString("taskNum");
								lingqustr = jo2.optString("taskStatus");
								taskPercentstr = jo2.optString("taskPercent");
								taskdetailSummarystr = jo2.optString("taskSummary");
								// When childTask is absent, the list keeps whatever adapter and
								// visibility it already had.
								if(jo2.has("childTask")){
									taskArray = jo2.optJSONArray("childTask");
									System.out.println(taskArray.length()+">>>>taskArray.length()");
									if(taskArray.length()>0){
										lv_guanai_task.setVisibility(View.VISIBLE);
										lv_guanai_task.setAdapter(new TaskItemAdapter());
										// 按子项实际高度计算列表总高度
										int totalHeight = 0;
										TaskItemAdapter xueyaitemadapter = new TaskItemAdapter();
										for (int i = 0; i < xueyaitemadapter.getCount(); i++) {
											View listItem = xueyaitemadapter
													.getView(i, null, lv_guanai_task);
											// measure(0, 0) passes UNSPECIFIED specs, so each row
											// reports its natural height.
											listItem.measure(0, 0);
											totalHeight += listItem.getMeasuredHeight();
										}

										ViewGroup.LayoutParams params = lv_guanai_task.getLayoutParams();
										// Example: three rows of 80 px and a 2 px divider give 240
										// + 2 * 2 = 244.
										params.height = totalHeight
												+ (lv_guanai_task.getDividerHeight() * (xueyaitemadapter
														.getCount() - 1));
										lv_guanai_task.getLayoutParams();
									}else{
										// upview also runs after the try block, so in this branch
										// it runs twice.
										upview();
										lv_guanai_task.setVisibility(View.GONE);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							upview();
						}
					}
				}
			}
		};
	}

	/**
	 * Runs the request on a new thread and posts exactly one message to handler: what 0 with the
	 * reply as obj, or -1 if the call throws. action and falg return in arg1 and arg2, and actions
	 * 2 and 3 set isRefresh.
	 */
	private void loadData(final String tag, final int pageIndex,
			final Handler handler, final int action, int falg) {

		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2
						|| action == 3) {
					isRefresh = true;
				}
				try {
					// The double-brace initializer creates an anonymous HashMap subclass holding
					// the request parameters.
					HashMap<String, Object> cansu = new HashMap<String, Object>() {
						{
							put("action", tag);
							put("userid", app.getLoginUid());
							put("taskId",taskId);
						}
					};
					// For uid 42 and taskId 7 this gives "JSON_getTaskDetails_42_7".
					String key = "JSON_" + tag + "_" + app.getLoginUid()+"_"+taskId;
					msg.obj = app.getJSONObject(pageIndex, key,
							"http://api.health.example/action/json/task.jsp", isRefresh, cansu);
					msg.what = 0;

				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.arg1 = action;
				msg.arg2 = falg;
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_taskdetail_fanhui:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {// 回到页面时刷新数据
		loadData("getTaskDetails", 0, ccHandler, 2, 0);
		super.onResume();
	}

	/**
	 * Without a network nothing is sent, so lingquhandler never fires and the screen is not
	 * reloaded. Only AppException is caught; it shows an error toast and reloads the details.
	 */
	private void Tasklingqu(final Handler handler,final String taskId) {
		new Thread() {
			public void run() {
				try {
					Result result = new Result();
					if (app.isNetworkConnected()) {

						result = ApiClient
								.tasklingqu(app, app.getLoginUid(),taskId);
						Message msg = new Message();
						msg.what = 2;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				} catch (AppException e) {
					e.printStackTrace();
					// post runs the toast and the reload on the handler's thread, the main thread
					// for lingquhandler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Util.showToastS(app, "发生未知错误");
							loadData("getTaskDetails", 0, ccHandler, 2, 0);
						}
					});
				}
			}
		}.start();
	}

		/**
		 * Reads taskArray on every call, so the row count and items follow whatever array that
		 * field holds at the time.
		 */
		private class TaskItemAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return taskArray.length();
			}

			@Override
			public JSONObject getItem(int position) {
				return taskArray.optJSONObject(position);
			}

			@Override
			public long getItemId(int position) {
				// Uses the item's bp_id, or 0 when the field is missing.
				return getItem(position).optInt("bp_id");
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Inflates a fresh row on every call and ignores convertView, which is also why
				// the height loop can pass null.
				View view = LayoutInflater.from(GuanaiTaskDetail.this).inflate(
						R.layout.guanaitask_list_item, null);
				JSONObject jsonObject = getItem(position);
				TextView childTaskTitle = (TextView) view.findViewById(R.id.tv_childTaskTitle);//标题
				TextView childTaskStatus = (TextView) view.findViewById(R.id.tv_childTaskStatus);//状态
				ImageView childTaskPic = (ImageView) view.findViewById(R.id.iv_childTaskPic);//图片
				LinearLayout childTaskContentUrl = (LinearLayout) view.findViewById(R.id.ll_childTaskContentUrl);
				childTaskTitle
						.setText(jsonObject.optString("childTaskTitle") + "");//标题
				// Status "0" shows the view text in the main colour, "1" shows the status value
				// itself, and any other value counts as done.
				if(jsonObject.optString("childTaskStatus").equals("0")){//状态
					childTaskStatus.setText("查看");
					childTaskStatus.setTextColor(getResources().getColor(R.color.main));
				}else if(jsonObject.optString("childTaskStatus").equals("1")){
					childTaskStatus.setText(jsonObject.optString("childTaskStatus") + "");//状态
				}
				else{
					childTaskStatus.setText("已完成");
				}
				bmpManager.loadBitmap(jsonObject.optString("childTaskPic") + "",
						childTaskPic);//图片
				// Copied into finals so each row's click listener keeps that row's own values.
				final int childTaskType = jsonObject.optInt("childTaskType");
				final String content_url = jsonObject.optString("childTaskContentUrl");
				final String content_title = jsonObject.optString("childTaskTitle");
				childTaskContentUrl.setOnClickListener(new OnClickListener() {//点击模板跳转新页面
					@Override
					public void onClick(View v) {
						// Type 4 opens AddTopicActivity with request code 100; every other type
						// opens PhoneCareService with the row's URL and title.
						if(childTaskType!=4){
							Intent intent = new Intent(GuanaiTaskDetail.this,
									PhoneCareService.class);
							intent.putExtra("http", content_url);//新页面的链接
							intent.putExtra("title", content_title);//新页面的标题
							startActivity(intent);
						}else{
							Intent intent = new Intent(GuanaiTaskDetail.this,
									AddTopicActivity.class);
							startActivityForResult(intent, 100);
						}
						}
				});
				view.setTag(jsonObject);
				return view;
			}

		}

}
