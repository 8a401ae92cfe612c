/*
 * Holds user search results as a JSONArray parsed from a JSON string, keyed by "mem_userid" with
 * "id" as a fallback. addData merges a later page by replacing elements with a known key and
 * appending new ones. getView shows avatar, age, nickname and sex, and stores each user's JSON
 * text in the row tag.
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

public class SearchUserAdapterNew extends BaseAdapter {

	private JSONArray userArray;
	private Context context;
	private BitmapManager bmpManager;
	
	public SearchUserAdapterNew(Context context,String array) {
		this.context = context;// 设置上下文
		
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default1));
		try {
			this.userArray = new JSONArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return userArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return userArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The key is "mem_userid", then "id", then 0. For example, {"id":12} gives 12, and
		// {"mem_userid":3,"id":12} gives 3.
		return getItem(position).optInt("mem_userid", getItem(position).optInt("id"));
	}
	
	public void addData(String array){
		try{
			JSONArray vArray = new JSONArray(array);
			for(int i = 0;i < vArray.length();i ++){
				JSONObject des = vArray.optJSONObject(i);
				// The key is computed exactly as in getItemId, so deduplication matches stored
				// ids.
				int index = containsID(des.optInt("mem_userid",des.optInt("id")));
				if(index != -1){//已有
					// Replacing at the found index keeps the user's position in the list.
					userArray.put(index, des);
				}else{
					userArray.put(des);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public int  containsID(long id){
		// Each iteration reparses through getItemId, so the cost grows with the number of stored
		// users.
		for(int i = 0;i < getCount();i ++){
			if(getItemId(i) == id){
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject user = userArray.optJSONObject(position);
		
		View view = LayoutInflater.from(context).inflate(R.layout.search_user_list_item,null);
		ImageView img = (ImageView) view.findViewById(R.id.search_user_icon);// 头像
		String imgUrl = user.optString("mem_headpic");
		if(imgUrl != null && !imgUrl.equals("")  && imgUrl.startsWith("http://")){
			bmpManager.loadBitmap(imgUrl,img);
		}else{
			img.setImageResource(R.drawable.logo_default1);
		}
		
		TextView ageText = (TextView) view.findViewById(R.id.search_user_age);
		// A missing age renders as "0岁".
		ageText.setText(user.optInt("mem_age", 0)+"岁");
		
		TextView nickText = (TextView) view.findViewById(R.id.search_user_nick);
		nickText.setText(user.optString("mem_name", "游客"));
		
		TextView sexText = (TextView) view.findViewById(R.id.search_user_sex);
		// A value of 0 or a missing value shows 保密. 1 shows 男, and any other value shows 女.
		sexText.setText(user.optInt("mem_sex", 0) == 0?"保密":(user.optInt("mem_sex", 0) == 1?"男":"女"));
		
		// The tag holds the user's JSON text for code that only has the view.
		view.setTag(user.toString());
		
		return view;
	}

}
