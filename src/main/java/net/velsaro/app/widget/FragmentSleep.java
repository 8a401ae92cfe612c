/*
 * Loads the sleep list for the member shown in MyFamily on a worker thread. A Handler takes the
 * JSON reply and passes its newest record to changeData. changeData writes the total and effective
 * hours, date and quality, and sets the ring to effective hours over total hours. A missing
 * record, or an empty list, resets every field to "--" with an empty ring. A failed call, or a
 * reply without "type" true, shows a toast and leaves the fields as they were.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.MyFamily;
import net.tellatra.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sleep card of MyFamily: the member's latest sleep record, the ring filled by the effective
 * share of the total sleep. Its report, input and history rows are handled by MyFamily.onClick
 * (Sleep, SleepRecord, SleepHistory).
 */
public class FragmentSleep extends Fragment {
	private Context context;
	private AppContext app;
	private TextView tvTime;
	private TextView tvTotal;
	private TextView tvEffective;
	private TextView tvStatus;
	private DrawChart drawChart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		app = (AppContext) context.getApplicationContext();
		View v = inflater.inflate(R.layout.my_family_sleep, null);
		tvTime = (TextView) v.findViewById(R.id.family_sleep_tv_time);
		tvTotal = (TextView) v.findViewById(R.id.family_sleep_tv_total);
		tvEffective = (TextView) v.findViewById(R.id.family_sleep_tv_effective);
		tvStatus = (TextView) v.findViewById(R.id.family_sleep_tv_status);
		drawChart = (DrawChart) v.findViewById(R.id.family_sleep_drawchart);
		Resources res = context.getResources();
		drawChart.setBkgndArcColor(res.getColor(R.color.light10));
		drawChart.setProgressColor(res.getColor(R.color.gold));
		// The data loads each time the view is made, so a recreated card fetches again.
		loadData();
		return v;
	}

	/**
	 * The newest record of getsleeplist (the list comes newest first) for the member MyFamily
	 * shows.
	 */
	private void loadData() {
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(131081);
				// MyFamily.userid is read once on the worker thread, so the request parameters and
				// the key name the same member even if it changes meanwhile.
				final int forUserId = MyFamily.userid;
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getsleeplist");
						put("userid", app.getLoginUid());
						put("foruserid", forUserId);
					}
				};
				// The key combines the action, the login uid and the member id, so each viewer and
				// member pair has its own key.
				String key = "getsleeplist" + app.getLoginUid() + "_for" + forUserId;
				try {
					// If the call throws, msg.obj stays null and the handler shows the load-failed
					// toast.
					msg.obj = app.getJSONObject(key,
							"http://api.health.example/action/json_201411/sleep.jsp",
							true, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131081:
				JSONObject dataObject = (JSONObject) msg.obj;
				if (dataObject == null) {
					Util.toastS(context, R.string.load_failed);
				} else if (dataObject.optBoolean("type", false)) {
					JSONArray records = dataObject.optJSONArray("jsonarray");
					// A missing array, or an empty one, gives null, and changeData then shows the
					// reset state.
					changeData(records == null ? null : records.optJSONObject(0));
				} else {
					Util.toastS(context, dataObject.optString("msg",
							context.getString(R.string.unknow_error)));
				}
				break;
			}
		}
	};

	/**
	 * A null record (the member has none) resets every field to "--".
	 */
	private void changeData(JSONObject record) {
		if (record != null) {
			double sleepTotal = record.optDouble("sleep_zong", 0);
			double sleepEffective = record.optDouble("sleep_youxiao", 0);
			// Effective sleep is never shown above the total: the total is raised to match it, so
			// the ring stops just short of full.
			if (sleepTotal < sleepEffective)
				sleepTotal = sleepEffective;
			tvTotal.setText(String.format("%1.1f", sleepTotal));
			tvEffective.setText(String.format("%1.1f", sleepEffective));
			tvTime.setText(record.optString("sleepdate"));
			tvStatus.setText(record.optString("sleep_zhiliang", "--"));
			// The 0.001 avoids a division by zero. With total 8 and effective 6: 6/8.001*360 =
			// 269.97, cast to 269. Equal values of 8 give 359. Zeros give 0.
			drawChart.setPos((int) (sleepEffective / (0.001 + sleepTotal) * 360));
			drawChart.Animation(800);
		} else {
			tvTotal.setText("--");
			tvEffective.setText("--");
			tvTime.setText("--");
			tvStatus.setText("--");
			drawChart.setPos(0);
		}
	}
}
