/*
 * Shows one group's posts in a pull-to-refresh list, with a header row for the group's logo, name,
 * note and article count. Each load runs on a new thread that fetches a JSON object through the
 * application context and posts it to a Handler. The message code decides whether the handler
 * rebuilds the adapter (first page) or appends to it (next page). The page field is set before
 * each request, read when the request is built, and rolled back when a load-more fails. The json
 * and listAdapter fields outlive the view, so a recreated view can be filled without a new
 * request.
 */
package net.lorlarel.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.PostDetails;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.PostListAdapter;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONObject;

public class SterFragment extends Fragment {

	private Context context;
	private BitmapManager bmpManager;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private PostListAdapter listAdapter;
	/**
	 * Holds the latest response of either load kind; refreshView and getData read it.
	 */
	private JSONObject json;
	
	private int fsid;
	/**
	 * One-based page number; pull-up raises it before the request is sent.
	 */
	private int page = 1;
	private PullToRefreshListView pullListView;
	private ListView listView;
	private ImageView ivLogo;
	private TextView tvFsname, tvFsnote, tvPopularity;
	private AppContext app;
	private LayoutInflater inflater;
	/**
	 * Seconds since the epoch, not milliseconds.
	 */
	private long refreshTime;
	private String labelName = "";
	
	/**
	 * The arguments are read back in onCreate; a lookType of 1 makes refreshView toggle the
	 * activity's post and join buttons.
	 */
	public static SterFragment newInstance(int fsid, int lookType){
		SterFragment sf = new SterFragment();
		Bundle b = new Bundle();
		b.putInt("fsid", fsid);
		b.putInt("lookType", lookType);
		sf.setArguments(b);
		return sf;
	}
	
