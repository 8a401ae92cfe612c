/*
 * Shows the logged-in user's system messages in a pull-to-refresh list that loads page by page and
 * lets a row be deleted by long press. Each load runs on a background thread and posts its page to
 * mHandler on the main thread. mHandler replaces the rows for actions 1 and 2, appends new rows
 * for action 3, and keeps mnCurpage and mnPageCount in step with the pull-up control. The first
 * load (action 1) asks for page 1 with the refresh flag off and, when online, is followed by a
 * refresh of page 1 (action 2). Deletion runs in DelmsgAsyncTask, which posts its result to
 * mHandler2.
 */
package net.tortavia.app.ui;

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
import net.tellatra.util.Util;
import net.velsaro.app.adapter.MessageListAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Message2;
import net.velsaro.app.bean.Result;

public class MessageOfSystem extends Fragment {
	
	private String TAG = "SystemMessage";
	
    private AppContext app;
    private Context context;
    
	private LinearLayout linerlist = null;
	private PullToRefreshListView mPullListView;

	private ListView lvMsg;
	private MessageListAdapter lvMsgAdapter;
	/**
	 * Rows shown by lvMsgAdapter; only the two main-thread handlers change this list, and each
	 * change is followed by notifyDataSetChanged.
	 */
	private List<Message2> lvMsgData = new ArrayList<Message2>();
	private Handler mHandler = null;
	private Handler mHandler2 = null;
		
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	/**
	 * Last page asked for, starting at 1. Pull-up loading stays enabled only while mnCurpage is
	 * below mnPageCount: page 2 of 3 allows it, page 3 of 3 does not.
	 */
	int mnCurpage = 1;
	int mnPageCount = 0;
	
	/**
	 * Row picked by the last long press; the delete task and onActivityResult both read it, and
	 * mnDeletePos holds its position, or -1 when no delete is pending.
	 */
	Message2 msgCur = null;
	int mnDeletePos = -1;

	public static MessageOfSystem newInstance() {  
		MessageOfSystem fragment = new MessageOfSystem();
	    return fragment;  
	}  
	
	 @Override  
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
	        context = inflater.getContext();
	        app = (AppContext) context.getApplicationContext();
	        View view = inflater.inflate(R.layout.messageofsystem, null);  
	        
	        
	       
