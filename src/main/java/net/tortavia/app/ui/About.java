package net.tortavia.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;

/**
 * 关于: the app's name and version, and the check for a new version (AppContext.isCheckUp, which
 * offers the download that UpdateAppService runs). Opened from MainActivity and Settings.
 */
public class About extends BaseActivity {

	private AppContext app;
	private TextView tvVer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		app = (AppContext) getApplication();
		tvVer = (TextView) findViewById(R.id.about_tv_ver);
		tvVer.setText(getString(R.string.about_ver, app.getPackageInfo().versionName));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_tv_title:
			finish();
			break;
		case R.id.about_tv_new:
			app.isCheckUp();
			break;
		default:
			break;
		}
	}
}
