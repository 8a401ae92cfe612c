/*
 * Shows the detail of one booking, chosen by the yuyueid and yuyue_state extras, as a short
 * chat-style list: the booking summary followed by one or two replies from the institution.
 * loadData fetches the detail on a worker thread, turns it into Doc rows and posts them to
 * txHandler. txHandler fills listData for the inner TijianIntroAdapter on the UI thread. In the
 * submitted state the bottom button cancels the booking: Choice asks for confirmation, SendMsg
 * sends the request off the UI thread, and canalHandler returns RESULT_OK with the caller's
 * position before closing. Message.what is 0 or a page count on success, -1 for an AppException in
 * obj, and -2 for a message string.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class TijianIntro extends BaseActivity implements View.OnClickListener{
	/**
	 * Booking states as received in the yuyue_state extra; only 0 and 2 show the bottom button,
	 * and only 0 lets it act.
	 */
	public static final int STATE_yitijiao = 0; 
	public static final int STATE_yiyuyue = 1; 
	public static final int STATE_yitijian = 2; 
	public static final int STATE_yibaogao = 3; 
	public static final int STATE_weiqu = 4; 
	public static final int STATE_yiquxiao = 5; 
	public static final int STATE_weikaitong = -1; 
	public static final int STATE_yikaitong = -2; 
	public static final int STATE_yiyongwan = -3; 
	private Context context = this;
	private AppContext app;
	private User user;
	private TextView tv_title;
	private TextView tv_title2;
	private Button btn_cancel;
	/**
	 * 保存listview的信息
	 */
	private List<Doc> listData = new ArrayList<Doc>();
	private Doc doc = new Doc();
	/**
	 * 适配器
	 */
	private TijianIntroAdapter tixinglistAdapter;
	private PullToRefreshListView tixinglist;

	/**
	 * listview 使用
	 */
	private ListView lvMsg;
	private Handler txHandler;
	/**
	 * 获取数据当前页
	 */
	int mnCurpage = 1;
	int mnPageCount = 0;
	/**
	 * Taken from the intent; a missing extra becomes 0, the submitted state, which shows the
	 * cancel button.
	 */
	int yuyue_state;
	String yuyueid;
	/**
	 * Written by loadData's worker before it posts its message, then shown in both titles by
	 * txHandler.
	 */
	String taocan_name = "";
	private LoadingDialog loading;
	private ImageButton set;
	Intent intent ;
private LinearLayout ll_btn;
/**
 * Row index passed in by the caller and returned unchanged in the result after a successful
 * cancel.
 */
