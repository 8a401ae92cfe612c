/*
 * Lists the logged-in user's family members and lets the user open one for editing or add a new
 * one. Each onResume calls loadData(FAMILY), which fetches on a background thread under a cache
 * key and hands the JSON to handler. The handler rebuilds list_data and a new QuickAdapter, then
 * switches between the list and the progress and refresh views. The is_init flag, written on both
 * the worker thread and the main thread, decides whether one load is followed by a second. Row
 * clicks and the doMore and refresh callbacks lead from this list to the other screens or back
 * into loadData.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.BaseAdapterHelper;
import net.velsaro.app.adapter.QuickAdapter;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFamilyActivity extends BaseActivity {

    /**
     * Serves both as the handler's what value and as the request selector inside loadData.
     */
    private static final int FAMILY = 0x01;

    /**
     * Public and static: it is set to the clicked row's map just before ModifyMyFamilyInfoActivity
     * starts, and it keeps holding that map afterwards.
     */
    public static HashMap<String, String> family_map;

    private TextView title;

    private QuickAdapter<HashMap<String, String>> list_adapter;

    /**
     * Starts true and stays true after a first load that found a cached data file, so the handler
     * requests once more; any other load turns it false.
     */
    private boolean is_init = true;

    private BitmapManager bitmap_manager;

    private ArrayList<HashMap<String, String>> list_data;

    private AppContext appcontext;

    private ListView listview;

    private View progress, progressbar, refresh, domore;

    /**
     * Family id from the last successful response, 0 when the field is absent or nothing has
     * loaded yet.
     */
    private int fs_id;

    private void loadData(final int what) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = handler.obtainMessage(what);
                HashMap<String, Object> params = new HashMap<String, Object>();
                // Only FAMILY fills params; any other code leaves params empty and msg.obj null,
                // and the handler ignores that code.
                switch (what) {
                case FAMILY:
                    params.put("action", "indexfamily");
                    params.put("userid", appcontext.getLoginUid());
                    break;
                default:
                    break;
                }

                try {
                    if (what == FAMILY) {
                        // The key is the URL, the action name and the login id hashed by
                        // Util.MD5Lower16, so each login id gets its own cache entry.
                        String key = "http://app-server.example/action/json_201411/friendster.jsp"
                                + "indexfamily" + appcontext.getLoginUid();
                        key = Util.MD5Lower16(key);
                        // on first load show cached data if present, then reload
                        if (is_init) {
                            // With a cached file, the call without a refresh flag is used and
                            // is_init stays true; without one, the request passes true and clears
                            // is_init, so no second load follows.
                            if( appcontext.isExistDatafile(key) ){
                                msg.obj = appcontext.getJSONObject(key, "http://app-server.example/action/json_201411/friendster.jsp",
                                        params);
                                is_init = true;
                            }else {
                                msg.obj = appcontext.getJSONObject(key, "http://app-server.example/action/json_201411/friendster.jsp",
                                        true , params);
                                is_init = false;
                            }

                        } else {
                            msg.obj = appcontext.getJSONObject(key, "http://app-server.example/action/json_201411/friendster.jsp",
                                    params);
                            is_init = false;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even when the request threw, leaving obj null so the handler shows the
                // failure state.
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_family);
        initView();
    }

    private void initView() {
        appcontext = (AppContext) getApplicationContext();
        bitmap_manager = new BitmapManager(
                BitmapFactory.decodeResource(getResources(), R.drawable.user));
        listview = (ListView) findViewById(R.id.listView);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // list_data holds only the rows shown, with the login user already filtered out,
                // so position indexes it directly.
                family_map = list_data.get(position);
                Intent intent = new Intent(appcontext,
                        ModifyMyFamilyInfoActivity.class);
                // key_userid comes from mem_userid as a string, and it is empty when the response
                // lacked that field.
                intent.putExtra("fs_mem_id", family_map.get("key_userid"));
                intent.putExtra("login_id", appcontext.getLoginUid());
                startActivity(intent);
            }

        });

        progress = findViewById(R.id.ll_progress);
        progressbar = findViewById(R.id.progressBar);
        refresh = findViewById(R.id.refresh);
        domore = findViewById(R.id.iv_domore);
        domore.setVisibility(View.VISIBLE);

        title = (TextView) findViewById(R.id.tv_title);
        title.setText("我的家人");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list reloads whenever the user comes back from a screen
        // started here.
        loadData(FAMILY);
    }

    /**
     * true sets each view VISIBLE and false sets it GONE, so hidden views also give up their
     * layout space.
     */
    private void toggleVisible(boolean status, View... views) {
        if (status) {
            for (View view : views) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            for (View view : views) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FAMILY:
                if (null != msg.obj) {
                    JSONObject object = (JSONObject) msg.obj;
                    if (object.optBoolean("type", false)) {
                        // The list object is reused once created and cleared first, so rows from
                        // an earlier load never stay beside new ones.
                        if (null == list_data) {
                            list_data = new ArrayList<HashMap<String, String>>();
                        } else {
                            list_data.clear();
                        }
                        fs_id = object.optInt("fs_id", 0);
                        JSONArray array = object.optJSONArray("familyArray");
                        // A missing or empty familyArray still counts as success and shows an
                        // empty list.
                        if (null != array && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> item = new HashMap<String, String>();
                                JSONObject jsonObject = array.optJSONObject(i);
                                String strMemUserid = jsonObject.optString(
                                        "mem_userid", "");
                                item.put("key_userid", strMemUserid);
                                item.put("key_account",
                                        jsonObject.optString("fs_name", ""));
                                item.put("key_headpic",
                                        jsonObject.optString("mem_headpic", ""));
                                item.put("key_mobile",
                                        jsonObject.optString("mem_mobile", ""));
                                item.put("key_province",
                                        jsonObject.optString("mem_province", ""));
                                item.put("key_city",
                                        jsonObject.optString("mem_city", ""));
                                item.put("key_area",
                                        jsonObject.optString("mem_area", ""));
                                item.put("key_height",
                                        jsonObject.optString("height", ""));
                                item.put("key_weight",
                                        jsonObject.optString("weight", ""));
                                item.put("key_relation",
                                        jsonObject.optString("guanxi", ""));
                                item.put("key_sex",
                                        jsonObject.optString("mem_sex", ""));
                                item.put("key_birth",
                                        jsonObject.optString("mem_birth", ""));
                                item.put("key_wedding",
                                        jsonObject.optString("marry_date", ""));

                                // the logged-in user is not listed as a family member
                                if( !strMemUserid.equals(appcontext.getLoginUid()+"") ){
                                    // getLoginUid()+"" turns a numeric id such as 57 into "57", so
                                    // it can be compared with the string mem_userid.
                                    list_data.add(item);
                                }
                            }
                        }

                        // A new adapter is built on each successful load instead of refreshing the
                        // old one; each row shows the relation as its name, fs_name as its account
                        // and a round head picture.
                        list_adapter = new QuickAdapter<HashMap<String, String>>(
                                appcontext, R.layout.my_family_list_item,
                                list_data) {

                            @Override
                            protected void convert(BaseAdapterHelper helper,
                                                   HashMap<String, String> item) {
                                ImageView imageView = helper
                                        .getView(R.id.iv_headpic);
                                // bitmap_manager was created in initView with the bundled user
                                // drawable.
                                bitmap_manager
                                        .loadRoundBitmap(item.get("key_headpic"), imageView);
                                helper.setText(R.id.tv_name,
                                        item.get("key_relation")).setText(
                                        R.id.tv_account, item.get("key_account"));
                            }
                        };
                        listview.setAdapter(list_adapter);
                        toggleVisible(false, refresh, progressbar, progress);
                        toggleVisible(true, listview);

                        // This is the second half of the cache-first sequence: clearing is_init
                        // before calling loadData makes that load take the plain branch and stops
                        // any further repeat.
                        if (is_init) {
                            is_init = false;
                            loadData(FAMILY);
                        }
                    } else {
                        // When type is false, the list is hidden and the refresh control shown,
                        // with the server's msg or a fixed text when msg is missing.
                        toggleVisible(false, progressbar, listview);
                        toggleVisible(true, refresh, progress);
                        Toast.makeText(appcontext,
                                object.optString("msg", "未知错误"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    // A null obj means the request threw or returned nothing, and it gets the same
                    // failure layout with a fixed toast.
                    toggleVisible(false, progressbar, listview);
                    toggleVisible(true, refresh, progress);
                    Toast.makeText(appcontext, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }

        }
    };

    public void back(View view) {
        finish();
    }

    public void doMore(View view) {
        Intent intent = new Intent(this, AddFamilyMember.class);
        // Before any successful load this passes 0.
        intent.putExtra("fsid", fs_id);
        startActivity(intent);
    }

    public void refresh(View view) {
        // Shows the progress views and hides the list and refresh control until the handler's
        // result swaps them back.
        toggleVisible(false, refresh, listview);
        toggleVisible(true, progressbar, progress);
        loadData(FAMILY);
    }
}
