/*
 * Gives a grid one centered TextView cell per list item; getView reuses the cell the grid passes
 * back, so styling happens once per cell and only the text changes per position.
 */
package net.tortavia.app.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.tortavia.app.ui.util.DataListener;

/**
 * Cells of CardioDistory's grid: each item of the list as text.
 */
public class EcgAdapter extends BaseAdapter {

	private ArrayList list;
	private Activity activity;

	public EcgAdapter(ArrayList list, Activity activity, DataListener listener) {
		this.list = list;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is one of the TextViews built below and is already styled, so only a
		// missing cell is created and styled here.
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(activity);
			cell.setGravity(Gravity.CENTER);
			cell.setTextSize(16);
			cell.setPadding(12, 12, 12, 12);
		}
		// String.valueOf turns a null item into the text "null" instead of throwing.
		cell.setText(String.valueOf(list.get(position)));
		return cell;
	}
}
