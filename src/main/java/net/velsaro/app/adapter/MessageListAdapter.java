/*
 * Renders Message2 items as rows of a message layout, adding accept and reject buttons to request
 * messages. Button presses reach one optional listener as a position and an action code. The codes
 * the buttons send, 2 and 3, are the same read values that getView turns into the agreed and
 * rejected labels.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import jk.himoli.com.cn.R;

import net.velsaro.app.bean.Message2;

public class MessageListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Message2> listItems;
	/**
	 * Null until setOnClickListener is called; presses are dropped while it is null.
	 */
	OnClickListener mListener = null;

	public MessageListAdapter(Context context, List<Message2> data) {
		this.context = context;
		this.listItems = data;
	}
	
	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Message2 getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		if (position < 0 || position >= listItems.size())
			return null;
		return listItems.get(position);
	}
	
	/**
	 * Linear scan that returns the first message whose id matches, or null when none does.
	 */
	public Message2 getItemFromID(int id) {
		Iterator<Message2> iterator = listItems.iterator();
		while (iterator.hasNext()) {
			Message2 msg = iterator.next();
			if (msg.getId() == id) {
				return msg;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores convertView, so buttons or status text made
		// visible for one message never carry over to another.
		Message2 msg = listItems.get(position);

		if (msg == null)
			return null;

		View view = LayoutInflater.from(context).inflate(
				R.layout.message_item, parent, false);

		// For types 100 and 103, read value 2 or 3 shows the matching status text, and any other
		// value shows both buttons: accept sends action 2, reject action 3.
		if (msg.getType() == 100 || msg.getType() == 103) { // 需要同意或拒绝的请求
			
			System.out.println(msg.getRead() + ">>msg.getRead()");
			if (msg.getRead() == 2) { // 同意
				TextView tvAction = (TextView) view
						.findViewById(R.id.message_tv_status);
				tvAction.setVisibility(View.VISIBLE);
				tvAction.setText("[已同意]");
			} else if (msg.getRead() == 3) { // 拒绝
				TextView tvAction = (TextView) view
						.findViewById(R.id.message_tv_status);
				tvAction.setVisibility(View.VISIBLE);
				tvAction.setText("[已拒绝]");
			} else {
				Button btnAccept = (Button) view.findViewById(R.id.message_btn_accept);
				btnAccept.setVisibility(View.VISIBLE);
				btnAccept.setOnClickListener(new ClickEvent(position, 2));
				Button btnReject = (Button) view.findViewById(R.id.message_btn_reject);
				btnReject.setVisibility(View.VISIBLE);
				btnReject.setOnClickListener(new ClickEvent(position, 3));
			}
		}

		// 判断标识是否显示
		TextView tvMark = (TextView) view.findViewById(R.id.message_tv_mark);
		// Read value 0 selects the mark and leaves it as the layout shows it; any other value
		// hides it.
		if (msg.getRead() == 0) {
			tvMark.setSelected(true);
		} else {
			tvMark.setVisibility(View.GONE);
			tvMark.setSelected(false);
		}

		// 标题日期内容
		TextView timeView = (TextView) view.findViewById(R.id.message_tv_time);
		timeView.setText(msg.getFormatData());

		TextView contentView = (TextView) view.findViewById(R.id.message_tv_content);
		contentView.setText(msg.getBody());

		return view;
	}

	/**
	 * Captures the row position and action when the row is bound, so a press reports the row it
	 * was created for.
	 */
	class ClickEvent implements View.OnClickListener {

		private int position;
		private int action;

		ClickEvent(int position, int action) {
			this.position = position;
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onBtnClick(position, action);
			}
		}
	}

	public interface OnClickListener {
		public abstract void onBtnClick(int position, int action);
	}
}
