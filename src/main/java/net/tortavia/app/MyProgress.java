/*
 * Custom View that paints a horizontal bar: white over the whole view, then a fill from the left
 * edge in proportion to where mnPos lies between mnMin and mnMax. setPos stores the value and asks
 * for a redraw, while setRange only stores the bounds, which show on the next draw.
 */
package net.tortavia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyProgress  extends View {
		
	private	int mnMax = 100;
	private int mnMin = 0;
	private int mnPos = 0;
	
	public MyProgress(Context context) {
		super(context);
		setDefault();
	}
	
	public MyProgress(Context context,AttributeSet attrs){
		super(context, attrs);
		setDefault();
	}
	
	public void setDefault() {
    }
	
	public void setRange(int nMin, int nMax) {
		mnMin = nMin;
		mnMax = nMax;
	}

	public void setPos(int nPos) {
		mnPos = nPos;
		invalidate();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
		int height = measureHeight(heightMeasureSpec);

        int width = measureWidth(widthMeasureSpec);

        setMeasuredDimension(width, height);
    }
	
	@Override
    protected void onDraw(Canvas canvas) {
        
		super.onDraw(canvas);
				
    	init();
    		
    	drawTable(canvas);

    }
    private void init(){
    }
    private void drawTable(Canvas canvas){
    	
    	Paint mypaint = new Paint();
    	
    	mypaint.setColor(Color.WHITE);
    	RectF rect = new RectF(0, 0, getWidth(), getHeight());
    	canvas.drawRect(rect, mypaint);
    
    	// With range 0 to 100, pos 25 and width 400, the fill is 0.25 × 400 = 100 px; a pos
    	// outside the range is not clamped.
    	float fLen = ((float)(mnPos - mnMin)/(float)(mnMax - mnMin)) * getWidth();
    	mypaint.setColor(0xffffc106);
    	rect = new RectF(0, 0, fLen, getHeight());
    	canvas.drawRect(rect, mypaint);
    	
    }
    
    /**
     * AT_MOST and EXACTLY both take the size the parent offers; only UNSPECIFIED falls back to 200
     * px.
     */
    private int measureHeight(int measureSpec) {
        
		int result = 200;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        }
        return result;
    }
    
    /**
     * Applies the same rule as measureHeight to the width.
     */
    private int measureWidth(int measureSpec) {
    
		int result = 200;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        }
        return result;
    }
	
}
