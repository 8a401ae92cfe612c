/*
 * Builds every ad page view up front from a JSON array string and hands them to a pager. The
 * constructor inflates one view per element, starts its image load, and stores the element as the
 * view's tag with a click listener. After that the pager callbacks only attach, detach and count
 * the stored views, and each view serves as its own page key.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jk.himoli.com.cn.R;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPagerAdapter3 extends PagerAdapter {
	Context context;
	private List views;
	private JSONArray items;
	String smallFileUrl, urlAddress, newsTitle;
	private BitmapManager imageLoader;
	int position = 0;

	public AdPagerAdapter3(Context context, String str) {
		this.context = context;
		imageLoader = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.bg_card_rec_ad_default));

		views = new ArrayList();
		try {
			// Invalid JSON lands in the catch below with the list empty, so getCount returns 0.
			// Each element must be an object: a null from optJSONObject makes optString throw a
			// NullPointerException, which this catch does not handle.
			items = new JSONArray(str);
			for (int i = 0; i < items.length(); i++) {
				JSONObject ni = items.optJSONObject(i);
				View view = LayoutInflater.from(context).inflate(
						R.layout.item_ad3, null);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.iv_ad3_pic);

				smallFileUrl = ni.optString("smallfile");
				urlAddress = ni.optString("urladdress");
				newsTitle = ni.optString("newstitle");

				if (!StringUtils.isEmpty(smallFileUrl)
						&& smallFileUrl.startsWith("http://")) {
					// load the larger variant instead of the thumbnail
					imageLoader.loadBitmap(smallFileUrl.replace("_100.", "_550."), imageView);
				}
				TextView textView = (TextView) view
						.findViewById(R.id.tv_ad3_desc);
				textView.setText(newsTitle);
				textView.setVisibility(View.GONE);
				view.setClickable(true);
				// The tag keeps this item's own JSON, because the three fields above are
				// overwritten on every pass.
				view.setTag(ni);
				view.setOnClickListener(new AdClickListener(this));
				views.add(view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView((View) views.get(position));
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An identity check is enough because instantiateItem returns the very view it added.
		return view == object;
	}

}
