/*
 * Shows one of three sleep screens for the current family member in a single container, with a
 * radio group choosing which one is visible. On creation it fills in the member's name and head
 * picture from IndexActivity.currentMember. It then reuses any fragments the fragment manager
 * restored by tag and adds the first screen if that one is absent. Checking a radio button creates
 * that screen's fragment on first use, shows it and hides the other two, each show or hide being
 * its own committed transaction. When the record screen reports a post, the listener switches back
 * to the first screen and asks it to refresh.
 */
package net.tortavia.app.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.fragment.SleepBehaviourFragment;
import net.tortavia.app.fragment.SleepHistoryFragment;
import net.tortavia.app.fragment.SleepRecordFragment;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.widget.BaseFragmentActivity;

public class MyFamilySleepActivity extends BaseFragmentActivity {
	RadioGroup radioGroup;
	FragmentManager fragmentManager;
	SleepBehaviourFragment sleepBehaviourFragment;
	SleepRecordFragment sleepRecordFragment;
	SleepHistoryFragment sleepHistoryFragment;
	private static final String TAG_BEHAVIOUR = "sleep_behaviour";
	private static final String TAG_RECORD = "sleep_record";
	private static final String TAG_HISTORY = "sleep_history";
	// Kept as a field so a record fragment restored after recreation gets the same listener.
	final SleepRecordFragment.OnPostListener onPostListener = new SleepRecordFragment.OnPostListener() {

		@Override
		public void onPost() {
			// Checking radio_tab1 inside the group also fires the group's change listener for that
			// id; the explicit show and hide calls below repeat the same switch.
			RadioButton rb1 = (RadioButton)findViewById(R.id.radio_tab1);
			rb1.setChecked(true);
			RadioButton rb2 = (RadioButton)findViewById(R.id.radio_tab3);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton)findViewById(R.id.radio_tab4);
			rb3.setChecked(false);

			showFragment(sleepBehaviourFragment);
			hideFragment(sleepRecordFragment);
			hideFragment(sleepHistoryFragment);
			// initView always assigns sleepBehaviourFragment before it returns, so the field is
			// non-null by the time a post can arrive.
			sleepBehaviourFragment.doRef();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_family_sleep_activity);
		initView();
	}

	public void back(View v) {
		finish();
	}

	private void initView() {
		// currentMember is read as a string map; a null name or picture leaves whatever the layout
		// shows by default.
		String headImage = IndexActivity.currentMember.get("key_headpic");
		String nameString = IndexActivity.currentMember.get("key_name");
		if (nameString != null) {
			TextView tvSetName = (TextView) findViewById(R.id.tvMyname);
			tvSetName.setText(nameString);
		}
		if (headImage != null) {
			ImageView iv_headpic = (ImageView) findViewById(R.id.iv_headpic);
			// The bundled user drawable is decoded and handed to BitmapManager before the member's
			// picture is loaded into iv_headpic.
			BitmapManager bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
			bmpManager.loadBitmap(headImage, iv_headpic);
		}

		fragmentManager = getSupportFragmentManager();
		// Fragments restored after recreation are reused by tag instead of being added again.
		sleepBehaviourFragment = (SleepBehaviourFragment) fragmentManager.findFragmentByTag(TAG_BEHAVIOUR);
		sleepRecordFragment = (SleepRecordFragment) fragmentManager.findFragmentByTag(TAG_RECORD);
		sleepHistoryFragment = (SleepHistoryFragment) fragmentManager.findFragmentByTag(TAG_HISTORY);
		if (sleepRecordFragment != null) {
			sleepRecordFragment.setOnPostListener(onPostListener);
		}
		// Only the first tab's fragment is added up front, since it is the one showing on open.
		// The other two stay null until their button is first checked, unless restored.
		if (sleepBehaviourFragment == null) {
			sleepBehaviourFragment = new SleepBehaviourFragment();
			fragmentManager.beginTransaction().add(R.id.fragment, sleepBehaviourFragment, TAG_BEHAVIOUR).commit();
		}
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case tags its fragment when adding it, so findFragmentByTag in initView can
				// find it after recreation; ids other than the three tabs reach default and change
				// nothing.
				switch (checkedId) {
				case R.id.radio_tab1:
					if (sleepBehaviourFragment == null) {
						sleepBehaviourFragment = new SleepBehaviourFragment();
						fragmentManager.beginTransaction().add(R.id.fragment, sleepBehaviourFragment, TAG_BEHAVIOUR).commit();
					}
					showFragment(sleepBehaviourFragment);
					hideFragment(sleepRecordFragment);
					hideFragment(sleepHistoryFragment);
					break;
				case R.id.radio_tab3:
					if (sleepRecordFragment == null) {
						sleepRecordFragment = new SleepRecordFragment();
						// A newly built record fragment gets the same listener as a restored one,
						// so a post always returns to the first tab.
						sleepRecordFragment.setOnPostListener(onPostListener);
						fragmentManager.beginTransaction().add(R.id.fragment, sleepRecordFragment, TAG_RECORD).commit();
					}
					showFragment(sleepRecordFragment);
					hideFragment(sleepBehaviourFragment);
					hideFragment(sleepHistoryFragment);
					break;
				case R.id.radio_tab4:
					if (sleepHistoryFragment == null) {
						sleepHistoryFragment = new SleepHistoryFragment();
						fragmentManager.beginTransaction().add(R.id.fragment, sleepHistoryFragment, TAG_HISTORY).commit();
					}
					showFragment(sleepHistoryFragment);
					hideFragment(sleepBehaviourFragment);
					hideFragment(sleepRecordFragment);
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Null-checked because a tab's fragment stays null until that tab is first opened; for
	 * example, opening the record tab first hides a history fragment that is still null, which
	 * does nothing.
	 */
	private void showFragment(Fragment fragment) {
		if (fragment != null) {
			fragmentManager.beginTransaction().show(fragment).commit();
		}
	}

	private void hideFragment(Fragment fragment) {
		if (fragment != null) {
			fragmentManager.beginTransaction().hide(fragment).commit();
		}
	}
}
