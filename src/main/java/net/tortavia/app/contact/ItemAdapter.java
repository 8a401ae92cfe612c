/*
 * Binds whichever contact list is current to the platform's two-line row and reuses rows the
 * ListView hands back. Because setList stores the reference it is given, the adapter reflects
 * later changes to that list once it is notified.
 */
package net.tortavia.app.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of ContactsActivity's list: a contact's name over its number. setList swaps in the
 * search results or the full list.
 */
public class ItemAdapter extends BaseAdapter {

	private ContactsActivity activity;
	private List list;

	public ItemAdapter(ContactsActivity activity, List list) {
		this.activity = activity;
		this.list = list;
	}

	public void setList(List list) {
		this.list = list;
		// Makes the ListView query getCount again and redraw at once, for example after each
		// keystroke in the search field.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Contact contact = (Contact) list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.name);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(contact.phone);
		return convertView;
	}
}
