/*
 * Binds a list of Doc records to rows of a layout chosen by the caller, reading text fields, a
 * timestamp, an avatar URL and a JSON-encoded picture list from each record. Every getView call
 * inflates a new row, fills in title, intro, time and comment count, loads up to three thumbnails
 * that open ImageShower on tap, shows flag badges, and links the author area to QuanZi with the
 * record's "fs_id". The adapter keeps a reference to the caller's list and a shared BitmapManager,
 * and holds no other state between calls.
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

import net.tortavia.app.ui.ImageShower;
import net.tortavia.app.ui.QuanZi;
import net.tellatra.util.Util;
import net.velsaro.app.api.Doc;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class PostsAdapter extends BaseAdapter {

	private Context context;
	/**
	 * This is the caller's list itself, so the count and rows follow later changes made to it.
	 */
	private List<Doc> listItems;
	private BitmapManager bmpManager;
	private LayoutInflater listContainer;
	/**
	 * Layout inflated for every row; it must contain every id that getView looks up.
	 */
	private int itemViewResource;
	private int[] ids = { R.id.topic_iv_pic1, R.id.topic_iv_pic2,
			R.id.topic_iv_pic3 };

	public PostsAdapter(Context context, List<Doc> hs, int resource) {
		this.context=context;
		listItems=hs;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ofm_photo_icon));
		listContainer = LayoutInflater.from(context);
		itemViewResource = resource;
	}

	public int getCount() {

		return listItems.size();
	}

	public Object getItem(int position) {

		return listItems.get(position);
	}

	public long getItemId(int position) {

		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated with no parent on every call, so badges and image slots start at
		// the layout defaults and never carry over from another record.
		convertView = LayoutInflater.from(context)
				.inflate(itemViewResource, null);

		Doc item = listItems.get(position);
		// For a null record, the inflated layout is returned unfilled.
		if (item!=null) {
			TextView title = (TextView) convertView
					.findViewById(R.id.topic_tv_title);
			title.setText(item.get("title"));
			TextView intro = (TextView) convertView
					.findViewById(R.id.topic_tv_intro);
			intro.setText(item.get("content"));
			TextView time = (TextView) convertView
					.findViewById(R.id.topic_tv_time);
			// The long "time_str_stamp" is turned into display text by Util.getStandardDate.
			time.setText(Util.getStandardDate(item.getL("time_str_stamp")));
			TextView comment = (TextView) convertView
					.findViewById(R.id.topic_tv_comment);
			// Concatenating with "" turns the int into a String, so setText gets text and not a
			// resource id.
			comment.setText(""+item.getI("comment_num"));
			
			String picPath = item.get("fs_headpic");
			if (!StringUtils.isEmpty(picPath) && picPath.startsWith("http://")) {
				ImageView ivLogo = (ImageView) convertView
						.findViewById(R.id.topic_iv_fslogo);
				bmpManager.loadBitmap(picPath, ivLogo);
			}
			TextView fsname = (TextView) convertView
					.findViewById(R.id.topic_tv_fsname);
			fsname.setText(item.get("fs_name"));
			
			try {
				// "picArr" holds a JSON array as text. If parsing throws, no thumbnails show, but
				// the badges and author link below are still set because the catch covers only
				// this block.
				JSONArray array = new JSONArray(item.get("picArr"));
				// Example: 5 pictures give len 3, filling only the three slots in ids.
				for (int i = 0,len=Math.min(array.length(), ids.length); i < len; i++) {
					picPath = array.optJSONObject(i).optString("file_path");
					if (!StringUtils.isEmpty(picPath)
							&& picPath.startsWith("http://")) {
						ImageView ivLogo = (ImageView) convertView
								.findViewById(ids[i]);
						bmpManager.loadBitmap(picPath, ivLogo);
						ivLogo.setVisibility(View.VISIBLE);
						ivLogo.setTag(array);
						ivLogo.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								JSONArray array = (JSONArray) v.getTag();
								List<String> temp = new ArrayList<String>();
								for (int i = 0; i < array.length()
										&& i < ids.length; i++) {
									// The gallery uses the "file_readme" URLs of at most three
									// pictures. A missing or non-http value gets a fixed fallback
									// so the list stays aligned with the slots, and "_100." is
									// swapped for "_550.".
									String pic = array.optJSONObject(i).optString("file_readme");
									if (StringUtils.isEmpty(pic)
											|| !pic.startsWith("http://")) {
										pic = "http://portal.example";
									}
									if (pic.contains("_100.")) {
										temp.add(pic.replace("_100.", "_550."));
									}else {
										temp.add(pic);
									}
								}
								Intent intent = new Intent(context,
										ImageShower.class);
								intent.putStringArrayListExtra("images",
										(ArrayList<String>) temp);
								// The index of the tapped slot's id becomes the viewer's starting
								// position.
								for (int i = 0; i < ids.length; i++) {
									if (v.getId() == ids[i]) {
										intent.putExtra("position", i);
										break;
									}
								}
								context.startActivity(intent);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (item.getI("is_hot") != 0) {
				convertView.findViewById(R.id.topic_tv_hot).setVisibility(
						View.VISIBLE);
			}
			if (item.getI("is_jing") != 0) {
				convertView.findViewById(R.id.topic_tv_essence).setVisibility(
						View.VISIBLE);
			}
			if (item.getI("is_top") != 0) {
				convertView.findViewById(R.id.topic_tv_top).setVisibility(
						View.VISIBLE);
			}
			if (item.getI("is_new") != 0) {
				convertView.findViewById(R.id.topic_tv_new).setVisibility(
						View.VISIBLE);
			}
			
			LinearLayout llFs = (LinearLayout) convertView
					.findViewById(R.id.topic_ll_fs);
			// "fs_id" is boxed into the tag and unboxed into the "fsid" extra when the author area
			// is tapped.
			llFs.setTag(item.getI("fs_id"));
			llFs.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context, QuanZi.class);
					i.putExtra("fsid", (int) (Integer) v.getTag());
					context.startActivity(i);
				}
			});
		}
		return convertView;
	}

}
