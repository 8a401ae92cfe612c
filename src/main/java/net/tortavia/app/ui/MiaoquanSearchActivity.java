/*
 * Searches either circles (type 1) or topics (type 2) against a JSON endpoint, starting from a
 * grid of tags loaded for the current circle. A tag tap, the search button or a pull gesture calls
 * loadData, which builds the request on a worker thread, fetches it through AppContext's cached
 * getJSONObject and posts the result to mHandler on the UI thread. The handler builds the adapter
 * and calls refreshView, which hides the tag grid and shows the result list for mType. mSearchKey,
 * mSearchType, mPage and mJson are shared between worker threads and the UI thread. Back returns
 * from results to the grid before it closes the screen.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.PostListAdapter;
import net.velsaro.app.adapter.QuanziSearchAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiaoquanSearchActivity extends BaseActivity {
    private EditText mEtSearch;
    private PullToRefreshListView mRefreshLvQuanzi;
    private ListView mLvQuanzi;
    private PullToRefreshListView mRefreshLvTopic;
    private ListView mLvTopic;
    private GridView mGvTag;

    private Context mContext;
    private AppContext mApp;

    private PostListAdapter mRefreshLvTopicAdapter;
    private QuanziSearchAdapter mRefreshLvQuanziAdapter;
    private ArrayList<String> mGvTagList;
    private ArrayAdapter<String> mGvTagAdapter;

    /**
     * Seconds since the epoch, taken from the response's "refresh_time" or the current time.
     * refreshView uses it for the list label and to decide whether the results are stale.
     */
    private long mRefreshTime;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * Last response handled by mHandler; refreshView reads "refresh_time" from it, so it must be
     * assigned before refreshView runs.
     */
    private JSONObject mJson;

    /**
     * Circle id from the "fs_id" extra, or -1 when the extra is absent; with type 2, 0 selects the
     * all-circles hint. It is sent as fs_id by both the topic search and the tag load.
     */
    private int mFsId = -1;
    /**
     * From the "type" extra: 1 searches circles and 2 searches topics; any other value matches no
     * case in this class's switches.
     */
    private int mType = -1;
    /**
     * One-based page of topic results; it is raised before a pull-up load and lowered again when
     * that load fails.
     */
    private int mPage = 1;
    /**
     * -1 when idle, 0 for a typed search, and for a tag search 2 with circles or 1 with topics; it
     * is sent as "type" for circles and as "is_tag" for topics.
     */
    private int mSearchType = -1;
    /**
     * Key of the current search; loadData assigns it on its worker thread and the pull listeners
     * reuse it.
     */
    private String mSearchKey = "";

    // ----------------------------------------------LifeCircle--------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.miaoquan_search);

        Intent intent = this.getIntent();
        // Extras are read before initView because the search hint depends on mType and mFsId.
        this.mFsId = intent.getIntExtra("fs_id", -1);
        this.mType = intent.getIntExtra("type", -1);

        this.mContext = this;
        // Requires the application object to be an AppContext, or the cast throws.
        this.mApp = (AppContext) this.mContext.getApplicationContext();

        this.initView();
    }

    private void initView() {
        this.mEtSearch = (EditText) this.findViewById(R.id.et_search);
        switch (this.mType) {
            case 1:
                this.mEtSearch.setHint("搜索圈子");
                break;
            case 2:
                if (this.mFsId == 0) {
                    this.mEtSearch.setHint("搜索所有圈子的话题");
                } else {
                    this.mEtSearch.setHint("搜索圈子内的话题");
                }
                break;
        }

        this.mGvTag = (GridView) this.findViewById(R.id.gv_tag_search);
        // The grid starts visible, and back() and onKeyDown use its visibility to decide between
        // returning to the grid and leaving.
        this.mGvTag.setVisibility(View.VISIBLE);
        this.mGvTag.setSelector(android.R.color.white);
        this.mGvTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String searchKey = "";

                // A tag tap searches with the tag text as the key; only the search type code
                // differs between circles and topics.
                switch (mType) {
                    case 1:
                        searchKey = mGvTagAdapter.getItem(position);
                        mSearchType = 2;
                        break;
                    case 2:
                        searchKey = mGvTagAdapter.getItem(position);
                        mSearchType = 1;
                        // A previous load-more may have disabled pull-up at the last page, so a
                        // new search turns it back on.
                        if (!mRefreshLvTopic.isPullLoadEnabled()) {
                            mRefreshLvTopic.setPullLoadEnabled(true);
                        }
                        break;
                }

                mEtSearch.setText("");
                // 131073 is the message code that mHandler treats as a first-page load, which
                // replaces the adapter; 131107 is the load-more code.
                loadData(true, 131073, searchKey, mSearchType);
            }
        });

        this.mRefreshLvTopic = (PullToRefreshListView) this.findViewById(R.id.lv_topic_search);
        // Both result lists stay hidden until a result arrives; refreshView then shows the one
        // that matches mType.
        this.mRefreshLvTopic.setVisibility(View.INVISIBLE);
        this.mRefreshLvTopic.setPullLoadEnabled(true);
        this.mRefreshLvTopic.setPullRefreshEnabled(true);
        this.mRefreshLvTopic.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1 with the current key and type and replaces the
                // list.
                mPage = 1;
                loadData(true, 131073, mSearchKey, mSearchType);
                if (!mRefreshLvTopic.isPullLoadEnabled()) {
                    mRefreshLvTopic.setPullLoadEnabled(true);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request; mHandler lowers it again if that page
                // fails.
                mPage++;
                loadData(true, 131107, mSearchKey, mSearchType);
            }
        });
        this.mLvTopic = this.mRefreshLvTopic.getRefreshableView();
        this.mLvTopic.setVerticalScrollBarEnabled(false);
        this.mLvTopic.setDivider(this.getResources().getDrawable(R.color.dark10));
        this.mLvTopic.setSelector(R.color.transparent);
        this.mLvTopic.setDividerHeight(1);
        this.mLvTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
                Intent intent = new Intent(mContext, PostDetails.class);
                // The adapter's row id is used as the article id and is narrowed from long to int.
                intent.putExtra("fsArtId", (int)id);
                intent.putExtra("fsType", 0);
                startActivity(intent);
            }
        });

        this.mRefreshLvQuanzi = (PullToRefreshListView) this.findViewById(R.id.lv_quanzi_search);
        this.mRefreshLvQuanzi.setVisibility(View.INVISIBLE);
        // Circle search sends no page argument, and the pull-up callback is empty, so only
        // pull-down reloads this list.
        this.mRefreshLvQuanzi.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true, 131073, mSearchKey, mSearchType);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        this.mLvQuanzi = this.mRefreshLvQuanzi.getRefreshableView();
        this.mLvQuanzi.setVerticalScrollBarEnabled(false);
        this.mLvQuanzi.setBackgroundResource(R.color.white);
        this.mLvQuanzi.setDivider(this.getResources().getDrawable(R.color.dark10));
        this.mLvQuanzi.setSelector(R.drawable.transparent_dark10_selector_simple);
        this.mLvQuanzi.setDividerHeight(1);
        this.mLvQuanzi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int positon, long id) {
                Intent intent = new Intent(mContext, QuanZi.class);
                // The row id is passed as the circle id under the "fsid" extra.
                intent.putExtra("fsid", (int)id);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Tags are fetched once; on later starts the existing adapter is only notified. A null
        // list or adapter, as on the first start or after a failed load, starts a new fetch.
        if (this.mGvTagList != null && this.mGvTagAdapter != null) {
            this.mGvTagAdapter.notifyDataSetChanged();
        } else {
            new LoadTagTask().execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // ----------------------------------------------------Listener---------------------------------------------------------

    public void back(View v) {
        // An invisible grid means results are showing, so this returns to the grid and resets the
        // search state instead of finishing.
        if (this.mGvTag.getVisibility() == View.INVISIBLE) {
            this.mRefreshLvQuanzi.setVisibility(View.INVISIBLE);
            this.mRefreshLvTopic.setVisibility(View.INVISIBLE);
            this.mGvTag.setVisibility(View.VISIBLE);

            this.mSearchKey = "";
            this.mSearchType = -1;
            this.mPage = 1;
            this.mEtSearch.setText("");
        } else {
            this.finish();
        }
    }

    public void search(View v) {
        String searchKey = this.mEtSearch.getText().toString();
        // Empty input only shows a toast; any other text runs a typed search (type 0) from the
        // first page.
        if (!searchKey.equals("")) {
            this.mSearchKey = "";
            this.mSearchType = -1;
            this.mPage = 1;
            switch (this.mType) {
                case 1:
                    this.mSearchType = 0;
                    break;
                case 2:
                    this.mSearchType = 0;
                    if (!this.mRefreshLvTopic.isPullLoadEnabled()) {
                        this.mRefreshLvTopic.setPullLoadEnabled(true);
                    }
                    break;
            }
            // mSearchKey was cleared above, and loadData's thread sets it to the new key.
            this.loadData(true, 131073, searchKey, this.mSearchType);
        } else {
            Util.showToastS(mContext, "请先输入关键字再搜索");
        }
    }

    // ---------------------------------------------------Methods--------------------------------------------------

    private void refreshView() {
        // refresh_time is compared in seconds. For example, with now at 10,000 s and refresh_time
        // at 6,000 s the 4,000 s gap exceeds 3,600 s, so a pull refresh starts if the network is
        // connected.
        long currentTime = new Date().getTime();
        this.mRefreshTime = this.mJson.optLong("refresh_time", currentTime/1000);

        switch (this.mType) {
            case 1:
                this.mRefreshLvQuanzi.setVisibility(View.VISIBLE);
                this.mRefreshLvTopic.setVisibility(View.INVISIBLE);
                this.mGvTag.setVisibility(View.INVISIBLE);

                // mHandler creates the adapter just before it calls this method.
                if (this.mRefreshLvQuanziAdapter != null) this.mLvQuanzi.setAdapter(this.mRefreshLvQuanziAdapter);
                // The label needs milliseconds, hence the multiplication; java.sql.Date extends
                // java.util.Date, so SimpleDateFormat accepts it.
                this.mRefreshLvQuanzi.setLastUpdatedLabel(sdf.format(new java.sql.Date(this.mRefreshTime*1000)));
                if ((currentTime/1000)-this.mRefreshTime>60*60 && this.mApp.isNetworkConnected()) {
                    this.mRefreshLvQuanzi.doPullRefreshing(true, 0);
                }

                break;

            case 2:
                this.mRefreshLvQuanzi.setVisibility(View.INVISIBLE);
                this.mRefreshLvTopic.setVisibility(View.VISIBLE);
                this.mGvTag.setVisibility(View.INVISIBLE);

                if (this.mRefreshLvTopicAdapter != null) {
                    this.mLvTopic.setAdapter(this.mRefreshLvTopicAdapter);
                }

                this.mRefreshLvTopic.setLastUpdatedLabel(sdf.format(new java.sql.Date(this.mRefreshTime*1000)));
                if ((currentTime/1000-this.mRefreshTime) > 60*60 && this.mApp.isNetworkConnected()) {
                    this.mRefreshLvTopic.doPullRefreshing(true, 0);
                }

                break;
        }
    }

    /**
     * The message is obtained with the action code before the try block, and it is sent after the
     * block. mHandler therefore always runs and ends the pull indicators. If the request throws,
     * msg.obj stays null, and the handler reports this as a failed load. isRefresh is passed
     * straight to getJSONObject.
     */
    private void loadData(final boolean isRefresh, final int action, final String searchKey, final int searchType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(action);
                try {
                    mSearchKey = searchKey;
                    HashMap <String, Object> args = new HashMap <String, Object> ();
                    // cache key of the response
                    String key = "";
                    switch (mType) {
                        case 1:
                            args.put("action", "getFriendSterSearch");
                            args.put("userid", mApp.getLoginUid());
                            args.put("type", searchType);
                            args.put("search_key", URLEncoder.encode(searchKey, "utf-8"));

                            // For example, uid 5, searchType 0 and the key "ab" give
                            // "getFriendSterSearch50ab", which is hashed with MD5Lower16 before
                            // use.
                            key = "getFriendSterSearch" + mApp.getLoginUid() + searchType + URLEncoder.encode(searchKey, "utf-8");
                            break;
                        case 2:
                            args.put("action", "getFriendSterArticleSearch");
                            args.put("userid", mApp.getLoginUid());
                            args.put("fs_id", mFsId);
                            args.put("pages", mPage);
                            args.put("fs_type", 0);
                            args.put("search_key", URLEncoder.encode(searchKey, "utf-8"));
                            args.put("is_tag", searchType);

                            // The page number and the constant fs_type 0 are part of the key, so
                            // each page of a search is cached separately.
                            key = "getFriendSterArticleSearch" + mApp.getLoginUid() + mFsId + mPage + 0 + URLEncoder.encode(searchKey, "utf-8") + searchType;
                            break;
                    }
                    Util.d("key", key);
                    msg.obj = mApp.getJSONObject(Util.MD5Lower16(key), "http://api.example/action/json_201411/guanai_quanzi.jsp", isRefresh, args);
                    Util.d("json", msg.obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sending the message outside the try block means that a failure still reaches the
                // handler.
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Created with no Looper argument during activity construction, so messages are handled on the
     * main thread, where views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A first-page load succeeds only when "type" is true and the result array is
                // non-empty; the adapter is then replaced and the list shown. An empty array only
                // shows a toast, and the tag grid stays visible.
                case 131073: {
                    switch (mType) {
                        case 1:
                            if (msg.obj != null) {
                                mJson = (JSONObject)msg.obj;
                                if (mJson.optBoolean("type", false)) {
                                    JSONArray arrJson = mJson.optJSONArray("recomArr");
                                    if (arrJson.length() > 0) {
                                        mRefreshLvQuanziAdapter = new QuanziSearchAdapter(mContext, arrJson, mApp, 3);
                                        refreshView();
                                    } else {
                                        Util.showToastS(mContext, "没有匹配的搜索结果");
                                    }
                                } else {
                                    Util.showToastS(mContext, mJson.optString("msg", getString(R.string.unknow_error)));
                                }
                            } else {
                                Util.showToastS(mContext, R.string.load_failed);
                            }

                            // Runs on every branch, so the pull-down indicator always stops.
                            mRefreshLvQuanzi.onPullDownRefreshComplete();
                            break;
                        case 2:
                            if (msg.obj != null) {
                                mJson = (JSONObject)msg.obj;
                                if (mJson.optBoolean("type", false)) {
                                    JSONArray arrJson = mJson.optJSONArray("artArr");
                                    if (arrJson.length() > 0) {
                                        // Unlike the circle adapter, PostListAdapter receives the
                                        // whole response object rather than just the array.
                                        mRefreshLvTopicAdapter = new PostListAdapter(mContext, mJson);
                                        refreshView();
                                    } else {
                                        Util.showToastS(mContext, "没有匹配的搜索结果");
                                    }
                                } else {
                                    Util.showToastS(mContext, mJson.optString("msg", getString(R.string.unknow_error)));
                                }
                            } else {
                                Util.showToastS(mContext, R.string.load_failed);
                            }

                            mRefreshLvTopic.onPullDownRefreshComplete();
                            break;
                    }
                    break;
                }
                // Load-more exists only for topics; the new page's "artArr" is appended to the
                // existing adapter.
                case 131107: {
                    switch (mType) {
                        case 2:
                            if (msg.obj != null) {
                                mJson = (JSONObject)msg.obj;
                                if (mJson.optBoolean("type", false)) {
                                    mRefreshLvTopicAdapter.addData(mJson.optJSONArray("artArr"));
                                    mRefreshLvTopicAdapter.notifyDataSetChanged();
                                    // Pull-up stays enabled while "pagesize" is greater than the
                                    // current page. With pagesize 3 and mPage 3 it turns off, and
                                    // when pagesize is missing the default equals mPage, so it
                                    // also turns off.
                                    if ((mJson.optInt("pagesize", mPage) > mPage)) {
                                        mRefreshLvTopic.setPullLoadEnabled(true);
                                    } else {
                                        mRefreshLvTopic.setPullLoadEnabled(false);
                                    }
                                } else {
                                    // Lowering the page on failure makes the next pull-up request
                                    // the same page again.
                                    mPage--;
                                    Util.showToastS(mContext, mJson.optString("msg", getString(R.string.unknow_error)));
                                }
                            } else {
                                mPage--;
                                Util.showToastS(mContext, R.string.load_failed);
                            }
                            mRefreshLvTopic.onPullUpRefreshComplete();
                            break;
                    }
                    break;
                }
            }
        }
    };

    // -------------------------------------------GridView Tags-----------------------------------------------
    private class LoadTagTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = null;
            HashMap <String, Object> args = new HashMap <String, Object> (){
                {
                    put("action", "getFriendSterTag");
                    put("fs_id", mFsId);
                }
            };

            // For example, fs_id 7 gives the cache key "getFriendSterTag7", before hashing.
            String key = "getFriendSterTag" + mFsId;

            try {
                json = mApp.getJSONObject(Util.MD5Lower16(key), "http://api.example/action/json_201411/guanai_quanzi.jsp", true, args);
                Util.d("json", json.toString());
                if (json == null) {
                    json = new JSONObject();
                    json.put("type", false);
                    json.put("msg", "标签获取失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // A null result, from an exception during the request, only shows a toast and leaves
            // mGvTagList null, so the next onStart fetches again.
            if (result == null) {
                Util.showToastS(mContext, "标签获取失败");
            } else {
                boolean type = result.optBoolean("type", false);
                if (type) {
                    JSONArray arrJson = result.optJSONArray("dataArr");
                    mGvTagList = new ArrayList<String>();
                    for (int i = 0; i < arrJson.length(); i++) {
                        // Tags come from each "dataArr" entry's "tag_name"; blank names are
                        // skipped and duplicates are kept.
                        String tag = ((JSONObject)arrJson.opt(i)).optString("tag_name", "");
                        if (tag != null && !tag.equals(""))
                            mGvTagList.add((((JSONObject)arrJson.opt(i)).optString("tag_name", "")));
                    }
                    // Each tag string is bound to tv_tag_search in the item layout; onStart checks
                    // this adapter and list to avoid fetching again.
                    mGvTagAdapter = new ArrayAdapter<String>(mContext, R.layout.gv_tag_search_item, R.id.tv_tag_search, mGvTagList);
                    mGvTag.setAdapter(mGvTagAdapter);
                } else {
                    Util.showToastS(mContext, result.optString("msg", getString(R.string.unknow_error)));
                }
            }
        }
    }

    /**
     * While results are showing, Back returns to the tag grid and is consumed by returning true;
     * other keys, and Back on the grid, get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (this.mGvTag.getVisibility() == View.INVISIBLE && keyCode == KeyEvent.KEYCODE_BACK) {
            this.mRefreshLvQuanzi.setVisibility(View.INVISIBLE);
            this.mRefreshLvTopic.setVisibility(View.INVISIBLE);
            this.mGvTag.setVisibility(View.VISIBLE);

            this.mSearchKey = "";
            this.mSearchType = -1;
            this.mPage = 1;
            this.mEtSearch.setText("");
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
