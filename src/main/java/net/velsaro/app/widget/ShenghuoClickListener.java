package net.velsaro.app.widget;

import android.view.View;

/**
 * A button of FragmentShenghuo's care card: sends its option for the card's content_user_id;
 * actionCode tells the reply apart.
 */
class ShenghuoClickListener implements View.OnClickListener {

	private FragmentShenghuo fragment;
	private int option;
	private int contentUserId;
	private int actionCode;

	ShenghuoClickListener(FragmentShenghuo fragment, int option, int contentUserId, int actionCode) {
		this.fragment = fragment;
		this.option = option;
		this.contentUserId = contentUserId;
		this.actionCode = actionCode;
	}

	@Override
	public void onClick(View v) {
		fragment.submitOption(actionCode, option, contentUserId);
	}
}
