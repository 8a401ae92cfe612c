/*
 * Shows a scrollable, pull-to-refresh list of records for the logged-in user. onCreate builds the
 * views and then calls initData, which creates txHandler before the first loadData call, since
 * every load hands its result to that handler. loadData builds a page of Doc items on a worker
 * thread and posts it with arg1 naming the action. The handler runs on the main thread: it
 * replaces or extends tixinglistData, which the adapter reads directly, and then ends the refresh
 * indicators. mnCurpage and mnPageCount are shared by the refresh callbacks, the handler and
 * loadData.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.UIHelper;
import net.velsaro.app.widget.LoadingDialog;

public class TijianTable extends BaseActivity {
	
	private Context context=this;
	private AppContext app;
	private User user;
	private Handler txHandler;
	private ListView lvMsg;
	private PullToRefreshListView tixinglist;
	private int tixinglistSumData;
	private TijianTableAdapter tixinglistAdapter;
	/**
	 * This is the same list instance the adapter reads, so change it only on the main thread and
	 * follow each change with notifyDataSetChanged.
	 */
	private List<Doc> tixinglistData = new ArrayList<Doc>();
	private LoadingDialog loading;
	private ImageButton img_history;
	/**
	 * mnCurpage is the last page requested; mnPageCount is the page count the handler last took
	 * from msg.what. Loading more continues only while mnCurpage < mnPageCount.
	 */
	int mnCurpage = 1;
	int mnPageCount = 0 ;
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		app = (AppContext)getApplication();
		setContentView(R.layout.tijian_table);
		user = app.getLoginInfo();
		initview();
		initData();
    }
	
	public void initview(){
		findViewById(R.id.tv_title).setOnClickListener(UIHelper.finish(this));
		tixinglistAdapter = new TijianTableAdapter(this,tixinglistData,R.layout.tijian_table_item);
	    tixinglist = (PullToRefreshListView) findViewById(R.id.listview);
		tixinglist.setPullLoadEnabled(false);
		tixinglist.setScrollLoadEnabled(true);
		lvMsg = tixinglist.getRefreshableView();
		lvMsg.setAdapter(tixinglistAdapter);
		tixinglist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts paging at 0 and clears the page count until the reply sets it
				// again.
				mnCurpage = 0;
				mnPageCount = 0;
				loadData(0, txHandler, 2);
			}
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with mnPageCount 3 and mnCurpage 1, the next two pull-ups ask for pages
				// 2 and 3; after that the call does nothing.
				if ( mnCurpage < mnPageCount ){
					Log.i("",String.format("mnCurpage = %d mnPageCount = %d", mnCurpage,mnPageCount) );
					mnCurpage++;
					loadData(mnCurpage, txHandler, 3);
				}
			}
		});
	}
	
	public void init() {
	
	}
	
	private void initData() {
		txHandler = new Handler() {
			public void handleMessage(Message msg) { 
				if (loading != null) {
					loading.dismiss();
				}
				// A non-negative what is the page count, and negative values mark failures.
				if(msg.what>=0){
					mnPageCount = msg.what;
					@SuppressWarnings("unchecked")
					List<Doc> list = (List<Doc>)msg.obj;
					// 1: 初始化, 2: 下拉刷新, 3: 上拉加载
					switch (msg.arg1) {
						// The initial load and pull-down both replace the whole list.
						case 1:
						case 2:
							tixinglistData.clear();//先清除原有数据
							tixinglistData.addAll(list);
							break;
						case 3:
							if (tixinglistData.size() > 0) {
								for (Doc fav1 : list) {
									boolean b = false;
									for (Doc doc:tixinglistData) {
										
									}
									if (!b)
										tixinglistData.add(fav1);
								}
							} else {
								tixinglistData.addAll(list);
							}
							break;
						default:
							break;
					}
					
					tixinglistAdapter.notifyDataSetChanged();
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
					// This uses the same test as onPullUpToRefresh, so the list offers more only
					// when another page would really be requested.
					tixinglist.setHasMoreData( mnCurpage<mnPageCount  );
					tixinglist.setLastUpdatedLabel(System.currentTimeMillis());
				}else if(msg.what == -1){
					//有异常--弹出错误消息
					((AppException)msg.obj).makeToast(context);
				}
				// A pull-down or pull-up also ends its refresh state when the result was an error,
				// because the block above runs only for what >= 0; a failed page is asked again.
				if (msg.what < 0 && msg.arg1 == 3)
					mnCurpage--;
				if (msg.arg1 == 2 || msg.arg1 == 3) 
				{
					tixinglist.onPullDownRefreshComplete();
					tixinglist.onPullUpRefreshComplete();
				}
			}
		};
		// The first load is action 1 and sets the counter to 1, while pull-down resets it to 0.
		mnCurpage = 1;
		mnPageCount = 0;
		loadData(0, txHandler,
				1);
	}
	
	/**
	 * Runs off the main thread. The reply always carries what 0 and the item list in obj, with
	 * arg1 echoing the action so the handler knows whether to replace or append.
	 */
	private void loadData(final int pageIndex, final Handler handler,
			final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean isRefresh = false;
				// Actions 2 and 3 build a one-item list; action 1 builds a ten-item list.
				if (action == 2
						|| action == 3)
					isRefresh = true;
				HashMap<String, Object> cansu = new HashMap<String, Object>() {{
					put("action", "getfoodByID");
					put("pageIndex", pageIndex);
					put("userid", user.getUid());
				}};
				// This writes mnPageCount from the worker thread, while the handler writes it on
				// the main thread.
				if (pageIndex == 1)
					mnPageCount = 0;
				String key = "JSON_getfoodByID_" + user.getUid()+pageIndex+"_"+mnPageCount;
				List<Doc> list ;
				if (!isRefresh) {
					Boolean ex = app.isExistDatafile(key);
					list = new ArrayList<Doc>();
					for (int i=0; i<10; i++) {
						Doc doc = new Doc();
						doc.put("icon", "0");
						doc.put("title", "入园离园");
						list.add(doc);
					}
					msg.obj = list ;
					msg.what = 0;
					
				}else{
					list = new ArrayList<Doc>();
						Doc doc = new Doc();
						doc.put("user", "0");
						doc.put("type", "0");
						list.add(doc);
					msg.obj = list ;
					msg.what = 0;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// KEYCODE_BACK closes the screen and is consumed; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Row adapter over the activity's tixinglistData. getCount follows that list's size, so rows
	 * change only after notifyDataSetChanged.
	 */
	public class TijianTableAdapter extends BaseAdapter {
		private String nowtext = "";
		private Context mContext;
		private LayoutInflater listContainer; //视图容器
		private int itemViewResource;
		private List<Doc> listItems; // 数据集合
		private AppContext app;
		
		public TijianTableAdapter(Context c,List<Doc> data,int resource){
			mContext = c;
			this.listContainer = LayoutInflater.from(c);
			this.itemViewResource = resource;
			this.listItems = data;
		}

		public int getCount() {
			return listItems.size();
		}

		/**
		 * Returns the position itself, not the Doc, and getItemId returns 0 for every row, so code
		 * that needs the record must index listItems.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a new row from tijian_table_item on every call, so convertView is never reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Doc doc = listItems.get(position);
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.tijian_table_item, null);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			return convertView;
			
		}

	}
}
