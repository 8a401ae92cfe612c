package net.tortavia.app.contact;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped contact becomes the selected one, and the popup with its actions opens.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

	private ContactsActivity activity;

	ItemClickListener(ContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.selectedContact = (Contact) parent.getItemAtPosition(position);
		activity.showPopup(activity.selectedContact);
	}
}
