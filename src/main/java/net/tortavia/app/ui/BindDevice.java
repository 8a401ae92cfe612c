/*
 * Shows the user's bound devices in a pull-to-refresh list and opens a settings screen for a
 * tapped device. loadData fetches the list on a worker thread and posts it to the static handler
 * as 131081, which builds a fresh DeviceListAdapter each time. A 131082 message carries a Result
 * and reloads the list when it reports OK. onDestroy clears queued messages and nulls the handler,
 * so loadData must not run after that.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.DeviceListAdapter;
import net.velsaro.app.bean.Result;

import org.json.JSONObject;

/*
 * 设备绑定
 */
public class BindDevice extends BaseActivity {
	private AppContext app;
	private PullToRefreshListView pullListView;
	private ListView listView;
	/**
	 * Static and public, so it outlives the instance until onDestroy nulls it.
	 */
	public static Handler handler;
	private DeviceListAdapter listAdapter;
	private JSONObject deviceListObject;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_device);
		app = (AppContext) getApplication();
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData(131081, true);
					}

					// Pull-up does nothing here; the whole list comes from one request.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						
					}
				});
		listView = pullListView.getRefreshableView();
		// 去掉ListView的默认点击选中效果
		listView.setSelector(R.color.transparent);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131081:
					if (msg.obj != null) {
						deviceListObject = (JSONObject) msg.obj;
						if (deviceListObject.optBoolean("type", false)) {
							// The adapter is replaced rather than updated, so each load redraws
							// from the new array.
							listAdapter = new DeviceListAdapter(BindDevice.this,
									deviceListObject
											.optJSONArray("deveiceList")
											.toString());
							listView.setAdapter(listAdapter);
						} else {
							// Shows the server's msg text, or a generic error string when it is
							// absent.
							Util.toastS(BindDevice.this, deviceListObject.optString(
									"msg", getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(BindDevice.this,R.string.load_failed);
					}
					pullListView.onPullDownRefreshComplete();
					// The label shows the local time this reply was handled, not a time from the
					// server.
					long currentTime = new Date().getTime();
					pullListView.setLastUpdatedLabel(dateFormat
							.format(new java.sql.Date(currentTime)));
					break;
				case 131082:
					Result result = (Result) msg.obj;
					if(result.OK()){
						loadData(131081, true);
					}else{
						Util.toastS(BindDevice.this, result.getMessage());
					}
					break;
				}

				super.handleMessage(msg);
			}
		};
		
		loadData(131081, false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(view.getTag()!=null){
					JSONObject device = (JSONObject) view.getTag();
					// Devices with sb_type 2 open nothing; the 0 default lets entries without a
					// type through.
					if(device.optInt("sb_type", 0)!=2){
						Intent intent = new Intent(BindDevice.this,DeviceSetting.class);
						intent.putExtra("device", device.toString());
						startActivity(intent);
					}
				}
			}
			
		});
	}

	private void loadData(final int action,final boolean isRefresh) {
		// Taken on the UI thread: onDestroy nulls the static handler.
		final Message msg = handler.obtainMessage(action);
		// Any exception leaves msg.obj null; the message is still sent and the handler shows
		// load_failed.
		new Thread() {
			public void run() {
				String key = "deveicelist" + app.getLoginUid();
				HashMap<String, Object> param = new HashMap<String, Object>() {
					{
						put("action", "deveicelist");
						put("userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					msg.obj = app.getJSONObject(key,
							"http://api.example/action/json/deveice.jsp",
							isRefresh, param);
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.sendToTarget();
			}
		}.start();
	}

	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.head_add_device:
			Intent intent = new Intent(BindDevice.this, AddDevice.class);
			startActivity(intent);
			break;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages before releasing the static reference.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		// Back closes the activity without setting a result; other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
