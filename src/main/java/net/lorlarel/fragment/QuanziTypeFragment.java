/*
 * Shows the list of circle categories as plain text rows and opens QuanziFromTypeActivity for the
 * tapped name. loadData requests "getFriendSterLeibieSysList" on a worker thread and posts the
 * reply to mHandler. The handler collects each entry's "type_name" from "dataArr" into an
 * ArrayAdapter and calls refreshView. refreshView attaches that adapter, shows the time of the
 * data and may start a pull refresh that goes back through loadData. getInstance supplies one
 * shared instance, which onDestroy releases.
 */
package net.lorlarel.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.QuanziFromTypeActivity;
import net.tellatra.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子内容
 */
public class QuanziTypeFragment extends Fragment {

    /**
     * Shared instance; reusing it keeps mAdapter and mJson, so a rebuilt view can show the old
     * list without a fetch.
     */
    private static QuanziTypeFragment mFragment;
    // 界面控件
    private PullToRefreshListView mPullListView;
    // 自定义变量
    private AppContext mApp;
    private Bundle mBundle;
    private Context mContext;
    private ListView mListView;
    /**
     * Holds the category names in reply order. No header is added, so a row's position equals its
     * index in "dataArr".
     */
    private ArrayAdapter mAdapter;
    // 业务变量
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
    private long mRefreshTime;
    /**
     * Latest reply, stored even when its "type" is false.
     */
    private JSONObject mJson;

    // 片段构造函数
    public static QuanziTypeFragment getInstance(Bundle arg) {
        // A new instance is created only when none is held; non-null arguments replace the
        // existing ones.
        if (mFragment == null) {
            mFragment = new QuanziTypeFragment();
        }
        if (arg != null) {
            mFragment.setArguments(arg);
        }
        return mFragment;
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
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mContext = inflater.getContext();
        // 初始化应用程序
        mApp = (AppContext) mContext.getApplicationContext();
        // 创建基本布局
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(params);
        // 创建下啦刷新视图
        mPullListView = new PullToRefreshListView(mContext);
        mPullListView.setLayoutParams(params);
        mPullListView.setBackgroundResource(R.color.base_bg);
        // 创建下拉刷新监听器
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            // A manual pull down, or doPullRefreshing from refreshView, reloads with refresh set
            // to true.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 刷新连接内容
                loadData(true, 131073);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        mListView = mPullListView.getRefreshableView();
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setBackgroundResource(R.color.white);
        mListView.setDivider(getResources().getDrawable(R.color.dark10));
        mListView.setSelector(R.drawable.transparent_dark10_selector_simple);
        mListView.setDividerHeight(1);

        // 设置连接点击监听事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 项目点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // "type" is always 1 here, and both "title" and "search_key" carry the tapped
                // row's name as the adapter returns it.
                Intent intent = new Intent(mContext, QuanziFromTypeActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("title", mAdapter.getItem(position).toString());
                intent.putExtra("search_key", mAdapter.getItem(position)
                        .toString());
                startActivity(intent);
            }
        });
        // mAdapter is only built after mJson is stored, and mJson is never cleared. So with an
        // adapter present the mJson test fails and the last branch redraws the kept reply. A
        // failed reply leaves mJson set but no adapter, which fetches again.
        if (mAdapter == null) {
            loadData(true, 131073);
        } else if (mJson == null) {
            loadData(true, 131073);

        } else if (mJson != null) {
            refreshView();
        }

        // 添加刷新视图
        frameLayout.addView(mPullListView);
        return frameLayout;
    }

    // 刷新界面信息
    private void refreshView() {
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }
        // 设置刷新时间
        long ctime = new Date().getTime();
        // "refresh_time" is in seconds; when it is missing it defaults to now, giving an age of 0.
        mRefreshTime = mJson.optLong("refresh_time", ctime / 1000L);
        mPullListView.setLastUpdatedLabel(sdf.format(new java.sql.Date(
                mRefreshTime * 1000)));
        // Example: data 7200 seconds old exceeds 3600, so on a connected network doPullRefreshing
        // starts a reload; data exactly 3600 seconds old does not.
        if (ctime / 1000L - mRefreshTime > 1 * 3600L && mApp.isNetworkConnected()) {
            mPullListView.doPullRefreshing(true, 0);
        }
    }

    /*
     * 获取数据的Handler
	 */
    private Handler mHandler = new Handler() {
        // Runs on the Looper of the thread that created the fragment, so it can update the list;
        // the worker thread in loadData only posts here.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 131073:
                    if (msg.obj != null) {
                        mJson = (JSONObject) msg.obj;
                        if (mJson.optBoolean("type", false)) {
                            // Each "dataArr" entry adds its "type_name", or "" when that field is
                            // missing. A missing array gives an empty list, which still replaces
                            // the old adapter.
                            ArrayList<String> types = new ArrayList<String>();
                            JSONArray dataArray = mJson.optJSONArray("dataArr");
                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    types.add(dataArray.optJSONObject(i)
                                            .optString("type_name", ""));
                                }
                            }
                            // Each row uses lv_quanzi_type_item and shows its string in tv_type;
                            // onItemClick reads the same string back by position.
                            mAdapter = new ArrayAdapter<String>(mContext,
                                    R.layout.lv_quanzi_type_item,
                                    R.id.tv_type, types);
                            refreshView();
                        } else {
                            Util.showToastS(mContext, mJson.optString("msg",
                                    mContext.getString(R.string.unknow_error)));
                        }
                    } else {
                        // obj is null when the request threw or returned null, since the logging
                        // call then throws too.
                        Util.showToastS(mContext, R.string.load_failed);
                    }
                    // Ends the pull refresh state after success, a server error and a failed
                    // request alike.
                    mPullListView.onPullDownRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };

    private void loadData(final boolean refresh,
                          final int action) {
        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                // No user id is sent, so every user gets the same request. The first argument to
                // getJSONObject is Util.MD5Lower16 of the bare action name.
                put("action", "getFriendSterLeibieSysList");
            }
        };
        final String params2 = "getFriendSterLeibieSysList";
        // 从服务器读取条目
        new Thread() {
            @Override
            public void run() {
                // The message code is the action, which selects the 131073 branch in mHandler; obj
                // is set only if the request succeeds.
                Message msg = mHandler.obtainMessage(action);
                try {
                    msg.obj = mApp.getJSONObject(
                            Util.MD5Lower16(params2),
                            "http://jk.example/action/json_201411/guanai_quanzi.jsp", refresh, params);
                    Util.d("json", msg.obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even after a failure, so the handler always ends the refresh.
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only while the static field still refers to this instance, so a newer one is
        // kept.
        if (mFragment == this) {
            mFragment = null;
        }
    }
}
