package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tortavia.app.service.UpdateAppService;
import net.tellatra.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Update;

/**
 * 关于: the app's name and version, and the check for a new version (MobileAppVersion.jsp), whose
 * download runs in UpdateAppService. Opened from MainActivity and Settings.
 */
public class About extends BaseActivity {

	private AppContext app;
	private TextView tvVer, tvNew;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			tvNew.setClickable(true);
			switch (msg.what) {
			case 1:// 有新版本
				showUpdateDialog((Update) msg.obj);
				break;
			case 0:// 已是最新版本
				Util.toastS(About.this, "已经是最新版本");
				break;
			case -1:
				((AppException) msg.obj).makeToast(About.this);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		app = (AppContext) getApplication();
		tvVer = (TextView) findViewById(R.id.about_tv_ver);
		tvNew = (TextView) findViewById(R.id.about_tv_new);
		tvVer.setText(getString(R.string.about_ver, app.getPackageInfo().versionName));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_tv_title:
			finish();
			break;
		case R.id.about_tv_new:
			tvNew.setClickable(false);
			checkUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查新版本: the server's versionCode against the installed one
	 */
	private void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(0);
				try {
					Update update = ApiClient.checkVersion(app);
					if (update != null && update.getVersionCode() > app.getPackageInfo().versionCode) {
						msg.what = 1;
						msg.obj = update;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void showUpdateDialog(final Update update) {
		new AlertDialog.Builder(this)
		.setTitle("发现新版本 " + update.getVersionName())
		.setMessage(update.getUpdateLog())
		.setCancelable(true)
		.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(About.this, UpdateAppService.class);
				intent.putExtra("url", update.getDownloadUrl());
				intent.putExtra("titleId", update.getVersionName());
				startService(intent);
				Util.toastS(About.this, "正在后台下载新版本");
			}
		})
		.setNegativeButton("以后再说", null)
		.show();
	}
}
