/*
 * Shows PrivateCustom records as rows with an image loaded from the record's app file URL, the
 * shop name, the pay time and a text field. A new row is inflated on every call.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jk.himoli.com.cn.R;

import net.velsaro.app.bean.PrivateCustom;
import net.velsaro.app.common.BitmapManager;

/**
 * 私人定制的适配器
 */
public class PrivateCustomListAdapter extends BaseAdapter {
	private List<PrivateCustom> listItems;// 数据集合
	private Context context;// 运行上下文
	private BitmapManager bmpManager;

	public PrivateCustomListAdapter(Context context, List<PrivateCustom> data) {
		this.context = context;
		listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.pic1));
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		// 位置向前偏移一位
		position -= 1;
		if (position >= 0 && position < listItems.size())
			return listItems.get(position);
		else
			return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// getView indexes without the shift, so row p is tagged with the record that getItem(p +
		// 1) returns.
		PrivateCustom mPrivatecustom = listItems.get(position);
		convertView = LayoutInflater.from(context).inflate(
				R.layout.custom_allservice_list2, null);
		ImageView mLogo = (ImageView) convertView
				.findViewById(R.id.iv_custom_listicon);
		bmpManager.loadBitmap(mPrivatecustom.getAppfile(), mLogo);
		TextView tvShopName = (TextView) convertView
				.findViewById(R.id.tv_custom_shop_name);
		tvShopName.setText(mPrivatecustom.getShopname());
		TextView tvTime = (TextView) convertView
				.findViewById(R.id.tv_custom_time);
		tvTime.setText(mPrivatecustom.getPaytime());
		TextView tvJs = (TextView) convertView.findViewById(R.id.tv_custom_js);
		tvJs.setText(mPrivatecustom.getJs());
		convertView.setTag(mPrivatecustom);
		return convertView;
	}

}
