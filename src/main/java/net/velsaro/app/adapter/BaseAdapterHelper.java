package net.velsaro.app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.velsaro.app.common.BitmapManager;

/**
 * Holds one list row for QuickAdapter: the row view, created once and then recycled, with its
 * child views cached by id. The setters return the helper, so calls chain.
 */
public class BaseAdapterHelper {

	private static final BitmapManager bmpManager = new BitmapManager();

	private final SparseArray<View> views;
	private final Context context;
	private final View convertView;
	private int position;

	private BaseAdapterHelper(Context context, ViewGroup parent, int layoutId, int position) {
		this.context = context;
		this.position = position;
		this.views = new SparseArray<View>();
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	/**
	 * The helper of convertView, or a new one inflating layoutId when there is no view to
	 * recycle.
	 */
	static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new BaseAdapterHelper(context, parent, layoutId, position);
		}
		BaseAdapterHelper existingHelper = (BaseAdapterHelper) convertView.getTag();
		existingHelper.position = position;
		return existingHelper;
	}

	/**
	 * The child with viewId, typed as the caller needs: ImageView iv = helper.getView(id).
	 */
	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (V) view;
	}

	/** The row view itself. */
	public View getView() {
		return convertView;
	}

	/** The row's position in the adapter. */
	public int getPosition() {
		return position;
	}

	public BaseAdapterHelper setText(int viewId, String value) {
		TextView view = getView(viewId);
		view.setText(value);
		return this;
	}

	public BaseAdapterHelper setImageResource(int viewId, int imageResId) {
		ImageView view = getView(viewId);
		view.setImageResource(imageResId);
		return this;
	}

	public BaseAdapterHelper setBackgroundRes(int viewId, int backgroundRes) {
		View view = getView(viewId);
		view.setBackgroundResource(backgroundRes);
		return this;
	}

	/** VISIBLE when visible, otherwise GONE. */
	public BaseAdapterHelper setVisible(int viewId, boolean visible) {
		View view = getView(viewId);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	/** Loads the picture at imageUrl into the ImageView viewId. */
	public BaseAdapterHelper setImageUrl(int viewId, String imageUrl) {
		ImageView view = getView(viewId);
		bmpManager.loadBitmap(imageUrl, view);
		return this;
	}

	public BaseAdapterHelper setOnClickListener(int viewId, View.OnClickListener listener) {
		View view = getView(viewId);
		view.setOnClickListener(listener);
		return this;
	}
}
