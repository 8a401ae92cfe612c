/*
 * Lists the entries that match a search key, taken from the pageType argument, in a
 * pull-to-refresh list, and opens a QuanZi screen when a row is tapped. onCreateView builds the
 * list and, on first creation, starts loadData on a background thread. The JSON reply comes back
 * through handler as what 131073, which stores the recomArr array and then creates or notifies
 * MissionAdapter. The adapter reads the array field directly, so the handler must swap in the new
 * array before it creates or notifies the adapter.
 */
package net.lorlarel.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.QuanZi;
import net.tellatra.util.Util;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissionCenter extends Fragment{

	private Context context;
	private AppContext app;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private MissionAdapter listAdapter;
	private BitmapManager bmpManager;
	private JSONObject data;
	private JSONArray array;
	/**
	 * Search key from the fragment arguments; it also goes into the key that loadData builds.
	 */
	private String pageType;	
	
	/**
	 * Fragment arguments persist when the fragment is recreated, so onCreateView reads pageType
	 * back from them.
	 */
	public static MissionCenter newInstance(String pageType){
		MissionCenter fragment = new MissionCenter();
		
		Bundle bundle = new Bundle();
		bundle.putString("pageType", pageType);
		fragment.setArguments(bundle);
		
		return fragment;
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		this.context = inflater.getContext();
		this.app = (AppContext)context.getApplicationContext();
		bmpManager=new BitmapManager(BitmapFactory.decodeResource(getResources(),R.drawable.pic1));
		
		pageType = getArguments().getString("pageType");
		
		FrameLayout.LayoutParams OVERALL_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT ,FrameLayout.LayoutParams.MATCH_PARENT);
		pullListView = new PullToRefreshListView(context);
		pullListView.setLayoutParams(OVERALL_PARAMS);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down loads with isRefresh true; pull-up does nothing, so the list has no
				// paging.
				loadData(true, 131073);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {		
			}			
		});
		listView = pullListView.getRefreshableView();
		
		
		// listAdapter persists while this instance is kept, so a recreated view reuses the loaded rows
		// without loading again.
		if (listAdapter == null) {
			loadData(false, 131073);			
		} else{
			refreshView();			
		}
		
		listView.setBackgroundResource(R.color.white);
		listView.setDivider(getResources().getDrawable(R.color.dark10));
		listView.setSelector(R.drawable.transparent_dark10_selector_simple);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// id is the row's fs_id from getItemId; a row with id 0 or less, including one
				// missing fs_id since optInt gives 0, does not open a screen.
				if (id > 0) {
					Intent intent = new Intent(context, QuanZi.class);
					intent.putExtra("fsid", (int)id);
					startActivity(intent);
				}
			}			
		});		
		
		FrameLayout layout = new FrameLayout(context);
		layout.setLayoutParams(OVERALL_PARAMS);
		layout.addView(pullListView);
		
		return layout;
	}
	
	private void refreshView(){
		if (listView.getAdapter() == null) {
			listView.setAdapter(listAdapter);
		}
	}
	
	private void loadData(final boolean isRefresh, final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {				
				// The message comes from handler, so what is the action code; obj stays null if
				// the request throws, and the handler shows that as a failed load.
				Message msg = handler.obtainMessage(action);
				
				try {
					HashMap<String, Object> params = new HashMap<String, Object>(){{
						put("action", "getFriendSterSearch");
						put("userid", app.getLoginUid());
						put("type", 1);
						put("search_key", URLEncoder.encode(pageType,"utf-8"));
					}};
					// Key made from the action name and the encoded search key, so each pageType
					// value gets its own key.
					String key = "getFriendSterSearch"+URLEncoder.encode(pageType,"utf-8");
					
					msg.obj = app.getJSONObject(key, "http://health-app.example/action/json_201411/guanai_quanzi.jsp", isRefresh, params);
					
				} catch (UnsupportedEncodingException e){
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}	
	
	private Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 131073:
				if (message.obj != null) {
					data = (JSONObject) message.obj;
					// A false or missing type field means failure; the reply's msg text is shown,
					// or load_failed if there is none.
					if (data.optBoolean("type", false)) {
						array = data.optJSONArray("recomArr");
						// A non-empty array creates the adapter the first time and notifies it on
						// later loads; refreshView attaches the adapter only when the list has
						// none yet.
						if (array.length() > 0) {
							if (listAdapter == null) {
								listAdapter = new MissionAdapter();
							} else {
								listAdapter.notifyDataSetChanged();
							}
							refreshView();
						}else{
							if (listAdapter != null) listAdapter.notifyDataSetChanged();
							Util.showToastS(context, R.string.load_empty);
						}
					} else{
						Util.showToastS(context, data.optString("msg", context.getString(R.string.load_failed)));
					}
				} else{
					Util.showToastS(context, R.string.load_failed);
				}
				// Ends the pull-down animation whatever the outcome.
				pullListView.onPullDownRefreshComplete();
				break;
			default:
				break;
			}
		}
	};	
	
	private class MissionAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public MissionAdapter(){
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count and the items come from the array field, which each successful load
			// replaces.
			return array.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return array.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {			
			// fs_id becomes the item id that the click listener reads.
			return getItem(position).optInt("fs_id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			ViewHolder holder = null;
			if (convertView == null) {				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.listitem, null);	
				
				holder.ivLogo = (ImageView) convertView.findViewById(R.id.listitem_iv_logo);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.listitem_tv_title);
				holder.tvContent= (TextView) convertView.findViewById(R.id.listitem_tv_content);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			JSONObject json = getItem(position);		
			String pic = json.optString("fs_headpic");			
			if (!StringUtils.isEmpty(pic) && pic.startsWith("http://")){
				bmpManager.loadBitmap(pic, holder.ivLogo);				
			}
			
			holder.tvTitle.setText(json.optString("fs_name"));
			holder.tvContent.setText(json.optString("fs_note"));
			return convertView;
		}
		
		private class ViewHolder {
			public ImageView ivLogo;
			public TextView tvTitle;
			public TextView tvContent;
		}		
	}
}
