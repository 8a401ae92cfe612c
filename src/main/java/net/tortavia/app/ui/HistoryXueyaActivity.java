/*
 * Draws a read-only two-line chart with one series from "bp_sbp" and one from "bp_dbp", covering
 * at most 30 entries. The data either comes from the intent's "data" extra or, when "hand" is
 * true, is fetched by loadData for the intent's start and end times. Both paths store the JSON
 * text in dataStr and then call initData. initData builds the dataset, then buildRenderer and
 * setChartSettings, and adds the chart to the layout.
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

public class HistoryXueyaActivity extends BaseActivity {

	private AppContext mAppContext;

	private GraphicalView chart;
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;

	private LinearLayout linearLayout;
	private String dataStr;

	/**
	 * Holds the same two series that are added to the dataset. It is only written here.
	 */
	private XYSeries[] serieses;

	private TextView name;
	private ImageView headpic;
	private BitmapManager manager;

	private ProgressDialog mProgressDialog;

	private String startTime = "";
	private String endTime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xueya_history);
		initView();
	}

	/**
	 * Adds exactly two series renderers, cyan then blue. They match the order in which initData
	 * adds the "bp_sbp" and "bp_dbp" series. The style and fill arguments apply to both, and sizes
	 * are converted from dp to pixels.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.CYAN);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		r.setChartValuesTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		
		r.setPointStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		renderer.addSeriesRenderer(r);

		r = new XYSeriesRenderer();
		r.setColor(Color.BLUE);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		r.setChartValuesTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
		
		r.setPointStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		renderer.addSeriesRenderer(r);

		return renderer;
	}

	private void initView() {
		mAppContext = (AppContext) getApplicationContext();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("加载中...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		name = (TextView) findViewById(R.id.tvMyname);
		name.setText(IndexActivity.currentMember.get("key_name"));
		manager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		headpic = (ImageView) findViewById(R.id.iv_headpic);
		manager.loadBitmap(IndexActivity.currentMember.get("key_headpic"), headpic);

		linearLayout = (LinearLayout) findViewById(R.id.chart);

		Intent intent = getIntent();
		if (intent != null) {
			// "hand" chooses fetching by time range; otherwise the ready JSON text comes from the
			// intent.
			boolean isHand = intent.getBooleanExtra("hand", false);
			if (isHand) {
				startTime = intent.getStringExtra("start");
				endTime = intent.getStringExtra("end");
				mProgressDialog.show();
				loadData();
			} else {
				dataStr = intent.getStringExtra("data");
				initData();
			}
		}

	}

	/**
	 * Sends the action, the login user, the member being viewed and the time range. The dialog is
	 * dismissed first in the listener, whatever the outcome. Only a response with type true and a
	 * non-empty "jsonarray" is stored in dataStr and drawn.
	 */
	private void loadData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getbpdatalist");
		params.put("userid", mAppContext.getLoginUid() + "");
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		params.put("starttime", startTime);
		params.put("endtime", endTime);

		mAppContext.httpGet("http://jk.health.example/action/json_201411/bloodpressure.jsp", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mProgressDialog.dismiss();
				if (response != null) {
					boolean type = response.optBoolean("type", false);
					if (type) {
						JSONArray array = response.optJSONArray("jsonarray");
						if (array != null && array.length() > 0) {
							dataStr = array.toString();
							initData();
						} else {
							Util.toastS(HistoryXueyaActivity.this, "无数据");
						}
					} else {
						Util.toastS(HistoryXueyaActivity.this, response.optString("msg", "系统繁忙，请稍后重试"));
					}
				} else {
					Util.toastS(HistoryXueyaActivity.this, "未知错误");
				}
			}
		});
	}

	/**
	 * Turns dataStr into the two series and builds the chart. When dataStr is empty, two empty
	 * series are still added, so the axes and legend draw.
	 */
	private void initData() {
		dataset = new XYMultipleSeriesDataset();

		if (!StringUtils.isEmpty(dataStr)) {
			try {
				JSONArray array = new JSONArray(dataStr);
				serieses = new XYSeries[2];
				XYSeries gao = new XYSeries("血压高压值");
				XYSeries di = new XYSeries("血压低压值");
				serieses[0] = gao;
				serieses[1] = di;

				// at most the latest 30 readings, newest plotted at the right
				int len;
				// Entries past the thirtieth are ignored. For example, with 12 entries, len is 12,
				// entry 0 goes to x 12 and entry 11 goes to x 1.
				if (array.length() > 30) {
					len = 30;
				} else {
					len = array.length();
				}
				JSONObject obj;
				for (int i = 0; i < len; i++) {
					obj = array.optJSONObject(i);
					// A non-object entry is skipped and leaves a gap at its x position. Missing
					// values default to 0.
					if (obj != null) {
						gao.add(len - i, (float) obj.optDouble("bp_sbp", 0));
						di.add(len - i, (float) obj.optDouble("bp_dbp", 0));
					}
				}

				dataset.addSeries(gao);
				dataset.addSeries(di);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			serieses = new XYSeries[2];
			XYSeries gao = new XYSeries("血压高压值");
			XYSeries di = new XYSeries("血压低压值");
			serieses[0] = gao;
			serieses[1] = di;

			dataset.addSeries(gao);
			dataset.addSeries(di);
		}

		int color = Color.rgb(255, 182, 77);
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);

		// An x range of 0 to 32 leaves room on both sides of positions 1 to 30. The y range is 50
		// to 220.
		setChartSettings(renderer, "最近30次", "", 0, 32, 50, 220, Color.WHITE, Color.WHITE);

		chart = ChartFactory.getLineChartView(HistoryXueyaActivity.this, dataset, renderer);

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
	 * Sets the axis ranges, colours, grid, dp-based sizes and margins. Unlike the chart with seven
	 * slots, it keeps the numeric labels on both axes, requesting 7 labels on each.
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
		renderer.setXLabels(7);
		renderer.setYLabels(7);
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
		renderer.setMargins(new int[] { 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()), 0 });

	}

	public void back(View view) {
		finish();
	}
}
