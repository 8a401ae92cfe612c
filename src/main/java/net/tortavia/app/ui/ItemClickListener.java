package net.tortavia.app.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped row of HealthManagerActivity's menu opens its partner page.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

	private HealthManagerActivity activity;

	ItemClickListener(HealthManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.onItemSelected(position);
	}
}
