/*
 * Shows one Message2 passed in the intent extra "message": its title, its formatted date and its
 * body in a read-only EditText. onCreate runs init, which reads the extra and parses fs_id, then
 * initView, which finds the views, then initData, which fills them. initData needs both the
 * message and the views, so the order matters. The Back key and bt_fanhui both close the activity.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.velsaro.app.bean.Message2;

public class SysmsgDetailsActivity extends BaseActivity {
	EditText editText;
	
	private ImageButton bt_fanhui;
	TextView tvTitle,tvDatetime;
	
	private AppContext app;
	Message2 msg=null;
	private int fs_id=0;
	
	private Handler mHandler = null;
	private Intent intentRet = new Intent();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here; other keys go to the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sysmsg_details);
		init();
		initView();
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		app=((AppContext)getApplication());
		msg=(Message2) getIntent().getSerializableExtra("message");
		// Needs the extra to be present and extension2 to be a decimal integer; if not, init
		// throws and onCreate fails.
		fs_id=Integer.parseInt(msg.getExtension2());
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
			}
		};
	}

	private void initView() {
		bt_fanhui = (ImageButton) findViewById(R.id.bt_fanhui);
		// Code 1 gives a listener that closes the activity.
		bt_fanhui.setOnClickListener(Gotherpage(bt_fanhui, 1));

		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvDatetime=(TextView) findViewById(R.id.tvDatetime);
		editText = (EditText) findViewById(R.id.editText1);
		editText.setEnabled(false);//设置EditText为只读状态，不可编辑状态
	}
	
	private void initData() {
		tvTitle.setText(msg.getTitle());
		tvDatetime.setText(msg.getFormatDatatime());
		editText.setText(msg.getBody());
	}
	
	/**
	 * Returns a listener that calls finish only when url is 1; any other value gives a listener
	 * that does nothing.
	 */
	private View.OnClickListener Gotherpage(final ImageButton btn, final int url) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (url == 1) {
					finish();
				}

			}
		};
	}
}
