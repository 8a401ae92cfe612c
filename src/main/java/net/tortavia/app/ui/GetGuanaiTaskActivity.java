/*
 * Shows one health reading passed in by the launching Intent and loads the care tasks tied to that
 * reading's type. initView reads the extras and binds the views. onStart parses the reading's JSON
 * into dataType and, for types 1 to 4, shows one of four panels and hides the other three.
 * loadData then sends dataType to the server through the activity's Volley queue. The response
 * builds one row per task and gathers every task's member rows into one shared member list, and
 * tapping a task's button opens GuanaiTaskDetail with that task's id.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Constant;
import net.tellatra.util.Util;
import net.velsaro.app.common.StringUtils;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGuanaiTaskActivity extends BaseActivity
{
	private LinearLayout task, member;
	private LinearLayout xueya, xuetang, yundong, shuimian;
	private TextView title, name, hint;
	private AppContext app;
	/**
	 * Raw JSON of the reading from the "extra_health" extra; when it is empty, onStart neither
	 * fills a panel nor loads tasks.
	 */
	private String healthStr;
	/**
	 * Set from "data_type" in onStart (-1 when the key is missing) and sent as the dataType
	 * request parameter, so it must be assigned before loadData runs.
	 */
	private int dataType;
	/**
	 * Created lazily on the first load and reused by later loads; both the success and error
	 * listeners dismiss it.
	 */
	private ProgressDialog dialog;
	private RequestQueue mRequestQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_guanai_task);
		// Made before initView and shared by the task request and every image loader; onDestroy
		// stops it.
		mRequestQueue = Volley.newRequestQueue(this);
		initView();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mRequestQueue.stop();
	}
	
	/** 初始化数据 */
	private void initView()
	{
		app = (AppContext) getApplicationContext();
		title = (TextView) findViewById(R.id.tv_title);
		name = (TextView) findViewById(R.id.tv_name);
		hint = (TextView) findViewById(R.id.tv_hint);
		title.setText("我要关爱");
		Intent intent = getIntent();
		if(intent != null)
		{
			String name_str = intent.getStringExtra("extra_name");
			String type = intent.getStringExtra("extra_type");
			healthStr = intent.getStringExtra("extra_health");
			// String concatenation turns a missing extra into the text "null" here and in the hint
			// below.
			name.setText(name_str + "的" + type);
			hint.setText("领取下面的任务关心下" + name_str + "的身体健康吧");
		}
		task = (LinearLayout) findViewById(R.id.ll_task);
		member = (LinearLayout) findViewById(R.id.ll_member);
		xueya = (LinearLayout) findViewById(R.id.ll_xueya);
		xuetang = (LinearLayout) findViewById(R.id.ll_xuetang);
		yundong = (LinearLayout) findViewById(R.id.ll_yundong);
		shuimian = (LinearLayout) findViewById(R.id.ll_shuimian);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart runs again whenever the activity returns to the foreground, for example back
		// from GuanaiTaskDetail, so the panel is refilled and the task list is fetched again each
		// time.
		if(!StringUtils.isEmpty(healthStr))
		{
			JSONObject json = null;
			try
			{
				json = new JSONObject(healthStr);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			// A missing or unknown type reaches the default case: no panel changes, but loadData
			// still runs with that value, for example -1.
			dataType = json.optInt("data_type",-1);
			// 1-血压，2-血糖，3-运动，4-睡眠
			switch(dataType)
			{
				case 1:
					setVisible(true, xueya);
					setVisible(false, xuetang, yundong, shuimian);
					((TextView) xueya.findViewById(R.id.tv_xueya_value1)).setText(json.optString("data_bp_sbp", "0") + "/" + json.optString("data_bp_dbp", "0"));
					((TextView) xueya.findViewById(R.id.tv_xueya_value2)).setText(json.optString("data_bp_pulse", "0"));
					((TextView) xueya.findViewById(R.id.tv_xueya_status)).setText(json.optString("data_bp_zhuangtai", "正常"));
					((TextView) xueya.findViewById(R.id.tv_xinlv_status)).setText(json.optString("data_xl_zhuangtai", "正常"));
					// The flag defaults to 1, so a reading without it gets white status text; any
					// other value switches to the #ebb843 color. The other three panels follow the
					// same rule.
					int xueya_status = json.optInt("data_xueya_status",1);
					if(xueya_status ==1){
						((TextView) xueya.findViewById(R.id.tv_xueya_status)).setTextColor(Color.parseColor("#ffffff"));
					}else{
						((TextView) xueya.findViewById(R.id.tv_xueya_status)).setTextColor(Color.parseColor("#ebb843"));
					}
					break;
				case 2:
					setVisible(true, xuetang);
					setVisible(false, xueya, yundong, shuimian);
					((TextView) xuetang.findViewById(R.id.tv_xuetang_value1)).setText(json.optString("data_bloodglucose", "0"));
					((TextView) xuetang.findViewById(R.id.tv_xuetang_value2)).setText(json.optString("data_timetype", "0") + "血糖值[mmol/L]");
					((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setText(json.optString("data_bloodglucose_zhuangtai", "正常"));
					int xuetang_status = json.optInt("data_xuetang_status",1);
					if(xuetang_status ==1){
						((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setTextColor(Color.parseColor("#ffffff"));
					}else{
						((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setTextColor(Color.parseColor("#ebb843"));
					}
					break;
				case 3:
					setVisible(true, yundong);
					setVisible(false, xueya, xuetang, shuimian);
					((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(json.optString("data_bushu", "0"));
					// 运动类型为0时显示步数和距离，否则显示时长
					int sport_type = json.optInt("data_sport_item",0);
					// Type 0, which is also the default, shows steps in value1 and distance in
					// value2. Any other type overwrites value1 with data_time, hides the distance
					// row and changes the unit label to minutes.
					if(sport_type ==0){
						((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(json.optString("data_bushu", "0"));
						((TextView) yundong.findViewById(R.id.tv_yundong_value2)).setText(json.optString("data_juli", "0"));
					}else{
						((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(json.optString("data_time", "0"));
						yundong.findViewById(R.id.ll_distance).setVisibility(View.GONE);
						((TextView) yundong.findViewById(R.id.tv_step_hint)).setText("分钟[min]");
					}
					((TextView) yundong.findViewById(R.id.tv_yundong_value3)).setText(json.optString("data_kcal", "0"));
					((TextView) yundong.findViewById(R.id.tv_yundong_status)).setText("运动" + json.optString("data_yd_zhuangtai", "正常"));
					int yundong_status = json.optInt("data_yundong_status",1);
					if(yundong_status ==1){
						((TextView) yundong.findViewById(R.id.tv_yundong_status)).setTextColor(Color.parseColor("#ffffff"));
					}else{
						((TextView) yundong.findViewById(R.id.tv_yundong_status)).setTextColor(Color.parseColor("#ebb843"));
					}
					break;
				case 4:
					setVisible(true, shuimian);
					setVisible(false, xueya, xuetang, yundong);
					((TextView) shuimian.findViewById(R.id.tv_shuimian_value1)).setText(json.optString("data_youxiao", "0"));
					((TextView) shuimian.findViewById(R.id.tv_shuimian_status)).setText("睡眠" + json.optString("data_sm_zhuangtai", "正常"));
					int shuimian_status = json.optInt("data_shuimian_status",1);
					if(shuimian_status ==1){
						((TextView) shuimian.findViewById(R.id.tv_shuimian_status)).setTextColor(Color.parseColor("#ffffff"));
					}else{
						((TextView) shuimian.findViewById(R.id.tv_shuimian_status)).setTextColor(Color.parseColor("#ebb843"));
					}
					break;
				default:
					break;
			}
			loadData();
		}
	}
	
	/** 加载数据 */
	private void loadData()
	{
		if(dialog == null)
		{
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("加载中...");
		}
		// Shown before the request is queued and dismissed in whichever listener fires.
		dialog.show();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("action", "getExceptionTaskList"));
		params.add(new BasicNameValuePair("userid", app.getLoginUid()+""));
		params.add(new BasicNameValuePair("dataType", dataType+""));
		params.add(new BasicNameValuePair("sys_type", "moli"));
		params.add(new BasicNameValuePair("des_sys_type", "YOUR_DES_SYS_TYPE"));
		params.add(new BasicNameValuePair("mobile_market", "android_ysh"));
		params.add(new BasicNameValuePair("mobile_version", Constant.getVersion(this)));
		// Parameters are URL-encoded as UTF-8 into the query string, so the request has no body.
		String query = "http://health.example/action/json/task.jsp?" + URLEncodedUtils.format(params, "utf-8");
		
		RequestQueue requestQueue = mRequestQueue;
		// A null JSON body makes Volley's JsonObjectRequest issue a GET.
		JsonObjectRequest jr = new JsonObjectRequest(query, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response != null)
				{
					// Only "type": true counts as success. Otherwise the server's "msg" is
					// toasted, or a default busy message when it is missing.
					if(response.optBoolean("type",false) == true)
					{
						JSONArray array = response.optJSONArray("dataArray");
						// A missing or empty array leaves the rows from any earlier load in place,
						// because the lists are cleared only below.
						if(array != null && array.length() > 0)
						{
							// Both containers are cleared once before the loop, so member rows
							// from every task pile up in the one member list.
							task.removeAllViews();
							member.removeAllViews();
							for (int i = 0; i < array.length(); i++)
							{
								JSONObject json = array.optJSONObject(i);
								View task_item = getLayoutInflater().inflate(R.layout.activity_get_guanai_task_item, null);
								ImageView task_pic = (ImageView) task_item.findViewById(R.id.iv_task_pic);
								task_pic.setImageResource(R.drawable.default_pic);
								// Each row builds its own loader with its own 20-entry LruCache.
								// LruCache's default size counts entries, not bytes, and no cache
								// is shared between rows.
								ImageLoader imageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache()
								{
									private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
									
									@Override
									public void putBitmap(String url, Bitmap bitmap)
									{
										cache.put(url, bitmap);
									}
									
									@Override
									public Bitmap getBitmap(String url)
									{
										return cache.get(url);
									}
								});
								String task_url = json.optString("taskPic","");
								// default_pic shows while loading and default_error if the
								// download fails.
								imageLoader.get(task_url, ImageLoader.getImageListener(task_pic,R.drawable.default_pic,R.drawable.default_error));
								
								TextView task_title = (TextView) task_item.findViewById(R.id.tv_task_title);
								task_title.setText(json.optString("taskTitle",""));
								TextView task_desc = (TextView) task_item.findViewById(R.id.tv_task_desc);
								task_desc.setText(json.optString("taskSummary",""));
								TextView task_get = (TextView) task_item.findViewById(R.id.tv_task_get);
								// Final so the click listener can capture it; "0" when the task
								// has no id.
								final String task_id = json.optString("taskId","0");
								task_get.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										Intent intent = new Intent(GetGuanaiTaskActivity.this, GuanaiTaskDetail.class);
										intent.putExtra("taskId", task_id);
										startActivity(intent);
									}
								});
								// Status 0 (also when missing) marks the button selected with the
								// call-to-action text. Status 1 shows progress from taskPercent in
								// the main color, such as "0/0" by default. Any other value shows
								// the completed label.
								int task_status = json.optInt("taskStatus",0);
								if(task_status == 0){
									task_get.setSelected(true);
									task_get.setText("去关爱");
								}else if(task_status == 1){
									task_get.setSelected(false);
									task_get.setTextColor(getResources().getColor(R.color.main));
									task_get.setText(json.optString("taskPercent","0/0"));
								}else{
									task_get.setSelected(false);
									task_get.setText("已完成");
								}
								task.addView(task_item);
								
								JSONArray marray = json.optJSONArray("memberTask");
								if(marray != null && marray.length() > 0)
								{
									for (int j = 0; j < marray.length(); j++)
									{
										JSONObject mjson = marray.optJSONObject(j);
										View member_item = getLayoutInflater().inflate(R.layout.activity_get_guanai_task_member,null);
										ImageView mem_pic = (ImageView) member_item.findViewById(R.id.iv_mem_pic);
										mem_pic.setImageResource(R.drawable.user);
										ImageLoader mimageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache()
										{
											private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
											
											@Override
											public void putBitmap(String url, Bitmap bitmap)
											{
												cache.put(url, bitmap);
											}
											
											@Override
											public Bitmap getBitmap(String url)
											{
												return cache.get(url);
											}
										});
										String mem_url = mjson.optString("mem_pic","");
										mimageLoader.get(mem_url, ImageLoader.getImageListener(mem_pic,R.drawable.user,R.drawable.user));
										
										TextView mem_name = (TextView) member_item.findViewById(R.id.tv_mem_name);
										mem_name.setText(mjson.optString("mem_name",""));
										TextView mem_time = (TextView) member_item.findViewById(R.id.tv_mem_time);
										mem_time.setText(mjson.optString("complete_time",""));
										member.addView(member_item);
									}
									// Members were added for this task, so the members header and
									// list are made visible.
									findViewById(R.id.tvMembers).setVisibility(View.VISIBLE);
									member.setVisibility(View.VISIBLE);
								}else if(member.getChildCount() == 0){
									findViewById(R.id.tvMembers).setVisibility(View.GONE);
									member.setVisibility(View.GONE);
								}
							}
						}
					}else{
						Util.toastS(app, response.optString("msg", "系统忙,请稍后重试"));
					}
				}else{
					Util.toastS(app, "未知错误");
				}
				// Reached on every success-listener path, including the error toasts.
				dialog.dismiss();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				dialog.dismiss();
				Util.toastS(app, "未知错误");
			}
		});
		requestQueue.add(jr);
	}
	
	/** 返回 */
	public void back(View view)
	{
		finish();
	}
	
	/** 设置View的显示隐藏
	 * 
	 * @param isVisible 是否显示
	 * @param views view集合 */
	private void setVisible(boolean isVisible,View... views)
	{
		// Uses GONE rather than INVISIBLE, so hidden panels take no layout space; onStart calls it
		// once for the panel to show and once for the three to hide.
		if(isVisible)
		{
			for (View v : views)
			{
				v.setVisibility(View.VISIBLE);
			}
		}else{
			for (View v : views)
			{
				v.setVisibility(View.GONE);
			}
		}
	}
}
