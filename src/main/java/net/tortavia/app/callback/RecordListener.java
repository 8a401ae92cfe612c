package net.tortavia.app.callback;

import android.view.View;

/**
 * A tap on a control (id) inside row position of the SOS record list.
 */
public interface RecordListener {

	void onPlayClick(View v, int position, int id);
}
