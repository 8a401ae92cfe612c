/*
 * Shows a paged list of doctors fetched as JSON through the application's getJSONArray and renders
 * each entry with the inner adapter; tapping a row opens DoctorIntro with that doctor's fields as
 * extras. Each request runs on its own thread in loadData and answers with a Message to txHandler.
 * In that Message, what holds the page count or a negative error code, obj holds the list or the
 * exception, and arg1 holds the action: 1 for the first load, 2 for a pull-down reload, 3 for the
 * next page. The handler replaces or merges rows in tixinglistData, which the adapter reads
 * directly, so the list changes only on the main thread. The paging counters are shared by the
 * refresh listener, the worker thread and the handler, and initData must run after initview
 * because the handler uses the list view and the adapter.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import net.velsaro.app.bean.JSONString;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LoadingDialog;

import org.json.JSONObject;

public class DoctorList extends BaseActivity {

	private Context context = this;

	private List<Doc> tixinglistData = new ArrayList<Doc>();

	private PullToRefreshListView tixinglist;

	private TextView tixinglist_text;
	private TextView tv_title;

	private ListView lvMsg;

	private int tixinglistSumData;

	private DoctorListAdapter tixinglistAdapter;

	/**
	 * mnCurpage is the last page requested and mnPageCount the page count from the last successful
	 * reply; more pages load only while the first is below the second.
	 */
	int mnCurpage = 1;
	int mnPageCount = 0;

	private LoadingDialog loading;

	private User user;
	/**
	 * Seconds since the epoch as sent by the server, turned into milliseconds for the refresh
	 * label.
	 */
	long refresh_time = 0;
	private AppContext app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.doctor_list);
		user = app.getLoginInfo();
		initview();
		initData();
	}

	public void init() {
	}

	public void initview() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(UIHelper.finish(this));
		tixinglistAdapter = new DoctorListAdapter(this, tixinglistData,
				R.layout.doctor_list_item);
		tixinglist = (PullToRefreshListView) findViewById(R.id.listview);
		tixinglist.setPullLoadEnabled(false);
		tixinglist.setScrollLoadEnabled(true);
		lvMsg = tixinglist.getRefreshableView();
		lvMsg.setDividerHeight(0);
		lvMsg.setAdapter(tixinglistAdapter);

		tixinglist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down reloads the first page (page 0, which the server answers as
						// page 1) and clears the known page count until the reply sets it again.
						mnCurpage = 1;
						mnPageCount = 0;
						loadData(0, txHandler, 2);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// For example, with mnCurpage 2 and mnPageCount 3 this requests page 3,
						// but at 3 of 3 nothing is requested. The counter is advanced before the
						// request and moved back by the handler if it fails.
						if (mnCurpage < mnPageCount) {
							Log.i("",
									String.format(
											"mnCurpage = %d mnPageCount = %d",
											mnCurpage, mnPageCount));
							mnCurpage++;
							loadData(mnCurpage, txHandler, 3);
						}
					}
				});
	}

	private void initData() {
		txHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (loading != null)
					loading.dismiss();
				// A non-negative what is the reply's pagesize, stored as the page count.
				if (msg.what >= 0) {
					mnPageCount = msg.what;
					List<Doc> list = (List<Doc>) msg.obj;

					// Actions 1 and 2 replace the rows, while action 3 appends only doctors whose
					// doctor_id is not already listed; a page with ids 7 and 8 added to a list
					// holding 8 adds only 7.
					switch (msg.arg1) {
					case 1:
					case 2:
						tixinglistData.clear(); // 先清除原有数据
						tixinglistData.addAll(list);
						break;
					case 3:
						if (tixinglistData.size() > 0) {
							for (Doc fav1 : list) {
								boolean b = false;
								for (Doc fav2 : tixinglistData) {
									if (fav1.get("doctor_id").equals(
											fav2.get("doctor_id"))) {
										b = true;
										break;
									}
								}
								if (!b)
									tixinglistData.add(fav1);
							}
						} else {
							tixinglistData.addAll(list);
						}
						break;
					}
					tixinglistAdapter.notifyDataSetChanged();
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
					// This must follow the page count update above so the footer reflects the
					// reply just handled.
					tixinglist.setHasMoreData(mnCurpage < mnPageCount);
					if (msg.arg1 == 1)
						tixinglist.setLastUpdatedLabel(refresh_time * 1000);
				} else if (msg.what == -1 && msg.obj instanceof AppException) {
					((AppException) msg.obj).makeToast(context);
				}

				tixinglistData.size();

				// A pull-down stops both indicators even when the request failed, so the spinner
				// never stays up.
				if (msg.arg1 == 2) {
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
				}
				// A failed next-page load (-1 or -2) moves the counter back, so the next pull-up
				// asks for the same page again.
				if (msg.arg1 == 3 && msg.what < 0) {
					mnCurpage--;
					tixinglist.onPullUpRefreshComplete();
				}
			}
		};
		// The first load uses action 1, the only action that lets loadData swap stale cached data
		// for a server reload.
		mnCurpage = 1;
		mnPageCount = 0;
		loadData(0, txHandler, 1);

	}

	private Handler txHandler;

	/**
	 * Actions 2 and 3 pass isRefresh as true to getJSONArray, and action 1 passes false.
	 */
	private void loadData(final int pageIndex, final Handler handler,
			final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				if (action == 2 || action == 3)
					isRefresh = true;
				HashMap<String, Object> cansu = new HashMap<String, Object>() {
					{
						put("action", "doctorList");
						put("pages", pageIndex);
					}
				};
				// The cache key holds the page and the known page count, so page 2 of 5 gives
				// "JSON_CHUNYU_doctorList_2_5"; page 1 always uses 0.
				int keyPageCount = mnPageCount;
				if (pageIndex == 1) {
					keyPageCount = 0;
				}
				String key = "JSON_CHUNYU_doctorList_" + pageIndex + "_"
						+ keyPageCount;
				try {
					JSONString favoriteList = app.getJSONArray(pageIndex, key,
							"http://health.example/action/json/chunyu.jsp",
							isRefresh, cansu);
					List<Doc> li = new ArrayList<Doc>();
					// A missing or empty array throws here and is reported as what -1.
					JSONObject jo = favoriteList.getArrry().getJSONObject(0);
					if (jo.has("refresh_time")) {
						refresh_time = jo.getLong("refresh_time");

						// cached data older than a day is reloaded from the server
						if (action == 1
								&& System.currentTimeMillis() / 1000
										- refresh_time > 24 * 60 * 60) {
							System.out.println("REFRESH>>>>>>>>>>>>");// 刷新
							// The stale result is dropped without a message; the new action-2
							// request on its own thread sends the only reply.
							loadData(0, txHandler, 2);
							return;
						}
					}
					// Without pagesize the count stays 1, so no further pages are offered.
					int pagesize = 1;
					if (jo.has("pagesize")) {
						pagesize = jo.getInt("pagesize");
					}
					if (jo.has("dataArr")) {
						li = JSONString.getlist(jo.getString("dataArr"));
						msg.what = pagesize;
						msg.obj = li;
						System.out.println("pagesize " + msg.what);
					} else {

						// A reply without dataArr gives -2, which leaves the list as it is and
						// shows no toast.
						msg.what = -2;
					}
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
					e.printStackTrace();
				}
				// arg1 is set on every path, errors included, so the handler can tell which
				// request finished.
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Shares the activity's list object, so rows change only after the handler edits that list and
	 * calls notifyDataSetChanged.
	 */
	public class DoctorListAdapter extends BaseAdapter {
		private Context mContext;

		private BitmapManager bmpManager;

		public DoctorListAdapter(Context c, List<Doc> data, int resource) {
			mContext = c;
			listContainer = LayoutInflater.from(c);
			itemViewResource = resource;
			listItems = data;
			// The default logo is handed to BitmapManager, and the same image is used for rows
			// with no usable picture.
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.logo_default1));
		}

		private LayoutInflater listContainer; // 视图容器

		private int itemViewResource; // 自定义项视图源

		private List<Doc> listItems; // 数据集合

		private AppContext app;

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		private String nowtext = "";

		public View getView(int position, View convertView, ViewGroup parent) {
			final Doc doc = listItems.get(position);
			View view = LayoutInflater.from(context).inflate(
					R.layout.doctor_list_item, null);
			TextView textView = (TextView) view.findViewById(R.id.tv_name);
			textView.setText(AjaxXml.getString(doc.get("name")));

			String title = AjaxXml.getString(doc.get("title"));
			String clinic = AjaxXml.getString(doc.get("clinic"));

			// The slash appears only when both parts exist: "Chief" and "Cardiology" give
			// "Chief/Cardiology", and if either is empty only the other is shown.
			if (!title.equals("") && !clinic.equals("")) {
				title += "/";
			}
			textView = (TextView) view.findViewById(R.id.tv_title);
			textView.setText(title + clinic);

			textView = (TextView) view.findViewById(R.id.tv_hospital);
			textView.setText("来自" + AjaxXml.getString(doc.get("hospital")));

			textView = (TextView) view.findViewById(R.id.tv_answer_num);
			textView.setText(AjaxXml.getString(doc.get("answer_num")));

			ImageView mLogo = (ImageView) view.findViewById(R.id.iv_image);

			String faceimg = AjaxXml.getString(doc.get("image"));
			if (StringUtils.isEmpty(faceimg) || !faceimg.startsWith("http://"))
				mLogo.setImageResource(R.drawable.logo_default1);
			else
				bmpManager.loadBitmap(faceimg, mLogo);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, DoctorIntro.class);
					// The extras are read under these exact keys, and every value is passed as a
					// string from AjaxXml.getString.
					intent.putExtra("id", AjaxXml.getString(doc.get("doctor_id")));
					intent.putExtra("name", AjaxXml.getString(doc.get("name")));
					intent.putExtra("title",
							AjaxXml.getString(doc.get("title")));
					intent.putExtra("image",
							AjaxXml.getString(doc.get("image")));
					intent.putExtra("clinic",
							AjaxXml.getString(doc.get("clinic")));
					intent.putExtra("hospital",
							AjaxXml.getString(doc.get("hospital")));
					intent.putExtra("answer_num",
							AjaxXml.getString(doc.get("answer_num")));
					context.startActivity(intent);
				}
			});
			return view;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; other keys get the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
