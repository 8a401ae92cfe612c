/*
 * Dialog with the Dialog style that shows the loadingdialog layout centred, with no dimming behind
 * it. setLoadText replaces the message in the layout's loading_text view.
 */
package net.velsaro.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import jk.himoli.com.cn.R;

public class LoadingDialog extends Dialog {
	private WindowManager.LayoutParams lp;
	private Context mContext;
	private LayoutInflater inflater;
	private TextView loadtext;
	
	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		mContext = context;
		
		inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.loadingdialog, null);
		loadtext=(TextView)layout.findViewById(R.id.loading_text);
		setContentView(layout);
		// The window attributes are read, changed and written back with setAttributes so the
		// centring, zero dim and full alpha take effect.
		lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount =0.0f;
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
	}
	
	public void setLoadText(String content)
	{
		loadtext.setText(content);
	}
}
