package net.tortavia.app.ui;

import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import jk.himoli.com.cn.R;

/**
 * The tabs of CardiographManageCheck: the first button shows the current state, the second the
 * history, which is made and added the first time it is chosen.
 */
class TabCheckListener implements RadioGroup.OnCheckedChangeListener {

	private CardiographManageCheck activity;

	TabCheckListener(CardiographManageCheck activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean history = group.indexOfChild(group.findViewById(checkedId)) == 1;
		if (history && activity.historyFragment == null) {
			activity.historyFragment = new CardioDistory();
			activity.fragmentManager.beginTransaction()
					.add(R.id.tab_content_fragment, activity.historyFragment).commit();
		}
		Fragment shown = history ? activity.historyFragment : activity.healthFragment;
		activity.hideFragment(history ? activity.healthFragment : activity.historyFragment);
		activity.showFragment(shown);
	}
}
