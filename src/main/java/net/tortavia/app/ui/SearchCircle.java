/*
 * Shows recommended circles when the screen opens and searches circles by name, with pull-down
 * refresh and pull-up paging over one list. loadData runs each request on a new thread and posts a
 * Message whose what is the action, arg1 the page and arg2 the searchSeq captured when the request
 * was made. The handler runs on the UI thread: it drops replies from older searches, then replaces
 * or appends list rows and turns pull-up loading on or off by comparing page with the reply's
 * pagesize. onClick and the refresh listener share action, page, input and searchSeq, and change
 * them only on the UI thread.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.SearchCircleAdapterNew;

import org.json.JSONObject;

/**
 * @Description 获取推荐的圈子及搜索圈子
 */
public class SearchCircle extends BaseActivity {
    /**
     * Supplies the login user id and runs the JSON request in loadData.
     */
    private AppContext app;
    /**
     * Inflated search bar holding the text box and button; it becomes the list's first row, so it
     * scrolls with the results.
     */
    private View searchHead;
    private EditText editText;
    private Button btnSearch;
    private PullToRefreshListView pullListView;
    private ListView listFriendster;
    private SearchCircleAdapterNew searchCircleAdapter;
    private ProgressBar progressBar;//页面加载时的进度条
    /**
     * Also used as Message.what: 131099 loads recommended circles, 131100 searches by name.
     * onCreate starts at 131099, and the first search switches it to 131100 with nothing here
     * setting it back.
     */
    private int action;//从互联网获取数据时区分不同action的变量
    private JSONObject jsonObject;
    /**
     * Counts from 1; pull-up raises it before the request and the handler compares it with
     * pageSize.
     */
    private int page;//获取第几页数据用于网络查询
    private int pageSize;//从网络获取的总页数
    /**
     * Raw text of the last search sent; it is URL-encoded again for every request, and onClick
     * compares new text against it.
     */
    private String input = "";//输入信息
    /**
     * True when the last search reply was null or had type false, so onClick lets the same text be
     * sent again.
     */
    private boolean searchFailed;
    /**
     * Raised by every new search; a reply whose arg2 differs belongs to an older request and is
     * ignored.
     */
    private int searchSeq;//当前查询序号

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Stale reply: only the refresh indicators are stopped, while the list and paging
            // state stay as they are. For example, the opening request carries seq 0; if a search
            // (seq 1) starts before it returns, its reply with arg2 0 ends here.
            if (msg.arg2 != searchSeq) {
                if (msg.arg1 > 1) {
                    pullListView.onPullUpRefreshComplete();
                }
                pullListView.onPullDownRefreshComplete();
                return;
            }
            switch (msg.what) {
                case 131099://推荐圈子
                    if (msg.obj != null) {
                        jsonObject = (JSONObject) msg.obj;
                        if (jsonObject.optBoolean("type", false)) {
                            pageSize = jsonObject.optInt("pagesize", 1);//传回总页数并由此判断是否需设为最后一页
                            // A missing pagesize counts as 1 here, so a successful reply without
                            // it still shows fsArr; zero or less only shows a toast and keeps the
                            // current rows.
                            if (pageSize <= 0) {
                                Util.toastS(SearchCircle.this, "无推荐圈子");
                            } else {
                                // The recommend request carries no page number, so each reply
                                // replaces the list.
                                searchCircleAdapter = new SearchCircleAdapterNew(SearchCircle.this, jsonObject.optJSONArray("fsArr").toString());
                                listFriendster.setAdapter(searchCircleAdapter);
                            }
                            // Example: page 1 with pageSize 3 turns pull-up on; after two pull-ups
                            // page is 3, which is not below 3, so it turns off. A pageSize of 0
                            // also turns it off.
                            if (page >= pageSize) { // 当前页不小于总页数
                                // 最后一页
                                pullListView.setPullLoadEnabled(false);
                            } else {
                                pullListView.setPullLoadEnabled(true);
                            }
                        } else {
                            // When type is false the server's msg text is shown, and the list and
                            // paging flags are left unchanged.
                            Util.toastS(SearchCircle.this, jsonObject.optString("msg"));
                        }
                    } else {
                        Util.toastS(SearchCircle.this, R.string.load_failed);
                    }
                    //判断进度条是否显示
                    if (page > 1) {
                        pullListView.onPullUpRefreshComplete();
                    }
                    // The pull-up indicator is stopped only for later pages, but the pull-down
                    // indicator is stopped every time, which covers both the first load and a
                    // pull-down refresh.
                    pullListView.onPullDownRefreshComplete();
                    // Hides the bar that onClick shows while a search is running.
                    if (progressBar.isShown()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 131100://查询特定信息
                    // Worked out before the branches so every outcome is recorded, including a
                    // null reply.
                    searchFailed = msg.obj == null || !((JSONObject) msg.obj).optBoolean("type", false);
                    if (msg.obj != null) {
                        jsonObject = (JSONObject) msg.obj;
                        if (jsonObject.optBoolean("type", false)) {
                            // Unlike the recommend case, a missing pagesize counts as 0 here,
                            // which is treated as no results.
                            pageSize = jsonObject.optInt("pagesize", 0);//传回总页数并由此判断是否需设为最后一页
                            if (pageSize <= 0) {
                                Util.toastS(SearchCircle.this, "没有找到");
                                // No results on page 1 clear the previous query's rows with an
                                // empty adapter; on a later page the rows already loaded stay.
                                if (page <= 1) {
                                    searchCircleAdapter = new SearchCircleAdapterNew(SearchCircle.this, "[]");
                                    listFriendster.setAdapter(searchCircleAdapter);
                                }
                            } else {
                                // Later pages are added to the current adapter, while page 1
                                // builds a new one, which drops the previous query's rows.
                                if(page > 1){
                                    searchCircleAdapter.addData(jsonObject.optJSONArray("fsArr").toString());
                                    listFriendster.setAdapter(searchCircleAdapter);
                                }else{
                                    searchCircleAdapter = new SearchCircleAdapterNew(SearchCircle.this,jsonObject.optJSONArray("fsArr").toString());
                                    listFriendster.setAdapter(searchCircleAdapter);
                                }
                            }
                            if (page >= pageSize) { // 当前页不小于总页数
                                // 最后一页
                                pullListView.setPullLoadEnabled(false);
                            } else {
                                pullListView.setPullLoadEnabled(true);
                            }
                        } else {
                            Util.toastS(SearchCircle.this, jsonObject.optString("msg"));
                        }
                    } else {
                        Util.toastS(SearchCircle.this, R.string.load_failed);
                    }
                    //判断进度条是否显示
                    if (page > 1) {
                        pullListView.onPullUpRefreshComplete();
                    }
                    pullListView.onPullDownRefreshComplete();
                    // Turns the search button back on; onClick turned it off while the request was
                    // out.
                    if(!btnSearch.isClickable()){
                        btnSearch.setClickable(true);
                    }
                    if (progressBar.isShown()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;

            }
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppContext) this.getApplication();
        this.setContentView(R.layout.search_circle);//加载搜索圈子布局
        progressBar = (ProgressBar) findViewById(R.id.search_circle_progress_loading);
        searchHead = LayoutInflater.from(this).inflate(R.layout.search_head,
                null);
        // The text box and button are looked up in the inflated header, not in the activity
        // layout.
        editText = (EditText) searchHead.findViewById(R.id.search_edt);
        editText.setHint("公众服务号/圈子名称");
        btnSearch = (Button) searchHead.findViewById(R.id.search_btn_search);
        pullListView = (PullToRefreshListView) findViewById(R.id.search_circle_list);
        // Pull-up stays off until a reply shows there is more than one page.
        pullListView.setPullLoadEnabled(false);
        pullListView.setPullRefreshEnabled(true);//设置支持下拉刷新
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//刷新重新加载
                // Asks again for the current action and page, not page 1, so in search mode only
                // the page loaded last is fetched again.
                loadData(action, page, encodedInput());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//加载更多下一页
                // page is raised before the request so the reply's arg1 matches the page it asked
                // for.
                page++;
                loadData(action, page, encodedInput());
            }
        });
        listFriendster = pullListView.getRefreshableView();
        // The header is added before the first setAdapter call, which ListView on older Android
        // releases requires.
        listFriendster.addHeaderView(searchHead);
        // Starts with an empty JSON array so the list has an adapter before the first reply
        // arrives.
        searchCircleAdapter = new SearchCircleAdapterNew(this, "[]");
        listFriendster.setAdapter(searchCircleAdapter);
        listFriendster.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(SearchCircle.this,FriendSterjieshao.class);
                // The tapped row's tag is cast to String and passed on as the friendster extra.
                String fanhui=(String) view.getTag();
                intent.putExtra("friendster", fanhui);
                startActivity(intent);
            }
        });
        // First load: recommended circles, page 1, sent while searchSeq is still 0.
        action = 131099;
        page = 1;
        pageSize = 1;
        input = "";
        loadData(action, page, input);
    }

    //页面点击按钮响应
    public void onClick(View v) {
        // Dispatches on the view id: the title bar closes the screen and the header button starts
        // a search.
        switch (v.getId()) {
            case R.id.search_circle_tv_title://当点击左上角标题栏时
                finish();
                break;
            case R.id.search_btn_search://当点击搜索按钮时
                String inputNew = editText.getText().toString();
                // Ignores empty text and repeats of the last query unless it failed, so tapping search
                // again on the same text after a success sends nothing.
                if (inputNew != null&& inputNew.length()>0 && (!inputNew.equals(input) || searchFailed)) {
                    // Switches to search mode and resets page and pageSize so the reply replaces
                    // the list; raising searchSeq makes any reply still on its way stale.
                    action = 131100;
                    page = 1;
                    pageSize = 1;
                    searchSeq++;
                    input = inputNew;
                    try {
                        // The keyword is URL-encoded as UTF-8 for the request, while input keeps
                        // the raw text for the next comparison.
                        String inputUTF8 = URLEncoder.encode(input, "utf-8");
                        loadData(action,page,inputUTF8);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Stays unclickable until the handler handles this search's reply.
                    btnSearch.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard using the window token of the tapped button.
                    imm.hideSoftInputFromWindow (v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
        }
    }

    //互联网获取信息公用方法
    private void loadData(final int action, final int page,final String keyword) {
        // Read on the calling UI thread before the worker starts, so a later search cannot change
        // the number this request reports.
        final int seq = searchSeq;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Message fields: what is the action, arg1 the page, arg2 the sequence number; obj
                // stays null unless the request returns a value.
                Message msg = handler.obtainMessage(action, page, seq);
                msg.obj = null;
                String key = null;
                HashMap<String,Object> params =null;
                switch (action) {
                    case 131099://获取推荐圈子
                        // The recommend request sends neither keyword nor page, so every page
                        // number gets the same reply.
                        key = "getRecomSter" + app.getLoginUid();
                        params = new HashMap<String, Object>() {
                            {
                                put("action", "getRecomSter");
                                put("userid", app.getLoginUid());
                                put("pic", "all");
                            }
                        };
                        break;
                    case 131100://查询圈子
                        // Combines the encoded keyword and the page; for example, keyword abc on
                        // page 2 gives searchsterabc2.
                        key = "searchster" + keyword + page;
                        params = new HashMap<String, Object>() {
                            {
                                put("action", "searchster");
                                put("fs_name", keyword);
                                put("userid", app.getLoginUid());
                                put("pages", page);
                                put("pic", "all");
                            }
                        };
                        break;
                }
                try {
                    // Any exception leaves obj null, which the handler reports as load_failed.
                    msg.obj = app.getJSONObject(key, "http://jk.app.example/action/json_201411/jigou.jsp", true,
                            params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even when the request fails, so the handler still stops the indicators and
                // turns the button back on.
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Encodes input again for refresh requests; every Java platform must support UTF-8, so the
     * raw-text fallback is not expected to run.
     */
    private String encodedInput() {
        try {
            return URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return input;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only back, which closes the screen; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//点击返回按钮时
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
