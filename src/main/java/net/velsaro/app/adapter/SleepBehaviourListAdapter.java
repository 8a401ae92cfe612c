/*
 * Shows a list of sleep records, each a map: "time" is set on its TextView as it is, while
 * "sleep_zong", "sleep_youxiao" and "sleep_zhiliang" are put into string resources. Rows are
 * recycled with a ViewHolder kept in the row's tag, so each inflated row looks up its views only
 * once.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jk.himoli.com.cn.R;

/**
 * Rows of sleep records. Each row is a map of Strings: "time" (the record's createtime),
 * "sleep_zong" (total hours), "sleep_youxiao" (effective hours) and "sleep_zhiliang" (quality).
 */
public class SleepBehaviourListAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * The caller's list is kept as given, not copied.
	 */
	private ArrayList<HashMap<String, Object>> mData;

	static class ViewHolder {
		TextView time;
		TextView total;
		TextView effective;
		TextView quality;
	}

	public SleepBehaviourListAdapter(ArrayList<HashMap<String, Object>> mData,
			Context mContext) {
		super();
		this.mData = mData;
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row stores its four TextViews in a holder set as its tag; a recycled row reads
		// them back, which works because every row is inflated here.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.my_family_sleep_history_cell, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.sleep_cell_tv_time);
			holder.total = (TextView) convertView.findViewById(R.id.sleep_cell_tv_total);
			holder.effective = (TextView) convertView
					.findViewById(R.id.sleep_cell_tv_effective);
			holder.quality = (TextView) convertView
					.findViewById(R.id.sleep_cell_tv_quality);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> item = mData.get(position);
		// The cast needs "time" to hold a CharSequence such as a String; any other type throws
		// ClassCastException.
		holder.time.setText((CharSequence) item.get("time"));
		// These values are format arguments, so they need not be Strings.
		holder.total.setText(mContext.getString(R.string.sleep_cell_total,
				item.get("sleep_zong")));
		holder.effective.setText(mContext.getString(
				R.string.sleep_cell_effective, item.get("sleep_youxiao")));
		holder.quality.setText(mContext.getString(R.string.sleep_cell_quality,
				item.get("sleep_zhiliang")));
		return convertView;
	}

}
