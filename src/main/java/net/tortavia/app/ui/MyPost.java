/*
 * Shows three post lists in a ViewPager under a radio group and keeps the two in step in both
 * directions. Each radio button moves the pager to its page, and each page selection checks the
 * matching button. The current-value checks in both listeners stop a change from coming back as a
 * second move. MyPostAdapter creates a PostFragment for positions 0 to 2, passing the position to
 * newInstance.
 */
package net.tortavia.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import jk.himoli.com.cn.R;

import net.velsaro.app.widget.BaseFragmentActivity;
import net.lorlarel.fragment.PostFragment;

public class MyPost extends BaseFragmentActivity {
	private RadioGroup radioGroup;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.mypost_frame);

		findViewById(R.id.quan_ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPost.this.finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.quan_viewpager);
		viewPager.setAdapter(new MyPostAdapter(getSupportFragmentManager()));

		radioGroup = (RadioGroup) findViewById(R.id.quan_radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.quan_rb_all:
					// setCurrentItem with true animates the scroll; onPageSelected then finds the
					// button already checked and does nothing.
					if (viewPager.getCurrentItem() != 0) {
						viewPager.setCurrentItem(0, true);
					}
					break;
				case R.id.quan_rb_new:
					if (viewPager.getCurrentItem() != 1) {
						viewPager.setCurrentItem(1, true);
					}
					break;
				case R.id.quan_rb_essence:
					if (viewPager.getCurrentItem() != 2) {
						viewPager.setCurrentItem(2, true);
					}
					break;
				}
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					// A swipe reaches this point; checking the button fires the group listener,
					// which finds the pager already on this page.
					if (radioGroup.getCheckedRadioButtonId() != R.id.quan_rb_all) {
						radioGroup.check(R.id.quan_rb_all);
					}
					break;
				case 1:
					if (radioGroup.getCheckedRadioButtonId() != R.id.quan_rb_new) {
						radioGroup.check(R.id.quan_rb_new);
					}
					break;
				case 2:
					if (radioGroup.getCheckedRadioButtonId() != R.id.quan_rb_essence) {
						radioGroup.check(R.id.quan_rb_essence);
					}
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private class MyPostAdapter extends FragmentPagerAdapter {

		public MyPostAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			PostFragment reFragment;
			switch (position) {
			case 0:
				reFragment = PostFragment.newInstance(0);
				break;
			case 1:
				reFragment = PostFragment.newInstance(1);
				break;
			case 2:
				reFragment = PostFragment.newInstance(2);
				break;
			default:
				reFragment = PostFragment.newInstance(2);
				break;
			}
			return reFragment;
		}

		@Override
		public int getCount() {
			// Must match the three radio buttons and the three cases in both listeners.
			return 3;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
