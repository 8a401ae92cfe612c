/*
 * Builds each page as a new full-size zoomable image view and hands that page's URL to one
 * BitmapManager shared by all pages, which loads the picture into the view.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.widget.TouchImageView;

/**
 * Pages of zoomable pictures loaded from their URLs.
 */
public class UrlPagerAdapter extends BasePagerAdapter {

	private final BitmapManager bmpManager = new BitmapManager();

	public UrlPagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		TouchImageView iv = new TouchImageView(mContext);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// MATRIX scaling leaves sizing and zoom to the view's image matrix instead of a fixed
		// scale type.
		iv.setScaleType(ImageView.ScaleType.MATRIX);
		bmpManager.loadBitmap(mResources.get(position), iv);
		collection.addView(iv, 0);
		return iv;
	}
}
