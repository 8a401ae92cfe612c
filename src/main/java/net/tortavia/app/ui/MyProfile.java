/*
 * Shows one user's profile header above a paged list of their posts: loadData fetches each page as
 * JSON on a background thread and posts message 131081 to uiHandler. The handler stores the
 * response in user, calls refreshView and enables or disables pull-up paging. The action field
 * tells refreshView whether a response comes from a pull-up append (131107) or from a reload from
 * page 1 (131081). During a reload, page and pageCount track how far the reload has caught up. A
 * broadcast receiver patches the header or list when profile, avatar or post data changes
 * elsewhere. onDestroy writes the merged list back to the disk cache under the page-1 key.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.PlazaListAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心界面
 *
 */
public class MyProfile extends BaseActivity {
	public final static String TAG ="MyProfile";
	private AppContext app;
	
	private PullToRefreshListView pullListView;
	/**
	 * Static reference that onCreate assigns the same Handler as uiHandler, so messages can be
	 * posted without an instance; each new MyProfile overwrites it.
	 */
	public static Handler handler;
	private Handler uiHandler;
	private ListView listView;
	private PlazaListAdapter plazaListAdapter;
	private View headView;
	private TextView txtTitle;
	private Button button;
	private TextView txtUserName;
	private TextView txtUserAge;
	private TextView txtComments;
	private TextView txtFans;
	private TextView txtFollowers;
	private ImageView imgSexFemale;
	private ImageView imgSexMale;
	private ImageView imgLogo;
	
