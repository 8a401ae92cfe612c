/*
 * Shows a member's sports records as pages, one page for each run of records that share an upload
 * time, and lets the user step or jump between those pages. loadData fetches the list on a worker
 * thread and posts message 131081 to the handler. On the main thread, the handler splits the flat
 * "jsonarray" into groups, replaces the pager adapter and selects the page with the first group.
 * Page position p shows group arrays.size() - 1 - p, and groupDay, the adapter and the navigation
 * in onClick all rely on that mapping. On destroy, saveData merges each created fragment's record
 * back into the flat array by id and writes the whole response to the disk cache under the same
 * key loadData uses.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 7天运动列表及明细
 */
public class Sports extends FragmentActivity {

    private ViewPager viewPager;
    private TextView tvTime;
    private ProgressBar progressBar;
    private PopupMenu popupMenu;
    /**
     * Created in onCreate on the main thread, so its messages run there; loadData's worker thread
     * hands its result over through it.
     */
    private Handler handler;
    /**
     * Last loaded response. saveData writes the merged records back into it, and the handler sets
     * it before it creates pagerAdapter.
     */
    private JSONObject sportsData;
    /**
     * Read from the response and compared in seconds against the current time.
     */
    private long refreshTime;
    /**
     * Labels for the day picker. Also checked by the right arrow; stays null until the first
     * successful load.
     */
    private String[] days;
    /**
     * Indexed by page position. Each new adapter reallocates it, and getItem fills it lazily.
     */
    private SportsFragment[] fragment;
    /**
     * Flat records as received; saveData's merge replaces entries in it in place.
     */
    private JSONArray array;
    /**
     * Groups in received order; group i appears on page arrays.size() - 1 - i.
     */
    private List<JSONArray> arrays = new ArrayList<JSONArray>();
    /**
     * Only onPageSelected updates it; the arrow buttons step from it.
     */
    private int currentPage = 0;
    private TextView tvBack;
    private SportsPagerAdapter pagerAdapter;
    private AppContext app;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AppContext) getApplication();
        setContentView(R.layout.sports);
        viewPager = (ViewPager) findViewById(R.id.sports_viewpager);
        tvTime = (TextView) findViewById(R.id.sports_tv_time);
        progressBar = (ProgressBar) findViewById(R.id.sports_pb);
        tvBack = (TextView) findViewById(R.id.sports_tv_backtoday);
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Result of loadData. obj is null when the fetch threw, and "type" false marks a
                // failure whose "msg" is shown.
                case 131081:
                    if (msg.obj != null) {
                        sportsData = (JSONObject) msg.obj;
                        if (sportsData.optBoolean("type", false)) {
                            JSONArray dayArr = sportsData
                                    .optJSONArray("dayArr");
                            // days follows dayArr order and fills the date dialog; the page labels
                            // are read from the groups.
                            days = new String[dayArr.length()];
                            for (int i = 0; i < dayArr.length(); i++) {
                                JSONObject jsonObject = dayArr.optJSONObject(i);
                                days[i] = jsonObject.optString("day");
                            }
                            array = sportsData.optJSONArray("jsonarray");
                            if (array.length() > 0) {
                                arrays = new ArrayList<JSONArray>();
                                // group consecutive entries with the same upload time
                                int i = 0;
                                // Only neighbours are compared: upload times A, A, B, A give three
                                // groups [A, A], [B], [A]. Each outer pass starts a group at i,
                                // and the inner loop moves i past every entry equal to that
                                // group's first time.
                                while (i < array.length()) {
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject object = array.optJSONObject(i);
                                    String timeS = object
                                            .optString("uploadtime");
                                    do {
                                        jsonArray.put(object);
                                        i++;
                                        if (i < array.length()) {
                                            object = array.optJSONObject(i);
                                            String timeE = object
                                                    .optString("uploadtime");
                                            if (!timeS.equals(timeE)) {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    } while (true);
                                    arrays.add(jsonArray);
                                }
                                // FragmentPagerAdapter finds existing fragments by a tag built
                                // from the item id. Without this removal, the new adapter would
                                // reattach pages holding the old groups instead of calling
                                // getItem. A failing commit is printed and ignored.
                                if (fragment != null) {
                                    FragmentTransaction transaction = getSupportFragmentManager()
                                            .beginTransaction();

                                    for (i = 0; i < fragment.length; i++) {
                                        if (fragment[i] != null) {
                                            transaction.remove(fragment[i]);
                                        }
                                    }
                                    try {
                                        transaction.commitAllowingStateLoss();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }
                                pagerAdapter = new SportsPagerAdapter(
                                        getSupportFragmentManager());
                                viewPager.setAdapter(pagerAdapter);
                                // The last page holds the first group, which is selected on the
                                // next line.
                                tvTime.setText(groupDay(arrays.size() - 1));

                                viewPager.setCurrentItem(arrays.size() - 1);
                                // If refresh_time is more than 43200 seconds (12 hours) behind now
                                // and the network is up, the list is fetched again with isRefresh
                                // true; that posts another 131081 message and rebuilds the pager.
                                // Without refresh_time, the millisecond default makes the
                                // difference negative, so no second fetch happens.
                                long currentTime = new Date().getTime();
                                refreshTime = sportsData.optLong("refresh_time",
                                        currentTime);
                                if (currentTime / 1000 - refreshTime > 3600 * 12
                                        && app.isNetworkConnected()) {
                                    loadData(true);
                                }
                            } else {
                                Util.toastS(Sports.this, R.string.no_data);
                            }

                        } else {
                            Util.toastS(
                                    Sports.this,
                                    sportsData.optString("msg",
                                            getString(R.string.unknow_error)));
                        }
                    } else {
                        Util.toastS(Sports.this, R.string.load_failed);
                    }
                    // Hidden on every outcome of this message, including failures.
                    progressBar.setVisibility(View.GONE);
                    break;
                }
                super.handleMessage(msg);
            }

        };
        // The first load passes isRefresh false; the staleness check in the handler may follow it
        // with a refreshing load.
        loadData(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Page positions run opposite to groups: with 7 groups, page 6 shows the first
                // group and page 0 the last.
                tvTime.setText(groupDay(position));
                // The back button shows on every page except the last, which holds the first
                // group.
                if (position == arrays.size() - 1) {
                    tvBack.setVisibility(View.GONE);
                } else {
                    tvBack.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int status) {
            }
        });
        popupMenu = new PopupMenu(this, R.layout.health_data_popup_menu,
                findViewById(R.id.sports_ib_more));
        // The record item opens SportsRecord with request code 4, and onActivityResult answers
        // that by reloading. Ranking and share only show a toast. The menu closes after any click.
        int[] ids = { R.id.popup_ll_record, R.id.popup_ll_history,
                R.id.popup_ll_ranking, R.id.popup_ll_share };
        popupMenu.setOnClickListener(ids, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.popup_ll_record:
                    startActivityForResult(new Intent(Sports.this,
                            SportsRecord.class), 4);
                    break;

                case R.id.popup_ll_history:
                    startActivity(new Intent(Sports.this, SportsHistory.class));
                    break;

                case R.id.popup_ll_ranking:
                    Util.toastS(Sports.this, "ranking");
                    break;

                case R.id.popup_ll_share:
                    Util.toastS(Sports.this, "share");
                    break;

                default:
                    break;
                }
                popupMenu.dismiss();
            }

        });
    }

    /**
     * 保存数据
     */
    public void saveData() {
        try {
            // pagerAdapter exists only after a successful load. JSON and I/O errors are printed,
            // and nothing is saved.
            if (pagerAdapter != null) {
                sportsData.put("jsonarray", pagerAdapter.getData());
                // Same key that loadData passes to getJSONObject.
                String key = "7daysportlist"
                        + MyFamily.currentMember.optInt("mem_userid");
                app.setDiskCache(key, sportsData.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadData(final boolean isRefresh) {
        // Without a current member nothing is started, and the progress bar is not shown.
        if (MyFamily.currentMember != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The message is obtained before the fetch, so a thrown exception still sends
                    // it with obj null, which the handler reports as load_failed.
                    Message msg = handler
                            .obtainMessage(131081);
                    String key = "7daysportlist"
                            + MyFamily.currentMember.optInt("mem_userid");
                    HashMap<String, Object> params = new HashMap<String, Object>() {
                        {
                            put("action", "7daysportlist");
                            put("userid", MyFamily.currentMember
                                    .optInt("mem_userid"));
                        }
                    };
                    try {
                        msg.obj = app.getJSONObject(
                                key,
                                "http://health.example/action/json_201411/sports.jsp",
                                isRefresh, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(msg);
                }
            }).start();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches taps on the screen's controls by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sports_tv_title:
            finish();
            break;
        case R.id.sports_ib_more:
            popupMenu.show();
            break;
        case R.id.sports_ib_left:
            // A lower position shows a later group in received order; page 0 is the end.
            if (currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1);
            } else {
                Util.toastS(Sports.this, R.string.no_more);
            }
            break;
        case R.id.sports_rl_time:
            // days stays null until the first successful load, so no dialog opens before then.
            if (days != null && days.length > 0) {
                new AlertDialog.Builder(Sports.this).setItems(days,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Item "which" is a day; the pager goes to the first page whose
                                // group is that day, unless that page is already selected.
                                for (int p = 0; pagerAdapter != null && p < arrays.size(); p++) {
                                    if (groupDay(p).equals(days[which])) {
                                        if (viewPager.getCurrentItem() != p)
                                            viewPager.setCurrentItem(p);
                                        break;
                                    }
                                }
                            }
                        }).show();
            }
            break;
        case R.id.sports_tv_backtoday:
            // The last page shows the first group.
            viewPager.setCurrentItem(arrays.size() - 1);
            break;
        case R.id.sports_ib_right:
            // Stops at the last page, the first group. The days check blocks stepping before any
            // load.
            if (days != null && currentPage < (arrays.size() - 1)) {
                viewPager.setCurrentItem(currentPage + 1);
            } else {
                Util.toastS(Sports.this, R.string.no_more);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Returns the first ten characters of the upload time of the first record in the group shown
     * on that page. For example, with 3 groups, page 0 reads group 2. Every group holds at least
     * one record, but an upload time shorter than ten characters would make substring throw.
     */
    private String groupDay(int page) {
        JSONObject first = arrays.get(arrays.size() - 1 - page).optJSONObject(0);
        return first.optString("uploadtime").substring(0, 10);
    }

    public class SportsPagerAdapter extends FragmentPagerAdapter {

        public SportsPagerAdapter(FragmentManager fm) {
            super(fm);
            // Sized from the current groups, so arrays must be rebuilt before an adapter is
            // created.
            fragment = new SportsFragment[arrays.size()];
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are cached per position. Page 0 gets the JSON text of the last group, page
            // size - 1 that of the first.
            if (fragment[position] == null) {
                fragment[position] = SportsFragment.newInstance(arrays
                        .get(arrays.size() - position - 1).toString());
            }
            return fragment[position];
        }

        @Override
        public int getCount() {
            return arrays.size();
        }

        /**
         * Merges one record from each created fragment back into array and returns that same
         * array. Pages never visited have no fragment and keep their records as received.
         */
        public JSONArray getData() {
            for (int i = 0; i < fragment.length; i++) {
                if (fragment[i] != null) {
                    putObject(fragment[i].getData());
                }
            }
            return array;
        }

        /**
         * 更新数据
         */
        public boolean putObject(JSONObject object) {

            // Replaces the first record with the same id. A record whose id is absent from array
            // is not added, and false is returned. A missing "id" reads as 0.
            int index = containsObject(object.optInt("id"));
            if (index != -1) {
                try {
                    array.put(index, object);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * 根据Id查询，返回下标
         */
        public int containsObject(long id) {
            int index = -1;
            // Linear scan where the first match wins; int ids are widened to long for the
            // comparison.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object.optInt("id") == id) {
                    return i;
                }
            }
            return index;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Matches the request code used when opening SportsRecord from the menu.
        case 4:
            if (resultCode == RESULT_OK) {
                loadData(true);
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Saves before the activity is torn down, while the fragments are still reachable through
        // the adapter.
        saveData();
        super.onDestroy();
    }

}
