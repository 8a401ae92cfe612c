/*
 * Binds a list of Doc sport records to rows of a caller-supplied layout, showing the sport_item,
 * am_data, pushtime, distance and kcal fields as text.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jk.himoli.com.cn.R;

import net.velsaro.app.api.Doc;

public class ListView_sports_Adapter extends BaseAdapter {
	private LayoutInflater listContainer; 
	private int itemViewResource; 
	private String nowtext = "";
	private List<Doc> listItems;
	private Context mContext;
	/**
	 * Keeps the row's text views in the row's tag so a recycled row skips the findViewById calls.
	 */
	static class ListItemView { 
		public TextView baogaoid;
		public TextView bushu;
		public TextView shijian;
		public TextView juli;
		public TextView kcal;
		public ImageView xinxi_info_image;
	}

	public ListView_sports_Adapter(Context c, List<Doc> data, int resource) {
		this.mContext = c;
		this.listContainer = LayoutInflater.from(c);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	public int getCount() {
		return listItems.size();
	}
	/**
	 * Returns the position itself, boxed, not the Doc at that position.
	 */
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return 0;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView;
		// A row is inflated and its views looked up only when no recycled view is offered;
		// otherwise the holder stored in its tag is reused.
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();

			listItemView.baogaoid = (TextView) convertView.findViewById(R.id.baogaoid);
			listItemView.bushu = (TextView) convertView.findViewById(R.id.bushu);
			listItemView.shijian = (TextView) convertView.findViewById(R.id.shijian);
			listItemView.juli = (TextView) convertView.findViewById(R.id.juli);
			listItemView.kcal = (TextView) convertView.findViewById(R.id.kcal);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Doc doc = listItems.get(position);

		// The row's Doc becomes the tag of the first text view. Every field is set on each call,
		// so a recycled row never keeps text from the record it showed before.
		listItemView.baogaoid.setTag(doc);
		listItemView.baogaoid.setText(doc.get("sport_item"));
		listItemView.bushu.setText(doc.get("am_data"));
		listItemView.shijian.setText(doc.get("pushtime"));
		listItemView.juli.setText(doc.get("distance"));
		listItemView.kcal.setText(doc.get("kcal"));
		return convertView;
	}

}
