package net.tortavia.app.contact;

import android.view.View;

/**
 * Empties ContactsActivity's search field, which shows the whole list again.
 */
class ClearClickListener implements View.OnClickListener {

	private ContactsActivity activity;

	ClearClickListener(ContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.searchEdit.setText("");
	}
}
