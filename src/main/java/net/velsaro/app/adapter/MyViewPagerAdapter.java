/*
 * Serves a fixed list of prebuilt grids as pager pages, with each grid acting as its own page key,
 * so isViewFromObject compares by identity.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Pages made of ready-built grids (the emoticon panel), one grid per page.
 */
public class MyViewPagerAdapter extends PagerAdapter {

	private final ArrayList<GridView> views;

	public MyViewPagerAdapter(Context context, ArrayList<GridView> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view that already has a parent cannot be added again, so destroyItem must have removed
		// this grid before the pager asks for it anew.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
