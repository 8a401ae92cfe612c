/*
 * Shows a member's recent exercise calorie history as a line chart under their name and head
 * picture. The rows arrive either as a JSON array string in the launching intent or, when the
 * intent's "hand" flag is set, from a "getsportslist" HTTP request built from the intent's start
 * and end times. Both paths store the array text in dataStr and then call initData. initData
 * parses up to 30 rows into one XYSeries, styles it with buildRenderer and setChartSettings, and
 * adds the chart to the chart layout. The chart consumes every touch, so it cannot be dragged or
 * zoomed.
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

/**
 * 历史运动卡路里
 */
public class HistoryYundongActivity extends BaseActivity {
	/**
	 * Holds the single calorie series and is rebuilt from scratch each time initData runs.
	 */
	private XYMultipleSeriesDataset dataset;

	private GraphicalView chart;

	private LinearLayout linearLayout;

	private XYMultipleSeriesRenderer renderer;

	private XYSeries series;
	private TextView name;
	private ImageView headpic;
	private BitmapManager manager;
	/**
	 * Raw JSON array text of calorie rows. It is set from the intent or from the response's
	 * jsonarray before initData reads it.
	 */
	private String dataStr;
	/**
	 * The query range sent as starttime and endtime. It is filled from the intent only on the
	 * "hand" path and stays empty otherwise.
	 */
	private String startTime ="";
	private String endTime = "";
	private AppContext mAppContext;
	private ProgressDialog mProgressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yundong_history);
		initView();
	}

	/**
	 * Builds a multi-series renderer holding one series renderer, which matches the one series
	 * initData adds. Widths and text size are given in dp and converted to pixels for the screen
	 * density; for example, 1 dp becomes 3 px at density 3.0.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color,
			PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
		r.setChartValuesTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics()));
		r.setPointStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics()));
		renderer.addSeriesRenderer(r);

		return renderer;
	}

	private void initView() {
		// The application object must be AppContext, because loadData takes the login uid and the
		// HTTP helper from it.
		mAppContext = (AppContext)getApplicationContext();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("加载中...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		name = (TextView)findViewById(R.id.tvMyname);
		// Name and head picture come from IndexActivity's static currentMember map, so that map
		// must be filled before this screen opens.
		name.setText(IndexActivity.currentMember.get("key_name"));
		manager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		headpic = (ImageView)findViewById(R.id.iv_headpic);
		manager.loadBitmap(IndexActivity.currentMember.get("key_headpic"), headpic);
		linearLayout = (LinearLayout)findViewById(R.id.chart);
		Intent intent = getIntent();
		if(intent!=null){
			boolean isHand = intent.getBooleanExtra("hand", false);
			// With hand false, the rows come ready-made in the "data" extra and the chart is drawn
			// at once, with no network call.
			if(isHand){
				 startTime =intent.getStringExtra("start");
				 endTime =intent.getStringExtra("end");
				// The spinner is shown before the request and dismissed first in the response
				// listener.
				mProgressDialog.show();
				loadData();
			}else{
				dataStr = intent.getStringExtra("data");
				initData();
			}
		}
	}
	
	/**
	 * Requests the sports list for currentMember's key_userid on behalf of the logged-in uid,
	 * limited to startTime through endTime. Only a success listener is passed. A response with
	 * type true and a non-empty jsonarray is drawn; any other response ends in a toast.
	 */
	private void loadData(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getsportslist");
		// The numeric login uid is turned into text because every param is a string.
		params.put("userid",new StringBuilder(String.valueOf(mAppContext.getLoginUid())).toString());
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		params.put("starttime", startTime);
		params.put("endtime", endTime);
		mAppContext.httpGet("http://api.example/action/json_201411/sports.jsp", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.out.println(response.toString());
				mProgressDialog.dismiss();
				if(response!=null){
					// type defaults to false, so a response without it is treated as a failure and
					// shows its msg or the busy text.
					boolean type = response.optBoolean("type",false);
					if(type){
						JSONArray array = response.optJSONArray("jsonarray");
						// An empty array is reported as no data, unlike initData's empty-string
						// branch, which still draws empty axes.
						if(array!=null && array.length()>0){
							dataStr = array.toString();
							initData();
						}else{
							Util.toastS(HistoryYundongActivity.this, "无数据");
						}
					}else{
						String msg = response.optString("msg", "系统繁忙，请稍后重试");
						Util.toastS(HistoryYundongActivity.this, msg);
					}
				}else{
					Util.toastS(HistoryYundongActivity.this, "未知错误");
				}
			}
		});
	
	}

	/**
	 * Builds the dataset, renderer and chart from dataStr. An empty dataStr still produces a chart
	 * with an empty series, so the axes are shown.
	 */
	private void initData(){
		dataset = new XYMultipleSeriesDataset();
		
		if (StringUtils.isEmpty(dataStr)) {
			series = new XYSeries("运动卡路里");
			dataset.addSeries(series);
		} else {
			JSONArray array = null;
			// If parsing throws, the series is never added and the chart below is still built,
			// from an empty dataset.
			try {
				array = new JSONArray(dataStr);
				series = new XYSeries("运动卡路里");
				int len = 0;
				// At most 30 rows are plotted. The x axis runs from 0 to 32, which leaves
				// empty slots at the ends.
				if(array.length() > 30){
					len = 30;
				}else{
					len = array.length();
				}
				for (int i = 0; i < len; i++) {
					JSONObject json = array.optJSONObject(i);
					if(json != null){
						// X runs backwards, so row 0 is drawn rightmost. With len 30, row 0 goes
						// to x=30 and row 29 to x=1. A row that is not an object leaves its x slot
						// empty.
						series.add(len - i,(float) json.optDouble("kcal", 0));
					}
				}
				dataset.addSeries(series);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		int color = Color.rgb(255, 182, 77);
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);
		// The axes are fixed at x 0 to 32 and y 0 to 10500 and are not scaled to the data, so a
		// kcal value above 10500 lies outside the y range.
		setChartSettings(renderer, "最近30次", "", 0, 32, 0, 10500, Color.WHITE,
				Color.WHITE);
		chart = ChartFactory.getLineChartView(this, dataset, renderer);
		// 拦截触摸事件，禁止图表拖动缩放
		chart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		linearLayout.addView(chart);
	}

	/**
	 * Applies titles, fixed axis ranges, colours, label counts, text sizes and margins to the
	 * given renderer. Sizes are in dp converted to pixels.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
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
		renderer.setXLabels(7);// x轴一共7个标记
		renderer.setYLabels(7);
		renderer.setFitLegend(true);
		renderer.setYTitle(yTitle);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
						.getDisplayMetrics()));
		renderer.setLegendTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, getResources()
						.getDisplayMetrics()));
		
		renderer.setShowLegend(true);
		renderer.setAxisTitleTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics()));
		renderer.setChartTitleTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
						.getDisplayMetrics()));
		renderer.setLabelsTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 17, getResources()
						.getDisplayMetrics()));
		renderer.setShowGridY(true);
		// The margin area takes the app's main colour, while the axes, labels and grid are white.
		renderer.setMarginsColor(this.getResources().getColor(R.color.main));
		int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				54, getResources().getDisplayMetrics()); // left的像素值
		int bottom = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics()); // bottom的像素值
		int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16, getResources().getDisplayMetrics());
		// Margins are given as top, left, bottom and right in pixels; for example, the 54 dp left
		// margin becomes 108 px at density 2.0.
		renderer.setMargins(new int[] { 0, // top
				left, // left
				bottom, // bottom
				right, // right
				0 });
	}

	/**
	 * Closes the screen. It takes a View so it can serve as a click handler.
	 */
	public void back(View v) {
		finish();
	}
}
