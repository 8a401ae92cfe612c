/*
 * Lists the hospitals for the package id passed in the "id" extra and returns the tapped one to
 * the caller. onCreate sets up the list and starts one worker-thread request for URLs.HOSPITAL.
 * The main-thread handler then swaps the reply's "dataArr" into the hospitals field, which the
 * adapter reads by position.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.URLs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择体检医院: the hospitals that carry out the package of the "id" extra (URLs.HOSPITAL). A tap
 * returns the hospital to Tijianyuyuexinxi as the extras "name" and "yiyuan_id" (its request 1).
 */
public class TijianHospitalList extends BaseActivity {
	private AppContext app;
	private ListView listView;
	/**
	 * Starts empty so the list shows no rows until the reply arrives; the handler replaces the
	 * whole array.
	 */
	private JSONArray hospitals = new JSONArray();
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.tijian_hospital_list);
		listView = (ListView) findViewById(R.id.listview);
		final HospitalAdapter adapter = new HospitalAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes hospitals directly, since the adapter reads the same
				// array in the same order.
				JSONObject hospital = hospitals.optJSONObject(position);
				Intent data = new Intent();
				data.putExtra("name", hospital.optString("name"));
				data.putExtra("yiyuan_id", hospital.optInt("yiyuan_id"));
				// The caller reads name and yiyuan_id from this intent together with RESULT_OK.
				setResult(RESULT_OK, data);
				finish();
			}
		});
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject reply = (JSONObject) msg.obj;
				// A reply counts only with type true; otherwise its msg is shown, or load_failed
				// when the request threw and obj stayed null.
				if (reply != null && reply.optBoolean("type")) {
					hospitals = reply.optJSONArray("dataArr");
					adapter.notifyDataSetChanged();
				} else {
					Util.toastS(TijianHospitalList.this, reply == null ? getString(R.string.load_failed) : reply.optString("msg"));
				}
			}
		};
		final String proId = getIntent().getStringExtra("id");
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("pro_id", proId);
				try {
					// Sent with a null cache key and isRefresh true; the message is posted even
					// when this throws.
					msg.obj = app.getJSONObject(null, URLs.HOSPITAL, true, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Tapping the title closes the screen without setResult, so the caller gets RESULT_CANCELED
	 * and no data.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.tv_title) {
			finish();
		}
	}

	private class HospitalAdapter extends BaseAdapter {
		public int getCount() {
			return hospitals.length();
		}

		public Object getItem(int position) {
			return hospitals.optJSONObject(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused: a recycled view only has its two texts overwritten.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.tijian_hospital_list_item, null);
			}
			JSONObject hospital = hospitals.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(hospital.optString("name"));
			((TextView) convertView.findViewById(R.id.tv_dizhi)).setText(hospital.optString("dizhi"));
			return convertView;
		}
	}
}
