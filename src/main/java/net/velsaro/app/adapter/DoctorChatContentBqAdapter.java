package net.velsaro.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jk.himoli.com.cn.R;

import net.velsaro.app.api.Doc;

/**
 * One page of DoctorChatContent's emoticon grid. The caller passes the whole emoticon list (each
 * Doc holds the drawable id under "appicon") and the page number; this adapter shows that page's
 * APP_PAGE_SIZE icons. The cells take no clicks themselves: a tap reaches the GridView's item
 * listener in DoctorChatContent, which maps position + page * 24 back to the list and inserts the
 * code "fNNN". The caller's handler has no message for a chosen emoticon, so the Handler is
 * accepted for the caller's call form only.
 */
public class DoctorChatContentBqAdapter extends BaseAdapter {

	/** Icons per page; the same 24 as DoctorChatContent.APP_PAGE_SIZE. */
	public static final int APP_PAGE_SIZE = 24;

	private Context mContext;
	private List<Doc> listItems;

	public DoctorChatContentBqAdapter(Context context, List<Doc> list, int page,
			Handler handler) {
		mContext = context;
		listItems = new ArrayList<Doc>();
		// Page 1 of 89 icons holds list[24] to list[47]; the last page holds what is left.
		int i = page * APP_PAGE_SIZE;
		int end = i + APP_PAGE_SIZE;
		while (i < list.size() && i < end) {
			listItems.add(list.get(i));
			i++;
		}
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Doc getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.doctorchat_content_bq_item, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.item_image);
		icon.setImageResource(listItems.get(position).getIn("appicon"));
		return convertView;
	}
}
