/*
 * Fragment that shows a family member's exercise data in three tab panels: a day view with a step
 * ring or curve above that day's records, a form for logging a timed activity, and a history list
 * between two dates. Each loader copies its inputs from the on-screen text views on a new thread,
 * sends a parameter map naming an action through app.getJSONObject (or app.blegetJSONObject), and
 * posts the reply to ccHandler. ccHandler runs on the handler's thread, re-enables the buttons
 * that were disabled while waiting, and routes by arg2: 0 refills the day list and picks the step
 * record that drives the ring, 1 refills the history list, 3 only shows the server message. The
 * viewed member comes from the shared static MyFamily.userid, read each time a request is built,
 * and the shown day exists only as now_date's text.
 */
package net.velsaro.app.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.solrivex.wp803.CircleProgress;
import com.solrivex.wp803.CurveView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.MyFamily;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.ListView_sports_Adapter;
import net.velsaro.app.adapter.ListView_sports_lishi_Adapter;
import net.velsaro.app.api.AjaxDate;
import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.Doc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Created through newInstance; onCreateView must have run before any public method here is called,
 * because they all reach views that init looks up.
 */
public class FragmentSports extends Fragment {
    private AppContext app;
    private LayoutInflater inflater;
    private View fragmentview;
    private Context context;
    /**
     * Seconds value taken from the reply's refresh_time, or the current time in seconds when the
     * reply has none.
     */
    private long refreshTime;
    private JSONObject dataObject;
    private JSONArray familyArray;
    /**
     * Last JSON reply handled by ccHandler, replaced on each message whose obj is not null.
     */
    private JSONObject familyDataObject;
    /**
     * shangyiri and xiayiri step the shown day back or forward, ss loads history and tj submits
     * the activity form; the ones with requests are disabled on tap, and ccHandler re-enables all
     * four on any reply.
     */
    private Button shangyiri, xiayiri, ss, bb, tj;
    /**
     * These text views double as state: the loaders read dates, duration and time straight from
     * their text, so what is displayed is exactly what is sent.
     */
    private TextView start_date, end_date, now_date, sports_xiangmu,
            sports_kcal_title, sports_chixu_time, sports_time, sports_date;

    /**
     * Panels for the three tabs, shown one at a time by setCurPoint.
     */
    private LinearLayout tab1, tab2, tab3;
    private RadioButton radio_tab1, radio_tab2, radio_tab3;

    // 步数
    private TextView tvSteps;
    // 里程
    private TextView tvDistance;
    // 卡路里
    private TextView tvKcal;
    // 時間
    private TextView tvTime;
    // 狀態
    private TextView tvStatus;
    // 目標
    private TextView tvTarget;
    // 圆形进度条
    CircleProgress mCirecleProgress1 = null;
    // view曲線圖
    CurveView mCurveView = null;

    /**
     * Activity names for the picker dialog; index i here pairs with xiangmu_kcal[i], and both
     * arrays are indexed by xiangmuid.
     */
    private String[] xiangmu = { "走路", "跑步", "骑车", "爬楼梯", "游泳", "爬山", "兵兵球",
            "羽毛球", "篮球" };
    /**
     * Per-minute kCal factors kept as strings; the shown value is factor times minutes, e.g. index
     * 1 with the default 30 minutes gives 8.5 * 30 = 255.0.
     */
    private String[] xiangmu_kcal = { "3.5", "8.5", "7.5", "6.4", "10.7", "8.0",
            "4.3", "4.8", "6.4" };
    /**
     * Selected activity index, 0 until the user picks one; tjloadData sends the name and factor at
     * this index.
     */
    private int xiangmuid = 0;
    private PullToRefreshListView tab2listviewRefresh;
    // 步行list
    private ListView tab2listview;
    private ListView_sports_Adapter tab2_adapter;
    /**
     * Backing list given to tab2_adapter; ccHandler changes it in place with clear and addAll and
     * then calls notifyDataSetChanged.
     */
    private List<Doc> tab2listdata = new ArrayList<Doc>();
    /**
     * Step record for the shown day, picked by ccHandler; an empty Doc means none was found, which
     * changeuserDate skips and changeData treats as a reason to load.
     */
    private Doc sportsdoc = new Doc();
    /**
     * Elapsed-seconds counter advanced by changetimeData and formatted by time().
     */
    private int times = 0;

    private PullToRefreshListView tab4listviewRefresh;
    private ListView tab4listview;
    private ListView_sports_lishi_Adapter tab4_adapter;
    /**
     * Backing list of tab4_adapter for history rows, refilled in place by ccHandler when arg2 is
     * 1.
     */
    private List<Doc> tab4listdata = new ArrayList<Doc>();

