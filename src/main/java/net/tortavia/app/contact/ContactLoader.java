/*
 * Reads the provider's phone rows on a worker thread and fills in each Contact's normalized
 * number, pinyin and pinyin parts. It then sorts the batch with the activity's comparator before
 * the UI sees any of it.
 */
package net.tortavia.app.contact;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads every phone number in the phone's contacts provider (one Contact per number), sorts them
 * and shows them in ContactsActivity's list. Runs off the UI thread.
 */
class ContactLoader implements Runnable {

	private ContactsActivity activity;

	ContactLoader(ContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final List<Contact> loaded = new ArrayList<Contact>();
		Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.name = cursor.getString(0);
				contact.phone = cursor.getString(1);
				// Strips dashes and whitespace, so "138-0000 1111" becomes "13800001111"; a null
				// number stays null.
				contact.normalizedPhone = contact.phone == null ? null : contact.phone.replaceAll("\\-|\\s", "");
				// A null name gets empty pinyin, which the comparator files under "#".
				contact.pinyin = contact.name == null ? "" : PinyinConverter.getInstance().toPinyin(contact.name);
				contact.pinyinParts = activity.buildPinyinParts(contact.name);
				loaded.add(contact);
			}
			cursor.close();
		}
		Collections.sort(loaded, activity.comparator);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The shared list and adapter are touched only here, on the UI thread, where the
				// adapter also reads the list.
				activity.contacts.addAll(loaded);
				activity.contactAdapter.notifyDataSetChanged();
			}
		});
	}
}
