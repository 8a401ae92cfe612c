/*
 * Shows the detail of one entry chosen in HealthFame, taken from the intent extras: its large
 * image, its HTML content in a web view and its title. Two actions use the jg_id extra. The
 * toonline row opens HealthFameOnline with jg_id and the title, and the button opens
 * SubscribeJiGouActivity unless jg_id is -1.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.common.BitmapManager;

public class HealthFameCout extends BaseActivity implements View.OnClickListener {
	private AppContext app;
	ImageView imageView;
	WebView textView;
	BitmapManager bitmapManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_fame_cout);
		app = (AppContext) this.getApplication();
		bitmapManager = new BitmapManager(BitmapFactory
				.decodeResource(this.getResources(), R.drawable.loading_image_def));
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		String content =  intent.getStringExtra("content");
		// The image URL comes from the bigfile extra. The bigfile and jg_id extras must be
		// non-null, because replace and equals are called on them.
		String smallfile = intent.getStringExtra("bigfile");
		final String newstitle = intent.getStringExtra("newstitle");
		final String jg_id = intent.getStringExtra("jg_id");
		
		textView = (WebView) findViewById(R.id.webView1);
		imageView = (ImageView) findViewById(R.id.imageView1);
		// Each _100. in the image URL is changed to _550. before loading.
		bitmapManager.loadBitmap(smallfile.replace("_100.", "_550."),
				imageView);
		// The content extra is rendered as HTML with a null base URL.
		textView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(newstitle);
		// This local TextView hides the textView field, which still refers to the WebView.
		TextView textView = (TextView) findViewById(R.id.textView2);
		textView.setText(newstitle);
		LinearLayout toonline = (LinearLayout) findViewById(R.id.toonline);
		toonline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HealthFameCout.this,
						HealthFameOnline.class);
				intent.putExtra("jg_id", jg_id);
				intent.putExtra("newstitle", newstitle);
				startActivity(intent);
			}
		});
		
		Button buttonOnline = (Button) findViewById(R.id.button1);
		buttonOnline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A jg_id of -1 shows a toast instead of opening SubscribeJiGouActivity; otherwise
				// the id is passed along with isload set to true.
				if (jg_id.equals("-1")) {
					Util.showToastS(app, "敬请期待！");
				} else {
					Intent intent = new Intent(HealthFameCout.this,
							SubscribeJiGouActivity.class);
					intent.putExtra("id", jg_id);
					intent.putExtra("isload", true);
					startActivity(intent);
				}
				
			}
		});

	}

	@Override
	public void onClick(View c) {
		// Closes the screen when the view with id tv_title is clicked; other ids do nothing.
		switch (c.getId()) {
		case R.id.tv_title:
			finish();
			break;

		default:
			break;
		}
	}

}
