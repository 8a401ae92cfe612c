/*
 * Parses JSON text into an array of user objects and renders each as a tarento_item row with a
 * head picture, a name and the friend_fans_num count. Item ids come from each object's id key. A
 * user without a name is shown with a fixed label plus that id.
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
import org.json.JSONException;
import org.json.JSONObject;

public class TarentoAdapter extends BaseAdapter {
	private Context context;
	private BitmapManager bmpManager;
	private JSONArray array;

	public TarentoAdapter(Context context, String arrayStr) {
		this.context = context;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.logo_default1));
		try {
			array = new JSONArray(arrayStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return array.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// optInt returns 0 when id is absent.
		return getItem(position).optInt("id");
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		JSONObject object = getItem(position);
		view = LayoutInflater.from(context).inflate(R.layout.tarento_item,
				null);
		String imgUrl = object.optString("mem_headpic");
		if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
			ImageView userLogo = (ImageView) view
					.findViewById(R.id.tarento_iv_logo);
			bmpManager.loadBitmap(imgUrl, userLogo);
		}
		TextView textView = (TextView) view.findViewById(R.id.tarento_tv_nick);
		// The imgUrl variable is reused here to hold the display name.
		imgUrl = object.optString("mem_name");
		// An empty or missing mem_name is replaced by the fixed label followed by the item id. For
		// id 42, that is the label followed by 42.
		if (StringUtils.isEmpty(imgUrl)) {
			imgUrl = "游客" + getItemId(position);
		}
		textView.setText(imgUrl);
		textView = (TextView) view.findViewById(R.id.tarento_tv_fans);
		// Concatenating with "" turns the count into text. setText(int) would instead look it up
		// as a resource id.
		textView.setText("" + object.optInt("friend_fans_num", 0));
		return view;
	}
}
