/*
 * Shows a paged, pull-to-refresh list of the users a given user follows. onCreate loads page 1.
 * Pull-up asks for the next page, and pull-down re-requests every page loaded so far with
 * isRefresh true. Each request runs on its own thread and posts its result to the handler field,
 * which appends each page to the adapter and turns pull-up on or off by comparing the page counter
 * with the server's page count. The handler also takes message 8206, which removes an item from
 * the adapter when the Result it carries is OK.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.MyAttensAdapterNew;
import net.velsaro.app.bean.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAttens extends BaseActivity {

    private PullToRefreshListView pullListView;
    private ListView listView;

    private AppContext app;
    private int userid;
    private Result result;

    /**
     * Highest page requested so far; both the refresh listener and the handler read and change it.
     */
    private int page = 0;
    /**
     * Page count reported by the server in "pagesize", defaulting to 1.
     */
    private int pageSize = 1;
    private JSONObject jsonObject;
    private MyAttensAdapterNew myAttensAdapter;
    private long refreshTime;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppContext) getApplication();
        // Uses the "userid" extra, or the logged-in user when the extra is absent.
        userid = getIntent().getIntExtra("userid", app.getLoginUid());
        
        setContentView(R.layout.invite_friend);
        ((TextView) findViewById(R.id.tv_title)).setText("关注");

        pullListView = (PullToRefreshListView) findViewById(R.id.invite_friend_list);

        pullListView.setPullLoadEnabled(false);
        pullListView.setPullRefreshEnabled(true);

        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests pages 1 through page, one thread each; with page 3 this starts three
                // refresh loads whose replies may arrive in any order.
                for(int i=1; i<=page; i++){
                    loadData(i, true);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advances the counter before the request, so a failed load has to be undone in
                // the handler.
                loadData(++page, false);
            }
        });

        listView = pullListView.getRefreshableView();
        // Starts empty ("[]"); pages are appended as they arrive.
        myAttensAdapter = new MyAttensAdapterNew(this, "[]", userid);
        listView.setAdapter(myAttensAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getTag() != null) {
                    try {
                        // The row tag is a JSON string; the profile opened uses mem_userid, or id
                        // when that is missing.
                        JSONObject jsonObject = new JSONObject((String) view.getTag());
                        Intent intent = new Intent(MyAttens.this, MyProfile.class);
                        intent.putExtra("userid", jsonObject.optInt("mem_userid", jsonObject.optInt("id")));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        page = 1;
        pageSize = 1;
        loadData(page, false);
    }

    /**
     * The page parameter shadows the field, so the worker uses the value captured at call time
     * even if the field changes meanwhile.
     */
    private void loadData(final int page, final boolean isRefresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(131081);
                // arg1 records whether this was a refresh, which the handler needs to decide
                // whether to roll back the page counter.
                msg.arg1 = isRefresh ? 1 : 0;
                // The key includes both the user id and the page, so each page of each user is
                // requested under its own key.
                String key = "userfriend" + userid + "_" + page;
                HashMap<String, Object> params = new HashMap<String, Object>(){
                    {
                        put("action", "userfriend");
                        put("userid", userid);
                        put("pages", page);
                        put("pic", "all");
                    }
                };
                try {
                    msg.obj = app.getJSONObject(key, "http://app.example/action/json_201411/userdata.jsp", isRefresh, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Initialized with the instance, before onCreate runs, so the first loadData can already post
     * to it.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 131081: // 关注列表加载完成
                if (msg.obj != null) {
                    jsonObject = (JSONObject) msg.obj;
                    if (jsonObject.optBoolean("type", false)) {
                        pageSize = jsonObject.optInt("pagesize", 1);
                        long cTime = new Date().getTime();
                        refreshTime = jsonObject.optLong("refresh_time", cTime / 1000);
                        // When the data is older than one day and the device is online, the
                        // pull-down restarts, which reloads pages 1 through page.
                        if (cTime / 1000 - refreshTime > 86400 && app.isNetworkConnected()) {
                            pullListView.doPullRefreshing(true, 0);
                        }
                        pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000)));
                        myAttensAdapter.addData(jsonObject.optJSONArray("friArr").toString());
                        myAttensAdapter.notifyDataSetChanged();
                        // Example: with pagesize 3, pull-up is enabled after page 1 loads and
                        // turned off after page 3.
                        if (page >= pageSize) {
                            pullListView.setPullLoadEnabled(false);
                        } else {
                            pullListView.setPullLoadEnabled(true);
                        }
                    } else {
                        Util.toastS(MyAttens.this, jsonObject.optString("msg"));
                    }
                } else {
                    Util.toastS(MyAttens.this, R.string.load_failed);
                }
                // Any page above 1 may end a pull-up or a pull-down, and page 1 ends a
                // pull-down.
                if (page > 1) {
                    pullListView.onPullUpRefreshComplete();
                    pullListView.onPullDownRefreshComplete();
                    // Only a failed pull-up (obj null, arg1 0) with page above 1 steps page back,
                    // so the next pull-up requests the same page again.
                    if (msg.obj == null && msg.arg1 == 0) {
                        page--;
                    }
                } else {
                    pullListView.onPullDownRefreshComplete();
                }
                break;
            case 8206: // 删除关注完成
                // The Result's code is passed to removeItem; its message is toasted whether or not
                // the removal succeeded.
                result = (Result) msg.obj;
                Util.toastS(MyAttens.this, result.getMessage());
                if (result.OK()) {
                    myAttensAdapter.removeItem(result.getCode());
                    myAttensAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_title:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen.
            finish();
            // Returning true keeps the default back handling from also running.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
