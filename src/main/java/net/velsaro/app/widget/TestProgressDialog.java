/*
 * Wraps an AlertDialog that lists up to six steps under a title and a single button. The
 * constructor copies at most six step labels. show() inflates the testprogress layout into the
 * dialog window, fills in the title and button, and reveals one row for each supplied step.
 * setCursel, setCurselText and next all work on the window that show() sets, so they need show()
 * first. next moves the highlight forward and repaints the step icons.
 */
package net.velsaro.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jk.himoli.com.cn.R;

public class TestProgressDialog {
	/**
	 * Created in the constructor and nulled by dismiss, after which show does nothing.
	 */
	private AlertDialog mDlg = null;
	/**
	 * Set only in show; setCursel and setCurselText return early while it is null, but next reads
	 * it without a check.
	 */
	private Window mWindow = null;

	private RelativeLayout layoutBtn1 = null;
	private Context mContext = null;

	private String mstrTitle;
	private String mstrButton1;
	/**
	 * Default labels; the constructor overwrites the first mnStepsSize entries, and show displays
	 * only those.
	 */
	private String[] mstrSteps = { "step1", "step2", "step3", "step4", "step5", "step6" };
	/**
	 * Equals min(6, steps.length): for example, 8 labels give 6 and 3 labels give 3.
	 */
	private int mnStepsSize = 0;
	private int mnCursel = 0;

	/**
	 * These three id arrays are indexed in parallel by step index 0 to 5.
	 */
	int[] imgid = { R.id.ivIcon1, R.id.ivIcon2, R.id.ivIcon3, R.id.ivIcon4, R.id.ivIcon5, R.id.ivIcon6 };
	int[] layoutid = { R.id.layoutStep1, R.id.layoutStep2, R.id.layoutStep3, R.id.layoutStep4, R.id.layoutStep5,
			R.id.layoutStep6 };
	int[] textid = { R.id.tvText1, R.id.tvText2, R.id.tvText3, R.id.tvText4, R.id.tvText5, R.id.tvText6 };

	public static interface OnBtnClickedListener {
		public void onClick(String strTag);
	}

	private OnBtnClickedListener mOnClickedListener = null;

	public TestProgressDialog(Context context, String strTitle, String strButton1, String[] steps) {
		mContext = context;
		mstrTitle = strTitle;
		mstrButton1 = strButton1;
		mnStepsSize = Math.min(6, steps.length);
		for (int i = 0; i < mnStepsSize; i++) {
			mstrSteps[i] = steps[i];
		}

		mDlg = new AlertDialog.Builder(mContext).create();
		// Touching outside the dialog does not close it.
		mDlg.setCanceledOnTouchOutside(false);
	}

	public void setOnClickWhenStateIsZHENGCHANG(OnBtnClickedListener onClickedListener) {
		mOnClickedListener = onClickedListener;
	}

	public void show() {
		if (mDlg != null) {
			mDlg.show();
			mWindow = mDlg.getWindow();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.testprogress, null);
			// The inflated layout replaces the window content after the dialog is shown; all the
			// lookups below search this layout.
			mWindow.setContentView(view);

			TextView tvTitle = (TextView) mWindow.findViewById(R.id.tvTitle);
			tvTitle.setText(mstrTitle);

			TextView tvButton1 = (TextView) mWindow.findViewById(R.id.tvButton1);
			tvButton1.setText(mstrButton1);
			layoutBtn1 = (RelativeLayout) mWindow.findViewById(R.id.layoutBtn1);
			// The tag carries the button text, which the listener receives as strTag.
			layoutBtn1.setTag(mstrButton1);
			layoutBtn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mOnClickedListener != null) mOnClickedListener.onClick((String) v.getTag());
				}
			});

			int nCount = Math.min(6, mstrSteps.length);
			// Only the first mnStepsSize rows are made visible; the other rows keep the visibility
			// set in the layout.
			for (int i = 0; i < mnStepsSize; i++) {
				TextView tvStep = (TextView) mWindow.findViewById(textid[i]);
				tvStep.setText(mstrSteps[i]);
				LinearLayout layoutStep = (LinearLayout) mWindow.findViewById(layoutid[i]);
				layoutStep.setVisibility(View.VISIBLE);
			}
		}
	}

	public void dismiss() {
		if (mDlg != null) {
			mDlg.dismiss();
			mDlg = null;
		}
	}

	public int getCursel() {
		return mnCursel;
	}

	public void setCursel(int nIndex) {
		// The valid range is 0 to 5 whatever mnStepsSize is. All six texts are greyed, then the
		// selected one gets the darker colour.
		if (mWindow == null || nIndex < 0 || nIndex >= 6) return;
		mnCursel = nIndex;
		for (int i = 0; i < 6; i++) {
			TextView tvText = (TextView) mWindow.findViewById(textid[i]);
			tvText.setTextColor(0xFF888888);
		}
		TextView tvText = (TextView) mWindow.findViewById(textid[mnCursel]);
		tvText.setTextColor(0xFF555555);
	}

	public void setCurselText(String strText) {
		// Changes only the on-screen text of the current step; mstrSteps is left unchanged.
		if (mWindow == null || mnCursel < 0 || mnCursel >= 6) return;
		TextView tvText = (TextView) mWindow.findViewById(textid[mnCursel]);
		tvText.setText(strText);
	}

	public void next() {
		// The cursor stops at 5. For example, going from 2 to 3 greys text 2 and darkens text 3,
		// then icons 0 to 2 become step_blue, icon 3 becomes step_yellow and later icons become
		// step_grey.
		if (mnCursel < 5) mnCursel++;
		TextView tvTextPre = (TextView) mWindow.findViewById(textid[mnCursel - 1]);
		tvTextPre.setTextColor(0xFF888888);
		TextView tvText = (TextView) mWindow.findViewById(textid[mnCursel]);
		tvText.setTextColor(0xFF555555);
		for (int i = 0; i < mnStepsSize; i++) {
			ImageView ivIcon = (ImageView) mWindow.findViewById(imgid[i]);
			if (i < mnCursel) ivIcon.setImageResource(R.drawable.step_blue);
			else if (i == mnCursel) ivIcon.setImageResource(R.drawable.step_yellow);
			else ivIcon.setImageResource(R.drawable.step_grey);
		}
	}
}
