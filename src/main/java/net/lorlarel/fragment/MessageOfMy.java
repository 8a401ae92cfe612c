/*
 * Shows the logged-in user's system messages in a pull-to-refresh list, fetching pages through
 * ApiClient on background threads. Worker threads post their results to two Handlers on the UI
 * thread: mHandler applies fetched pages or load errors to the list, and mHandler2 reacts to the
 * results of delete, mark-read and agree calls. A broadcast with action "ACTION_SYSMSG",
 * registered while the view is built and unregistered in onDestroy, reloads the current page.
 * Click, long-click and dialog callbacks share state through lvMsgData (the adapter's backing
 * list), the page counters, msgCur and mnDeletePos.
 */
package net.lorlarel.fragment;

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
import net.tortavia.app.ui.MainActivity;
import net.tortavia.app.ui.SysmsgDetailsActivity;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.MessageListAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Message2;
import net.velsaro.app.bean.Result;

public class MessageOfMy extends Fragment {
	private String TAG = "MyMessage";
	private PullToRefreshListView mPullListView;
	private Context context;
	private ListView lvMsg;
	private List<Message2> lvMsgData = new ArrayList<Message2>();
	private MessageListAdapter lvMsgAdapter;
	private Handler mHandler = null;
	private Handler mHandler2 = null;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * One-based index of the last page requested; pull-down resets it to 1 and pull-up advances
	 * it.
	 */
	private int mnCurpage = 1;
	/**
	 * Taken from msg.what of a successful load and compared with mnCurpage to decide whether more
	 * pages can be pulled up.
	 */
	private int mnPageCount = 0;
	private Message2 msgCur = null;
	/**
	 * Row position chosen by a long click, or -1 when no delete is pending; the delete-success
	 * branch of mHandler2 removes that row.
	 */
	private int mnDeletePos = -1;
	private AppContext app;
	
	public static MessageOfMy newInstance() {

		MessageOfMy fragment = new MessageOfMy();
		return fragment;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The same full-size parameters are applied to both the wrapping FrameLayout and the pull
		// list.
		android.view.ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		context = inflater.getContext();
		app = (AppContext) context.getApplicationContext();
		ViewGroup container1 = new FrameLayout(getActivity());
		container1.setLayoutParams(flp);
		mPullListView = new PullToRefreshListView(context);
		mPullListView.setLayoutParams(flp);
		lvMsg = mPullListView.getRefreshableView();
		// The list and adapter must exist before initData, because its handler updates
		// lvMsgAdapter and mPullListView as soon as the first load returns.
		initMsgListView();
		init();
		initView();
		initData();
		container1.addView(mPullListView);
		return container1;
		
		
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(mJPushReceiver);
	}
	
	private void init() {
		//Register for msg.
		IntentFilter intent = new IntentFilter();
		intent.addAction("ACTION_SYSMSG");
		context.registerReceiver(mJPushReceiver, intent);
	}
	
	private void initView() {
		
	}
	
