/*
 * Lists the logged-in user's system messages in a pull-to-refresh list, loading pages on worker
 * threads that post their results to mHandler on the main thread. The arg1 action tells mHandler
 * how to merge a page: 1 is the first load, 2 a refresh that replaces the list, and 3 a next page
 * that is appended; a successful action 1 is followed by an action 2 load when the network is up.
 * A long press offers delete, which runs in DelmsgAsyncTask and is answered through mHandler2,
 * which removes the row and refreshes. A broadcast receiver registered in onCreateView and
 * unregistered in onDestroy restarts the list from page 1.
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
import android.widget.FrameLayout;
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

/**
 * 我的消息
 * 
 */
public class MessageOfMy extends Fragment {
	private AppContext app;
	private String TAG = "MyMessage";
	private Context context;
	
	private ListView lvMsg;
	private MessageListAdapter lvMsgAdapter;
	private PullToRefreshListView mPullListView;
	/**
	 * Backing rows for lvMsgAdapter; each change here is followed by notifyDataSetChanged on the
	 * main thread.
	 */
	private List<Message2> lvMsgData = new ArrayList<Message2>();
	
	private Handler mHandler = null;
	private Handler mHandler2 = null;
	
	// 记录最后更新时间
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * mnCurpage is the last page requested, starting at 1; mnPageCount is the page total from the
	 * last successful load, 0 until then, and the two decide whether pull-up loading is enabled.
	 */
	private int mnCurpage = 1;
	private int mnPageCount = 0;
	private Message2 msgCur = null;
	/**
	 * Row position picked by a long press for deletion, or -1 when none is pending.
	 */
	private int mnDeletePos = -1;

	public static MessageOfMy newInstance() {
		MessageOfMy fragment = new MessageOfMy();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		context = inflater.getContext();
		app = (AppContext)context.getApplicationContext();
		FrameLayout container1 = new FrameLayout(getActivity());
		container1.setLayoutParams(params);

		mPullListView = new PullToRefreshListView(context);
		mPullListView.setLayoutParams(params);
		lvMsg = mPullListView.getRefreshableView();
		
		// The list view and adapter must exist before initData starts the first load, whose
		// handler calls lvMsgAdapter.
		this.initMsgListView();
		this.init();
		this.initView();
		this.initData();
		
		container1.addView(mPullListView);
		
		return container1;		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister receiver
		context.unregisterReceiver(mJPushReceiver);
	}
	
	private void init() {
		IntentFilter intent = new IntentFilter();
		intent.addAction("ACTION_SYSMSG");
		context.registerReceiver(mJPushReceiver, intent);
	}	
	
	private void initView()	{
	}
	
	private void initData() {
		mHandler2 = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131073:
					if (true) {
						Result res = (Result) msg.obj;
						if (res.OK()) {
							// Removes the row at the position saved by the long press, then clears
							// the pending position and asks the pull list to refresh.
							lvMsgData.remove(mnDeletePos);
							mnDeletePos = -1; 
					        lvMsgAdapter.notifyDataSetChanged();
					        mPullListView.doPullRefreshing(true, 100);
						}
						else {
							Util.showToastS(context, res.getMessage());
						}
					}
					break;
				// Both 131081 and 131087 only delete the user's "sterloveindex" data file: the
				// first when arg2 is 0 and the row with id arg1 has type 104, the second when the
				// result is OK and arg1 is 103.
				case 131081:
					if (msg.arg2 == 0) {
						Message2 mg = lvMsgAdapter.getItemFromID(msg.arg1);
						if (mg != null && mg.getType() == 104) {
							app.deleteDatafile("sterloveindex" + app.getLoginUid());
						}
					}
					break;
				case 131087:
					if (true) {
						Result res = (Result) msg.obj;
						if (res.OK() && msg.arg1 == 103) {
							app.deleteDatafile("sterloveindex" + app.getLoginUid());
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// A failed load arrives with what -1 and the AppException as obj. The list and the
				// page count are kept.
				if(msg.what >= 0){
					// On success, what carries the page count read from the "pagesize" key, and
					// obj is null when the server list was empty, so actions 1 and 2 then keep the
					// old rows instead of clearing them.
					List<Message2> msgList = (List<Message2>) msg.obj;
					mnPageCount = msg.what;
					switch(msg.arg1){
					case 1:
					case 2:
						if (msgList != null) {
							lvMsgData.clear();
							lvMsgData.addAll(msgList);
						}
						break;
					case 3:
						if (msgList == null) break;
						// Appends only rows whose id is not already shown, comparing every pair;
						// with shown ids 5 and 6 and a page of 6 and 7, only 7 is added.
						if (lvMsgData.size() > 0) {
							for(Message2 fav1 : msgList) {
								boolean b = false;
								for(Message2 fav2 : lvMsgData) {
									if (fav1.getId() == fav2.getId()) {
										b = true;
										break;
									}
								}
								if (!b) lvMsgData.add(fav1);
							}
						}
						else {
							lvMsgData.addAll(msgList);
						}
						break;
					}
					lvMsgAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// Pull-up stays enabled only while pages remain: on page 2 of 3 it is on, and
					// on page 3 of 3 it is off.
					mPullListView.setPullLoadEnabled(mnCurpage < mnPageCount);				
					setLastUpdateTime();
					// The first load is followed by a second load of the same page as action 2,
					// which passes the connection state as the refresh flag.
					if (msg.arg1 == 1) {
						if (app.isNetworkConnected()) {
							loadMsgListData(mnCurpage, mHandler, 2);
						}
					}
				}
				else if(msg.what == -1){
					// Only a failed action 3 past page 1 steps back; a failed delete arrives with
					// arg1 0 and leaves the page unchanged.
					if (msg.arg1 == 3 && mnCurpage > 1) {
						mnCurpage--;
					}
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					((AppException)msg.obj).makeToast(context);
				}
			}
		};
		loadMsgListData(mnCurpage, mHandler, 1);
	}
	
