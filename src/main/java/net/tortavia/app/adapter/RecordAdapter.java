package net.tortavia.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jk.himoli.com.cn.R;
import net.tortavia.app.callback.RecordListener;
import net.tortavia.app.ui.model.RecordParser;

/**
 * Rows of the SOS record list: time, address and contact of each call, and a voice button
 * (btn_voice) that reports its row to the listener.
 */
public class RecordAdapter extends BaseAdapter {

	private Activity activity;
	private List list;
	private RecordListener listener;

	public RecordAdapter(Activity activity, List list, RecordListener listener) {
		this.activity = activity;
		this.list = list;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RecordParser record = (RecordParser) list.get(position);
		LinearLayout row = new LinearLayout(activity);
		row.setPadding(24, 16, 24, 16);
		TextView text = new TextView(activity);
		text.setTextSize(16);
		text.setText(record.getSosTime() + "\n" + record.getAddress() + "\n" + record.getLinkman() + " "
				+ record.getMobile());
		row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button voice = new Button(activity);
		voice.setId(R.id.btn_voice);
		voice.setText("播放");
		// not focusable, so that a tap elsewhere on the row still selects the row
		voice.setFocusable(false);
		voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPlayClick(v, position, v.getId());
			}
		});
		row.addView(voice);
		return row;
	}
}
