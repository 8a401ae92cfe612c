/*
 * Hosts the ECG screen. It shows the current member's name and avatar from
 * IndexActivity.currentMember, adds a CardioHealthState fragment into the tab content area and
 * hands tab changes to a TabCheckListener. showFragment and hideFragment each commit their own
 * transaction and ignore a null fragment.
 */
package net.tortavia.app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import jk.himoli.com.cn.R;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.widget.BaseFragmentActivity;

public class CardiographManageCheck extends BaseFragmentActivity {

	private RadioGroup tabGroup;
	CardioHealthState healthFragment;
	CardioDistory historyFragment;
	FragmentManager fragmentManager;

	private void initViews() {
		tabGroup = (RadioGroup) findViewById(R.id.tab_group);
		// 头像
		String headPic = IndexActivity.currentMember.get("key_headpic");
		String name = IndexActivity.currentMember.get("key_name");
		// A missing name or picture leaves the layout's own header text or avatar untouched.
		if (name != null) {
			((TextView) this.findViewById(R.id.text_header_name)).setText(name);
		}
		if (headPic != null) {
			ImageView imageView = (ImageView) this.findViewById(R.id.IV_avatar);
			Bitmap defaultPicture = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.hd_defualt_avatat);
			// The bundled default picture is handed to BitmapManager, which then loads the head
			// picture into the avatar view.
			BitmapManager imageLoader = new BitmapManager(defaultPicture);
			imageLoader.loadBitmap(headPic, imageView);
		}
		// 绑定图标切换控件
		fragmentManager = this.getSupportFragmentManager();
		healthFragment = new CardioHealthState();
		// 展示默认
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Only the health fragment is added here, so it is the content shown first.
		transaction.add(R.id.tab_content_fragment, healthFragment).commit();

		tabGroup.setOnCheckedChangeListener(new TabCheckListener(this));
	}

	final void showFragment(Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.show(fragment).commit();
		}
	}

	final void hideFragment(Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.hide(fragment).commit();
		}
	}

	/**
	 * Finishes the activity; the View parameter gives it the signature of a click handler.
	 */
	public void back(View view) {
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, whose findViewById calls depend on it.
		setContentView(R.layout.ecg_tab_check);
		this.initViews();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