	private void initData() {
		
		mHandler2 = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// Posted by setMsgRead with the message id in arg1, so the row is found by id
				// rather than by position.
				case 131081:
					// arg2 is the result of marking the message as read
					if (msg.arg2 == 0)
					{
						Message2 msgItem = lvMsgAdapter.getItemFromID(msg.arg1);
						if (msgItem != null)
						{
							if (msgItem.getType()==104)
							{
								// For type 104, the locally stored data file named with the login
								// uid is removed once the read mark succeeds.
								app.deleteDatafile("sterloveindex"+app.getLoginUid());
							}
						}
					}
					break;
				// Posted by agree, with the message type in arg1 and the server Result in obj.
				case 131087:
					Result resAgree = (Result) msg.obj;
					if (resAgree.OK() && msg.arg1==103)
					{
						app.deleteDatafile("sterloveindex"+app.getLoginUid());
					}
					break;
				// Posted by DelmsgAsyncTask; on success the row at mnDeletePos is dropped locally
				// before the pull view is asked to refresh.
				case 131073:
					Result res = (Result) msg.obj;
					if (res.OK())
					{
						lvMsgData.remove(mnDeletePos);
						mnDeletePos = -1;
						lvMsgAdapter.notifyDataSetChanged();
						mPullListView.doPullRefreshing(true, 100);
					}
					else
					{
						Util.showToastS(context, res.getMessage());
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// A non-negative what means success and carries the page count; arg1 carries the
				// action given to loadMsgListData.
				if (msg.what >= 0) {					
					@SuppressWarnings("unchecked")
					List<Message2> msgList = (List<Message2>) msg.obj;
					mnPageCount=msg.what;
					// Actions 1 and 2 replace the list with the fetched page, while 3 appends it;
					// a null page leaves the current rows untouched.
					switch (msg.arg1) {
					case 1:
					case 2:
						if (msgList != null)
						{
							lvMsgData.clear();
							lvMsgData.addAll(msgList);
						}
						break;
					case 3:
						if (msgList == null)
							break;
						if (lvMsgData.size() > 0) {
							// Appends only messages whose id is not yet listed; for example rows
							// with ids 1 and 2 plus a page with ids 2 and 3 give ids 1, 2 and 3.
							for (Message2 fav1 : msgList) {
								boolean b = false;
								for (Message2 fav2 : lvMsgData) {
									if (fav1.getId() == fav2.getId()) {
										b = true;
										break;
									}
								}
								if (!b)
									lvMsgData.add(fav1);
							}
						}
						else
						{
							lvMsgData.addAll(msgList);
						}
						break;
					}
					lvMsgAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// Pull-up stays enabled only while pages remain; with mnCurpage 2 and
					// mnPageCount 3 it is on, at 3 and 3 it is off.
					mPullListView.setPullLoadEnabled(mnCurpage<mnPageCount);

					setLastUpdateTime();
					// The first load (action 1) does not force a refresh, so when online it is
					// followed by a refreshing load of the same page with action 2.
					if (msg.arg1 == 1  && app.isNetworkConnected())
					{
						loadMsgListData(mnCurpage, mHandler,2);
					}
					
				} else if (msg.what == -1) {
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// Undoes the page increment made by onPullUpToRefresh, so the next pull-up
					// requests the failed page again.
					if (msg.arg1 == 3) mnCurpage--;
					// 有异常--弹出错误消息
					((AppException) msg.obj).makeToast(context);
				}
			}
		};
		loadMsgListData(mnCurpage, mHandler,1);
				
	}
	
	/**
	 * 初始化消息列表
	 */
	private void initMsgListView() {
		lvMsg.setSelector(R.color.transparent);
		lvMsg.setCacheColorHint(0);
		lvMsg.setDividerHeight(0);
		lvMsgAdapter = new MessageListAdapter(context,lvMsgData);
		lvMsgAdapter.setOnClickListener(new net.velsaro.app.adapter.MessageListAdapter.OnClickListener() {
			@Override
			public void onBtnClick(int position,int action) {
				// The button action is stored as the read state, so 2 or 3 records the choice in
				// the row before the server call returns.
				msgCur = lvMsgAdapter.getItem(position);
				msgCur.setRead(action);
				if (action==2)
				{
					agree(mHandler,msgCur);
				}
				else if (action==3)
				{
					disagree(mHandler,msgCur);
				}
				lvMsgAdapter.notifyDataSetChanged();
			}
		});
		lvMsg.setAdapter(lvMsgAdapter);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mnCurpage = 1;
				loadMsgListData(mnCurpage, mHandler,2);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (mnCurpage<mnPageCount)
				{
					mnCurpage++;
					loadMsgListData(mnCurpage, mHandler,
							3);
				}
			} 
		});
		
		
		lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				msgCur = lvMsgAdapter.getItem(position);
				// Types 100 and 103 get no click handling; others are marked read once (only while
				// read is 0) and then opened.
				if (msgCur != null && msgCur.getType()!=100 && msgCur.getType()!=103)
				{
					if (msgCur.getRead()==0)
					{
						msgCur.setRead(1);
						setMsgRead(msgCur.getId(),1);
					}
					lvMsgAdapter.notifyDataSetChanged();
					if (msgCur.getType()==1000)
					{
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse("http://api.example/action/ajax/apppush.jsp"+
								"?id="+msgCur.getId()));									
						it = Intent.createChooser(it, null);
						startActivity(it);
					}					
					else
					{
						Intent intent = new Intent(context, SysmsgDetailsActivity.class);			
						intent.putExtra("message", msgCur);
						// Request code 1 is matched in onActivityResult, which uses msgCur set
						// just above.
						startActivityForResult(intent, 1);	
					}
				}
			}
		});

		lvMsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				msgCur = lvMsgAdapter.getItem(position);
				if (null != msgCur) {
					// The position is kept for the success handler, while the delete call itself
					// uses msgCur's id.
					mnDeletePos = position;
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(200);
					String[] items = new String[] {getString(R.string.delete) };
					new AlertDialog.Builder(context).setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DelmsgAsyncTask delTask = new DelmsgAsyncTask();
									delTask.execute();
								}
							}).show();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * 刷新显示最后更新的时间
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label; setLastUpdateTime always passes the current time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	/**
	 * 加载消息列表
	 */	
	private void loadMsgListData(final int pageIndex, final Handler handler,
			final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				// Action 1 passes false; actions 2 and 3 pass true only when the network is
				// connected.
				if (action == 2 || action == 3)
				{
					isRefresh = app.isNetworkConnected();
				}
				try {
					Bundle bundle = ApiClient.getSystemMsgList(app,
							app.getLoginUid(), pageIndex,isRefresh);
					// On AppException, msg.what is -1 and obj the exception, so the handler keeps the
					// list and the page count and shows the error.
					ArrayList list =  bundle.getParcelableArrayList("list");
					msg.what = bundle.getInt("pagesize");
					
					// The page is the first element of the bundle's "list"; when that list is
					// empty, obj stays null and the handler keeps its rows.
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
	 * Deletes msgCur on the server off the UI thread and reports through mHandler2 with what
	 * 131073. When offline it posts a fresh Result without calling the server. On AppException
	 * nothing is posted and it returns false, so the row and mnDeletePos stay as they were.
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
			boolean b;
			try {
				Result res = new Result();
				if (app.isNetworkConnected())
					res = ApiClient.delSystemMsg(app, app.getLoginUid(), msgCur.getId());	
				
				Message msg = new Message();
				msg.what = 131073;
				msg.obj = res;
				mHandler2.sendMessage(msg);
				b = true;

			} catch (AppException e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}
	}	
	
	/**
	 * A matching broadcast reloads the current page with action 2, which replaces the shown rows
	 * with that page.
	 */
	private final BroadcastReceiver mJPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
		    if ("ACTION_SYSMSG".equals(action) ) {
		    	loadMsgListData(mnCurpage, mHandler,2);
		    }
		}
	};
	
	/**
	 * Consumes only the first back press (repeat count 0) by starting MainActivity and finishing
	 * the host activity; any other key or a repeat returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(context, MainActivity.class);
			context.startActivity(intent);
			this.getActivity().finish();
		} else
			result = false;

		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode)
		{
		case 1:
			// Result code 1 from the details screen sets the message's read state to 2; msgCur is
			// cleared for request 1 whatever the result.
			if (resultCode == 1)
			{
				if (msgCur != null)
					msgCur.setRead(2);
			}
			msgCur = null;
			break;  
		}
	}

	/**
	 * Marks a message read on the server only while the network is connected, posting the returned
	 * code in arg2 and the id in arg1 to mHandler2; an AppException is printed and nothing is
	 * posted.
	 */
	private void setMsgRead(final int msgid,final int action) {
		new Thread() {
			public void run() {
				try {
					if (app.isNetworkConnected())
					{
						Message msg = mHandler2.obtainMessage(131081);
						msg.arg1 = msgid;
						msg.arg2 = ApiClient.setSystemMsgRead(app, app.getLoginUid(),msgid,action);
						mHandler2.sendMessage(msg);
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	

	/**
	 * Sends an agree call with the message id and its extension2 parsed as an int, then posts a
	 * what-1 message and the Result (with the type in arg1) to mHandler2; nothing is sent while
	 * offline.
	 */
	private void agree(final Handler handler, final Message2 msgItem) {
		new Thread() {
			public void run() {
				try {
					if (app.isNetworkConnected())
					{
						android.os.Message msg = new Message();
						msg.what = 1;
						android.os.Message msg2 = mHandler2.obtainMessage(131087);
						msg2.arg1 = msgItem.getType();
						msg2.obj = ApiClient.agreeJoinSter(app, app.getLoginUid(), msgItem.getId(), Integer.parseInt(msgItem.getExtension2()));
						mHandler2.sendMessage(msg);
						mHandler2.sendMessage(msg2);
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sends a disagree call like agree, then posts a what-2 message to mHandler2 without the
	 * call's result.
	 */
	private void disagree(final Handler handler, final Message2 msgItem) {
		new Thread() {
			public void run() {
				try {
					if (app.isNetworkConnected())
					{
						android.os.Message msg = new Message();
						msg.what = 2;
						ApiClient.disagreeJoinSter(app, app.getLoginUid(), msgItem.getId(), Integer.parseInt(msgItem.getExtension2()));
						mHandler2.sendMessage(msg);
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

}
