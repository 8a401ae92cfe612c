/*
 * Shows a paged list of the user's consultation threads, fetched as JSON, and opens a thread when
 * a row is tapped. loadData runs each request on a background thread and posts one Message to
 * txHandler: what holds the page count or a negative error code, arg1 the action (1 first load, 2
 * pull-down refresh, 3 next page), and obj the list or the exception. The handler runs on the UI
 * thread, where it replaces or extends tixinglistData. The adapter reads that same list, so
 * notifyDataSetChanged redraws it. Per-user flags live in the "data" SharedPreferences and are
 * read through readMode and written through saveMode.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.json.JSONObject;

public class DoctorChatList extends BaseActivity  {
	
	private Context context = this;
	private AppContext app;
	private TextView tvTitle;
	private LoadingDialog loading;
	private User user;
	private TextView tixinglist_text;
	private PullToRefreshListView tixinglist;
	private ListView lvMsg;
	private DoctorChatListAdapter tixinglistAdapter;
	private int tixinglistSumData; 
	private List<Doc> tixinglistData = new ArrayList<Doc>();
	/**
	 * mnCurpage is the last page requested. mnPageCount is the page count from the last successful
	 * response, taken from msg.what.
	 */
	int mnCurpage = 1;
	int mnPageCount = 0;
	/**
	 * Seconds since the epoch, as sent by the server. It is compared against
	 * currentTimeMillis/1000 and multiplied by 1000 for the refresh label.
	 */
	long refresh_time = 0;
	/**
	 * Filled from the response and handed on to DoctorChatContentStart when a new question is
	 * started.
	 */
	String datestr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.doctorchat_list);
		user = app.getLoginInfo();
		initview();
		initData();
	}
	/**
	 * Assigned in initData, which onCreate calls after initview. The refresh listener reads this
	 * field only when a pull happens, so it is set by then.
	 */
	private Handler txHandler;
	public void initview() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(UIHelper.finish(this));		
		
		tixinglistAdapter = new DoctorChatListAdapter(this,
				tixinglistData, R.layout.doctorchat_list_item);
		
		tixinglist = (PullToRefreshListView)findViewById(R.id.listview);
		tixinglist.setPullLoadEnabled( false );
		tixinglist.setScrollLoadEnabled( true );
		
		lvMsg = tixinglist.getRefreshableView();
		lvMsg.setDivider(getResources().getDrawable(R.color.tweet_list_btn_down));
		lvMsg.setDividerHeight(1);
		lvMsg.setAdapter(tixinglistAdapter);
		
		lvMsg.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
        });
		
		tixinglist.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets paging and requests index 0, as the first load does, but with
                // action 2 so the request is flagged as a refresh.
                mnCurpage = 1;
                mnPageCount = 0;
                loadData(0, txHandler, 2);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {                                                                 
                // Loads more only while pages remain. For example, mnCurpage 1 and mnPageCount 3
                // requests page 2. The counter is raised before the response arrives; the handler
                // lowers it again if the load fails.
                if(mnCurpage<mnPageCount){
                	mnCurpage=mnCurpage+1;
                	loadData(mnCurpage, txHandler, 3);  
                }
            }
        });	
	}
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_doctor_list:
				Intent intent = new Intent(context,DoctorList.class);
				startActivity(intent);
				break;
			case R.id.img_history:
				Intent intent_history = new Intent(context,DoctorChatHistory.class);
				startActivity(intent_history);
				break;
			case R.id.ll_tiwen:
				Intent intent_start = new Intent(context,DoctorChatContentStart.class);
				intent_start.putExtra("datestr", datestr);
				// Request code 3 is the one onActivityResult handles.
				startActivityForResult(intent_start, 3);
				break;
		}
    }
	
	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success the started screen returns the new problem id in "id" (0 if absent). The
		// thread then opens as the user's own, with yi_pinglun 0.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 3:
					Intent intent = new Intent(context,DoctorChatContent.class);
					intent.putExtra("id", data.getIntExtra("id", 0));
					intent.putExtra("yi_pinglun", 0);
					intent.putExtra("is_my", true);
					startActivity(intent);
					break;
			}
		}
 		super.onActivityResult(requestCode, resultCode, data);
 	}

	public void init() {
		
	}

	private void initData() {
        txHandler = new Handler() {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                if (loading != null) loading.dismiss();
                // A non-negative what means success; its value is the page count from the
                // response.
                if (msg.what >= 0) {
                	mnPageCount = msg.what;
                    List<Doc> list = (List<Doc>) msg.obj;
                    switch (msg.arg1) {
                        case 1:
                        case 2:
                        	// Actions 1 and 2 replace the whole list.
                        	tixinglistData.clear();
                        	tixinglistData.addAll(list);
                        	break;
                        case 3:
                        	// append only items whose problem_id is not listed yet
                    		if(tixinglistData.size()>0){
                        		for(Doc et_msg : list){
    								boolean b = true;
    								// Linear scan per incoming item. For example, with listed ids
    								// {5,7} and incoming {7,9}, only 9 is appended.
    								for(Doc et : tixinglistData){
    									if(et_msg.get("problem_id").equals(et.get("problem_id"))){
    										b = false;
    										break;
    									}
    								}
    								if(b) {
    									tixinglistData.add(et_msg);
    									
    								}
    							}	
    						}else{
    							tixinglistData.addAll(list);
    						}
                        	break;
                        default:
                            break;
                    }
                    tixinglistAdapter.notifyDataSetChanged();
                    tixinglist.onPullDownRefreshComplete();
                    tixinglist.onPullUpRefreshComplete();
                    // Turns off scroll-loading on the last page. For example, page 3 of 3 gives
                    // false.
                    tixinglist.setHasMoreData(mnCurpage < mnPageCount);
                    if (msg.arg1 == 1){
                    	// Label expects milliseconds; refresh_time is in seconds.
                    	tixinglist.setLastUpdatedLabel(refresh_time*1000);
                    }
                } else if (msg.what == -1 && msg.obj instanceof AppException) {
                    ((AppException) msg.obj).makeToast(context);
                }
                // Undoes the increment made before a failed next-page load, so the next pull-up
                // asks for the same page again.
                if (msg.what < 0 && msg.arg1 == 3) {
                	mnCurpage = mnCurpage - 1;
                }
                // Resets the pull indicators on failure as well, so they do not stay spinning.
                if (msg.arg1 == 2 || msg.arg1 == 3) {
                	tixinglist.onPullDownRefreshComplete();
                	tixinglist.onPullUpRefreshComplete();
                }
            }
        };
        // The first load uses action 1, so isRefresh stays false and the day-old check below
        // applies.
        mnCurpage = 1;
        mnPageCount = 0;
        loadData(0, txHandler, 1);
    }
	/**
	 * Sends exactly one message per call. The only exception is the stale redirect, which returns
	 * early and leaves the message to the new load.
	 */
	private void loadData(final int pageIndex, final Handler handler, final int action) {
        new Thread() {
            public void run() 
            {
                Message msg = new Message();
            	boolean isRefresh = false;
            	// Only the first load (action 1) passes isRefresh false.
            	if(action==2||action==3){
            		isRefresh = true;
            	}
                HashMap<String, Object> cansu = new HashMap<String, Object>(){  
                    {   
                        put("action", "getIndex");  
                        put("pages", pageIndex);  
                        put("userid", user.getUid()); 
                    }  
                };
                if(pageIndex==1){
                    mnPageCount = 0;
                }
                // Key combines user id, page index and the currently known page count.
                String key = "JSON_CHUNYU_getIndex_"+user.getUid()+"_"+pageIndex+"_"+mnPageCount;
                try {
                	JSONString favoriteList = app.getJSONArray(pageIndex,key,"http://health.example/action/json/chunyu.jsp", isRefresh,cansu);
                	List<Doc> favoritelist = new ArrayList<Doc>();
                	// Only the first object of the returned array is read. Paging data, flags and
                	// the list all come from it.
                	JSONObject jo = favoriteList.getArrry().getJSONObject(0);
        			if(jo.has("refresh_time")){
        				refresh_time = jo.getLong("refresh_time");
        				// cached data older than a day is reloaded from the server
        				if(action==1){
        					// Example: refresh_time 1000 and now 90000 gives 89000 > 86400, so a
        					// refresh is started with action 2. This thread then returns without
        					// posting a message.
        					if((System.currentTimeMillis()/1000-refresh_time)>24*3600){
        						loadData(0, txHandler, 2);
        						return;
        					}
        				}
        			}
        			if(jo.has("datestr")){
        				datestr = jo.getString("datestr");
        			}
        			// Defaults to 1, which becomes the page count. A response without pagesize
        			// therefore reports no further pages.
        			int pagesize = 1;
        			if(jo.has("pagesize")){
        				pagesize = jo.getInt("pagesize");
        			}
        			if(jo.has("yimai")){
        				// Stored as 1 or 0 under problem id 0 through the same per-user preference
        				// key scheme.
        				int b = jo.getBoolean("yimai")?1:0;
        				saveMode("yimai", 0, b);
        			}
        			// Without dataArr the message carries -2 and a null obj.
        			if(jo.has("dataArr")){
        				favoritelist = JSONString.getlist(jo.getString("dataArr"));
        				msg.what = pagesize;
                    	msg.obj = favoritelist;
        			}else{
                        msg.what = -2;
        			}
                } catch (Exception e) {
                	// Any failure, including JSON parsing, becomes what -1 with the exception as
                	// obj.
                	msg.what = -1;
                    msg.obj = e;
                    e.printStackTrace();
                } 
                // Set after the try so every outcome carries its action.
                msg.arg1 = action;
                handler.sendMessage(msg);
            }
        }.start();
    }
	/**
	 * Reads key "chunyu_<uid>_<key>_<problem_id>". The value is stored as a string; a missing
	 * entry yields "0" and so 0.
	 */
	public int readMode(String key,int problem_id){
	    SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
	    int mode = Integer.parseInt(sharedata.getString("chunyu_"+user.getUid()+"_"+key+"_"+problem_id, "0"));
	    return mode;
	 }
	 public void saveMode(String key,int problem_id,int mode){
	    SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE).edit();
	    sharedata.putString("chunyu_"+user.getUid()+"_"+key+"_"+problem_id, mode+"");
	    // commit writes synchronously. saveMode is also called from the loader thread.
	    sharedata.commit();
	 }
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	 }
	
	/**
	 * Holds a reference to the activity's list rather than a copy, so changes made in the handler
	 * show up after notifyDataSetChanged. getItem returns the position and getItemId always
	 * returns 0.
	 */
	public  class DoctorChatListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater listContainer;
		private List<Doc> listItems; 
		private int itemViewResource;
		LinearLayout linearlayout;
		TextView textView;
		ImageView imageview;
		private BitmapManager bmpManager;
		private AppContext app;
		private String nowtext = "";
		/**
		 * Matches tokens f000 to f099 and f100 to f107 in answer text.
		 * StringUtil.getSpannableString uses it to build a styled string.
		 */
		String pattern = "f0[0-9]{2}|f10[0-7]"; 
		
		public DoctorChatListAdapter(Context c, List<Doc> data, int resource) {
			mContext = c;
			listContainer = LayoutInflater.from(c);	
			itemViewResource = resource;
			listItems = data;
			// The default bitmap shown while images load comes from the outer activity's
			// resources.
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default1));
		}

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
		public View getView(int position, View convertView, ViewGroup parent) {
			final Doc doc = listItems.get(position);	
			   // Each call inflates a new row and ignores convertView and itemViewResource.
			   final View view = LayoutInflater.from(context).inflate(
						R.layout.doctorchat_list_item, null);
			   textView = (TextView)view.findViewById(R.id.tv_problem_title);
			   textView.setText("Q：" + AjaxXml.getString(doc.get("problem_title")));
			   textView = (TextView)view.findViewById(R.id.tv_doctor_name);
			   textView.setText(AjaxXml.getString(doc.get("doctor_name")));
			   textView = (TextView)view.findViewById(R.id.tv_doctor_title);
			   textView.setText(AjaxXml.getString(doc.get("doctor_title")));
			   textView = (TextView)view.findViewById(R.id.tv_time_str);
			   textView.setText(AjaxXml.getString(doc.get("time_str")));
			   textView = (TextView)view.findViewById(R.id.tv_doctor_hospital);
			   textView.setText("来自" + AjaxXml.getString(doc.get("doctor_hospital")));
			   textView = (TextView)view.findViewById(R.id.tv_doctor_title);
			   textView.setText(AjaxXml.getString(doc.get("doctor_title")));
			   ImageView mLogo = (ImageView)view.findViewById(R.id.iv_doctor_image);
				final String faceimg = AjaxXml.getString(doc.get("doctor_image"));
				if (faceimg.equals("")) {
					mLogo.setImageResource(R.drawable.doctor_def);
				} else {
					bmpManager.loadBitmap(faceimg, mLogo);
				}
				imageview = (ImageView)view.findViewById(R.id.iv_answer_audio);
				textView = (TextView)view.findViewById(R.id.tv_chatcontent);
				// An audio answer takes priority: it shows the audio icon and a fixed label. In
				// that branch the answer text and the problem image views keep their layout
				// defaults.
				if(doc.containsKey("answer_audio")&&!doc.get("answer_audio").equals("")){
					imageview.setVisibility(View.VISIBLE);
					textView.setText("语言回复");
				}else{
					imageview.setVisibility(View.GONE);
					if(doc.containsKey("answer_content")&&!doc.get("answer_content").equals("")){
						textView.setText(StringUtil.getSpannableString(mContext,doc.get("answer_content"),pattern));
					}else{
						textView.setVisibility(View.GONE);
					}
					imageview = (ImageView)view.findViewById(R.id.iv_problem_image);
					if(doc.containsKey("problem_image")&&!doc.get("problem_image").equals("")){
						imageview.setVisibility(View.VISIBLE);
						bmpManager.loadBitmap(doc.get("problem_image"), imageview);
					} else {	
						imageview.setVisibility(View.GONE);
					}
				}
				view.setOnClickListener(new View.OnClickListener() {
				@Override
					   public void onClick(View v) {
					    // A stored nonzero flag wins over the server value. Otherwise the server
					    // value is used and saved if positive. Example: nothing stored and server
					    // yi_pinglun 1, so 1 is saved, and later taps pass 1 even if the server
					    // then reports 0.
					    int problem_id = AjaxXml.getInt(doc.get("problem_id"),0);
					    // locally stored flags take precedence over the server values
					    int problem_ypl=readMode("ypl",problem_id);
					    if(problem_ypl ==0){
					    	problem_ypl=AjaxXml.getInt(doc.get("yi_pinglun"),0);
					    	if(problem_ypl>0){
					    		saveMode("ypl",problem_id,problem_ypl);
					    	}
					    }
					    int problem_yhf=readMode("yhf",problem_id);
					    if(problem_yhf ==0){
					    	problem_yhf=AjaxXml.getInt(doc.get("yi_huifu"),0);
					    	if(problem_yhf>0){
					    		saveMode("yhf",problem_id,problem_yhf);
					    	}
					    }
					    Intent intent = new Intent(context,DoctorChatContent.class);
					    intent.putExtra("id", problem_id);
					    intent.putExtra("yi_pinglun", problem_ypl);
					    intent.putExtra("yi_huifu", problem_yhf);
					    intent.putExtra("is_my", doc.getB("is_my"));
					    context.startActivity(intent);
					   }
					  });

			 return view;
		   }
		
	 }

}
