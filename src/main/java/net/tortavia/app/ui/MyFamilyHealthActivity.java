/*
 * Shows a health summary for one family member named by the launching intent's extras. initView
 * builds the header, the weather views and five placeholder rows, then shows a spinner and calls
 * loadData. loadData fetches a JSON health index on a worker thread and posts it to the handler.
 * On the main thread the handler fills the rows, the four percentage texts and url_list, rebuilds
 * the adapter, and starts LoadWeatherAsynctask with a city code taken from the response. Rows are
 * addressed by fixed indexes 0 to 4 throughout, so their order in mData must not change.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brareza.Zxing.Demo.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.adapter.BaseAdapterHelper;
import net.velsaro.app.adapter.QuickAdapter;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Weather;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.Util;
import net.velsaro.app.widget.HealthSports;
import net.velsaro.app.widget.HealthXuetangActivity;
import net.velsaro.app.widget.HealthXueyaActivity;

import org.json.JSONObject;

/**
 * 家人健康界面
 */
public class MyFamilyHealthActivity extends BaseActivity {
    /**
     * The only message code: loadData uses it to pick the request parameters, and handleMessage
     * uses it to pick the branch that consumes the result.
     */
    private static final int LOAD = 1;
    private DisplayMetrics displayMetrics;
    /**
     * Starts true, so initView shows the spinner and triggers the first load. loadData keeps it
     * true only when the data-file check succeeds, and sets it false on every other path.
     */
    private boolean is_init = true;
    private BitmapManager mBitmapManager;
    private ImageView mIVHeadpic;
    private ScrollView mScrollView;
    private TextView mTVHeadName;
    private ListView mListView;
    private QuickAdapter<HashMap<String, String>> mAdapter;
    /**
     * Five row maps holding key_icon, key_name, key_num, key_data and key_time. The handler
     * overwrites the last three in place by index, so the list must hold at least five entries
     * before any LOAD message arrives.
     */
    private ArrayList<HashMap<String, String>> mData;
    private ProgressDialog dialog;


