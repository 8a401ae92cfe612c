/*
 * Shows one day's blood pressure and pulse reading with appraisal tips and diet and sports
 * suggestions, and reloads that day's data on pull-down. A JSON array string passed to newInstance
 * is parsed in onCreate, and onCreateView renders its first record into collapsible sections
 * inside a pull-to-refresh scroll view. A pull-down runs loadData on a worker thread, which posts
 * the response to a Handler made in onCreate; the handler redraws the same views from the new
 * array's first record. The handler and loadData use view fields and element 0 of array, so
 * onCreateView must have run and the array must be non-empty.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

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

/**
 * <h1>血压/脉搏信息</h1>
 *
 */
public class BloodPressureFragment extends Fragment {
	/**
	 * Bundle key under which newInstance stores the raw JSON string that onCreate parses.
	 */
	private static final String ARG_DATA = "pressure_data";

	/**
	 * Records for the day; element 0 is the one shown and supplies the day and cache key for
	 * reloads, and the handler replaces it after a successful reload.
	 */
	private JSONArray array;
	private JSONObject onDayObject;
	private Context context;
	private AppContext app;
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

	private TextView tvStatus;
	private TextView tvTime;
	private TextView tvSbp;
	private TextView tvDbp;
	private TextView tvHr;
	private ImageView ivAppraisalArrow;
	private ImageView ivDietArrow;
	private ImageView ivSportsArrow;
	private LinearLayout llAppraisalContent;
	private LinearLayout llDietContent;
	private LinearLayout llSportsContent;

	private View contentView;
	private BitmapManager bmpManager;
	/**
	 * Seconds, not milliseconds; see the conversion in the handler.
	 */
	private long refreshTime;
	private Handler handler;
	private PullToRefreshScrollView pullScrollView;

