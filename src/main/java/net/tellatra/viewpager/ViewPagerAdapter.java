package net.tellatra.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

/**
 * Pages of MyImage slides, each shown by a ViewPagerItemView. A page's view is kept after it
 * leaves the screen (its picture released) and reloaded when the page comes back.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final List<MyImage> mImages;
	private final HashMap<Integer, ViewPagerItemView> mHashMap = new HashMap<Integer, ViewPagerItemView>();

	public ViewPagerAdapter(Context context, List<MyImage> images) {
		this.mContext = context;
		this.mImages = images;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewPagerItemView itemView = mHashMap.get(position);
		if (itemView != null) {
			itemView.reload();
		} else {
			itemView = new ViewPagerItemView(mContext);
			itemView.setData(mImages.get(position), position);
			mHashMap.put(position, itemView);
		}
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewPagerItemView itemView = (ViewPagerItemView) object;
		itemView.recycle();
		container.removeView(itemView);
	}
}
