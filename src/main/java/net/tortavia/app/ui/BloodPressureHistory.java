/*
 * Hosts a ViewPager of BloodPressureFragmentHistory pages, one per month listed by the server,
 * with a title showing the selected month and controls to step, pick or jump back. onCreate loads
 * the current month; the handler reads the response's monthArr into months, sets currentMonth to
 * the first entry, removes any earlier pages and installs a fresh PressurePagerAdapter. Pages run
 * in reverse order of months, so page p shows months[months.length - 1 - p] and the last page
 * shows months[0]. currentPage, updated on every page change, drives the previous and next
 * buttons.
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
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 血压历史数据
 */
public class BloodPressureHistory extends FragmentActivity {

    private AppContext app;
    private ProgressBar progressBar;

    private ViewPager viewPager;
    private TextView tvTime, tvBack;
    /**
     * In server order; null until the first successful response, which is why some click cases
     * check it.
     */
    private String[] months;
    private JSONObject pressureData;
    /**
     * One slot per page, filled by the adapter and kept so the handler can remove old pages before
     * installing a new adapter; allocated in the adapter's constructor.
     */
    private BloodPressureFragmentHistory[] fragment;
    private PressurePagerAdapter pagerAdapter;
    private PopupMenu popupMenu;

    /**
     * Starts as today's month and is then replaced by months[0] from the response.
     */
    private String currentMonth;    // format: yyyy-MM    当前月份
    private int currentPage = 0;

