/*
 * Shows the signed-in user's circle messages as a paged pull-to-refresh list. Each load runs on a
 * background thread that fetches one page through AppContext.getJSONArray under a page-and-user
 * cache key, then posts a Message to mHandler with the page count (or a negative error code) in
 * what and the load kind in arg1: 1 first load, 2 refresh, 3 next page. On the UI thread the
 * handler merges pages into mListDoc, which the adapter shares, and switches between the list and
 * the empty view. Clearing all messages and marking one read report to mHandlerClear, and leaving
 * returns "msgchanged" to the caller.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.adapter.MessageOfMiaoQuanAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageOfMiaoQuan extends BaseActivity {
	/**
	 * Same list instance the adapter renders; it is changed only inside the handlers and followed
	 * by notifyDataSetChanged.
	 */
	private List<Doc>  mListDoc = new ArrayList<Doc>();
	private AppContext app;
	private ListView mListView;
	private LinearLayout linerEmpty; 
	private PullToRefreshListView mPullListView;
	private MessageOfMiaoQuanAdapter mAdapter;
	private Handler mHandler = null;
	private Handler mHandlerClear = null;
	/**
	 * Total page count from the server's "pagesize"; 0 means the empty view is shown.
	 */
	private int mnPageSize = 0;
	private int mnCurPage = 1;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Returned to the caller as "msgchanged" so it can know whether messages were cleared or
	 * opened.
	 */
	private boolean mbMsgCountChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageofmiaoquan);
		
		init();
		initViews();
		initData();
	}
	private void init() {
		app = (AppContext)getApplicationContext();
		if (null == mHandlerClear) {
			mHandlerClear = new Handler() {
			@Override
			public void handleMessage(Message msg) {
	            // chearMsgs puts the server's return value in what, so only a result of 1 resets
	            // paging and empties the list.
	            if(msg.what==1){
	            	mnPageSize = 0;
	        		mnCurPage = 1;
	        		mListDoc.clear();
	        		mAdapter.notifyDataSetChanged();
					mPullListView.setVisibility(View.GONE);
					linerEmpty.setVisibility(View.VISIBLE);
					// Must match the cache key built in loadMessageListData for page 1, so a later
					// cached load does not bring back cleared messages.
					String key = "JSON_getMessageList_pages_"+1+"_userid_"+app.getLoginUid();
					try {
						app.setDiskCache(key, "");
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
			}
			};
		}
	}
	
	private void initViews() {
		linerEmpty = (LinearLayout) findViewById(R.id.layoutEmpty);
		mPullListView = (PullToRefreshListView) findViewById(R.id.layoutList);
		mPullListView.setVisibility(View.GONE);
		// Pull-up is off, but scrolling to the bottom still calls onPullUpToRefresh to fetch the
		// next page.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		mPullListView.setLayoutParams(lp);
		mListView = mPullListView.getRefreshableView();	
		initListView();
		findViewById(R.id.bt_fanhui).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("msgchanged", mbMsgCountChanged);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		findViewById(R.id.tvMore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MessageOfMiaoQuan.this)
					.setTitle("清空")
					.setMessage("确认清空所有消息？")
					.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// 清空消息
							chearMsgs();
							mbMsgCountChanged = true;
						}
					})
					.setNegativeButton(R.string.cancel, null).show();
			}
		});
	}
	private void initData() {
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Zero or more is the page count from a successful load, including a load with no
				// pages.
				if (msg.what >= 0) {
					List<Doc> docList = (List<Doc>)msg.obj;
					mnPageSize = msg.what;
					switch (msg.arg1) {
					case 1:
					case 2:
						// A null page, such as when the server's type is not "true", leaves the
						// current list as it was.
						if (null != docList) {
							mListDoc.clear();
							mListDoc.addAll(docList);
						}
						break;
					// Appends the next page, skipping messages whose message_id is already listed;
					// e.g. ids 5,6 plus a page of 6,7 gives 5,6,7.
					case 3:
						if (null != docList) {
							if (mListDoc.size() <= 0) {
								mListDoc.addAll(docList);
							} else {
								for (Doc docNew : docList) {
									boolean bExisted = false;
									for (Doc docOld : mListDoc) {
										if (docNew.getI("message_id") == docOld.getI("message_id")) {
											bExisted = true;
											break;
										}
									}
									if (!bExisted) {
										mListDoc.add(docNew);
									}
								}
							}
						}
						break;
					default:
						break;
					}
					mAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// More pages remain while the current page is below the count, e.g. page 2 of
					// 3 allows another load but page 3 of 3 does not.
					mPullListView.setHasMoreData(mnCurPage < mnPageSize);
					setLastUpdateTime();
					// After the first load, when online, page 1 is loaded again as a refresh, so
					// the first result shows at once and is then replaced by the refreshed one.
					if(msg.arg1 == 1 && app.isNetworkConnected()){
						loadMessageListData(mnCurPage, mHandler, 2);
					}
				} else {
					// -1 carries an AppException to toast; -2, a JSON parse failure, has no object
					// and shows nothing.
					if (msg.what == -1) {
						((AppException) msg.obj).makeToast(MessageOfMiaoQuan.this);
					}
					// Undoes the increment made in onPullUpToRefresh so the next scroll asks for
					// the same page again.
					if (msg.arg1 == 3)
						mnCurPage--;
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
				}
				
				// On failure mnPageSize keeps its last value, so the current view stays as it was.
				if(0==mnPageSize){
					mPullListView.setVisibility(View.GONE);
					linerEmpty.setVisibility(View.VISIBLE);
				}else{
					mPullListView.setVisibility(View.VISIBLE);
					linerEmpty.setVisibility(View.GONE);
				}
			}
		};
		loadMessageListData(mnCurPage, mHandler, 1);
	}
	
	private void initListView() {
		mListView.setCacheColorHint(0);
		mAdapter = new MessageOfMiaoQuanAdapter(this,mListDoc,
				R.layout.messageofmiaoquan_list_item);
		mListView.setAdapter(mAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts from page 1, and action 2 replaces the list.
				mnCurPage = 1;
				loadMessageListData(mnCurPage, mHandler, 2);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Does nothing once the last page is loaded.
				if (mnCurPage < mnPageSize){
					mnCurPage++;
					loadMessageListData(mnCurPage, mHandler, 3);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Doc doc = (Doc)mAdapter.getItem(position);
				mbMsgCountChanged = true;
				final int type= doc.getIn("ms_type");
				// Types 10 and 11 open the message detail with request code 1; others open the
				// post with request code 2 and mark the message read in the background.
				if(10 == type || 11 == type){
					Intent intent = new Intent(MessageOfMiaoQuan.this,MessageOfMiaoQuanDetail.class);
					intent.putExtra("id", doc.getIn("message_id"));
					intent.putExtra("time", doc.getL("create_time_stamp"));
					intent.putExtra("is_look", doc.getIn("is_look"));
					intent.putExtra("type", type);
					intent.putExtra("content", doc.get("content"));
					startActivityForResult(intent, 1);
				}else{
					Intent intent = new Intent(MessageOfMiaoQuan.this,PostDetails.class);
					intent.putExtra("fsArtId", doc.getIn("art_id"));
					intent.putExtra("fsType", doc.getIn("fs_type"));
					startActivityForResult(intent, 2);
	        		read(mHandlerClear, doc.getIn("message_id"), 2);
				}
				// Hides the row's unread badge at once, before any refresh.
				view.findViewById(R.id.ivCount).setVisibility(View.GONE);
			}
		});
		// 长按
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
				// Returning true consumes the long press, which does nothing else.
				return true;
			}
		});
	}
	
	private void loadMessageListData(final int pageIndex,final Handler handler,final int action) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				// 分页
				final HashMap<String, java.lang.Object> cansu = new HashMap<String, java.lang.Object>() {
					String action = "getMessageList";
					{
						put("action", action);
						put("pages", pageIndex);
						put("userid", app.getLoginUid());
					}
				};
				boolean isRefresh = false;
				// Only action 2 passes true as the refresh argument.
				if(action==2){
					isRefresh = true;
				}
				String key = "JSON_getMessageList_pages_"+pageIndex+"_userid_"+app.getLoginUid();
				String url = "http://api.example/action/json_201411/guanai_quanzi.jsp";
				try {
					JSONString jsonString = app.getJSONArray(pageIndex, key, url, isRefresh, cansu);
					// 如果获取到的数据为空，则重新获取一次
					if (!isRefresh && jsonString.getfanhui().equals("[]")) {
						jsonString = app.getJSONArray(pageIndex, key, url, true, cansu);
					}
					  
					List<Doc> mListDoc = null;
					JSONObject jsonObject = jsonString.getObject();
					// With no "pagesize" field, what stays 0 and the handler shows the empty view.
					if (jsonObject.has("pagesize")) {
						msg.what = jsonObject.getInt("pagesize");
					}
					if (jsonObject.getString("type").equals("true")) {
						if (jsonObject.has("messArr")) {
							mListDoc = JSONString.getlist(jsonObject.getString("messArr"));
						}
					}
					msg.obj = mListDoc;
				} catch (AppException e) {
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				} catch (JSONException e) {
					msg.what = -2;
					e.printStackTrace();
				}
				// Set on error paths too, so the handler can undo a page increment for action 3.
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void chearMsgs() {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				try {
					// The server's result becomes what; mHandlerClear clears the list only when it
					// is 1, and -1 marks an AppException.
					msg.what = ApiClient.emptyMiaoQuanMsgs(app, app.getLoginUid());
				} catch (AppException e) {
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				}
				mHandlerClear.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * 设置最后更新时间
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// 0 gives an empty string; any other time is shown as month-day and hours:minutes.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either screen may have changed read states, so both results pull-refresh page 1.
		if(requestCode == 1){
			mPullListView.doPullRefreshing(true, 0);
		}else if(requestCode == 2){
			mPullListView.doPullRefreshing(true, 0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Posts what 2, or -1 on failure, with the given action; mHandlerClear acts only on what 1, so
	 * the list is left unchanged.
	 */
	private void read(final Handler handler,int msgid,final int action){
		final int msgidL=msgid;
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 2;
				try {
					ApiClient.setMiaoQuanMsgRead(app, app.getLoginUid(), msgidL, 1);
				} catch (AppException e) {
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the same "msgchanged" result as the on-screen back button before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("msgchanged", mbMsgCountChanged);
			setResult(RESULT_OK, data);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