    /**
     * Stores aString in the arguments Bundle under the key arguments; setArguments is called on
     * the fresh instance before it is handed out, while it is not yet attached.
     */
    public static FragmentSports newInstance(String aString) {
        FragmentSports fbp = new FragmentSports();

        // Supply the data string as an argument.
        Bundle args = new Bundle();
        args.putString("arguments", aString);
        fbp.setArguments(args);

        return fbp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates with a null parent, so the root's layout_* attributes are not applied. Order
     * matters: init finds views and attaches listeners, initview wires the tab radios, and
     * changeuserDate then reads sportsdoc, which is still empty for a new fragment, so the header
     * keeps its initial state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.context = inflater.getContext();
        // The application object must be an AppContext; it supplies the login uid, the network
        // check and the JSON fetchers.
        this.app = (AppContext) context.getApplicationContext();
        fragmentview = inflater.inflate(R.layout.my_family_sports, null);
        // Kept so init can inflate the list header with the same inflater.
        this.inflater = inflater;
        init();
        initview();
        changeuserDate();
        return fragmentview;
    }

    /**
     * Looks up every view, sets default texts (history range from seven days ago to today, shown
     * day, form date and form time to now) and attaches all listeners; it must run after
     * fragmentview is inflated and before any loader or ccHandler touches these fields.
     */
    public void init() {
        shangyiri = (Button) fragmentview.findViewById(R.id.shangyiri);
        now_date = (TextView) fragmentview.findViewById(R.id.now_date);
        xiayiri = (Button) fragmentview.findViewById(R.id.xiayiri);
        start_date = (TextView) fragmentview.findViewById(R.id.start_date);
        end_date = (TextView) fragmentview.findViewById(R.id.end_date);
        ss = (Button) fragmentview.findViewById(R.id.ss);
        bb = (Button) fragmentview.findViewById(R.id.bb);
        start_date.setText(AjaxXml.Get_Date("now", "YY04-MM-DD"));
        AjaxDate abc = new AjaxDate();
        // DateAdd shifts now by -7 days and Get_Date formats it in the same pattern as the other
        // date fields, so the history range defaults to the last week.
        start_date.setText(AjaxXml.Get_Date(
                abc.DateAdd("d", -7, "now"), "YY04-MM-DD"));
        end_date.setText(AjaxXml.Get_Date("now", "YY04-MM-DD"));
        now_date.setText(AjaxXml.Get_Date("now", "YY04-MM-DD"));
        tj = (Button) fragmentview.findViewById(R.id.tj);
        yundongfangan = (Button) fragmentview.findViewById(R.id.yundongfangan);
        sports_xiangmu = (TextView) fragmentview
                .findViewById(R.id.sports_xiangmu);
        sports_kcal_title = (TextView) fragmentview
                .findViewById(R.id.sports_kcal_title);
        sports_chixu_time = (TextView) fragmentview
                .findViewById(R.id.sports_chixu_time);
        sports_time = (TextView) fragmentview.findViewById(R.id.sports_time);
        sports_date = (TextView) fragmentview.findViewById(R.id.sports_date);
        sports_date.setText(AjaxXml.Get_Date("now", "YY04-MM-DD"));
        sports_time.setText(AjaxXml.Get_Date("now", "HH:MI"));
        // The shown day starts at today, so there is no later day to move to yet.
        xiayiri.setVisibility(View.GONE);

        // 步行list
        tab2listviewRefresh = (PullToRefreshListView) fragmentview
                .findViewById(R.id.tab2listviewRefresh);
        // Pull-up loading is off for this list; only pull-down refresh triggers a reload.
        tab2listviewRefresh.setPullLoadEnabled(false);
        tab2listviewRefresh.setScrollLoadEnabled(false);
        tab2listview = tab2listviewRefresh.getRefreshableView();
        tab2_adapter = new ListView_sports_Adapter(context, tab2listdata,
                R.layout.listview_sports_item);
        // Header holding the step totals, the ring and the curve; it scrolls with the day list.
        View index_header = inflater.inflate(R.layout.my_family_sports_header,
                null);
        tvSteps = (TextView) index_header
                .findViewById(R.id.family_sports_tv_steps);
        tvDistance = (TextView) index_header
                .findViewById(R.id.family_sports_tv_distance);
        tvKcal = (TextView) index_header
                .findViewById(R.id.family_sports_tv_kcal);
        mCirecleProgress1 = (CircleProgress) index_header
                .findViewById(R.id.circleProgress1);
        // Tapping the ring hides it and shows the curve, and tapping the curve does the reverse,
        // so each tap swaps which of the two is visible.
        mCirecleProgress1.setOnClickListener(new CircleProgress.OnClickListener() {
            @Override
            public void onClick() {
                mCurveView.setVisibility(View.VISIBLE);
                mCirecleProgress1.setVisibility(View.GONE);
            }
        });
        // Initial ring state: background colour, position 0 and text 0 until day data arrives.
        mCirecleProgress1.setBkgndColor(0xFFF4F4F4);
        mCirecleProgress1.setPos(0);
        mCirecleProgress1.setText("0", false);
        // view曲線圖
        mCurveView = (CurveView) index_header.findViewById(R.id.curveView1);
        mCurveView.setOnClickListener(new CurveView.OnClickListener() {
            @Override
            public void onClick() {
                mCurveView.setVisibility(View.GONE);
                mCirecleProgress1.setVisibility(View.VISIBLE);
            }
        });
        // The header is added before setAdapter, which older platform versions require; it also
        // shifts item positions by one, so the long-click handler reads the Doc from row tags
        // rather than from position.
        tab2listview.addHeaderView(index_header);
        tab2listview.setAdapter(tab2_adapter);
        tab2listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            }
        });

        tab2listview
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        Doc post = null;
                        // A row may be a bare TextView carrying the Doc in its tag; otherwise the
                        // Doc sits on its baogaoid child.
                        if (view instanceof TextView) {
                            post = (Doc) (view.getTag());
                        } else {
                            TextView tv = (TextView) view
                                    .findViewById(R.id.baogaoid);
                            post = (Doc) tv.getTag();
                        }
                        if (post != null) {
                            // Copied into a final local so the dialog callback and worker thread
                            // can use it after this callback returns.
                            final int sportid = post.getIn("id");
                            new AlertDialog.Builder(context)
                                    .setTitle(
                                            "确认删除(" + post.get("sport_item") + ")？")
                                    .setMessage("此操作将解除当前记录")
                                    .setPositiveButton(R.string.confirm,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // The delete request runs off the main thread; the
                                                    // reply goes to ccHandler with arg2 3, so only the
                                                    // server's msg text is shown and neither list is
                                                    // reloaded by this path.
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            Message msg = new Message();
                                                            HashMap<String, Object> params = new HashMap<String, Object>() {
                                                                {
                                                                    put("action",
                                                                            "delsports");
                                                                    put("userid",
                                                                            app.getLoginUid());
                                                                    put("foruserid",
                                                                            MyFamily.userid);
                                                                    put("sportid",
                                                                            sportid);
                                                                }
                                                            };
                                                            try {
                                                                // arg1 0 keeps ccHandler's no-network toast from
                                                                // firing, since that toast needs arg1 2.
                                                                msg.arg1 = 0;
                                                                msg.arg2 = 3;
                                                                msg.what = 1;
                                                                String URL = "http://sports.example/action/json_201411/sports.jsp";
                                                                // pageIndex 0, an empty key and refresh true are
                                                                // passed for this one-off delete; on an exception
                                                                // msg.obj stays null and ccHandler shows
                                                                // load_failed.
                                                                msg.obj = app
                                                                        .getJSONObject(
                                                                                0,
                                                                                "",
                                                                                URL,
                                                                                true,
                                                                                params);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            ccHandler
                                                                    .sendMessage(msg);
                                                        }
                                                    }).start();
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });

        tab2listviewRefresh
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        System.out.println("下拉");
                        // Reloads the shown day with action 2, which sets isRefresh, and flag 0,
                        // so the reply refills the day list.
                        loadData("getsports", 0, ccHandler, 2, 0);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        System.out.println("上扬");
                    }
                });

        // 历史统计list
        tab4listviewRefresh = (PullToRefreshListView) fragmentview
                .findViewById(R.id.tab4listviewRefresh);
        // Same pull settings as the day list: pull-down only.
        tab4listviewRefresh.setPullLoadEnabled(false);
        tab4listviewRefresh.setScrollLoadEnabled(false);
        tab4listview = tab4listviewRefresh.getRefreshableView();
        tab4_adapter = new ListView_sports_lishi_Adapter(context, tab4listdata,
                R.layout.listview_sports_lishi_item);
        tab4listview.setAdapter(tab4_adapter);
        tab4listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            }
        });
        tab4listviewRefresh
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        System.out.println("下拉");
                        // Reloads history for the current start_date and end_date texts with
                        // action 2, so the reply replaces tab4's rows.
                        lsloadData("sssports", 0, ccHandler, 2, 1);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        System.out.println("上扬");
                    }
                });

        // Moves the shown day back by one. steupData runs first so old figures are not shown
        // against the new date; the date is rebuilt from now_date plus a midnight time, shifted by
        // -1 day and formatted back to YY04-MM-DD.
        shangyiri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                steupData();
                String nowdata = now_date.getText().toString();
                nowdata = nowdata + " 00:00:00";
                AjaxDate abc = new AjaxDate();
                String nextdata = abc.DateAdd("d",
                        -1, nowdata);
                now_date.setText(AjaxXml.Get_Date(nextdata,
                        "YY04-MM-DD"));
                // Same test as viewxiayiri, applied to the new date at once rather than waiting
                // for the reply.
                if (abc.DateDiff("d",
                        nextdata, "now") <= 0) {
                    xiayiri.setVisibility(View.GONE);
                } else {
                    xiayiri.setVisibility(View.VISIBLE);
                }
                // Stays disabled until ccHandler re-enables it, so repeated taps cannot stack
                // requests for skipped days.
                shangyiri.setClickable(false);
                // bleloadData sets arg1 1 and leaves arg2 at 0, so ccHandler treats the reply as
                // day data and replaces the day list.
                bleloadData("getsports", ccHandler, 1);
            }
        });

        // Mirror of the previous-day handler with +1 day; this button's visibility is recomputed
        // by viewxiayiri when ccHandler gets the reply.
        xiayiri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                steupData();
                String nowdata = now_date.getText().toString();
                nowdata = nowdata + " 00:00:00";
                AjaxDate abc = new AjaxDate();
                String nextdata = abc.DateAdd("d", 1,
                        nowdata);
                now_date.setText(AjaxXml.Get_Date(nextdata,
                        "YY04-MM-DD"));
                xiayiri.setClickable(false);
                bleloadData("getsports", ccHandler, 1);
            }
        });
        // 项目
        sports_xiangmu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking an activity resets the duration to 0:30 and recomputes calories for 30
                // minutes, e.g. index 0 gives 3.5 * 30 = 105.0 kCal.
                new AlertDialog.Builder(context).setItems(xiangmu,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                sports_xiangmu.setText(xiangmu[which]);
                                xiangmuid = which;
                                double k = AjaxXml
                                        .getDouble(xiangmu_kcal[xiangmuid]) * 30;
                                sports_kcal_title.setText(String.valueOf(k)
                                        + "kCal");
                                sports_chixu_time.setText("0:30");
                            }
                        }).show();
            }
        });
        // 持续时间
        sports_chixu_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at 0:30 whatever the current text, in 24-hour mode. The chosen time is
                // read as a duration: 1 hour 5 minutes is shown as 1:5 and counts as 65 minutes,
                // so index 0 yields 3.5 * 65 = 227.5 kCal.
                int hour = 0;
                int minute = 30;
                TimePickerDialog tpg = new TimePickerDialog(context,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view,
                                    int hourOfDay, int minute) {
                                sports_chixu_time.setText(hourOfDay + ":"
                                        + minute);
                                int fenzhong = hourOfDay * 60 + minute;
                                double k = AjaxXml
                                        .getDouble(xiangmu_kcal[xiangmuid])
                                        * fenzhong;
                                sports_kcal_title.setText(String.valueOf(k)
                                        + "kCal");
                            }
                        }, hour, minute, true);
                tpg.setTitle("持续时间");
                tpg.show();
            }
        });
        // 时间选择
        sports_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the current hour and minute; the result is written without zero
                // padding, so hour 9 minute 5 becomes 9:5, which tjloadData sends as is.
                int hour = AjaxDate.Getdate("H", "now");
                int minute = AjaxDate.Getdate("m", "now");
                TimePickerDialog tpg = new TimePickerDialog(context,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view,
                                    int hourOfDay, int minute) {
                                sports_time.setText(hourOfDay + ":" + minute);
                            }
                        }, hour, minute, true);
                tpg.show();
            }
        });
        // 日期选择
        sports_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today; DatePickerDialog takes a zero-based month, hence
                // mmonth - 1 here and monthOfYear + 1 in onDateSet.
                int myear = AjaxDate.Getdate("Y", "now");
                int mmonth = AjaxDate.Getdate("M", "now");
                int mday = AjaxDate.Getdate("D", "now");
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        context, new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                // Written without zero padding, so month index 2 and day 7 end in
                                // -3-7, unlike the YY04-MM-DD text init sets.
                                sports_date.setText(year + "-"
                                        + (monthOfYear + 1) + "-" + dayOfMonth);
                            }

                        }, myear, mmonth - 1, mday);
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);

                datePickerDialog.show();
            }
        });
        // 生活统计日期选择
        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int myear = AjaxDate.Getdate("Y", "now");
                int mmonth = AjaxDate.Getdate("M", "now");
                int mday = AjaxDate.Getdate("D", "now");
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        context, new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                start_date.setText(year + "-"
                                        + (monthOfYear + 1) + "-" + dayOfMonth);
                            }

                        }, myear, mmonth - 1, mday);
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);

                datePickerDialog.show();
            }
        });
        // 生活统计日期选择
        end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int myear = AjaxDate.Getdate("Y", "now");
                int mmonth = AjaxDate.Getdate("M", "now");
                int mday = AjaxDate.Getdate("D", "now");
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        context, new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                end_date.setText(year + "-" + (monthOfYear + 1)
                                        + "-" + dayOfMonth);
                            }

                        }, myear, mmonth - 1, mday);
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);

                datePickerDialog.show();
            }
        });
        // Unlike the previous and next buttons, this path neither calls steupData nor disables
        // buttons; the picked date is loaded at once with action 1 and flag 0.
        now_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int myear = AjaxDate.Getdate("Y", "now");
                int mmonth = AjaxDate.Getdate("M", "now");
                int mday = AjaxDate.Getdate("D", "now");
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        context, new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                now_date.setText(year + "-" + (monthOfYear + 1)
                                        + "-" + dayOfMonth);
                                loadData("getsports", 0, ccHandler, 1, 0);
                            }

                        }, myear, mmonth - 1, mday);
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);

                datePickerDialog.show();
            }
        });
        // 生活方案统计
        ss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ss.setClickable(false);
                // arg2 1 makes the handler fill the history list with the reply. The button is
                // enabled again when the reply arrives.
                lsloadData("sssports", 0, ccHandler, 2, 1);
            }
        });
        // 提交
        tj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the save reply arrives; tjloadData reads the form fields on
                // its own thread, and flag 3 makes ccHandler show only the server's msg.
                tj.setClickable(false);
                tjloadData("savesports", 1, ccHandler, 2, 3);
            }
        });
        bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Wires the three radio buttons to setCurPoint; the history tab also starts a load, but only
     * while tab4listdata is empty, so later visits keep the loaded rows until ss or a pull-down
     * refreshes them.
     */
    public void initview() {
        tab1 = (LinearLayout) fragmentview.findViewById(R.id.tab1);
        tab2 = (LinearLayout) fragmentview.findViewById(R.id.tab2);
        tab3 = (LinearLayout) fragmentview.findViewById(R.id.tab3);
        radio_tab1 = (RadioButton) fragmentview.findViewById(R.id.radio_tab1);
        radio_tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurPoint(1);
            }
        });
        radio_tab2 = (RadioButton) fragmentview.findViewById(R.id.radio_tab2);
        radio_tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurPoint(2);
            }
        });
        radio_tab3 = (RadioButton) fragmentview.findViewById(R.id.radio_tab3);
        radio_tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurPoint(3);
                if (tab4listdata.size() == 0) {
                    // Action 1 leaves isRefresh false for this first history load.
                    lsloadData("sssports", 0, ccHandler, 1, 1);
                }
            }
        });
    }

    // 设置当前指针
    // @param indexParam 当前指针
    private void setCurPoint(int indexParam) {
        // All three panels are hidden first, so an index outside 1 to 3 leaves none visible.
        tab1.setVisibility(View.GONE);
        tab2.setVisibility(View.GONE);
        tab3.setVisibility(View.GONE);
        if (indexParam == 1) {
            tab1.setVisibility(View.VISIBLE);

        }
        if (indexParam == 2) {
            tab2.setVisibility(View.VISIBLE);

        }
        if (indexParam == 3) {
            tab3.setVisibility(View.VISIBLE);
        }
    }

    // 改變人物顯示數據
    public void changeuserDate() {
        System.out.println("changeuser");
        // Shows sportsdoc's steps, distance and kcal, then redraws the ring from am_data and, when
        // quxian is 1, the curve from all_data; with an empty sportsdoc nothing changes, so
        // earlier figures or steupData's placeholders stay.
        if (!sportsdoc.isEmpty()) {

            int nCurrentsteps = sportsdoc.getIn("am_data");
            int nUserTargetSteps = sportsdoc.getIn("target");
            // distance and kcal are shown with one decimal via %1.1f, e.g. 3.14 becomes 3.1.
            double distance = AjaxXml.getDouble(sportsdoc.get("distance"));
            double kcal = AjaxXml.getDouble(sportsdoc.get("kcal"));
            // 步数
            tvSteps.setText("" + nCurrentsteps);
            // 里程
            tvDistance.setText(String.format("%1.1f", distance));
            // 卡路里
            tvKcal.setText(String.format("%1.1f", kcal));

            changesportData(sportsdoc.getIn("am_data"));
            System.out.println("quxian" + sportsdoc.getIn("quxian"));
            if (sportsdoc.getIn("quxian") == 1) {
                // all_data must hold at least 720 comma-separated pairs of the form a:b, since the
                // loop reads exactly 720; the first number of a pair goes to type and the second
                // to the step slot, so 1:35 gives type 1 and 35 steps, with 0 passed as getInt's
                // fallback.
                String all_data = AjaxXml.getString(sportsdoc.get("all_data"));
                if (!all_data.equals("")) {
                    String[] all_datas = all_data.split(",");
                    int[] type = new int[720];
                    int[] stepss = new int[720];
                    for (int p = 0; p < 720; p++) {
                        type[p] = AjaxXml.getInt(all_datas[p].split(":")[0], 0);
                        stepss[p] = AjaxXml.getInt(all_datas[p].split(":")[1],
                                0);
                    }
                    mCurveView.setDate(type, stepss);
                }
            }
        }
    }

    // 所选日期早于今天时显示下一日按钮
    public void viewxiayiri() {
        // Falls back to today when now_date is empty; ccHandler calls this on every reply, so the
        // button follows the date actually displayed.
        AjaxDate abc = new AjaxDate();
        String nowdata = now_date.getText().toString();
        if (nowdata.equals("")) {
            nowdata = AjaxXml.Get_Date("now",
                    "YY04-MM-DD");
        }
        if (abc.DateDiff("d", nowdata + " 00:00:00",
                "now") <= 0) {
            xiayiri.setVisibility(View.GONE);
        } else {
            xiayiri.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the header to a no-data state: -- totals, an empty ring over 0 to 10000 steps with
     * finish-percentage and target texts from resources, and a curve of 720 zero slots. The day
     * buttons call it before changing the date so stale figures are not shown while the new day
     * loads.
     */
    public void steupData() {
        tvSteps.setText("--");
        tvDistance.setText("--");
        tvKcal.setText("--");
        mCirecleProgress1.setBkgndColor(0xFFF4F4F4);
        mCirecleProgress1.setRange(0, 10000);
        mCirecleProgress1.setPos(0);
        mCirecleProgress1.setText("0", false);

        mCirecleProgress1.setTextT(String.format("%s 0.0%s",
                getResources().getText(R.string.main_finishpercentage),
                "%"), false);
        mCirecleProgress1.setTextB(
                (String) getResources().getText(R.string.main_targetright),
                true);

        int[] type = new int[720];
        int[] stepss = new int[720];
        for (int p = 0; p < 720; p++) {
            type[p] = 0;
            stepss[p] = 0;
        }
        mCurveView.setDate(type, stepss);

    }

    /**
     * Fetches the shown day's records on a worker thread. action becomes msg.arg1, deciding
     * whether the list is replaced (1, 2, 4) and whether isRefresh is set (2, 3); falg becomes
     * msg.arg2 and decides how ccHandler reads the reply. On any exception msg.obj stays null and
     * ccHandler shows load_failed.
     */
    private void loadData(final String tag, final int pageIndex,
            final Handler handler, final int action, final int falg) {
        new Thread() {
            public void run() {
                Message msg = new Message();
                boolean isRefresh = false;
                if (action == 2 || action == 3)
                    isRefresh = true;
                // now_date is read when the thread runs, so the date sent is whatever is displayed
                // then; empty text falls back to today.
                String nowdata = now_date.getText().toString();
                if (nowdata.equals("")) {
                    nowdata = AjaxXml.Get_Date("now",
                            "YY04-MM-DD");
                }
                // A final copy is needed because the anonymous map initializer below captures it.
                final String csnowdata = nowdata;
                try {
                    HashMap<String, Object> cansu = new HashMap<String, Object>() {
                        {
                            put("action", tag);
                            put("pageIndex", pageIndex);
                            put("userid", app.getLoginUid());
                            put("nowdate", AjaxXml.escape(csnowdata));
                            // 查看的家庭成员id
                            put("foruserid", MyFamily.userid);
                        }
                    };
                    // Key is distinct per action, day and viewed member, e.g. getsports for member
                    // 12 gives JSON_getsports_ followed by the date text and _for12.
                    String key = "JSON_" + tag + "_" + csnowdata + "_for"
                            + MyFamily.userid;
                    String URL = "http://sports.example/action/json_201411/sports.jsp";
                    msg.obj = app.getJSONObject(pageIndex, key, URL, isRefresh,
                            cansu);
                    msg.what = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                msg.arg1 = action;
                msg.arg2 = falg;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Like loadData, but passes the same key to app.blegetJSONObject with no request parameters.
     * It never sets arg2, which stays 0 on a new Message, so ccHandler treats its reply as day
     * data.
     */
    private void bleloadData(final String tag, final Handler handler,
            final int action) {
        new Thread() {
            public void run() {
                Message msg = new Message();
                boolean isRefresh = false;
                if (action == 2 || action == 3)
                    isRefresh = true;
                String nowdata = now_date.getText().toString();
                if (nowdata.equals("")) {
                    nowdata = AjaxXml.Get_Date("now",
                            "YY04-MM-DD");
                }
                final String csnowdata = nowdata;
                try {
                    String key = "JSON_" + tag + "_" + csnowdata + "_for"
                            + MyFamily.userid;
                    msg.obj = app.blegetJSONObject(key, "", isRefresh);
                    msg.what = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                msg.arg1 = action;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Fetches history statistics for the range shown in start_date and end_date; the key includes
     * both ends and the member id, so each range and member gets its own key. The dates are sent
     * as displayed, without escape, unlike loadData's nowdate.
     */
    private void lsloadData(final String tag, final int pageIndex,
            final Handler handler, final int action, final int falg) {
        new Thread() {
            public void run() {
                Message msg = new Message();
                boolean isRefresh = false;
                if (action == 2 || action == 3)
                    isRefresh = true;
                final String startdata = start_date.getText().toString();
                final String enddata = end_date.getText().toString();
                try {
                    HashMap<String, Object> cansu = new HashMap<String, Object>() {
                        {
                            put("action", tag);
                            put("pageIndex", pageIndex);
                            put("userid", app.getLoginUid());
                            put("start_date", startdata);
                            put("end_date", enddata);
                            // 查看的家庭成员id
                            put("foruserid", MyFamily.userid);
                        }
                    };
                    String key = "JSON_" + tag + "_" + startdata + "_"
                            + enddata + "_for" + MyFamily.userid;
                    System.out.println(key);
                    String URL = "http://sports.example/action/json_201411/sports.jsp";
                    msg.obj = app.getJSONObject(pageIndex, key, URL, isRefresh,
                            cansu);
                    msg.what = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                msg.arg1 = action;
                msg.arg2 = falg;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Submits the activity form. uploadtime joins the form date and time and appends :00, so a
     * time text of 9:5 gives a time part of 9:5:00; cxtime is the duration text as shown, e.g.
     * 0:30. The key depends only on the login and member ids, not on the form contents.
     */
    private void tjloadData(final String tag, final int pageIndex,
            final Handler handler, final int action, final int falg) {
        new Thread() {
            public void run() {
                Message msg = new Message();
                boolean isRefresh = false;
                if (action == 2 || action == 3)
                    isRefresh = true;
                final String cxtime = sports_chixu_time.getText().toString();
                final String spdate = sports_date.getText().toString();
                final String sptime = sports_time.getText().toString();
                if (xiangmuid == -1) {
                    xiangmuid = 0;
                }
                try {
                    HashMap<String, Object> cansu = new HashMap<String, Object>() {
                        {
                            put("action", tag);
                            put("pageIndex", pageIndex);
                            put("userid", app.getLoginUid());
                            put("foruserid", MyFamily.userid);
                            put("cxtime", cxtime);
                            put("uploadtime", AjaxXml.escape(spdate + " "
                                    + sptime + ":00"));
                            put("xiangmu",
                                    AjaxXml.escape(xiangmu[xiangmuid]));
                            put("xiangmu_kcal", xiangmu_kcal[xiangmuid]);
                        }
                    };
                    String key = "JSON_" + tag + "_" + app.getLoginUid()
                            + "_for" + MyFamily.userid;
                    String URL = "http://sports.example/action/json_201411/sports.jsp";
                    msg.obj = app.getJSONObject(pageIndex, key, URL, isRefresh,
                            cansu);
                    msg.what = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                msg.arg1 = action;
                msg.arg2 = falg;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Created with the fragment, so it is bound to the Looper of the thread that constructs it;
     * handleMessage touches views, so that must be the main thread.
     */
    public Handler ccHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            int lv = msg.what;
            int pageIndex = msg.arg2;

            // Every reply, success or not, re-enables all four buttons that click handlers
            // disable, then re-evaluates the next-day button.
            tj.setClickable(true);
            shangyiri.setClickable(true);
            xiayiri.setClickable(true);
            ss.setClickable(true);
            viewxiayiri();
            if (msg.obj != null) {
                familyDataObject = (JSONObject) msg.obj;
                // Empty branch: the toast below fires only when the network is down and the reply
                // came from a pull-down refresh (arg1 2); its text is the reply's msg or the
                // network error string.
                if (app.isNetworkConnected() || msg.arg1 != 2) {
                } else
                    Util.toastS(
                            context,
                            familyDataObject.optString("msg",
                                    context.getString(R.string.error_network)));
                // 没发生异常
                if (familyDataObject.optBoolean("type", false)) {
                    // refresh_time is in seconds; when it is missing it defaults to now, making
                    // the age 0. 43200 seconds is 12 hours.
                    long currentTime = new Date().getTime();
                    refreshTime = familyDataObject.optLong("refresh_time",
                            currentTime / 1000);
                    if (currentTime / 1000 - refreshTime > 43200L) {
                        app.isNetworkConnected();
                    }
                    List<Doc> abc;
                    // arg2:
                    // 0:当日数据
                    // 1:历史统计数据
                    // 3:保存或删除结果
                    if (msg.arg2 == 0) {
                        // sportsdoc is reset before the scan, so a day with no matching record
                        // leaves it empty and changeuserDate keeps the current header.
                        JSONArray familyArray = familyDataObject.optJSONArray("sterArr");
                        System.out.println(familyArray.toString());
                        sportsdoc = new Doc();
                        abc = Util.getlist(familyArray);
                        int k = 0;
                        // Only actions 1, 2 and 4 replace the list; other arg1 values leave it as
                        // is, but the adapter is still notified and any refresh animation ended.
                        switch (msg.arg1) {
                        case 1:
                        case 2:
                        case 4:
                            tab2listdata.clear();
                            tab2listdata.addAll(abc);
                            for (Doc p : abc) {
                                System.out.println(p);
                                // The first record whose sport_item equals this literal and whose
                                // am_data is above 0 becomes sportsdoc; k stops later matches from
                                // replacing it.
                                if (AjaxXml.getString(p.get("sport_item"))
                                        .equals("步行")
                                        && p.getIn("am_data") > 0 && k == 0) {
                                    sportsdoc = p;
                                    k++;
                                }
                            }
                            break;
                        }
                        tab2listdata.size();
                        tab2_adapter.notifyDataSetChanged();
                        // Both refresh-complete calls run whatever started the load, which ends a
                        // pull-down animation if one is showing.
                        tab2listviewRefresh.onPullDownRefreshComplete();
                        tab2listviewRefresh.onPullUpRefreshComplete();
                        changeuserDate();
                    }
                    if (msg.arg2 == 1) {
                        // History replies carry their rows in sterArr too; the same arg1 rule
                        // decides whether tab4listdata is replaced.
                        JSONArray familyArray = familyDataObject.optJSONArray("sterArr");
                        abc = Util.getlist(familyArray);
                        switch (msg.arg1) {
                        case 1:
                        case 2:
                        case 4:
                            tab4listdata.clear();
                            tab4listdata.addAll(abc);
                            break;
                        }
                        tab4_adapter.notifyDataSetChanged();
                        tab4listviewRefresh.onPullDownRefreshComplete();
                        tab4listviewRefresh.onPullUpRefreshComplete();
                    }
                    // 保存或删除结果
                    if (msg.arg2 == 3) {
                        Util.toastS(
                                context,
                                familyDataObject.optString("msg",
                                        context.getString(R.string.unknow_error)));
                    }
                } else {
                    // When type is false or absent, the server's msg, or unknow_error, is shown
                    // and neither list changes.
                    Util.toastS(
                            context,
                            familyDataObject.optString("msg",
                                    context.getString(R.string.unknow_error)));
                }
            } else
                Util.toastS(context, R.string.load_failed);
        }
    };

    private Button yundongfangan;

    /**
     * Requests the shown day only while sportsdoc is empty, so repeated calls stop loading once a
     * day with a step record has arrived; dangqian 0 routes the reply as day data.
     */
    public void changeData() {
        System.out.println("轮播");
        if (sportsdoc.isEmpty()) {
            System.out.println("步数数据");
            loadData("getsports", 0, ccHandler, 1, dangqian);
        }
    }

    /**
     * arg2 value passed by changeData; 0 selects the day-data branch in ccHandler.
     */
    private int dangqian = 0;

    /**
     * Updates the ring only when now_date shows today in the YY04-MM-DD pattern also used by init.
     */
    public void nowdaysportDate(int nCurrentsteps) {
        String nowdata = now_date.getText().toString();
        if (nowdata.equals(AjaxXml.Get_Date("now", "YY04-MM-DD"))) {
            changesportData(nCurrentsteps);
        }
    }

    /**
     * Draws the ring against a fixed target of 10000 steps; counts of 0 or less leave it
     * untouched. The percentage comes from a per-mille value, truncated and capped at 1000,
     * written with a dot before the last digit: 4567 steps give 456 and 45.6, 50 steps give 5,
     * padded to 05 and shown as 0.5, 5 steps give 0 and 0.0, 12000 steps cap at 1000 and show
     * 100.0.
     */
    public void changesportData(int nCurrentsteps) {
        if (nCurrentsteps > 0) {
            int nUserTargetSteps = 10000;
            mCirecleProgress1.setText(String.format("%d", nCurrentsteps), false);
            // 目标进度（千分比），自动截取不四舍五入
            int n = (int) (1000.0 * nCurrentsteps / nUserTargetSteps);
            n = Math.min(1000, n);
            String s = "00";
            if (n > 0) {
                if (n < 10)
                    s = "0" + (n);
                else
                    s = "" + (n);
            }

            StringBuffer s2 = new StringBuffer(s);

            s2.insert(s.length() - 1, '.');

            mCirecleProgress1.setBkgndColor(0xFFF4F4F4);
            mCirecleProgress1.setRange(0, nUserTargetSteps);
            mCirecleProgress1.setPos(nCurrentsteps);
            // The percent sign is passed as an argument rather than written into the pattern, so
            // String.format does not read it as a conversion.
            mCirecleProgress1.setTextT(
                    String.format("%s " + s2.toString() + "%s", "已完成", "%"),
                    false);
            mCirecleProgress1.setTextB("步", true);
        }
    }

    /**
     * Advances the counter by one second per call and formats it with time().
     */
    public void changetimeData() {
        times++;
        time();
    }

    /**
     * Formats times as HH:MM:SS with two-digit padding: 3725 gives 1 hour, 125 % 60... rather
     * (3725 % 3600) / 60 = 2 minutes and 5 seconds, so 01:02:05, while 45 gives 00:00:45. Hours
     * are not capped, so 360000 shows 100:00:00.
     */
    private String time() {
        int shi = 0;
        if (times >= 3600) {
            shi = times / 3600;
        }
        String shis = String.valueOf(shi);
        if (shi < 10) {
            shis = "0" + String.valueOf(shi);
        }
        int fen = 0;
        if (shi > 0) {
            fen = (times % 3600) / 60;
        } else
            fen = times / 60;
        String fens = String.valueOf(fen);
        if (fen < 10) {
            fens = "0" + String.valueOf(fen);
        }

        int miao = times;
        // Under one minute, times itself is the seconds value; otherwise its remainder modulo 60
        // is.
        if (fen > 0 || shi > 0) {
            miao = (times % 60);
        }

        String miaos = String.valueOf(miao);
        if (miao < 10) {
            miaos = "0" + String.valueOf(miao);
        }
        return shis + ":" + fens + ":" + miaos;
    }
}
