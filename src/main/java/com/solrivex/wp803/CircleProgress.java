/*
 * A custom view that draws a circular progress ring with three lines of centred text. onMeasure
 * stores the view size and derives a square box centred in it, whose side is the smaller dimension
 * minus 50. onDraw creates the paints on first use through init, then drawTable layers a shaded
 * rim, a grey channel ring, the progress arc and an inner disc, and draws the text on top. Setters
 * store values, and most of them invalidate to trigger a redraw. A touch release calls the
 * listener registered through this class's own OnClickListener interface.
 */
package com.solrivex.wp803;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleProgress extends View {

	int  mColorBkgnd = 0xffffffff;
	/**
	 * Placeholder geometry, overwritten in onMeasure before the first layout pass draws.
	 */
	private int CHARTH = 500;
	private int CHARTW = 400;
	private int OFFSET_left = 25;
	private int OFFSET_top = 25;
	private int OFFSET_right = 325;
	private int OFFSET_bottom = 325;
	/**
	 * Progress scale: drawTable maps mnPos within mnMin..mnMax onto 0..360 degrees.
	 */
	private int mnMax = 360;
	private int mnMin = 0;
	private int mnPos = 180;
	private String mstrText;
	private String mstrT;
	private String mstrB;
	private Context m_ctxParent;
	Paint  mPaintBkgndCircle = null;
    private Paint mPaintChannel = null;
    private Paint mPaintProgress = null;
    private Paint mPaintText = null;
    private Paint mPaintTextT = null;
    private Paint mPaintTextB = null;
    
    OnClickListener mListener = null;

	public CircleProgress(Context context){
		super(context);
		m_ctxParent = context;
		setDefault();
	}

	public CircleProgress(Context context, AttributeSet attr) {
		super(context, attr);
		m_ctxParent = context;
		setDefault();
	}
	
	/**
	 * Overloads View.setOnClickListener with this class's own interface, so the framework's click
	 * handling is not involved; onTouchEvent calls this listener itself.
	 */
	public  void setOnClickListener(OnClickListener l){
		mListener = l;
	}
	
	public void setDefault(){
		mstrText = "5000";
		mstrT = "已完成50%";
		mstrB = "步";
	}
	
    public void setBkgndColor( int color)
    {
    	mColorBkgnd = color;
    	invalidate();
    }
    
    /**
     * Does not invalidate, so a new range shows only at the next redraw; calling setPos afterwards
     * triggers one.
     */
    public void setRange( int min, int max)
    {
    	mnMin = min;
    	mnMax = max;
    }
    
    public void setPos(int pos){
    	mnPos = pos;
    	invalidate();
    }

    /**
     * The flag lets callers update several strings and redraw only once, by passing true on the
     * last call.
     */
    public void setText(String strText, boolean bInvalidate) {
    	mstrText = strText;
    	if (bInvalidate){
    		invalidate();
    	}
    }
    
    public void setTextT(String strText, boolean bInvalidate) {
    	mstrT = strText;
    	if (bInvalidate){
    		invalidate();
    	}
    }
    
    public void setTextB(String strText, boolean bInvalidate) {
    	mstrB = strText;
    	if (bInvalidate){
    		invalidate();
    	}
    }
    
    /**
     * Runs on every onDraw, but each null check creates its paint only once. The channel and
     * progress paints use the same 50 px stroke, so the arc lies exactly on the channel.
     */
    private void init() {
      if (mPaintChannel == null) {
    	  mPaintChannel = new Paint();
    	  mPaintChannel.setAntiAlias(true);
    	  mPaintChannel.setColor(0xffeeeeee);
    	  mPaintChannel.setStrokeWidth(50);
    	  mPaintChannel.setStyle(Paint.Style.STROKE); 
      }

      if (mPaintProgress == null) {
    	  mPaintProgress = new Paint();
    	  mPaintProgress.setAntiAlias(true);
    	  mPaintProgress.setColor(0xffff5500);
    	  mPaintProgress.setStrokeWidth(50);
    	  mPaintProgress.setStyle(Paint.Style.STROKE); 
      }

      if (mPaintBkgndCircle == null) {
    	  mPaintBkgndCircle = new Paint();
    	  mPaintBkgndCircle.setAntiAlias(true);
      }

      if (mPaintText == null) {
		  mPaintText = new Paint();
		  mPaintText.setStyle(Paint.Style.FILL);
		  mPaintText.setTextAlign(Paint.Align.CENTER);
		  mPaintText.setAntiAlias(true);
		  mPaintText.setFlags(Paint.ANTI_ALIAS_FLAG);
		  mPaintText.setTextSize((float) 72);
		  mPaintText.setColor(0xffea6a06);
      }
      
      if (mPaintTextT == null) {
		  mPaintTextT = new Paint();
		  mPaintTextT.setStyle(Paint.Style.FILL);
		  mPaintTextT.setTextAlign(Paint.Align.CENTER);
		  mPaintTextT.setAntiAlias(true);
		  mPaintTextT.setFlags(Paint.ANTI_ALIAS_FLAG);
		  mPaintTextT.setTextSize((float) 28);
		  mPaintTextT.setColor(0xff666666);
      }
      
      if (mPaintTextB == null) {
		  mPaintTextB = new Paint();
		  mPaintTextB.setStyle(Paint.Style.FILL);
		  mPaintTextB.setTextAlign(Paint.Align.CENTER);
		  mPaintTextB.setAntiAlias(true);
		  mPaintTextB.setFlags(Paint.ANTI_ALIAS_FLAG);
		  mPaintTextB.setTextSize((float) 28);
		  mPaintTextB.setColor(0xff555555);
      }

    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
         
         int height=measureHeight(heightMeasureSpec);
         int width=measureWidth(widthMeasureSpec);
         setMeasuredDimension(width,height);
         
         // Example: width 400 and height 500 give nWide 350, so the box runs from left 25, top 75
         // to right 375, bottom 425.
         int nWide = Math.min(width, height)-50;
         
         CHARTW = width;
         CHARTH = height;
		OFFSET_left = (CHARTW - nWide) / 2;
		OFFSET_top = (CHARTH - nWide) / 2;
		OFFSET_right = OFFSET_left + nWide;
		OFFSET_bottom = OFFSET_top + nWide;
     }
     
     private int measureHeight(int measureSpec) {
          int specMode=MeasureSpec.getMode(measureSpec);
          int specSize=MeasureSpec.getSize(measureSpec);
          
          // Used when the parent sets no limit (UNSPECIFIED). In the AT_MOST and EXACTLY modes the
          // size is the full offered space.
          int result=200;
          if(specMode==MeasureSpec.AT_MOST)
          {
              result=specSize;
          }else if(specMode==MeasureSpec.EXACTLY)
          {
              result=specSize;
          }
          return result;
     }
     
     private int measureWidth(int measureSpec) {
          int specMode=MeasureSpec.getMode(measureSpec);
          int specSize=MeasureSpec.getSize(measureSpec);          
          int result=200;
          if(specMode==MeasureSpec.AT_MOST)
          {
              result=specSize;
          }else if(specMode==MeasureSpec.EXACTLY)
          {
              result=specSize;
          }
          return result;
     }

     @Override
     protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
         
        init();
        drawTable(canvas);
     }
     
    private void drawTable(Canvas canvas){
    	
    	RectF oval = new RectF();
    	oval.left = OFFSET_left;
    	oval.top = OFFSET_top;
    	oval.right = OFFSET_right;
    	oval.bottom = OFFSET_bottom;
    	
    	// Draws twelve filled discs, each inset 1 px and darker by 3 per colour channel, from f4
    	// down to d3. Each disc covers the one before except for its outer 1 px edge, so the rim
    	// darkens inward. The white disc after the loop fills the interior.
    	int color = 0xfff4f4f4;
    	for( int n=0; n<12; ++n){
    		mPaintBkgndCircle.setColor( color);
            canvas.drawArc(oval, 0, 360, true, mPaintBkgndCircle);
            oval.left += 1;
            oval.top += 1;
            oval.right -= 1;
            oval.bottom -= 1;
            color -= 0x00030303;            
        }
        mPaintBkgndCircle.setColor( 0xffffffff);
        canvas.drawArc(oval, 0, 360, true, mPaintBkgndCircle);
        

    	// The further 75 px inset sets the centre line of the 50 px stroke, so the ring spans 25
    	// px on either side of this oval.
    	oval.left += 75;
    	oval.top += 75;
    	oval.right -= 75;
    	oval.bottom -= 75;
    	// mnPos minus mnMin is divided by the span. Range 0..360 with pos 90 gives a
    	// 90° sweep.
    	float sweepAngle = 360 * ((float)(mnPos - mnMin) / (mnMax - mnMin));

    	canvas.drawArc(oval, 0, 360, false, mPaintChannel);
    	// Angle 270 is the top of the circle, and a positive sweep runs clockwise, so progress
    	// grows clockwise from 12 o'clock.
    	canvas.drawArc(oval, 270, sweepAngle, false, mPaintProgress);
       
    	// Shrinking by another 25 px reaches the inner edge of the stroke, so the disc drawn next
    	// fills the centre without covering the ring.
    	oval.left += 25;
    	oval.top += 25;
    	oval.right -= 25;
    	oval.bottom -= 25;
    	
    	mPaintBkgndCircle.setColor( 0xfffafafa);
        canvas.drawArc(oval, 0, 360, true, mPaintBkgndCircle);
	    
	    // Text is centred on the whole view rather than on the oval; both share a centre because
	    // the oval box is centred.
	    Rect targetRect = new Rect(0, 0, getWidth(), getHeight());

		// The baseline centres the glyph box vertically. Example: height 500, font top -76, bottom
		// 20 gives (500 - 20 - 76) / 2 = 202, then 202 + 76 = 278.
		Paint.FontMetricsInt fontMetrics = mPaintText.getFontMetricsInt();
		int baseline = targetRect.top + (targetRect.bottom - targetRect.top
				- fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		canvas.drawText( mstrText, targetRect.centerX(), baseline, mPaintText);
		
		
	    fontMetrics = mPaintTextT.getFontMetricsInt();
		baseline = targetRect.top + (targetRect.bottom - targetRect.top
				- fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		// The small caption sits 70 px above the main value and mstrB 70 px below it, each centred
		// with its own font metrics.
		canvas.drawText( mstrT, targetRect.centerX(), baseline - 70, mPaintTextT);
		
		
	    fontMetrics = mPaintTextB.getFontMetricsInt();
		baseline = targetRect.top + (targetRect.bottom - targetRect.top
				- fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		canvas.drawText( mstrB, targetRect.centerX(), baseline + 70, mPaintTextB);
    	
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP reaches the listener. Returning true claims the gesture, so the move and
		// up events keep arriving after the down.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mListener.onClick();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		}
		return true;// 不由系统处理滑动事件
	}
	
	public interface OnClickListener {
		void onClick( );
	}
 
}