	private View.OnClickListener onClickListener;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments returns null unless arguments were set, as newInstance does.
		fsid = bundle.getInt("fsid");
		lookType = bundle.getInt("lookType", 0);
		onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				
				}
			}
		};
	}
	
	/**
	 * Counts automatic refreshes caused by stale data; it stops them after three, and the shown
	 * code never resets it.
	 */
	private int retryTime = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		wrapParams.gravity = Gravity.CENTER;
		context = inflater.getContext();
		this.inflater = inflater;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.banner));
		app = (AppContext) context.getApplicationContext();
		
		ViewGroup group = new FrameLayout(getActivity());
		group.setLayoutParams(params);
		
		pullListView = new PullToRefreshListView(context);
		pullListView.setLayoutParams(params);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Going back to page 1 makes the handler build a new adapter instead of appending.
				page = 1;
				loadData(true, LOAD_FOR_STER);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// If this load fails the handler takes the page back down, so a failed page 3
				// leaves page at 2 for the next try.
				page += 1;
				loadData(true, LOAD_FOR_MORE_STER);
			}
		});
		
		listView = pullListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(getResources().getDrawable(R.color.black_e5));
		listView.setSelector(R.color.transparent);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(view.getTag() != null){
					JSONObject obj = (JSONObject) view.getTag();
					if(id > 0){
						Intent intent = new Intent(context, PostDetails.class);
						intent.putExtra("fsArtId", (int)id);
						intent.putExtra("fsType", obj.optInt("fs_type", 0));
						startActivity(intent);
					}else{
						String url = obj.optString("urladdress");
						if(!StringUtils.isEmpty(url) && url.startsWith("http://")){
							Uri uri = Uri.parse(url);
				            Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);  
				            startActivity(intent2);
						}
					}
				}
			}
		});
		
		// The header is inflated on each view creation, but refreshView adds it only while the
		// list has no header.
		v = inflater.inflate(R.layout.quan_zi, null);
		ivLogo = (ImageView) v.findViewById(R.id.quan_iv_logo);
		tvFsname = (TextView) v.findViewById(R.id.quan_tv_name);
		tvFsnote = (TextView) v.findViewById(R.id.quan_tv_note);
		tvPopularity = (TextView) v.findViewById(R.id.quan_tv_popularity);
		
		// The loaded adapter is kept on the fragment, so when the view is created again it is shown
		// without a new request.
		if(listAdapter != null)
			refreshView();
		else
			loadData(true, LOAD_FOR_STER);

		group.addView(pullListView);
		return group;
	}
	private View v;
	private void refreshView(){
		// Needs json and listAdapter to be set already, which the LOAD_FOR_STER branch does before
		// calling it.
		String url = json.optString("fs_headpic");
		
		if(!StringUtils.isEmpty(url) && url.startsWith("http://"))
			bmpManager.loadBitmap(url.replace("_100.", "_550."), ivLogo);
		tvFsname.setText(json.optString("fs_name", "妙圈"));
		tvFsnote.setText(json.optString("fs_note"));
		tvPopularity.setText(json.optInt("fs_article_num", 0) + "");
		
		if(listView.getHeaderViewsCount() < 1)
			listView.addHeaderView(v);
		listView.setAdapter(listAdapter);
		
		long time = new Date().getTime();
		// With no refresh_time the value is now, so the age is zero and no auto refresh runs.
		// Example: now 10000 and refresh_time 6000 give 4000 > 3600, so a pull refresh starts
		// while the network is up.
		refreshTime = json.optLong("refresh_time", time / 1000);
		pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000)));
		// data older than an hour: refresh automatically, at most three times
		if(time / 1000 - refreshTime > 3600 && app.isNetworkConnected() && retryTime < 3){
			pullListView.doPullRefreshing(true, 0);
			retryTime ++;
		}
		// pagesize acts as the page count: pagesize 5 with page 2 enables pull-up, and page 5
		// disables it. With no pagesize it equals page, which disables it.
		int size = json.optInt("pagesize", page);
		if(size > page)
			pullListView.setPullLoadEnabled(true);
		else
			pullListView.setPullLoadEnabled(false);
		Activity activity = getActivity();
		// is_chengyuan 0 shows the join button and hides the post button; any other value does the
		// reverse.
		if(lookType == 1 && activity != null){
			int is_chengyuan = json.optInt("is_chengyuan", 0);
			if(is_chengyuan == 0){
				View v = activity.findViewById(R.id.quan_btn_post);
				if(v != null)
					v.setVisibility(View.INVISIBLE);
				v = activity.findViewById(R.id.quan_btn_join);
				if(v != null)
					v.setVisibility(View.VISIBLE);
			}else{
				View v = activity.findViewById(R.id.quan_btn_post);
				if(v != null)
					v.setVisibility(View.VISIBLE);
				v = activity.findViewById(R.id.quan_btn_join);
				if(v != null)
					v.setVisibility(View.GONE);
			}
		}
	}
	
	public JSONObject getData(){
		return json;
	}
	
	/**
	 * Lets the host reload the first page, for example after a change made elsewhere.
	 */
	public void refreshData(){
		page = 1;
		loadData(true, LOAD_FOR_STER);
	}
	
	/**
	 * A Handler built with no argument binds to the Looper of the thread creating the fragment, so
	 * handleMessage runs there and may touch views when that is the main thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_FOR_STER:
				if(msg.obj != null){
					json = (JSONObject) msg.obj;
					// A true "type" marks success; otherwise the server's msg is shown, or a
					// generic error text if it has none.
					if(json.optBoolean("type", false)){
						listAdapter = new PostListAdapter(context, json);
						refreshView();
					}else
						Util.showToastS(context, json.optString("msg", context.getString(R.string.unknow_error)));
				}else
					Util.showToastS(context, R.string.load_failed);
				// Runs on success and on failure, so the pull-down indicator always stops.
				pullListView.onPullDownRefreshComplete();
				break;
			case LOAD_FOR_MORE_STER:
				if(msg.obj != null){
					json = (JSONObject) msg.obj;
					if(json.optBoolean("type", false)){
						// Relies on the adapter made by an earlier first-page load.
						listAdapter.addData(json.optJSONArray("artArr"));
						listAdapter.notifyDataSetChanged();
						int size = json.optInt("pagesize", page);
						if(size > page)
							pullListView.setPullLoadEnabled(true);
						else
							pullListView.setPullLoadEnabled(false);
					}else
						Util.showToastS(context, json.optString("msg", context.getString(R.string.unknow_error)));
				}else
					Util.showToastS(context, R.string.load_failed);
				// A failed or empty response gives the page number back, so the next pull-up asks
				// for the same page again.
				if(msg.obj == null || !json.optBoolean("type", false))
					page -= 1;
				pullListView.onPullUpRefreshComplete();
				break;
			// Expects a Result. On success it reloads page 1 and shows a centered custom toast,
			// and then shows the result message either way.
			case LOAD_FOR_POST_STER:
				if(msg.obj != null){
					Result res = (Result) msg.obj;
					if(res.OK()){
						page = 1;
						loadData(true, LOAD_FOR_STER);
						Toast toast = new Toast(context);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setView(inflater.inflate(R.layout.signin_toast, null));
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					}
					Util.showToastS(context, res.getMessage());
				}else{
					Util.showToastS(context, R.string.unknow_error);
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	private int lookType;
	@SuppressWarnings("serial")
	private void loadData(final boolean b, final int action){
		new Thread(){
			
			@Override
			public void run() {
				// Any exception leaves msg.obj null, which the handler reports as a failed load;
				// the message is still sent, so the refresh indicator stops.
				Message msg = handler.obtainMessage(action);
				try {
					Map<String, Object> map = new HashMap<String, Object>(){
						{
							put("action", "getFriendSterArticle");
							put("fs_id", fsid);
							put("look_type", lookType);
							put("userid", app.getLoginUid());
							put("pages", page);
							// labelName starts empty, so without a label this sends an empty tag
							// name.
							put("fs_tag_name", URLEncoder.encode(labelName, "utf-8"));
						}
					};
					// The key joins the same parameters, so each group, look type, label and page
					// gets its own key.
					String key = "getFriendSterArticle" + fsid + "_" + lookType + "_" + URLEncoder.encode(labelName, "utf-8") + "_" + page;
					msg.obj = app.getJSONObject(key, "http://api.quanzi.example/action/json_201411/guanai_quanzi.jsp", b, map);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
			
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The three codes differ, which lets one handler tell the load kinds apart by msg.what.
	 */
	private  final int LOAD_FOR_STER = 0x20001;
	private  final int LOAD_FOR_MORE_STER = 0x20023;
	private  final int LOAD_FOR_POST_STER = 0x2000C;
}
