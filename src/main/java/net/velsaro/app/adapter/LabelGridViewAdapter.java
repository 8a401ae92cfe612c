/*
 * Shows tag names, read from the "tag_name" field of each JSONArray object, as checkable boxes,
 * with a parallel array of checked flags indexed like the label list. Add and remove keep labels
 * and flags aligned. The two string getters join either all labels or only the checked ones with
 * commas.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Arrays;

import jk.himoli.com.cn.R;

import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;

public class LabelGridViewAdapter extends BaseAdapter {

	private Context context;
	// 存放当前标签
	private ArrayList<String> labels;
	/**
	 * Sized from the constructor's array, with one flag per initial label, and grown as labels are
	 * added; every flag starts unchecked.
	 */
	private boolean[] isCheck;

	public LabelGridViewAdapter(Context context, JSONArray array) {
		this.context = context;
		labels = new ArrayList<String>();
		isCheck = new boolean[array.length()];
		for (int i = 0; i < array.length(); i++) {
			labels.add(array.optJSONObject(i).optString("tag_name"));
			isCheck[i] = false;
		}
	}

	/**
	 * Appends each label that StringUtils.isEmpty does not reject plus a comma, then drops the
	 * last comma; labels a, empty, b give "a,b", and no usable labels give an empty string.
	 */
	public String getLabelString() {
		String label = "";
		for (String l : labels)
			if (!StringUtils.isEmpty(l))
				label += l + ",";
		return StringUtils.isEmpty(label) ? "" : label.substring(0,
				label.length() - 1);
	}

	/**
	 * Same join, limited to labels whose flag at the same index is set.
	 */
	public String getCheckedLabelString() {
		String label = "";
		for (int i = 0; i < labels.size(); i++)
			if (isCheck[i] && !StringUtils.isEmpty(labels.get(i)))
				label += labels.get(i) + ",";
		return StringUtils.isEmpty(label) ? "" : label.substring(0,
				label.length() - 1);
	}

	public ArrayList<String> getLabels() {
		return labels;
	}

	public String remove(int position) {
		String removed = labels.remove(position);
		// Shifts the flags after the removed index one slot left so they stay paired with the
		// shifted labels; flags T,F,T after remove(0) become F,T,F. The array keeps its length,
		// and the freed last slot is cleared.
		System.arraycopy(isCheck, position + 1, isCheck, position, isCheck.length - position - 1);
		isCheck[isCheck.length - 1] = false;
		return removed;
	}

	public boolean add(String label) {
		if (!labels.contains(label)) {
			// A duplicate is refused with false; the flag array grows by one slot only when it has
			// no spare slot, so the new label's flag is false.
			if (labels.size() >= isCheck.length)
				isCheck = Arrays.copyOf(isCheck, labels.size() + 1);
			return labels.add(label);
		} else
			return false;
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new CheckBox is inflated on every call, and its listener writes its state into this
		// row's flag; because the listener is attached before setChecked, restoring the saved
		// state also passes through it.
		CheckBox cbLabel = (CheckBox) LayoutInflater.from(context).inflate(
				R.layout.label_item, null);
		cbLabel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isCheck[position] = isChecked;
			}
		});
		cbLabel.setText(getItem(position));
		cbLabel.setChecked(isCheck[position]);
		return cbLabel;
	}

	@Override
	public String getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
