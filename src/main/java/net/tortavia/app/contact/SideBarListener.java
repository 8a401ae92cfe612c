package net.tortavia.app.contact;

/**
 * Scrolls ContactsActivity's list to the first shown contact whose name starts with the touched
 * letter.
 */
class SideBarListener implements SideBar.OnTouchingLetterChangedListener {

	private ContactsActivity activity;

	SideBarListener(ContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTouchingLetterChanged(String letter) {
		for (int i = 0; i < activity.contactAdapter.getCount(); i++) {
			Contact contact = (Contact) activity.contactAdapter.getItem(i);
			if (letter.equals(activity.getPinyinInitial(contact.name))) {
				activity.listView.setSelection(i);
				return;
			}
		}
	}
}
