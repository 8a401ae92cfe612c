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
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.Draw_Line;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 睡眠历史数据: one month of SleepHistory, as line graphs of the effective and the total sleep, one
 * point per night.
 */
public class SleepFragmentHistory extends Fragment {

    private Context context;
    private AppContext app;
    private JSONObject oneMonthObject;
    private JSONArray oneMonthArray;

    private PullToRefreshScrollView pullScrollView;

    private String yearAndMonth;
    private Draw_Line graphSleep, graphTotal;
    float[] sleepEffective, sleepTotal, timeScale;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

    private Handler handler;
    private static final String ARG_DATA = "sleep_data";
    private long refreshTime;

    public SleepFragmentHistory() {
    }

    public static SleepFragmentHistory newInstance(String month) {
        SleepFragmentHistory f = new SleepFragmentHistory();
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
                        if (msg.obj != null) {
                            oneMonthObject = (JSONObject) msg.obj;
                            if (oneMonthObject.optBoolean("type", false)) {
                                long currentTime = new Date().getTime();
                                refreshTime = oneMonthObject.optLong("refresh_time", currentTime / 1000);
                                // 缓存超过一天且有网络时重新加载
                                if (currentTime / 1000 - refreshTime > 86400L && app.isNetworkConnected()) {
                                    loadData(true, yearAndMonth);
                                }
                                pullScrollView.setLastUpdatedLabel(timeFormat.format(new Date(refreshTime * 1000)));
                                oneMonthArray = oneMonthObject.optJSONArray("jsonarray");
                                if (oneMonthArray.length() > 0) {
                                    // 每天只保留第一条记录
                                    ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
                                    jsonList.add(oneMonthArray.optJSONObject(0));
                                    int i;
                                    for (i = 1; i < oneMonthArray.length(); i++) {
                                        JSONObject jsonObject = oneMonthArray.optJSONObject(i);
                                        if (!jsonObject.optString("sleepdate").substring(0, 10).equals(jsonList.get(jsonList.size() - 1).optString("sleepdate").substring(0, 10)))
                                            jsonList.add(jsonObject);
                                    }
                                    sleepEffective = new float[jsonList.size()];
                                    sleepTotal = new float[jsonList.size()];
                                    timeScale = new float[jsonList.size()];
                                    for (i = 0; i < jsonList.size(); i++) {
                                        JSONObject jsonObject = jsonList.get(i);
                                        sleepEffective[i] = (float) jsonObject.optDouble("sleep_youxiao", 0);
                                        // a record without a total counts its effective sleep as the total
                                        sleepTotal[i] = Math.max(sleepEffective[i], (float) jsonObject.optDouble("sleep_zong", 0));
                                        timeScale[i] = Integer.parseInt(jsonObject.optString("sleepdate").substring(8, 10)) / 35f;
                                    }
                                    showGraphs();
                                } else {
                                    Util.toastS(context, R.string.no_data);
                                }
                            } else
                                Util.toastS(context, oneMonthObject.optString("msg", context.getString(R.string.unknow_error)));
                        } else
                            Util.toastS(context, R.string.load_failed);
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
        View historyLayout = inflater.inflate(R.layout.sleep_history, scrollView);

        graphSleep = (Draw_Line) historyLayout.findViewById(R.id.history_sleep_line_graph);
        graphTotal = (Draw_Line) historyLayout.findViewById(R.id.history_total_line_graph);

        if (oneMonthArray == null || oneMonthArray.length() <= 0) {
            loadData(false, yearAndMonth);
        } else {
            showGraphs();
        }

        baseLayout.addView(pullScrollView);

        return baseLayout;
    }

    private void showGraphs() {
        graphSleep.setTable(5, 6, 5, 0, 1, 1);
        graphSleep.setValue(sleepEffective, timeScale);
        graphSleep.invalidate();
        graphTotal.setTable(5, 6, 5, 0, 1, 1);
        graphTotal.setValue(sleepTotal, timeScale);
        graphTotal.invalidate();
    }

    /**
     * Same request and cache key as SleepHistory, which reads the month list of the reply; the
     * records are in its "jsonarray".
     */
    public void loadData(final boolean isRefresh, final String month) {
        if (MyFamily.currentMember != null) {
            new Thread() {
                public void run() {
                    Message msg = handler.obtainMessage(131081);
                    String cacheKey = "sleeplist" + MyFamily.currentMember.optInt("mem_userid") + month;
                    HashMap<String, Object> params = new HashMap<String, Object>() {{
                        put("action", "sleeplist");
                        put("userid", MyFamily.currentMember.optInt("mem_userid"));
                        put("month", month);
                    }};
                    try {
                        msg.obj = app.getJSONObject(cacheKey, "http://health.example/action/json/sleep.jsp", isRefresh, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(msg);
                }
            }.start();
        }
    }
}
