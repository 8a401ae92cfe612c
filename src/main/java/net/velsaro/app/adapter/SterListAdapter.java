/*
 * Builds one ster_item row for each object in a JSONArray, showing its head picture, fs_name and
 * fs_num count. A row's identity is the object's fs_id, and contains() scans for it to find a
 * position. Every row loads its image through the one BitmapManager created in the constructor.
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

/**
 * 群组适配器
 */
public class SterListAdapter extends BaseAdapter{
	private Context context;
	private JSONArray array;
	private BitmapManager bmpManager;
	
	public SterListAdapter(Context mContext, JSONArray dataArray) {
		context = mContext;
		array = dataArray;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.pic1));
	}

	@Override
	public int getCount() {
		// A null or empty array gives a count of zero instead of failing.
		if (array != null && array.length() > 0) {
			return array.length();
		}
		return 0;
	}

	@Override
	public JSONObject getItem(int position) {
		return array.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// optLong returns 0 when fs_id is absent, so every entry without it reports id 0.
		return getItem(position).optLong("fs_id");
	}
	
	/**
	 * Linear scan that returns the first matching position, or -1 if there is none; for fs_ids [5,
	 * 9, 9], searching for 9 returns 1.
	 */
	public int contains(long id) {
		for(int i=0;i<getCount();i++){
			if (getItemId(i) == id) {
				return i ;
			}
		}
		return -1;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater=LayoutInflater.from(context);
		View item=inflater.inflate(R.layout.ster_item, null);
		JSONObject jsonObject = getItem(position);
		String imgUrl = jsonObject.optString("fs_headpic");
		if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
			ImageView ivLogo = (ImageView) item.findViewById(R.id.ster_iv_logo);
			bmpManager.loadBitmap(imgUrl, ivLogo);
		}
		TextView textView = (TextView) item.findViewById(R.id.ster_tv_name);
		String fsName = jsonObject.optString("fs_name");
		textView.setText(fsName);
		textView = (TextView) item.findViewById(R.id.ster_tv_note);
		// fs_num defaults to 0, so a missing count still shows "0" followed by the fixed suffix.
		String fsNum = String.valueOf(jsonObject.optInt("fs_num", 0));
		textView.setText(fsNum + "关注");
		return item;
	}
	
}
