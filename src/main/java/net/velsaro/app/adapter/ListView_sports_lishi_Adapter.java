/*
 * Binds Doc history records to rows of a caller-supplied layout and reuses recycled rows through a
 * holder kept in the row tag. Each row shows a date line, kcal over distance, the am_data field, a
 * fixed caption and the sport item.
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

public class ListView_sports_lishi_Adapter extends BaseAdapter {
	private LayoutInflater listContainer; 
	private int itemViewResource; 
	private String nowtext = "";
	private List<Doc> listItems;
	private Context mContext;
	static class ListItemView { 
		public TextView lishi_time;
		public TextView lishi_kcal;
		public TextView lishi_bushu;
		public TextView lishi_biaoti;
		public TextView lishi_lanmu;
		public ImageView xinxi_info_image;
	}

	public ListView_sports_lishi_Adapter(Context c, List<Doc> data, int resource) {
		this.mContext = c;
		this.listContainer = LayoutInflater.from(c);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	public int getCount() {
		return listItems.size();
	}
	/**
	 * Returns the boxed position, not the Doc.
	 */
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return 0;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView;
		// Views are looked up once per inflated row; recycled rows take the holder from their tag.
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.lishi_time = (TextView) convertView.findViewById(R.id.lishi_time);
			listItemView.lishi_kcal = (TextView) convertView.findViewById(R.id.lishi_kcal);
			listItemView.lishi_bushu = (TextView) convertView.findViewById(R.id.lishi_bushu);
			listItemView.lishi_biaoti = (TextView) convertView.findViewById(R.id.lishi_biaoti);
			listItemView.lishi_lanmu = (TextView) convertView.findViewById(R.id.lishi_lanmu);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Doc doc = listItems.get(position);

		listItemView.lishi_time.setTag(doc);
		
		// The date comes from AjaxXml.Get_Date with the pattern passed as it stands. When
		// AjaxXml.getDouble gives qita_kcal above zero, four spaces, a label and that value with a
		// Kcal suffix are appended.
		String bb=AjaxXml.Get_Date(doc.get("pushtime"), "YY04-MM-DD");
		if(AjaxXml.getDouble(doc.get("qita_kcal"))>0){
			bb=bb+"    其他录入总消耗:"+doc.get("qita_kcal")+"Kcal";
		}
		listItemView.lishi_time.setText(bb);
		// Kcal and distance share one view, joined by a slash; 120 and 3.5 give "120/3.5", in the
		// order the fixed caption below names them.
		listItemView.lishi_kcal.setText(doc.get("kcal")+"/"+doc.get("distance"));
		listItemView.lishi_bushu.setText(doc.get("am_data"));
		listItemView.lishi_biaoti.setText("消耗（kcal）/公里数（km）");
		listItemView.lishi_lanmu.setText(doc.get("sport_item"));
		return convertView;
	}

}
