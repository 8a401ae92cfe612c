/*
 * Feeds a list view with followed users parsed from a JSON array string, keying each user by
 * mem_userid or, failing that, id. The constructor parses the first page. addData merges later
 * pages, replacing users whose key already exists and appending the rest. removeItem drops one
 * user by rebuilding the array. getView fills each row from the JSON fields and, only when the
 * list belongs to the logged-in user, wires an unfollow button that calls the API on a background
 * thread and posts the result to the hosting MyAttens screen's handler.
 */
package net.velsaro.app.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tortavia.app.ui.MyAttens;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAttensAdapterNew extends BaseAdapter {
	private Context context;//运行上下文
	private AppContext app;
	private JSONArray array;
	private BitmapManager bmpManager;
	private int userid;
	
	public MyAttensAdapterNew(Context context, String JsonString, int userid) {
		this.context = context;
		app = (AppContext)context.getApplicationContext();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default1));
		this.userid = userid;
		try {
			array = new JSONArray(JsonString);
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
		// The key is mem_userid, falling back to id; if both are missing optInt yields 0.
		return getItem(position).optInt("mem_userid", getItem(position).optInt("id"));
	}
	
	/**
	 * 新增段数据
	 */
	public void addData(String JsonString){
		try {
			JSONArray _array = new JSONArray(JsonString);
			for(int i=0; i<_array.length(); i++){
				JSONObject obj = _array.optJSONObject(i);
				// Example: if the array holds users 5 and 9 and the new page holds 9 and 12, user
				// 9 is overwritten in place and 12 is appended, giving 5, 9, 12 with no duplicate.
				int key = containsUser(obj.optInt("mem_userid", obj.optInt("id")));
				if(key != -1){//存在节点用替换的方式
					array.put(key, obj);
				} else {
					array.put(obj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除数据
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void removeItem(int userid){
		int i = containsUser(userid);
		if( i != -1 )
			array = remove(i, array);
	}
	
	/**
	 * 删除数据处理
	 */
	public static JSONArray remove(int idx, JSONArray from) {
		// Builds a new array from the remaining objects, so the caller must replace its reference
		// with the returned array, as removeItem does.
		List<JSONObject> objs = asList(from);
		objs.remove(idx);

		JSONArray ja = new JSONArray();
		for (JSONObject obj : objs) {
			ja.put(obj);
		}
		return ja;
	}
	/**
	 * 转换为列表（跳过非对象元素）
	 */
    public static List<JSONObject> asList(JSONArray ja) {
        // Elements that are not JSON objects are dropped, so the list can be shorter than the
        // array.
        int len = ja.length();
        ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
                JSONObject obj = ja.optJSONObject(i);
                if (obj != null) {
                        result.add(obj);
                }
        }
        return result;
	}
	
	/**
	 * 获取数据集里面是否包含
	 * @return 所在位置，不存在返回-1
	 */
	public int containsUser(long userid){
		for(int i=0; i<array.length(); i++){
			// Linear scan over each row's key from getItemId; the first match wins.
			if( getItemId(i)==userid ) return i;
		}
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, so convertView is never reused.
		convertView = LayoutInflater.from(context).inflate(R.layout.invite_friend_list_item, null);
		
		JSONObject item = getItem(position);
		
		//昵称
		TextView txt_nick = (TextView)convertView.findViewById(R.id.invite_listitem_txt_nick);
		txt_nick.setText(item.optString("mem_name", "游客"));
		
		//性别
		TextView txt_sex= (TextView)convertView.findViewById(R.id.invite_listitem_txt_sex);
		String sex = item.optString("mem_sex");
		// optString returns an empty string for a missing key, so that case shows 保密.
		if(sex==null || sex.equals("")) sex="保密";
		txt_sex.setText(sex);
		
		//年龄
		TextView txt_age = (TextView)convertView.findViewById(R.id.invite_listitem_txt_age);
		txt_age.setText(item.optInt("mem_age", 0)+"岁");
		
		//头像
		ImageView img = (ImageView)convertView.findViewById(R.id.invite_listitem_img_icon);
		String url = item.optString("mem_headpic");
		if(url!=null && !url.equals("") && url.startsWith("http://")){
			bmpManager.loadBitmap(url, img);
		}else{
			//默认图片
			img.setImageResource(R.drawable.logo_default1);
		}
		
		//取消关注
		TextView btn_attention= (TextView)convertView.findViewById(R.id.invite_listitem_txt_invite);
		// Unfollow is offered only when the list owner is the logged-in user; otherwise the button
		// is hidden.
		if(this.userid==this.app.getLoginUid()){
			btn_attention.setText("取消");
			btn_attention.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The uid is read when the button is clicked, from this row's key.
					final int uid = (int)getItemId(position);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Message 8206 goes to the handler of MyAttens, so the adapter's
							// context must be a MyAttens instance.
							Message msg = new Message();
							msg.what = 8206;
							// If the API call throws, the handler receives this pre-filled result
							// with code 0 and 未知错误.
							Result res = new Result();
							res.setCode(0);
							res.setMessage("未知错误");
							try {
								res = ApiClient.unfollowFriend(app, app.getLoginUid(), uid);
							} catch (AppException e) {
								e.printStackTrace();
							}
							// exCode carries the unfollowed uid, so the handler learns which user
							// the result belongs to.
							res.setExCode(uid);
							msg.obj = res;
							((MyAttens)context).handler.sendMessage(msg);
						}
					}).start();
				}
			});
		}else{
			btn_attention.setVisibility(View.GONE);
		}
		// The row's tag holds the full JSON text of its item.
		convertView.setTag(item.toString());
		return convertView;
	}
	
}