	        linerlist = (LinearLayout) view.findViewById(R.id.layoutList);
			// The list view is built in code and added to layoutList with weight 1, so it fills
			// the container.
			mPullListView = new PullToRefreshListView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1);
			mPullListView.setLayoutParams(lp);
			linerlist.addView(mPullListView);

			lvMsg = this.mPullListView.getRefreshableView();
			
			// Order matters: the adapter and the listeners must exist before initData starts the
			// first load, because the load's handler calls lvMsgAdapter and mPullListView.
			initMsgListView();	
			init();
			initView();
			initData();
	      
	        return view;  
	    }  

		/**
		 * An "ACTION_SYSMSG" broadcast reloads page 1 with action 2, which replaces the rows.
		 */
		private final BroadcastReceiver mJPushReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	String action = intent.getAction();
		    	if ("ACTION_SYSMSG".equals(action)) {
		    		mnCurpage = 1;
		    		loadSystemMsgListData(mnCurpage, mHandler, 2);
		    	}
		    }
		};
	    
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Pairs with the registration in init, which uses the same context.
			context.unregisterReceiver(mJPushReceiver);
		}
		
		private void init() {
			IntentFilter intent = new IntentFilter();
		    intent.addAction("ACTION_SYSMSG");
		    context.registerReceiver(mJPushReceiver, intent);    
		}
		
		private void initView() {
		}

	private void initData() {

		// Created on the thread that runs onCreateView, so messages posted from the delete task's
		// background thread are handled on that thread.
		mHandler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131073:
					Result res = (Result) msg.obj;
					if (res.OK()) {
						// The row is found by the id of the deleted item, so a reload in between
						// does not matter.
						for (int i = 0; i < lvMsgData.size(); i++) {
							if (lvMsgData.get(i).getId() == msgCur.getId()) {
								lvMsgData.remove(i);
								break;
							}
						}
						mnDeletePos = -1;
						lvMsgAdapter.notifyDataSetChanged();
						mPullListView.doPullRefreshing(true, 100);
					} else {
						Util.showToastS(context, res.getMessage());
					}
					break;
                // Removes the cached file named from "sterloveindex" plus the login uid, but only
                // when arg2 is 0 and the item with id arg1 has type 104; a null item skips the
                // removal.
                case 131081:
                	if (msg.arg2 == 0) {
                		Message2 msg2 = lvMsgAdapter.getItemFromID(msg.arg1);
                		if (msg2 != null && msg2.getType() == 104) {
                			app.deleteDatafile("sterloveindex"+app.getLoginUid());
                		}
                	}
                	break;
				// Removes the same file when the result is OK and arg1 is 103.
				case 131087:
					Result res2 = (Result) msg.obj;
					if (res2.OK()) {
						if (msg.arg1 == 103){
                			app.deleteDatafile("sterloveindex"+app.getLoginUid());
                		}
					}
					break;

				}

				super.handleMessage(msg);
			}
		};

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// what carries the page count on success and -1 on failure, so any value of 0 or
				// more counts as a loaded page.
				if (msg.what >= 0) {
					List<Message2> msgList = (List<Message2>) msg.obj;
					mnPageCount = msg.what;

					switch (msg.arg1) {

					case 1:
					case 2:
						// A null list leaves the rows already shown untouched.
						if (msgList != null) {
							lvMsgData.clear();
							lvMsgData.addAll(msgList);
						}
						break;
					// Action 3 appends only the rows whose id is not already shown and keeps their
					// order. For example, rows with ids 1 and 2 plus a page with ids 2 and 3 add
					// only id 3.
					case 3: {
						if (msgList == null) {
							break;
						}
						if (lvMsgData.size() > 0) {
							for (Message2 fav1 : msgList) {
								boolean b = false;
								for (Message2 fav2 : lvMsgData) {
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
					}
					}

					lvMsgAdapter.notifyDataSetChanged();

					// 数据加载完毕
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// mnCurpage was already advanced by the pull-up listener, so loading the last
					// page turns pull-up loading off.
					mPullListView.setPullLoadEnabled(mnCurpage < mnPageCount ? true
							: false);

					// 更新上次更新时间
					setLastUpdateTime();

					// The first load (action 1) asks with the refresh flag off; once it arrives,
					// page 1 is asked for again with action 2 when the network is up.
					if (msg.arg1 == 1
							&& app.isNetworkConnected())
						loadSystemMsgListData(mnCurpage, mHandler,
								2);
				} else if (msg.what == -1) {

					// A failed pull-up undoes the page increment, so the next pull-up asks for the
					// same page again. For example, a failed page 3 sets mnCurpage back to 2.
					if (msg.arg1 == 3 && mnCurpage > 1) {
						mnCurpage--;
					}
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					((AppException) msg.obj).makeToast(context);
				}

			}
		};

		loadSystemMsgListData(mnCurpage, mHandler,
				1);

	}
	
	private void initMsgListView() {

		// 为ListView设置Adapter来绑定数据
		lvMsg.setSelector(R.color.transparent);
		lvMsg.setDividerHeight(0);
		lvMsgAdapter = new MessageListAdapter(context, lvMsgData);
		lvMsgAdapter.setOnClickListener(new MessageListAdapter.OnClickListener() {
				@Override
				public void onBtnClick(int position, int action) {					
				}
		    });

		lvMsg.setAdapter(lvMsgAdapter);

		// 设置ListView下拉效果
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down always reloads from page 1 and replaces the rows.
						mnCurpage = 1;
						loadSystemMsgListData(mnCurpage, mHandler,
								2);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// At the last page nothing is loaded, so mnCurpage never goes past
						// mnPageCount.
						if (mnCurpage < mnPageCount) {
							mnCurpage++;
							loadSystemMsgListData(mnCurpage, mHandler,
									3);
						}
					}
				});

		// 为ListView控件设置监听器
		lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
							
			}

		});
		
		lvMsg.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				boolean rs = false;
				// Stored for the delete task, which reads msgCur.getId() on its background thread.
				msgCur = lvMsgAdapter.getItem(position);
				if (msgCur != null) {
					mnDeletePos = position;
				
					Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

					vib.vibrate(200);
					// 删除菜单
					String[] items = new String[] { getString(R.string.delete) };
				 	new AlertDialog.Builder(context).setItems(items,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {  							
									DelmsgAsyncTask delTask = new DelmsgAsyncTask();
									delTask.execute();
								}
							}).show();

					// true marks the long press as handled; a position with no item returns false.
					rs = true;
				}

				return rs;
			}});
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * Zero gives an empty label; any other time is formatted as month-day hour:minute.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * Deletes msgCur on the server off the main thread and hands the Result to mHandler2 as
	 * message 131073. mError is set only on an AppException, and onPostExecute then shows it as a
	 * toast.
	 */
	private class DelmsgAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		
		ProgressDialog progressDialog;
		AppException mError;
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result && mError != null) {
				mError.makeToast(context);
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
			
		@Override
		protected Boolean doInBackground(Void... params)  {
			try {				
	
				Result r= new Result();			
				
				// Offline, the newly built Result is sent as it is, so whether the row is removed
				// depends on what that Result reports from OK().
				if  (app.isNetworkConnected()) {
					r = ApiClient.delSystemMsg(app, app.getLoginUid(), msgCur.getId());	
				}
				
				Message msg = new Message();				
				msg.what = 131073;
				msg.obj=r;
				mHandler2.sendMessage(msg);				

			} catch (AppException e) {
				e.printStackTrace();
				mError = e;
				return false;
			} 
			
			return true;
		}
	}

	/**
	 * Loads one page on a new thread and posts it to handler. what is the page count, obj is the
	 * first entry of "list", and arg1 is the action. After an AppException, what is -1 and obj
	 * is the exception, so the handler keeps the rows and shows the error.
	 */
	private void loadSystemMsgListData(final int pageIndex, final Handler handler,
			final int action) {		
	
		new Thread() {
			public void run() {	
				Bundle b=null;
				Message msg = new Message();
				// Action 1 always asks with the refresh flag off; actions 2 and 3 turn it on only
				// while the network is connected.
				boolean isRefresh = false;
				if (action == 2
						|| action == 3)
					isRefresh = app.isNetworkConnected();
				try {				
					 b = ApiClient.getMyMsgList(app, app.getLoginUid(), pageIndex, isRefresh);
					 
					 ArrayList list = b.getParcelableArrayList("list");
					 // The "pagesize" value is what mHandler stores in mnPageCount as the number
					 // of pages.
					 msg.what = b.getInt("pagesize");	
					 
					 // With an empty "list", obj stays null, and mHandler keeps the rows it
					 // already shows.
					 if(list.size()>0){
						 List<Message2> listmsg =(List<Message2>)list.get(0);
					 	 msg.obj = listmsg;
					 }
					 
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Set on both paths, so the failure branch in mHandler knows to roll back a
				// pull-up page.
				msg.arg1 = action;

				msg.arg2 = 5;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	
	/**
	 * A Back press with no key repeat opens MainHost, finishes the host activity and returns true;
	 * any other key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// 按下的如果是BACK，同时没有重复
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(context, MainHost.class);	
			context.startActivity(intent);
			getActivity().finish();	
		    ret = true;
		} else {
			ret = false;
		}
		
		return ret;
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// For request 1, a result of 1 marks msgCur as read with the value 2, and msgCur is
		// cleared in either case.
		case 1:

			if (resultCode == 1) {
				if (msgCur != null) {
					msgCur.setRead(2);
				}
				
			}
			
			msgCur = null;

			break;
	
		default:
			break;
		}
	}

   @Override
	public void onPause() {		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
}
