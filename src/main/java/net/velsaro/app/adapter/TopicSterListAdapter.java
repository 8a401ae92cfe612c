/*
 * Renders a JSONArray of topics as topic_ster_item rows with a head picture, article_title,
 * time_str and comment_num, tagging each row with its fs_type. addData merges more topics by
 * fs_art_id: a topic already present is overwritten at its position, and a new one is appended.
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

/**
 * 话题适配器
 */
public class TopicSterListAdapter extends BaseAdapter {
	private Context context;
	private BitmapManager bmpManager;
	private JSONArray array;

	public TopicSterListAdapter(Context context, JSONArray array) {
		this.context = context;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.pic1));
		// The array is kept by reference, so addData changes the same array the caller passed in.
		this.array = array;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int i) {
		return array.optJSONObject(i);
	}

	@Override
	public long getItemId(int i) {
		// A topic without fs_art_id reports id 0. Such topics therefore all match one another in
		// contains().
		return getItem(i).optLong("fs_art_id", 0);
	}

	public void addData(JSONArray jsonArray) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				int index = contains(jsonObject.optInt("fs_art_id"));
				if (index != -1) {
					array.put(index, jsonObject);
				} else {
					array.put(jsonObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan that returns the first match or -1. addData runs it once per incoming topic, so
	 * merging n topics into m rows costs about n times m comparisons.
	 */
	public int contains(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int i, View view, final ViewGroup viewGroup) {
		JSONObject object = getItem(i);
		view = LayoutInflater.from(context).inflate(R.layout.topic_ster_item,
				viewGroup, false);
		// 加载话题头像
		String url = object.optString("art_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			ImageView ivLogo = (ImageView) view
					.findViewById(R.id.topic_iv_logo);
			bmpManager.loadBitmap(url, ivLogo);
		}
		TextView textView = (TextView) view.findViewById(R.id.topic_tv_title);
		textView.setText(object.optString("article_title"));
		textView = (TextView) view.findViewById(R.id.topic_tv_time);
		textView.setText(object.optString("time_str"));
		textView = (TextView) view.findViewById(R.id.topic_tv_comment);
		textView.setText(object.optString("comment_num"));
		// The row tag holds fs_type as an Integer, which is 0 when the key is absent.
		view.setTag(object.optInt("fs_type"));
		return view;
	}
}
