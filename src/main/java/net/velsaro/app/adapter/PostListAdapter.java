/*
 * Presents one post feed built from three JSON arrays of the response object: pinned items
 * ("zhidingArr"), notices ("gonggaoArr") and ordinary posts ("artArr"), shown as one list in that
 * order. getItem turns a list position into an array and an offset, and getCount, getItemId,
 * contains and getView all go through that mapping. Pinned and notice rows get a title-only layout
 * with a badge. Ordinary rows get the full post layout with author avatar, up to three thumbnails
 * that open an image viewer, and flag badges. addData merges a later page into the same arrays by
 * article id, so positions can shift after it runs.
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
import net.tortavia.app.ui.PersonalHomepage;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostListAdapter extends BaseAdapter {

	private JSONArray topArray;
	private JSONArray noticeArray;
	private JSONArray array;
	private JSONObject json;
	private Context context;
	private BitmapManager bmpManager;
	/**
	 * View ids of the three thumbnail slots. Their length caps how many pictures a row shows and
	 * how many URLs the viewer gets, and a slot's index here becomes the viewer's starting
	 * position.
	 */
	private int[] ids = { R.id.topic_iv_pic1, R.id.topic_iv_pic2,
			R.id.topic_iv_pic3 };
	private AppContext app;
	static final private int TYPE_NORMAL=0, TYPE_TOP=1, TYPE_NOTICE=2;
	public PostListAdapter(Context context, JSONObject json) {
		this.context = context;
		app = (AppContext)this.context.getApplicationContext();

		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				this.context.getResources(), R.drawable.pic1));
		this.json = json;
		// The three arrays are read once here and changed in place by addData; getCount and
		// getItem read their current lengths on every call.
		this.array = this.json.optJSONArray("artArr");
		this.topArray = this.json.optJSONArray("zhidingArr");
		this.noticeArray = this.json.optJSONArray("gonggaoArr");
	}

	public int getCount() {
		return array.length() + topArray.length() + noticeArray.length();
	}

	public JSONObject getItem(int position) {
		// Worked example with 2 pinned and 1 notice: positions 0 and 1 map to topArray, position 2
		// to noticeArray[0], position 3 to array[0].
		return position < topArray.length() ? topArray
				.optJSONObject(position) : position < topArray.length()
				+ noticeArray.length() ? noticeArray.optJSONObject(position
				- topArray.length()) : array.optJSONObject(position
				- topArray.length() - noticeArray.length());
	}

	public long getItemId(int position) {
		// optLong gives 0 when the item has no "fs_art_id", so all such items share id 0 when
		// contains compares ids.
		return getItem(position).optLong("fs_art_id");
	}

	/**
	 * Incoming items are matched on "fs_art_id". A match is overwritten in the array and at the
	 * index where contains finds it, and anything else is appended to artArr.
	 */
	public void addData(JSONArray array) {
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject p = array.optJSONObject(i);
				int index;
				// The optInt result is widened to long for contains, which scans every group
				// through getItemId.
				if ((index = contains(p.optInt("fs_art_id"))) != -1) {
					if (index < topArray.length()) {
						topArray.put(index, p);
					} else if (index < topArray.length() + noticeArray.length()) {
						noticeArray.put(index - topArray.length(), p);
					} else {
						// The list position is turned back into a group offset the same way
						// getItem does; with 2 pinned and 1 notice, a match at position 4 rewrites
						// array[1].
						this.array.put(index - topArray.length() - noticeArray.length(), p);
					}
				} else {
					this.array.put(p);
				}
			}
		} catch (JSONException e) {
			// A JSONException ends the merge at that item, and entries already written stay in
			// place.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first position whose item id equals the argument, or -1. Every probe goes
	 * through getItem, so the cost grows with getCount.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject p = getItem(position);
		// convertView is never reused and every call inflates a new row, so badges and image slots
		// start from the layout defaults and only need to be turned on.
		if (position < topArray.length() + noticeArray.length()) {
			convertView = LayoutInflater.from(context).inflate(R.layout.topic_title_item, parent, false);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.topic_tv_title);
			tvTitle.setText(p.optString("article_title", "话题"));
			if (position < topArray.length()) {
				convertView.findViewById(R.id.topic_tv_top).setVisibility(
						View.VISIBLE);
			} else {
				convertView.findViewById(R.id.topic_tv_notice).setVisibility(
						View.VISIBLE);
			}
		}else {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.topic_item, parent, false);

			String picPath = p.optString("mem_headpic");
			if (!StringUtils.isEmpty(picPath) && picPath.startsWith("http://")) {
				ImageView ivLogo = (ImageView) convertView
						.findViewById(R.id.topic_iv_fslogo);
				bmpManager.loadBitmap(picPath, ivLogo);
			}
			JSONArray picArray = p.optJSONArray("picArr");
			for (int i = 0; i < picArray.length() && i < ids.length; i++) {
				picPath = picArray.optJSONObject(i).optString("file_path");
				// With exactly one picture, "_100." in its path becomes "_550.", and the slot gets
				// width -1 (MATCH_PARENT) and height -2 (WRAP_CONTENT), with the bounds following
				// the image's aspect ratio.
				if (picArray.length()==1&&picPath.contains("_100.")) {
					picPath = picPath.replace("_100.", "_550.");
				}
				if (!StringUtils.isEmpty(picPath)
						&& picPath.startsWith("http://")) {
					ImageView ivLogo = (ImageView) convertView
							.findViewById(ids[i]);
					if (picArray.length()==1) {
						ivLogo.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
						ivLogo.setAdjustViewBounds(true);
						ivLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					bmpManager.loadBitmap(picPath, ivLogo);
					ivLogo.setVisibility(View.VISIBLE);
					// The whole picArr is stored on each slot, so the listener builds the full
					// gallery whichever slot was tapped.
					ivLogo.setTag(picArray);
					ivLogo.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							JSONArray array = (JSONArray) v.getTag();
							List<String> temp = new ArrayList<String>();
							// The viewer gets the "file_readme" URLs of at most three pictures. A
							// missing or non-http value is replaced by a fixed fallback so list
							// indexes still match the slots, and "_100." is swapped for "_550.".
							for (int i = 0; i < array.length()
									&& i < ids.length; i++) {
								String pic = array.optJSONObject(i).optString("file_readme");
								if (StringUtils.isEmpty(pic) || !pic.startsWith("http://")) {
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
							// The starting position is the index of the tapped view's id in ids;
							// for example, tapping the third slot sends 2.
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
			if (p.optInt("is_hot", 0) != 0) {
				convertView.findViewById(R.id.topic_tv_hot).setVisibility(
						View.VISIBLE);
			}
			if (p.optInt("is_jing", 0) != 0) {
				convertView.findViewById(R.id.topic_tv_essence).setVisibility(
						View.VISIBLE);
			}
			if (p.optInt("is_top", 0) != 0) {
				convertView.findViewById(R.id.topic_tv_top).setVisibility(
						View.VISIBLE);
			}
			if (p.optInt("is_new", 0) != 0) {
				convertView.findViewById(R.id.topic_tv_new).setVisibility(
						View.VISIBLE);
			}
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.topic_tv_title);
			tvTitle.setText(p.optString("article_title", "话题"));
			TextView tvIntro = (TextView) convertView
					.findViewById(R.id.topic_tv_intro);
			tvIntro.setText(p.optString("content"));
			TextView tvFsname = (TextView) convertView
					.findViewById(R.id.topic_tv_fsname);
			tvFsname.setText(p.optString("mem_name"));
			TextView tvTime = (TextView) convertView
					.findViewById(R.id.topic_tv_time);
			tvTime.setText(p.optString("time_str"));
			TextView tvComment = (TextView) convertView
					.findViewById(R.id.topic_tv_comment);
			tvComment.setText(p.optString("comment_num"));

			LinearLayout llFs = (LinearLayout) convertView
					.findViewById(R.id.topic_ll_fs);
			// The poster's user id is boxed into the tag and unboxed in the listener to open
			// PersonalHomepage with "userID".
			llFs.setTag(p.optInt("mem_userid"));
			llFs.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context, PersonalHomepage.class);
					i.putExtra("userID", (int) (Integer) v.getTag());
					context.startActivity(i);
				}
			});
		}
		// Tagging the row with its JSON item lets code that holds the row view get its post back.
		convertView.setTag(p);
		return convertView;
	}
}
