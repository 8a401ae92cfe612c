/*
 * Shows one message whose id, time, read flag, type and text arrive as intent extras, and marks it
 * read on the server when it was unread. onCreate runs init, initViews and initData in that order,
 * because the views are filled from fields that init sets and initData checks the read flag. The
 * read call runs on a worker thread and posts its outcome to a handler that ignores it.
 */
package net.tortavia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.adapter.MessageOfMiaoQuanAdapter;
import net.velsaro.app.api.ApiClient;

public class MessageOfMiaoQuanDetail extends BaseActivity {

	private AppContext app;
	private int mnId;
	private long mnTime;
	private int mnIsLook;
	private int mnType;
	private String mstrContent;
	private TextView tvTitle;
	private TextView tvDatatime;
	private TextView tvContent;
	private Handler mHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.messageofmiaoquandetail);
		this.init();
		this.initViews();
		this.initData();
	}

	private void init() {
		app = (AppContext) getApplicationContext();
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so a missing "is_look" extra counts as
		// unread.
		mnId = bundle.getInt("id");
		mnTime = bundle.getLong("time");
		mnIsLook = bundle.getInt("is_look");
		mnType = bundle.getInt("type");
		mstrContent = bundle.getString("content");
	}
	
	private void initViews() {
		findViewById(R.id.bt_fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageOfMiaoQuanDetail.this.finish();
			}
		});
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvDatatime = (TextView)findViewById(R.id.tvDatatime);
		tvContent = (TextView)findViewById(R.id.tvContent);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The time extra is in seconds and is scaled to milliseconds for Date, so 90 becomes
		// 90000.
		tvDatatime.setText(formatter.format(new Date(mnTime*1000L)));
		tvTitle.setText(MessageOfMiaoQuanAdapter.getTitle(mnType));
		tvContent.setText(mstrContent);
	}
	
	private void initData() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) { 

			}
		};
		// Only an unread message (0) triggers the request; the action value 2 is just carried back
		// in arg1.
		if (mnIsLook == 0) {
			this.read(mHandler, 2);
		}
	}
	
	private void read(final Handler handler, final int action) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					ApiClient.setMiaoQuanMsgRead(app, app.getLoginUid(), mnId, 1);
				} catch (AppException e) {
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

}
