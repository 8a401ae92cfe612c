/*
 * Sends the user's feedback text on a worker thread through postResult. The Result comes back to
 * the UI thread as message 1, which toasts the server's message and closes the screen on success.
 */
package net.tortavia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;

/**
 * 意见反馈: sends the text to userdata.jsp (action feedback). Opened from Settings, for logged-in
 * users only.
 */
public class FeedBack extends BaseActivity {

	private AppContext app;
	private EditText feedback_content;
	private View feedback_publish;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Re-enabled on every reply, so a failed send can be tried again.
				feedback_publish.setClickable(true);
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					Util.toastS(FeedBack.this, result.getMessage());
					if (result.OK()) {
						finish();
					}
				} else {
					Util.toastS(FeedBack.this, R.string.connection_error);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		app = (AppContext) getApplication();
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		feedback_publish = findViewById(R.id.feedback_publish);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_tv_title:
			finish();
			break;
		case R.id.feedback_publish:
			final String content = feedback_content.getText().toString().trim();
			// The text is trimmed first, so input made only of spaces is rejected here too.
			if (content.equals("")) {
				Util.toastS(this, "请输入反馈内容");
				break;
			}
			// Disabled until the reply arrives, so a second tap cannot send the same text twice.
			feedback_publish.setClickable(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = handler.obtainMessage(1);
					HashMap<String, Object> params = new HashMap<String, Object>() {{
						put("action", "feedback");
						put("userid", app.getLoginUid());
						put("content", content);
					}};
					try {
						msg.obj = app.postResult("http://service.example/action/json_201411/userdata.jsp", params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If the request threw, obj is still null, and the handler reports a
					// connection error.
					handler.sendMessage(msg);
				}
			}).start();
			break;
		default:
			break;
		}
	}
}
