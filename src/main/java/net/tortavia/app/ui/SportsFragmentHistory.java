/*
 * Shows one month of a member's sports records as three line graphs. newInstance stores the month
 * in the arguments, and onCreate reads it back and builds the handler. onCreateView builds the
 * pull-to-refresh scroll view and either redraws data already kept in the fields or calls
 * loadData. loadData queries the month on a worker thread and posts the reply to the handler,
 * which sums the records per day into the parallel arrays and calls showGraphs. A pull-down, or a
 * cached reply older than a day, calls loadData again with isRefresh true.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.Draw_Line;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运动历史数据: one month of SportsHistory, as line graphs of steps, calories and distance, one
 * point per day (the day's records added up).
 */
public class SportsFragmentHistory extends Fragment {

    private Context context;
    private AppContext app;
    /**
     * The last reply from loadData; its "jsonarray" is kept in oneMonthArray, which onCreateView
     * checks so a rebuilt view skips the request.
     */
    private JSONObject oneMonthObject;
    private JSONArray oneMonthArray;

    private PullToRefreshScrollView pullScrollView;

    private String yearAndMonth;
    private Draw_Line graphSteps, graphCalorie, graphDistance;
    /**
     * Parallel arrays with one entry per day that has records, in the order the days appear; index
     * i of each belongs to the same day.
     */
    float[] steps, calorie, distance, timeScale;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

    private Handler handler;
    private static final String ARG_DATA = "sports_data";
    /**
     * Seconds since the epoch of the shown reply, taken from its refresh_time, or the current time
     * when that key is missing.
     */
    private long refreshTime;

    public SportsFragmentHistory() {
    }

    /**
     * month must be a year and month as "yyyy-MM", because loadData appends "-01" to it before
     * parsing.
     */
    public static SportsFragmentHistory newInstance(String month) {
        SportsFragmentHistory f = new SportsFragmentHistory();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, month);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 加载数据
                    case 131081:
                        // A null obj means getJSONObject threw; otherwise the reply is used only
                        // when its type is true, else its msg is shown.
                        if (msg.obj != null) {
                            oneMonthObject = (JSONObject) msg.obj;
                            if (oneMonthObject.optBoolean("type", false)) {
                                long currentTime = new Date().getTime();
                                // A missing refresh_time counts as now, which keeps the age at
                                // zero and skips the reload below.
                                refreshTime = oneMonthObject.optLong("refresh_time", currentTime / 1000);
                                // 缓存超过一天且有网络时重新加载
                                if (currentTime / 1000 - refreshTime > 86400L && app.isNetworkConnected()) {
                                    // The cached data is still drawn below; the forced reload
                                    // posts a second message that redraws when it arrives.
                                    loadData(true, yearAndMonth);
                                }
                                pullScrollView.setLastUpdatedLabel(timeFormat.format(new Date(refreshTime * 1000)));
                                oneMonthArray = oneMonthObject.optJSONArray("jsonarray");
                                if (oneMonthArray != null && oneMonthArray.length() > 0) {
                                    // 同一天的记录相加，每天一个点
                                    ArrayList<String> days = new ArrayList<String>();
                                    ArrayList<float[]> sums = new ArrayList<float[]>();
                                    int i;
                                    for (i = 0; i < oneMonthArray.length(); i++) {
                                        JSONObject jsonObject = oneMonthArray.optJSONObject(i);
                                        // The first 10 characters of uploadtime pick the day, so
                                        // each uploadtime must be at least that long.
                                        String day = jsonObject.optString("uploadtime").substring(0, 10);
                                        // A new point starts only when the day differs from the
                                        // previous record's, so one day's records must be
                                        // adjacent: days 03, 03, 04 give two points, the first the
                                        // sum of both 03 records, while 03, 04, 03 gives three.
                                        if (days.isEmpty() || !day.equals(days.get(days.size() - 1))) {
                                            days.add(day);
                                            sums.add(new float[3]);
                                        }
                                        float[] sum = sums.get(sums.size() - 1);
                                        // Slot 0 sums steps (am_data), slot 1 kcal and slot 2
                                        // distance; a missing value adds 0.
                                        sum[0] += jsonObject.optInt("am_data");
                                        sum[1] += (float) jsonObject.optDouble("kcal", 0);
                                        sum[2] += (float) jsonObject.optDouble("distance", 0);
                                    }
                                    steps = new float[days.size()];
                                    calorie = new float[days.size()];
                                    distance = new float[days.size()];
                                    timeScale = new float[days.size()];
                                    for (i = 0; i < days.size(); i++) {
                                        steps[i] = sums.get(i)[0];
                                        calorie[i] = sums.get(i)[1];
                                        distance[i] = sums.get(i)[2];
                                        // Characters 8 to 10 are the day of the month, divided by
                                        // 35: day 7 gives 0.2, day 31 about 0.886.
                                        timeScale[i] = Integer.parseInt(days.get(i).substring(8, 10)) / 35f;
                                    }
                                    showGraphs();
                                } else {
                                    Util.toastS(context, R.string.no_data);
                                }
                            } else
                                Util.toastS(context, oneMonthObject.optString("msg", context.getString(R.string.unknow_error)));
                        } else
                            Util.toastS(context, R.string.load_failed);
                        // Reached on every path, so the pull-to-refresh spinner stops even after
                        // an error toast.
                        pullScrollView.onPullDownRefreshComplete();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        Bundle args = getArguments();
        yearAndMonth = args.getString(ARG_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context and app are set here, before loadData or the handler can use them.
        context = inflater.getContext();
        app = (AppContext) context.getApplicationContext();
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout baseLayout = new FrameLayout(getActivity());
        baseLayout.setLayoutParams(fillParams);

        pullScrollView = new PullToRefreshScrollView(context);
        pullScrollView.setLayoutParams(fillParams);
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData(true, yearAndMonth);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        ScrollView scrollView = pullScrollView.getRefreshableView();
        View historyLayout = inflater.inflate(R.layout.sports_history, scrollView);

        graphSteps = (Draw_Line) historyLayout.findViewById(R.id.sports_steps_line_graph);
        graphCalorie = (Draw_Line) historyLayout.findViewById(R.id.sports_calorie_line_graph);
        graphDistance = (Draw_Line) historyLayout.findViewById(R.id.sports_distance_line_graph);

        // When the view is rebuilt after data arrived, the kept arrays are redrawn without a
        // request; otherwise the first load passes isRefresh false.
        if (oneMonthArray == null || oneMonthArray.length() <= 0) {
            loadData(false, yearAndMonth);
        } else {
            showGraphs();
        }

        baseLayout.addView(pullScrollView);

        return baseLayout;
    }

