/*
 * Hosts three fragment pages in a ViewPager and keeps them in step with a RadioGroup of three
 * buttons. Checking a button moves the pager, and swiping the pager checks the matching button.
 * Each side acts only when the other is not already in the matching state, so the two listeners
 * stop after one round instead of calling each other again.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import jk.himoli.com.cn.R;

import net.velsaro.app.widget.BaseFragmentActivity;
import net.lorlarel.fragment.QuanziHotFragment;
import net.lorlarel.fragment.QuanziMyFragment;
import net.lorlarel.fragment.QuanziTypeFragment;

public class MiaoquanQuanziActivity extends BaseFragmentActivity{
	
    private ViewPager viewPager;
	private RadioGroup radioGroup;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miaoquan_quanzi_search_activity);
        
        viewPager = (ViewPager) findViewById(R.id.viewPager_quanzi);
        viewPager.setAdapter(new MiaoquanQuanziAdapter(getSupportFragmentManager()));
        
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup_quanzi);
        // Button to page: rb_quanzi_hot maps to page 0, rb_quanzi_type to page 1 and rb_quanzi_my
        // to page 2. The pager scrolls smoothly, and only when it is on a different page.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_quanzi_hot:
					if (viewPager.getCurrentItem() != 0) {
						viewPager.setCurrentItem(0, true);
					}
					break;
					
				case R.id.rb_quanzi_type:
					if (viewPager.getCurrentItem() != 1) {
						viewPager.setCurrentItem(1, true);
					}	
					break;
					
				case R.id.rb_quanzi_my:
					if (viewPager.getCurrentItem() != 2) {
						viewPager.setCurrentItem(2, true);
					}		
					break;

				default:
				    break;
				}
			}
		});
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				
				// Page to button, using the same mapping. When check fires onCheckedChanged, the
				// pager is already on that page, so it does not move again.
				switch (position) {
				case 0:
					if (radioGroup.getCheckedRadioButtonId() != R.id.rb_quanzi_hot) {
						radioGroup.check(R.id.rb_quanzi_hot);
					}
					
					break;
					
				case 1:
					if (radioGroup.getCheckedRadioButtonId() != R.id.rb_quanzi_type) {
						radioGroup.check(R.id.rb_quanzi_type);
					}
					
					break;
					
				case 2:
					if (radioGroup.getCheckedRadioButtonId() != R.id.rb_quanzi_my) {
						radioGroup.check(R.id.rb_quanzi_my);
					}
					
					break;

					default:
						break;
				}
				
			}
		});
	}
	
	public void back(View view){
		finish();
	}
	
	/**
	 * Opens the search screen with the extras fs_id 0 and type 1.
	 */
	public void search(View view){
		Intent intent = new Intent(this, MiaoquanSearchActivity.class);
		intent.putExtra("fs_id", 0);
		intent.putExtra("type", 1);
		startActivity(intent);
	}
	
	private class MiaoquanQuanziAdapter extends FragmentPagerAdapter{

		public MiaoquanQuanziAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			Bundle bundle = null;
			switch (position) {
			case 0:
				f = QuanziHotFragment.getInstance(bundle);
				break;
				
			case 1:
				f = QuanziTypeFragment.getInstance(bundle);
				break;
				
			case 2:
				f = QuanziMyFragment.getInstance(bundle);
				break;
				
			default:
				f = QuanziHotFragment.getInstance(bundle);
			    break;
			}
			
			return f;
		}

		@Override
		public int getCount() {
			// Fixed at three pages, matching the three radio buttons and the cases in getItem.
			return 3;
		}
		
	}
}
