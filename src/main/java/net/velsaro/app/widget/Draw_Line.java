/*
 * Draws a line chart of one or more series on a grid, with shaded value bands, axis labels, an
 * optional caption and an optional horizontal marker line. Callers pass data to a setValue
 * overload, which stores the arrays and records the data minimum and maximum; setTable,
 * setDefaultTable, setRange, setText and addLine adjust axis and decoration state. On each onDraw,
 * setDefault lazily builds the paints. While vMid is not positive it derives a rounded y axis from
 * the data range, and it recomputes the margins from the view size before every layer is painted
 * in order. None of the setters request a redraw, so callers must invalidate the view themselves.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class Draw_Line extends View {
	/**
	 * Public switch; when true, most steps write verbose log output.
	 */
	public boolean debug =true;

	/** 左和右的起点 */
	private float startX,  endX, startY,  endY;
	/** 文字大小 (dip) */
	private static final int TEXT_SIZE = 10;
	private static final int TEXTB_SIZE = 11;
	/** 小圆点半径和描边宽度的宽度除数 */
	private static final int LITTLE_CIRCLE_R=200,LITTLE_CIRCLE_W=500;
	/** 线的宽度 */
	private static final int  LINE_WIDTH=2;
	/** start param total : 1 == 其它值需要它的倍数（比如：x,0.5 /x,0.2)*/
	private float yStep=1,xStep=5,yMin=0,xMin=0;
	/** start param count : 定义了绘图区域 */
	private int yCount = 6;
	private int xCount = 6;
	/** x方向额外的格数 */
	private int xAddCount =1;
	/** 在ymax上额外添加的格数 */
	private int yAddCount=0;
	/** 文字、背景和表格颜色 */
	private int textColor,backColor_high,backColor_low,backColor,tableColor;
	/** 数据的最小值、最大值、中间值和小数位数 */
	private float vMin=-1,vMax=-1,vMid=0,vBit=0;
	/** 静态业务颜色判断最小值和最大值 */
	private float rMin=-1, rMax=-1;
	/**
	 * Value passed to getY for the marker line; the line is drawn only when this is greater than
	 * 0.
	 */
	private float linev; 
	/**
	 * A width of -1 or 0 marks the layout as stale, so setDefault re-reads the view size and
	 * recomputes the margins; onMeasure sets it to 0 after every measure pass.
	 */
	private float width = -1,height = -1;
	
	private Paint mPaint;
	private Paint mCirclePaint;
	private float little_circle_r;
	private float little_circle_w;
	private Context mConterxtParent;
	/**
	 * One row per series; a null row is skipped when drawing.
	 */
	private float[][] value;
	/**
	 * Per-series horizontal positions as fractions of the plot width, 0 at the left edge and 1 at
	 * the right edge including the extra columns. Each row needs at least as many entries as the
	 * matching value row.
	 */
	private float[][] xtime;
	private String text;
	public Draw_Line(Context context, AttributeSet attrs) {
		super(context, attrs);
		mConterxtParent = context;		
	};

	public Draw_Line(Context context) {
		super(context);
		mConterxtParent = context;
	}

	private void setDefault(){
		if(debug)Log.v("setParam ","");
		if(mPaint==null){
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			mCirclePaint = new Paint();
			mCirclePaint.setAntiAlias(true);
			mCirclePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			textColor=0xff999999;
			backColor_high=0xfff2e2e9;
			backColor_low=0xfff9e9f0;
			backColor=0xfffff0f5;
			tableColor=0xffe0e0e0;
		}
		// Auto-scaling runs only while vMid is not positive. setTable(int,...) sets it to 0 to
		// request it, the fixed-axis setters set it to 1 to skip it, and a successful run leaves
		// it positive, so later draws keep the same axis.
		if(vMid<=0){
			vMid=(vMax+vMin)/2;
			if(vMid>=0){
				int b = getBit(vMid);
				// Worked example with vMin 10, vMax 90, vBit 0 and yCount 6: vMid is 50 and getBit
				// gives 2, so ciel is 10 and vBit becomes -1, clamped to 0 decimals.
				float ciel = (float) Math.pow(10, b-vBit-1);
				if(debug)Log.v("==0",vBit+" "+Math.pow(10, -2)+" ");
				if(debug)Log.v("==1",vMid+" "+b+" ");
				vBit=-(b-vBit-1);
				if(vBit<0 )vBit=0;
				if(debug)Log.v("==2",vBit+" "+ciel+" ");
				vMid = (float)Math.ceil(vMid/ciel)*ciel;
				float    diff = vMid-vMin;
				if(debug)Log.v("==2",vMid+" "+diff+" ");
				// First case, where the data spans more than half the midpoint: the axis starts at
				// 0 and covers twice vMid, rounded up to a multiple of yCount*ciel. The example
				// gives ceil(100/60)=2, so the axis reaches 120 in steps of 20.
				if( diff > vMid/2){
					float srcValue = (int)Math.ceil(2*vMid/((yCount)*ciel))*((yCount)*ciel);
					yMin=0;
					yStep=srcValue/(yCount);
					if(debug)Log.v("==011",srcValue+" "+yStep+" ");
				}else if( diff <(yCount)*ciel/2){
					yMin=vMid-((int)Math.ceil(yCount/2))*ciel;
					yStep=ciel;
					if(yMin<0)yMin=0;
					if(debug)Log.v("==012",yMin+" "+yStep+" ");
				}else{
					int lenkd = (int)Math.ceil(diff/ciel);
					yStep=(int)Math.ceil(lenkd*2.0f/(yCount))*ciel;
					if(debug)Log.v("==0131",lenkd+" "+yStep+" ");
					yMin=vMid-yStep*(yCount)/2;
					if(debug)Log.v("==0131",vMid+" "+yCount+" "+yMin+" ");
				}
			}
		}

		if(width<=0){
			width=this.getWidth();
			height=this.getHeight();			
			Rect mBounds = new Rect();							
			// The left margin is 1.6 times the width of this sample label but at least a tenth of
			// the view width. The top margin is 0.8 of its height, and the bottom keeps three
			// label heights for the x labels.
			String minyy=(yStep*(yCount+xAddCount))+"";
			mPaint.setTextSize(dip2px(TEXT_SIZE));
			mPaint.getTextBounds(minyy,0,minyy.length(),mBounds);
			startX = mBounds.width()*1.6f;																		//zuo
			startY = mBounds.height()*0.8f;																 //shang
			if(startX<width*0.1f)startX=width*0.1f;
			endY=height-mBounds.height()*3;
			endX=width-10;
			
			// Point radius and ring width scale with the view width; e.g. a 1000 px view gives
			// radius 5 and ring 2.
			little_circle_r=width/LITTLE_CIRCLE_R;
			little_circle_w=width/LITTLE_CIRCLE_W;
		}
	}
	/**
	 * Returns a rough exponent by dividing by 10 until the value drops below 3.333, or by
	 * multiplying by 10 until it reaches 3.333. For example, 50 gives 2, 2 gives 0 and 0.2 gives
	 * -1; zero or negative input returns 1.
	 */
	public int getBit(float i){
		if(debug)Log.v("getBit","###"+i);
		int j=0;
		float k=i;
		if(k>=3.333f){
			while(k>=3.333f){
				k *= 0.1f;
				j++;
			}
		}else{
			j=1;
			while(k<3.333f&&k>0){
				k *= 10;
				j--;
			}			
		}
		return j;
	}
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(debug)Log.v("onDraw","#############");
		if(debug)Log.v("onDraw vMid",vMid+" "+vBit+" ");
		setDefault();

		if(value!=null&&value[0]!=null)Log.v("value[0][0]", value[0][0]+" ");
		if(debug)Log.v("onDraw yMin",yMin+" "+yStep+" ");
		if(debug)Log.v("onDraw vMin mCount ",vMin+" "+vMax+" ");
		if(debug)Log.v("onDraw width",width+" "+height+" ");
		if(debug)Log.v("onDraw startXY",startX+" "+startY+" ");
		if(debug)Log.v("onDraw endXY",endX+" "+endY+" ");
		if(debug)Log.v("onDraw yStep"," "+yStep+" ");
		if(debug)Log.v("onDraw rMin",rMax+" "+rMin+" ");
		
		mPaint.setStyle(Paint.Style.FILL);
		// Bands are painted first so the grid and lines sit on top. A band floor at or below yMin
		// is replaced by yMin, and a missing or out-of-range ceiling by the axis top; both fields
		// are overwritten, so the clamped values persist into later draws.
		if(rMin>yMin){
			
			mPaint.setColor(backColor_low);
			
			canvas.drawRect(startX, getY(rMin-yMin), endX, endY, mPaint);
		}else rMin=yMin;
		if(rMax<=0||rMax>=yMin+yStep*(yCount+yAddCount)){
			
			rMax=yMin+yStep*(yCount+yAddCount);
		}else{
			mPaint.setColor(backColor_high);
			
			canvas.drawRect(startX, startY, endX, getY(rMax-yMin), mPaint);
		}
		
		mPaint.setColor(backColor);
		canvas.drawRect(startX, getY(rMax-yMin), endX, getY(rMin-yMin), mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(tableColor);
		mPaint.setStrokeWidth(LINE_WIDTH);
		float pos;
		// Vertical lines divide the width into xCount+xAddCount equal columns; horizontal lines
		// fall on every yStep from yMin to the top.
		for(int i=0;i<xCount+xAddCount+1;i++){
			pos = getX((i*1.0f/(xCount+xAddCount)));
			canvas.drawLine(pos, startY , pos, endY, mPaint);		
		}
		for(int i=0;i<yCount+yAddCount+1;i++){
			pos = getY(i*yStep);
			canvas.drawLine(startX, pos, endX, pos, mPaint);		
		}	

		if(debug)Log.v("onDraw x"," ");
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(dip2px(TEXT_SIZE));
		mPaint.setColor(textColor);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// mc is 0 either way, so the x labels print as integers.
		int mc = (xStep%1==0)?0:0;
		pos=endY+ (height-endY)*0.6f ;
		// Only the first xCount columns get labels, at xMin+xStep*i, and the xAddCount extra
		// columns stay unlabelled. For example, xCount 6 and xAddCount 1 put label 6 at fraction
		// 6/7.
		for(int i=1;i<(xCount+1);i++){
			canvas.drawText(String.format("%."+mc+"f",(xMin+xStep*i)),
					getX(i*1.0f/(xCount+xAddCount)),pos,mPaint);
		}						
		if(debug)Log.v("onDraw y"," ");
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(dip2px(TEXT_SIZE));
		mPaint.setColor(textColor);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// Y labels are right-aligned a little left of the plot edge, use vBit decimals, and are
		// shifted down by 0.8 of startY.
		float yLabelX=startX *1.35f/1.6f;
		String yLabel ;
		for(int i=0;i<yCount+yAddCount+1;i++){
			pos=getY(i*yStep);
			yLabel = String.format("%."+((int) vBit)+"f",(yMin+i*yStep));
			canvas.drawText(yLabel, yLabelX,pos+startY *0.8f,mPaint);
		}
		if(debug)Log.v("onDraw z"," ");
		
		if(text!=null){
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(dip2px(TEXTB_SIZE));

			mPaint.setTextAlign(Paint.Align.RIGHT);
			pos=endY+ (height-endY)*0.6f ;	

			// The caption ends at the plot's left edge on the x-label baseline, in the bottom-left
			// corner, and keeps the current text colour.
			canvas.drawText(text, startX,pos,mPaint);

		}

		float x1,y1,x2,y2;
		if(value!=null){

			if(debug)Log.v("onDraw v"," ");
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(dip2px(TEXT_SIZE));
			mPaint.setTextAlign(Paint.Align.CENTER);		

			mCirclePaint.setStyle(Paint.Style.FILL);
			for(int ii=0;ii<value.length;ii++){
				if(value[ii]==null)continue;
				mPaint.setColor(getColor(ii));
				// Each series is drawn as a polyline first and its points afterwards, so the dots
				// cover the joints. value[ii][0] is read unconditionally, so a non-null row must
				// have at least one element.
				x1 = getX(xtime[ii][0]);
				y1 = getY(value[ii][0] - yMin);
				for(int i=1;i < value[ii].length;i++) {				
					x2=getX(xtime[ii][i]);
					y2=getY(value[ii][i] - yMin);					
					canvas.drawLine(x1, y1, x2, y2, mPaint);					
					x1=x2;y1=y2;				
				}
				for(int i=0;i < value[ii].length;i++) {
					x1 = getX(xtime[ii][i]);
					y1 = getY(value[ii][i] - yMin);
					mCirclePaint.setAlpha(120);
					mCirclePaint.setColor(getColor(ii));
					// A coloured circle followed by a smaller white one leaves a hollow ring
					// little_circle_w wide.
					canvas.drawCircle(x1, y1, little_circle_r, mCirclePaint);
					mCirclePaint.setAlpha(255);
					mCirclePaint.setColor(0xffffffff);
					canvas.drawCircle(x1,y1,little_circle_r-little_circle_w,mCirclePaint);
				}
			}


		}


		if(linev>0){
			int w = 0xffc279b2;
			mPaint.setColor(w);
			x1= startX;					
			y1=getY(linev);
			// The marker line runs from the left edge to the last labelled column, not across the
			// extra columns.
			x2=getX(xCount*1.0f/(xCount+xAddCount));
			canvas.drawLine(x1, y1, x2, y1, mPaint);				
		}

		if(debug)Log.v("onDraw over!"," ");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);	
		width = 0;
	}

	private int measureHeight(int measureSpec) {
		int result = 200;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.AT_MOST) {
			// Wrap Content
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			// Fill Parent 0x40000000
			result = specSize;
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 200;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	/**
	 * Maps a fraction of the plot width to a pixel x; e.g. 0.5 lands midway between startX and
	 * endX.
	 */
	private float getX(float fraction) {
		return startX+(endX - startX)*fraction;
	}
	private float getY(float offset) {
		// offset is measured from yMin upward. The full height spans (yCount+yAddCount)*yStep, and
		// results are clamped to the plot area.
		float y = endY- ((endY - startY) * offset)/((yCount+yAddCount)*yStep);
		// 限制在绘图区域内
		if(y<startY){
			y=startY;
		}else if(y>endY){
			y=endY;
		}
		return y;
	}
	/**
	 * Stores the arrays as given, without copying, and derives vMin and vMax from every non-null
	 * value, seeded by the first non-empty row. A null value_, or a length mismatch with xtime_,
	 * leaves the previous data in place. vMid is not reset here, so an axis already derived stays
	 * until setTable(int,...) requests a new one.
	 */
	public void setValue(float[][] value_, float[][] xtime_) {
		if(value_ == null)return;
		if(value_.length!=xtime_.length){
			if(debug)Log.v("fvalue长度不一致",value_.length+" "+xtime_.length);
			return;
		}
		
		
		value=value_;
		xtime=xtime_;
		boolean onlyonce =true;
		for(int i=0;i<value.length;i++){
			if(onlyonce){
				if(value[i]!=null&&value[i].length>0){
					vMax=value[i][0];vMin=value[i][0];onlyonce=false;
				}
			}
			if(value[i]==null){
				continue;
			}
			for(int j=0;j<value[i].length;j++){	
				if(value[i][j] > vMax) {
					vMax = value[i][j];
				} else if(value[i][j] < vMin) {
					vMin = value[i][j];
				}
			}
		}
	}
	/**
	 * Every series shares the same xtime_ array.
	 */
	public void setValue(float[][] value_, float[] xtime_) {
		float[][] mxtime_=new float[value_.length][];
		for(int i=0;i<value_.length;i++){
			mxtime_[i]=xtime_;
		}	
		this.setValue(value_,mxtime_);
	}
	public void setValue(int[][] value_, float[] xtime_) {
		float[][] mvalue_=new float[value_.length][];
		float[][] mxtime_=new float[value_.length][];
		for(int i=0;i<value_.length;i++){
			// IntToFloatArray turns an empty row into null, which onDraw then skips.
			mvalue_[i]=IntToFloatArray(value_[i]);
			mxtime_[i]=xtime_;
		}
		this.setValue(mvalue_,mxtime_);
	}
	public void setValue(float[] value_, float[] xtime_) {
		float[][] mvalue_=new float[1][];
		float[][] mxtime_=new float[1][];
		mvalue_[0]=value_;
		mxtime_[0]=xtime_;
		this.setValue(mvalue_,mxtime_);
	}
	public void setValue(int[] value_, float[] xtime_) {
		float[][] mvalue_=new float[1][];
		float[][] mxtime_=new float[1][];
		mvalue_[0]=this.IntToFloatArray(value_);
		mxtime_[0]=xtime_;
		this.setValue(mvalue_,mxtime_);
	}
	public float[] IntToFloatArray(int[] value_) {
		if(value_ == null||value_.length<=0)return null;
		float[] value=new float[value_.length];
		for(int i=0;i<value_.length;i++){
			value[i]=value_[i];
		}
		
		return value;
	}	
	/**
	 * Sets the grid size and asks for a fresh auto-scaled y axis on the next draw. yMax is the
	 * number of y steps, vBit is the starting decimal hint fed into ciel, and both bands are
	 * cleared.
	 */
	public void setTable(int xStep,int xMax,int yMax,float vBit,int xAddCount,int yAddCount) {
		this.xStep=xStep;
		this.xMin=0;
		this.xCount=xMax;
		this.vMid=0;
		this.vBit=vBit;
		this.yCount=yMax;
		this.xAddCount=xAddCount;
		this.yAddCount=yAddCount;
		rMin=-1;
		rMax=-1;
	
	}
	/**
	 * Fixes the y axis instead of auto-scaling. The step count is truncated, e.g. 0..100 with step
	 * 30 gives 3 steps and a top at 90.
	 */
	public void setDefaultTable(int xStep,int xMax,float yMin,float yMax,float yStep,int xAddCount,int yAddCount) {
		vMid=1;
		this.yAddCount=yAddCount;
		this.xAddCount=xAddCount;
		this.yMin=yMin;
		this.yStep=yStep;
		this.yCount=(int) ((yMax-yMin)/yStep);
		this.xStep=xStep;
		this.xMin=0;
		this.xCount=xMax;
		rMin=-1;
		rMax=-1;
	}
	
	/**
	 * Sets the same kind of fixed y axis without touching the x settings or the bands.
	 */
	public void setTable(float yMin,float yMax,float yStep) {
		vMid=1;
		this.yMin=yMin;
		this.yStep=yStep;
		this.yCount=(int) ((yMax-yMin)/yStep);
	}
	/**
	 * Band limits are in data units; a floor at or below yMin, or a ceiling of 0 or less, draws no
	 * band on that side.
	 */
	public void setRange(float rMin,float rMax) {
		this.rMin=rMin;
		this.rMax=rMax;
	}

	/**
	 * A null caption is ignored, so an existing caption cannot be cleared this way.
	 */
	public void setText(String text) {
		if(text==null)return;
		if(this.text!=null){
			this.text=null;
		}
		this.text=text;
	}
	/**
	 * Series colours alternate by the parity of the index.
	 */
	public int getColor(int j){
		int w;
		if(j%2==0){
			w = 0xfffbacad;
		}else{
			w = 0xffc279b2;
		}
		
		
		return w;
	}
	/**
	 * Converts dp to pixels, rounding to the nearest pixel.
	 */
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * A value of 0 or less hides the marker line.
	 */
	public void addLine(float v) {
		linev=v;
	}

}
