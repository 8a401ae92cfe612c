/*
 * Fetches the login user's task list on a worker thread and passes the JSON reply to a Handler,
 * which picks one task and fills the title, summary, picture, status text and ring. taskId is the
 * only state shared with the click listener: showTask sets it or clears it, and a tap opens the
 * detail screen only while it holds an id. changeData needs the views from onCreateView, so it
 * does nothing when it is called earlier.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.GuanaiTaskDetail;
import net.tellatra.util.Util;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The care card of MyFamily, shown on the login user's own page: the user's current care task
 * from the task list of the care tab (the first one in progress, else the first one), the ring
 * filled by its progress ("taskPercent", e.g. "1/3"). A tap opens the task in GuanaiTaskDetail.
 */
public class FragmentCare extends Fragment {
	private Context context;
	private AppContext app;
	private TextView tvTitle, tvSummary, tvStatus;
	private ImageView ivPic;
	private DrawChart drawChart;
	private BitmapManager bmpManager;
	/**
	 * This holds the id of the task shown now. It is null when the list is empty or missing, and
	 * then a tap does nothing.
	 */
	private String taskId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		app = (AppContext) context.getApplicationContext();
		// The default logo is shown while a task picture loads. It is also shown when the task has
		// no usable picture address.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.logo_default1));
		View v = inflater.inflate(R.layout.my_family_care, null);
		tvTitle = (TextView) v.findViewById(R.id.family_care_tv_title);
		tvSummary = (TextView) v.findViewById(R.id.family_care_tv_summary);
		tvStatus = (TextView) v.findViewById(R.id.family_care_tv_status);
		ivPic = (ImageView) v.findViewById(R.id.family_care_iv_pic);
		drawChart = (DrawChart) v.findViewById(R.id.family_care_drawchart);
		Resources res = context.getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		drawChart.setProgressColor(res.getColor(R.color.gold));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!StringUtils.isEmpty(taskId)) {
					Intent intent = new Intent(context, GuanaiTaskDetail.class);
					intent.putExtra("taskId", taskId);
					startActivity(intent);
				}
			}
		});
		changeData();
		return v;
	}

	/**
	 * Reloads the task list: when the card's view is made, and when MyFamily shows the card as the
	 * first page. Before the card has its views there is nothing to fill.
	 */
	public void changeData() {
		// drawChart is set only in onCreateView, so a null value here means the card has no views
		// yet.
		if (drawChart == null)
			return;
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(131081);
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getTaskList");
						put("userid", app.getLoginUid());
					}
				};
				// The key adds the login uid to the action name, so each login user gets a
				// separate key.
				String key = "getTaskList" + app.getLoginUid();
				try {
					// If the call throws, msg.obj stays null and the handler shows the load-failed
					// toast.
					msg.obj = app.getJSONObject(key,
							"http://service.example/action/json/task.jsp", true,
							params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * A Handler built with no Looper argument runs handleMessage on the thread that created the
	 * fragment. That is where the worker thread's reply is applied to the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131081:
				JSONObject dataObject = (JSONObject) msg.obj;
				if (dataObject == null) {
					Util.toastS(context, R.string.load_failed);
				} else if (dataObject.optBoolean("type", false)) {
					showTask(dataObject.optJSONArray("dataArray"));
				} else {
					Util.toastS(context, dataObject.optString("msg",
							context.getString(R.string.unknow_error)));
				}
				break;
			}
		}
	};

	private void showTask(JSONArray tasks) {
		JSONObject task = null;
		if (tasks != null) {
			for (int i = 0; i < tasks.length(); i++) {
				if ("1".equals(tasks.optJSONObject(i).optString("taskStatus"))) {
					task = tasks.optJSONObject(i);
					break;
				}
			}
			// When no task has taskStatus "1", the first task is used. An empty array gives null
			// here and the card shows "no task".
			if (task == null)
				task = tasks.optJSONObject(0);
		}
		if (task == null) {
			taskId = null;
			tvTitle.setText(R.string.care_no_task);
			tvSummary.setText("");
			tvStatus.setText("--");
			ivPic.setImageResource(R.drawable.logo_default1);
			drawChart.setPos(0);
			return;
		}
		taskId = task.optString("taskId");
		tvTitle.setText(task.optString("taskTitle"));
		tvSummary.setText(task.optString("taskSummary"));
		String imgUrl = task.optString("taskPic");
		if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
			bmpManager.loadBitmap(imgUrl, ivPic);
		} else {
			ivPic.setImageResource(R.drawable.logo_default1);
		}
		// taskStatus "0" unclaimed, "1" in progress (taskPercent done/all), "2" done
		String status = task.optString("taskStatus");
		// Status "2" fills the ring at 359, which draws full. Status "1" computes done*359/all in
		// integers, capped at 359: "1/3" gives 119, "3/3" 359 and "5/3" 359. A malformed text, or
		// a total of 0, leaves the ring at 0.
		int pos = 0;
		if ("2".equals(status)) {
			tvStatus.setText(R.string.care_task_done);
			pos = 359;
		} else if ("1".equals(status)) {
			String percent = task.optString("taskPercent");
			tvStatus.setText(percent);
			String[] parts = percent.split("/");
			if (parts.length == 2) {
				int all = StringUtils.toInt(parts[1], 0);
				if (all > 0)
					pos = Math.min(359, StringUtils.toInt(parts[0], 0) * 359 / all);
			}
		} else {
			tvStatus.setText(R.string.care_task_unclaimed);
		}
		drawChart.setPos(pos);
		// setPos stores the target first, and Animation then grows the arc from 0 up to it over
		// 800 ms.
		drawChart.Animation(800);
	}
}
