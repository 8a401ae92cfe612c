/*
 * Binds Doc message records to rows of a caller-supplied layout, showing each record's formatted
 * push time and its content. Views are held in the row tag for reuse.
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

import net.velsaro.app.api.AjaxXml;
import net.velsaro.app.api.Doc;

public class ListView_xiaoxi_Adapter extends BaseAdapter {
	private LayoutInflater listContainer; 
	private int itemViewResource; 
	private String nowtext = "";
	private List<Doc> listItems;
	private Context mContext;
	static class ListItemView { 
		public TextView xinxi_title;
		public TextView xinxi_title2;
		public TextView xinxi_title3;
		public TextView xinxi_info_text;
		public ImageView xinxi_info_image;
	}

	public ListView_xiaoxi_Adapter(Context c, List<Doc> data, int resource) {
		this.mContext = c;
		this.listContainer = LayoutInflater.from(c);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	public int getCount() {
		return listItems.size();
	}
	/**
	 * Returns the boxed position rather than the Doc.
	 */
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return 0;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView;
		// Only the first title, third title and image are looked up, so the holder's other fields
		// stay null.
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.xinxi_title = (TextView) convertView.findViewById(R.id.xinxi_title);
			listItemView.xinxi_title3 = (TextView) convertView.findViewById(R.id.xinxi_title3);
			listItemView.xinxi_info_image = (ImageView) convertView.findViewById(R.id.xinxi_info_image);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Doc doc = listItems.get(position);

		// Both texts are set on every call so recycled rows show the current record; the image
		// view is left as the layout or an earlier row set it.
		listItemView.xinxi_title.setText(AjaxXml.Get_Date(doc.get("pushtime"), "YY04-MM-DD"));
		listItemView.xinxi_title3.setText(doc.get("content"));
		return convertView;
	}

}
