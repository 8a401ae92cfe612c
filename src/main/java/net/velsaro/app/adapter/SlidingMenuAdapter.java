/*
 * Binds Doc entries to sliding-menu rows, each with an icon resource from "img", a label from
 * "name" and a red badge that shows when "red" is positive. Rows are inflated only when no view is
 * offered for reuse, and the child views are cached in a ViewHolder kept in the row tag.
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

public class SlidingMenuAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private int itemViewResource;
	private List<Doc> listItems;

	public SlidingMenuAdapter(Context context, List<Doc> data,int resource) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		ViewHolder holder;
		// A reused view already carries its ViewHolder in its tag. Only a null view is inflated
		// and tagged.
		if (convert == null) {
			convert = mInflater.inflate(itemViewResource, null);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convert.findViewById(R.id.iv_icon);
			holder.tvName = (TextView) convert.findViewById(R.id.tv_text);
			holder.tvRed = (TextView) convert.findViewById(R.id.tv_red);
			convert.setTag(holder);
		} else {
			holder = (ViewHolder) convert.getTag();
		}
		Doc doc = listItems.get(position);
		// The "img" value is used directly as a drawable resource id.
		holder.ivIcon.setImageResource(doc.getI("img"));
		holder.tvName.setText(doc.get("name"));
		// 有未读数量时显示红点
		holder.tvRed.setVisibility(doc.getI("red").intValue()>0?View.VISIBLE:View.INVISIBLE);
		return convert;
	}

	/**
	 * It is static so it holds no reference to the adapter.
	 */
	static class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvRed;
	}
}
