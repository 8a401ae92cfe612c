package net.tortavia.app.ui;

import android.content.Intent;
import android.view.View;

/**
 * The "+" tile of AddMyFamilySettng: adds a member to the user's family circle (fs_id).
 */
class AddMemberClickListener implements View.OnClickListener {

	private AddMyFamilySettng activity;

	AddMemberClickListener(AddMyFamilySettng activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, AddFamilyMember.class);
		intent.putExtra("fsid", activity.fsId);
		activity.startActivity(intent);
	}
}
