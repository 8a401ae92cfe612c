/*
 * Holds circle search results as a JSONArray parsed from a JSON string, keyed by "fs_id". addData
 * merges a later page by replacing elements whose fs_id already exists and appending the rest.
 * getView builds each row from the element's logo, name and note, and stores the element's JSON
 * text in the view tag.
 */
package net.velsaro.app.adapter;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCircleAdapterNew extends BaseAdapter {
	
	private JSONArray sterArray;
	private Context context;
	private BitmapManager bmpManager;
	
	public SearchCircleAdapterNew(Context context,String array) {
		this.context = context;// 设置上下文
		
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default4));
		try {
			// A parse failure is only printed.
			this.sterArray = new JSONArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return sterArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return sterArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The id defaults to 0 when the element has no "fs_id", so all such elements share id 0.
		return getItem(position).optInt("fs_id", 0);
	}
	
	/**
	 * For example, with existing ids [5, 7] and incoming ids [7, 9], id 7 replaces index 1 in
	 * place and 9 is appended at index 2, giving three elements. This method does not call
	 * notifyDataSetChanged itself.
	 */
	public void addData(String array){
		try{
			JSONArray sArray = new JSONArray(array);
			for(int i = 0;i < sArray.length();i ++){
				JSONObject des = sArray.optJSONObject(i);
				// A missing "fs_id" reads as 0, which matches the first stored element that also
				// has none.
				int index = containsSter(des.optInt("fs_id"));
				if(index != -1){//已有
					sterArray.put(index, des);
				}else{
					sterArray.put(des);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A linear scan that compares through getItemId and returns the first matching index, or -1 if
	 * none matches.
	 */
	public int  containsSter(long id){
		for(int i = 0;i < sterArray.length();i ++){
			if(getItemId(i) == id){
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(R.layout.search_jigou_list_item,null);
		
		ImageView img = (ImageView) view.findViewById(R.id.search_circle_img_logo);// 头像
		TextView txtName = (TextView) view.findViewById(R.id.search_circle_txt_name);// 名称
		TextView txtTheme = (TextView) view.findViewById(R.id.search_circle_txt_time);// 主题
		TextView txtContent = (TextView) view.findViewById(R.id.search_circle_txt_note);// 内容
		
		JSONObject ster = getItem(position);
		
		String imgUrl = ster.optString("fs_headpic");
		if(imgUrl != null && !imgUrl.equals("")  && imgUrl.startsWith("http://")){
			bmpManager.loadBitmap(imgUrl,img);
		}else{
			img.setImageResource(R.drawable.logo_default4);
		}
		// A missing name falls back to 妙圈.
		txtName.setText(ster.optString("fs_name", "妙圈"));
		txtContent.setText(ster.optString("fs_note"));
		// The theme line is hidden for every circle row.
		txtTheme.setVisibility(View.GONE);
		
		// The tag carries the element's JSON text, so code holding only the view can rebuild the
		// element.
		view.setTag(ster.toString());
		
		return view;
	}

}
