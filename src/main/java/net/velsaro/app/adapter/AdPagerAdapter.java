/*
 * Builds one clickable banner page for each element of a JSON array and hands those pages to a
 * ViewPager. The constructor parses the string and inflates ad_item for each object. It starts an
 * image load through BitmapManager and stores the object as the view's tag. At click time the
 * listener reads that tag and either opens a browser or launches PostDetails. instantiateItem and
 * destroyItem only attach and detach views already held in the list, so the page count is fixed
 * once the constructor returns.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.ui.PostDetails;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPagerAdapter extends PagerAdapter {
	private BitmapManager bmpManager;
	private List<View> views;
	private Context context;
	private JSONArray array;

	public AdPagerAdapter(Context con, String jsonArrayString) {
		context = con;
		// One BitmapManager, built from the banner drawable, serves the image loads of every page
		// this adapter creates.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				con.getResources(), R.drawable.banner));
		views = new ArrayList<View>();
		try {
			// If the string is not a valid JSON array, the catch below leaves views empty, so
			// getCount returns 0 and the pager shows nothing.
			array = new JSONArray(jsonArrayString);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.optJSONObject(i);
				View view = LayoutInflater.from(context).inflate(
						R.layout.ad_item, null);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.ad_iv_content);
				String imgUrl = jsonObject.optString("c_pic_file");
				if (!StringUtils.isEmpty(imgUrl)
						&& imgUrl.startsWith("http://")) {
					bmpManager.loadBitmap(imgUrl.replace("_100.", "_550."),
							imageView);
				}

				TextView textView = (TextView) view
						.findViewById(R.id.ad_tv_title);
				textView.setText(jsonObject.optString("title"));

				view.setClickable(true);
				// The whole JSON object rides on the view, so the listener reads the fields of the
				// page that was clicked rather than captured locals.
				view.setTag(jsonObject);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						JSONObject jsonObject = (JSONObject) v.getTag();
						int fsArtID = jsonObject.optInt("fs_art_id", 0);
						if (fsArtID <= 0) {
							String url = jsonObject.optString("urladdress");
							if (!StringUtils.isEmpty(url)
									&& url.startsWith("http://")) {
								Uri uri = Uri.parse(url);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(i);
							}
						} else {
							int fsType = jsonObject.optInt("fs_type", 0);
							// A positive id, for example 42 with fs_type absent, starts
							// PostDetails with fsArtId 42 and fsType 0.
							Intent i = new Intent(context, PostDetails.class);
							i.putExtra("fsArtId", fsArtID);
							i.putExtra("fsType", fsType);
							context.startActivity(i);
						}
					}
				});
				views.add(view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Object instantiateItem(ViewGroup container, int position) {
		// The page view itself is returned as the page key, which is what the identity check in
		// isViewFromObject relies on.
		container.addView(views.get(position));
		return views.get(position);
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	public int getCount() {
		return views.size();
	}

	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
