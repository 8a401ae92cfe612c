/*
 * Shows a pull-to-refresh list of hot circles, with an optional header of two recommended circle
 * images, and opens the QuanZi screen for a tapped entry. onCreateView builds the views, then
 * either redraws from data kept in the fields or calls loadData. loadData fetches JSON on a
 * background thread and posts it to mHandler, which stores the reply in mJson, builds mAdapter
 * from "recomArr" and calls refreshView. refreshView fills the header from "recomHotArr", attaches
 * the adapter and may start another pull refresh that comes back through loadData. getInstance
 * hands out one shared instance, which onDestroy releases.
 */
package net.lorlarel.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.QuanZi;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.QuanziSearchAdapter;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子片段
 */
public class QuanziHotFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shared instance returned by getInstance; because it is reused, mAdapter and mJson survive a
	 * rebuilt view, so the list can be redrawn without a new fetch.
	 */
	private static QuanziHotFragment mFragment;
	// 界面控件
	private View mViewHead;
	private ImageView mIvHead1, mIvHead2;
	private ListView mListView;
	private PullToRefreshListView mRefreshListView;
	// 自定义变量
	private Context mContext;
	private AppContext mApp;
	private Bundle mBundle;
	private LayoutInflater layoutInflater;
	private QuanziSearchAdapter mAdapter;
	private BitmapManager mBitmapManager;
	// 业务变量
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Time of the shown data in seconds since the epoch, read from "refresh_time" or defaulting to
	 * the current time.
	 */
	private long mRefreshTime;
	/**
	 * Recommended circles from "recomHotArr"; index 0 feeds mIvHead1 and index 1 feeds mIvHead2,
	 * both in refreshView and in onClick.
	 */
	private JSONArray mHeadArray;
	/**
	 * Latest server reply, set in mHandler before refreshView reads it.
	 */
	private JSONObject mJson;

	// 片段构造函数
	public static QuanziHotFragment getInstance(Bundle arg) {
		// A new instance is made only when none is held, so repeated calls return the same
		// fragment and replace its arguments only when arg is non-null.
		if (mFragment == null) {
			mFragment = new QuanziHotFragment();
		}
		if (arg != null) {
			mFragment.setArguments(arg);
		}
		return mFragment;
	}

	// 释放静态引用
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only while it still points at this instance, so a newer
		// instance is not dropped.
		if (mFragment == this) {
			mFragment = null;
		}
	}

	// 读取参数
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		if (arg != null) {
			mBundle = arg;
		}
	}

	// 创建片段
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		layoutInflater = inflater;
		mContext = inflater.getContext();
		// 初始化Bitmap处理工具类
		mBitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.logo_default4));
		// 初始化应用程序
		mApp = (AppContext) mContext.getApplicationContext();

		// 创建基本布局
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(params);
		// 创建下啦刷新视图
		mRefreshListView = new PullToRefreshListView(mContext);
		mRefreshListView.setLayoutParams(params);
		mRefreshListView.setBackgroundResource(R.color.base_bg);
		// 创建下拉刷新监听器
		mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					// A manual pull down, or doPullRefreshing from refreshView, reloads with
					// refresh set to true; mHandler later calls onPullDownRefreshComplete to end
					// the refresh state.
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 刷新连接内容
						loadData(true, 131073);
					}

					// Pulling up does nothing, since there is no paging here.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});
		mListView = mRefreshListView.getRefreshableView();
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setBackgroundResource(R.color.white);
		mListView.setDivider(getResources().getDrawable(R.color.dark10));
		mListView
				.setSelector(R.drawable.transparent_dark10_selector_simple);
		mListView.setDividerHeight(1);

		// 创建头部视图
		mViewHead = layoutInflater.inflate(R.layout.lv_quanzi_hot_head, null);
		// The header is inflated on every view creation but is only added to the list by
		// refreshView, and only when recommended circles exist.
		mIvHead1 = (ImageView) mViewHead.findViewById(R.id.iv_head1);
		mIvHead2 = (ImageView) mViewHead.findViewById(R.id.iv_head2);
		mIvHead1.setOnClickListener(this);
		mIvHead2.setOnClickListener(this);

		// 设置连接点击监听事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 项目点击事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 忽略头部
				if (id > 0) {
					// ListView's header wrapper reports an id of -1 for header rows, so the id > 0
					// test skips them; an item id of 0 is skipped as well. The id is cast to int
					// and passed as "fsid".
					Intent intent = new Intent(mContext, QuanZi.class);
					intent.putExtra("fsid", (int) id);
					startActivity(intent);
				}
			}
		});

		// 已加载过列表
		if (mAdapter != null) {
			// mAdapter is only set after mJson in mHandler, so when an adapter exists refreshView
			// can read mJson safely; otherwise the first load starts.
			refreshView();
		} else {
			loadData(true, 131073);

		}

		// 添加刷新视图
		frameLayout.addView(mRefreshListView);
		return frameLayout;
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_head1:
			// Each image needs its own entry: the first needs at least one recommended circle, the
			// second at least two. A missing "fs_id" sends 0.
			if (mHeadArray != null && mHeadArray.length() > 0) {
				Intent intent = new Intent(mContext, QuanZi.class);
				intent.putExtra("fsid",
						mHeadArray.optJSONObject(0).optInt("fs_id", 0));
				startActivity(intent);
			}
			break;
		case R.id.iv_head2:
			if (mHeadArray != null && mHeadArray.length() > 1) {
				Intent intent = new Intent(mContext, QuanZi.class);
				intent.putExtra("fsid",
						mHeadArray.optJSONObject(1).optInt("fs_id", 0));
				startActivity(intent);
			}
			break;
		}
	}

	// 初始化视图
	private void refreshView() {
		// 加载推荐圈子
		mHeadArray = mJson.optJSONArray("recomHotArr");
		// Both images are cleared first, so an old picture does not remain when the new reply has
		// fewer entries or no usable URL.
		mIvHead1.setImageResource(R.color.transparent);
		mIvHead2.setImageResource(R.color.transparent);
		if (mHeadArray != null && mHeadArray.length() > 0) {
			String imgString = mHeadArray.optJSONObject(0).optString(
					"fs_headpic");
			if (!StringUtils.isEmpty(imgString)
					&& imgString.startsWith("http://")) {
				mBitmapManager.loadBitmap(imgString, mIvHead1);
			}
			if (mHeadArray.length() > 1) {
				imgString = mHeadArray.optJSONObject(1).optString("fs_headpic");
				if (!StringUtils.isEmpty(imgString)
						&& imgString.startsWith("http://")) {
					mBitmapManager.loadBitmap(imgString, mIvHead2);
				}
			}
			// The header is added at most once. The adapter is detached first and reattached
			// below, so the list wraps it together with the header.
			if (mListView.getHeaderViewsCount() < 1) {
				mListView.setAdapter(null);
				mListView.addHeaderView(mViewHead);
			}
		} else if (mListView.getHeaderViewsCount() > 0) {
			// With no recommended circles the header is removed, and the list starts with the
			// first result.
			mListView.removeHeaderView(mViewHead);
		}
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		}
		// 设置刷新时间
		long ctime = new Date().getTime();
		// "refresh_time" is in seconds. When it is missing it defaults to now, so the computed age
		// is 0 and no automatic refresh runs.
		mRefreshTime = mJson.optLong("refresh_time", ctime / 1000L);
		mRefreshListView.setLastUpdatedLabel(sdf.format(new java.sql.Date(
				mRefreshTime * 1000)));
		// 自动刷新大于1小时
		if (ctime / 1000L - mRefreshTime > 1 * 3600L && mApp.isNetworkConnected()) {
			mRefreshListView.doPullRefreshing(true, 0);
		}
	}

	/*
	 * 获取数据的Handler
	 */
	private Handler mHandler = new Handler() {
		// Runs on the Looper of the thread that created the fragment, so it may touch views; the
		// worker thread in loadData only posts here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131073:
				// A reply that arrives after the fragment has left its activity is dropped before
				// it touches views or resources.
				if (getActivity() == null) {
					break;
				}
				// obj stays null when getJSONObject throws or returns null, because the logging
				// call then throws as well; either case shows load_failed.
				if (msg.obj != null) {
					mJson = (JSONObject) msg.obj;
					// When "type" is false, the server's "msg" (or a generic error) is shown and
					// the previous list stays.
					if (mJson.optBoolean("type", false)) {
						mAdapter = new QuanziSearchAdapter(getActivity(),
								mJson.optJSONArray("recomArr"),mApp,1);
						refreshView();
					} else {
						Util.showToastS(mContext, mJson.optString("msg",
								getString(R.string.unknow_error)));
					}
				} else {
					Util.showToastS(mContext, R.string.load_failed);
				}
				// Ends the pull refresh state after both success and failure.
				mRefreshListView.onPullDownRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 加载数据
	 * 
	 * @param refresh
	 *            刷新
	 * @param action
	 *            动作动作
	 */
	private void loadData(final boolean refresh,
			final int action) {
		final HashMap<String, Object> params = new HashMap<String, Object>() {
			{
				put("action", "getFriendSterHot");
				put("userid", mApp.getLoginUid());
			}
		};
		
		// The first argument to getJSONObject is Util.MD5Lower16 of the action name followed by
		// the login uid, so it differs per user.
		final String params2 = "getFriendSterHot" + mApp.getLoginUid();
		// 从服务器读取条目
		new Thread() {
			@Override
			public void run() {
				// The message code is the action, which selects mHandler's 131073 branch; obj is
				// filled only if the request succeeds.
				Message msg = mHandler.obtainMessage(action);
				try {
					msg.obj = mApp.getJSONObject(
							Util.MD5Lower16(params2),
							"http://jk.example/action/json_201411/guanai_quanzi.jsp", refresh, params);
					Util.d("json", msg.obj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even on failure, so the handler always gets a reply and can finish the
				// refresh.
				mHandler.sendMessage(msg);
			}
		}.start();
	}

}
