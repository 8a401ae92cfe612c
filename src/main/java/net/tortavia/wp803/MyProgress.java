/*
 * Draws a horizontal bar: a white background across the whole view, with a yellow rectangle from
 * the left edge whose width follows position within minValue..maxValue. setPos stores the position
 * and requests a redraw. onMeasure uses the parent's size, or 200 px when the spec is
 * unconstrained.
 */
package net.tortavia.wp803;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyProgress extends View { 
    private int maxValue = 100; 
    private int minValue = 0; 
    private int position = 0; 

    public MyProgress(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        this.resetState(); 
    } 
    public MyProgress(Context context) { 
        super(context); 
        this.resetState(); 
    } 

    public void resetState() { 
    } 

    private int measureHeight(int measureSpec) { 
        int specMode = MeasureSpec.getMode(measureSpec); 
        int specSize = MeasureSpec.getSize(measureSpec);
        // 200 px is used only when the spec is UNSPECIFIED.
        int result=200;
        if(specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) 
            result = specSize; 
        return (result); 
    } 
    private void drawProgress(Canvas canvas) {
    	Paint paint = new Paint();
    	paint.setColor(0xFFffffff);
    	// The white background is drawn first so the yellow fill covers only the part up to the
    	// current position.
    	RectF reg1 = new RectF(0, 0, getWidth(), getHeight());
		canvas.drawRect(reg1, paint);
    	
    	// The fraction of the range times the view width. For example, position 25 in 0..100 on a
    	// 400 px view gives 100 px. maxValue and minValue must differ.
    	float curLeft = ((float)position - minValue) / (maxValue - minValue) * getWidth();
    	curLeft += minValue;
    	paint.setColor(0xFFffc106);
    	reg1 = new RectF(0, 0, curLeft, getHeight());
		canvas.drawRect(reg1, paint);

    }
    private int measureWidth(int measureSpec) { 
        int result = 0; 
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if(specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) 
            result=specSize; 
        else {
            result=200;
        } 
        return (result); 
    } 
    private void prepareDraw() {
    }

    @Override 
    protected void onDraw(Canvas canvas) { 
        super.onDraw(canvas); 

        prepareDraw();

        // draw the progress bar
        drawProgress(canvas);
    } 
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        // get the measure
        int myHeight = measureHeight(heightMeasureSpec);
        int myWidth = measureWidth(widthMeasureSpec);

        setMeasuredDimension(myWidth, myHeight);
    } 
    /**
     * The value is not clamped to the range, and every call requests a redraw.
     */
    public void setPos(int i) {
		position = i;
		invalidate();
	}
}