	/**
	 * 初始化消息列表控件及其事件
	 */	
	private void initMsgListView() {
		// 去除ListView中线
		lvMsg.setSelector(R.color.transparent);
		lvMsg.setDividerHeight(0);

		lvMsgAdapter = new MessageListAdapter(context, lvMsgData);
		
		lvMsgAdapter.setOnClickListener(new MessageListAdapter.OnClickListener(){
			@Override
			public void onBtnClick(int position, int action) {
			}
		});
		
		lvMsg.setAdapter(lvMsgAdapter);
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mnCurpage = 1;
				loadMsgListData(mnCurpage, mHandler, 2);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (mnCurpage < mnPageCount) {
					// The page is advanced before the request; a failed request steps it back.
					mnCurpage++;
					loadMsgListData(mnCurpage, mHandler, 3);
				} 
			}		
		});
		
		lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
			}
		});

		lvMsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				boolean bResult = false;
				// The long press records both the item, whose id the delete task sends, and its
				// position, which the delete result uses to remove the row.
				msgCur = lvMsgAdapter.getItem(pos);
				if (msgCur != null) {
					mnDeletePos = pos;
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
			        vibrator.vibrate(200);  
					String[] items = new String[] {
							getString(R.string.delete),
							};
					new AlertDialog.Builder(context)
							.setItems(items,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog has a single item, so any selection starts the
								// delete.
								DelmsgAsyncTask delTask = new DelmsgAsyncTask();
								delTask.execute();
								}
							}).show();
					bResult = true;
				}
				return bResult;
			}
		});
	}	
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * Zero gives an empty label; any other millisecond time is shown as month-day hour:minute.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}	
	
	/**
	 * 线程加载系统消息列表
	 * 
	 * @param pageIndex
	 * @param handler
	 * @param action
	 */
	private void loadMsgListData(final int pageIndex, final Handler handler, final int action){
		new Thread(){
			public void run() {
				Message msg = new Message();
				// isRefresh is false for action 1 and, for actions 2 and 3, true only while the
				// network is connected.
				boolean isRefresh = false;
				if(action == 2 || action == 3)
					isRefresh = app.isNetworkConnected();
				try {
					Bundle bundle = ApiClient.getSystemMsgList(app, app.getLoginUid(), pageIndex, isRefresh);
					ArrayList list = bundle.getParcelableArrayList("list");
					msg.what = bundle.getInt("pagesize");
					// Only the first parcelable entry is used, and it holds the whole page of
					// messages.
					if (list.size() > 0) {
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
				handler.sendMessage(msg);
			}
		}.start();
	}	
	
	/**
	 * Back without key repeat opens MainHost and finishes the host activity, returning true; any
	 * other key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean on=true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(context, MainHost.class); 
			context.startActivity(intent);  
			getActivity().finish();
		}else{
			on = false;
		}
		return on;
	}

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
			// Returns true once the result is posted; an AppException clears the pending position
			// and posts what -1 to mHandler, whose error path shows the exception as a toast.
			boolean resultvalue = false;
			try{
				Result res = new Result();
		        // When offline no request is made, and a newly constructed Result is posted
		        // unchanged.
		        if (app.isNetworkConnected()) {
		        	res = ApiClient.delSystemMsg(app, app.getLoginUid(), msgCur.getId());
		        }
				Message msg = new Message();
				msg.what = 131073;
				msg.obj = res;
				mHandler2.sendMessage(msg);
				resultvalue = true;
			}catch(AppException e){
				e.printStackTrace();		
				mnDeletePos = -1;
				mHandler.sendMessage(mHandler.obtainMessage(-1, e));
			} 	

			return resultvalue;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// Request 1 with result 1 marks the current item read with value 2; msgCur is
				// cleared for any result of that request.
				if (resultCode == 1 && msgCur != null) {
					msgCur.setRead(2);
				}
				msgCur = null;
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
	
	/**
	 * 极光推送广播接收器
	 */	
	private final BroadcastReceiver mJPushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
			if("ACTION_SYSMSG".equals(action)) {
				// Restarts from page 1 as a refresh, which replaces the whole list with that page.
				mnCurpage = 1;
				loadMsgListData(mnCurpage, mHandler, 2);
			}
		}		
	};
}
