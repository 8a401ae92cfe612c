/*
 * Hosts three SterFragment pages for one circle, identified by the "fsid" extra, in a ViewPager
 * kept in step with a three-button RadioGroup. The adapter creates the shared fragment array in
 * its constructor and fills it as pages are made or restored, and both the broadcast receiver and
 * the click handler read that array. The receiver, registered in onCreate and removed in
 * onDestroy, refreshes every live page when a matching action code arrives. The join button posts
 * a membership request and, on success, broadcasts one of those codes, so the pages reload through
 * the same receiver.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.widget.BaseFragmentActivity;
import net.lorlarel.fragment.SterFragment;

public class QuanZi extends BaseFragmentActivity {

	private BroadcastReceiver receiver;
	private int fsid;
	private SterFragment[] fragment;
	private AppContext app;
	private ViewPager viewPager;
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quan_zi_frame);
		app = (AppContext) getApplication();
		fsid = getIntent().getIntExtra("fsid", 0);
		viewPager = (ViewPager) findViewById(R.id.quan_viewpager);
		viewPager.setAdapter(new QuanZiAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Page 0 maps to the "all" button, 1 to "new" and 2 to "essence"; each side checks the
			// other's current state before changing it, so a swipe or a tap settles after one
			// round trip instead of looping.
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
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
		// radioGroup is assigned only here, after the page listener that uses it, which works
		// because that listener runs only on later page changes.
		radioGroup = (RadioGroup) findViewById(R.id.quan_radiogroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Reverse mapping from button to page, scrolling smoothly to the chosen
						// page.
						switch (checkedId) {
						case R.id.quan_rb_all:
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
		// RegisterBroadcast
		IntentFilter intentFilter = new IntentFilter();
		// The receiver listens on these three actions but then switches on the integer "action"
		// extra, not on the Intent action string.
		intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		intentFilter.addAction("jk.tortavia.com.cn.STER");
		intentFilter.addAction("jk.tortavia.com.cn.USER");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For most codes the pages refresh only when the broadcast's "fsID" equals this
				// screen's fsid; both extras default to 0, so a missing value on each side still
				// counts as a match.
				switch (intent.getIntExtra("action", 0)) {
				case 131074:
					if (fsid == intent.getIntExtra("fsID", 0)) {
						if (fragment != null) {
							// Null slots are pages the adapter has not created yet.
							for (int i = 0; i < fragment.length; i++) {
								if (fragment[i] != null)
									fragment[i].refreshData();
							}
						}
					}
					break;
				case 131080:
					if (fsid == intent.getIntExtra("fsID", 0)) {
						if (fragment != null) {
							for (int i = 0; i < fragment.length; i++) {
								if (fragment[i] != null)
									fragment[i].refreshData();
							}
						}
					}
					break;
				case 131082:
					if (fsid == intent.getIntExtra("fsID", 0)) {
						if (fragment != null) {
							for (int i = 0; i < fragment.length; i++) {
								if (fragment[i] != null)
									fragment[i].refreshData();
							}
						}
					}
					break;
				case 131085:
					if (fsid == intent.getIntExtra("fsID", 0)) {
						if (fragment != null) {
							for (int i = 0; i < fragment.length; i++) {
								if (fragment[i] != null)
									fragment[i].refreshData();
							}
						}
					}
					break;
				case 131093:
					if (fsid == intent.getIntExtra("fsID", 0)) {
						if (fragment != null) {
							for (int i = 0; i < fragment.length; i++) {
								if (fragment[i] != null)
									fragment[i].refreshData();
							}
						}
					}
					break;
				case 131117:
					if (fsid == intent.getIntExtra("fsID", 0)) {
						if (fragment != null) {
							for (int i = 0; i < fragment.length; i++) {
								if (fragment[i] != null)
									fragment[i].refreshData();
							}
						}
					}
					break;
				// No fsID check here, so every open circle screen refreshes for this code.
				case 131075:
					if (fragment != null) {
						for (int i = 0; i < fragment.length; i++) {
							if (fragment[i] != null)
								fragment[i].refreshData();
						}
					}
					break;
				}
			}
		};
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * A fixed three-page adapter; its constructor allocates the shared fragment array, so the
	 * receiver and onClick see null until setAdapter has run.
	 */
	private class QuanZiAdapter extends FragmentPagerAdapter {

		public QuanZiAdapter(FragmentManager fm) {
			super(fm);
			fragment = new SterFragment[3];
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentManager may hand back an existing fragment without calling getItem, for
			// instance after recreation, so the slot is overwritten with the instance that is
			// actually shown.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof SterFragment)
				fragment[position] = (SterFragment) obj;
			return obj;
		}

		@Override
		public Fragment getItem(int position) {
			// Creates each page lazily, passing the circle id and the page index as its type; an
			// index beyond 2 gets an unstored type-2 page, though getCount never asks for one.
			Fragment frag = null;
			switch (position) {
			case 0:
				if (fragment[0] == null)
					fragment[0] = SterFragment.newInstance(
							fsid, 0);
				frag = fragment[0];
				break;
			case 1:
				if (fragment[1] == null)
					fragment[1] = SterFragment.newInstance(
							fsid, 1);
				frag = fragment[1];
				break;
			case 2:
				if (fragment[2] == null)
					fragment[2] = SterFragment.newInstance(
							fsid, 2);
				frag = fragment[2];
				break;
			default:
				frag = SterFragment.newInstance(fsid, 2);
				break;
			}
			return frag;
		}
	}

	/**
	 * Post and join both need the first page's loaded data, which carries the circle's fields;
	 * until it loads, both buttons do nothing.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.quan_ib_back:
			finish();
			break;
		case R.id.quan_btn_post: // 发帖
			if (fragment != null && fragment[0] != null
					&& fragment[0].getData() != null) {
				Intent intent = new Intent(this, Post.class);
				intent.putExtra("ster", fragment[0].getData().toString());
				startActivity(intent);
			}
			break;
		case R.id.quan_btn_join: // 加入圈子
			if (fragment != null && fragment[0] != null
					&& fragment[0].getData() != null) {
				// When not logged in, the user is prompted and sent to the login screen, and no
				// request is made.
				if (!app.isLogin()) {
					Util.showToastS(this, "登录后才能操作哦~");
					Intent intent = new Intent(this, UserLogin.class);
					startActivity(intent);
				} else {
					new AsyncTask<Integer, Integer, Result>() {
						@Override
						protected void onPostExecute(Result result) {
							super.onPostExecute(result);
							if (result.OK()) {
								Intent intent = new Intent();
								// On success, announces the new membership with action code 131085
								// and this circle's id; this activity's own receiver also catches
								// it and refreshes all pages.
								intent.setAction("jk.tortavia.com.cn.STER");
								intent.putExtra("action", 131085);
								intent.putExtra("fsID", fsid);
								intent.putExtra("userID",
										app.getLoginUid());
								sendBroadcast(intent);
							}
							// The server's message is shown whether or not the join succeeded.
							Util.showToastS(QuanZi.this, result.getMessage());
						}

						@Override
						protected Result doInBackground(Integer... fsid) {
							Result result = null;
							// The request carries the user id and the circle id read from the
							// first page's data, which optInt reads as 0 when the field is absent.
							final HashMap<String, Object> params = new HashMap<String, Object>() {
								{
									put("action", "setMemberAdd");
									put("userid", app.getLoginUid());
									put("fs_id", fragment[0].getData().optInt(
											"fs_id"));
								}
							};
							try {
								result = app
										.getResult(
												"http://app.example/action/json_201411/guanai_quanzi.jsp",
												params, "errorCode");

							} catch (Exception e) {
								e.printStackTrace();
								// A failed request yields an empty Result rather than null, so
								// onPostExecute can still call its methods.
								result = new Result();
							}
							return result;
						}
					}.execute(0);
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Must match the registration in onCreate, or the receiver would outlive this activity.
		unregisterReceiver(receiver);
		super.onDestroy();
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
