/*
 * Relays list-row taps: the listener keeps the activity and hands the record at the tapped
 * position to its callbacks.
 */
package net.tortavia.app.fragment;

import android.view.View;
import android.widget.AdapterView;

import net.tortavia.app.ui.model.RecordParser;

/**
 * A tapped SOS record is handed to the host activity.
 */
class RecordItemClickListener implements AdapterView.OnItemClickListener {

	private SosDistoryRecordActivity fragment;

	RecordItemClickListener(SosDistoryRecordActivity fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes records directly, so a non-RecordParser element throws
		// ClassCastException.
		fragment.callbacks.onItemSelected((RecordParser) fragment.records.get(position));
	}
}
