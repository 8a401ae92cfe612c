/*
 * Shows the user's system messages in a pull-to-refresh list, loading them page by page on
 * background threads. Each load posts its page count and rows to mHandler, which merges them into
 * lvMsgData, the list the adapter draws from. Delete, mark-read and agree requests post their
 * server results to mHandler2. Page state lives in mnCurpage and mnPageCount, and the row being
 * acted on lives in msgCur. onCreate builds the list before the handlers and creates the handlers
 * before the first load, because loadMsgListData posts to mHandler.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.MessageListAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Message2;
import net.velsaro.app.bean.Result;

import org.json.JSONObject;

public class SystemMessage extends BaseActivity {
	private String TAG = "SystemMessage";
	private ImageButton bt_fanhui;
	private LinearLayout linerlist;
	private PullToRefreshListView  mPullListView;
	private ListView lvMsg;
	/**
	 * Shared with the adapter and changed only inside the handlers' handleMessage, so new rows
	 * show up once notifyDataSetChanged runs.
	 */
	private List<Message2> lvMsgData = new ArrayList<Message2>();
	private MessageListAdapter lvMsgAdapter;
	private Handler mHandler = null;
	private Handler mHandler2 = null;
	private AppContext app;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * One-based page index. Pull-up raises it, pull-down and the broadcast receiver reset it to 1,
	 * and a failed next-page load lowers it again.
	 */
	int mnCurpage = 1;
	/**
	 * Taken from "pagesize" on each successful load; more pages remain while mnCurpage is below
	 * it.
	 */
	int mnPageCount = 0;
	/**
	 * Row last tapped, pressed or long-pressed. DelmsgAsyncTask reads it on a worker thread, and
	 * onActivityResult clears it.
	 */
	Message2 msgCur = null;
	int mnDeletePos = -1;
	/**
	 * When true, the back button starts MainActivity before finishing.
	 */
	boolean mbFromnotify = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_message);
		init();
		initView();
		initData();
	}

	@Override
	public void onDestroy() {
		// Sends ACTION_READMSG to local receivers, then unregisters the receiver that init
		// registered.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		Intent filter = new Intent("ACTION_READMSG");
		manager.sendBroadcast(filter);
		super.onDestroy();
		manager.unregisterReceiver(mJPushReceiver);
	}
	private void init(){
		mbFromnotify = getIntent().getBooleanExtra("fromnotify",false);
		app = (AppContext)getApplication();
		IntentFilter timeChange = new IntentFilter();
        timeChange.addAction("ACTION_NEWSYSMESSAGE");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the local manager
        // reach mJPushReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mJPushReceiver, timeChange);
	}
	private void initView(){
		setTitle("我的消息");
		bt_fanhui = (ImageButton)findViewById(R.id.bt_fanhui);
		bt_fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mbFromnotify) {
					Intent intent = new Intent();
					intent.setClass(SystemMessage.this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
		linerlist = (LinearLayout)findViewById(R.id.layoutList);
		// The list view is built in code and placed into layoutList. With pull-up off and scroll
		// loading on, reaching the end calls onPullUpToRefresh.
		mPullListView = new PullToRefreshListView(this);
		mPullListView.setPullLoadEnabled(false);//禁止上拉
		mPullListView.setScrollLoadEnabled(true);//滑动自动加载更多
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		mPullListView.setLayoutParams(lp);
		linerlist.addView(mPullListView);
		lvMsg = mPullListView.getRefreshableView();
		lvMsg.setSelector(android.R.color.transparent);//改选中颜色
		initMsgListView();
	}
	private void initData(){
		// Receives the results of delete (131073), mark-read (131081) and agree (268632074).
		mHandler2 = new Handler(){
      	@Override
      	public void handleMessage(Message msg) {
      	    switch (msg.what) {
      	      case 131073: {
      	    	  	Result res = (Result)msg.obj;
          			if (res.OK()) {
          				// The row is found by the deleted message's id (arg1), so a reload in
          				// between does not matter.
          				lvMsgData.remove(lvMsgAdapter.getItemFromID(msg.arg1));
          				mnDeletePos = -1;
          				lvMsgAdapter.notifyDataSetChanged();
          				mPullListView.doPullRefreshing(true, 100);
          			} else {
          				Util.showToastS(SystemMessage.this,res.getMessage());
          			}
              	};break;
              // arg2 holds setSystemMsgRead's return value, and only 0 goes on. For a type 104 row
              // it deletes the login user's data file with that name.
              case 131081:{
            	  if (msg.arg2 == 0) {
					
            		  Message2 m2 = lvMsgAdapter.getItemFromID(msg.arg1);
            		  if (m2 != null && m2.getType() == 104) {
            			  app.deleteDatafile("sterloveindex"+app.getLoginUid());
            		  }
				  }
              }break;
              // arg1 carries the message type. When a type 103 agree succeeds, it deletes the same
              // per-user data file.
              case 268632074:{
            	  Result res = (Result)msg.obj;
            	  if (res.OK()) {
            		  if (msg.arg1 == 103) {
						app.deleteDatafile("sterloveindex"+app.getLoginUid());
            		}
				  }
              }break;
      	  }
		super.handleMessage(msg);
      	}
		};
		mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			// Any non-negative what is taken as the page count. Load results carry "pagesize"
			// here; a failed load or delete posts -1 with the AppException. agree and disagree
			// post -2 and -3, which change nothing here.
			if(msg.what >= 0){
				List<Message2> msgList = (List<Message2>)msg.obj;
				mnPageCount = msg.what;
				// arg1 is the load action. An initial load or refresh replaces every row, and a
				// null list (an empty "list" bundle) leaves the rows as they were.
				switch (msg.arg1) {
				case 1:
				case 2:{
					if (msgList != null) {
						lvMsgData.clear();
						lvMsgData.addAll(msgList);
					}
				}break;
				case 3:{
					if (msgList == null) {
						break;
					}
					// A next page is merged by id, so rows already shown are not added twice. With
					// rows 1,2 and a page of 2,3, the result is 1,2,3.
					if (lvMsgData.size()>0) {
						for (Message2 fav1:msgList) {
							boolean b = false;
							for (Message2 fav2:lvMsgData) {
								if (fav1.getId() == fav2.getId()) {
									b = true;
									break;
								}
								}
							if (!b) {
								lvMsgData.add(fav1);
								}
						}
					} else {
						lvMsgData.addAll(msgList);
					}
				}break;
				default:break;
				}
				
				lvMsgAdapter.notifyDataSetChanged();
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				// For example, page 2 of 3 keeps scroll loading on, and page 3 of 3 turns it off.
				mPullListView.setHasMoreData(mnCurpage < mnPageCount);
				setLastUpdateTime();
				// The initial load passes isRefresh false. When online, it is followed by a
				// refresh of the same page, which passes true.
				if (msg.arg1 == 1 && app.isNetworkConnected()) {
					loadMsgListData(mnCurpage, mHandler, 2);
				}
			} else if (msg.what == -1) {
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				// A failed next-page load undoes the increment from onPullUpToRefresh, so the next
				// scroll asks for the same page. A failed delete posts arg1 0 and leaves the page
				// alone.
				if (msg.arg1 == 3) mnCurpage--;
				((AppException) msg.obj).makeToast(SystemMessage.this);
			}
		};
		};
		loadMsgListData(mnCurpage, mHandler, 1);
	}
	private void initMsgListView(){
		lvMsgAdapter = new MessageListAdapter(this, lvMsgData);
		lvMsgAdapter.setOnClickListener(new MessageListAdapter.OnClickListener() {
			@Override
			public void onBtnClick(int position, int action) {
				Log.i("", "pos:" + position + " action:" + action);
				msgCur = lvMsgAdapter.getItem(position);
				msgCur.setRead(action);
				if (action == 2) {
					agree(mHandler, msgCur);
				} else if(action == 3){
					disagree(mHandler, msgCur);
				}
				lvMsgAdapter.notifyDataSetChanged();
			}
		});
		lvMsg.setAdapter(lvMsgAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads page 1 with action 2, replacing all rows.
				mnCurpage = 1;
				loadMsgListData(mnCurpage, mHandler, 2);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Does nothing once the last known page has loaded.
				if (mnCurpage < mnPageCount) {
					Log.i("", String.format("mnCurpage = %d mnPageCount = %d", mnCurpage, mnPageCount));
					mnCurpage++;
					loadMsgListData(mnCurpage, mHandler, 3);
				}
			}
		});
		lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				msgCur = lvMsgAdapter.getItem(position);
				// Taps on types 100 and 103 do nothing.
				if (msgCur.getType() == 100 || msgCur.getType() == 103 || msgCur == null) {
					return;
				}
				Log.i("","msg.getRead()"+msgCur.getRead());
				// An unread row is marked read locally first, then on the server through
				// setMsgRead.
				if (msgCur.getRead() == 0) {
					msgCur.setRead(1);
					setMsgRead(msgCur.getId(),1);
				} 
				lvMsgAdapter.notifyDataSetChanged();
				// Type 1000 opens a web page for the message id through a chooser. Other types
				// open the detail screen with request code 1, which onActivityResult handles.
				if(msgCur.getType() == 1000){
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse("http://push.example/action/ajax/apppush.jsp?id="+msgCur.getId()));
					it = Intent.createChooser(it,null);
					startActivity(it);
				}else{
					Intent intent = new Intent(SystemMessage.this, SysmsgDetailsActivity.class);
					intent.putExtra("message", msgCur);
					startActivityForResult(intent, 1);
				}
			}
        });
		lvMsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				msgCur = lvMsgAdapter.getItem(position);
				if (null == msgCur) {
					return false;
				}
				// Vibrates, then shows a one-item dialog. Choosing the item runs DelmsgAsyncTask
				// on msgCur. Returning true consumes the long press.
				mnDeletePos = position;
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(200);
				String[] items = { getString(R.string.delete)};
				new AlertDialog.Builder(SystemMessage.this)
					.setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									DelmsgAsyncTask delTask = new DelmsgAsyncTask();
									delTask.execute();
								}
							}).show();
			    return true;
			}
		});
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * A time of zero gives an empty label. Any other time is formatted as month-day hour:minute.
	 */
	private String formatDateTime(long time) {
		if (0L == time) {
			return "";
		}

		return  mDateFormat.format(new Date(time));
	}
	// action: 1 = initial load, 2 = refresh, 3 = load next page
	private void loadMsgListData(final int pageIndex,final Handler handler, final int action){
		new Thread() {
			public void run() {
				// If getSystemMsgList throws, what is -1 and obj the exception. The handler then
				// ends the refresh, keeps the rows and the page count, and shows the error.
				Message msg = new Message();
				// isRefresh is true only for refresh or next-page loads while online.
				boolean isRefresh = false;
				if (action == 2 ||
					 action == 3 )
					isRefresh = app.isNetworkConnected();
				try {
					Bundle bundle = ApiClient.getSystemMsgList(app, app.getLoginUid(), pageIndex, isRefresh);
					ArrayList<Parcelable> lstobj = bundle.getParcelableArrayList("list");
					msg.what = bundle.getInt("pagesize");
					// The first parcelable is cast to the whole message list. An empty "list"
					// leaves obj null, and the handler then keeps the current rows.
					if (lstobj.size()>0) {
						List<Message2> listmsg  = (List<Message2>)lstobj.get(0);
						msg.obj = listmsg;
					}
					
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				msg.arg2 = 5;
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * A new system message broadcast reloads page 1 and replaces the rows.
	 */
	private BroadcastReceiver mJPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_NEWSYSMESSAGE".equals(action)) {
				mnCurpage = 1;
				loadMsgListData(mnCurpage, mHandler, 2);
			}
        }
    };

    /**
     * Deletes msgCur on the server and reports the result to mHandler2. When offline, it posts the
     * default Result without calling the server.
     */
    private class DelmsgAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

        	Boolean blRet = false;
    		try {
    			Result res = new Result();
				if (app.isNetworkConnected() ) 
					res = ApiClient.delSystemMsg(app, app.getLoginUid(),msgCur.getId());

    			Message msg = new Message();
    			msg.what = 131073;
    			// The id, not the position, goes in arg1, so mHandler2 finds the row even if the
    			// list was reloaded.
    			msg.arg1 = msgCur.getId();
    			msg.obj = res;
    			mHandler2.sendMessage(msg);
    			blRet = true;
    		} catch (AppException e) {
    			e.printStackTrace();
    			// On an exception it posts what -1, and mHandler ends the refresh and shows the
    			// error.
    			mHandler.sendMessage(mHandler.obtainMessage(-1, e));
    			blRet = false;
    		}
            return blRet;
        }
}

    /**
     * Result code 1 from the detail screen sets the row's read state to 2. For request 1, msgCur
     * is always cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
            {
                if (resultCode == 1 && msgCur != null) { //数据有改变，更新原数据
                    msgCur.setRead(2);
                }
                msgCur = null;
                break;
            }
        }
    }
	/**
	 * Runs only while online. The server's return code goes to mHandler2 in arg2 with the message
	 * id in arg1.
	 */
	private void setMsgRead(final int msgid,final int action) {
		new Thread() {
			public void run() {
				try {
					if (app.isNetworkConnected() ) {
						Message msg = mHandler2.obtainMessage(131081);
						msg.arg1 = msgid;
						msg.arg2 = ApiClient.setSystemMsgRead(app, app.getLoginUid(), msgid,action);
						mHandler2.sendMessage(msg);
					}

				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	/**
	 * extension2 is parsed as an integer for the request. mHandler gets what -2, which changes
	 * nothing there, and mHandler2 gets the result with the message type.
	 */
	private void agree(final Handler handler, final Message2 m2) {
		new Thread() {
			public void run() {
				try {
					if (app.isNetworkConnected() ) {
						Message msg = new Message();
						msg.what = -2;
						Message msg2 = mHandler2.obtainMessage(268632074);
						msg2.arg1 = m2.getType();
						msg2.obj = ApiClient.agreeJoinSter(app, app.getLoginUid(), m2.getId(),Integer.parseInt(m2.getExtension2()));
						handler.sendMessage(msg);
						mHandler2.sendMessage(msg2);
					}

				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();		
	}
	/**
	 * The server result is not kept. Only what -3 is posted, and mHandler ignores it.
	 */
	private void disagree(final Handler m_handler,final Message2 msg) {
		new Thread() {
			public void run() {
				try {
					if (app.isNetworkConnected() ) {
						Message msg2 = new Message();
						msg2.what = -3;
						ApiClient.disagreeJoinSter(app, app.getLoginUid(), msg.getId(),Integer.parseInt(msg.getExtension2()));
						m_handler.sendMessage(msg2);
					}

				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();		
	}

}
