package net.velsaro.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Pages of fragments whose list can be replaced as a whole with setFragments.
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

	private final FragmentManager fm;
	private ArrayList<Fragment> fragments;

	public FragmentViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fm = fm;
		this.fragments = fragments;
	}

	/**
	 * Replaces the pages: the old fragments are removed from the FragmentManager, so the pager
	 * builds the new ones after notifyDataSetChanged.
	 */
	public void setFragments(ArrayList<Fragment> fragments) {
		if (this.fragments != null) {
			FragmentTransaction ft = fm.beginTransaction();
			for (Fragment f : this.fragments) {
				if (!fragments.contains(f))
					ft.remove(f);
			}
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Every page is rebuilt when the data changes, as the fragment at a position may be a new one.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