	private ProgressBar progressBar;	
	private BitmapManager bmpManager;	
	/**
	 * Last profile response; null until the first load arrives, then edited in place by the
	 * receiver and cached in onDestroy.
	 */
	private JSONObject user;	
	private BroadcastReceiver myReceiver;
	/**
	 * Highest page loaded into the list; onPullUpToRefresh raises it and a failed pull-up lowers
	 * it again.
	 */
	private int page;
	/**
	 * Number of pages re-fetched so far during a reload from page 1; reset to 0 before each
	 * reload.
	 */
	private int pageCount;
	/**
	 * Taken from the response's "pagesize" and compared with page as a total page count; for
	 * example page 3 and pageSize 3 turn pull-up loading off.
	 */
	private int pageSize;
	private long refreshTime;
	private int action;
	private int userId;
	/**
	 * Natural measured height of the header, used as the base height when the stretch gesture
	 * enlarges it.
	 */
	private int headHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.myprofile);
		this.app = (AppContext)getApplication();
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.logo_default1));
		// Without a "userid" extra this shows the logged-in user's own profile, which unlocks
		// editing and the receiver's own-profile cases.
		this.userId = getIntent().getIntExtra("userid", this.app.getLoginUid());
		MyProfile.handler = this.uiHandler = new Handler() {
			Result result;
			
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131073:
					// reload from the first page
					progressBar.setVisibility(View.VISIBLE);
					pageCount = 0;
					action = 131081;
					loadData(userId, 1, true);
					break;
				case 131081:
					if (msg.obj != null) {
						user = (JSONObject)msg.obj;
						// A true "type" flag marks a successful response; otherwise the server's
						// "msg" is shown and the list is left as it was.
						if (user.optBoolean("type",false)) {
							pageSize = user.optInt("pagesize", 1);
							long currentTime = new Date().getTime();
							refreshTime = user.optLong("refresh_time", currentTime);
						    // refresh_time is compared in seconds. Example: now 4,000,000,000 ms
						    // is 4,000,000 s; with refresh_time 3,995,000 the gap is 5000 > 3600,
						    // so the same page is fetched again with isRefresh true. Meanwhile
						    // refreshView still shows the older data.
						    if ((currentTime / 1000) - refreshTime > 3600 && app.isNetworkConnected()) {
							  action = 131081;
							  loadData(userId, page, true);		
						    }						
							refreshView();
							if (page >= pageSize) {
								pullListView.setPullLoadEnabled(false);
							} else {
								pullListView.setPullLoadEnabled(true);
							}
						} else {
							Util.toastL(MyProfile.this, user.optString("msg"));
						}
					}else {						
						Util.toastL(MyProfile.this, R.string.load_failed);
					}
					progressBar.setVisibility(View.INVISIBLE);
					// Pages above 1 are only requested by the pull-up listener, so only those
					// loads need the footer's loading state closed.
					if (page > 1) {
						pullListView.onPullUpRefreshComplete();
					}
					// Undoes the page++ from onPullUpToRefresh when that load failed, so the next
					// pull requests the same page again.
					if (action == 131107 && (msg.obj == null || !user.optBoolean("type", false))) {
						page--;
					}
					break;
				case 131085:
					// result of the follow request
					result = (Result)msg.obj;
					if (result.OK()) {
						// After a successful follow, a full reload brings the new follow state and
						// counts from the server.
						uiHandler.sendEmptyMessage(131073);
						button.setText("已关注");
					}else {
						button.setText("关注失败");	
						button.setClickable(true);
					}
					break;
				}
			}
		};
		this.pullListView = (PullToRefreshListView)findViewById(R.id.myprofile_list);
		// Pull-down refresh is disabled here; the touch listener's stretch gesture starts reloads
		// instead, and only pull-up paging stays enabled.
		this.pullListView.setPullRefreshEnabled(false);		
		this.pullListView.setBackgroundResource(R.color.tweet_list_btn_up);
		this.pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The action is set before the request so the response is appended to the list
				// rather than rebuilt from the head.
				page++;
				action = 131107;
				loadData(userId, page, true);
			}
		});
		this.listView = this.pullListView.getRefreshableView();
		this.txtTitle = (TextView)findViewById(R.id.tv_title);
		this.progressBar = (ProgressBar)findViewById(R.id.myprofile_progress_loading);
		this.headView = LayoutInflater.from(this).inflate(R.layout.myprofile_part, null);
		button = (Button)headView.findViewById(R.id.myprofile_edit);
		this.txtUserName = (TextView)headView.findViewById(R.id.myprofile_txt_nick);
		this.txtUserAge = (TextView)headView.findViewById(R.id.myprofile_txt_age);
		this.txtComments = (TextView)headView.findViewById(R.id.myprofile_comments_count);
		this.txtFans = (TextView)headView.findViewById(R.id.myprofile_fans_count);
		this.txtFollowers = (TextView)headView.findViewById(R.id.myprofile_followers_count);
		this.imgSexFemale = (ImageView)headView.findViewById(R.id.myprofile_img_sex_female);
	    this.imgSexMale = (ImageView)headView.findViewById(R.id.myprofile_img_sex_male);
	    this.imgLogo = (ImageView)headView.findViewById(R.id.myprofile_img_icon);
	    // Measures the inflated header to get headHeight. Without layout params it assumes
	    // match-parent width and 256dp height; height is measured exactly only when positive,
	    // otherwise unconstrained.
	    ViewGroup.LayoutParams p = headView.getLayoutParams();
        if (p == null) {
        	p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Util.dip2px(this.app,256));
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
        	childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
        	childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        this.headView.measure(childWidthSpec, childHeightSpec);
        this.headHeight = this.headView.getMeasuredHeight();
        // Once measured, the header is fixed at 256dp with AbsListView params, the type a ListView
        // header row needs.
        this.headView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				Util.dip2px(this.app,256)));
	    // The adapter starts from an empty JSON array; the first response fills it through
	    // refreshView.
	    this.plazaListAdapter = new PlazaListAdapter(this, "[]");
		this.listView.addHeaderView(headView);
		this.listView.setVerticalScrollBarEnabled(false);
		this.listView.setDividerHeight(Util.dip2px(this,12));
		this.listView.setAdapter(plazaListAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header occupies position 0, so tapping it is ignored. Rows carry their post
				// JSON string as the view tag.
				int pos = position - 1;
				if (pos >= 0) {
				  Intent intent = new Intent(MyProfile.this,TweetDetailsNew.class);
				  intent.putExtra("tweet", (String)view.getTag());
				  startActivity(intent);
				}
			}			
		});
		// Stretch gesture while the list is scrolled to the top. Dragging down grows the header by
		// a third of the drag, so 300 px becomes headHeight + 100. On release the header returns
		// to 256dp, and a drag of more than 384 px reloads from page 1.
		this.listView.setOnTouchListener(new ListView.OnTouchListener() {
			private float startTouch;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float currentTouch;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:				
		            if (listView.getFirstVisiblePosition() == 0
		            		&& listView.getChildAt(0).getTop() >= 0) {				   
			            // The start point is only recorded when the header is fully visible, so a
			            // drag that begins mid-list does not stretch.
			            startTouch = event.getY();		           
		            }	
				    break;	
				case MotionEvent.ACTION_MOVE:
					currentTouch = event.getY();
					if (listView.getFirstVisiblePosition() == 0
		            		&& listView.getChildAt(0).getTop() >= 0) {				  
						if (currentTouch - startTouch > 0) {
							headView.setLayoutParams(new AbsListView.LayoutParams(
									AbsListView.LayoutParams.MATCH_PARENT,
									headHeight + (int)Math.abs(currentTouch - startTouch) / 3));	
							headView.invalidate();
						}
		            }
					break;
				case MotionEvent.ACTION_UP:
					headView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							Util.dip2px(app,256)));
					headView.invalidate();
					currentTouch = event.getY();
					// Release only reloads when the first row's top is exactly 0, which is
					// stricter than the >= 0 check used while moving.
					if (listView.getFirstVisiblePosition() == 0
		            		&& listView.getChildAt(0).getTop() == 0) {				  
						if (currentTouch - startTouch > 128 * 3) {
							progressBar.setVisibility(View.VISIBLE);
				            pageCount = 0;
				    		action = 131081;
				            loadData(userId, 1, true);
				        }
					}					
					break;
				}
				// Returning false lets the ListView still scroll and dispatch item clicks.
				return false;
			}			
		});		
		// The first load passes isRefresh false, unlike later reloads, which pass true.
		this.page = 1;
		this.pageCount = 0;
		this.action = 131081;
		loadData(this.userId, this.page, false);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		intentFilter.addAction("jk.tortavia.com.cn.PROFILE");
		this.myReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {  
		        switch(intent.getIntExtra("action", 0)) {
		    	case 131080:
		    		// avatar changed
		    		String url = intent.getStringExtra("url");
		    		if (userId == app.getLoginUid() 
		    			&& !StringUtils.isEmpty(url) && url.startsWith("http://")) {
		    			bmpManager.loadBitmap(url, imgLogo);
		    			try {
							if (user != null) user.put("mem_headpic", url);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    		}
		    		break;
		    	case 131079:
		    		// profile data changed
		    		if (userId == app.getLoginUid()) {
		    			User user = app.getLoginInfo();
		                txtUserName.setText(user.getName());  
		    			txtUserAge.setText(user.getAge() + "岁"); 
	        			imgSexMale.setVisibility(View.VISIBLE);
	        			imgSexFemale.setVisibility(View.VISIBLE);
		    			// Both icons are shown first and then hidden by value: gender 1 keeps only
		    			// male, 2 keeps only female, and any other value hides both.
		    			if (user.getGender() != 1) {
		    				imgSexMale.setVisibility(View.GONE);
		    			} 
		    			if (user.getGender() != 2) {
		    				imgSexFemale.setVisibility(View.GONE);
		    			}
		    			if (MyProfile.this.user != null) try {
							MyProfile.this.user.put("mem_name", user.getName());
							MyProfile.this.user.put("mem_age", user.getAge());
							MyProfile.this.user.put("mem_sex", user.getGender());
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    		}
		    		break;
		    	case 131082:
		    		// Reloads the own profile from page 1 the same way the 131073 message does.
		    		if (userId == app.getLoginUid() && plazaListAdapter != null) {
		    			progressBar.setVisibility(View.VISIBLE);
			            pageCount = 0;
			    		action = 131081;
			            loadData(userId, 1, true);			    		
		    		}
		    		break;
		    	case 131093:
		    		if (userId == app.getLoginUid() && plazaListAdapter != null) {
		    			progressBar.setVisibility(View.VISIBLE);
			            pageCount = 0;
			    		action = 131081;
			            loadData(userId, 1, true);			    		
		    		}
		    		break;
		    	case 131083:
		    		if (plazaListAdapter != null) {
		    			try {
		    				JSONObject jsonObject = new JSONObject(intent.getStringExtra("tweet"));
						    // The list is only redrawn when putObject returns true.
						    if (plazaListAdapter.putObject(jsonObject)) {
							    plazaListAdapter.notifyDataSetChanged();
						    }
		    			} catch (JSONException e) {
					        e.printStackTrace();
				        }
		    		}
		    		break;
		    	case 131084:
		    		if (plazaListAdapter != null) {
		    			try {
		    				JSONObject jsonObject = new JSONObject(intent.getStringExtra("tweet"));
						    if (plazaListAdapter.putObject(jsonObject)) {
							    plazaListAdapter.notifyDataSetChanged();
						    }
		    			} catch (JSONException e) {
					        e.printStackTrace();
				        }
		    		}
		    		break;
		    	}
			}
		};
		// Paired with unregisterReceiver in onDestroy; both actions in the filter arrive at the
		// same switch on the "action" extra.
		registerReceiver(this.myReceiver, intentFilter);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.myprofile_img_icon:	
			List<String> strings = new ArrayList<String>();
			// Falls back to a fixed URL when there is no usable avatar. A "_100." segment is
			// swapped for "_550.", so "a_100.jpg" becomes "a_550.jpg".
			String imgUrl = user != null ? user.optString("mem_headpic") : "";
            if (imgUrl == null || imgUrl.equals("") || !imgUrl.startsWith("http://"))
            		imgUrl = "http://health.example";
            if (imgUrl.contains("_100."))
                strings.add(imgUrl.replace("_100.", "_550."));
            else
            	strings.add(imgUrl);
			Intent intent = new Intent(this, ImageShower.class);
			intent.putStringArrayListExtra("images", (ArrayList<String>) strings);
			startActivity(intent);
			break;
		case R.id.myprofile_edit:
			// On the own profile the button opens the editor. Otherwise it sends a follow request,
			// but only while "atten" is 0.
			if (userId == app.getLoginUid()) {
			    Intent intent2 = new Intent(this,EditMyProfile.class);
			    startActivity(intent2);
			}else {
			    if (user != null && user.optInt("atten", 0) == 0) {
			    	// The button stays unclickable until the result arrives; only a failed result
			    	// makes it clickable again.
			    	button.setClickable(false);
				    button.setText("关注中");
				    new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = new Message();
						    msg.what = 131085;
			                // A default Result stays in msg.obj if addAtten throws, so the
			                // handler's result.OK() check has an object to call.
			                msg.obj = new Result();
					    	try {
					    		msg.obj = ApiClient.addAtten(app, app.getLoginUid(), userId);
				   		} catch (AppException e) {
							e.printStackTrace();
						}
					    	uiHandler.sendMessage(msg);
						}	
					}).start();
			    }
		    }
			break;
		case R.id.myprofile_item_followers_count:
			// The counts are the integers refreshView wrote as text, so parseInt reads back the
			// server's numbers.
			if (Integer.parseInt(txtFollowers.getText().toString()) > 0) {
				intent = new Intent(this, MyAttens.class);
				intent.putExtra("userid", userId);
				startActivity(intent);
			}else {				 
				Util.toastS(this, "您还没有关注任何人");
			}
			break;
		case R.id.myprofile_item_fans_count:
			if (Integer.parseInt(txtFans.getText().toString()) > 0) {
				intent = new Intent(this, MyFans.class);
				intent.putExtra("userid", userId);
				startActivity(intent);
			}else {				
				Util.toastS(this, "还没有人关注你");
			}
			break;
		case R.id.myprofile_item_comments_count:
			if (Integer.parseInt(txtComments.getText().toString()) > 0) {
				intent = new Intent(this, RelatedToMe.class);
				intent.putExtra("userid", userId);
				startActivity(intent);
			}else {				
				Util.toastS(this, "您还没有留下任何足迹");
			}
			break;
		}		
	}
	
	/**
	 * Runs the request on a new thread and always posts 131081, with obj left null on failure. The
	 * cache key separates pages and viewers; for example login uid 5 viewing friend 12, page 3,
	 * gives "sterfrienduser512_3".
	 */
	private void loadData(final int friendid, final int page, final boolean isRefresh) {		
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String,Object> params = new HashMap<String,Object>(){
					{
						// Own profile and another user's profile use different action names,
						// matching the two key prefixes below.
						put("action",app.getLoginUid() == friendid ?"getsteruser":"sterfrienduser");
						put("userid",app.getLoginUid());
						put("friend_userid",friendid);
						put("pages",page);
						put("pic", "all");
					}
				};
				String key;
				if (friendid == app.getLoginUid()) {
				    key = "getsteruser" + friendid + page;
				}else {
				    key = "sterfrienduser" + app.getLoginUid() + friendid + "_" + page;
				}
				Message msg = uiHandler.obtainMessage(131081);				
				try {
					msg.obj = app.getJSONObject(key, "http://health.example/action/json_201411/jigou.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				uiHandler.sendMessage(msg);
			}
			
		}).start();
	}
	
	/**
	 * Pull-up responses are appended. Otherwise pages go into the adapter head one by one until
	 * pageCount reaches page, then putTempToData applies them. With page 3, a reload fetches page
	 * 1, then 2, then 3, each response returning here with action still 131081.
	 */
	private void refreshView() {
		if (this.action == 131107){
		    plazaListAdapter.addData(user.optJSONArray("artArr").toString());		    
		}else {
		    plazaListAdapter.addDataToHead(user.optJSONArray("artArr").toString());
		    this.pageCount++;
		    if (this.pageCount >= page)
		    	plazaListAdapter.putTempToData();
		    else
		    	loadData(this.userId, this.pageCount + 1, true);
		}
		plazaListAdapter.notifyDataSetChanged();							
		String imgUrl = user.optString("mem_headpic");
		if (imgUrl != null && !imgUrl.equals("") && imgUrl.startsWith("http://")){
			bmpManager.loadBitmap(imgUrl, imgLogo);
		}else{
			imgLogo.setImageResource(R.drawable.logo_default1);
		}
		txtUserName.setText(user.optString("mem_name","游客"));
		txtUserAge.setText(user.optInt("mem_age", 0) + "岁");
		imgSexMale.setVisibility(View.VISIBLE);
		imgSexFemale.setVisibility(View.VISIBLE);
		if (user.optInt("mem_sex", 0) != 1) {
			imgSexMale.setVisibility(View.GONE);
		} 
		if (user.optInt("mem_sex", 0) != 2) {
			imgSexFemale.setVisibility(View.GONE);
		}
		txtComments.setText("" + user.optInt("friendster_comment_num", 0));
		txtFans.setText("" + user.optInt("friend_fans_num", 0));
		txtFollowers.setText("" + user.optInt("friend_atten_num", 0));
		if (this.userId != this.app.getLoginUid()) {
		    // "atten" 0, 1 and any other value map to three follow labels; the title shows the
		    // other user's name, defaulting when it is absent.
		    button.setText(user.optInt("atten", 0) == 0?"关注":user.optInt("atten", 0) == 1?"已关注":"相互关注");
		    txtTitle.setText(user.optString("mem_name","游客"));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {			
			finish();
		}
		// Back always finishes and consumes the key; other keys fall through to the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered first, so no broadcast can edit user while it is being cached below.
		unregisterReceiver(myReceiver);
		super.onDestroy();
		try {
			// Stores the adapter's data as "artArr" under the page-1 key that loadData uses, so a
			// later cached page-1 load returns the list as shown here, including the receiver's
			// edits.
			if (this.plazaListAdapter != null && this.user != null) {
				this.user.put("artArr",this.plazaListAdapter.getData());
				String key;
				if (userId == app.getLoginUid()) {
				    key = "getsteruser" + userId + "1";
				}else {
				    key = "sterfrienduser" + app.getLoginUid() + userId + "_1";
				}
				app.setDiskCache(key, user.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
	}

}
