/*
 * Shows a doctor's profile, taken from the launching intent's extras, above a paged
 * pull-to-refresh list of that doctor's answered questions. initData creates a Handler and starts
 * the first load. loadData then fetches one page on a background thread through
 * AppContext.getJSONArray and posts a Message: what holds the page count or a negative error code,
 * obj holds the parsed rows or the exception, and arg1 holds the action (1 initial, 2 pull-down, 3
 * pull-up). The handler merges the rows into tixinglistData, which DoctorIntroAdapter renders, and
 * updates paging and spinners. Tapping a row resolves its counters through SharedPreferences and
 * opens DoctorChatContent.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.Doc;
import net.velsaro.app.api.StringUtil;
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorIntro extends BaseActivity  implements View.OnClickListener{

	private AppContext app;

	private User user;
	private Context context = this;
	private LoadingDialog loading;
	private PullToRefreshListView tixinglist; // 提醒list
	private DoctorIntroAdapter tixinglistAdapter; // 提醒listadapter
	/**
	 * The same list object is handed to DoctorIntroAdapter, so the handler changes it in place and
	 * then calls notifyDataSetChanged instead of swapping lists.
	 */
	private List<Doc> tixinglistData = new ArrayList<Doc>(); // 提醒list数据
	private int tixinglistSumData; // 提醒的数据总数
	private Handler txHandler;
	private LinearLayout ll_doctor_list;
	Intent intent;
	private ImageView[] imageviews;
	private TextView tv_title;
	private ImageButton img_history;

	private TextView tv_name;
	private TextView tv_title_clinic;
	private TextView tv_hospital;
	private TextView tv_answer_num;
	private ImageView iv_image;

	/**
	 * mnCurpage is the last page requested and mnPageCount is the page count reported as pagesize;
	 * a pull-up loads more only while mnCurpage < mnPageCount.
	 */
	int mnCurpage = 1;
	int mnPageCount = 0;
	/**
	 * Seconds value written by the loader thread; it is multiplied by 1000 before being shown as
	 * the last-updated label.
	 */
	long refresh_time = 0;
	String doctor_id = "";
	private ListView lvMsg;// 提醒

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_intro);
		// init must run first, because initview reads the intent it stores and initData's request
		// uses doctor_id and user.
		init();
		initview();
		initData();
	}

	public void initview() {
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setOnClickListener(UIHelper.finish(this));

		tv_name = (TextView) this.findViewById(R.id.tv_name);
		tv_title_clinic = (TextView) this.findViewById(R.id.tv_title_clinic);
		tv_hospital = (TextView) this.findViewById(R.id.tv_hospital);
		tv_answer_num = (TextView) this.findViewById(R.id.tv_answer_num);
		iv_image = (ImageView) this.findViewById(R.id.iv_image);

		String title = intent.getStringExtra("title");
		String clinic = intent.getStringExtra("clinic");
		// A slash is added only when both parts are non-empty, e.g. "Chief" and "Cardiology" give
		// "Chief/Cardiology", while an empty clinic leaves just "Chief".
		if (!title.equals("") && !clinic.equals(""))
			title += "/";
		tv_title_clinic.setText(title + clinic);
		tv_name.setText(intent.getStringExtra("name"));
		tv_hospital.setText("来自" + intent.getStringExtra("hospital"));
		tv_answer_num.setText(intent.getStringExtra("answer_num"));
		String imageUrl = intent.getStringExtra("image");
		// An empty URL shows the bundled default portrait; otherwise BitmapManager loads the URL
		// into the view, built with the decoded pic1 drawable.
		if(imageUrl.equals("")){
			iv_image.setImageResource(R.drawable.doctor_def);
		}else{
			BitmapManager bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.pic1));
			bmpManager.loadBitmap(imageUrl, iv_image);
		}

		tixinglistAdapter = new DoctorIntroAdapter(this,
				tixinglistData, R.layout.doctor_intro_item);
		tixinglist = (PullToRefreshListView) this.findViewById(R.id.listview);
		// Pull-up loading is on and scroll-triggered loading is off, so the next page is requested
		// only by an explicit pull-up.
		tixinglist.setPullLoadEnabled(true);
		tixinglist.setScrollLoadEnabled(false);
		lvMsg = tixinglist.getRefreshableView();
		lvMsg.setDividerHeight(1);
		lvMsg.setAdapter(tixinglistAdapter);

		tixinglist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) { 
						System.out.println("onPullDownToRefresh>>>>"); 
						// Pull-down resets paging and requests page index 0 as action 2, which
						// loadData sends with the refresh flag set.
						mnCurpage=1;
						mnPageCount = 0;
						loadData(0, txHandler, 2);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page number is incremented before the request; if that load fails
						// the handler decrements it again, so the next pull-up retries the same
						// page.
						if (mnCurpage < mnPageCount) {
							mnCurpage++;
							loadData(mnCurpage, txHandler, 3);
						}
					}
				});
	}
 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_doctor_list:
			Intent intent = new Intent(context, DoctorIntro.class);
			startActivity(intent);
			break;
		case R.id.img_history:
			Intent intent4 = new Intent(context, DoctorIntro.class);
			startActivity(intent4);
			break;
		}
	}

	/**
	 * Stores the application, logged-in user, intent and doctor id; loadData uses the doctor id
	 * and user id in both the request and the cache key.
	 */
	public void init() {
		app = (AppContext) getApplication();
		user = app.getLoginInfo();
		intent = getIntent();
		doctor_id = intent.getStringExtra("id");
	}

	private void initData() {
		// Created during onCreate on the main thread, so handleMessage runs there and is the only
		// place tixinglistData is changed.
		txHandler = new Handler() {
			public void handleMessage(Message msg) { 
				if (loading != null) {
					loading.dismiss();
				}
				if (msg.what >= 0) {
					mnPageCount = msg.what;
					List<Doc> list = (List<Doc>) msg.obj;
					// Actions 1 and 2 replace the rows. Action 3 appends only rows whose
					// problem_id is not already listed, e.g. existing ids 5,6 plus incoming 6,7
					// adds only 7.
					switch (msg.arg1) {
					case 1:
					case 2:
						tixinglistData.clear();
						tixinglistData.addAll(list);
						break;
					case 3:
						if (tixinglistData.size() > 0) {
							for (Doc fav1 : list) {
								boolean b = false;
								for (Doc fav2 : tixinglistData) {
									if (fav1.get("problem_id").equals(
											fav2.get("problem_id"))) {
										b = true;
										break;
									}
								}
								if (b == false) {
									tixinglistData.add(fav1);
								}
							}
						} else {
							tixinglistData.addAll(list);
						}
						break;
					}
					tixinglistAdapter.notifyDataSetChanged();
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
					// For example, after loading page 2 of 3 more data is still reported; at page
					// 3 of 3 it is not.
					tixinglist.setHasMoreData(mnCurpage < mnPageCount);
					if (msg.arg1 == 1)
						tixinglist.setLastUpdatedLabel(refresh_time * 1000);

				} else if (msg.what == -1 && msg.obj instanceof AppException) {
					((AppException) msg.obj).makeToast(context);
				}
				// Undoes the increment made in onPullUpToRefresh, so a failed page is not skipped.
				if (msg.what < 0 && msg.arg1 == 3) {
					mnCurpage--;
				}
				// A failed pull-down or pull-up still has to end its spinner, because the success
				// branch that ends it was skipped.
				if (msg.arg1 == 2 || msg.arg1 == 3) {
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
				}
			}
		};
		// The first load uses page index 0 and action 1, the only action that sends the refresh
		// flag false and can trigger the stale-data reload below.
		mnCurpage = 1;
		mnPageCount = 0;
		loadData(0, txHandler, 1);
	}

	/**
	 * Runs the request on a new thread and reports back only through handler.sendMessage. The
	 * stale-data branch is the one path that returns without sending, leaving the reply to the
	 * reload it starts.
	 */
	private void loadData(final int pageIndex, final Handler handler,
			final int action) {

		new Thread() {

			@Override
			public void run() {

				Message msg = new Message();

				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = true;

				// Request parameters are built with an anonymous HashMap subclass whose
				// initializer block captures pageIndex, doctor_id and the user id.
				HashMap<String, Object> cansu = new HashMap<String, Object>() {
					{
						put("action", "doctorDetail");
						put("pages", pageIndex);
						put("doctor_id", doctor_id);
						put("userid", user.getUid());

					}
				};
				// This runs on the loader thread, and mnPageCount is part of the cache key, e.g.
				// doctor "12", uid 7, page 2, count 3 give "JSON_CHUNYU_doctorDetail_12_7_2_3".
				if (pageIndex == 1)
					mnPageCount = 0;
				String key = "JSON_CHUNYU_doctorDetail_"+ doctor_id +"_"+ user.getUid()+ "_" + pageIndex + "_"
						+ mnPageCount;
				try {
					JSONString favoriteList = app.getJSONArray(
							pageIndex, key,
							"http://service.example/action/json/chunyu.jsp", isRefresh,
							cansu);
					List<Doc> list = new ArrayList<Doc>();
					JSONArray parr = favoriteList.getArrry();
					// Only the first object of the returned array is read; it may carry
					// refresh_time, pagesize and dataArr.
					JSONObject jo = parr.getJSONObject(0);
					if (jo.has("refresh_time")) {

						refresh_time = jo.getLong("refresh_time");

						// cached data older than a day is reloaded
						if (action == 1
								&& (System.currentTimeMillis() / 1000)
										- refresh_time > 24 * 60 * 60) {
							System.out.println("REFRESH>>>>>>>>>>>>");
							loadData(0, txHandler,
									2);
							return;
						}

					}
					// When pagesize is missing the count is 1, so mnCurpage (1) < 1 is false and
					// pull-up loads nothing more.
					int pagesize = 1;
					if (jo.has("pagesize"))
						pagesize = jo.getInt("pagesize");
					if (jo.has("dataArr")) {
						list = JSONString.getlist(jo.getString("dataArr"));
						msg.what = pagesize;
						msg.obj = list;

						System.out.println("pagesize " + msg.what);
					} else {
						msg.what = -2;
					}
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
					e.printStackTrace();
				}

				// Tags every reply with its action so the handler can pick replace, merge or
				// rollback.
				msg.arg1 = action;
				handler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Counters live in preferences file "data" as strings keyed "chunyu_<uid>_<key>_<problem_id>";
	 * a missing key reads as "0", i.e. 0.
	 */
	public int readMode(String key, int problem_id) {
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);

		return Integer.parseInt(sharedata.getString("chunyu_" + user.getUid()
				+ "_" + key + "_" + problem_id, "0"));
	}

	/**
	 * Stores the value as a string, matching readMode's parseInt, and commit writes it
	 * synchronously.
	 */
	public void saveMode(String key, int problem_id, int state) {

		SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE)
				.edit();

		sharedata.putString(
				"chunyu_" + user.getUid() + "_" + key + "_" + problem_id, state
						+ "");
		sharedata.commit();

	}

	/**
	 * Renders each row from a freshly inflated doctor_intro_item: question title, time, either an
	 * audio marker or text content with an optional problem image, and a star rating.
	 */
	public class DoctorIntroAdapter extends BaseAdapter {

		private AppContext app;
		TextView textView;

		ImageView imageview;
		private ImageView[] iv_xings;
		private String nowtext = "";

		/**
		 * Regex for tokens "f000"–"f099" and "f100"–"f107", passed with the answer text to
		 * StringUtil.getSpannableString.
		 */
		String pattern = "f0[0-9]{2}|f10[0-7]";
		private Context mContext;
		private BitmapManager bmpManager;

		public DoctorIntroAdapter(Context c, List<Doc> data, int resource) {
			this.mContext = c;
			this.listContainer = LayoutInflater.from(c);
			this.itemViewResource = resource;
			this.listItems = data;
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(
					DoctorIntro.this.context.getResources(),
					R.drawable.pic1));
		}

		private LayoutInflater listContainer; // 视图容器
		private int itemViewResource;// 自定义项视图源
		private List<Doc> listItems;// 数据集合

		@Override
		public int getCount() {

			return listItems.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Doc doc = listItems.get(position);
			View view = LayoutInflater.from(DoctorIntro.this.context)
					.inflate(R.layout.doctor_intro_item, null);
			textView = (TextView) view.findViewById(R.id.tv_title);
			textView.setText("Q：" + AjaxXml.getString(doc.get("title")));

			textView = (TextView) view.findViewById(R.id.tv_time_str);
			textView.setText(AjaxXml.getString(doc.get("time_str")));

			imageview = (ImageView) view.findViewById(R.id.iv_answer_audio);
			textView = (TextView) view.findViewById(R.id.tv_chatcontent);
			// A non-empty audio URL shows the audio icon and fixed text and skips the content and
			// problem-image branch, so those views keep their layout defaults.
			if (doc.containsKey("answer_audio_url")
					&& !doc.get("answer_audio_url").equals("")) {

				imageview.setVisibility(View.VISIBLE);
				textView.setText("语言回复");
			} else {
				imageview.setVisibility(View.GONE);
				if (doc.containsKey("answer_content")
						&& !doc.get("answer_content").equals("")) {

					textView.setText(StringUtil.getSpannableString(mContext,
							doc.get("answer_content"), pattern));
					System.out.println("answer_content>>>>");
					System.out.println(doc.get("answer_content"));
					System.out.println(textView.getText().toString());

				} else {
					textView.setVisibility(View.GONE);
				}

				imageview = (ImageView) view.findViewById(R.id.iv_problem_image);
				if (doc.containsKey("problem_image")
						&& !doc.get("problem_image").equals("")) {
					imageview.setVisibility(View.VISIBLE);

					bmpManager.loadBitmap(doc.get("problem_image"), imageview);

				} else {
					imageview.setVisibility(View.GONE);
				}

			}
			iv_xings = new ImageView[5];
			iv_xings[0] = (ImageView) view.findViewById(R.id.iv_xing1);
			iv_xings[1] = (ImageView) view.findViewById(R.id.iv_xing2);
			iv_xings[2] = (ImageView) view.findViewById(R.id.iv_xing3);
			iv_xings[3] = (ImageView) view.findViewById(R.id.iv_xing4);
			iv_xings[4] = (ImageView) view.findViewById(R.id.iv_xing5);
			// Stars default to 3, and any value outside 1–5 also becomes 3; e.g. 7 gives three
			// filled stars and 4 gives four.
			int xings_num = AjaxXml.getInt(doc.get("problem_star"), 3);
			if (xings_num <= 0 || xings_num > iv_xings.length)
				xings_num = 3;
			for (int i = 0; i < xings_num; i++) {

				iv_xings[i].setImageResource(R.drawable.dc_xing1);
			}

			view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// For each counter a nonzero stored value wins; otherwise the row's value is
					// used and saved if positive, e.g. stored 0 with yi_pinglun 2 saves and passes
					// 2.
					int problem_id = AjaxXml.getInt(doc.get("problem_id"), 0);
					int problem_ypl = readMode("ypl", problem_id);
					if (problem_ypl == 0) {
						problem_ypl = AjaxXml.getInt(doc.get("yi_pinglun"), 0);
						if (problem_ypl > 0)
							saveMode("ypl", problem_id, problem_ypl);

					}
					int problem_yhf = readMode("yhf", problem_id);
					if (problem_yhf == 0) {
						problem_yhf = AjaxXml.getInt(doc.get("yi_huifu"), 0);
						if (problem_yhf > 0)
							saveMode("yhf", problem_id, problem_yhf);

					}
					Intent intent = new Intent(DoctorIntro.this.context,
							DoctorChatContent.class);
					intent.putExtra("id", problem_id);
					intent.putExtra("yi_pinglun", problem_ypl);
					intent.putExtra("yi_huifu", problem_yhf);
					intent.putExtra("is_my", doc.getB("is_my"));
					DoctorIntro.this.context.startActivity(intent);
				}

			});
			return view;
		}
	}

}
