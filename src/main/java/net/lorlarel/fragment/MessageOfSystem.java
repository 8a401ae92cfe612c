/*
 * Shows the logged-in user's system messages in a pull-to-refresh list and keeps them in step with
 * the server. Background threads do the server calls and post their results to two handlers on the
 * main thread. mHandler receives page loads, keyed by arg1 as initial (1), pull-down refresh (2)
 * or page append (3), and replaces or merges lvMsgData before notifying the adapter. mHandler2
 * receives the outcomes of delete, mark-read and agree calls. A receiver registered in
 * onCreateView and unregistered in onDestroy reloads the current page when an ACTION_SYSMSG
 * broadcast arrives, and msgCur carries the tapped message through to the result of the details
 * screen.
 */
package net.lorlarel.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.SysmsgDetailsActivity;
import net.tortavia.app.ui.WebpageView;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.MessageListAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Message2;
import net.velsaro.app.bean.Result;

public class MessageOfSystem extends Fragment {	
	private String TAG = "SystemMessage";
	private ListView lvMsg;
	private PullToRefreshListView mPullListView;
	private LinearLayout linerlist;
	private MessageListAdapter lvMsgAdapter;
	/**
	 * Backing list shared by reference with lvMsgAdapter; it is only changed from handler code on
	 * the main thread, and each change is followed by notifyDataSetChanged.
	 */
	private List<Message2> lvMsgData = new ArrayList<Message2>();
	private Handler mHandler = null;
	private Handler mHandler2 = null;
	/**
	 * Month-day and hour:minute format, used for the last-updated label in the pull header.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * 1-based index of the last requested page; it is raised before an append load and lowered
	 * again if that load fails.
	 */
	int mnCurpage = 1;
	/**
	 * Page count from the last successful load (msg.what); pull-up loading is enabled only while
	 * mnCurpage is below it.
	 */
	int mnPageCount = 0;
	private Context context;
	private AppContext app;
	/**
	 * Message most recently tapped or long-pressed; the delete task and onActivityResult read it,
	 * and onActivityResult clears it.
	 */
	Message2 msgCur = null;
	/**
	 * Adapter position chosen for deletion, -1 when none; the delete result removes the row at
	 * this index, so it must still point at the same row when that result arrives.
	 */
	int mnDeletePos = -1;	

	public static MessageOfSystem newInstance() {
		MessageOfSystem fragment = new MessageOfSystem();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = inflater.getContext();
		app = (AppContext) context.getApplicationContext();
		View view = inflater.inflate(R.layout.messageofsystem, null);

		linerlist = (LinearLayout) view.findViewById(R.id.layoutList);
		// The pull-to-refresh list is built in code and added to layoutList with weight 1, so it
		// fills the space left in that layout.
		mPullListView = new PullToRefreshListView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		mPullListView.setLayoutParams(lp);
		linerlist.addView(mPullListView);
		lvMsg = mPullListView.getRefreshableView();
		// initMsgListView runs before initData because the handlers created there use lvMsgAdapter
		// and mPullListView.
		initMsgListView();

		init();
		initView();
		initData();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that init() registered on the same context.
		context.unregisterReceiver(mJPushReceiver);
	}

	private void init() {
		IntentFilter filter = new IntentFilter();
		// Only ACTION_SYSMSG broadcasts reach mJPushReceiver.
		filter.addAction("ACTION_SYSMSG");
		context.registerReceiver(mJPushReceiver, filter);
	}
	
	private void initView() {
	}
	