    private Handler handler;
    /**
     * Compared against the current time divided by 1000, so read as seconds.
     */
    private long refreshTime;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AppContext) getApplication();
        setContentView(R.layout.heath_data_page);
        ((TextView) findViewById(R.id.health_tv_title)).setText("血压历史数据");
        findViewById(R.id.health_ib_more).setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.health_vp);
        tvTime = (TextView) findViewById(R.id.health_tv_time);
        progressBar = (ProgressBar) findViewById(R.id.health_pb);
        tvBack = (TextView) findViewById(R.id.health_tv_backtoday);

        // Runs on the main thread and handles only code 131081 posted by loadData.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 加载数据
                    case 131081:
                        if (msg.obj != null) {
                            pressureData = (JSONObject) msg.obj;
                            if (pressureData.optBoolean("type", false)) {
                                long currentTime = new Date().getTime();
                                refreshTime = pressureData.optLong("refresh_time", currentTime);
                                // Same staleness rule as the pages: older than 86400 seconds with
                                // a network connection triggers a refreshed load of currentMonth,
                                // while this response is still processed.
                                if (currentTime / 1000 - refreshTime > 86400L && app.isNetworkConnected()) {
                                    loadData(true, currentMonth);
                                }
                                JSONArray dateArray = pressureData.optJSONArray("monthArr");
                                // With zero entries, months becomes empty, the no_data toast shows
                                // and the old adapter stays in place.
                                months = new String[dateArray.length()];
                                if (dateArray.length() > 0) {
                                    for (int i = 0; i < dateArray.length(); i++) {
                                        JSONObject jsonObject = dateArray.optJSONObject(i);
                                        months[i] = jsonObject.optString("month");
                                    }
                                    // months[0] is the month shown on the last page, where the
                                    // pager is placed below.
                                    currentMonth = months[0];
                                    tvTime.setText(currentMonth);
                                    // 移除旧的页面
                                    if (fragment != null) {
                                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                        for (int i = 0; i < fragment.length; i++) {
                                            if (fragment[i] != null) {
                                                ft.remove(fragment[i]);
                                            }
                                        }
                                        try {
                                            // Lets the removal commit even after state has been
                                            // saved; the catch keeps the handler running to set up
                                            // the new adapter.
                                            ft.commitAllowingStateLoss();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    pagerAdapter = new PressurePagerAdapter(getSupportFragmentManager());
                                    viewPager.setAdapter(pagerAdapter);
                                    // Example: with three months this selects page 2, which shows
                                    // months[0].
                                    viewPager.setCurrentItem(months.length - 1);
                                } else {
                                    Util.toastS(BloodPressureHistory.this, R.string.no_data);
                                }
                            } else
                                Util.toastS(BloodPressureHistory.this, pressureData.optString("msg", getString(R.string.unknow_error)));
                        } else
                            Util.toastS(BloodPressureHistory.this, R.string.load_failed);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        long currentTime = new Date().getTime();
        // Today formatted as yyyy-MM-dd; its first 7 characters give yyyy-MM, and the first load
        // passes isRefresh false.
        currentMonth = dateFormat.format(new Date(currentTime)).substring(0, 7);
        loadData(false, currentMonth);
        tvTime.setText(currentMonth);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // 页面顺序与月份列表相反
                tvTime.setText(months[months.length - 1 - position]);
                // The back button is hidden only on the last page, which already shows months[0].
                if (position == months.length - 1)
                    tvBack.setVisibility(View.GONE);
                else
                    tvBack.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });

        popupMenu = new PopupMenu(this, R.layout.health_data_popup_menu, findViewById(R.id.health_ib_more));
        int ids[] = {R.id.popup_ll_record, R.id.popup_ll_history, R.id.popup_ll_ranking, R.id.popup_ll_share};
        popupMenu.setOnClickListener(ids, new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // more
                switch (view.getId()) {
                    case R.id.popup_ll_record:  // 记录
                        // Request code 4; no result handling happens in this class.
                        startActivityForResult(new Intent(BloodPressureHistory.this, BloodPressureRecord.class), 4);
                        break;
                    case R.id.popup_ll_history:  // 历史
                        Util.toastS(BloodPressureHistory.this, "history");
                        break;
                    case R.id.popup_ll_ranking:  // 排名
                        Util.toastS(BloodPressureHistory.this, "ranking");
                        break;
                    case R.id.popup_ll_share:  // 分享
                        Util.toastS(BloodPressureHistory.this, "share");
                        break;
                }
                // Every menu click closes the menu, whichever entry was chosen.
                popupMenu.dismiss();
            }
        });
    }

    /**
     * Same worker-thread load as the page's loadData, but it also shows the progress bar, which
     * the handler hides after any response. With no current member, nothing runs and the bar stays
     * as it was.
     */
    public void loadData(final boolean isRefresh, final String month) {
        if (IndexActivity.currentMember != null) {
            new Thread() {
                public void run() {
                    Message msg = handler.obtainMessage(131081);
                    String cacheKey = "xueyalist" + IndexActivity.currentMember.get("key_userid") + month;
                    HashMap<String, Object> params = new HashMap<String, Object>() {{
                        put("action", "xueyalist");
                        put("userid", IndexActivity.currentMember.get("key_userid"));
                        put("month", month);
                    }};
                    try {
                        msg.obj = app.getJSONObject(cacheKey, "http://health.example/action/json/xueya.jsp", isRefresh, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(msg);
                }
            }.start();
            // The handler runs on the main thread that calls this, so hiding the bar in the
            // handler cannot happen before this line.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles clicks by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.health_tv_title:
                finish();
                break;
            case R.id.health_ib_more:
                popupMenu.show();
                break;
            case R.id.health_ib_left:   // 前一页
                // Moves one page back, toward later entries of months; on page 0 it only shows the
                // no_more toast.
                if (currentPage > 0)
                    viewPager.setCurrentItem(currentPage - 1);
                else
                    Util.toastS(this, R.string.no_more);
                break;
            case R.id.health_rl_time:
                if (months != null && months.length > 0) {
                    // The dialog lists months in server order, and choice which maps to page
                    // months.length - 1 - which; example: four months, which 1 goes to page 2.
                    // Nothing happens if that page is already showing.
                    new AlertDialog.Builder(this).setItems(months, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pagerAdapter != null && viewPager.getCurrentItem() != months.length - 1 - which)
                                viewPager.setCurrentItem(months.length - 1 - which);
                        }
                    }).show();
                }
                break;
            case R.id.health_tv_backtoday:
                // Jumps to the last page, i.e. months[0].
                viewPager.setCurrentItem(months.length - 1);
                break;
            case R.id.health_ib_right:     // 后一页
                // Checks for null before reading the length, since months is unset until data
                // arrives.
                if (months != null && currentPage < months.length - 1)
                    viewPager.setCurrentItem(currentPage + 1);
                else
                    Util.toastS(this, R.string.no_more);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class PressurePagerAdapter extends FragmentPagerAdapter {

        /**
         * Allocates a fresh fragment array sized to months, so months must be set before
         * construction; it replaces the array from any earlier adapter.
         */
        public PressurePagerAdapter(FragmentManager fm) {
            super(fm);
            fragment = new BloodPressureFragmentHistory[months.length];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment already in the manager instead of calling getItem, so
            // recording it here keeps the array matching the pages on screen.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof BloodPressureFragmentHistory)
                fragment[position] = (BloodPressureFragmentHistory) obj;
            return obj;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a page only for an empty slot, with its month taken in reverse: position 0
            // gets the last entry of months.
            if (fragment[position] == null)
                fragment[position] = BloodPressureFragmentHistory.newInstance(months[months.length - position - 1]);
            return fragment[position];
        }

        @Override
        public int getCount() {
            return months.length;
        }
    }

}
