/*
 * Reacts only after each edit, switching the adapter between the full contact list and a fresh
 * search result.
 */
package net.tortavia.app.contact;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters ContactsActivity's list as the search text changes; an empty text shows every contact.
 */
class SearchTextWatcher implements TextWatcher {

	private ContactsActivity activity;

	SearchTextWatcher(ContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable text) {
		// An empty field, such as after the clear button, restores the full list instead of
		// searching for an empty string.
		if (text.length() == 0) {
			activity.contactAdapter.setList(activity.contacts);
		} else {
			activity.searchResults = activity.search(text.toString());
			activity.contactAdapter.setList(activity.searchResults);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
