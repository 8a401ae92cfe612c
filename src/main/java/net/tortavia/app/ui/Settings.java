/*
 * Shows the settings screen and, on create, sums the byte sizes of the internal files and cache
 * directories, plus the external cache directory where the FROYO check passes, then shows the
 * total in the clear-cache label. Users who are not logged in lose the feedback and share entries.
 * onClick routes each tapped id to its screen. For the clear-cache entry it instead clears
 * cookies, the app cache and shared preferences, then resets the label.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.MethodsCompat;

public class Settings extends Activity {

	private AppContext app;
	private TextView modify_cleanCookie, share_to_friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.settings);
		long fileSize = 0;
		String cacheSize = "0KB";
		File filesDir = getFilesDir();
		File cacheDir = getCacheDir();
		fileSize += FileUtils.getDirSize(filesDir);
		fileSize += FileUtils.getDirSize(cacheDir);
		if (AppContext.isMethodsCompat(android.os.Build.VERSION_CODES.FROYO)) {
			File externalCacheDir = MethodsCompat.getExternalCacheDir(this);
			fileSize += FileUtils.getDirSize(externalCacheDir);
		}
		// A total of 0 keeps the literal 0KB instead of formatting zero.
		if (fileSize > 0)
			cacheSize = FileUtils.formatFileSize(fileSize);
		modify_cleanCookie = (TextView) findViewById(R.id.modify_cleanCookie);
		modify_cleanCookie.setText("清除缓存(" + cacheSize + ")");
		share_to_friend = (TextView) findViewById(R.id.share_to_friend);
		if (!app.isLogin()){
			findViewById(R.id.feedback).setVisibility(View.GONE);
			share_to_friend.setBackgroundResource(R.color.register_disable_bg);
			share_to_friend.setVisibility(View.GONE);
			share_to_friend.setClickable(false);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setting_tv_title:
			finish();
			break;
		case R.id.share_to_friend:
			Intent intent = new Intent(Settings.this, EditMyProfile.class);
			startActivity(intent);
			break;
		case R.id.tv_setting_updateversion:
			Intent intent2 = new Intent(Settings.this, About.class);
			startActivity(intent2);
			break;

		case R.id.feedback:
			Intent intent3 = new Intent(Settings.this, FeedBack.class);
			startActivity(intent3);
			break;
		case R.id.tv_setting_msg:
			Intent intentMsg = new Intent(Settings.this, SettingsMsg.class);
			startActivity(intentMsg);
			break;
		case R.id.modify_cleanCookie:
			app.cleanCookie();
			app.clearAppCache();
			app.clearSharedPreferences();
			Toast.makeText(this, "清除缓存成功", Toast.LENGTH_SHORT).show();
			// The label is set back to 0KB directly rather than measured again.
			modify_cleanCookie.setText("清除缓存(0KB)");
			break;
		default:
			break;
		}
	}
}
