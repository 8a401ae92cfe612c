package net.tortavia.app.ui;

import android.view.View;
import android.widget.AdapterView;

import net.tortavia.app.ui.util.BodyMetrics;

/**
 * A relation chosen in EmergencyContactActivity's popup goes into the relation field.
 */
class PopupSelectListener implements AdapterView.OnItemClickListener {

	private EmergencyContactActivity activity;

	PopupSelectListener(EmergencyContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.relationEdit.setText(BodyMetrics.getOptions()[position]);
		activity.popup.dismiss();
	}
}
