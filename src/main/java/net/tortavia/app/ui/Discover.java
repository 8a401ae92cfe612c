/*
 * Shows the discover screen and opens one of four other screens (nearby events, celebrity circles,
 * circle search or hot events) depending on which layout item was clicked.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jk.himoli.com.cn.R;

/**
 * 发现 搜索 附近 明星
 */
public class Discover extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.discover);
		super.onCreate(savedInstanceState);
	}

	public void onClick(View v) {
		// Each matching click starts a new activity on top of this one; ids outside the four cases
		// do nothing.
		switch (v.getId()) {

		case R.id.discover_ll_hot_nearby:// 附近
			this.startActivity(new Intent(this, EventsNearby.class));
			break;
		case R.id.discover_ll_tarento:// 明星微吧
			this.startActivity(new Intent(this, CareTarento.class));
			break;
		case R.id.discover_ll_ster:// 搜索微吧
			this.startActivity(new Intent(this, SearchCircle.class));
			break;
		case R.id.discover_ll_hot_events:// 热门微吧
			this.startActivity(new Intent(this, HotEvents.class));
			break;
		}
	}

}
