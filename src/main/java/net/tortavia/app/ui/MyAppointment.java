/*
 * Lists the user's physical-exam appointments in a pull-to-refresh list. loadData fetches the list
 * on a background thread through AppContext and posts the result to a Handler created in onCreate.
 * That Handler runs on the main thread, checks the result and the age of the data, and rebuilds
 * the adapter. The Handler must exist before the first loadData call at the end of setup, because
 * the worker thread reads the field. Tapping a row reads the JSON object the adapter stored in the
 * row's tag and opens either a booking screen or the details of an existing booking.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAppointment extends BaseActivity {

    private AppContext app;

    private PullToRefreshListView pullListView;
    private ListView listView;

    private LinearLayout llProgressView;
    private LinearLayout llRefreshView;
    private JSONObject appointmentData;
    private AppointmentAdapter listAdapter;

    /**
     * Formats the "last updated" label as month-day hour:minute.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Seconds since the epoch, taken from the response's refresh_time.
     */
    private long refreshTime;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppContext) getApplication();

        setContentView(R.layout.actionbar_pulltorefreshlist);

        ((TextView) findViewById(R.id.tv_title)).setText("体检预约");

        llProgressView = (LinearLayout) findViewById(R.id.empty_progress_view);
        llRefreshView = (LinearLayout) findViewById(R.id.empty_refresh_view);

        pullListView = (PullToRefreshListView) findViewById(R.id.listview);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A manual pull-down always requests with isRefresh true; pull-up does nothing on
                // this screen.
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
        });
        listView = pullListView.getRefreshableView();
        listView.setDividerHeight(0);

        // Created on the UI thread in onCreate, so handleMessage runs on that thread and can touch
        // views with results posted from loadData's worker.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 131081: { // 预约列表加载完成
                    if (msg.obj != null) {
                        appointmentData = (JSONObject) msg.obj;
                        // Only a response with type true is shown; otherwise its "msg" is toasted,
                        // falling back to the unknown-error string.
                        if (appointmentData.optBoolean("type", false)) {
                            long cTime = new Date().getTime();
                            // A missing refresh_time counts as now, so it can never trigger the
                            // reload below.
                            refreshTime = appointmentData.optLong("refresh_time", cTime/1000);
                            // Data older than 86400 seconds (one day) is reloaded with isRefresh
                            // true when online. For example, a refresh_time 90000 seconds in the
                            // past starts a refresh; the stale list is still shown now and is
                            // replaced when the new message arrives.
                            if (cTime/1000 - refreshTime > 86400
                                    && app.isNetworkConnected()) {
                                loadData(true);
                            }
                            // Every load builds a new adapter from the string form of dataArr, so
                            // the list is replaced rather than appended to.
                            listAdapter = new AppointmentAdapter(appointmentData.optJSONArray("dataArr").toString());
                            listView.setAdapter(listAdapter);
                            // refresh_time is in seconds, so it is multiplied by 1000 for the
                            // millisecond Date.
                            pullListView.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(refreshTime * 1000)));
                        } else {
                            Util.toastS(MyAppointment.this, appointmentData.optString("msg", getString(R.string.unknow_error)));
                        }
                    } else {
                        Util.toastS(MyAppointment.this, R.string.load_failed);
                    }
                    // Called on every outcome, a null result included, so the pull-down indicator
                    // always ends.
                    pullListView.onPullDownRefreshComplete();
                }
                break;
                }
                super.handleMessage(msg);
            }
        };
        // The first load passes false, unlike the pull-down path.
        loadData(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The tag is the row's JSONObject, set in getView; a null tag is ignored.
                JSONObject jObj = (JSONObject) view.getTag();
                if (jObj != null) {
                    // A yuyue value of 0, or a missing one, means not yet booked, and opens the
                    // booking screen with pro_id under "id".
                    if(jObj.optInt("yuyue", 0)==0){ //直接预约
                        Intent intent = new Intent(MyAppointment.this, Tijianyuyuexinxi.class);
                        intent.putExtra("id", jObj.optString("pro_id"));
                        startActivity(intent);
                    } else { //已预约
                        // A booked row opens the details screen with its booking id, package,
                        // state (default 0) and list position, using request code 3.
                        Intent intent = new Intent(MyAppointment.this, TijianIntro.class);
                        intent.putExtra("yuyueid", jObj.optString("yuyue_id"));
                        intent.putExtra("taocan", jObj.optInt("taocan"));
                        intent.putExtra("yuyue_state", jObj.optInt("yuyue_state", 0));
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 3);
                    }
                }
            }
        });
    }

    /**
     * Runs the request off the main thread and always sends message 131081; if the request threw,
     * obj stays null and the handler reports a load failure.
     */
    public void loadData(final boolean isRefresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(131081);
                // Both the key and the params use the login uid, so each user gets a different
                // key.
                String key = "getYuyueList" + app.getLoginUid();
                HashMap<String, Object> params = new HashMap<String, Object>(){
                    {
                        put("action", "getYuyueList");
                        put("userid", app.getLoginUid());
                    }
                };
                try {
                    msg.obj = app.getJSONObject(key, "http://app.example/action/json/tijian.jsp", isRefresh, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_title:
            finish();
            break;
        case R.id.empty_refresh_view:
            // The empty-list refresh view triggers the list's pull-down refresh.
            pullListView.doPullRefreshing(true, 0);
            break;
        default:
            break;
        }
    }

    /**
     * Adapter over a JSONArray parsed once in the constructor; items are read with opt calls, so
     * missing fields show as empty strings.
     */
    private class AppointmentAdapter extends BaseAdapter {
        private JSONArray array;
        /**
         * Each adapter, and so each load, creates its own BitmapManager with logo_default4 as its
         * default image.
         */
        private BitmapManager bmpManager = new BitmapManager(
                BitmapFactory.decodeResource(getResources(), R.drawable.logo_default4));

        public AppointmentAdapter(String jArrStr) {
            try {
                array = new JSONArray(jArrStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return array.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses yuyue_id as the row id; a missing value gives 0.
            return getItem(position).optInt("yuyue_id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject jObj = getItem(position);
            // A new row is inflated on every call; convertView is not reused.
            convertView = LayoutInflater.from(MyAppointment.this).inflate(R.layout.appointment_list_item, null);
            String imgUrl = jObj.optString("tupian");
            if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
                ImageView img_hdpic = (ImageView) convertView.findViewById(R.id.iv_tijian_pic);
                bmpManager.loadBitmap(imgUrl, img_hdpic);
            }
            TextView tv_tijian_newstitle = (TextView) convertView.findViewById(R.id.tv_tijian_newstitle);
            tv_tijian_newstitle.setText(jObj.optString("taocan"));
            TextView tv_tijian_xiangmu = (TextView) convertView.findViewById(R.id.tv_tijian_xiangmu);
            tv_tijian_xiangmu.setText("体检项目：" + jObj.optString("dizhi"));
            TextView tv_tijian_zhuangtai = (TextView) convertView.findViewById(R.id.tv_tijian_zhuangtai);
            tv_tijian_zhuangtai.setText(jObj.optString("zhuangtai"));
            TextView tv_tijian_time = (TextView) convertView.findViewById(R.id.tv_tijian_time);
            tv_tijian_time.setText(jObj.optString("tijian_shijian"));
            // The item click listener reads this tag to decide which screen to open.
            convertView.setTag(jObj);
            return convertView;
        }
    }
}
