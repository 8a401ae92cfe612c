/*
 * Renders the topics in the "artArr" array of a JSON object as topic_item rows. Each row shows a
 * group picture, up to three topic pictures, flag labels, text fields and a tappable group area.
 * Tapping a topic picture opens ImageShower with the list of picture URLs and the tapped index.
 * Tapping the group area opens QuanZi with the topic's fs_id. addData writes into that same artArr
 * array, replacing topics whose fs_art_id is already present and appending the rest.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.ImageShower;
import net.tortavia.app.ui.QuanZi;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题适配器
 */
public class TopicListAdapter extends BaseAdapter {

	private Context context;
	private JSONObject json;
	private JSONArray array;
	private AppContext appContext;
	private BitmapManager bmpManager;
	/**
	 * The three picture slots of a row. A slot's index here is the position handed to ImageShower,
	 * and the array length caps a row at three pictures.
	 */
	private int[] ids = new int[] { R.id.topic_iv_pic1, R.id.topic_iv_pic2,
			R.id.topic_iv_pic3 };

	public TopicListAdapter(Context context, JSONObject json) {
		this.context = context;
		appContext = (AppContext) context.getApplicationContext();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.pic1));
		this.json = json;
		this.array = json.optJSONArray("artArr");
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
		// A topic without fs_art_id reports id 0.
		return getItem(i).optLong("fs_art_id", 0);
	}

	public void addData(JSONArray jsonArray) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				int index = contains(jsonObject.optInt("fs_art_id"));
				if (index != -1) {
					// Replaces the existing topic at its current position, so the order the user
					// sees stays the same.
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
	 * Linear scan that returns the first position with a matching fs_art_id, or -1. addData calls
	 * it once per incoming topic.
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
		view = LayoutInflater.from(context).inflate(R.layout.topic_item,
				viewGroup, false);
		// 加载群组图片
		String url = object.optString("fs_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			ImageView ivLogo = (ImageView) view
					.findViewById(R.id.topic_iv_fslogo);
			bmpManager.loadBitmap(url, ivLogo);
		}
		// 加载话题图片
		JSONArray picArray = object.optJSONArray("picArr");
		// Bounded by both the picture count and ids.length, so a fourth picture is never shown.
		for (int j = 0; j < picArray.length() && j < ids.length; j++) {
			url = picArray.optJSONObject(j).optString("file_path");
			// A single picture uses the larger file variant. For example, a_100.jpg becomes
			// a_550.jpg, and the view is widened to full width below.
			if (picArray.length() == 1 && url.contains("_100.")) {
				url = url.replace("_100.", "_550.");
			}
			if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
				ImageView ivLogo = (ImageView) view.findViewById(ids[j]);
				if (picArray.length() == 1) {
					ivLogo.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					ivLogo.setAdjustViewBounds(true);
					ivLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				bmpManager.loadBitmap(url, ivLogo);
				ivLogo.setVisibility(View.VISIBLE);
				// The whole picArr is stored on each picture view, so the click handler can
				// rebuild the list from the view alone.
				ivLogo.setTag(picArray);
				ivLogo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONArray array = (JSONArray) v.getTag();
						List<String> strings = new ArrayList<String>();
						String url;
						for (int i = 0; i < array.length() && i < ids.length; i++) {
							url = array.optJSONObject(i).optString(
									"file_readme");
							if (StringUtils.isEmpty(url)
									|| !url.startsWith("http://")) {
								url = "http://images.example";
							}
							if (url.contains("_100.")) {
								strings.add(url.replace("_100.", "_550."));
							} else {
								strings.add(url);
							}
						}
						Intent intent = new Intent(context, ImageShower.class);
						intent.putStringArrayListExtra("images",
								(ArrayList<String>) strings);
						// The position is the tapped view's index in ids. For example, tapping
						// topic_iv_pic2 sends 1.
						for (int j = 0; j < ids.length; j++) {
							if (v.getId() == ids[j]) {
								intent.putExtra("position", j);
								break;
							}
						}
						context.startActivity(intent);
					}
				});
			}
		}
		// 热门
		if (object.optInt("is_hot", 0) != 0) {
			view.findViewById(R.id.topic_tv_hot).setVisibility(View.VISIBLE);
		}
		// 精华
		if (object.optInt("is_jing", 0) != 0) {
			view.findViewById(R.id.topic_tv_essence)
					.setVisibility(View.VISIBLE);
		}
		// 置顶
		if (object.optInt("is_top", 0) != 0) {
			view.findViewById(R.id.topic_tv_top).setVisibility(View.VISIBLE);
		}
		// 最新
		if (object.optInt("is_new", 0) != 0) {
			view.findViewById(R.id.topic_tv_new).setVisibility(View.VISIBLE);
		}
		TextView textView = (TextView) view.findViewById(R.id.topic_tv_title);
		textView.setText(object.optString("title", "话题"));
		textView = (TextView) view.findViewById(R.id.topic_tv_intro);
		textView.setText(object.optString("content"));
		textView = (TextView) view.findViewById(R.id.topic_tv_fsname);
		textView.setText(object.optString("fs_name"));
		textView = (TextView) view.findViewById(R.id.topic_tv_time);
		textView.setText(object.optString("time_str"));
		textView = (TextView) view.findViewById(R.id.topic_tv_comment);
		textView.setText(object.optString("comment_num"));
		LinearLayout llFs = (LinearLayout) view.findViewById(R.id.topic_ll_fs);
		// fs_id is stored as an Integer tag and unboxed in the listener. A missing fs_id is sent
		// as 0.
		llFs.setTag(object.optInt("fs_id"));
		llFs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, QuanZi.class);
				intent.putExtra("fsid", (Integer) v.getTag());
				context.startActivity(intent);
			}
		});
		// The row tag holds fs_type as an Integer.
		view.setTag(object.optInt("fs_type"));
		return view;
	}
}