    /**
     * Each graph gets the same table settings and the shared timeScale positions, and invalidate
     * makes it redraw; the arrays must already be filled and the views found.
     */
    private void showGraphs() {
        graphSteps.setTable(5, 6, 5, 0, 1, 1);
        graphSteps.setValue(steps, timeScale);
        graphSteps.invalidate();
        graphCalorie.setTable(5, 6, 5, 0, 1, 1);
        graphCalorie.setValue(calorie, timeScale);
        graphCalorie.invalidate();
        graphDistance.setTable(5, 6, 5, 0, 1, 1);
        graphDistance.setValue(distance, timeScale);
        graphDistance.invalidate();
    }

    /**
     * Asks for the member's records from the first to the last day of month ("yyyy-MM"), the
     * range query of getsportslist.
     */
    public void loadData(final boolean isRefresh, final String month) {
        // Without a selected member nothing is requested and no message is posted.
        if (IndexActivity.currentMember != null) {
            new Thread() {
                public void run() {
                    Message msg = handler.obtainMessage(131081);
                    // The key joins the action, the member's id and the month, so each member and
                    // month has its own entry.
                    String cacheKey = "getsportslist" + IndexActivity.currentMember.get("key_userid") + month;
                    Calendar calendar = Calendar.getInstance();
                    // A formatter of its own for this thread, since SimpleDateFormat instances are
                    // not thread-safe.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // If the month does not parse, the calendar keeps the current date, and
                        // the range runs from today to the end of the current month.
                        calendar.setTime(dateFormat.parse(month + "-01"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final String startTime = dateFormat.format(calendar.getTime());
                    // The calendar finds the last day: a 30-day month gives -01 to -30, a
                    // leap-year February -01 to -29.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    final String endTime = dateFormat.format(calendar.getTime());
                    HashMap<String, Object> params = new HashMap<String, Object>() {{
                        put("action", "getsportslist");
                        put("userid", app.getLoginUid());
                        put("foruserid", IndexActivity.currentMember.get("key_userid"));
                        put("starttime", startTime);
                        put("endtime", endTime);
                    }};
                    try {
                        // isRefresh is passed on with the cache key; an exception leaves obj null,
                        // which the handler reports as a failed load.
                        msg.obj = app.getJSONObject(cacheKey, "http://api.example/action/json_201411/sports.jsp", isRefresh, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(msg);
                }
            }.start();
        }
    }
}
