/*
 * Shows a scrollable clause text and closes when the title is tapped.
 */
package net.tortavia.app.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import jk.himoli.com.cn.R;

public class Clause extends BaseActivity {
	private TextView tv_title,tv_clause;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clause);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_clause = (TextView) findViewById(R.id.tv_clause);
		// ScrollingMovementMethod lets the TextView scroll its own long text.
		tv_clause.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv_title.setOnClickListener(Gotherpage(tv_title, 1));
	}
	
 

	/**
	 * Returns a listener that finishes the activity when url is 1 and does nothing for any other
	 * value.
	 */
	private View.OnClickListener Gotherpage(View btn, final int url) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				switch (url) {
				case 1:
					Clause.this.finish();
					break;
				}
			}
		};
	}

}
