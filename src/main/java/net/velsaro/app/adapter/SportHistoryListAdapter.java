/*
 * Shows sport history rows, each a map of display strings plus an Integer type, in a recycled cell
 * layout. Type 0 shows steps and distance; any other value shows minutes and hides the distance
 * block.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jk.himoli.com.cn.R;

public class SportHistoryListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private Resources mResources;

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * Held by reference; the keys read are type, time, kcal, all_data, distance and minite, and
	 * all except type must hold CharSequence values.
	 */
	private ArrayList<HashMap<String, Object>> mData;

	/**
	 * Stored as the cell's tag so a recycled cell skips findViewById.
	 */
	static class ViewHolder {
		TextView time;
		TextView step;
		TextView kcal;
		TextView distance;
		TextView status;
		TextView step_hint;
		LinearLayout ll_distance;
	}

	public SportHistoryListAdapter(ArrayList<HashMap<String, Object>> mData,
			Context mContext) {
		super();
		this.mData = mData;
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		mResources = mContext.getResources();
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
		// The position is used as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.my_family_sports_cout_list_cell, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.step = (TextView) convertView.findViewById(R.id.tv_step);
			holder.kcal = (TextView) convertView.findViewById(R.id.tv_kcal);
			holder.distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			holder.status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.step_hint = (TextView) convertView
					.findViewById(R.id.tv_step_hint);
			holder.ll_distance = (LinearLayout) convertView
					.findViewById(R.id.ll_distance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> item = mData.get(position);
		// type must be present, since unboxing a null Integer throws. Both branches set the hint
		// text and distance visibility, because a recycled cell may still show the other mode.
		Integer type = (Integer) item.get("type");
		holder.time.setText((CharSequence) item.get("time"));
		holder.kcal.setText((CharSequence) item.get("kcal"));
		if (type == 0) {
			holder.step_hint.setText("步数[step]");
			holder.ll_distance.setVisibility(View.VISIBLE);
			holder.step.setText((CharSequence) item.get("all_data"));
			holder.distance.setText((CharSequence) item.get("distance"));
		} else {
			holder.step_hint.setText("分钟[min]");
			holder.ll_distance.setVisibility(View.GONE);
			holder.step.setText((CharSequence) item.get("minite"));
		}
		return convertView;
	}

}