int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.tijian_intro);
		user = app.getLoginInfo();
		intent= this.getIntent();
		yuyueid = intent.getStringExtra("yuyueid");
		yuyue_state= intent.getIntExtra("yuyue_state", 0);
		position = intent.getIntExtra("position", 0);
		init();
		initview();
		initData();
	}

	private RelativeLayout rl_intro;
	public void initview() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title2 = (TextView) findViewById(R.id.tv_title2);
		tv_title.setOnClickListener(UIHelper.finish(this));
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		rl_intro = (RelativeLayout) findViewById(R.id.rl_intro);
		btn_cancel.setOnClickListener(this);
		ll_btn = (LinearLayout) findViewById(R.id.ll_btn);
		// The action button appears only for submitted (cancel) and examined (serve again)
		// bookings; every other state hides it.
		if(yuyue_state==STATE_yitijiao || yuyue_state ==STATE_yitijian )
		{
			ll_btn.setVisibility(View.VISIBLE);
			if(yuyue_state==STATE_yitijiao)
			{
				btn_cancel.setText("取消预约");	
			}
			else if(yuyue_state==STATE_yitijian)
			{
				btn_cancel.setText("我要再次服务");
			}
		}
		else
		{
			ll_btn.setVisibility(View.GONE);
		}
		

		tixinglistAdapter = new TijianIntroAdapter(this, listData);

		tixinglist = (PullToRefreshListView) findViewById(R.id.listview);
		tixinglist.setPullLoadEnabled(false);
		tixinglist.setScrollLoadEnabled(true);

		lvMsg = tixinglist.getRefreshableView();
		lvMsg.setAdapter(tixinglistAdapter);
		

		tixinglist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down resets both counters and reloads with action 2, which replaces the
				// rows.
				mnCurpage = 0;
				mnPageCount = 0;
				loadData(0, txHandler, 2);

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A next page loads only while mnCurpage is below mnPageCount; a successful detail
				// load always reports a count of 0, so after one this guard stays false.
				if (mnCurpage < mnPageCount) {
					Log.i("",
							String.format("mnCurpage = %d mnPageCount = %d",
									mnCurpage, mnPageCount));
					// Incremented before the load; txHandler takes it back if that load fails.
					mnCurpage++;
					loadData(mnCurpage, txHandler, 3);
				}
			}
		});
	}

	

	public void init() {

	}

	private void initData() {

		// Created during onCreate, so it runs on the UI thread; it handles the first load and
		// every later refresh.
		txHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (loading != null)// 关闭加载数据对话框
					loading.dismiss();
				if (msg.what >= 0) {

					tv_title2.setText(taocan_name);
					tv_title.setText(taocan_name);
					// mnPageCount takes the what value, which is 0 for a detail load, so
					// setHasMoreData below gets false while mnCurpage is 0 or 1.
					mnPageCount = msg.what;
					@SuppressWarnings("unchecked")
					List<Doc> list = (List<Doc>) msg.obj;
					// arg1: 1 = initial load, 2 = refresh, 3 = next page
					switch (msg.arg1) {
					case 1:
					case 2:
						// The initial load and a refresh replace the whole list with the rows just
						// built.
						listData.clear();
						listData.addAll(list);
						break;
					case 3:
						if (listData.size() > 0) {
							// Each received item is appended after the existing rows.
							for (Doc newfav : list) {
								boolean b = false;
								for (Doc oldfav : listData) {
								}
								if (!b)
									listData.add(newfav);
							}
						} else {
							listData.addAll(list);
						}
						break;
					}
					tixinglistAdapter.notifyDataSetChanged();
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
					tixinglist.setHasMoreData(mnCurpage < mnPageCount);
					tixinglist.setLastUpdatedLabel(System.currentTimeMillis());
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(context);
				} else if (msg.what == -2) {
					// A -2 reply shows the server's msg, an empty text, or "JSON error".
					Toast.makeText(context, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
				}
				// A failed next-page load takes back the increment from onPullUpToRefresh, so the
				// same page is asked for next time; e.g. 1 becomes 2 on pull-up and goes back to 1
				// on the error.
				if (msg.what < 0 && msg.arg1 == 3)
					mnCurpage--;
				// Indicators are released for refresh and next-page actions here as well, because
				// the success branch alone would leave them spinning after a failure.
				if (msg.arg1 == 2 || msg.arg1 == 3) {
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
				}
			}
		};

		
		// First load, action 1; loadData retries a rejected reply as a refresh.
		loadData(0, txHandler, 1);
		

		// Receives the cancel result; it re-enables the button first so a failed cancel can be
		// tried again.
		canalHandler = new Handler() {
			public void handleMessage(Message msg) {
				btn_cancel.setEnabled(true);
				if (msg.what >= 0) {
					Intent intent =new Intent();
					intent.putExtra("position", position);
					// Returns the position extra so the result names the cancelled row.
					setResult(RESULT_OK, intent);
					finish();
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(TijianIntro.this);
				}
				else if(msg.what == -2)
				{
					Toast.makeText(TijianIntro.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Field initializers run before onCreate, so this null is replaced by the handler built in
	 * initData before SendMsg can post to it.
	 */
	private Handler canalHandler = null;

	/**
	 * Loads the booking detail on a new thread and posts at most one message; the request does not
	 * use pageIndex.
	 */
	private void loadData(final int pageIndex, final Handler handler,
			final int action) {
	
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				// Refresh and next-page loads pass isRefresh true; only the first load passes
				// false.
				if (action == 2
						|| action == 3)
					isRefresh = true;
				@SuppressWarnings("serial")
				HashMap<String, Object> cansu = new HashMap<String, Object>() {
					{
						put("action", "getYuyueDetail");
						put("yuyue_id", yuyueid);
						put("userid", user.getUid());	
					}
				};
				// The key includes the user and booking ids, so each booking of each user has its
				// own key.
				String key="JSON_TIJIAN_getYuyueDetail_"+ user.getUid() +"_"+yuyueid+"_miao";
				try {
					JSONString jo = app.getJSONArray(1, key,"http://health-app.example/action/json/tijian.jsp",isRefresh,cansu);
					JSONObject sonObject=jo.getArrry().getJSONObject(0);
					
					List<Doc> datalist = new ArrayList<Doc>();
			
					// A reply whose type is false fails the load; on the first load it instead
					// starts a fresh action 2 load on another thread and returns without posting,
					// so only that load's message reaches txHandler.
					if (sonObject.has("type") && sonObject.getBoolean("type")==false) {
						// cached result was rejected: retry from the server
						if (action == 1) {
							loadData(0, txHandler, 2);
							return;
						}
						msg.what = -2;
						msg.obj = "";
						if (sonObject.has("msg"))
							msg.obj = sonObject.get("msg");
					}  else {
						// The first row (user 0) sums up the booking from the reply's fields, one
						// per line.
						Doc doc = new Doc();
						doc.put("user", "0");
						doc.put("title", "提交体检预约成功，等待医院确认！");
						doc.put(
								"content",
								"体 检 人 ："+sonObject.getString("tijian_name")+"\n"
										+"身 份 证 ："+ sonObject.getString("tijian_idcard")+"\n"
										+"联系电话："+ sonObject.getString("tijian_mobile")+"\n"
										+"预约时间："+ sonObject.getString("tijian_date")+"\n"
										+"机　　构："+ sonObject.getString("yiyuan_name"));
						doc.put("datatime", sonObject.getString("add_time"));
						datalist.add(doc);
						// The first institution reply always gets a row, even when empty; the
						// second gets one only when huifu2 is non-empty, so the list holds two or
						// three rows.
						Doc doc1 = new Doc();
						doc1.put("user", "1");
						doc1.put("content", sonObject.getString("huifu1"));
						doc1.put("jigou", sonObject.getString("yiyuan_name"));
						doc1.put("datatime", sonObject.getString("huifu1_time"));
						datalist.add(doc1);
						if(!sonObject.getString("huifu2").equals(""))
						{
							Doc doc2 = new Doc();
							doc2.put("user", "1");
							doc2.put("content", sonObject.getString("huifu2"));
							doc2.put("jigou", sonObject.getString("yiyuan_name"));
							doc2.put("datatime", sonObject.getString("huifu2_time"));
							datalist.add(doc2);
						}
						taocan_name = AjaxXml.getString(sonObject.getString("taocan_name"));
						msg.obj = datalist;
						msg.what =0;
					}

				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					msg.what = -2;
					msg.obj = "JSON error";
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The cancel button acts only in the submitted state; it stays disabled until the dialog or
	 * the request finishes, so one tap sends at most one request.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_intro:
		{
			Intent intent = new Intent(context, TijianTable.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_cancel:
		{
			if(yuyue_state==STATE_yitijiao)
			{
				btn_cancel.setEnabled(false);
				Choice(this);

			}
			break;
		}
		default:
			break;
		}

	}
	


	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	

	/**
	 * Sends the cancel request on a new thread with isRefresh true and posts the outcome to
	 * canalHandler; what becomes 0 only when the reply's type is true, and any other reply gives
	 * -2 with the server's msg or an empty string in obj.
	 */
	public void SendMsg()
	{
		new Thread() {
			public void run() {

				Message msg = new Message();
				boolean isRefresh = true;
				try {
					@SuppressWarnings("serial")
					HashMap<String, Object> cansu = new HashMap<String, Object>() {
						{
							put("action", "quxiaoYuyue");
							put("userid", app.getLoginUid());
							put("yuyue_id", yuyueid);
						}
					};
					String key="JSON_TIJIAN_quxiaoYuyue_"+ app.getLoginUid() +"_"+yuyueid;
					JSONString jo = app.getJSONArray(0, key,"http://health-app.example/action/json/tijian.jsp",isRefresh,cansu);
					JSONObject sonObject=jo.getArrry().getJSONObject(0);
					
					msg.what = -2;
					if (sonObject.has("type") && sonObject.getBoolean("type")==true) {
						msg.what =0;
					} 
					msg.obj ="";
					if (sonObject.has("msg"))
						msg.obj = sonObject.get("msg");
					
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e; 
					e.printStackTrace();
				} catch (JSONException e) {
					msg.what = -2;
					msg.obj = "JSON error";
					e.printStackTrace();
				}
				canalHandler.sendMessage(msg);
			}

			

		}.start();
	}
	

	/**
	 * Asks for confirmation: the positive button sends the cancel request, and the negative one
	 * re-enables the button that onClick disabled.
	 */
	public void Choice(Context cont){
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		 builder.setIcon(android.R.drawable.ic_dialog_info);
		 builder.setTitle(R.string.app_menu_surecanal);
		 builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){
		 public void onClick(DialogInterface dialog, int which) {
		 dialog.dismiss();
		 SendMsg();
		 }
		 });
		 builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					 btn_cancel.setEnabled(true);
					}
					});
		 builder.show();
	}
	
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Adapter over listData, the list the activity fills, that picks a row layout from each Doc's
	 * user field.
	 */
	public class TijianIntroAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Doc> listItems;
		private Context mContext;

		private BitmapManager bmpManager;
		private AppContext app;
		private String nowtext = "";
		private int[] res;

		public TijianIntroAdapter(Context c, List<Doc> data) {
			mContext = c;
			listContainer = LayoutInflater.from(c);
			listItems = data;
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.pic1));

			res = new int[] { R.layout.tijian_intro_item_wo,
					R.layout.tijian_intro_item_jigou,
					R.layout.tijian_intro_item_table, };
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns a position counted from the end as an Integer, not the Doc: with 3 rows,
			// position 0 gives 2.
			return listItems.size() - position - 1;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		/**
		 * Inflates a new view on each call without reusing convertView; a user value outside 0 to
		 * 2 yields a null view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Doc doc = listItems.get(position);
			int user = doc.getIn("user");
			if (user >= 0 && user < res.length) {
				view = listContainer.inflate(res[user], null);
				// user: 0 = own message, 1 = institution reply, 2 = table button
				switch (user) {
				case 0: {
					TextView textView = (TextView) view
							.findViewById(R.id.tv_sendtime);
					textView.setText(AjaxXml.getString(doc.get("datatime")));

					TextView textView1 = (TextView) view
							.findViewById(R.id.tv_title);
					textView1.setText(AjaxXml.getString(doc.get("title")));
					
					TextView textView2 = (TextView) view
							.findViewById(R.id.tv_content);
					textView2.setText(AjaxXml.getString(doc.get("content")));

				}
					break;
				case 1: {
					TextView textView = (TextView) view
							.findViewById(R.id.tv_sendtime);
					textView.setText(AjaxXml.getString(doc.get("datatime")));
					TextView textView1 = (TextView) view
							.findViewById(R.id.tv_jigou);

					textView1.setText(AjaxXml.getString(doc.get("jigou")));
					TextView textView2 = (TextView) view
					.findViewById(R.id.tv_content);
				textView2.setText(AjaxXml.getString(doc.get("content")));
				}
					break;
				case 2: {
					Button button = (Button) view
							.findViewById(R.id.btn_table);
					button.setText(AjaxXml.getString(doc.get("content")));
					
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The table button opens TijianTable.
							Intent intent = new Intent(context, TijianTable.class);
							startActivity(intent);
							
						}
					});
				}
					break;
			
				}
			}
			return view;
		}

	}
}
