/*
 * Lets the user edit the text tags of one group, which is described by the JSON passed in the
 * "ster" intent extra, and saves the tags to a server. The grid adapter owns the tag list. It is
 * filled from the "fs_tag" array, grows through the add button and shrinks when a tag is tapped.
 * Submitting joins the tags into one comma-separated, URL-encoded string and sends it on a
 * background thread. The handler then runs on the main thread, and on success it broadcasts the
 * change, returns the list as the activity result and finishes.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加标签
 */
public class SterLabel extends BaseActivity{

	private AppContext app;

	private TextView tvSubmit;
	private EditText etLabel;
	private ProgressBar progressBar;
	private GridView gridView;
	private MyGridViewAdapter gridAdapter;
	private JSONObject json;
	/**
	 * Receives the worker thread's reply on the main thread; msg.obj is the Result, or null when
	 * the request threw. The submit button and spinner are restored in every branch, so a failed
	 * save can be retried from the same screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131079:
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					if (result.OK()) {
						Intent i = new Intent();
						i.setAction("jk.tortavia.com.cn.STER");
						// The broadcast carries the group's fs_id, taken from the incoming JSON,
						// next to the action code.
						i.putExtra("action", 131117);
						i.putExtra("fsID", json.optInt("fs_id"));
						sendBroadcast(i);
						Intent data = new Intent();
						// The result holds the adapter's live list, so it reflects every tag added
						// or removed on this screen.
						data.putStringArrayListExtra("labels", gridAdapter.getLabels());
						setResult(RESULT_OK, data);
						finish();
					}
					// The server's message is shown whether or not the save succeeded.
					Util.showToastS(SterLabel.this, result.getMessage());
				} else {
					Util.showToastS(SterLabel.this, R.string.unknow_error);
				}
				tvSubmit.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		try {
			json = new JSONObject(getIntent().getStringExtra("ster"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.ster_label);
		
		tvSubmit = (TextView) findViewById(R.id.ster_tv_submit);
		etLabel = (EditText) findViewById(R.id.ster_et_label);
		progressBar = (ProgressBar) findViewById(R.id.ster_progress);
		gridView = (GridView) findViewById(R.id.ster_gridview);
		// The starting tags are the "tag_name" values of each object in the "fs_tag" array, in
		// array order.
		gridAdapter = new MyGridViewAdapter(this, json.optJSONArray("fs_tag"));
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a tag deletes it at once; notifyDataSetChanged redraws the grid without
				// it.
				gridAdapter.remove(position);
				gridAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void onClick(View v){
		switch (v.getId()){
		case R.id.ster_ib_back:
			finish();
			break;
		case R.id.ster_tv_submit:
			new Thread(new Runnable() {
				// The joined string is built on the main thread when the Runnable is created, so
				// tag edits made while the request runs don't change what is sent.
				String labelString = gridAdapter.getLabelString();
				public void run() {
					Message msg = handler.obtainMessage(131079);
					try {
						// If encoding throws, the unencoded joined string is sent instead.
						labelString = URLEncoder.encode(labelString, "utf-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					HashMap<String, Object> params = new HashMap<String, Object>(){{
						put("action", "setFriendsterTag");
						put("userid", app.getLoginUid());
						put("fs_id", json.optInt("fs_id"));
						put("fs_tag", labelString);
					}};
					try {
						// Any exception leaves msg.obj null, which the handler reports as an
						// unknown error.
						msg.obj = app.getResult("http://api.example/action/json_201411/guanai_quanzi.jsp", params, "errorCode");
					} catch (AppException e) {
						e.printStackTrace();
					} catch (Exception e){
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			// Hiding the submit button until the handler restores it blocks a second submission
			// while one is in flight.
			tvSubmit.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		case R.id.ster_btn_add:
			// The input is trimmed and blank input is ignored; a tag already in the list is
			// rejected by add, and the text field is not cleared either way.
			String label = etLabel.getText().toString().trim();
			if(!StringUtils.isEmpty(label)){
				gridAdapter.add(label);
				gridAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Keeps the tag strings in an ArrayList that is shared with the activity through getLabels,
	 * and draws each tag as a centred TextView.
	 */
	public class MyGridViewAdapter extends BaseAdapter{

		Context context;
		ArrayList<String> labels;
		public MyGridViewAdapter(Context context, JSONArray jsonArray){
			this.context = context;
			labels = new ArrayList<String>();
			for (int i=0; i<jsonArray.length(); i++){
				labels.add(jsonArray.optJSONObject(i).optString("tag_name"));
			}
		}
		/**
		 * Joins the non-empty labels with commas and then drops the trailing comma; for example
		 * ["a", "", "b"] builds "a,b," and returns "a,b".
		 */
		public String getLabelString(){
			String string = "";
			for(String label : labels){
				if(!StringUtils.isEmpty(label)){
					string += (label + ",");
				}
			}
			return StringUtils.isEmpty(string) ? "" : string.substring(0, string.length()-1);
		}
		public ArrayList<String> getLabels(){
			return labels;
		}
		public String remove(int i){
			return labels.remove(i);
		}
		public boolean add(String label){
			// Returns false without adding when an equal string is already present; the comparison
			// is exact and case-sensitive.
			return labels.contains(label) ? false : labels.add(label);
		}
		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public String getItem(int position) {
			return labels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on each call and convertView is never reused.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			TextView tvLabel = new TextView(context);
			tvLabel.setGravity(Gravity.CENTER);
			tvLabel.setPadding(0, 12, 0, 12);
			tvLabel.setTextColor(getResources().getColor(R.color.base_black3));
			tvLabel.setLayoutParams(params);
			tvLabel.setBackgroundResource(R.drawable.corner_gray_stroke_white_purple_bg_selector);
			tvLabel.setText(getItem(position));
			return tvLabel;
		}
		
	}
}
