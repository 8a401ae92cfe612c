package net.tortavia.app.callback;

import net.tortavia.app.ui.model.RecordParser;

/**
 * What the host activity of SosDistoryRecordActivity does for it: take the SOS record the user
 * chose (e.g. to show it on SosHealthPosition's map, showSosItem).
 */
public interface ActivityCallback {

	void onItemSelected(RecordParser record);
}
