/*
 * Shows health topics from a JSONArray, one row per topic with a head picture, name and note.
 * addData merges a new batch into the same array, keyed by fs_id. It replaces an entry whose id is
 * already present and appends the rest. contains does the id lookup, and getItemId reads fs_id for
 * it.
 */
package net.velsaro.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共ListAdapter
 *
 */
@SuppressLint("ViewHolder")
public class HealthTopicListAdapter extends BaseAdapter {
	private JSONArray array;// 数据集合
	private BitmapManager bmpManager;
	private Context context;

	public HealthTopicListAdapter(Context mContext, JSONArray dataArray) {
		context=mContext;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.banner));
		// The caller's array is kept by reference, so addData also changes the caller's JSONArray.
		this.array=dataArray;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return array.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// fs_id falls back to 0 when missing, so all entries without it share id 0.
		return getItem(position).optLong("fs_id", 0);
	}

	/**
	 * Example: existing fs_id [3, 5] and incoming [5, 8] give [3, new 5, 8], with 5 replaced in
	 * its old slot. notifyDataSetChanged is not called here.
	 */
	public void addData(JSONArray jsonArray) {
		try {
			JSONObject temp;
			for(int i=0;i<jsonArray.length();i++){
				temp=jsonArray.optJSONObject(i);
				int index=contains(temp.optInt("fs_id"));
				if(index!=-1){
					array.put(index, temp);
				}else{
					array.put(temp);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A linear scan that returns the first position whose fs_id equals id, or -1. A batch of m
	 * items therefore costs about m times the current count.
	 */
	public int contains(long id){
		for(int i=0;i<getCount();i++){
			if(getItemId(i)==id){
				return i;
			}
		}
		return -1;
	}

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject object = getItem(position);
		// Inflating with parent and false keeps the parent's layout params without attaching the
		// row.
		View v = LayoutInflater.from(context).inflate(R.layout.topic_head_item, parent, false);
		// 加载网络图片
		String url = object.optString("fs_headpic");
		if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
			ImageView ivLogo = (ImageView) v.findViewById(R.id.topic_iv_head);
			bmpManager.loadBitmap(url, ivLogo);
		}
        TextView tvTitle = (TextView) v.findViewById(R.id.topic_tv_title);
        tvTitle.setText(object.optString("fs_name"));

        TextView tvNote = (TextView) v.findViewById(R.id.topic_tv_note);
        tvNote.setText(object.optString("fs_note"));

        v.setTag(object);
        return v;
	}
}