	/**
	 * The string is kept in the arguments Bundle rather than parsed here, so it is still there if
	 * the system recreates the fragment; onCreate does the parsing.
	 */
	public static BloodPressureFragment newInstance(String jsonString) {
		BloodPressureFragment fragment = new BloodPressureFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DATA, jsonString);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the array currently shown, which after a successful pull-down is the reloaded one,
	 * not the one passed to newInstance.
	 */
	public JSONArray getData() {
		return array;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		// A no-argument Handler binds to the Looper of the thread running onCreate, the main
		// thread, so handleMessage may touch views posted from loadData's worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Matches the code loadData passes to obtainMessage; other codes fall through to
				// the superclass only.
				case 131081:
					// A null obj means the request threw or returned nothing.
					if (msg.obj != null) {
						onDayObject = ((JSONObject) msg.obj);
						// The response's "type" flag marks success; on false its "msg" text, or
						// the unknown-error string, is toasted and the views keep their old
						// content.
						if (onDayObject.optBoolean("type", false)) {
							array = onDayObject.optJSONArray("jsonarray");
							JSONObject jo = array.optJSONObject(0);
							tvStatus.setText(jo.optString("zhuangtai", "正常").replace("\n", "").replace("\r", ""));
							// For a "yyyy-MM-dd HH:mm:ss" shaped value, characters 11 to 15 are
							// the hour and minute; a shorter string throws
							// StringIndexOutOfBoundsException.
							tvTime.setText(jo.optString("bp_measuretime").substring(11, 16));
							tvSbp.setText(jo.optString("bp_sbp"));
							tvDbp.setText(jo.optString("bp_dbp"));
							tvHr.setText(jo.optString("bp_pulse"));
							// Sections are emptied first so repeated refreshes replace rows
							// instead of appending duplicates.
							llAppraisalContent.removeAllViews();
							llDietContent.removeAllViews();
							llSportsContent.removeAllViews();
							FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							JSONArray ja = jo.optJSONArray("sms_tips");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject j = ja.optJSONObject(i);
								// Both tip types go into the appraisal section with different
								// prefixes; tips of any other tipstype are skipped.
								if ("xueya".equals(j.optString("tipstype"))) {
									TextView rt = new TextView(context);
									rt.setLayoutParams(layoutParams2);
									rt.setText("◆血压评估：" + j.optJSONObject("sms_tips").optString("tips"));
									llAppraisalContent.addView(rt);
								} else if ("xinlv".equals(j.optString("tipstype"))) {
									TextView rt = new TextView(context);
									rt.setLayoutParams(layoutParams2);
									rt.setText("◆心率评估：" + j.optJSONObject("sms_tips").optString("tips"));
									llAppraisalContent.addView(rt);
								}
							}
							ja = jo.optJSONArray("recommend_content");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject j = ja.optJSONObject(i);
								// A fresh row is inflated per item with no parent; the contentView
								// field is overwritten each pass and ends holding the last row.
								contentView = LayoutInflater.from(context).inflate(R.layout.iv_tv_content, null);
								ImageView ivLogo = (ImageView) contentView.findViewById(R.id.iv);
								TextView tvContent = (TextView) contentView.findViewById(R.id.tv);
								String imgUrl = j.optString("image");
								if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
									bmpManager.loadBitmap(imgUrl, ivLogo);
								}
								tvContent.setText(j.optString("content"));
								// A missing type defaults to 0 and lands in diet, 1 goes to
								// sports, and any other value is dropped.
								if (j.optInt("type", 0) == 0) {
									llDietContent.addView(contentView);
								} else if (j.optInt("type", 0) == 1) {
									llSportsContent.addView(contentView);
								}
							}
							long currentTime = new Date().getTime();
							// refresh_time is in seconds
							refreshTime = onDayObject.optLong("refresh_time", currentTime / 1000L);
							// Converting back to milliseconds for the formatter loses the
							// millisecond remainder: 1234567 ms becomes 1234 s and then 1234000
							// ms.
							pullScrollView.setLastUpdatedLabel(timeFormat.format(new Date(refreshTime * 1000L)));
						} else {
							Util.toastS(context, onDayObject.optString("msg", context.getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(context, R.string.load_failed);
					}
					// Runs in every branch, including failures, so the pull header always stops
					// spinning.
					pullScrollView.onPullDownRefreshComplete();
					break;
				}
				super.handleMessage(msg);
			}
		};
		try {
			// A parse failure is only logged and leaves array null.
			array = new JSONArray(getArguments().getString(ARG_DATA));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		context = inflater.getContext();
		app = (AppContext) context.getApplicationContext();
		Resources resources = this.getResources();
		FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The pull-to-refresh view is wrapped in this frame, which is what the fragment returns.
		ViewGroup flPress = new FrameLayout(getActivity());
		flPress.setLayoutParams(layoutParams3);
		pullScrollView = new PullToRefreshScrollView(context);
		pullScrollView.setLayoutParams(layoutParams3);
		// Only pull-down does anything; it forces a refresh through loadData(true).
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}

		});
		ScrollView scrollView = pullScrollView.getRefreshableView();
		// Inflating with the scroll view as root attaches the layout to it and returns the scroll
		// view, so the lookups below search inside it.
		View root = inflater.inflate(R.layout.blood_pressure_item, scrollView);
		long currentTime = new Date().getTime();
		// Until the first successful reload, the label shows the time the view was built.
		pullScrollView.setLastUpdatedLabel(timeFormat.format(new Date(currentTime)));
		tvStatus = (TextView) root.findViewById(R.id.pressure_item_tv_status);
		tvTime = (TextView) root.findViewById(R.id.pressure_item_tv_time);
		tvSbp = (TextView) root.findViewById(R.id.pressure_item_tv_sbp);
		tvDbp = (TextView) root.findViewById(R.id.pressure_item_tv_dbp);
		tvHr = (TextView) root.findViewById(R.id.pressure_item_tv_heartrate);
		// Same rendering as the handler, applied to the first record passed in through the
		// arguments.
		JSONObject jo = array.optJSONObject(0);
		tvStatus.setText(jo.optString("zhuangtai", "正常").replace("\n", "").replace("\r", ""));
		tvTime.setText(jo.optString("bp_measuretime").substring(11, 16));
		tvSbp.setText(jo.optString("bp_sbp"));
		tvDbp.setText(jo.optString("bp_dbp"));
		tvHr.setText(jo.optString("bp_pulse"));
		llAppraisalContent = (LinearLayout) root.findViewById(R.id.pressure_item_ll_appraisal_content);
		llDietContent = (LinearLayout) root.findViewById(R.id.pressure_item_ll_diet_content);
		llSportsContent = (LinearLayout) root.findViewById(R.id.pressure_item_ll_sports_content);
		llAppraisalContent.removeAllViews();
		llDietContent.removeAllViews();
		llSportsContent.removeAllViews();
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		JSONArray ja = jo.optJSONArray("sms_tips");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject j = ja.optJSONObject(i);
			if ("xueya".equals(j.optString("tipstype"))) {
				TextView rt = new TextView(context);
				rt.setLayoutParams(layoutParams2);
				rt.setText("◆血压评估：" + j.optJSONObject("sms_tips").optString("tips"));
				llAppraisalContent.addView(rt);
			} else if ("xinlv".equals(j.optString("tipstype"))) {
				TextView rt = new TextView(context);
				rt.setLayoutParams(layoutParams2);
				rt.setText("◆心率评估：" + j.optJSONObject("sms_tips").optString("tips"));
				llAppraisalContent.addView(rt);
			}
		}
		ja = jo.optJSONArray("recommend_content");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject j = ja.optJSONObject(i);
			contentView = inflater.inflate(R.layout.iv_tv_content, null);
			ImageView ivLogo = (ImageView) contentView.findViewById(R.id.iv);
			TextView tvContent = (TextView) contentView.findViewById(R.id.tv);
			String imgUrl = j.optString("image");
			if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
				bmpManager.loadBitmap(imgUrl, ivLogo);
			}
			tvContent.setText(j.optString("content"));
			if (j.optInt("type", 0) == 0) {
				llDietContent.addView(contentView);
			} else if (j.optInt("type", 0) == 1) {
				llSportsContent.addView(contentView);
			}
		}
		// Each header click toggles its section; a right arrow marks collapsed and a down arrow
		// marks expanded.
		ivAppraisalArrow = (ImageView) root.findViewById(R.id.pressure_item_iv_appraisal);
		ivDietArrow = (ImageView) root.findViewById(R.id.pressure_item_iv_diet);
		ivSportsArrow = (ImageView) root.findViewById(R.id.pressure_item_iv_sports);
		root.findViewById(R.id.pressure_item_ll_appraisal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown is false if the section or any ancestor is hidden, so the first click on
				// a hidden section expands it.
				if (llAppraisalContent.isShown()) {
					llAppraisalContent.setVisibility(View.GONE);
					ivAppraisalArrow.setImageResource(R.drawable.ic_arrow_right_gray);
				} else {
					llAppraisalContent.setVisibility(View.VISIBLE);
					ivAppraisalArrow.setImageResource(R.drawable.ic_arrow_down_gray);
				}
			}
		});
		root.findViewById(R.id.pressure_item_ll_diet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (llDietContent.isShown()) {
					llDietContent.setVisibility(View.GONE);
					ivDietArrow.setImageResource(R.drawable.ic_arrow_right_gray);
				} else {
					llDietContent.setVisibility(View.VISIBLE);
					ivDietArrow.setImageResource(R.drawable.ic_arrow_down_gray);
				}
			}
		});
		root.findViewById(R.id.pressure_item_ll_sports).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (llSportsContent.isShown()) {
					llSportsContent.setVisibility(View.GONE);
					ivSportsArrow.setImageResource(R.drawable.ic_arrow_right_gray);
				} else {
					llSportsContent.setVisibility(View.VISIBLE);
					ivSportsArrow.setImageResource(R.drawable.ic_arrow_down_gray);
				}
			}
		});
		flPress.addView(pullScrollView);
		return flPress;
	}

	/**
	 * Work runs off the main thread, and a message is always sent, with obj left null when the
	 * request fails.
	 */
	public void loadData(final boolean isRefresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Message msg = handler.obtainMessage(131081);
				// Key is the action name, the member's user id and the first ten characters, the
				// yyyy-MM-dd part, of the shown record's measure time, so each member and day get
				// their own key.
				String cacheKey = "dayxueyalist" + MyFamily.currentMember.optInt("mem_userid") + array.optJSONObject(0).optString("bp_measuretime").substring(0, 10);
				// An anonymous HashMap subclass whose initializer block fills the request fields:
				// action, user id and day.
				HashMap<String, Object> postData = new HashMap<String, Object>() {
					{
						put("action", "dayxueyalist");
						put("userid", MyFamily.currentMember.optInt("mem_userid"));
						put("day", array.optJSONObject(0).optString("bp_measuretime").substring(0, 10));
					}
				};
				try {
					// isRefresh is passed straight through along with the key; any exception
					// leaves msg.obj null, which the handler reports as a load failure.
					msg.obj = app.getJSONObject(cacheKey, "http://health.example/action/json_201411/bloodpressure.jsp", isRefresh, postData);

				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
}
