package net.velsaro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short messages keyed by "id" and merged through addData.
 */
public class ShortMessageAdapter extends BaseAdapter {

	private JSONArray array;
	private Context context;
	
	public ShortMessageAdapter(Context context,String array) {
		this.context = context;// 设置上下文
		try {
			this.array = new JSONArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
		return getItem(position).optInt("id");
	}
	
	/**
	 * There is no notifyDataSetChanged here, so the list redraws only when the caller triggers it.
	 */
	public void clearData(){
		try {
			array = new JSONArray("[]");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Messages without "id" all get id 0, so each one replaces the previous id-less message.
	 */
	public void addData(String array){
		try{
			JSONArray vArray = new JSONArray(array);
			for(int i = 0;i < vArray.length();i ++){
				JSONObject des = vArray.optJSONObject(i);
				int index = containsID(des.optInt("id"));
				if(index != -1){//已有
					this.array.put(index, des);
				}else{
					this.array.put(des);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public int  containsID(long id){
		for(int i = 0;i < getCount();i ++){
			if(getItemId(i) == id){
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(R.layout.short_message_listitem,null);
		
		JSONObject object = getItem(position);
		// 未读消息使用不同的背景色
		if(object.optInt("is_look", 1) == 0){
			view.setBackgroundColor(0xffe1fff5);
		}
		
		TextView tvDatetime = (TextView) view.findViewById(R.id.tvDatetime);
		tvDatetime.setText(object.optString("create_time"));
		
		TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
		tvMsg.setText(object.optString("content"));
		
		// The tag holds the message as JSON text.
		view.setTag(object.toString());
		
		return view;
	}

}
