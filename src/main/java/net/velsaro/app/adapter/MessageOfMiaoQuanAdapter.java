/*
 * Lists message summary Doc records, each with a title and an icon chosen by its ms_type, a
 * formatted timestamp, its content and a badge for its ms_num count. Title, type code and icon sit
 * in three parallel static arrays that share an index, and TYPESIZE bounds the scans over them.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jk.himoli.com.cn.R;

import net.tellatra.util.Util;
import net.velsaro.app.api.Doc;
import net.velsaro.app.common.BitmapManager;

public class MessageOfMiaoQuanAdapter extends BaseAdapter {

	private Context context;
	private List<Doc> listItems;
	private BitmapManager bmpManager;
	private LayoutInflater listContainer;
	private int itemViewResource;
	Boolean xianshi = false;
	private Handler mHandler = null;
	private int mnLoginUid = 0;
	
	public static int TYPESIZE = 7;
	/**
	 * Index i of title, type and imgres describes one message kind, so entries must be added or
	 * reordered in all three together, with TYPESIZE kept equal to their length.
	 */
	public static String[] title = { 
		"有人赞了我", 
		"公告通知", 
		"处理通知",
		"话题为精华帖了",
		"有了新的评论", 
		"您的话题置顶了哦",
		"好多人围观, 成为热帖" };
	static int[] type = { 1, 11, 10, 8, 0, 7, 9};
	static int[] imgres = { R.drawable.miaomsg_type_zan, R.drawable.miaomsg_type_news, R.drawable.miaomsg_type_miao, R.drawable.miaomsg_type_jing,
		R.drawable.miaomsg_type_discuss, R.drawable.miaomsg_type_ding, R.drawable.miaomsg_type_hot};
	/**
	 * Badge images for counts 1 to 10, then one final image for every count above 10.
	 */
	static int[] imgcount = { R.drawable.ico_01, R.drawable.ico_02, R.drawable.ico_03, R.drawable.ico_04,
		R.drawable.ico_05, R.drawable.ico_06, R.drawable.ico_07, R.drawable.ico_08, R.drawable.ico_09, R.drawable.ico_10, R.drawable.ico_10m };

	RelativeLayout rl_family_list_head;

	public MessageOfMiaoQuanAdapter(Context context, List<Doc> data, int resource) {
		this.context = context;
		this.listItems = data;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.ofm_photo_icon));
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call; a null Doc returns that row unfilled.
		View view = LayoutInflater.from(context).inflate(itemViewResource, null);

		Doc doc = listItems.get(position);
		
		if (doc != null) {
			int ms_type = doc.getI("ms_type");
			int ms_num = doc.getI("ms_num");
			long ms_datatime = doc.getL("create_time_stamp");
			
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(getTitle(ms_type));
			TextView datatime = (TextView) view.findViewById(R.id.datatime);
			datatime.setText(Util.getStandardDate(ms_datatime));
			TextView content = (TextView) view.findViewById(R.id.content);
			content.setText(doc.get("content"));
			
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageResource(getImgRes(ms_type));
			ImageView count = (ImageView) view.findViewById(R.id.ivCount);
			if (ms_num > 0) {
				// Counts 1 to 10 map to imgcount[ms_num - 1] and larger ones to imgcount[10]: 3
				// shows the third badge, 15 the last, and zero or less hides it.
				count.setImageResource(ms_num <= 10 ? imgcount[ms_num - 1] : imgcount[10]);
				count.setVisibility(View.VISIBLE);
			} else {
				count.setVisibility(View.GONE);
			}
		}

		return view;
	}
	
	/**
	 * Finds msgtype in type and returns the title at that index; type 8 sits at index 3 and gives
	 * the fourth title, and an unknown type gives an empty string.
	 */
	public static String getTitle(int msgtype) {
		for (int i = 0; i < TYPESIZE; i++) {
			if (msgtype == type[i])
				return title[i];
		}
		return "";
	}
	
	/**
	 * Same lookup for the icon, but an unknown type falls back to the second icon.
	 */
	private int getImgRes( int type) {
		for (int i = 0; i < TYPESIZE; i++) {
			if ( type == MessageOfMiaoQuanAdapter.type[i])
				return imgres[i];
		}
		return imgres[1];
	}

}
