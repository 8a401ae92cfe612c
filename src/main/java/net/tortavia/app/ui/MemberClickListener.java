package net.tortavia.app.ui;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A member tile of AddMyFamilySettng: marks it and opens the member's device setup.
 */
class MemberClickListener implements View.OnClickListener {

	private AddMyFamilySettng activity;
	private TextView avatarView;
	private JSONObject member;

	MemberClickListener(AddMyFamilySettng activity, TextView avatarView, JSONObject member) {
		this.activity = activity;
		this.avatarView = avatarView;
		this.member = member;
	}

	@Override
	public void onClick(View v) {
		activity.openMemberDetail(avatarView, member);
	}
}
