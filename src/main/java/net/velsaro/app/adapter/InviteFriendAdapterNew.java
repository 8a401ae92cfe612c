/*
 * Lists friends to invite from a JSON array string. Each row shows the friend's name, sex, age and
 * avatar, plus an invite button. addData merges by "id", replacing existing entries in place and
 * appending new ones; clearData empties the list. The button disables itself and calls
 * ApiClient.inviteFriend on a worker thread with the login uid, the friend's id and fsid. It
 * re-enables on failure and sends the Result to the handler of the InviteFriend activity. The
 * context must therefore be an InviteFriend, or the cast throws.
 */
package net.velsaro.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tortavia.app.ui.InviteFriend;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共ListAdapter
 *
 */
@SuppressLint("ViewHolder")
public class InviteFriendAdapterNew extends BaseAdapter {
	private Context context;// 运行上下文
	private JSONArray users;// 数据集合
	private AppContext app;
	private BitmapManager bmpManager;// 图片处理器
	/**
	 * Overwritten by every getView call; click handling uses the clicked view `v`, not this field.
	 */
	private TextView btnInvite;
	/**
	 * Passed unchanged to every inviteFriend request.
	 */
	private int fsid;

	public InviteFriendAdapterNew(Context context,String jsonArrayString,int fsid) {
		this.fsid = fsid;
		this.context = context;
		this.app = (AppContext) context.getApplicationContext();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default1));
		try {
			users=new JSONArray(jsonArrayString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return users.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return users.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).optInt("id");
	}

	/**
	 * A parse failure drops the whole batch, leaving `users` unchanged.
	 */
	public void addData(String jsonArrayString) {
		try {
			JSONArray array=new JSONArray(jsonArrayString);
			JSONObject temp;
			for(int i=0;i<array.length();i++){
				temp=array.optJSONObject(i);
				int index=containsUser(temp.optInt("id"));
				if(index!=-1){
					users.put(index, temp);
				}else{
					users.put(temp);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces `users` with a new empty array, so getCount returns 0 afterwards.
	 */
	public void clearData(){
		try {
			users=new JSONArray("[]");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the first position whose "id" equals id, or -1.
	 */
	public int containsUser(long id){
		for(int i=0;i<users.length();i++){
			if(getItemId(i)==id){
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.invite_friend_list_item, null);

		final JSONObject user=getItem(position);
		// 用户昵称
		TextView nickName = (TextView) view.findViewById(R.id.invite_listitem_txt_nick);
		nickName.setText(user.optString("mem_name"));// 用户名称

		// 用户性别
		TextView gender = (TextView) view.findViewById(R.id.invite_listitem_txt_sex);
		// Both a missing mem_sex and an empty one end up shown as "保密".
		String userSex =user.optString("mem_sex", "保密");
		if (userSex==null||userSex.equals(""))
			userSex="保密";
		gender.setText(userSex);

		// 用户年龄
		TextView age = (TextView) view.findViewById(R.id.invite_listitem_txt_age);
		// A missing age shows as "0岁".
		age.setText(user.optInt("mem_age", 0)+"岁");

		ImageView imageView = (ImageView) view.findViewById(R.id.invite_listitem_img_icon);
		String imgUrl = user.optString("mem_headpic");// 用户头像
		if(imgUrl==null||imgUrl.equals("")) {
			imageView.setImageResource(R.drawable.logo_default1);
		}else if (imgUrl.startsWith("http://")) {
			bmpManager.loadBitmap(imgUrl, imageView);
		} else {
			imageView.setImageResource(R.drawable.logo_default1);
		}

		// 操作按钮
		btnInvite = (TextView) view.findViewById(R.id.invite_listitem_txt_invite);
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Disabled before the request starts, so repeated taps cannot send duplicate
				// invites while one is in flight.
				v.setClickable(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 发送请求的消息
						Message msg = new Message();
						msg.what = 0x20022;
						// 设置msg对象
						Result res = new Result();
						res.setCode(0);
						res.setMessage("未知错误");
						msg.obj = res;
						try {
							// The row is read again on the worker thread by its captured position.
							msg.obj = ApiClient.inviteFriend(app, app.getLoginUid(), getItem(position).optInt("id"),fsid);
						} catch (AppException e) {
							e.printStackTrace();
						}
						Result res2 = (Result) msg.obj;
						// On failure the button is re-enabled through v.post, so setClickable runs
						// on the UI thread. On success it stays disabled.
						if (!res2.OK()) {
							v.post(new Runnable() {
								@Override
								public void run() {
									v.setClickable(true);
								}
							});
						}
						((InviteFriend) context).handler.sendMessage(msg);
					}
				}).start();
			}
		});

		// The tag holds the JSON text of the user, not the JSONObject itself.
		view.setTag(user.toString());
		return view;
	}
}
