package net.tortavia.app.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Menu rows of HealthManagerActivity: each item is a map with "title" and "img" (a drawable id as
 * text), shown as the title with its icon on the left.
 */
public class ItemAdapter extends BaseAdapter {

	private Context context;
	private List list;

	public ItemAdapter(Context context, List list) {
		this.context = context;
		this.list = list;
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
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTextSize(16);
			row.setPadding(24, 24, 24, 24);
			row.setCompoundDrawablePadding(24);
		}
		Map item = (Map) list.get(position);
		row.setText((String) item.get("title"));
		row.setCompoundDrawablesWithIntrinsicBounds(Integer.parseInt((String) item.get("img")), 0, 0, 0);
		return row;
	}
}
