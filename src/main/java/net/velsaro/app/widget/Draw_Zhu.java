/*
 * Draws a horizontally scrollable bar chart with a fixed y-axis label strip on the left. setValue
 * or setDefaultTable stores data and raises isDrawDone, so the next onDraw runs setDefault to
 * derive the y scale and layout. onDraw then paints the labels into a head bitmap, and pages of
 * pageCount bars into two off-screen bitmaps that swap pages as the view scrolls. Touch drags move
 * the shared offset mPos through setPos; on release, setAnimation and foreachUserNotice replay the
 * remaining fling in steps about every 10 ms on a Handler.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class Draw_Zhu extends View {

	private int textColor = 0xff999999;
	private int backColor_high = 0xfff2e2e9;
	private int backColor_low = 0xfff9e9f0;
	private int backColor = 0xfffff0f5;
	private int tableColor = 0xffe0e0e0;
	/**
	 * Signed ARGB ints; getColor alternates these two by series index.
	 */
	private int piller1Color = -10237239;
	private int piller2Color = -235175;

	private Paint mPaint;

	/**
	 * When this is 0 or less, setDefault derives yMin, yStep and vBit from the data;
	 * setDefaultTable sets it to 1 so that step is skipped.
	 */
	private float vMid = 0;// 中间标准值
	private float vBit = 0;// 表格小数位
	private float yMin = 0;// 表格最小值
	/**
	 * With the -1 defaults the high band is skipped because drawIntoBitmap needs rMax > 0, and the
	 * low band is drawn only if rMin lies above yMin.
	 */
	private float rMin = -1;// 统计范围最小值
	private float rMax = -1;// 统计范围最大值
	private int yCount = 6;// 表格标准格子个数
	private int yAddCount = 0;// 表格多于标准格子个数
	private float yStep = 1;// 表格步进值

	private float[][] value;
	private float vMin = -1;
	private float vMax = -1;
	private String[] xText;

	/**
	 * A value of 0 or less makes setDefault recompute the layout; onMeasure resets this to 0.
	 */
	private float width = -1;
	private float height = -1;

	private Bitmap mBitmap1;
	private Bitmap mBitmap2;
	private Bitmap mBitmap_head;
	private float zhuziWidth = 0;

	private float startX;
	private float startY;
	private float endX;
	private float endY;

	private static final String TAG = "Draw_Zhu";
	private Context context;
	private static final int LINE_WIDTH = 2;
	private static final int TEXT_SIZE = 10;

	private int pageCount = 5;// 包含柱子个数
	/**
	 * Horizontal scroll offset in px, kept by setPos between 0 and -bmpAddWidth; basePos holds the
	 * last touch or step x that deltas are measured from.
	 */
	private float mPos = -1;
	private float basePos = -1;
	private int bmpAddWidth = -1;
	private int pageMax = 0;
	private int page = 0;
	private int pageWidth = 0;

	/**
	 * velocity is the release speed in px/s; instance is the fling distance still to scroll, used
	 * up by the Handler steps.
	 */
	private float velocity = 0;
	private float instance = 0;

	/**
	 * Set true by setValue and setDefaultTable; onDraw then rebuilds all bitmaps and resets
	 * scrolling before clearing it.
	 */
	private boolean isDrawDone = false;
	private int drawBlockCount = 0;

	public VelocityTracker mVelocityTracker;// 定义一个速度监听

	public boolean debug = true;

	public Draw_Zhu(Context mcontext) {
		super(mcontext);
		this.context = mcontext;
	}

	public Draw_Zhu(Context mcontext, AttributeSet attrs) {
		super(mcontext, attrs);
		this.context = mcontext;
	}

	public void setTextColor(int fcolor) {
		this.textColor = fcolor;
	}

	public void setBackColor_high(int fcolor) {
		this.backColor_high = fcolor;
	}

	public void setBackColor_low(int fcolor) {
		this.backColor_low = fcolor;
	}

	public void setBackColor(int fcolor) {
		this.backColor = fcolor;
	}

	public void setTableColor(int fcolor) {
		this.tableColor = fcolor;
	}

	public void setPiller1Color(int fcolor) {
		this.piller1Color = fcolor;
	}

	public void setPiller2Color(int fcolor) {
		this.piller2Color = fcolor;
	}

	/**
	 * Example with vMin 20, vMax 80, vBit 0, yCount 6: vMid 50, getBit gives 2, so mn = 10 and
	 * vBit stays 0; diff 30 > 25 selects the first branch, giving a scale top of ceil(100/60)*60 =
	 * 120, yMin 0 and yStep 20.
	 */
	private void setDefault() {
		if (debug)
			Log.v("Draw_ZhusetParam ", "xxx" + mPaint + ";width:" + width);

		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		}

		if (vMid <= 0) {
			vMid = (vMax + vMin) / 2;
			// If the data midpoint is negative, no scale is derived and the earlier yMin and yStep
			// stay.
			if (vMid >= 0) {
				int bit = getBit(vMid);
				float mn = (float) Math.pow(10, bit - vBit - 1);

				if (debug)
					Log.v("==0", vBit + " " + Math.pow(10, -2) + " ");
				if (debug)
					Log.v("==1", vMid + " " + bit + " ");

				// Decimals needed to show one mn step; clamped at 0 when mn is 1 or more.
				vBit = -(bit - vBit - 1);
				if (vBit < 0)
					vBit = 0;

				if (debug)
					Log.v("==2", vBit + " " + mn + " ");

				vMid = (float) Math.ceil(vMid / mn) * mn;
				float diff = vMid - vMin;

				if (debug)
					Log.v("==2", vMid + " " + diff + " ");

				if (diff > vMid / 2) {
					// This local shadows the vMax field, so the data maximum is not changed here.
					float vMax = (int) Math
							.ceil(vMid * 2 / (yCount * mn)) * (yCount * mn);
					yMin = 0;
					yStep = vMax / yCount;
					if (debug)
						Log.v("==011", vMax + " " + yStep + " ");
				} else if (diff < yCount * mn / 2) {
					yMin = vMid - (int) Math.ceil(yCount / 2) * mn;
					yStep = mn;
					if (yMin < 0)
						yMin = 0;
					if (debug)
						Log.v("==012", yMin + " " + yStep + " ");
				} else {
					// Middle case, e.g. vMin 60, vMax 140: vMid 100, mn 10, diff 40, haff 4, yStep
					// ceil(8/6)*10 = 20, yMin 100 - 60 = 40.
					int haff = (int) Math.ceil(diff / mn);

					yStep = (int) Math.ceil(haff * 2.0f / yCount) * mn;

					if (debug)
						Log.v("==0131", haff + " " + yStep + " ");

					yMin = vMid - yStep * yCount / 2;

					if (debug)
						Log.v("==0131", vMid + " " + yCount + " " + yMin + " ");
				}

			}
		}

		if (width <= 0) {
			width = this.getWidth();
			height = this.getHeight();
			Rect rect = new Rect();
			// The top label string is measured so the left margin can fit the widest label.
			String str = String.valueOf(yStep * yCount);

			mPaint.setTextSize(dip2px(TEXT_SIZE));

			mPaint.getTextBounds(str, 0, str.length(), rect);

			startX = rect.width() * 1.1f;
			startY = rect.height() * 0.8f;
			// Leaves three text heights under the plot for the x labels.
			endY = height - rect.height() * 3; // 底部，比文本高3倍

			endX = width;

			if (startX < width * 0.1f)
				startX = width * 0.1f;

			if (zhuziWidth == 0) {
				if (pageCount == 0)
					pageCount = 5;
				// Each page slot is 7.5 bar widths wide, e.g. a 300 px plot with 5 bars per page
				// gives 8 px bars.
				zhuziWidth = (endX - startX) / (pageCount * 7.5f);
			}
		}
	}

	/**
	 * Counts powers of ten until the value falls below 3.333. For example 50 gives 2 (50, 5.0,
	 * 0.5), and 0.5 gives 0 because one multiply reaches 5. Zero or a negative value skips the
	 * loop and returns 1.
	 */
	public int getBit(float value) { // value值位数
		if (debug)
			Log.v("getBit", "###" + value);
		float count = 0;
		float fvalue = value;
		if (fvalue >= 3.333f) {
			while (fvalue >= 3.333f) {
				fvalue = fvalue * 0.1f;
				count++;

			}
			return (int) count;
		} else {
			count = 1;

			while (fvalue < 3.333f && fvalue > 0) {
				fvalue = fvalue * 10;
				count--;

			}
			return (int) count;
		}
	}

	public void drawIntoBitmap_Head(Bitmap bm) { // 画头

		// 在这个画布上画
		Canvas canvas = new Canvas(bm);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAlpha(255);

		mPaint.setTextSize(dip2px(TEXT_SIZE));
		mPaint.setColor(textColor);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// Labels are right-aligned at about 0.84 of the margin width, leaving a gap before the
		// plot.
		float x0 = startX * 1.35f / 1.6f;
		// yCount + yAddCount steps need one more line than steps.
		for (int i = 0; i < yCount + yAddCount + 1; i++) {
			float y0 = getY(yMin + i * yStep);
			String yLabel = String.format("%." + (int) vBit + "f", yMin + i
					* yStep);
			canvas.drawText(yLabel, x0, startY * 0.8f + y0, mPaint);
		}

	}

	/**
	 * Draws page mpage in coordinates relative to the plot, with x from 0 to endX - startX. Pages
	 * at or past pageMax are skipped, except page 0.
	 */
	public void drawIntoBitmap(Bitmap bm, int mpage) {
		if (mpage > 0 && mpage >= pageMax)
			return;
		// 在这个画布上画
		Canvas canvas = new Canvas(bm);

		Paint paint = new Paint();
		// CLEAR wipes the reused bitmap, which still holds an older page.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		canvas.drawPaint(paint);

		int i;

		// mrMin and mrMax bound the plain background band; they fall back to the grid limits when
		// a range band is not drawn.
		float mrMax = rMax;
		float mrMin = rMin;

		mPaint.setStyle(Paint.Style.FILL);
		if (rMin > yMin) {
			mPaint.setColor(backColor_low);
			canvas.drawRect(0, getY(rMin), endX - startX, endY, mPaint);
		} else {
			mrMin = yMin;
		}
		if (rMax > 0 && rMax < yMin + yStep * (yCount + yAddCount)) {
			mPaint.setColor(backColor_high);
			canvas.drawRect(0, startY, endX - startX, getY(rMax), mPaint);
		} else {
			mrMax = yMin + yStep * (yCount + yAddCount);
		}

		mPaint.setColor(backColor);

		if (debug)
			Log.v("Draw_Zhu onDraw mrMax", mrMax + " " + mrMin + " ");

		canvas.drawRect(0, getY(mrMax), endX - startX, getY(mrMin), mPaint);

		// Y表格框线
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(tableColor);
		mPaint.setStrokeWidth(LINE_WIDTH);
		float y0;
		for (i = 0; i < yCount + yAddCount + 1; i++) {
			y0 = getY(yMin + i * yStep);
			canvas.drawLine(0, y0, endX - startX, y0, mPaint);
		}

		// X文本，根据需要偏移
		if (xText != null) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(dip2px(TEXT_SIZE));
			mPaint.setColor(textColor);
			mPaint.setTextAlign(Paint.Align.CENTER);
			float x0 = 0;
			y0 = endY + (height - endY) * 0.6f;
			// Only the pageCount labels belonging to this page are drawn, stopping early on the
			// last partial page.
			for (int j = 0; j < pageCount
					&& pageCount * mpage + j < xText.length; j++) {

				x0 = getX(j + 0.5f, xText.length);

				canvas.drawText(xText[pageCount * mpage + j], x0, y0, mPaint);
			}
		}

		if (value != null) {

			mPaint.setStyle(Paint.Style.FILL);
			for (int j = 0; j < value.length; j++) {
				if (value[j] == null)
					continue;
				// Spreads the series side by side around the slot centre: with 2 series the
				// offsets are -1.25 and +1.25 bar widths.
				float x1 = zhuziWidth
						* 2.5f
						* (-(value.length - 1) / 2.0f + j);

				mPaint.setColor(getColor(j));
				for (i = 0; i < pageCount
						&& pageCount * mpage + i < value[j].length; i++) {
					float x0 = getX(i + 0.5f, value[j].length) + x1;
					float y01 = getY(value[j][pageCount * mpage + i]);
					canvas.drawRect(x0 - zhuziWidth / 2, y01, x0 + zhuziWidth
							/ 2, endY, mPaint);

				}
			}
		}
	}

	/**
	 * Overlays drawBlockCount bars, one third of a grid step tall, centred as a single slot on
	 * whatever page mBitmap1 holds.
	 */
	public void drawIntoBitmap_block(Bitmap bm) { // 画柱子

		// 在这个画布上画
		Canvas canvas = new Canvas(bm);

		// One third of a grid step above the baseline.
		float y0 = endY - (endY - startY) / (yCount * 3);

		for (int j = 0; j < drawBlockCount; j++) {
			float x1 = zhuziWidth
					* 2.5f
					* (-(drawBlockCount - 1) / 2.0f + j);

			mPaint.setColor(getColor(j));
			for (int i = 0; i < 1; i++) {
				float x0 = getX((float) (i + 0.5), 1) + x1;

				canvas.drawRect(x0 - zhuziWidth / 2, y0, x0 + zhuziWidth / 2,
						endY, mPaint);
			}
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isDrawDone || mBitmap_head == null) {
			// setDefault must run first, since the head bitmap size needs startX and height.
			setDefault();

			mBitmap_head = Bitmap.createBitmap((int) startX, (int) height,
					Bitmap.Config.ARGB_8888);

			drawIntoBitmap_Head(mBitmap_head);
		}

		if (isDrawDone) {
			isDrawDone = false;
			instance = 0;
			velocity = 0;

			mPos = 0;
			basePos = 0;

			page = 0;
			if (value != null && value[0] != null) {
				// E.g. 12 values at 5 per page give pageMax 3 and bmpAddWidth 1.4 plot widths, the
				// furthest left mPos may go.
				pageMax = (int) Math.ceil((value[0].length * 1.0f) / pageCount);

				bmpAddWidth = (int) ((endX - startX)
						* (value[0].length - pageCount) / pageCount);

			}

			// Equals endX - startX, because setDefault sets endX to the view width.
			pageWidth = (int) (width - startX);

			mBitmap1 = Bitmap.createBitmap(pageWidth, (int) height,
					Bitmap.Config.ARGB_8888);
			mBitmap2 = Bitmap.createBitmap(pageWidth, (int) height,
					Bitmap.Config.ARGB_8888);

			// Even pages live in mBitmap1 and odd pages in mBitmap2, so the current and next page
			// are always ready.
			drawIntoBitmap(mBitmap1, 0);

			drawIntoBitmap(mBitmap2, 1);
		}

		// The block overlay is painted once and the count cleared, so later frames do not paint it
		// again.
		if (drawBlockCount > 0) {
			if (mBitmap1 != null)
				drawIntoBitmap_block(mBitmap1);

			drawBlockCount = 0;
		}

		// Page index from the scroll offset, e.g. mPos -450 over a 300 px plot gives 1.
		int num = (int) Math.floor(Math.abs(mPos) / (endX - startX));
		if (num != page) {
			// Moving forward, the bitmap that held page num - 1 is refilled with page num + 1.
			if (num > page) { // 滑动到下一页
				if (num % 2 == 0) {
					drawIntoBitmap(mBitmap2, num + 1);
				} else {
					drawIntoBitmap(mBitmap1, num + 1);
				}
			} else { // 滑动到上一页
				// Moving back, the bitmap holding page num + 2 is refilled with page num.
				if (num % 2 == 0) {
					drawIntoBitmap(mBitmap1, num);
				} else {
					drawIntoBitmap(mBitmap2, num);
				}
			}

			page = num;

		}

		if (mBitmap1 != null) {
			if (page % 2 == 0) {
				// mPos + page * pageWidth is the part of a page scrolled, so mPos -450, page 1 and
				// pageWidth 300 put the current page at startX - 150 and the next one just after
				// it.
				canvas.drawBitmap(mBitmap1, startX + mPos + page * pageWidth, 0,
						null);
				canvas.drawBitmap(mBitmap2,
						pageWidth + startX + mPos + page * pageWidth, 0, null);
			} else {
				canvas.drawBitmap(mBitmap2, startX + mPos + page * pageWidth, 0,
						null);
				canvas.drawBitmap(mBitmap1,
						pageWidth + startX + mPos + page * pageWidth, 0, null);
			}

			mPaint.setColor(Color.WHITE);

			mPaint.setAlpha(255);
			// The white strip hides bitmap content scrolled under the axis before the labels are
			// drawn on top.
			canvas.drawRect(0, 0, startX, height, mPaint); // 标头加白色背景
			canvas.drawBitmap(mBitmap_head, 0, 0, mPaint);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		// Clearing these makes the next onDraw recompute the layout and rebuild the label bitmap
		// for the new size.
		width = 0;
		height = 0;
		mBitmap_head = null;
	}

	/**
	 * Uses the spec size for AT_MOST or EXACTLY, else falls back to 200.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 200; // 默认高度200

		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 200; // 默认宽度200
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	/**
	 * With several pages, slots start at 0. With one page the fcount items are centred: 3 items of
	 * 5 on a 300 px plot shift by 60 px, so item 0 sits at 90.
	 */
	private float getX(float fvalue, int fcount) { // 在表格中X位置

		if (pageMax > 1)
			return 0 + (endX - startX) * fvalue / pageCount;
		else
			return 0 + (endX - startX) * (pageCount - fcount) / 2.0f / pageCount
					+ (endX - startX) * fvalue / pageCount;

	}

	/**
	 * Linear map clamped to the plot, e.g. yMin 0, yStep 20, 6 steps, startY 10, endY 250: 60 maps
	 * to 130.
	 */
	private float getY(float fvalue) { // 在表格中Y位置
		float y0 = endY - (endY - startY) * (fvalue - yMin)
				/ (yStep * (yCount + yAddCount));

		if (y0 < startY)
			y0 = startY;
		else if (y0 > endY)
			y0 = endY;

		return y0;
	} // 给定的值在表格中Y坐标

	public void setValue(float[][] fvalue, String[] fxtext) { // 设置每个表格每个柱子的值	
		if( fvalue == null ) return; 
		// Resetting vMid and vBit makes the next draw re-derive the scale; call setTable after
		// this if its decimal count should be kept.
		vMid = 0;
		vBit = 0;
		isDrawDone = true;

		this.value = fvalue;
		this.xText = fxtext;
		boolean b = true;

		// The first non-empty series seeds the extremes; if every series is null or empty, vMin
		// and vMax keep their previous values.
		for (int j = 0; j < value.length; j++) {
			if (b && value[j] != null && value[j].length > 0) {
				vMax = value[j][0];
				vMin = value[j][0];
				b = false;
			}
			for (int i = 0; value[j] != null && i < value[j].length; i++) {
				if (value[j][i] > vMax)
					vMax = value[j][i];
				else if (value[j][i] < vMin)
					vMin = value[j][i];
			}
		}
	}

	public void setValue(float[] fvalue, String[] fxtext) { // 设置每个表格一个柱子的值	
		float[][] mvalue = { fvalue };
		setValue(mvalue, fxtext);
	}

	public void setValue(int[] fvalue, String[] fxtext) { // 设置每个表格一个柱子的值	
		float[][] mvalue = { IntToFloatArray(fvalue) };
		setValue(mvalue, fxtext);
	}

	/**
	 * Returns null for null or empty input, so the wrapped series is then skipped when drawing.
	 */
	public float[] IntToFloatArray(int[] fvalue) {
		if (fvalue == null || fvalue.length <= 0)
			return null;

		float[] fs = new float[fvalue.length];

		for (int i = 0; i < fvalue.length; i++) {
			fs[i] = (float) fvalue[i];
		}
		return fs;
	}

	public void setRange(float frMin, float frMax) {
		this.rMin = frMin;
		this.rMax = frMax;
	} // 设置统计范围，万一谁为0，不能画出范围

	public void setDrawBlock(int num) {
		// Not reset by setValue; onDraw uses it once and then sets it to 0.
		this.drawBlockCount = num;
	} // 设置画出柱子个数，一定要后设置

	/**
	 * 
	 * 
	 * @param fyCount
	 *            总刻度数
	 * @param fvBit
	 *            表格小数位
	 * @param fyAddCount
	 *            总刻度数外需要附加的刻度
	 * @param fscale
	 *            每页要显示的柱子个数
	 */

	public void setTable(int fyCount, float fvBit, int fyAddCount, int fscale) {
		this.vBit = fvBit;
		this.yCount = fyCount;
		this.yAddCount = fyAddCount;
		this.pageCount = fscale;
	}

	/**
	 * 
	 * 
	 * @param fyMin
	 *            Y表格最小值
	 * @param fyMax
	 *            Y表格最大值
	 * @param fyStep
	 *            Y表格步进值
	 * @param fscale
	 *            每页要显示的柱子个数
	 */

	public void setDefaultTable(float fyMin, float fyMax, float fyStep,
			int fscale) {
		// vMid 1 stops setDefault from overwriting the scale given here.
		this.vMid = 1;
		this.yAddCount = 0;
		this.isDrawDone = true;

		this.yMin = fyMin;
		this.yStep = fyStep;
		// Truncates, e.g. 0 to 100 with step 30 gives 3 steps.
		this.yCount = (int) ((fyMax - fyMin) / fyStep);
		this.pageCount = fscale;
	}

	public int getColor(int num) {
		int c;
		// A negative odd index gives -1 here, so it also takes piller2Color.
		if (num % 2 == 0) {
			c = piller1Color;
		} else {
			c = piller2Color;
		}
		return c;
	}

	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 28.
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scrolling is handled only with more than one page and only to the right of the label
		// strip.
		if (pageMax > 1 && !(event.getX() < startX)) {

			// Stops parent containers from taking the horizontal drag.
			this.getParent().requestDisallowInterceptTouchEvent(true);

			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(event);
			// Velocity in px per second, capped at 5000.
			mVelocityTracker.computeCurrentVelocity(1000, 5000);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				instance = 0;
				velocity = 0;
				setBasePos(event.getX());
				break;
			case MotionEvent.ACTION_MOVE:
				setPos(event.getX());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// velocity was zeroed on ACTION_DOWN, so this is half the release speed, e.g. 2000
				// px/s gives 1000.
				velocity = velocity + (mVelocityTracker.getXVelocity() - velocity)
						* 0.5f;
				setAnimation();
				break;
			}
			return true;
		}
		return false;
	}

	public synchronized float getBasePos() {
		return basePos;
	}

	public synchronized void setBasePos(float pos) {
		this.basePos = pos;
	}

	/**
	 * Applies the move from basePos only while within bounds: right only while mPos < 0, left only
	 * while mPos > -bmpAddWidth.
	 */
	public synchronized void setPos(float pos) {
		float mbasePos = getBasePos();

		if (pos - mbasePos > 0 && mPos < 0)
			mPos = mPos + (pos - mbasePos);
		else if (pos - mbasePos < 0 && mPos > -bmpAddWidth)
			mPos = mPos + (pos - mbasePos);

		setBasePos(pos);

		this.invalidate();
	}

	public void setAnimation() {
		float mmp = mPos;

		// The fling covers half the velocity value in px, trimmed so mPos stays between
		// -bmpAddWidth and 0. E.g. velocity 1000 with mPos -100 gives 500, cut to 100.
		instance = velocity * 0.5f;

		if (instance < 0 && instance < -mmp - bmpAddWidth) {
			instance = -mmp - bmpAddWidth;
		} else if (instance > 0 && instance > -mmp) {
			instance = -mmp;
		}

		foreachUserNotice();
	}

	private void foreachUserNotice() {

		// Each round creates a Handler on the calling thread and a thread that posts to it after
		// 10 ms; each handled step starts the next round.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					boolean bStop = false;
					float ins0 = instance;
					// The step shrinks with the distance left, e.g. 500 px left gives 30 px, with
					// a 10 px floor.
					float ins = (Math.abs(ins0) * 4) / 100 + 10;
					float basePos0 = basePos;

					if (ins0 > ins) {
						// Calling setPos from basePos plus the step moves mPos by exactly the
						// step, within bounds.
						setPos(basePos0 + ins);
						instance = instance - ins;
						bStop = true;
					} else if (ins0 < -ins) {
						setPos(basePos0 - ins);
						instance = instance + ins;
						bStop = true;
					}

					// Rounds stop once the distance left is within one step, or when the sleep
					// failed and what is -1.
					if (bStop)
						foreachUserNotice();
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					sleep(10);
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

}
