/*
 * Draws a bracket-shaped underline after the EditText's normal drawing: a bottom line inset 10 px
 * from each side, with short upward ticks at both ends one sixteenth of the view's height tall.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText{
	private Paint mPaint=new Paint();
	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.mPaint.setColor(Color.parseColor("#ff13ACD6"));
		// Field initializers run before this constructor body, so haffwidth is already 2 here and
		// the stroke is 4 px wide.
		this.mPaint.setStrokeWidth(haffwidth*2);
	}
	int haffwidth=2;
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		int space=10;
		int mheight=getHeight()/16;
		// Each end of the bottom line is stretched by haffwidth so it meets the outer edge of the
		// vertical ticks.
		canvas.drawLine(space-haffwidth, getHeight()-1, getWidth()-1-space+haffwidth, getHeight()-1, mPaint);
		canvas.drawLine(space, getHeight()-1+haffwidth, space, getHeight()-1-mheight, mPaint);
		canvas.drawLine(getWidth()-1-space, getHeight()-1+haffwidth, getWidth()-1-space, getHeight()-1-mheight, mPaint);
	}
}