	private void initData() {
		mHandler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
	            case 131073:
	            {
	            	// result of deleting a message
	            	final Result res = (Result) msg.obj;		            	
	            	if (res.OK()){
	            		// Removes the row at the position saved on long-press, then asks the list
	            		// to run a pull-down refresh so the rows and paging match the server
	            		// again.
	            		lvMsgData.remove(mnDeletePos);
	            		mnDeletePos = -1;
	            		lvMsgAdapter.notifyDataSetChanged();
	            		mPullListView.doPullRefreshing(true, 100);
	            	}
	            	else{
	            		Util.showToastS(context, res.getMessage());
	            	}
	            }
					break;
	            case 131081:
	            	// result of marking a message as read; arg2 == 0 means success
	            	if (msg.arg2 == 0){
	            		// arg1 holds the message id that setMsgRead sent; for a type 104 message
	            		// the local data file named sterloveindex plus the login uid is also
	            		// deleted.
	            		Message2 msg2 = lvMsgAdapter.getItemFromID(msg.arg1);
	            		if (msg2 != null && msg2.getType() == 104){
	            			app.deleteDatafile("sterloveindex"+app.getLoginUid());
	            		}
	            	}
	            	break;
				case 131087:
				{
					// result of agreeing to a circle join request
					final Result res = (Result) msg.obj;		            	
					// arg1 carries the message type set in agree(); only type 103 deletes the same
					// data file.
					if (res.OK() && msg.arg1 == 103)
					{
						app.deleteDatafile("sterloveindex"+app.getLoginUid());
					}
				}
					break;
				default:
					break;
	            }
	            super.handleMessage(msg);
	        }
		};
		
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
            public void handleMessage(Message msg) {
				// On success what holds the page count, and on an AppException it holds -1.
				if (msg.what >= 0)
				{
					List<Message2> msgList = (List<Message2>)msg.obj;
					mnPageCount = msg.what;
					switch (msg.arg1)
					{
					// An initial load (1) or a pull-down refresh (2) replaces the whole list; a
					// null list leaves the current rows untouched.
					case 1:
					case 2:
						if (msgList != null)
						{
							lvMsgData.clear();
							lvMsgData.addAll(msgList);
						}
						break;
					// An append (3) adds only messages whose id is not already present, so
					// overlapping pages give no duplicate rows: current ids 5,6 plus loaded ids
					// 6,7 give 5,6,7.
					case 3:
						if (msgList == null) {
							break;
						}
						if (lvMsgData.size() > 0){
							for (Message2 msgitem : msgList) {
								boolean bExists = false;
								for (Message2 curmsg : lvMsgData) {
									if (msgitem.getId() == curmsg.getId()){
										bExists = true;
										break;
									}
								}
								if (!bExists){
									lvMsgData.add(msgitem);	
								}									
							}
						}
						else{
							lvMsgData.addAll(msgList);
						}
						break;
					}
					
					lvMsgAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
			        mPullListView.onPullUpRefreshComplete();
			        // Pull-up stays on only while more pages exist: with page 2 of 3 loaded it is
			        // enabled, and with page 3 of 3 it is off.
			        mPullListView.setPullLoadEnabled(mnCurpage < mnPageCount);
			        setLastUpdateTime();
			        
			        // The first load runs with isRefresh false; when online, the same page is then
			        // fetched again as action 2 with isRefresh true.
			        if (msg.arg1 == 1 && app.isNetworkConnected())
			        {
			        	loadSystemMsgListData(mnCurpage, mHandler, 2);
			        }
				}
				else if (msg.what == -1)
				{
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// A failed append undoes the page increment made in onPullUpToRefresh, so the
					// next pull-up asks for the same page again.
					if (msg.arg1 == 3) mnCurpage--;
					((AppException)msg.obj).makeToast(context);
				}				
            }
        };		
        
        // The first load, with action 1.
        loadSystemMsgListData(mnCurpage, mHandler, 1);		
	}
	
	private void initMsgListView()
	{
		lvMsg.setSelector(R.color.transparent);
		
		// A zero cache color hint and zero divider height keep the list background visible while
		// scrolling and leave no separators.
		lvMsg.setCacheColorHint(0);
		lvMsg.setDividerHeight(0);
		
        lvMsgAdapter = new MessageListAdapter(context, lvMsgData);  
        lvMsgAdapter.setOnClickListener(new MessageListAdapter.OnClickListener() {
			@Override
			public void onBtnClick(int position, int action) {
				// The action is stored as the read state before any request is sent; 2 sends an
				// agree, 3 a disagree, and other values only change the state shown.
				msgCur = lvMsgAdapter.getItem(position);
				msgCur.setRead(action);
				if (action == 2)
				{
					agree(mHandler, msgCur);
				}
				else if (action == 3){
					disagree(mHandler, msgCur);
				}
				lvMsgAdapter.notifyDataSetChanged();
			}
		});
        
        lvMsg.setAdapter(lvMsgAdapter);
        
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always restarts at page 1 and loads with action 2.
				mnCurpage = 1;
				loadSystemMsgListData(mnCurpage, mHandler, 2);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up does nothing once the last page is loaded; the counter is raised before
				// loading so the handler can lower it again on failure.
				if (mnCurpage < mnPageCount)
				{
					mnCurpage++;
	            	loadSystemMsgListData(mnCurpage, mHandler, 3); 
				}
				
			}	        	
        });
        
        lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		            	
				msgCur = lvMsgAdapter.getItem(position);
				// Tapping a type 100 or type 103 message does nothing here.
				if (msgCur.getType() != 100 && msgCur.getType() != 103)
				{
					if (msgCur != null)
					{
						// Only unread (0) messages are marked read, first locally and then on the
						// server in the background.
						if (msgCur.getRead() == 0){
							msgCur.setRead(1);
							
							setMsgRead(msgCur.getId(), 1);
						}
						lvMsgAdapter.notifyDataSetChanged();
							
						
						// Type 1000 opens a web page for the message id; all other types open the
						// details screen with request code 1, whose result onActivityResult
						// handles.
						if (msgCur.getType() == 1000) {
							Intent intent = new Intent(context,
									WebpageView.class);
							intent.putExtra(
									"http",
									"http://health-app.example/action/ajax/apppush.jsp?id="+String.valueOf(msgCur.getId()));
							intent.putExtra("title",
									"\u5999\u5065\u5eb7");
							context.startActivity(intent);
						} 
						else{
							
							Intent intent = new Intent(context, SysmsgDetailsActivity.class);
							intent.putExtra("message", msgCur);
							startActivityForResult(intent, 1);
						}
					}
				}
	                
			}					
		});	        
        
        lvMsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
        		msgCur = lvMsgAdapter.getItem(position);
        		if (msgCur != null)
        		{
        			// Saved for mHandler2, which removes this row once the server confirms the
        			// delete.
        			mnDeletePos = position;
        			
	        		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(200);

					String[] items = new String[] { getString(R.string.delete)};
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The delete runs off the main thread and uses msgCur, not the
									// position.
									DelmsgAsyncTask dtask = new DelmsgAsyncTask();
									dtask.execute();										
								}
				    	    });
					dialog.show();
					// Returning true consumes the long press, so no item click follows it.
					return true;
        		}
        		else{
        			return false;
        		}
				
			}
		});
	}
	private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }
	
	private String formatDateTime(long time) {
        // A zero timestamp gives an empty label.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }
	
	private void loadSystemMsgListData(final int pageIndex, final Handler handler, final int action){
        new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				Message msg = new Message();
				// Initial loads (action 1) pass isRefresh false; refresh and append loads pass
				// true only when the network is connected.
				boolean isRefresh = (action == 2||action == 3)?app.isNetworkConnected():false;
				try {
					Bundle bundle = ApiClient.getMyMsgList(app, app.getLoginUid(),pageIndex, isRefresh);
					// The bundle's list holds the message list as its first element; an empty list
					// leaves obj null, which the handler treats as no change.
					ArrayList<Parcelable> list = bundle.getParcelableArrayList("list");
					msg.what = bundle.getInt("pagesize");
					if (list.size() > 0 ) {
						List<Message2> listmsg = (List<Message2>) list.get(0);						
						msg.obj = listmsg;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				msg.arg2 = 5;
				// Posting to the given handler moves result handling onto the main thread.
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Fragment has no onKeyDown to override, so this runs only when the host calls it; a first
	 * back press opens MainActivity and finishes the host activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        	Intent intent = new Intent(context, MainActivity.class);
        	context.startActivity(intent);
        	this.getActivity().finish();
            return true;
        } else {
            return false;
        }
    }
	
	private final BroadcastReceiver mJPushReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();    
    		if ("ACTION_SYSMSG".equals(action)) {
    			// Reloads the current page with action 2, which replaces the list.
    			loadSystemMsgListData(mnCurpage, mHandler, 2);
    		}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {  
		case 1:  
			
			// Result code 1 from the details screen sets read state 2; msgCur is cleared either
			// way.
			if (resultCode == 1 && msgCur != null) { 
				msgCur.setRead(2);
			
			}
			
			msgCur = null;
			
			break;  
		default:  
			break;  
		}  
		
	}		
	
	private void setMsgRead(final int msgid, final int action){
		new Thread() {
			public void run() {
				try {					
					// When offline the server call is skipped, and the read flag already set
					// locally stays as it is.
					if (app.isNetworkConnected()){
						Message msg = mHandler2.obtainMessage(131081);   
	                    msg.arg1 = msgid;
	                    // The API's return value goes in arg2, where mHandler2 treats 0 as
	                    // success.
	                    msg.arg2 = ApiClient.setSystemMsgRead(app, app.getLoginUid(), msgid, action);						
	                    mHandler2.sendMessage(msg);
					}					
				} catch (AppException e) {
					e.printStackTrace();
				}				
			}
		}.start();
		
	}
	private void agree(final Handler handler, final Message2 message){
		new Thread() {
			public void run() {

				try {
					if (app.isNetworkConnected()){
						Message msg = new Message();
						msg.what = -2;
						Message msg2 = mHandler2.obtainMessage(131087);   
				        msg2.arg1 = message.getType();

                        // extension2 must hold an integer string, since it is parsed as the id
                        // sent with the request.
                        Result ret = ApiClient.agreeJoinSter(app, app.getLoginUid(), message.getId(),Integer.parseInt(message.getExtension2()));
						msg2.obj = ret;
						handler.sendMessage(msg);
						mHandler2.sendMessage(msg2); 
					}
				} catch (AppException e) {
					e.printStackTrace();
				}	
			}
		}.start();
	}
	
	private void disagree(final Handler handler, final Message2 message){
		new Thread() {
			public void run() {

				try {
					if (app.isNetworkConnected()){
						Message msg = new Message();
						msg.what = -3;
						ApiClient.disagreeJoinSter(app, app.getLoginUid(), message.getId(),Integer.parseInt(message.getExtension2()));			
						handler.sendMessage(msg);  
					}
				} catch (AppException e) {
					e.printStackTrace();
				}	
			}
		}.start();
	}
	
	private class DelmsgAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		ProgressDialog progressDialog ;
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
			boolean delflag = false;
			try {
				Result otheruser = new Result();
				if (app.isNetworkConnected()) {
					// When offline, a default Result is posted instead of a server reply.
					otheruser = ApiClient.delSystemMsg(app, app.getLoginUid(), msgCur.getId());
				} 
				
				Message msg = new Message();
				msg.what = 131073;
				msg.obj = otheruser;
				mHandler2.sendMessage(msg);
				
				// delflag shows only whether the call threw; onPostExecute does nothing with it.
				delflag = true;
			} catch (AppException e) {
				e.printStackTrace();
				delflag = false;
			}  
			return delflag;
		}

	}
}
