/*
 * Hosts three pages in a ViewPager, each a GuanziFragment built with 1, 2 or 3, and keeps a
 * three-button RadioGroup in step with the current page. Checking a button scrolls the pager, and
 * swiping the pager checks the matching button. Each listener compares the current state first, so
 * the echo from the other listener changes nothing. back(View) closes the activity.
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
import net.lorlarel.fragment.GuanziFragment;

public class GuanaiFmailyTaskActivity extends BaseFragmentActivity
{
	private ViewPager viewPager;
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guanai_family_task);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// 预加载两个页面
		viewPager.setOffscreenPageLimit(2);

		viewPager.setAdapter(new MiaoquanQuanziAdapter(getSupportFragmentManager()));

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.rb_task:
						// The guard skips setCurrentItem when the check came from a swipe that
						// already moved the pager there.
						if (viewPager.getCurrentItem() != 0)
						{
							viewPager.setCurrentItem(0, true);
						}
						break;
					case R.id.rb_reply:
						if (viewPager.getCurrentItem() != 1)
						{
							viewPager.setCurrentItem(1, true);
						}
						break;
					case R.id.rb_collect:
						if (viewPager.getCurrentItem() != 2)
						{
							viewPager.setCurrentItem(2, true);
						}
						break;
				}
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				switch (position)
				{
					case 0:
						// check() fires onCheckedChanged; that listener's own guard then sees the
						// pager already on this page, which stops the loop.
						if (radioGroup.getCheckedRadioButtonId() != R.id.rb_task)
						{
							radioGroup.check(R.id.rb_task);
						}
						break;
					case 1:
						if (radioGroup.getCheckedRadioButtonId() != R.id.rb_reply)
						{
							radioGroup.check(R.id.rb_reply);
						}
						break;
					case 2:
						if (radioGroup.getCheckedRadioButtonId() != R.id.rb_collect)
						{
							radioGroup.check(R.id.rb_collect);
						}
						break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	/** 返回 */
	public void back(View view)
	{
		finish();
	}

	private class MiaoquanQuanziAdapter extends FragmentPagerAdapter
	{
		/**
		 * Created once per adapter and returned by getItem; FragmentPagerAdapter calls getItem
		 * only when its FragmentManager has no fragment for that position yet.
		 */
		private GuanziFragment fragment1 = new GuanziFragment(1);
		private GuanziFragment fragment2 = new GuanziFragment(2);
		private GuanziFragment fragment3 = new GuanziFragment(3);

		public MiaoquanQuanziAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			switch (position)
			{
				case 0:
					fragment = fragment1;
					break;
				case 1:
					fragment = fragment2;
					break;
				case 2:
					fragment = fragment3;
					break;
				// Falls back to the first page; since getCount returns 3, the pager asks only for
				// positions 0 to 2.
				default:
					fragment = fragment1;
					break;
			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			return 3;
		}
	}
}
