/*
 * Lists Doc items in a caller-chosen row layout, filling a title from newstitle, a time from
 * addtime and a thumbnail from smallfile. getView inflates a new row on each call. Thumbnail loads
 * go through one shared BitmapManager.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jk.himoli.com.cn.R;

import net.velsaro.app.api.Doc;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

/**
 * 公共ListAdapter
 *
 */
public class GuanaiAdapter extends BaseAdapter {
	private LayoutInflater listContainer;// 视图容器
	private List<Doc> listItems;// 数据集合
	private Context context;// 上下文
	/**
	 * The layout must contain tvTitle, tvDatatime and icon, since getView looks up all three
	 * without null checks.
	 */
	private int itemViewResource;// 自定义项视图源

	private BitmapManager bmpManager;

	RelativeLayout rl_family_list_head;
	Boolean xianshi = false;

	public GuanaiAdapter(Context context, List<Doc> data, int resource) {
		this.context = context;
		this.listItems = data;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.defaultimg));
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return 0;

	}

	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a fresh row.
		View convertView2 = LayoutInflater.from(context).inflate(
				itemViewResource, null);

		// 获取数据对象
		final Doc doc = listItems.get(i);
		// A null Doc yields the inflated row with nothing filled in.
		if (doc != null) {
			int type = doc.getI("ms_type");
			int num = doc.getI("ms_num");
			long addTime = doc.getL("create_time_stamp");

			TextView title = (TextView) convertView2
					.findViewById(R.id.tvTitle);// 标题
				title.setText(doc.get("newstitle"));
			TextView dataText = (TextView) convertView2
					.findViewById(R.id.tvDatatime);// 时间
			dataText.setText(doc.get("addtime")); // 时间

			// /图片
			final ImageView icon = (ImageView) convertView2
					.findViewById(R.id.icon);

			// 得到图片路径
			String stImgUrl = doc.get("smallfile");
			// There are three cases. An empty value hides the icon. An http or https URL is loaded
			// as is. Anything else is treated as a relative path and appended to a fixed server
			// base, so "/up/a.jpg" becomes base + "/up/a.jpg".
			if (StringUtils.isEmpty(stImgUrl)) {
				icon.setVisibility(View.GONE);

			} else if (stImgUrl.startsWith("http://")
					|| stImgUrl.startsWith("https://")) {

				bmpManager.loadBitmap(stImgUrl, icon);

			} else { // 相对路径，拼接服务器地址
				String base_url = "http://api.example";
				stImgUrl = base_url + stImgUrl;
				bmpManager.loadBitmap(stImgUrl, icon);
			}

		}
		return convertView2;
	}

}
