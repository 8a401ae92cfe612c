/*
 * Binds a list of Doc records to rows of a ranking list. Each row shows the member name, the
 * "guanaizhi" value and the "mingci" rank, and loads the avatar from "mem_headpic" through a
 * BitmapManager built with a default logo bitmap. The row whose "mem_userid" equals the logged-in
 * uid from AppContext gets a highlight background.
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

import net.tortavia.app.AppContext;
import net.velsaro.app.api.Doc;
import net.velsaro.app.common.BitmapManager;

public class RankAdapter extends BaseAdapter {

	public RankAdapter(Context context, List<Doc> data,int resource) {
		// The cast requires the application object to be an AppContext, or construction throws
		// ClassCastException.
		this.appContext = (AppContext) context.getApplicationContext();
		this.context = context;// 设置上下文
		// The caller's list is kept as the same object, not copied, so later changes to it show up
		// here.
		this.listItems = data;// 设置视图集合
		this.listContainer = LayoutInflater.from(context);// 创建视图容器并设置上下文
		this.itemViewResource = resource;
		// The default bitmap is decoded once here, and every row's avatar load shares it.
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default1));		
	}
	private AppContext appContext;
	/** 上下文 */
	private Context context;
	/** 视图容器 */
	private LayoutInflater listContainer;
	/** 要显示的视图 */
	private List<Doc> listItems;

	/** 子项视图 */
	private int itemViewResource;

	private BitmapManager bmpManager;
	
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position returns null here and 0 from getItemId, so callers must read entries from
		// the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each call inflates a fresh row from itemViewResource, so every field below starts from
		// the layout defaults.
		View view = LayoutInflater.from(context).inflate(itemViewResource,null);
		Doc doc = listItems.get(position);
		// A null entry gets the bare inflated layout with no text or image set.
		if (null != doc) {
			TextView name = (TextView) view.findViewById(R.id.rank_list_tvName);
			name.setText(doc.get("mem_name"));

			TextView tel = (TextView) view.findViewById(R.id.rank_list_guanai);
			tel.setText(doc.get("guanaizhi"));

			TextView address = (TextView) view.findViewById(R.id.rank_list_mingci);
			address.setText(doc.get("mingci"));
			
			ImageView headImg = (ImageView)view.findViewById(R.id.family_item_iv_icon);
			String stImgUrl = doc.get("mem_headpic");
			int userid = doc.getIn("mem_userid");
			RelativeLayout imglay = (RelativeLayout)view.findViewById(R.id.rl_me_show);
			// 高亮当前登录用户所在的行
			if(userid==appContext.getLoginUid()){
				imglay.setBackgroundResource(R.drawable.guanai_paihang_me);
			}else{
				// The else branch keeps rows for other users unmarked.
				imglay.setBackgroundResource(android.R.color.transparent);
			}
			// A failing image load is only printed, so the row is still returned.
			try {
				bmpManager.loadBitmap(stImgUrl,headImg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}

}
