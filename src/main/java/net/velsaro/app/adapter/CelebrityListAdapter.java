/*
 * Fills a ranked member list from a JSON array: each row shows an avatar, a name, an activity
 * count and the position as a 1-based rank. The rows for the first three positions also get
 * coloured rings. Rows are inflated fresh on every getView call and read their data straight from
 * the array through getItem.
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

import jk.himoli.com.cn.R;

import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CelebrityListAdapter extends BaseAdapter {
	private Context context;
	private JSONArray array;
	private BitmapManager bmpManager;

	public CelebrityListAdapter(Context mContext, JSONArray dataArray) {
		context = mContext;
		array = dataArray;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.pic1));
	}

	public int getCount() {
		// A null array is treated as an empty list instead of failing.
		return array != null ? array.length() : 0;
	}

	public JSONObject getItem(int position) {
		return array.optJSONObject(position);
	}

	public long getItemId(int position) {
		// The row id is the member's mem_userid, or 0 when that field is missing.
		return getItem(position).optLong("mem_userid");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new row.
		View view = LayoutInflater.from(context).inflate(
				R.layout.celebrity_item, null);

		JSONObject jsonObject = getItem(position);

		String url = jsonObject.optString("mem_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			ImageView ivLogo = (ImageView) view
					.findViewById(R.id.celebrity_iv_icon);
			bmpManager.loadBitmap(url, ivLogo);
		}

		TextView textView = (TextView) view.findViewById(R.id.celebrity_tv_nick);
		textView.setText(jsonObject.optString("mem_name"));
		textView = (TextView) view.findViewById(R.id.celebrity_tv_topic);
		// The article count follows a fixed label and shows 0 when the field is missing.
		textView.setText("活跃度：" + jsonObject.optInt("fs_article_num", 0));

		textView = (TextView) view.findViewById(R.id.celebrity_tv_rank);
		// Positions 0, 1 and 2 get red, green and blue rings; later rows keep the layout's
		// background.
		if (position == 0) {
			textView.setBackgroundResource(R.drawable.red_ring);
		} else if (position == 1) {
			textView.setBackgroundResource(R.drawable.green_ring);
		} else if (position == 2) {
			textView.setBackgroundResource(R.drawable.blue_ring);
		}
		// The rank is 1-based, so position 4 shows "5".
		textView.setText((position + 1) + "");

		return view;
	}

}
