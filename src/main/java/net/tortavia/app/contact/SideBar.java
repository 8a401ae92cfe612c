/*
 * Draws 27 index letters stacked evenly over the view's height and maps the vertical position of
 * each touch to one of them. Both the listener and the hint TextView must be set before the first
 * touch, because onTouchEvent uses them directly.
 */
package net.tortavia.app.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter column beside the contact list: touching or dragging over a letter reports it to the
 * listener and shows it in the hint TextView, which hides again when the finger lifts.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener listener;
	private TextView textView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each letter gets an equal band; a height of 540 gives 20 px per band and 16 px text.
		float rowHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(rowHeight * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, rowHeight * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Uses the same bands as onDraw. At height 540, y = 250 gives 250/540*27 = 12.5, truncated
		// to 12, which is "M". A drag above or below the view gives an out-of-range index, and
		// that touch is ignored.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			textView.setVisibility(View.INVISIBLE);
		} else if (index >= 0 && index < LETTERS.length) {
			listener.onTouchingLetterChanged(LETTERS[index]);
			textView.setText(LETTERS[index]);
			textView.setVisibility(View.VISIBLE);
		}
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	}
}
