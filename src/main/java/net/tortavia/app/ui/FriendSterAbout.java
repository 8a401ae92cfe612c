/*
 * Shows a pull-to-refresh list of service entries for the logged-in user, and opens a detail
 * screen for a tapped entry. onCreate builds the views, then calls loadfuwuData(false), which
 * fetches the data on a background thread and posts the result to handler. The handler runs on the
 * main thread, merges the returned "fuwuArr" items into ListView_jigou_Adapter by fs_id, and
 * updates the last-updated label. A pull-down calls loadfuwuData(true). The handler also refetches
 * with refresh on when the server's refresh_time is more than an hour old. Each row stores its
 * item's JSON as a tag, and the item click listener passes that tag on to FriendSterNew.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.api.Doc;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSterAbout extends BaseActivity {

	public static final String TAG = "FriendSterNew";

	private AppContext app;
	private BitmapManager bmpManager;
	private Context context;
	
	private ImageView search_jigou;

	private PullToRefreshListView pullListView;
	private ListView tweetListView;
	private ListView_jigou_Adapter listAdapter;

	private Button joinBtn;
	private int fsid;
	private boolean isJoin = false;
	private JSONObject sterListObject;
	private JSONObject friendster;
	private JSONArray tweets;

	/**
	 * Formats the pull header's "last updated" label, for example 03-15 14:05.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Server refresh time in epoch seconds, not milliseconds.
	 */
	private long refreshTime;

	private List<Doc> listdata = new ArrayList<Doc>();

	/**
	 * Receives results posted by loadfuwuData's worker thread, so all view updates below happen on
	 * the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// service list loaded
			case 131088:
				if (msg.obj != null) {
					friendster = (JSONObject) msg.obj;
					tweets = friendster.optJSONArray("fuwuArr");//菜单；
					if (friendster.optBoolean("type", false)) {
						// Staleness test in seconds, for example refresh_time 1000 and now 5000
						// gives 4000 > 3600, so a refreshing reload is started when online. The
						// current data is still shown meanwhile. When refresh_time is missing it
						// defaults to now, so no reload happens.
						long currentTime = new Date().getTime();
						refreshTime = friendster.optLong("refresh_time", currentTime / 1000);
						if (currentTime / 1000 - refreshTime > 3600L) {
							if (app.isNetworkConnected())
								loadfuwuData(true);
						}
						tweets = friendster.optJSONArray("fuwuArr");

						// refreshTime is in seconds, so it is multiplied by 1000 for the
						// millisecond-based Date.
						pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000L)));
						// Merges rather than replaces, so a refresh updates rows with the same
						// fs_id in place and appends new ones.
						listAdapter.addData(tweets.toString());
						tweetListView.setAdapter(listAdapter);
	
					} else {
						// A reply with "type" false carries a server message in "msg", which is
						// shown as a toast.
						Util.toastS(FriendSterAbout.this, friendster.optString("msg"));
					}
				} else {
					// obj is null when getJSONObject threw in the worker thread.
					Util.toastS(FriendSterAbout.this, R.string.load_failed);
				}

				// Runs for success and failure alike, so the pull-down header always stops
				// spinning.
				pullListView.onPullDownRefreshComplete();
				
			}
		}
	};

	/**
	 * Header actions for posting, editing and inviting. They act only while isJoin is true, and
	 * they read fs_id and fs_name from the last loaded friendster object.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isJoin) {
				switch (v.getId()) {
				case R.id.friendster_head_item_share: {
					Intent intent = new Intent(FriendSterAbout.this, PostMoment.class);
					intent.putExtra("isShare", false);
					intent.putExtra("fsid", friendster.optInt("fs_id"));
					intent.putExtra("fsname", friendster.optString("fs_name"));
					startActivity(intent);
					break;
				}
				case R.id.friendster_head_item_setting: {
					Intent intent = new Intent(FriendSterAbout.this, EditFriendSter.class);
					intent.putExtra("friendster", friendster.toString());
					startActivity(intent);
					break;
				}
				case R.id.friendster_head_item_invite: {
					Intent intent = new Intent(FriendSterAbout.this, InviteFriend.class);
					intent.putExtra("user", app.getLoginInfo());
					intent.putExtra("friendsterId", friendster.optInt("fs_id"));
					startActivity(intent);
					break;
				}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AppContext) getApplication();
		context = this;
		// The placeholder bitmap is decoded once and shown by BitmapManager while row images load.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_face_def));

		setContentView(R.layout.friend_ster_about);
		init();
		initview();
		initdata();
	}

	public void init() {
	}

	public void initview() {
		search_jigou = (ImageView) this.findViewById(R.id.search_jigou);
		
		search_jigou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, SearchCircle.class);
				startActivity(intent);
			}
		});

			pullListView = (PullToRefreshListView) findViewById(R.id.friend_ster_listview);
			pullListView.setPullLoadEnabled(false);
			pullListView.setScrollLoadEnabled(false);
			tweetListView = pullListView.getRefreshableView();
			// Starting with "[]" gives the adapter an empty array, so getCount and addData work
			// before the first response arrives.
			listAdapter = new ListView_jigou_Adapter(context, "[]", R.layout.search_jigou_list_item);
			tweetListView.setAdapter(listAdapter);
			tweetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					String fanhui ;
					// The tag holding the item JSON is set on the name TextView in getView. If the
					// clicked view is the row container, the tag is read from its child with that
					// id.
					if(view instanceof TextView){
						fanhui = (String) view.getTag();
					}else{
						TextView tv = (TextView) view.findViewById(R.id.search_circle_txt_name);
						fanhui = (String) tv.getTag();
					}
					
					
					Intent intent = new Intent(context, FriendSterNew.class);
					intent.putExtra("friendster", fanhui);
					startActivity(intent);
				}
			});
			pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					System.out.println("下拉");
					// A pull-down passes true so the request is not served from a cached copy.
					loadfuwuData(true);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					System.out.println("上扬");
				}

			});
		
	}

	public void initdata() {
		// The first load passes false, letting AppContext answer from its cache.
		loadfuwuData(false);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.friend_ster_txt_title:
			finish();
			break;
		}
	}

	/**
	 * Starts a new thread for each call, and always posts exactly one message to handler, with obj
	 * null if the request threw.
	 */
	private void loadfuwuData(final boolean isRefresh) {
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(131088);
				// The cache key is per user, so different logged-in users do not share cached
				// results.
				String key = "getfuwu" + app.getLoginUid();
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getfuwu");
						put("userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					msg.obj = app.getJSONObject(key, "http://app.example/action/json_201411/apppush.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	static class ListItemView { // 自定义控件集合
		public TextView xinxi_title;
		public TextView xinxi_title3;
		public ImageView xinxi_info_image;
		public TextView search_circle_txt_note;
		public TextView xinxi_info_text;

	}

	/**
	 * Holds the list as a JSONArray of objects and renders each one into a search_jigou_list_item
	 * row.
	 */
	public class ListView_jigou_Adapter extends BaseAdapter {
		private Context mContext;
		private JSONArray sterArray;

		private List<Doc> listItems;// 数据集合
		private LayoutInflater listContainer; // 视图容器
		private int itemViewResource; // 自定义项视图源
		
		public ListView_jigou_Adapter(Context c, String jsonArrayString, int resource) {
			mContext = c;
			listContainer = LayoutInflater.from(c); // 创建视图容器关联到指定的Context上
			itemViewResource = resource; // 设置布局ID
			try {
				// For an empty string sterArray stays unset. This activity always passes "[]".
				if (!jsonArrayString.equals(""))
					sterArray = new JSONArray(jsonArrayString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getCount() {
			return sterArray.length();
		}

		public JSONObject getItem(int position) {
			return sterArray.optJSONObject(position);
		}

		public long getItemId(int position) {
			// Items without fs_id report id 0.
			return getItem(position).optInt("fs_id", 0);
		}

		/**
		 * For each incoming object, an existing entry with the same fs_id is overwritten at its
		 * index, otherwise the object is appended. For example, existing ids [5, 7] and incoming
		 * [7, 9] give [5, new 7, 9]. A JSONException stops the merge partway.
		 */
		public void addData(String jsonArrayString) {
			try {
				JSONArray jsonArray = new JSONArray(jsonArrayString);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject jsonObject = jsonArray.optJSONObject(index);
					int i = containsSter(jsonObject.optInt("fs_id"));
					if (i != -1) {
						sterArray.put(i, jsonObject);
					} else {
						sterArray.put(jsonObject);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Linear scan comparing ids through getItemId. It returns the first matching index, or -1
		 * if none matches.
		 */
		public int containsSter(long id) {
			for (int i = 0; i < sterArray.length(); i++) {
				if (getItemId(i) == id)
					return i;
			}
			return -1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// 自定义视图
			ListItemView listItemView = null;

			// Holder pattern: child views are looked up once per inflated row and reused through
			// the row's tag when the row is recycled.
			if (convertView == null) {
				// 获取list_item布局文件的视图
				convertView = listContainer.inflate(itemViewResource, null);

				listItemView = new ListItemView();
				// 获取控件对象

				listItemView.xinxi_title = (TextView) convertView.findViewById(R.id.search_circle_txt_name);

				listItemView.xinxi_title3 = (TextView) convertView.findViewById(R.id.search_circle_txt_time);

				listItemView.xinxi_info_image = (ImageView) convertView.findViewById(R.id.search_circle_img_logo);

				listItemView.search_circle_txt_note = (TextView) convertView.findViewById(R.id.search_circle_txt_note);

				// 设置控件集到convertView
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			JSONObject ster = getItem(position);
			String imgUrl = ster.optString("fs_headpic");
			if (imgUrl != null && !imgUrl.equals("") && imgUrl.startsWith("http://")) {
				bmpManager.loadBitmap(imgUrl, listItemView.xinxi_info_image);
			} else {
				listItemView.xinxi_info_image.setImageResource(R.drawable.logo_default4);
			}
			
			listItemView.xinxi_title.setText(ster.optString("name"));
			listItemView.xinxi_title3.setText(ster.optString("last_comment_time"));

			listItemView.search_circle_txt_note.setText(ster.optString("last_post"));
			
			// The full item JSON is stored here for the item click listener to read.
			listItemView.xinxi_title.setTag(ster.toString());
			return convertView;
		}
	}

}
