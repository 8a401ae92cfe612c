/*
 * Lists entries from a JSONArray, each with name, follower count and avatar, and uses a ViewHolder
 * so recycled rows are rebound rather than re-inflated. The adapter type given at construction
 * decides what a row shows: an arrow for MY, and for HOT and SEARCH either an add button or an
 * "added" label, depending on "is_mem". Tapping add sends users who are not logged in to
 * UserLogin. For logged-in users it runs a background request, and on success broadcasts the
 * change, updates the row if it still shows the same entry, and sets a flag that isAdded reports
 * once.
 */
package net.velsaro.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.UserLogin;
import net.tellatra.util.Util;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuanziSearchAdapter extends BaseAdapter {

	/**
	 * Values for adapterType. Any other value leaves the three action widgets as the recycled row
	 * had them.
	 */
	public static final int HOT = 1;
	public static final int MY = 2;
	public static final int SEARCH = 3;

	private Context mContext;
	private LayoutInflater mInflater;
	private AppContext mApp;
	private int mAdapterType;
	private JSONArray mListArray;
	/**
	 * Set after any successful add and cleared by isAdded.
	 */
	private boolean mIsAdded;
	private BitmapManager mBitmapManager;

	public QuanziSearchAdapter(Context context, JSONArray listArray,
			AppContext apps, int adapterType) {
		// A null array becomes an empty one, so getCount gives 0.
		if (listArray == null) {
			listArray = new JSONArray();
		}
		this.mListArray = listArray;
		this.mAdapterType = adapterType;
		this.mApp = apps;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mBitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.logo_default4));
	}

	public int getCount() {
		return mListArray.length();
	}

	public JSONObject getItem(int position) {
		return mListArray.optJSONObject(position);
	}

	public long getItemId(int position) {
		// Gives -1 when the entry has no "fs_id".
		return mListArray.optJSONObject(position).optLong("fs_id", -1);
	}
	
	/**
	 * Holds a row's child views so a recycled convertView can be rebound without repeated
	 * findViewById calls.
	 */
	private static class ViewHolder{
		TextView mTvTitle;
		TextView mTvGuanzhu;
		ImageView mIvHeadPic;
		ImageButton mIbAdd;
		TextView mTvAdded;
		ImageView mIvNextIcon;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView==null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.lv_quanzi_hot_item, null);
			vh.mIbAdd = (ImageButton) convertView.findViewById(R.id.ib_add);
			vh.mIvHeadPic = (ImageView) convertView
					.findViewById(R.id.iv_head_pic);
			vh.mIvNextIcon = (ImageView) convertView
					.findViewById(R.id.iv_next_icon);
			vh.mTvAdded = (TextView) convertView.findViewById(R.id.tv_added);
			vh.mTvGuanzhu = (TextView) convertView.findViewById(R.id.tv_guanzhu);
			vh.mTvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(vh);
		}else {
			vh = (ViewHolder) convertView.getTag();
		}
		final JSONObject object = mListArray.optJSONObject(position);
		vh.mTvTitle.setText(object.optString("fs_name", "加载中..."));
		vh.mTvGuanzhu.setText(object.optString("fs_num") + "关注");
		String picPath = object.optString("fs_headpic");
		if (!StringUtils.isEmpty(picPath) && picPath.startsWith("http://")) {
			mBitmapManager.loadBitmap(picPath, vh.mIvHeadPic);
		} else {
			vh.mIvHeadPic.setImageResource(R.drawable.logo_default4);
		}
		// Recycled rows keep their earlier visibility, so each branch sets all three widgets
		// explicitly.
		if (mAdapterType == MY) {
			vh.mIvNextIcon.setVisibility(View.VISIBLE);
			vh.mIbAdd.setVisibility(View.GONE);
			vh.mTvAdded.setVisibility(View.GONE);
		} else if (mAdapterType == HOT || mAdapterType == SEARCH) {
			if (object.optInt("is_mem", 0) == 0) {
				vh.mIvNextIcon.setVisibility(View.GONE);
				vh.mIbAdd.setVisibility(View.VISIBLE);
				vh.mTvAdded.setVisibility(View.GONE);
			} else {
				vh.mIvNextIcon.setVisibility(View.GONE);
				vh.mIbAdd.setVisibility(View.GONE);
				vh.mTvAdded.setVisibility(View.VISIBLE);
			}
		}
		
		// vh is assigned in two branches, so it is not effectively final; this copy is what the
		// anonymous listener and task capture.
		final ViewHolder viewHolder = vh;
		// The tag records which entry the button belongs to now, and the success callback compares
		// it by identity to see whether the row was meanwhile recycled for another entry.
		vh.mIbAdd.setTag(object);
		vh.mIbAdd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!mApp.isLogin()) {
					Util.showToastS(mContext, "登录后才能操作哦~");
					Intent i = new Intent(mContext, UserLogin.class);
					mContext.startActivity(i);
				} else {
					AsyncTask<Integer, Integer, Result> setAdd = new AsyncTask<Integer, Integer, Result>() {
						protected Result doInBackground(Integer... params) {
							HashMap<String, Object> map = new HashMap<String, Object>() {
								{
									put("action", "setMemberAdd");
									put("userid", mApp.getLoginUid());
									// An entry without "fs_id" is sent as "-1".
									put("fs_id", object.optString("fs_id", "-1"));
								}
							};
							Result result = null;
							try {
								// Any exception becomes a default Result, so onPostExecute still
								// gets a non-null value and shows its message.
								result = mApp
										.getResult(
												"http://portal.example/action/json_201411/guanai_quanzi.jsp",
												map, "errorCode");
							} catch (Exception e) {
								e.printStackTrace();
								result = new Result();
							}
							return result;
						}

						protected void onPostExecute(Result result) {
							super.onPostExecute(result);
							// The broadcast, the row update and the flag happen only on success,
							// while the toast with the result message shows either way.
							if (result.OK()) {
								Intent i = new Intent();
								i.setAction("jk.tortavia.com.cn.STER");
								// The broadcast carries a numeric action code, the entry's "fsID"
								// (default "0") and the user id.
								i.putExtra("action", 131085);
								i.putExtra("fsID",
										object.optString("fs_id", "0"));
								i.putExtra("userID", mApp.getLoginUid());
								mContext.sendBroadcast(i);
								// If the row now shows another entry, only the flag is set and the
								// row is left alone.
								if (viewHolder.mIbAdd.getTag() == object) {
									viewHolder.mIbAdd.setVisibility(View.GONE);
									viewHolder.mTvAdded.setVisibility(View.VISIBLE);
								}
								mIsAdded = true;
							}
							Util.showToastS(mContext, result.getMessage());
						}
					};
					// doInBackground does not read the parameter; execute only starts the task.
					setAdd.execute(0);
				}
			}
		});
		return convertView;
	}

	/**
	 * Read-and-clear: after one or more successful adds it returns true once, then false until
	 * another add succeeds.
	 */
	public boolean isAdded() {
		if (mIsAdded) {
			mIsAdded=false;
			return true;
		}
		return false;
	}

}
