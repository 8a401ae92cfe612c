package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and can be zoomed by pinching (up to 3x) and moved
 * by dragging while zoomed. onLeftSide/onRightSide tell GalleryViewPager that the zoomed
 * picture touches the view's left/right edge, so a further drag that way may turn the page; when
 * not zoomed, pagerCanScroll() lets the pager scroll freely. A tap counts as a click.
 */
public class TouchImageView extends ImageView {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;

	public boolean onLeftSide = false;
	public boolean onRightSide = false;

	private final Matrix matrix = new Matrix();
	private final float[] m = new float[9];
	private int mode = NONE;
	/** Zoom relative to the fitted picture. */
	private float saveScale = 1f;
	/** Size of the fitted picture at zoom 1. */
	private float origWidth, origHeight;
	private int viewWidth, viewHeight;

	private final PointF last = new PointF();
	private final PointF start = new PointF();
	private int touchSlop;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setClickable(true);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	/** True when the picture is not zoomed and no gesture is running. */
	public boolean pagerCanScroll() {
		if (mode != NONE)
			return false;
		return saveScale == MIN_SCALE;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImageToView();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImageToView();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImageToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		fitImageToView();
	}

	/** Scales the picture to fit the view, centred, and resets the zoom. */
	private void fitImageToView() {
		Drawable drawable = getDrawable();
		if (matrix == null || drawable == null || viewWidth == 0 || viewHeight == 0)
			return;
		int bmWidth = drawable.getIntrinsicWidth();
		int bmHeight = drawable.getIntrinsicHeight();
		if (bmWidth <= 0 || bmHeight <= 0)
			return;
		float scale = Math.min((float) viewWidth / bmWidth, (float) viewHeight / bmHeight);
		matrix.setScale(scale, scale);
		origWidth = scale * bmWidth;
		origHeight = scale * bmHeight;
		matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
		saveScale = 1f;
		updateSides();
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last.set(curr);
			start.set(curr);
			mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG && saveScale > MIN_SCALE) {
				float dx = curr.x - last.x;
				float dy = curr.y - last.y;
				matrix.postTranslate(dragDelta(dx, viewWidth, origWidth * saveScale),
						dragDelta(dy, viewHeight, origHeight * saveScale));
				fixTranslation();
				last.set(curr.x, curr.y);
			}
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			if (Math.abs(curr.x - start.x) < touchSlop && Math.abs(curr.y - start.y) < touchSlop) {
				performClick();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		setImageMatrix(matrix);
		invalidate();
		return true;
	}

	/** No movement along an axis where the picture fits inside the view. */
	private float dragDelta(float delta, float viewSize, float contentSize) {
		return contentSize <= viewSize ? 0 : delta;
	}

	/** Keeps the zoomed picture covering the view, or centred where it is smaller. */
	private void fixTranslation() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];
		float fixX = fixTrans(transX, viewWidth, origWidth * saveScale);
		float fixY = fixTrans(transY, viewHeight, origHeight * saveScale);
		if (fixX != 0 || fixY != 0)
			matrix.postTranslate(fixX, fixY);
		updateSides();
	}

	private float fixTrans(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;
		if (contentSize <= viewSize) {
			minTrans = maxTrans = (viewSize - contentSize) / 2;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		if (trans < minTrans)
			return minTrans - trans;
		if (trans > maxTrans)
			return maxTrans - trans;
		return 0;
	}

	private void updateSides() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float width = origWidth * saveScale;
		if (width <= viewWidth) {
			onLeftSide = true;
			onRightSide = true;
		} else {
			onLeftSide = transX >= -1;
			onRightSide = transX + width <= viewWidth + 1;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			float origScale = saveScale;
			saveScale *= factor;
			if (saveScale > MAX_SCALE) {
				saveScale = MAX_SCALE;
				factor = MAX_SCALE / origScale;
			} else if (saveScale < MIN_SCALE) {
				saveScale = MIN_SCALE;
				factor = MIN_SCALE / origScale;
			}
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			return true;
		}
	}
}
