/*
 * Shows a grid of users returned by the getUserFriendMost action and opens MyProfile for the
 * tapped one. loadData fetches on a worker thread and posts one message to handler. The handler
 * binds a TarentoAdapter on success or shows a toast, then ends the pull-down animation. The first
 * load passes isRefresh false and each pull-down passes true, while pulling up does nothing.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.TarentoAdapter;

import org.json.JSONObject;

public class CareTarento extends BaseActivity {
	private AppContext app;
	private GridView gridView;
	private Handler handler;
	private JSONObject tarentoJsonObject;
	private PullToRefreshGridView pullGridView;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		this.setContentView(R.layout.care_tarento);
		pullGridView = (PullToRefreshGridView) findViewById(R.id.pull_grid_view);
		pullGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						loadData(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

					}
				});
		gridView = (GridView) pullGridView.getRefreshableView();
		// Columns auto-fit at a 113dp width and stretch to fill the row, so the column count
		// follows the screen width. The 8dp side padding keeps cells off the edges.
		gridView.setNumColumns(GridView.AUTO_FIT);  
	    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);  
	    gridView.setColumnWidth(Util.dip2px(this, 113));  
	    gridView.setVerticalScrollBarEnabled(false);
	    gridView.setPadding(Util.dip2px(this, 8), 0, Util.dip2px(this, 8), 0);
		// Assigned before the first loadData call, because the worker thread obtains and sends its
		// message through this field.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131081:
					// A null obj means getJSONObject threw in the worker.
					if (msg.obj != null) {
						tarentoJsonObject =(JSONObject) msg.obj;
						if(tarentoJsonObject.optBoolean("type", false)){
							// The adapter receives dataArr as a JSON string and replaces the
							// previous adapter on each successful load.
							gridView.setAdapter(new TarentoAdapter(CareTarento.this, tarentoJsonObject.optJSONArray("dataArr").toString()));
						}else{
							Util.toastS(CareTarento.this, tarentoJsonObject.optString("msg", getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(CareTarento.this, R.string.load_failed);
					}
					// The label update and pull-down completion run after every reply, success or
					// failure, so the spinner always stops.
					long currentTime = (new Date()).getTime();
					pullGridView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(currentTime)));
					pullGridView.onPullDownRefreshComplete();
					break;
				}
			}
		};
		loadData(false);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CareTarento.this, MyProfile.class);
				// The row id, narrowed to int, becomes the userid extra; the adapter determines
				// each cell's id.
				intent.putExtra("userid", (int) id);
				startActivity(intent);
			}
		});
	}

	private void loadData(final boolean isRefresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The action name doubles as the cache key passed to getJSONObject, so the key is
				// the same for every user.
				final String key = "getUserFriendMost";
				Message msg = handler
						.obtainMessage(131081);
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{put("action", key);}
				};
				try {
					// isRefresh is passed through, distinguishing the first load (false) from a
					// pull-down (true).
					msg.obj = app.getJSONObject(key,
							"http://app.example/action/json_201411/userdata.jsp",
							isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:// 返回
			finish();
			break;
		case R.id.ib_search:
			startActivity(new Intent(CareTarento.this, SearchUser.class));
			break;
		}
	}
}
