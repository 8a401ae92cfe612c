/*
 * Parses JSON text into an array of user objects and renders each one as a member_list_item row
 * with a head picture, a count label, a name and sex icons. addData parses more JSON text and
 * merges it into the same array. An entry whose id already exists is replaced, and any other entry
 * is appended, so repeated loads do not duplicate users. An entry's id is its mem_userid, falling
 * back to its id key.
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

public class SterMemberAdapter extends BaseAdapter {
	private Context context;
	private BitmapManager bmpManager;
	private JSONArray userArray;

	public SterMemberAdapter(Context context, String usersStr) {
		super();
		this.context = context;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.logo_default1));
		try {
			userArray = new JSONArray(usersStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return userArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return userArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// mem_userid takes priority and id is read only as the default. For example, {"id":7}
		// gives 7, and an object with neither key gives 0.
		return getItem(position).optInt("mem_userid",
				getItem(position).optInt("id"));
	}

	public void addData(String usersStr) {
		try {
			JSONArray jsonArray = new JSONArray(usersStr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				// The key is chosen the same way as in getItemId, so the comparison inside
				// containsID matches like with like.
				int index = containsID(jsonObject.optInt("mem_userid",
						jsonObject.optInt("id")));
				if (index != -1) {
					// put(index, obj) overwrites the existing entry at its current position, so
					// the list order stays stable.
					userArray.put(index, jsonObject);
				} else {
					userArray.put(jsonObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan that returns the first position whose id equals the argument, or -1.
	 */
	public int containsID(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		JSONObject user = userArray.optJSONObject(position);
		view = LayoutInflater.from(context)
				.inflate(R.layout.member_list_item, null);

		ImageView imageView = (ImageView) view
				.findViewById(R.id.member_iv_icon);
		String url = user.optString("mem_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			bmpManager.loadBitmap(url, imageView);
		}
		TextView textView = (TextView) view.findViewById(R.id.member_tv_post);
		textView.setText("话题：" + user.optInt("fs_article_num", 0));
		textView = (TextView) view.findViewById(R.id.member_tv_nick);
		textView.setText(user.optString("mem_name", "游客"));
		// mem_sex 1 keeps only the male icon and 2 keeps only the female icon. Any other value, or
		// a missing key, hides both.
		if (user.optInt("mem_sex", 0) != 1) {
			view.findViewById(R.id.member_iv_male).setVisibility(View.GONE);
		}
		if (user.optInt("mem_sex", 0) != 2) {
			view.findViewById(R.id.member_iv_female).setVisibility(View.GONE);
		}
		// The row carries its full user record as a JSON string in its tag.
		view.setTag(user.toString());
		return view;
	}
}
