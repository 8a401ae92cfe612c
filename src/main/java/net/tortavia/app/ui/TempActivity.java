/*
 * Shows the menu_frame layout and nothing else.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.os.Bundle;

import jk.himoli.com.cn.R;

public class TempActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_frame);
	}
	

}
