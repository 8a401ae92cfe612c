/*
 * Renders a list of Doc records using an item layout chosen by the caller. Each record's "content"
 * value is a JSON string whose title, summary and pic_file fill the row. Every row's tvGo view
 * gets its own ClickEvent, which forwards the row position and mode 1 to the listener registered
 * through setOnBtnClickListener. The list passed in is kept by reference, so changes to it show on
 * the next redraw.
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

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAdapter extends BaseAdapter{
	

	private Context context;
	private List<Doc> listItems;
	private BitmapManager bmpManager;
	private LayoutInflater listContainer;
	private int itemViewResource;
	RelativeLayout rl_family_list_head;
	Boolean xianshi=false;
	/**
	 * Stays null until setOnBtnClickListener is called. Until then, ClickEvent ignores clicks.
	 */
	private OnBtnClickListener btnClickListener = null;
	
	public TaskAdapter(Context mcontext,List<Doc> data, int resource) 
	{	
		this.context = mcontext;
		listItems=data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.defaultimg));
		this.listContainer 			= LayoutInflater.from(mcontext);						//创建视图容器并设置上下文
		this.itemViewResource 		= resource;		
	}
	

	public void setOnBtnClickListener(OnBtnClickListener listener) {
		this.btnClickListener = listener;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		 view = LayoutInflater.from(context).inflate(itemViewResource, null);

		final Doc data = listItems.get(position);
		if (data != null) {			
			final int type		= data.getI("ms_type"); //信息类型
			final int count		= data.getI("ms_num");
			final long date		= data.getL("create_time_stamp") ;

			view.findViewById(R.id.tvGo)
					.setOnClickListener(new ClickEvent(position, 1));

			try {
				// getString throws if title, summary or pic_file is missing. The row then keeps
				// whatever was set before the failure, with the rest of the layout left as
				// inflated.
				JSONObject jo = new JSONObject(data.get("content"));
				
				TextView title=(TextView) view.findViewById(R.id.tvTitle);
				// The title and the summary each get a trailing "|".
				title.setText(jo.getString("title")+"|");
	
				TextView tv=(TextView) view.findViewById(R.id.tvSummary);
				tv.setText(jo.getString("summary")+"|");
				ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
				String imgUrl=jo.getString("pic_file");
				// An empty pic_file hides the icon rather than showing a placeholder.
				if (StringUtils.isEmpty(imgUrl)) {
					ivIcon.setVisibility(View.GONE);
				} else {
					if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
						bmpManager.loadBitmap(imgUrl, ivIcon);
					}else{
						bmpManager.loadBitmap("http://images.example"+imgUrl, ivIcon);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	/**
	 * Captures the row position and a mode number when the row is built, so the listener receives
	 * them without looking up the view.
	 */
	public class ClickEvent implements View.OnClickListener {

		private int pos;
		private int mode;

		ClickEvent(int pos, int i) {
			this.pos = pos;
			this.mode = i;
		}

		@Override
		public void onClick(View v) {
			if (btnClickListener != null)
				btnClickListener.onClick(pos, mode);
		}
	}

	public interface OnBtnClickListener {
		void onClick(int pos, int mode);
	}
	
}
