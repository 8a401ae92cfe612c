/*
 * Shows a family feed screen. A header holds a row of family-member avatars and one panel with a
 * member's latest health reading, and below it a pull-to-refresh list of posts with text,
 * pictures, audio clips, health cards and comments. loadData builds request parameters on a
 * background thread and posts the parsed JSON to mHandler, which updates the views on the UI
 * thread. An INDEX result rebuilds the avatar row and the list adapter, and a COMMENT result
 * appends one comment. Pulling down resets paging (read_type 0), pulling up pages from the last
 * post's create_time, and broadcasts or a published topic trigger reloads.
 */
package net.tortavia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.SlidingMenu;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brareza.Zxing.Demo.CaptureActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.velsaro.app.common.BitmapManager;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.BaseAdapterHelper;
import net.velsaro.app.adapter.QuickAdapter;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.widget.HealthSports;
import net.velsaro.app.widget.HealthXuetangActivity;
import net.velsaro.app.widget.HealthXueyaActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends BaseActivity {
	/**
	 * Message codes for the feed load and comment submission; loadData compares against the
	 * literals 1 and 2, so these values must stay 1 and 2.
	 */
	private static final int INDEX = 1;
	private static final int COMMENT = 2;
	/**
	 * Article id the next comment is posted to; set when a row's more icon is tapped and sent as
	 * fs_art_id.
	 */
	private String mFsArtId;
	/**
	 * 0 means a full refresh that replaces mLvData, 1 means a page load that appends to it; it
	 * also picks which refresh indicator the handler completes.
	 */
	private int mReadType;
	private AppContext mAppContext;
	private String mMsg = "";
	private String mReplyId;
	/**
	 * Paging cursor sent as last_read_time: empty on refresh, or the URL-encoded create_time of
	 * the last loaded post on pull-up.
	 */
	private String mLastReadTime = "";
	/**
	 * True until the first INDEX success is handled; it steers onResume, the request mode in
	 * loadData and the one follow-up load in the handler.
	 */
	private boolean mIsInit = true;
	private EditText mEtCommentMsg;
	private QuickAdapter<HashMap<String, Object>> mLvAdapter;
	private ArrayList<HashMap<String, Object>> mLvData;
	private ArrayList<HashMap<String, String>> mHeadpicData;
	/**
	 * Each member's mem_healthjson, kept at the same index as that member's entry in mHeadpicData;
	 * avatar clicks and goMyFamilyHealth depend on the two lists lining up.
	 */
	private ArrayList<JSONObject> mJsonObjectList;
	/**
	 * Background views of the avatar tiles, collected so that a tap marks only the tapped tile as
	 * selected.
	 */
	private ArrayList<TextView> mTextViewBg = new ArrayList<TextView>();
	/**
	 * Only used in initView to derive mHeadpicMargin.
	 */
	private float mHeadpicCellWidth;
	private float mHeadpicLeftRightMargin;
	/**
	 * Pixel width of the spacer placed in each avatar tile, so five tiles spread across the screen
	 * width.
	 */
	private int mHeadpicMargin;
	/**
	 * Comment container of each bound row, keyed by fs_art_id, so a COMMENT result can append to
	 * the right row.
	 */
	private HashMap<String, LinearLayout> mCommentLinearLayouts = new HashMap<String, LinearLayout>();
	/**
	 * Comment lists keyed by fs_art_id; each entry is the same list object stored under
	 * key_comment in the row's data map, so a comment added here still shows when the row is bound
	 * again.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> mCommentMap = new HashMap<String, ArrayList<HashMap<String, String>>>();
	private View mViewHeader;
	private ListView mListView;
	private PullToRefreshListView mRefreshListView;
	private LinearLayout mLLFamilyHeadpic;
	private LinearLayout mLLCommentLayout;
	private BitmapManager mBitmapManager;
	private TextView mTVTouch;
	private TextView mtvMsgCount;
	/**
	 * fs_id from the last INDEX response, passed to AddFamilyMember from the add tile.
	 */
	private int fs_id;
	private BroadcastReceiver myRecever;
	private InputMethodManager mInputMethodManager;
	private LocalBroadcastManager localBroadcastManager;
	private TextView name;
	private TextView time;
	private TextView get;
	private View name_time;
	/**
	 * Member map handed to detail screens through this static field instead of intent extras; it
	 * is reassigned before each such launch.
	 */
	public static HashMap<String, String> currentMember;
	/** The one SOS alarm SosManageCheckActivity shows (entryType 1), by the keys SosHealthPosition reads. */
	public static HashMap<String, Object> sosInfo = new HashMap<String, Object>();
	private SlidingMenu mSlidingMenu;
	private View not_have;
	private View xueya;
	private View xuetang;
	private View yundong;
	private View shuimian;
	/**
	 * Runs on the main thread and receives what loadData posts; msg.obj is null when the request
	 * threw, because loadData sends the message anyway.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case INDEX:
				if (msg.obj != null) {
					JSONObject res = (JSONObject) msg.obj;
					// The boolean "type" is the success flag; on false the response's msg is shown
					// as a toast instead.
					if (res.optBoolean("type", false)) {
						// Resets the header to the hint panel, so no member's reading shows until
						// an avatar is tapped.
						setVisible(true, not_have);
						setVisible(false, name_time, xueya, xuetang, yundong, shuimian, get);
						((TextView) not_have.findViewById(R.id.tv_not_hint)).setText("请选中家人头像，查看最近一条健康信息。");
						fs_id = res.optInt("fs_id",0);
						mRefreshListView.onPullUpRefreshComplete();
						// Saves the first visible position and its offset before the adapter is
						// replaced, so the scroll position can be restored afterwards; with no
						// children the point stays (0,0).
						int pos = mListView.getFirstVisiblePosition();
						Point point = new Point();
						if (mListView.getChildCount() > 0) {
							View item = mListView.getChildAt(0);
							if (item != null) {
								mListView.getChildVisibleRect(item, new Rect(), point);
							}
						}
						int fromTop = point.y;
						
						int nMsgCount = 0;
						try {
							// getInt throws when smscounts is missing, which leaves the count at 0
							// and hides the badge.
							nMsgCount = res.getInt("smscounts");
							Log.i("", "nMsgCount=..............................." + nMsgCount);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 如果nMsgCount == 0，则隐藏mtvMsgCount,否则显示
						mtvMsgCount.setVisibility((nMsgCount > 0 ? View.VISIBLE : View.GONE));
						((MainActivity) getParent()).hasNewMsg(nMsgCount > 0 ? true : false);
						// Each memArray entry becomes one avatar map plus its mem_healthjson
						// appended to mJsonObjectList, so index i refers to the same member in
						// both lists.
						JSONArray array = res.optJSONArray("memArray");
						if (mHeadpicData == null) {
							mHeadpicData = new ArrayList<HashMap<String, String>>();
						} else {
							mHeadpicData.clear();
						}
						if (array != null && array.length() > 0) {
							if (mJsonObjectList == null) {
								mJsonObjectList = new ArrayList<JSONObject>();
							} else {
								mJsonObjectList.clear();
							}
							for (int i = 0; i < array.length(); i++) {
								JSONObject tempJson = array.optJSONObject(i);
								HashMap<String, String> temp = new HashMap<String, String>();
								temp.put("key_userid", tempJson.optString("mem_userid", ""));
								temp.put("key_name", tempJson.optString("fs_name", ""));
								temp.put("key_headpic", tempJson.optString("mem_headpic", ""));
								temp.put("key_msgnum", tempJson.optString("jiankangshu", ""));
								mJsonObjectList.add(tempJson.optJSONObject("mem_healthjson"));
								temp.put("key_time", tempJson.optString("data_addtime", ""));
								mHeadpicData.add(temp);
							}
						}
						// 末尾追加一项作为添加家人按钮
						mHeadpicData.add(new HashMap<String, String>());
						// The whole avatar row is rebuilt on every INDEX response, so old tiles
						// and their background references are dropped first.
						mLLFamilyHeadpic.removeAllViews();
						mTextViewBg.clear();
						// Size 1 means memArray gave no members and only the add entry is present,
						// so a single add tile is shown without the spacer width.
						if (mHeadpicData.size() <= 1) {
							RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(
									R.layout.my_family_headpic_item, null);
							ImageView iv = (ImageView) rl.findViewById(R.id.iv_my_family_headpic);
							TextView tv_red_point = (TextView) rl.findViewById(R.id.tv_red_point);
							TextView tv = (TextView) rl.findViewById(R.id.tv_background);
							tv_red_point.setVisibility(View.GONE);
							iv.setImageResource(R.drawable.add_big);
							tv.setVisibility(View.INVISIBLE);
							rl.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(IndexActivity.this, AddFamilyMember.class);
									intent.putExtra("fsid", fs_id);
									startActivity(intent);
								}
							});
							mLLFamilyHeadpic.addView(rl);
						} else {

							// For example, three members give size 4: indexes 0 to 2 become avatar
							// tiles and index 3 becomes the add tile.
							for (int i = 0; i < mHeadpicData.size(); i++) {
								final HashMap<String, String> temp = mHeadpicData.get(i);
								RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(
										R.layout.my_family_headpic_item, null);

								TextView tvMargin = (TextView) rl.findViewById(R.id.tv_margin);
								LayoutParams lp = tvMargin.getLayoutParams();
								lp.width = mHeadpicMargin;

								final TextView tv = (TextView) rl.findViewById(R.id.tv_background);
								if (!mTextViewBg.contains(tv))
									mTextViewBg.add(tv);
								ImageView iv = (ImageView) rl.findViewById(R.id.iv_my_family_headpic);
								final TextView tv_red_point = (TextView) rl.findViewById(R.id.tv_red_point);
								TextView tv1 = (TextView) rl.findViewById(R.id.tv_background);
								// The last tile always opens AddFamilyMember with the current
								// fs_id.
								if (i == mHeadpicData.size() - 1) { // 最后一项为添加家人按钮
									tv_red_point.setVisibility(View.GONE);
									iv.setImageResource(R.drawable.add_big);
									tv1.setVisibility(View.INVISIBLE);
									rl.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(IndexActivity.this, AddFamilyMember.class);
											intent.putExtra("fsid", fs_id);
											startActivity(intent);
										}
									});
								} else {
									if (i == mHeadpicData.size() - 1) {
										iv.setImageResource(R.drawable.add_big);
										tv1.setVisibility(View.INVISIBLE);
										tv_red_point.setVisibility(View.GONE);
									} else {
										// The red dot hides only when jiankangshu is exactly "0";
										// a missing value defaults to "" and shows the dot.
										if (temp.get("key_msgnum").equals("0")) {
											tv_red_point.setVisibility(View.GONE);
										} else {
											tv_red_point.setVisibility(View.VISIBLE);
										}
										mBitmapManager.loadRoundBitmap(temp.get("key_headpic"), iv);
									}
									// Captured per tile, so the click handler below works on this
									// member's health JSON.
									final JSONObject jsonObject = mJsonObjectList.get(i);
									rl.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											for (TextView temp : mTextViewBg) {
												if (temp == tv) {
													temp.setSelected(true);
												} else {
													temp.setSelected(false);
												}
											}

											if (mJsonObjectList != null && mJsonObjectList.size() > 0) {
												// data_type chooses the header panel. -1, also used
												// when the key is missing, shows the hint with
												// data_msg and links to a PhoneCareService page. 1,
												// 2 and 3 fill the xueya, xuetang and yundong
												// panels. Any other value leaves the header as it
												// was.
												int TYPE = jsonObject.optInt("data_type", -1);

												switch (TYPE) {
												case -1:
													setVisible(true, not_have);
													setVisible(false, name_time, xueya, xuetang, yundong, shuimian, get);
													((TextView) not_have.findViewById(R.id.tv_not_hint)).setText(jsonObject.optString(
															"data_msg", "您的家人尚未绑定任何健康设备，请购买设备。"));
													not_have.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															Intent intent = new Intent(IndexActivity.this, PhoneCareService.class);
															intent.putExtra("http",
																	"http://health.example/html/conncern/market_index.html?userid="
																			+ mAppContext.getLoginUid());
															intent.putExtra("title", "关爱超市");
															startActivity(intent);
														}
													});
													break;
												case 1:
													setVisible(true, xueya, name_time);
													setVisible(false, not_have, xuetang, yundong, shuimian);
													xueya.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															// indexOf recovers this member's position.
															// JSONObject does not override equals, so it matches
															// this exact object.
															goMyFamilyHealth(mJsonObjectList.indexOf(jsonObject));
														}
													});

													// The logged-in user's own tile shows a fixed label
													// instead of fs_name; the uid is compared as a
													// string.
													if (mHeadpicData.get(mJsonObjectList.indexOf(jsonObject)).get("key_userid")
															.equals(mAppContext.getLoginUid() + "")) {
														name.setText("我");
													} else {
														name.setText(mHeadpicData.get(mJsonObjectList.indexOf(jsonObject))
																.get("key_name"));
													}

													time.setText(jsonObject.optString("data_addtime", ""));
													((TextView) xueya.findViewById(R.id.tv_xueya_value1)).setText(jsonObject.optString(
															"data_bp_sbp", "0")
															+ "/"
															+ jsonObject.optString("data_bp_dbp", "0"));
													((TextView) xueya.findViewById(R.id.tv_xueya_value2)).setText(jsonObject.optString(
															"data_bp_pulse", "0"));
													((TextView) xueya.findViewById(R.id.tv_xueya_status)).setText(jsonObject.optString(
															"data_bp_zhuangtai", "正常"));
													((TextView) xueya.findViewById(R.id.tv_xinlv_status)).setText(jsonObject.optString(
															"data_xl_zhuangtai", "正常"));

													// Status 1, also the default, hides the get button
													// and keeps the status text white. Any other value
													// shows the button in amber, labelled by
													// data_task_status: 0, 1 or 2, where 2 also clears
													// the selected state. Other task values keep the
													// previous label.
													int jbzh = jsonObject.optInt("data_xueya_status", 1);
													if (jbzh == 1) {
														setVisible(false, get);
														((TextView) xueya.findViewById(R.id.tv_xueya_status)).setTextColor(Color
																.parseColor("#ffffff"));
													} else {
														setVisible(true, get);
														// Opens GetGuanaiTaskActivity with the member name,
														// a type label and the full health JSON as a string.
														get.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View v) {
																Intent intent = new Intent(IndexActivity.this,
																		GetGuanaiTaskActivity.class);
																intent.putExtra("extra_name", mHeadpicData.get(
																		mJsonObjectList.indexOf(jsonObject)).get("key_name"));
																intent.putExtra("extra_type", "血压");
																intent.putExtra("extra_health", jsonObject.toString());
																startActivity(intent);
															}
														});

														((TextView) xueya.findViewById(R.id.tv_xueya_status)).setTextColor(Color
																.parseColor("#ebb843"));
														int task_status = jsonObject.optInt("data_task_status", 0);
														get.setSelected(true);
														if (task_status == 0) {
															get.setText("去关爱");
														} else if (task_status == 1) {
															get.setText("已领取");
														} else if (task_status == 2) {
															get.setText("已完成");
															get.setSelected(false);
														}
													}

													break;
												case 2:
													setVisible(true, xuetang, name_time);
													setVisible(false, not_have, xueya, yundong, shuimian);
													xuetang.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															goMyFamilyHealth(mJsonObjectList.indexOf(jsonObject));
														}
													});

													if (mHeadpicData.get(mJsonObjectList.indexOf(jsonObject)).get("key_userid")
															.equals(mAppContext.getLoginUid() + "")) {
														name.setText("我");
													} else {
														name.setText(mHeadpicData.get(mJsonObjectList.indexOf(jsonObject))
																.get("key_name"));
													}

													time.setText(jsonObject.optString("data_addtime", ""));
													((TextView) xuetang.findViewById(R.id.tv_xuetang_value1)).setText(jsonObject.optString(
															"data_bloodglucose", "0"));
													((TextView) xuetang.findViewById(R.id.tv_xuetang_value2)).setText(jsonObject.optString(
															"data_timetype", "0") + "血糖值[mmol/L]");
													((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setText(jsonObject.optString(
															"data_bloodglucose_zhuangtai", "正常"));

													int tnbzht = jsonObject.optInt("data_xuetang_status", 1);
													if (tnbzht == 1) {
														setVisible(false, get);
														((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setTextColor(Color
																.parseColor("#ffffff"));
													} else {
														setVisible(true, get);
														get.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View v) {
																Intent intent = new Intent(IndexActivity.this,
																		GetGuanaiTaskActivity.class);
																intent.putExtra("extra_name", mHeadpicData.get(
																		mJsonObjectList.indexOf(jsonObject)).get("key_name"));
																intent.putExtra("extra_type", "血糖");
																intent.putExtra("extra_health", jsonObject.toString());
																startActivity(intent);
															}
														});

														((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setTextColor(Color
																.parseColor("#ebb843"));
														int task_status = jsonObject.optInt("data_task_status", 0);
														get.setSelected(true);
														if (task_status == 0) {
															get.setText("去关爱");
														} else if (task_status == 1) {
															get.setText("已领取");
														} else if (task_status == 2) {
															get.setText("已完成");
															get.setSelected(false);
														}
													}

													break;
												case 3:
													setVisible(true, yundong, name_time);
													setVisible(false, not_have, xueya, xuetang, shuimian);
													yundong.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															goMyFamilyHealth(mJsonObjectList.indexOf(jsonObject));
														}
													});

													if (mHeadpicData.get(mJsonObjectList.indexOf(jsonObject)).get("key_userid")
															.equals(mAppContext.getLoginUid() + "")) {
														name.setText("我");
													} else {
														name.setText(mHeadpicData.get(mJsonObjectList.indexOf(jsonObject))
																.get("key_name"));
													}

													time.setText(jsonObject.optString("data_addtime", ""));
													((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(jsonObject.optString(
															"data_bushu", "0"));

													// data_sport_item 0, the default here, selects step
													// mode with the distance row. Any other value shows
													// data_time as minutes and hides distance.
													int spprtItem = jsonObject.optInt("data_sport_item", 0);
													// 走路
													if (spprtItem == 0) {
														((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(jsonObject
																.optString("data_bushu", "0"));
														((TextView) yundong.findViewById(R.id.tv_yundong_value2)).setText(jsonObject
																.optString("data_juli", "0"));
														yundong.findViewById(R.id.ll_distance).setVisibility(View.VISIBLE);
														TextView tvStepHint = (TextView) yundong.findViewById(R.id.tv_step_hint);
														// The hint's original text is stashed in its tag the
														// first time minutes mode replaces it, so returning
														// to step mode can restore it.
														if (tvStepHint.getTag() != null) {
															tvStepHint.setText((CharSequence) tvStepHint.getTag());
														}
														// 其它运动
													} else {
														((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(jsonObject
																.optString("data_time", "0"));
														yundong.findViewById(R.id.ll_distance).setVisibility(View.GONE);
														TextView tvStepHint = (TextView) yundong.findViewById(R.id.tv_step_hint);
														if (tvStepHint.getTag() == null) {
															tvStepHint.setTag(tvStepHint.getText());
														}
														tvStepHint.setText("分钟[min]");
													}

													((TextView) yundong.findViewById(R.id.tv_yundong_value3)).setText(jsonObject
															.optString("data_kcal", "0"));
													((TextView) yundong.findViewById(R.id.tv_yundong_status)).setText("运动"
															+ jsonObject.optString("data_yd_zhuangtai", "正常"));
													int yys = jsonObject.optInt("data_yundong_status", 1);
													if (yys == 1) {
														setVisible(false, get);
														((TextView) yundong.findViewById(R.id.tv_yundong_status)).setTextColor(Color
																.parseColor("#ffffff"));
													} else {
														setVisible(true, get);
														get.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View v) {
																Intent intent = new Intent(IndexActivity.this,
																		GetGuanaiTaskActivity.class);
																intent.putExtra("extra_name", mHeadpicData.get(
																		mJsonObjectList.indexOf(jsonObject)).get("key_name"));
																intent.putExtra("extra_type", "运动");
																intent.putExtra("extra_health", jsonObject.toString());
																startActivity(intent);
															}
														});

														((TextView) yundong.findViewById(R.id.tv_yundong_status)).setTextColor(Color
																.parseColor("#ebb843"));
														int task_status = jsonObject.optInt("data_task_status", 0);
														get.setSelected(true);
														if (task_status == 0) {
															get.setText("去关爱");
														} else if (task_status == 1) {
															get.setText("已领取");
														} else if (task_status == 2) {
															get.setText("已完成");
															get.setSelected(false);
														}
													}

												}
											}
										}
									});

								}
								mLLFamilyHeadpic.addView(rl);
							}
						}

						// A refresh (read_type 0) replaces the list, while a page load keeps the
						// earlier posts and appends the new page after them.
						if (mLvData == null) {
							mLvData = new ArrayList<HashMap<String, Object>>();
						} else {
							if (mReadType == 0) {
								mLvData.clear();
							}
						}
						// Each artArr post becomes a row map; every key that convert reads is set
						// here, so its toString calls do not see a missing entry.
						array = res.optJSONArray("artArr");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject tempJson = array.optJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("key_userid", tempJson.optString("mem_userid", ""));
								map.put("key_name", tempJson.optString("mem_name", ""));
								map.put("key_headpic", tempJson.optString("mem_headpic", ""));
								map.put("key_time", tempJson.optString("time_str", ""));
								map.put("key_time_create", tempJson.optString("create_time", ""));
								map.put("key_fs_name", tempJson.optString("fs_name", ""));
								map.put("key_fs_art_id", tempJson.optString("fs_art_id", ""));
								map.put("key_audio_path", tempJson.optString("audio_path", ""));
								// Stored as an Integer and unboxed again in convert to pick the
								// health card.
								map.put("key_fs_type", tempJson.optInt("fs_type", 0));
								map.put("key_content", tempJson.optString("content", ""));
								map.put("key_audio_path", tempJson.optString("audio_path", ""));
								// file_path is the thumbnail shown in the grid and file_readme the
								// full image passed to ImageShower.
								JSONArray picArr = tempJson.optJSONArray("picArr");
								ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
								if (picArr != null && picArr.length() > 0) {
									for (int j = 0; j < picArr.length(); j++) {
										JSONObject picJson = picArr.optJSONObject(j);
										HashMap<String, String> map1 = new HashMap<String, String>();
										map1.put("key_smallpic", picJson.optString("file_path", ""));
										map1.put("key_bigpic", picJson.optString("file_readme", ""));
										list.add(map1);
									}
								}
								map.put("key_picArr", list);
								JSONArray comArr = tempJson.optJSONArray("comArr");
								ArrayList<HashMap<String, String>> list1 = new ArrayList<HashMap<String, String>>();
								if (comArr != null && comArr.length() > 0) {
									for (int k = 0; k < comArr.length(); k++) {
										JSONObject comJson = comArr.optJSONObject(k);
										HashMap<String, String> map2 = new HashMap<String, String>();
										map2.put("key_id", comJson.optString("id", ""));
										map2.put("key_userid", comJson.optString("mem_userid", ""));
										map2.put("key_name", comJson.optString("mem_name", ""));
										map2.put("key_content", comJson.optString("content", ""));
										list1.add(map2);
									}
								}
								map.put("key_comment", list1);
								// optJSONObject gives null when contentjson is absent, and convert
								// then hides the health card.
								JSONObject healthJson = tempJson.optJSONObject("contentjson");
								map.put("key_health_data", healthJson);
								mLvData.add(map);
							}
						}
						// A new adapter is created over the same mLvData list on every response;
						// convert binds one post row.
						mLvAdapter = new QuickAdapter<HashMap<String, Object>>(mAppContext, R.layout.activity_index_list_item,
								mLvData) {
							@Override
							protected void convert(final BaseAdapterHelper helper, final HashMap<String, Object> item) {
								ImageView imageView = helper.getView(R.id.iv_family_headpic);
								String headPic = item.get("key_headpic").toString();
								if (StringUtils.isEmpty(headPic)) {
									imageView.setImageResource(R.drawable.user);
								} else {
									mBitmapManager.loadBitmap(headPic, imageView);
								}

								helper.setText(R.id.tv_name, item.get("key_name").toString())
										.setText(R.id.tv_family_from, item.get("key_fs_name").toString()).setText(R.id.tv_family_time,
												item.get("key_time_create").toString());

								// Identifies the post for comments, both for the comment bar
								// opened by the more icon and for the containers registered below.
								final String fs_art_id = item.get("key_fs_art_id").toString();
								ImageView viewById = (ImageView) helper.getView(R.id.iv_hint_more);
								viewById.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Opens the comment bar for this post as a top-level
										// comment (reply id "0"), shows the tap-to-dismiss overlay
										// and toggles the soft keyboard.
										mFsArtId = fs_art_id;
										mMsg = mEtCommentMsg.getText().toString();
										mEtCommentMsg.requestFocus();
										mReplyId = "0";
										mLLCommentLayout.setVisibility(View.VISIBLE);
										mTVTouch.setVisibility(View.VISIBLE);
										mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
									}
								});

								String content = item.get("key_content").toString();
								if (!StringUtils.isEmpty(content)) {

									helper.setVisible(R.id.tv_family_content, true).setText(R.id.tv_family_content, content);
								} else {
									helper.setVisible(R.id.tv_family_content, false);
								}

								// 判断是否健康数据
								// 如果是先获取健康json
								// 有健康json按照不同类型设置不同项目

								final JSONObject healthJson = (JSONObject) item.get("key_health_data");
								// The cast unboxes the Integer stored under key_fs_type.
								int fs_type = (int) item.get("key_fs_type");

								final LinearLayout rl = (LinearLayout) helper.getView(R.id.ll_health);

								// The health card appears only for fs_type 5, 6 or 7 when
								// contentjson exists, and then replaces the text content; every
								// other case hides it.
								if (healthJson != null && (fs_type == 5 || fs_type == 6 || fs_type == 7)) {
									helper.setVisible(R.id.tv_family_content, false);

									int TYPE = healthJson.optInt("data_type", -1);

									// These views belong to this row's ll_health. Rows are
									// recycled, so each branch sets visibility on all three panels
									// and on tvget.
									final View xueya = rl.findViewById(R.id.ll_xueya);
									final View xuetang = rl.findViewById(R.id.ll_xuetang);
									final View yundong = rl.findViewById(R.id.ll_yundong);
									final TextView tvget = (TextView) rl.findViewById(R.id.tv_get);

									switch (TYPE) {
									case 1:
										setVisible(true, xueya, rl);
										setVisible(false, xuetang, yundong);
										xueya.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(IndexActivity.this, HealthXueyaActivity.class);
												// A fresh currentMember is built from this post's
												// author and reading time just before
												// HealthXueyaActivity starts.
												currentMember = new HashMap<String, String>();
												currentMember.put("key_userid", item.get("key_userid").toString());
												currentMember.put("key_headpic", item.get("key_headpic").toString());
												currentMember.put("key_name", item.get("key_name").toString());
												currentMember.put("key_time", healthJson.optString("data_addtime", ""));
												startActivity(intent);
											}
										});

										((TextView) xueya.findViewById(R.id.tv_xueya_value1)).setText(healthJson.optString("data_bp_sbp",
												"0")
												+ "/" + healthJson.optString("data_bp_dbp", "0"));
										((TextView) xueya.findViewById(R.id.tv_xueya_value2)).setText(healthJson.optString(
												"data_bp_pulse", "0"));
										((TextView) xueya.findViewById(R.id.tv_xueya_status)).setText(healthJson.optString(
												"data_bp_zhuangtai", "正常"));
										((TextView) xueya.findViewById(R.id.tv_xinlv_status)).setText(healthJson.optString(
												"data_xl_zhuangtai", "正常"));

										// Same rule as the header panel, except that normal status
										// text uses black_7 instead of white.
										int jbzh = healthJson.optInt("data_xueya_status", 1);
										if (jbzh == 1) {
											setVisible(false, tvget);
											((TextView) xueya.findViewById(R.id.tv_xueya_status)).setTextColor(getResources().getColor(
													R.color.black_7));
										} else {
											setVisible(true, tvget);
											tvget.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													Intent intent = new Intent(IndexActivity.this, GetGuanaiTaskActivity.class);
													intent.putExtra("extra_name", item.get("key_name").toString());
													intent.putExtra("extra_type", "血压");
													intent.putExtra("extra_health", healthJson.toString());
													startActivity(intent);
												}
											});

											((TextView) xueya.findViewById(R.id.tv_xueya_status)).setTextColor(Color.parseColor("#ebb843"));
											int task_status = healthJson.optInt("data_task_status", 0);
											tvget.setSelected(true);
											if (task_status == 0) {
												tvget.setText("去关爱");
											} else if (task_status == 1) {
												tvget.setText("已领取");
											} else if (task_status == 2) {
												tvget.setText("已完成");
												tvget.setSelected(false);
											}
										}
										break;
									case 2:
										setVisible(true, xuetang, rl);
										setVisible(false, xueya, yundong);
										xuetang.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(IndexActivity.this, HealthXuetangActivity.class);
												currentMember = new HashMap<String, String>();
												currentMember.put("key_userid", item.get("key_userid").toString());
												currentMember.put("key_headpic", item.get("key_headpic").toString());
												currentMember.put("key_name", item.get("key_name").toString());
												currentMember.put("key_time", healthJson.optString("data_addtime", ""));
												startActivity(intent);
											}
										});

										((TextView) xuetang.findViewById(R.id.tv_xuetang_value1)).setText(healthJson.optString(
												"data_bloodglucose", "0"));
										((TextView) xuetang.findViewById(R.id.tv_xuetang_value2)).setText(healthJson.optString(
												"data_timetype", "")
												+ "血糖值[mmol/L]");
										((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setText(healthJson.optString(
												"data_bloodglucose_zhuangtai", "正常"));

										int tnbzht = healthJson.optInt("data_xuetang_status", 1);
										if (tnbzht == 1) {
											setVisible(false, tvget);
											((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setTextColor(getResources().getColor(
													R.color.black_7));
										} else {
											setVisible(true, tvget);
											tvget.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													Intent intent = new Intent(IndexActivity.this, GetGuanaiTaskActivity.class);
													intent.putExtra("extra_name", item.get("key_name").toString());
													intent.putExtra("extra_type", "血糖");
													intent.putExtra("extra_health", healthJson.toString());
													startActivity(intent);
												}
											});

											((TextView) xuetang.findViewById(R.id.tv_xuetang_status)).setTextColor(Color
													.parseColor("#ebb843"));
											int task_status = healthJson.optInt("data_task_status", 0);
											tvget.setSelected(true);
											if (task_status == 0) {
												tvget.setText("去关爱");
											} else if (task_status == 1) {
												tvget.setText("已领取");
											} else if (task_status == 2) {
												tvget.setText("已完成");
												tvget.setSelected(false);
											}
										}

										break;
									case 3:
										setVisible(true, yundong, rl);
										setVisible(false, xueya, xuetang);
										yundong.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(IndexActivity.this, HealthSports.class);
												currentMember = new HashMap<String, String>();
												currentMember.put("key_userid", item.get("key_userid").toString());
												currentMember.put("key_headpic", item.get("key_headpic").toString());
												currentMember.put("key_name", item.get("key_name").toString());
												currentMember.put("key_time", healthJson.optString("data_addtime", ""));
												startActivity(intent);
											}
										});

										// The default here is 1, so a missing data_sport_item
										// shows minutes mode in list cards.
										int spprtItem = healthJson.optInt("data_sport_item", 1);
										// 走路
										if (spprtItem == 0) {
											((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(healthJson.optString(
													"data_bushu", "0"));
											((TextView) yundong.findViewById(R.id.tv_yundong_value2)).setText(healthJson.optString(
													"data_juli", "0"));
											yundong.findViewById(R.id.ll_distance).setVisibility(View.VISIBLE);
											TextView tvStepHint = (TextView) yundong.findViewById(R.id.tv_step_hint);
											if (tvStepHint.getTag() != null) {
												tvStepHint.setText((CharSequence) tvStepHint.getTag());
											}
											// 其它运动
										} else {
											((TextView) yundong.findViewById(R.id.tv_yundong_value1)).setText(healthJson.optString(
													"data_time", "0"));
											yundong.findViewById(R.id.ll_distance).setVisibility(View.GONE);
											TextView tvStepHint = (TextView) yundong.findViewById(R.id.tv_step_hint);
											if (tvStepHint.getTag() == null) {
												tvStepHint.setTag(tvStepHint.getText());
											}
											tvStepHint.setText("分钟[min]");
										}

										((TextView) yundong.findViewById(R.id.tv_yundong_value3)).setText(healthJson.optString(
												"data_kcal", "0"));
										((TextView) yundong.findViewById(R.id.tv_yundong_status)).setText("运动"
												+ healthJson.optString("data_yd_zhuangtai", "正常"));
										int yys = healthJson.optInt("data_yundong_status", 1);
										if (yys == 1) {
											setVisible(false, tvget);
											((TextView) yundong.findViewById(R.id.tv_yundong_status)).setTextColor(getResources().getColor(
													R.color.black_7));
										} else {
											setVisible(true, tvget);
											tvget.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													Intent intent = new Intent(IndexActivity.this, GetGuanaiTaskActivity.class);
													intent.putExtra("extra_name", item.get("key_name").toString());
													intent.putExtra("extra_type", "运动");
													intent.putExtra("extra_health", healthJson.toString());
													startActivity(intent);
												}
											});

											((TextView) yundong.findViewById(R.id.tv_yundong_status)).setTextColor(Color.parseColor("#ebb843"));
											int task_status = healthJson.optInt("data_task_status", 0);
											tvget.setSelected(true);
											if (task_status == 0) {
												tvget.setText("去关爱");
											} else if (task_status == 1) {
												tvget.setText("已领取");
											} else if (task_status == 2) {
												tvget.setText("已完成");
												tvget.setSelected(false);
											}
										}
										break;
									// Unknown data_type values hide the card entirely.
									default:
										setVisible(false, rl);
										break;
									}
								} else {
									setVisible(false, rl);
								}

								// 设置录音
								final String audio = item.get("key_audio_path").toString();
								// Rows with an audio_path show a tappable record label that starts
								// out empty and later shows the clip length.
								if (!StringUtils.isEmpty(audio)) {
									helper.setVisible(R.id.tv_family_record, true).setText(R.id.tv_family_record, "");
									final TextView tvRecord = (TextView) helper.getView(R.id.tv_family_record);
									tvRecord.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Each tap downloads the clip again with a new client,
											// saves it to external storage and plays it.
											AsyncHttpClient client = new AsyncHttpClient();
											client.get(audio, new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
													File amr = null;
													// The file is written only when external storage is
													// mounted; otherwise amr stays null and nothing
													// plays.
													if (Environment.getExternalStorageState()
															.equals(Environment.MEDIA_MOUNTED)) { // 判断SD卡是否存在
														amr = new File(Environment.getExternalStorageDirectory(), "yishihu/amr");
														if (!amr.exists()) { // 如果目录不存在
															amr.mkdirs(); // 创建目录
														}
														// The name carries a timestamp down to the second,
														// under the yishihu/amr directory.
														amr = new File(amr, "/amr_"
																+ new SimpleDateFormat("_yyyy_MM_dd_hh_mm_ss").format(new Date())
																+ ".amr");
														ByteArrayInputStream in = new ByteArrayInputStream(responseBody);
														BufferedOutputStream out = null;
														try {
															out = new BufferedOutputStream(new FileOutputStream(amr));
															// Copies the response bytes into the file in 4 KiB
															// chunks until read returns -1.
															byte[] buffer = new byte[4 * 1024];
															while (true) {
																int len = in.read(buffer);
																if (-1 != len) {
																	out.write(buffer, 0, len);
																} else {
																	break;
																}
															}
														} catch (Exception e) {
															e.printStackTrace();
														} finally {
															try {
																if (out != null) {
																	out.flush();
																	out.close();
																}
																if (in != null) {
																	in.close();
																}
															} catch (IOException e) {
																e.printStackTrace();
															}
														}
													}
													try {
														// Plays only when the file holds at least as many
														// bytes as were downloaded, meaning the copy
														// finished.
														if (amr != null && amr.exists() && amr.length() >= responseBody.length) {
															MediaPlayer mediaPlayer = new MediaPlayer();
															mediaPlayer.setDataSource(amr.getPath());
															mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
																@Override
																public void onCompletion(MediaPlayer mp) {
																	// The player is released only after playback
																	// completes.
																	mp.release();
																}
															});
															mediaPlayer.prepare();
															mediaPlayer.start();
															// getDuration is in milliseconds, rounded to whole
															// seconds: 3400 ms gives 3, shown as 3''.
															int duration = Math.round(mediaPlayer.getDuration() / 1000f);
															if (duration != -1) {
																tvRecord.setText(duration + "''");
															}
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}

												@Override
												public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
														Throwable error) {
													Util.toastS(IndexActivity.this, "获取语音失败，请稍后重试");
												}
											});
										}
									});
								} else {
									helper.setVisible(R.id.tv_family_record, false);
								}

								final ArrayList<HashMap<String, String>> picArr = (ArrayList<HashMap<String, String>>) item
										.get("key_picArr");
								final GridView gv = (GridView) helper.getView(R.id.gv_family_photo);
								// The grid hides for posts without pictures; its adapter and
								// height are set only when pictures exist.
								if (picArr.size() > 0) {
									gv.setVisibility(View.VISIBLE);
								} else {
									gv.setVisibility(View.GONE);
								}

								if (picArr.size() > 0) {
									final ArrayList<String> imgList = new ArrayList<String>();
									for (int i = 0; i < picArr.size(); i++) {
										imgList.add(picArr.get(i).get("key_bigpic"));
									}
									final int scrollViewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76,
											getResources().getDisplayMetrics());
									// Rows is the ceiling of count / 3, for example 4 pictures
									// give 2 rows and 3 give 1.
									int row = picArr.size() % 3 == 0 ? picArr.size() / 3 : picArr.size() / 3 + 1;
									if (imgList.size() == 1) {
										gv.setNumColumns(1);
									} else {
										// Height is rows of square cells plus 8dp gaps between
										// them. For example, a 1080px screen at density 3 gives
										// (1080 - 228) / 3 = 284 per cell, and 5 pictures fill 2
										// rows: 568 + 24 = 592px.
										gv.getLayoutParams().height = (getResources().getDisplayMetrics().widthPixels - scrollViewPadding)
												/ 3
												* row
												+ (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
														.getDisplayMetrics()) * (row - 1));
									}
									QuickAdapter<HashMap<String, String>> gridAdapter = new QuickAdapter<HashMap<String, String>>(
											mAppContext, R.layout.main_list_grid_item, picArr) {
										@Override
										protected void convert(final BaseAdapterHelper helper, HashMap<String, String> item) {
											String smallPicPath = item.get("key_smallpic");
											ImageView iv = helper.getView(R.id.iv_img_content);
											if (imgList.size() == 1) {
												// A single picture fills the row width and loads the
												// path with "_100." swapped for "_550."; several
												// pictures use square center-cropped cells.
												smallPicPath = smallPicPath.replace("_100.", "_550.");
												iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
														LinearLayout.LayoutParams.WRAP_CONTENT));
												iv.setAdjustViewBounds(true);
												iv.setScaleType(ScaleType.FIT_CENTER);
											} else {
												iv.setScaleType(ScaleType.CENTER_CROP);
												iv.getLayoutParams().height = (getResources().getDisplayMetrics().widthPixels - scrollViewPadding)
														/ 3;
											}
											mBitmapManager.loadBitmap(smallPicPath, iv);

											iv.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													Intent intent = new Intent(mAppContext, ImageShower.class);
													// Passes every full-size path plus the tapped
													// position so ImageShower opens on that picture.
													intent.putExtra("images", imgList);
													intent.putExtra("position", helper.getPosition());
													startActivity(intent);
												}
											});

										}
									};
									gv.setAdapter(gridAdapter);
								}

								// 添加评论
								final LinearLayout linearLayout = (LinearLayout) helper.getView(R.id.ll_comment);
								// Registered on every bind, so the map always points to the
								// container currently showing this post.
								mCommentLinearLayouts.put(fs_art_id, linearLayout);
								// Cleared first because recycled rows still hold another post's
								// comment views.
								linearLayout.removeAllViews();
								// Stores the same list object held in the row map, so comments
								// appended by the COMMENT handler appear on later binds.
								mCommentMap.put(fs_art_id, (ArrayList<HashMap<String, String>>) item.get("key_comment"));
								ArrayList<HashMap<String, String>> commentList = mCommentMap.get(fs_art_id);
								if ((commentList.size()) > 0) {
									linearLayout.setVisibility(View.VISIBLE);
									for (int i = 0; i < commentList.size(); i++) {
										HashMap<String, String> commentItem = commentList.get(i);
										// 创建一个TextView
										TextView textView = new TextView(mAppContext);
										textView.setClickable(true);
										textView.setTextColor(getResources().getColor(R.color.black_3));
										textView.setText(commentItem.get("key_name") + "：" + commentItem.get("key_content"));
										LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										textView.setLayoutParams(lParams);
										// 添加到评论的线性布局中
										linearLayout.addView(textView);
									}
								} else {
									linearLayout.setVisibility(View.GONE);
								}
							}
						};
						// Setting the adapter resets the scroll, so the saved position is applied
						// right after.
						mListView.setAdapter(mLvAdapter);
						// An empty page moves the selection to the end of the list; otherwise the
						// saved position and offset are restored.
						if (res.optJSONArray("artArr").length() == 0) {
							mListView.setSelection(mLvData.size());
						} else {
							mListView.setSelectionFromTop(pos, fromTop);
						}

						// refresh_time labels the pull header, falling back to the current time
						// when the key is absent.
						mRefreshListView.setLastUpdatedLabel(res.optLong("refresh_time", System.currentTimeMillis()));

						// After the first success, mIsInit is cleared and one more INDEX load runs
						// in the non-initial request mode.
						if (mIsInit) {
							mIsInit = false;
							loadData(INDEX);
						}
					} else {
						Toast.makeText(getParent(), res.optString("msg", getString(R.string.unknow_error)), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getParent(), getString(R.string.load_error), Toast.LENGTH_SHORT).show();
				}
				// Ends the indicator matching the request kind: pull-down for a refresh, pull-up
				// for paging.
				if (mReadType == 0)
					mRefreshListView.onPullDownRefreshComplete();
				else
					mRefreshListView.onPullUpRefreshComplete();
				break;
			case COMMENT:
				if (msg.obj != null) {
					JSONObject res = (JSONObject) msg.obj;
					if (res.optBoolean("type", false)) {

						String fs_art_id = res.optString("fs_art_id", "");
						// fs_art_id echoed in the response finds the container registered when
						// that row was bound.
						LinearLayout linearLayout = mCommentLinearLayouts.get(fs_art_id);
						linearLayout.setVisibility(View.VISIBLE);
						TextView textView = new TextView(mAppContext);
						textView.setClickable(true);
						textView.setTextColor(getResources().getColor(R.color.black_3));
						// The shown comment uses the edit box text at response time, with the
						// login name as author.
						textView.setText(mAppContext.getLoginInfo().getName() + "：" + mEtCommentMsg.getText().toString());
						LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						textView.setLayoutParams(lParams);
						linearLayout.addView(textView);

						// The record is also added to the shared comment list, so it survives
						// rebinding of the row.
						HashMap<String, String> option = new HashMap<String, String>();
						option.put("key_id", res.optString("id", ""));
						option.put("key_userid", mAppContext.getLoginUid() + "");
						option.put("key_name", mAppContext.getLoginInfo().getName());
						option.put("key_content", mEtCommentMsg.getText().toString());

						ArrayList<HashMap<String, String>> options = mCommentMap.get(fs_art_id);
						options.add(option);

						mEtCommentMsg.setText("");
						mInputMethodManager.hideSoftInputFromWindow(mEtCommentMsg.getApplicationWindowToken(), 0);
					} else {
						Toast.makeText(IndexActivity.this.getParent(), res.optString("msg", getString(R.string.unknow_error)),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(IndexActivity.this.getParent(), getString(R.string.load_error), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	/**
	 * Exposes the comment input bar to code outside this class.
	 */
	public LinearLayout getLinearLayout() {
		return mLLCommentLayout;
	}

	/**
	 * Exposes the tap-to-dismiss overlay shown while the comment bar is open.
	 */
	public TextView getTextView() {
		return mTVTouch;
	}

	/**
	 * Builds parameters for the request kind and performs the request on a new thread. It always
	 * sends a message back; msg.obj stays null if the request throws.
	 */
	private void loadData(final int what) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(what);
				HashMap<String, Object> params = new HashMap<String, Object>();
				switch (what) {
				// 首页
				case INDEX:
					params.put("action", "getFamilyIndex");
					params.put("userid", mAppContext.getLoginUid());
					// read_type and last_read_time carry the paging state set by the pull
					// listeners.
					params.put("read_type", mReadType);
					params.put("last_read_time", mLastReadTime);
					break;
				// 评论
				case COMMENT:
					params.put("action", "setArticleCommentAdd");
					params.put("userid", mAppContext.getLoginUid());
					params.put("reply_id", mReplyId);
					params.put("content", mMsg);
					params.put("fs_art_id", mFsArtId);
					break;
				}
				try {
					if (what == 1) {
						// Request key built from the endpoint, action and user id, hashed with
						// MD5Lower16; it is checked with isExistDatafile and passed to
						// getJSONObject.
						String key = "http://health.example/action/json_201411/apppush.jsp" + "getFamilyIndex" + mAppContext.getLoginUid();
						key = Util.MD5Lower16(key);
						// On the initial load, if a data file already exists for the key, the call
						// passes false and leaves mIsInit true, so the handler issues a second
						// load. Otherwise it passes true and clears mIsInit.
						if (mIsInit) {
							if (mAppContext.isExistDatafile(key)) {
								msg.obj = mAppContext.getJSONObject(key, "http://health.example/action/json_201411/apppush.jsp", false,
										params);
								mIsInit = true;
							} else {
								msg.obj = mAppContext.getJSONObject(key, "http://health.example/action/json_201411/apppush.jsp", true,
										params);
								mIsInit = false;
							}
						} else {
							msg.obj = mAppContext.getJSONObject(key, "http://health.example/action/json_201411/apppush.jsp", params);
							mIsInit = false;
						}
					} else if (what == 2) {
						// Comments are posted to a separate endpoint, using the mReplyId, mMsg and
						// mFsArtId fields set before this call.
						msg.obj = mAppContext.postJSONObject("http://health.example/action/json_201411/guanai_quanzi.jsp", params, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after an exception, so the handler can show a load error and end the
				// refresh indicator.
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		// init must run before initView, which only finds views; both run before any load starts.
		init();
		initView();
	}

	/**
	 * Local broadcasts: the four named actions start an animated pull-down refresh. Any other
	 * action, here the ModifyMyFamilyInfo filter action, resets paging and loads directly.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_INPUTHEALTHDATA_SUCCEED".equals(action)) {
				mRefreshListView.doPullRefreshing(true, 250);
				Log.i("action", "action:" + action);
			} else if ("ACTION_NEWSYSMESSAGE".equals(action)) {
				mRefreshListView.doPullRefreshing(true, 250);
			} else if ("ACTION_READMSG".equals(action)) {
				mRefreshListView.doPullRefreshing(true, 250);
			} else if ("ACTION_DELMEMBER".equals(action)) {
				mRefreshListView.doPullRefreshing(true, 250);
			} else {
				mLastReadTime = "";
				mReadType = 0;
				loadData(INDEX);
			}

		}
	};

	protected void onStart() {
		super.onStart();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("jk.tortavia.com.cn.ModifyMyFamilyInfo");
		filter.addAction("ACTION_INPUTHEALTHDATA_SUCCEED");
		filter.addAction("ACTION_NEWSYSMESSAGE");
		filter.addAction("ACTION_DELMEMBER");
		filter.addAction("ACTION_READMSG");
		// onStart runs on every return to the screen, so the receiver is unregistered before
		// registering again to keep a single registration.
		localBroadcastManager.unregisterReceiver(receiver);
		localBroadcastManager.registerReceiver(receiver, filter);
	};

	private void init() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.MOMENT");
		intentFilter.addAction("jk.tortavia.com.cn.PROFILE");
		intentFilter.addAction("ACTION_INPUTHEALTHDATA_SUCCEED");
		// Global receiver that reloads from the start only when the int extra "action" equals
		// 131080; other broadcasts in its filter are ignored.
		myRecever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getIntExtra("action", 0)) {
				case 131080:
					mLastReadTime = "";
					mReadType = 0;
					loadData(INDEX);
					break;
				}
			}
		};

		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(myRecever, intentFilter);

	}

	// 初始化布局控件
	private void initView() {
		mAppContext = (AppContext) getApplicationContext();
		mBitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		// The parent must be a MainActivity, which owns the sliding menu opened by openMenu.
		mSlidingMenu = ((MainActivity) getParent()).getSlidingMenu();
		mtvMsgCount = (TextView) findViewById(R.id.tvMsgCount);

		mTVTouch = (TextView) findViewById(R.id.tv_touch);
		mTVTouch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the overlay closes the comment bar and keyboard without sending
				// anything.
				if (mTVTouch.getVisibility() == View.VISIBLE) {
					mLLCommentLayout.setVisibility(View.INVISIBLE);
					mTVTouch.setVisibility(View.GONE);
					mInputMethodManager.hideSoftInputFromWindow(mEtCommentMsg.getApplicationWindowToken(), 0);
				}
			}
		});
		mViewHeader = getLayoutInflater().inflate(R.layout.activity_index_head, null);
		name_time = mViewHeader.findViewById(R.id.ll_name_time);
		((TextView) mViewHeader.findViewById(R.id.tv_write)).setSelected(true);
		name = (TextView) name_time.findViewById(R.id.tv_family_name);
		time = (TextView) name_time.findViewById(R.id.tv_health_time);
		get = (TextView) mViewHeader.findViewById(R.id.tv_get);
		not_have = mViewHeader.findViewById(R.id.ll_not);
		xueya = mViewHeader.findViewById(R.id.ll_xueya);
		xuetang = mViewHeader.findViewById(R.id.ll_xuetang);
		yundong = mViewHeader.findViewById(R.id.ll_yundong);
		shuimian = mViewHeader.findViewById(R.id.ll_shuimian);
		mEtCommentMsg = (EditText) findViewById(R.id.et_comment_msg);
		mInputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		mLLCommentLayout = (LinearLayout) findViewById(R.id.ll_comment_layout);
		mLLFamilyHeadpic = (LinearLayout) mViewHeader.findViewById(R.id.ll_family_headpic);
		mHeadpicCellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		mHeadpicLeftRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		// The screen width minus five 60dp cells and 40dp of outer margin, split over 4 gaps. For
		// example, 1080px at density 3 gives (1080 - (900 + 120)) / 4 = 15px.
		mHeadpicMargin = (getResources().getDisplayMetrics().widthPixels - (int) (5 * mHeadpicCellWidth + mHeadpicLeftRightMargin)) / 4;
		Log.d("mHeadpicMargin", mHeadpicMargin + "");
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.refreshListView);
		mRefreshListView.getFooterLoadingLayout().getLayoutParams().height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		mRefreshListView.getFooterLoadingLayout().setBackgroundResource(R.color.black_f2);
		mRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts paging from the newest posts.
				mLastReadTime = "";
				mReadType = 0;
				loadData(INDEX);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up pages only when posts are loaded; the last post's create_time becomes
				// the URL-encoded cursor.
				if (mLvData != null && mLvData.size() > 0) {
					mLastReadTime = mLvData.get(mLvData.size() - 1).get("key_time_create").toString();
					try {
						mLastReadTime = URLEncoder.encode(mLastReadTime, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					mReadType = 1;
					loadData(INDEX);
				}
			}
		});
		mRefreshListView.setPullLoadEnabled(true);
		mRefreshListView.setPullRefreshEnabled(true);
		mListView = mRefreshListView.getRefreshableView();
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mListView.setDivider(getResources().getDrawable(R.color.black_d));
		mListView.setSelector(android.R.color.transparent);
		mListView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		// Guards against adding the header a second time if initView runs again.
		if (mListView.getHeaderViewsCount() < 1) {
			mListView.addHeaderView(mViewHeader);
		}

	}

	private void goMyFamilyHealth(int position) {
		Intent intent = new Intent(this, MyFamilyHealthActivity.class);
		// position indexes both mHeadpicData and mJsonObjectList, so the two lists must match in
		// order.
		HashMap<String, String> temp = mHeadpicData.get(position);
		intent.putExtra("key_userid", temp.get("key_userid"));
		intent.putExtra("key_name", temp.get("key_name"));
		intent.putExtra("key_headpic", temp.get("key_headpic"));
		intent.putExtra("key_time", mJsonObjectList.get(position).optString("data_addtime", ""));

		// currentMember becomes the same map object held in mHeadpicData.
		currentMember = mHeadpicData.get(position);

		startActivity(intent);
	}

	/**
	 * false sets GONE, not INVISIBLE, so hidden views take no space.
	 */
	private void setVisible(boolean isVisible, View... views) {
		if (isVisible)
			for (View v : views) {
				v.setVisibility(View.VISIBLE);
			}
		else
			for (View v : views) {
				v.setVisibility(View.GONE);
			}
	}

	protected void onResume() {
		super.onResume();
		// Loads only while mIsInit is still true, that is, until the first successful response has
		// been handled.
		if (mIsInit) {
			loadData(INDEX);
			mRefreshListView.doPullRefreshing(true, 0);
		}
	}

	// 提交评论
	public void sendComment(View view) {
		// Empty input only shows a toast. Otherwise the text is captured in mMsg for the request,
		// and the target post and reply id come from the last more-icon tap.
		if (mEtCommentMsg.getText().toString().length() <= 0) {
			Util.showToastS(mAppContext, "请输入内容后再评论");
		} else {
			mMsg = mEtCommentMsg.getText().toString();
			loadData(COMMENT);
			mLLCommentLayout.setVisibility(View.INVISIBLE);
			mTVTouch.setVisibility(View.GONE);
		}
	}

	// 发布话题
	public void publish(View view) {
		Intent intent = new Intent(this, AddTopicActivity.class);
		// Request code 100 is matched in onActivityResult to reload the feed after a topic is
		// published.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only for request 100 with RESULT_OK; a cancelled publish leaves the list as it
		// is.
		if (resultCode == RESULT_OK && requestCode == 100) {
			mRefreshListView.doPullRefreshing(true, 0);
			loadData(INDEX);
		}
	}

	// 打开左菜单
	public void openMenu(View view) {
		mSlidingMenu.showMenu();
	}

	public void openErweima(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		// Opens the scanner with type "index".
		intent.putExtra("type", "index");
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {

		// Removes both receivers registered in init and onStart.
		unregisterReceiver(myRecever);
		localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}

}