    //天气
    private Weather weather;
    private TextView tvTemperature;
    private TextView tvWeather;
    private TextView tvWind;
    private TextView tvCity;
    private ImageView ivWeather;
    /**
     * Written by the handler before the weather task starts, then written again from the task's
     * background thread with the same value.
     */
    private int cityCode;
    private AppContext appcontext;
    private TextView percentage1,percentage2,percentage3,percentage4;
    /**
     * Holds four report URLs in the same order as percentage1 to percentage4: jkda, shfs, txpg,
     * jbfxpg.
     */
    private ArrayList<String> url_list;
    private TextView mTVName;
    private ImageView iv_shebei_saomiao;


    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread and may touch views. The worker in loadData only posts to it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD:
                    // msg.obj stays null when the fetch threw, and that case falls through to the
                    // generic failure toast.
                    if (null != msg.obj) {
                        JSONObject jsonObject;
                        JSONObject json = (JSONObject) msg.obj;
                        if (json.optBoolean("type", false)) {
                            jsonObject = json.optJSONObject("jsondata");
                            //获取位置数据
                            cityCode = (jsonObject.optInt("mem_province",10101))* 10000 + (jsonObject.optInt("mem_city",1))* 100 + jsonObject.optInt("mem_area",0);
                            // cityCode packs province*10000 + city*100 + area. For example,
                            // province 10101, city 2, area 1 gives 101010000 + 200 + 1 =
                            // 101010201. With all three fields missing, the defaults give
                            // 101010100, the same as the fallback used for codes Weather does not
                            // recognise.
                            if (!Weather.containsCityCode(cityCode)) {
                                cityCode = 101010100;
                            }
                            // Weather loads in parallel with the rest of this method. Its result
                            // lands later in onPostExecute, independent of the list update.
                            new LoadWeatherAsynctask().execute(cityCode);
                            // key_num must be an integer string, because convert passes it to
                            // Integer.parseInt to decide the badge. Each default is "0", which
                            // hides the badge.
                            mData.get(0).put("key_num", jsonObject.optString("xueya", "0"));
                            mData.get(1).put("key_num", jsonObject.optString("xuetang", "0"));
                            mData.get(2).put("key_num", jsonObject.optString("yundong", "0"));
                            mData.get(3).put("key_num", jsonObject.optString("shuimian", "0"));
                            mData.get(4).put("key_num", jsonObject.optString("shuimian", "0"));

                            // Each row's summary text comes from its own nested object in
                            // jsondata: xueyajson, xuetangjson, yundongjson and shuimianjson.
                            mData.get(0).put("key_data",jsonObject.optJSONObject("xueyajson").optString("bp_sbp", "0") + " / " + jsonObject.optJSONObject("xueyajson").optString("bp_dbp", "0") + " mmHg");
                            mData.get(1).put("key_data",jsonObject.optJSONObject("xuetangjson").optString("bg_timetype", "") + " " + jsonObject.optJSONObject("xuetangjson").optString("bloodglucose", "0") + " mmol/L");
                            mData.get(2).put("key_data", "已完成 " + jsonObject.optJSONObject("yundongjson").optString("bushu", "0") + " 步");
                            mData.get(3).put("key_data", "有效睡眠 " + jsonObject.optJSONObject("shuimianjson").optString("shuimian", "0") + " 小时");
                            mData.get(4).put("key_data", "最新监测时间");

                            mData.get(0).put("key_time",jsonObject.optJSONObject("xueyajson").optString("bp_measuretime", "0"));
                            mData.get(1).put("key_time",jsonObject.optJSONObject("xuetangjson").optString("bg_measure_time", "0"));
                            mData.get(2).put("key_time",jsonObject.optJSONObject("yundongjson").optString("bushu_time", "0"));
                            mData.get(3).put("key_time", jsonObject.optJSONObject("shuimianjson").optString("shuimian_time", "0"));
                            // The last row's time is the device's current time at the moment the
                            // response is handled, not a value from the server.
                            mData.get(4).put("key_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                            // Builds a new adapter over the same mData so the updated maps are
                            // rendered. The convert logic repeats the one in initView.
                            mAdapter = new QuickAdapter<HashMap<String, String>>(MyFamilyHealthActivity.this, R.layout.steward_list_item, mData) {

                                @Override
                                protected void convert(BaseAdapterHelper helper, HashMap<String, String> item) {

                                    // Row 0 gets the top selector background and the last row gets
                                    // the bottom one. Middle rows keep whatever the item layout
                                    // defines.
                                    if (helper.getPosition() == 0) {
                                        helper.getView().setBackgroundResource(R.drawable.transparent_dark10_selector_top);
                                    } else if (helper.getPosition() == mData.size() - 1) {
                                        helper.getView().setBackgroundResource(R.drawable.transparent_dark10_selector_bottom);
                                    }
                                    helper.setImageResource(R.id.iv_steward_icon, Integer.parseInt(item.get("key_icon"))).setText(R.id.tv_steward_name, item.get("key_name"));
                                    // Badge rule: 0 or less hides the badge, more than 99 shows
                                    // "99+" at text size 10, and anything else shows the number.
                                    // For example, 150 becomes "99+" and 7 becomes "7".
                                    int num = Integer.parseInt(item.get("key_num"));
                                    if (num <= 0) {
                                        helper.setVisible(R.id.tv_steward_num, false);
                                    } else if (num > 99) {
                                        helper.setText(R.id.tv_steward_num, "99+");
                                        ((TextView) helper.getView(R.id.tv_steward_num)).setTextSize(10);
                                    } else {
                                        helper.setText(R.id.tv_steward_num, "" + num);
                                    }
                                    helper.setText(R.id.tv_family_health, item.get("key_data"));
                                    helper.setText(R.id.tv_family_time, item.get("key_time"));
                                }
                            };
                            mListView.setAdapter(mAdapter);
                            percentage1.setText((jsonObject.optString("jkda","0"))+"%");
                            percentage2.setText((jsonObject.optString("shfs","0"))+"%");
                            percentage3.setText((jsonObject.optString("txpg","0"))+"%");
                            percentage4.setText((jsonObject.optString("jbfxpg","0"))+"%");
                            // The list is cleared before refilling, so repeated responses keep
                            // exactly four entries in the fixed jkda, shfs, txpg, jbfxpg order.
                            url_list.clear();

                            url_list.add(jsonObject.optString("jkda_url",""));
                            url_list.add(jsonObject.optString("shfs_url",""));
                            url_list.add(jsonObject.optString("txpg_url",""));
                            url_list.add(jsonObject.optString("jbfxpg_url",""));
                            // Sets the list's height to fit every row inside the ScrollView. See
                            // the worked example in initView.
                            mListView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics)
                                    * mData.size()
                                    + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mData.size() - 1, displayMetrics);
                        } else {
                            // The server answered with type false. Its msg text is shown, or the
                            // fallback text when msg is absent.
                            Toast.makeText(appcontext, json.optString("msg", "未知错误"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(appcontext, "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after both the success and failure branches, so the spinner opened in
                    // initView is always closed once a LOAD message is handled.
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Runs the request off the main thread and always delivers a message to the handler, whether
     * or not the request succeeded.
     */
    private void loadData(final int what) {
        new Thread(new Runnable() {
            public void run() {
                // The message is obtained up front so it can still be sent with a null obj if the
                // request throws.
                Message msg = handler.obtainMessage(what);
                HashMap<String, Object> params = new HashMap<String, Object>();
                switch (what) {
                    case LOAD:
                        params.put("action", "gethealthindex");
                        params.put("userid", appcontext.getLoginUid());
                        params.put("foruserid", getIntent().getStringExtra("key_userid"));
                        break;

                    default:
                        break;
                }
                try {
                    if (what == LOAD) {
                        // The cache key is the 16-character lower-case MD5 of the endpoint, the
                        // action, the login uid and the viewed member's key_userid. Each viewer
                        // and member pair therefore gets its own key.
                        String key = "http://service.example/action/json_201411/userdata.jspgethealthindex"+appcontext.getLoginUid()+getIntent().getStringExtra("key_userid");
                        key = Util.MD5Lower16(key);
                        // All three branches make the same getJSONObject call with the same key.
                        // They differ only in what they leave in is_init for later checks.
                        if (is_init) {
                            if (appcontext.isExistDatafile(key)) {
                                msg.obj = appcontext.getJSONObject(key, "http://service.example/action/json_201411/userdata.jsp", params);
                                is_init = true;
                            } else {
                                msg.obj = appcontext.getJSONObject(key, "http://service.example/action/json_201411/userdata.jsp", params);
                                is_init = false;
                            }
                        } else {
                            msg.obj = appcontext.getJSONObject(key, "http://service.example/action/json_201411/userdata.jsp", params);
                            is_init = false;
                        }
                    }
                } catch (Exception e) {
                    // A failed fetch is only logged. The message still goes out with obj null,
                    // which the handler reports as a load failure.
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_family_health);
        initView();
    }

    private void initView() {
        // Constructed with the decoded user drawable, and later used to load the member's round
        // head picture into mIVHeadpic.
        mBitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));

        appcontext = (AppContext) getApplicationContext();
        Intent intent = getIntent();

        //天气控件初始化
        tvTemperature = (TextView) findViewById(R.id.family_tv_temperature);
        tvWeather = (TextView) findViewById(R.id.family_tv_weather);
        tvWind = (TextView) findViewById(R.id.family_tv_wind);
        tvCity = (TextView) findViewById(R.id.family_tv_city);
        ivWeather = (ImageView) findViewById(R.id.family_iv_weather);
        percentage1 = (TextView) findViewById(R.id.tv_percentage1);
        percentage2 = (TextView) findViewById(R.id.tv_percentage2);
        percentage3 = (TextView) findViewById(R.id.tv_percentage3);
        percentage4 = (TextView) findViewById(R.id.tv_percentage4);
        // Pre-filled with four empty strings so that indexes 0 to 3 exist before the first
        // response replaces them.
        url_list = new ArrayList<>();
        for (int i = 0;i<4;i++){
            url_list.add("");
        }
        mTVHeadName = (TextView) findViewById(R.id.tv_head_name);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mIVHeadpic = (ImageView) findViewById(R.id.iv_headpic);
        iv_shebei_saomiao= (ImageView) findViewById(R.id.iv_shebei_saomiao);
        TextView jiankangbaogao = (TextView) findViewById(R.id.jiankangbaogao);
        jiankangbaogao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MyFamilyHealthActivity.this, ReportListActivity.class));
            }
        });
        iv_shebei_saomiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the scanner and tags the request with type "myfamilyhealth" so
                // CaptureActivity can tell which screen launched it.
                Intent intent=new Intent(MyFamilyHealthActivity.this,CaptureActivity.class);
                intent.putExtra("type","myfamilyhealth");
                startActivity(intent);
            }
        });
        // key_name and key_headpic come from the launching intent. key_userid is read separately
        // in loadData as the member whose data is fetched.
        if (intent != null) {
            mTVHeadName.setText(intent.getStringExtra("key_name"));
            mBitmapManager.loadRoundBitmap(intent.getStringExtra("key_headpic"), mIVHeadpic);
        }
        mListView = (ListView) findViewById(R.id.lv_steward);
        mListView.setSelector(android.R.color.transparent);
        // Builds the five rows in display order: blood pressure, blood sugar, sport, sleep, then
        // position. Each starts with badge count "0" and loading text until the handler fills real
        // values.
        mData = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item1 = new HashMap<String, String>();
        item1.put("key_icon", R.drawable.ic_blood_pressure + "");
        item1.put("key_name", "血压管家");
        item1.put("key_num", "0");
        item1.put("key_data", "加载中...");
        item1.put("key_time", "加载中...");

        HashMap<String, String> item2 = new HashMap<String, String>();
        item2.put("key_icon", R.drawable.ic_blood_sugar + "");
        item2.put("key_name", "血糖卫士");
        item2.put("key_num", "0");
        item2.put("key_data", "加载中...");
        item2.put("key_time", "加载中...");

        HashMap<String, String> item3 = new HashMap<String, String>();
        item3.put("key_icon", R.drawable.ic_sport + "");
        item3.put("key_name", "运动管家");
        item3.put("key_num", "0");
        item3.put("key_data", "加载中...");
        item3.put("key_time", "加载中...");

        HashMap<String, String> item4 = new HashMap<String, String>();
        item4.put("key_icon", R.drawable.ic_sleep + "");
        item4.put("key_name", "睡眠管家");
        item4.put("key_num", "0");
        item4.put("key_data", "加载中...");
        item4.put("key_time", "加载中...");

        HashMap<String, String> item7 = new HashMap<String, String>();
        item7.put("key_icon", R.drawable.ic_position + "");
        item7.put("key_name", "动态监测");
        item7.put("key_num", "0");
        item7.put("key_data", "加载中...");
        item7.put("key_time", "加载中...");

        mData.add(item1);
        mData.add(item2);
        mData.add(item3);
        mData.add(item4);
        mData.add(item7);

        // Initial adapter showing the placeholder rows. The handler replaces it with one using the
        // same convert rules once data arrives.
        mAdapter = new QuickAdapter<HashMap<String, String>>(this, R.layout.steward_list_item, mData) {

            @Override
            protected void convert(BaseAdapterHelper helper, HashMap<String, String> item) {
                if (helper.getPosition() == 0) {
                    helper.getView().setBackgroundResource(R.drawable.transparent_dark10_selector_top);
                } else if (helper.getPosition() == mData.size() - 1) {
                    helper.getView().setBackgroundResource(R.drawable.transparent_dark10_selector_bottom);
                }
                helper.setImageResource(R.id.iv_steward_icon, Integer.parseInt(item.get("key_icon"))).setText(R.id.tv_steward_name, item.get("key_name"));
                int num = Integer.parseInt(item.get("key_num"));
                if (num <= 0) {
                    helper.setVisible(R.id.tv_steward_num, false);
                } else if (num > 99) {
                    helper.setText(R.id.tv_steward_num, "99+");
                    ((TextView) helper.getView(R.id.tv_steward_num)).setTextSize(10);
                } else {
                    helper.setText(R.id.tv_steward_num, "" + num);
                }
                helper.setText(R.id.tv_family_health, item.get("key_data"));
                helper.setText(R.id.tv_family_time, item.get("key_time"));
            }
        };
        // Cached because the handler reuses it for the same height calculation.
        displayMetrics = getResources().getDisplayMetrics();
        // The height is 60dp per row plus 1dp per divider between rows. At density 2.0 with five
        // rows this gives 120 * 5 + 8 = 608 pixels, letting the ListView expand fully inside the
        // ScrollView instead of scrolling on its own.
        mListView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics)
                * mData.size()
                + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mData.size() - 1, displayMetrics);
        mListView.setAdapter(mAdapter);
        // The target screen is chosen by comparing the row's key_name with the names set in
        // initView, so renaming a row there also requires changing it here.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyFamilyHealthActivity.this);
                builder.setMessage("暂未开通该功能！");
                builder.setNegativeButton("返回", null);
                String str=mData.get(position).get("key_name");
                Intent intent=new Intent();
                if (str.equals("血压管家")){
                    intent.setClass(MyFamilyHealthActivity.this,HealthXueyaActivity.class);
                    // Blood pressure, blood sugar and sport detail screens receive the row's time
                    // as key_time1. The sleep screen gets no extra, and the position screen gets
                    // it as key_time.
                    intent.putExtra("key_time1",mData.get(position).get("key_time"));
                    startActivity(intent);
                }else if (str.equals("血糖卫士")){
                    intent.setClass(MyFamilyHealthActivity.this,HealthXuetangActivity.class);
                    intent.putExtra("key_time1",mData.get(position).get("key_time"));
                    startActivity(intent);
                }else if (str.equals("运动管家")){
                    intent.setClass(MyFamilyHealthActivity.this,HealthSports.class);
                    intent.putExtra("key_time1",mData.get(position).get("key_time"));
                    startActivity(intent);
                }else if (str.equals("睡眠管家")){
                    intent.setClass(MyFamilyHealthActivity.this,MyFamilySleepActivity.class);
                    startActivity(intent);
                }else if (str.equals("动态监测")){
                    intent.setClass(MyFamilyHealthActivity.this,LocationView.class);
                    intent.putExtra("key_time",mData.get(position).get("key_time"));
                    startActivity(intent);
                }
            }
        });


        // On a first create is_init is still true, so this block always runs from onCreate. It
        // scrolls to the top and shows the spinner that the handler dismisses.
        if (is_init) {
            mScrollView.smoothScrollTo(0, 0);
            dialog = new ProgressDialog(this);
            dialog.setMessage("加载中...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
            loadData(LOAD);
        }
    }

    public void back(View v) {
        finish();
    }

    public void healthReport(View v) {
    }

    /**
     * Shows a "not yet available" notice with a single return button that just closes the dialog.
     */
    public void evaluate(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("暂未开通该功能！");
        builder.setNegativeButton("返回", null);
        // 创建AlertDialog并显示
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Fetches weather for a city code in the background and fills the weather views on the UI
     * thread. The fetched Weather is kept in the activity's weather field.
     */
    private class LoadWeatherAsynctask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // Views are only filled when the fetch did not throw and a Weather was returned.
            // Otherwise a short failure toast is shown.
            if (result && weather != null) {
                tvCity.setText(weather.city);
                // Both temperatures have the ℃ sign removed before being parsed, so they can be
                // shown low-to-high. For example, temp1 "25℃" and temp2 "18℃" display as
                // "18℃~25℃".
                int t1 = Integer.parseInt(weather.temp1.replace("℃", ""));
                int t2 = Integer.parseInt(weather.temp2.replace("℃", ""));
                if (t2 < t1) {
                    tvTemperature.setText(weather.temp2 + "~" + weather.temp1);
                } else {
                    tvTemperature.setText(weather.temp1 + "~" + weather.temp2);
                }
                tvWeather.setText(weather.weather1);
                tvWind.setText(weather.wind1 + "，风力" + weather.fl1);
                ivWeather.setImageResource(Weather.getImageResid(weather.img1));
            } else {
                Util.showToastS(MyFamilyHealthActivity.this, "天气加载失败");
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Starts true and turns false only when ApiClient.getWeather throws AppException. A
            // null return still counts as success here, and onPostExecute checks for it.
            boolean result = true;

            try {
                cityCode = params[0];
                weather = ApiClient.getWeather(appcontext, cityCode);
            } catch (AppException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

    }
}
