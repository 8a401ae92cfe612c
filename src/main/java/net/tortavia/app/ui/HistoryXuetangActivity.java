/*
 * Draws a read-only line chart of per-date readings, with one coloured line for each date across
 * seven fixed x positions. There are two ways in. When the intent's "hand" extra is true, loadData
 * requests the data for the intent's "start" and "end" times. Otherwise the date list and the JSON
 * data are taken straight from the intent. Either way, the dateList and dataStr fields are filled
 * first and initData then reads them. initData fills the datas grid and the series, then calls
 * buildRenderer and setChartSettings before adding the chart to the layout.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.Util;
import net.velsaro.app.common.StringUtils;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryXuetangActivity extends BaseActivity {

	private AppContext mAppContext;

	private GraphicalView chart;
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;
	/**
	 * Ordered dates; position i is the row in datas, the index in series and the colour index in
	 * buildRenderer.
	 */
	private ArrayList<String> dateList;

	private LinearLayout linearLayout;
	private String dataStr;

	private TextView name;
	private ImageView headpic;
	private BitmapManager manager;
	private ProgressDialog mProgressDialog;

	private String startTime = "";
	private String endTime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xuetang_history);
		initView();
	}

	/**
	 * Adds one series renderer per entry of dateList, in the same order initData adds series, so
	 * the i-th date is drawn in colors[i]. Sizes are converted from dp to pixels, so 15 dp becomes
	 * 30 px at density 2. With a null dateList the renderer has no series renderers.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r;

		int[] colors = new int[] { Color.BLUE, Color.CYAN, Color.MAGENTA, Color.DKGRAY, Color.GREEN, Color.RED, Color.YELLOW };
		if (dateList != null) {
			for (int i = 0; i < dateList.size(); i++) {
				r = new XYSeriesRenderer();
				r.setColor(colors[i]);
				r.setPointStyle(style);
				r.setFillPoints(fill);
				r.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				r.setChartValuesTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
				r.setPointStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				renderer.addSeriesRenderer(r);
			}
		}
		return renderer;
	}

	/**
	 * Grid of readings: the row is the date index and the column is timetype minus one. It lives
	 * as a field across initData calls, which is why initData zeroes it first.
	 */
	private float[][] datas = new float[7][7];
	private XYSeries[] series = new XYSeries[7];

	private void initView() {
		mAppContext = (AppContext) getApplicationContext();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("加载中...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		name = (TextView) findViewById(R.id.tvMyname);
		// Reads the shown name from IndexActivity's static member map, so that map must already be
		// filled when this screen opens.
		name.setText(IndexActivity.currentMember.get("key_name"));
		manager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		headpic = (ImageView) findViewById(R.id.iv_headpic);
		manager.loadBitmap(IndexActivity.currentMember.get("key_headpic"), headpic);

		linearLayout = (LinearLayout) findViewById(R.id.chart);

		Intent intent = getIntent();
		if (intent != null) {
			boolean isHand = intent.getBooleanExtra("hand", false);
			// "hand" chooses fetching by time range; otherwise the dates and data come ready-made
			// in the intent.
			if (isHand) {
				startTime = intent.getStringExtra("start");
				endTime = intent.getStringExtra("end");
				mProgressDialog.show();
				loadData();
			} else {
				dateList = (ArrayList<String>) getIntent().getSerializableExtra("date_list");

				dataStr = getIntent().getStringExtra("data");

				initData();
			}
		}

	}

	/**
	 * Sends the action, the login user, the member being viewed and the time range. The listener
	 * dismisses the progress dialog before checking anything, so the spinner closes on every
	 * response the listener receives. Only a response with type true and a non-empty "jsonarray"
	 * reaches initData.
	 */
	private void loadData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getbgdatalist");
		params.put("userid", mAppContext.getLoginUid() + "");
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		params.put("starttime", startTime);
		params.put("endtime", endTime);

		mAppContext.httpGet("http://jk.health.example/action/json_201411/bloodglucose.jsp", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mProgressDialog.dismiss();
				if (response != null) {
					boolean type = response.optBoolean("type", false);
					if (type) {
						JSONArray jsonarray = response.optJSONArray("datejsonarray");
						// Clearing rather than appending keeps the indices matching this
						// response's dates only.
						if (dateList == null) {
							dateList = new ArrayList<String>();
						} else {
							dateList.clear();
						}
						String str;
						if (jsonarray != null && jsonarray.length() > 0) {
							JSONObject jsonobject;
							for (int i = 0; i < jsonarray.length(); i++) {
								jsonobject = jsonarray.optJSONObject(i);
								if (jsonobject != null) {
									// A missing time is stored as "", so later entries keep their
									// positions in the list.
									str = jsonobject.optString("bg_measure_time", "");
									dateList.add(str);
								}
							}
						}

						JSONArray array = response.optJSONArray("jsonarray");
						if (array != null && array.length() > 0) {
							dataStr = array.toString();
							initData();
						} else {
							Util.toastS(HistoryXuetangActivity.this, "无数据");
						}
					} else {
						Util.toastS(HistoryXuetangActivity.this, response.optString("msg", "系统繁忙，请稍后重试"));
					}
				} else {
					Util.toastS(HistoryXuetangActivity.this, "未知错误");
				}
			}
		});
	}

	/**
	 * Parses dataStr, resets the grid, then places each reading at its date row and slot column.
	 * If the JSON does not parse, tmpjsonarray stays null and every point is drawn at 0.
	 */
	private void initData() {
		dataset = new XYMultipleSeriesDataset();

		JSONArray tmpjsonarray = null;
		if (!StringUtils.isEmpty(dataStr)) {
			try {
				tmpjsonarray = new JSONArray(dataStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Slots with no reading stay 0 and are drawn on the x axis.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				datas[i][j] = 0;
			}
		}

		// Readings are placed only when at most seven dates are known (the grid, the series and the
		// colours hold seven).
		if (dateList != null && dateList.size() <= 7) {
			if (tmpjsonarray != null && tmpjsonarray.length() > 0) {
				JSONObject jsonobject;
				JSONArray jsonarray;
				JSONObject jsonObject2;
				int indexI;
				int indexJ;
				for (int i = 0; i < tmpjsonarray.length(); i++) {
					jsonobject = tmpjsonarray.optJSONObject(i);
					if (jsonobject != null) {
						jsonarray = jsonobject.optJSONArray("bloodglucoselist");
						// The row is found by matching the exact time string against dateList. An
						// entry whose time is not in the list gets -1 and is skipped.
						indexI = dateList.indexOf(jsonobject.optString("bg_measure_time", "--"));
						if (indexI >= 0 && jsonarray != null && jsonarray.length() > 0) {
							for (int j = 0; j < jsonarray.length(); j++) {
								jsonObject2 = jsonarray.optJSONObject(j);
								// timetype 1..7 selects the measuring slot of the day, 0 means none
								indexJ = jsonObject2.optInt("timetype", 0);
								if (indexJ == 0) {
									continue;
								}
								// For example, a reading with timetype 3 on the date at index 2 is
								// stored in datas[2][2]. A later reading for the same date and
								// slot overwrites the earlier one.
								datas[indexI][indexJ - 1] = (float) jsonObject2.optDouble("bloodglucose", 0);
							}
						}
					}
				}
			}
		}

		if (dateList != null) {
			for (int i = 0; i < dateList.size(); i++) {
				// The series is named after its date, which is what the legend shows. Its x values
				// 1 to 7 line up with the slot labels set in setChartSettings.
				series[i] = new XYSeries(dateList.get(i));
				series[i].add(1, datas[i][0]);
				series[i].add(2, datas[i][1]);
				series[i].add(3, datas[i][2]);
				series[i].add(4, datas[i][3]);
				series[i].add(5, datas[i][4]);
				series[i].add(6, datas[i][5]);
				series[i].add(7, datas[i][6]);
				dataset.addSeries(series[i]);
			}
		}

		int color = Color.rgb(255, 182, 77);
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);

		// An x range of 0 to 8 leaves an empty position on each side of slots 1 to 7. The y range
		// is 0 to 11.
		setChartSettings(renderer, "", "血糖值", 0, 8, 0, 11, Color.WHITE, Color.WHITE);

		chart = ChartFactory.getLineChartView(HistoryXuetangActivity.this, dataset, renderer);

		// consume all touches so the chart cannot be panned or zoomed
		chart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		linearLayout.addView(chart);
	}

	/**
	 * Sets the axis ranges, colours, grid, dp-based text and point sizes, margins, and the slot
	 * text labels on a renderer that buildRenderer has already filled.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax,
			int axesColor, int labelsColor) {

		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);

		renderer.setYLabelsColor(0, labelsColor);
		renderer.setXLabelsColor(labelsColor);
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.WHITE);
		renderer.setXLabels(9);
		renderer.setYLabels(6);
		renderer.setFitLegend(true);
		renderer.setYTitle(yTitle);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setPointSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
		renderer.setLegendTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
		renderer.setShowLegend(true);
		renderer.setAxisTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		renderer.setChartTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		renderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics()));
		renderer.setShowGridY(true);

		renderer.setMarginsColor(getResources().getColor(R.color.main));
		renderer.setMargins(new int[] { 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), 0 });

		// The text labels at 0 and 8 are blank and match the padding in the x range. setXLabels(0)
		// below turns off the numeric x labels, overriding the 9 set above, so only these texts
		// appear.
		renderer.addXTextLabel(0, "");
		renderer.addXTextLabel(1, "早\n餐\n前");
		renderer.addXTextLabel(2, "早\n餐\n后");
		renderer.addXTextLabel(3, "午\n餐\n前");
		renderer.addXTextLabel(4, "午\n餐\n后");
		renderer.addXTextLabel(5, "晚\n餐\n前");
		renderer.addXTextLabel(6, "晚\n餐\n后");
		renderer.addXTextLabel(7, "睡\n前");
		renderer.addXTextLabel(8, "");
		renderer.setXLabels(0);
	}

	public void back(View view) {
		finish();
	}
}
