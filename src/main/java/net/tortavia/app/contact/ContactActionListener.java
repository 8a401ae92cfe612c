package net.tortavia.app.contact;

import android.view.View;
import android.widget.AdapterView;

/**
 * The first choice of ContactsActivity's popup ("设为紧急联系人") hands the contact's name and
 * number to EmergencyContactActivity (TAG_NAME, TAG_PHONE, read when it resumes) and closes the
 * list; with no contact (the add button) the fields are left for typing. "取消" only closes the
 * popup.
 */
class ContactActionListener implements AdapterView.OnItemClickListener {

	private ContactsActivity activity;
	private Contact target;

	ContactActionListener(ContactsActivity activity, Contact target) {
		this.activity = activity;
		this.target = target;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.popupWindow.dismiss();
		if (position == 0) {
			if (target != null) {
				ContactsActivity.TAG_NAME = target.name;
				ContactsActivity.TAG_PHONE = target.phone;
			}
			activity.finish();
		}
	}
}
