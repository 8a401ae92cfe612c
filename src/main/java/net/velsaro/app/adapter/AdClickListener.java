package net.velsaro.app.adapter;

import android.content.Intent;
import android.view.View;

import net.tortavia.app.ui.PhoneCareService;

import org.json.JSONObject;

/**
 * AdPagerAdapter3's page click: opens the entry's "urladdress" under its "newstitle" in
 * PhoneCareService, as AdPagerAdapter2 does.
 */
class AdClickListener implements View.OnClickListener {
	private final AdPagerAdapter3 adapter;

	AdClickListener(AdPagerAdapter3 adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		JSONObject jsonObject = (JSONObject) v.getTag();
		Intent intent = new Intent(adapter.context, PhoneCareService.class);
		intent.putExtra("title", jsonObject.optString("newstitle", ""));
		intent.putExtra("http", jsonObject.optString("urladdress", ""));
		adapter.context.startActivity(intent);
	}
}
