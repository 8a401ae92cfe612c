/*
 * Shows a per-user list fetched with the getDingyuList action in a pull-to-refresh list, loading
 * off the main thread and drawing the result through a handler. getData builds the request
 * parameters and a cache key and asks AppContext for a JSON object. Worker threads send the result
 * as a REF message, and the handler ends the refresh, stamps the update time and passes the
 * "dingyuArr" array to refData, which rebuilds arrayList and installs a fresh adapter. A tap on a
 * row opens SubscribeActivity and a long press opens SubscribeJiGouActivity; both find the row's
 * fs_id in arrayList by position.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.brareza.Zxing.Demo.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.BaseAdapterHelper;
import net.velsaro.app.adapter.QuickAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onClick below handles the tv_title and ib_share ids for any view that has this activity set as
 * its click listener.
 */
public class SubscribeListActivity extends Activity implements
		View.OnClickListener {

	private ImageView iv_subscribe_saomiao;
	/**
	 * Built once in init with the subscribe_list_add layout and a half-transparent style.
	 */
	Dialog stickDialog;
	/**
	 * Assigned in showRemoveDialog before show is called, so its button handlers can dismiss it
	 * through this field.
	 */
	Dialog noticeDialog;
	PullToRefreshListView mRefreshListView;
	/**
	 * Replaced by a new adapter on every refData call rather than updated in place.
	 */
	QuickAdapter<HashMap<String, Object>> listAdapter;
	ListView mListView;
	AppContext mAppContext;
	/**
	 * Rows behind the list; the click handlers use the clicked position as an index here, which
	 * matches the adapter because the adapter is built over this same list.
	 */
	ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe_list);
		
		// Tapping the scan icon opens CaptureActivity with the extra type set to "scribe".
		iv_subscribe_saomiao=(ImageView) findViewById(R.id.iv_subscribe_saomiao);
		iv_subscribe_saomiao.setVisibility(View.VISIBLE);
		iv_subscribe_saomiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SubscribeListActivity.this, CaptureActivity.class);
				intent.putExtra("type", "scribe");
				startActivity(intent);
			}
		});

		((ImageButton) findViewById(R.id.ib_share)).setVisibility(View.VISIBLE);

		// Must be set before the loading thread starts, because getData reads the login uid from
		// it.
		mAppContext = (AppContext) getApplication();

		// initView must run before the thread and doPullRefreshing, since both the handler and the
		// refresh call use mRefreshListView.
		initView();
		init();

		// The first load passes false for isRef, while the pull-down path passes true; on failure
		// it only prints the stack trace and sends no REF message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = getData(false);

					Message message = new Message();
					message.what=REF;
					message.obj=jsonObject;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Starts the refresh header from code; it stays shown until the handler calls
		// onPullDownRefreshComplete.
		mRefreshListView.doPullRefreshing(true, 2);
	}

	/**
	 * Tags messages that carry a getData result; the handler acts on this value and no other.
	 */
	static final int REF = 100;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; worker threads reach the UI only through it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REF: {
					// Ends both pull directions and labels the list with the current month, day,
					// hour and minute.
					SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
					mRefreshListView.onPullDownRefreshComplete();
					mRefreshListView.onPullUpRefreshComplete();
					mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat.format(new Date()));
					// obj is null when the pull-down worker failed and sent an empty REF, or when
					// getData returned null; the rows are then left as they were.
					if (msg.obj != null) {
						JSONArray jsonArray = ((JSONObject) msg.obj).optJSONArray("dingyuArr");
						refData(jsonArray);
					}

					break;
				}
			}
		}
	};

	/**
	 * Blocks in AppContext.getJSONObject, so it is only called from worker threads. The key is the
	 * MD5Lower16 of URL, action and userid, so each user gets a separate key, and isRef is passed
	 * through unchanged.
	 */
	JSONObject getData(boolean isRef) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getDingyuList");
		// Appending an empty string turns the uid into the string form the parameter map needs.
		params.put("userid", mAppContext.getLoginUid() + "");

		String key = Util.MD5Lower16("http://api.service.example/action/json_201411/apppush.jsp"
				+ params.get("action") + params.get("userid"));
		JSONObject jsonObject = mAppContext.getJSONObject(key,
				"http://api.service.example/action/json_201411/apppush.jsp", isRef, params);
		return jsonObject;
	}

	/**
	 * A null array clears the list. A null entry becomes an empty object, so it still gets a row
	 * with default values.
	 */
	private void refData(JSONArray jsonArray) {
		arrayList.clear();

		if (jsonArray == null) {
			jsonArray = new JSONArray();
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);

			if (jsonObject == null) {
				jsonObject = new JSONObject();
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", jsonObject.optString("fs_headpic", ""));
			map.put("text1", jsonObject.optString("fs_name", ""));

			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
			// refresh_time is read as milliseconds for Date; when it is missing, optLong gives 0,
			// which formats as the start of the epoch in the local time zone.
			Date date = new Date(jsonObject.optLong("refresh_time"));
			map.put("text2", mSimpleDateFormat.format(date));
			map.put("text3", jsonObject.optString("last_post", ""));
			map.put("fs_id", jsonObject.optString("fs_id", ""));
			// Stored as a boxed Integer, because convert casts it back to Integer; a missing value
			// becomes 0.
			map.put("xiaoxi_size", jsonObject.optInt("xiaoxi_size", 0));

			arrayList.add(map);
		}

		// A new adapter over the same arrayList is built on every refresh and set on the list.
		listAdapter = new QuickAdapter<HashMap<String, Object>>(
				getApplicationContext(), R.layout.subscribe_cell, arrayList) {
			@Override
			protected void convert(BaseAdapterHelper helper,
								   HashMap<String, Object> item) {
				helper.setImageUrl(R.id.imageView1, (String) item.get("image"));
				helper.setText(R.id.textView1, (String) item.get("text1"));
				helper.setText(R.id.textView2, (String) item.get("text2"));
				helper.setText(R.id.textView3, (String) item.get("text3"));
                // A count of zero hides the textView4 badge; any other count is shown as text, for
                // example 3 shows as "3".
                if(((Integer)item.get("xiaoxi_size"))==0){
                    helper.setVisible(R.id.textView4, false);
                }else{
                    helper.setVisible(R.id.textView4, true);
                    helper.setText(R.id.textView4, item.get("xiaoxi_size")+"");
                }

			}
		};
		mListView.setAdapter(listAdapter);
	}

	/**
	 * Sets up stickDialog: it can be cancelled, closes on a touch outside, and button1 dismisses
	 * it and then reads editText1.
	 */
	private void init() {
		stickDialog = new Dialog(SubscribeListActivity.this,
				R.style.halfTransparentDialog);
		stickDialog.setContentView(R.layout.subscribe_list_add);
		stickDialog.setCancelable(true);
		stickDialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
		Window stickWindow = stickDialog.getWindow();
		// Setting the window width to MATCH_PARENT makes the dialog span the screen width,
		// centred.
		stickWindow.getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
		stickWindow.setGravity(Gravity.CENTER);

		Button button1 = (Button) stickDialog.findViewById(R.id.button1);

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stickDialog.dismiss();
				EditText editText1 = (EditText) stickDialog
						.findViewById(R.id.editText1);
				String id = editText1.getText().toString();
			}
		});

	}

	/**
	 * Pull-up loading is turned off and only pull-down refresh is active, so onPullUpToRefresh is
	 * never expected to do anything.
	 */
	private void initView() {
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.refreshListView);
		// 设置是否可以上拉加载
		mRefreshListView.setPullLoadEnabled(false);
		// 设置是否可以下拉刷新
		mRefreshListView.setPullRefreshEnabled(true);
		// 设置下拉刷新监听器
		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// A pull-down fetch passes true for isRef, unlike the first
									// load in onCreate.
									JSONObject jsonObject = getData(true);

									Message message = new Message();
									message.what = REF;
									message.obj = jsonObject;
									handler.sendMessage(message);
								} catch (Exception e) {
									e.printStackTrace();
									// The empty REF still ends the refresh animation; its obj is
									// null, so the handler's null check leaves the list unchanged.
									handler.sendEmptyMessage(REF);
								}
							}
						}).start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});

		// The inner ListView is the one that is styled, gets the click listeners and receives the
		// adapter.
		mListView = mRefreshListView.getRefreshableView();

		mListView.setVerticalScrollBarEnabled(false);
		mListView
				.setDivider(getResources().getDrawable(android.R.color.transparent));
        mListView.setSelector(android.R.color.transparent);
		// A transparent divider of 1 dp, turned into pixels by dip2px, adds a gap between rows
		// with no visible line.
		mListView.setDividerHeight(Util.dip2px(this, 1f));

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> map = arrayList.get(position);
				Intent intent=new Intent(SubscribeListActivity.this,SubscribeActivity.class);
				intent.putExtra("id", (String) map.get("fs_id"));
				startActivity(intent);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = arrayList.get(position);

				Intent intent=new Intent(SubscribeListActivity.this,SubscribeJiGouActivity.class);
				intent.putExtra("id", (String) map.get("fs_id"));
				// Along with the id, the long-press path also sends isload set to true.
				intent.putExtra("isload", true);
				startActivity(intent);
				
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});

	}

	/**
	 * Builds a confirmation AlertDialog in which both buttons only dismiss it through
	 * noticeDialog.
	 */
	private void showRemoveDialog(final String id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("确定要取消订阅吗？");
		builder.setPositiveButton("取消订阅",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						noticeDialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						noticeDialog.dismiss();
					}
				});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * tv_title closes the activity and ib_share opens SubscribeSearchActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.ib_share:
			Intent intent = new Intent(SubscribeListActivity.this,
					SubscribeSearchActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
