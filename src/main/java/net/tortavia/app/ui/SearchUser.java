/*
 * Searches users by phone number or nickname and pages through the results with pull-up loading;
 * nothing is loaded until the first search. onClick resets paging, raises searchSeq and calls
 * loadData, which runs the request on a new thread and posts a Message with the page in arg1 and
 * the captured sequence in arg2. The handler, on the UI thread, ignores replies from older
 * searches, builds or extends the adapter, and uses pagesize to decide whether pull-up stays on.
 * When a later page fails, page is stepped back so the next pull-up asks for that page again.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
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
import net.velsaro.app.adapter.SearchUserAdapterNew;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 查询用户
 */
public class SearchUser extends BaseActivity {
    private AppContext app;
    private View searchHead;
    private EditText editText;
    private Button btnSearch;
    private PullToRefreshListView pullListView;
    private ListView listUser;
    /**
     * Replaced when page 1 of a search arrives and extended for later pages.
     */
    private SearchUserAdapterNew searchAdapter;
    private ProgressBar progressBar;//页面加载时的进度条
    private JSONObject jsonObject;
    /**
     * Counts from 1; pull-up raises it before the request, and a failed later page lowers it
     * again.
     */
    private int page;//获取第几页数据用于网络查询
    private int pageSize;//从网络获取的总页数
    private String input = "";//输入信息
    /**
     * Raised by each new search; loadData puts it in arg2 so the handler can tell replies from
     * older searches apart.
     */
    private int searchSeq;//当前查询序号
    /**
     * Set only when page 1 of a search fails and cleared when a new search is sent; it lets the
     * same text be sent again.
     */
    private boolean searchFailed;//上次查询失败

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 131101://查询用户
                    // Stale reply: only a later-page reply stops the pull-up indicator; the
                    // progress bar and button are left for the current search's reply to reset.
                    if (msg.arg2 != searchSeq) {
                        if (msg.arg1 > 1) {
                            pullListView.onPullUpRefreshComplete();
                        }
                        break;
                    }
                    if (msg.obj != null) {
                        jsonObject = (JSONObject) msg.obj;
                        // optBoolean returns false when type is missing, so such a reply counts as
                        // a failure.
                        if (jsonObject.optBoolean("type") == true) {
                            // A missing pagesize counts as 0, which is treated as no results.
                            pageSize = jsonObject.optInt("pagesize", 0);
                            if (pageSize <= 0) {
                                Util.toastS(SearchUser.this, "没有找到");
                                // Only page 1 clears the old rows; a later empty page keeps what
                                // is already listed.
                                if (msg.arg1 <= 1) {
                                    searchAdapter = new SearchUserAdapterNew(SearchUser.this, "[]");
                                    listUser.setAdapter(searchAdapter);
                                }
                            } else {
                                // A later page is added in place and redrawn with
                                // notifyDataSetChanged; page 1 builds a new adapter with only this
                                // reply's rows.
                                if (page > 1) {
                                    searchAdapter.addData(jsonObject.optJSONArray(
                                            "userArr").toString());
                                    searchAdapter.notifyDataSetChanged();
                                } else {
                                    searchAdapter = new SearchUserAdapterNew(
                                            SearchUser.this,
                                            jsonObject.optJSONArray("userArr")
                                                    .toString());
                                    listUser.setAdapter(searchAdapter);
                                }
                            }
                            // Example: with pagesize 2, page 1 turns pull-up on and page 2 turns
                            // it off.
                            if (page >= pageSize)// 当前页不小于总页数，最后一页
                            {
                                pullListView.setPullLoadEnabled(false);
                            } else {
                                pullListView.setPullLoadEnabled(true);
                            }
                        } else {
                            Util.toastS(SearchUser.this, jsonObject.optString("msg"));
                            // A server-side failure on page 1 marks the search failed so the same
                            // text can be sent again.
                            if (msg.arg1 <= 1) {
                                searchFailed = true;
                            }
                        }
                    } else {
                        Util.toastS(SearchUser.this, R.string.load_failed);
                        if (msg.arg1 > 1) {
                            // Example: if the reply for page 3 is null, page goes back to 2, so
                            // the next pull-up asks for page 3 again.
                            page--;
                        } else {
                            searchFailed = true;
                        }
                    }
                    //判断进度条是否显示
                    if (progressBar.isShown()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    // Only the pull-up indicator needs stopping, because pull-down refresh is
                    // turned off in onCreate.
                    if (msg.arg1 > 1) {
                        pullListView.onPullUpRefreshComplete();
                    }
                    // Turns the search button back on; onClick turned it off for the request.
                    if(!btnSearch.isClickable()){
                        btnSearch.setClickable(true);
                    }
                    break;
            }
        }
    };

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_user);//加载搜索用户界面
        app = (AppContext) this.getApplication();
        progressBar = (ProgressBar) findViewById(R.id.search_user_progress_loading);
        searchHead = LayoutInflater.from(this).inflate(R.layout.search_head,
                null);
        editText = (EditText) searchHead.findViewById(R.id.search_edt);
        btnSearch = (Button) searchHead.findViewById(R.id.search_btn_search);
        editText.setHint("手机号码/昵称");
        pullListView = (PullToRefreshListView) findViewById(R.id.search_user_list);
        pullListView.setPullLoadEnabled(false);
        // Only pull-up is used: pull-down is off and its callback does nothing.
        pullListView.setPullRefreshEnabled(false);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//加载更多下一页
                // Raised before the request; the handler lowers it again if this page comes back
                // null.
                page++;
                try {
                    String inputUTF8 = URLEncoder.encode(input, "utf-8");
                    loadData(inputUTF8, page);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        });
        listUser = pullListView.getRefreshableView();
        // The header is added before setAdapter, which ListView on older Android releases
        // requires.
        listUser.addHeaderView(searchHead);
        searchAdapter = new SearchUserAdapterNew(this, "[]");
        listUser.setAdapter(searchAdapter);
        listUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows without a tag are ignored; a tag is read as a JSON string describing the
                // user.
                if (view.getTag() != null) {
                    try {
                        JSONObject jsonUser = new JSONObject((String) view.getTag());
                        Intent intent = new Intent(SearchUser.this, MyProfile.class);
                        // Uses mem_userid, then id, and 0 if neither is present, because optInt
                        // returns its default for a missing key.
                        intent.putExtra("userid", jsonUser.optInt("mem_userid", jsonUser.optInt("id")));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //页面点击按钮响应
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title://当点击左上角标题栏时
                finish();
                break;
            case R.id.search_btn_search://当点击搜索按钮时
                String inputString = editText.getText().toString();
                // Ignores empty text and repeats of the last query unless it failed.
                if (inputString != null && inputString.length() > 0 && (!inputString.equals(input) || searchFailed)) {
                    // The progress bar shows and the button stays locked until the handler handles
                    // this search's reply.
                    progressBar.setVisibility(View.VISIBLE);
                    btnSearch.setClickable(false);
                    input = inputString;
                    // Cleared before sending; the handler sets it again if page 1 of this search
                    // fails.
                    searchFailed = false;
                    page = 1;
                    pageSize = 1;
                    // Makes every pending reply stale, including pull-up pages of the previous
                    // keyword.
                    searchSeq++;
                    try {
                        String inputUTF8 = URLEncoder.encode(input, "utf-8");
                        loadData(inputUTF8, page);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    //键盘收回
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
        }
    }

    //互联网获取信息公用方法
    private void loadData(final String keyword, final int page) {
        // Captured on the UI thread before the worker starts, so later searches cannot change what
        // this request reports.
        final int seq = searchSeq;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // what is always 131101; arg1 carries the page and arg2 the captured sequence.
                Message msg = handler.obtainMessage(131101, page, seq);
                String key = null;
                HashMap<String,Object> params = null;
                // Built from the encoded keyword and the page number and passed to the request
                // with params.
                key = "searchuserlist" + keyword + page;
                params = new HashMap<String, Object>() {
                    {
                        put("action", "searchuserlist");
                        put("keyword", keyword);
                        put("userid", app.getLoginUid());
                        put("pages", page);
                        put("pic", "all");
                    }
                };
                try {
                    // Any exception leaves obj null, which the handler treats as a failed load.
                    msg.obj = app.getJSONObject(key, "http://jk.app.example/action/json_201411/userdata.jsp", true,
                            params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent whether or not the request worked, so the handler always resets the
                // progress bar and button for the current search.
                handler.sendMessage(msg);
            }
        }).start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back is consumed here; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//点击返回按钮时
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
