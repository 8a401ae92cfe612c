/*
 * The points come from one of two sources. The intent's data extra holds a JSON array string that
 * is drawn at once. When the hand extra is true, a getsleeplist request is made for the start and
 * end extras and the chart is drawn when the response arrives. initData turns the array into one
 * series, buildRenderer sets the line style, setChartSettings sets the axes and sizes, and the
 * resulting achartengine view is added to the chart container. The name and avatar are read from
 * IndexActivity.currentMember, which must already hold this member when the screen opens.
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
 * Line chart of effective sleep time over up to 30 records for the member in
 * IndexActivity.currentMember.
 */
public class HistoryShuimianActivity extends BaseActivity {
	private XYMultipleSeriesDataset dataset; // 数据集容器
	private XYSeries series; // 单条曲线数据集
	private XYMultipleSeriesRenderer renderer; // 多数据集渲染
	private GraphicalView chart; // 视图组件
	private AppContext mAppContext;
	private ProgressDialog mProgressDialog;
	private TextView name;
	private BitmapManager manager;
	private ImageView headpic;
	private LinearLayout linearLayout;
	private String startTime="";
	private String endTime="";
	private String dataStr;
	private float[] datas=new float[31];
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shuimian_history);
		initView();
	}

	/**
	 * @title 折线一些基本渲染
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color,
			PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, getResources().getDisplayMetrics()));
		r.setChartValuesTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics()));   //线上的点上值
		r.setPointStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics()));
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	private void initView() {
		mAppContext = (AppContext) getApplicationContext();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("加载中...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		name = (TextView) findViewById(R.id.tvMyname);
		// Reads the member's name, avatar URL and, in loadData, the user id by key from
		// IndexActivity.currentMember.
		name.setText(IndexActivity.currentMember.get("key_name"));
		manager=new BitmapManager(BitmapFactory.decodeResource(getResources(),R.drawable.user));
		headpic=(ImageView) findViewById(R.id.iv_headpic);
		manager.loadBitmap(IndexActivity.currentMember.get("key_headpic"), headpic);
		linearLayout = (LinearLayout) findViewById(R.id.chart);
		Intent intent=getIntent();
		if(intent!=null){
			boolean isHand=intent.getBooleanExtra("hand", false);
			// hand true means the screen loads the range itself; otherwise the caller has already
			// put the array string in the data extra.
			if(isHand){
				startTime=intent.getStringExtra("start");
				endTime=intent.getStringExtra("end");
				// The dialog is shown before the request and dismissed first in onResponse,
				// whatever the outcome.
				mProgressDialog.show();
				loadData();
			}else{
				dataStr=intent.getStringExtra("data");
				initData();
			}
		}
		
	}
	
	private void loadData(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getsleeplist");
		params.put("userid", mAppContext.getLoginUid()+"");
		params.put("foruserid", IndexActivity.currentMember.get("key_userid"));
		params.put("starttime", startTime);
		params.put("endtime", endTime);
		mAppContext.httpGet("http://service.example/action/json_201411/sleep.jsp", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				mProgressDialog.dismiss();
				// A null response gives an unknown-error toast, and type false shows the server's
				// msg or a busy fallback. An empty or missing array gives a no-data toast, and in
				// none of these cases is a chart drawn.
				if(json!=null){
					if(json.optBoolean("type", false)){
						JSONArray jsons=json.optJSONArray("jsonarray");
						if(jsons!=null&&jsons.length()>0){
							dataStr=jsons.toString();
							initData();
						}
						else
							Util.toastS(HistoryShuimianActivity.this, "无数据");
					}else{
						Util.toastS(HistoryShuimianActivity.this, json.optString("msg", "系统繁忙，请稍后重试"));
					}
				}else{
					Util.toastS(HistoryShuimianActivity.this, "未知错误");
				}
				
			}
		}
		);
	}

	private void initData() {
		dataset = new XYMultipleSeriesDataset();
		// A null or empty dataStr still adds an empty series, so the chart draws its axes with no
		// points.
		if(!StringUtils.isEmpty(dataStr)){
			try {
				JSONArray datasArray=new JSONArray(dataStr);
				
				series = new XYSeries("有效睡眠时间");
				int len=0;
				// At most 30 records are plotted; any extra entries are ignored.
				if(datasArray.length()>30)
					len=30;
				else len=datasArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = datasArray.optJSONObject(i);
					if(object!=null)
						series.add(len-i, (float)object.optDouble("sleep_youxiao", 0));
				}
				dataset.addSeries(series);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			series = new XYSeries("有效睡眠时间");
			dataset.addSeries(series);
		}
		
		int color = Color.rgb(255, 182, 77);
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);
		// X runs 0–32 to pad around points at x=1..30, and Y is fixed to 0–17. Colors of -1 are
		// 0xFFFFFFFF, opaque white.
		setChartSettings(renderer, "最近30次", "", 0, 32, 0, 17, -1, -1);
		chart = ChartFactory.getLineChartView(this, dataset, renderer);
		// 拦截触摸事件，图表不响应点击和拖动
		chart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Each call adds one more chart view to the container.
		linearLayout.addView(chart);
	}

	/**
	 * 图表样式设置
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax, double yMin,
			double yMax, int axesColor, int labelsColor) {
		// 有关对图表的渲染可参看api文档
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		renderer.setYLabelsColor(0,labelsColor);
		renderer.setXLabelsColor(labelsColor);
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.WHITE);
		renderer.setXLabels(7);       //竖轴分割数
		renderer.setYLabels(4);       //横轴分割数
		renderer.setFitLegend(true);  // 调整合适的位置
		renderer.setYTitle(yTitle);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setPointSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				3, getResources().getDisplayMetrics()));
		renderer.setLegendTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				14, getResources().getDisplayMetrics()));
		renderer.setShowLegend(true);   //显示设置各个点的意义
		renderer.setAxisTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				15, getResources().getDisplayMetrics()));
		renderer.setChartTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				20, getResources().getDisplayMetrics()));
		renderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				17, getResources().getDisplayMetrics()));
		renderer.setShowGridY(true);
		renderer.setMarginsColor(this.getResources().getColor(R.color.main));
		renderer.setMargins(new int[] { 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				30, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16, getResources().getDisplayMetrics()), 0 });
	}

	public void back(View v) {
		finish();
	}
}
