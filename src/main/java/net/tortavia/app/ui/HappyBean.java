/*
 * Shows the user's happiness-bean balance and three groups of mission rows, which a pull-down
 * gesture reloads. onCreate builds the header from the logged-in User, creates the main-thread
 * handler and starts loadData without refresh. loadData fetches the JSON on a worker thread and
 * always posts message 131081 back. The handler sets the balance, rebuilds the day, system and
 * other lists from dataArr, sysArr and otherArr through getMissionView, and ends the pull-refresh
 * state. Each mission row opens a screen or starts a share flow chosen by its type field.
 */
package net.tortavia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HappyBean extends BaseActivity {

	/**
	 * File name for the screenshot written to external storage in the share flow.
	 */
	private static final String IMAGE_FILE_NAME = "miaomore.jpg";
	private JSONObject happyObject;
	private PullToRefreshScrollView pullScrollView;
	private TextView tvMyBeans;
	private LinearLayout llSys;
	private LinearLayout llOther;
	private LinearLayout llDay;
	private User user;
	private AppContext app;
	private Handler handler;
	private BitmapManager bmpManager;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM-dd HH:mm");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		user = app.getLoginInfo();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.logo_default1));
		setContentView(R.layout.actionbar_pullscrollview);
		pullScrollView = (PullToRefreshScrollView) findViewById(R.id.pullscrollview);
		// Only a pull-down reloads, and it forces a refresh; a pull-up does nothing.
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData(true);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("我的幸福豆");
		// With a root given, inflate attaches the layout and returns the root, so view is the
		// ScrollView and the lookups below search its new children.
		ScrollView scrollView = pullScrollView.getRefreshableView();
		final View view = LayoutInflater.from(this).inflate(R.layout.happy_bean,
				scrollView);
		TextView textView = (TextView) view.findViewById(R.id.happy_tv_nick);
		textView.setText(user.getName());
		tvMyBeans = (TextView) view.findViewById(R.id.happy_tv_beans);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.happy_iv_logo);
		if(!StringUtils.isEmpty(user.getFace()) && user.getFace().startsWith("http://")){
			bmpManager.loadBitmap(user.getFace(), imageView);
		}
		llDay = (LinearLayout) view.findViewById(R.id.happy_ll_day);
		llSys = (LinearLayout) view.findViewById(R.id.happy_ll_sys);
		llOther = (LinearLayout) view.findViewById(R.id.happy_ll_other);

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 131081 is the what that loadData obtains. A null obj means the request threw or
				// returned nothing.
				case 131081:
					if (msg.obj != null) {
						happyObject = (JSONObject) msg.obj;
						// A reply with type false shows its msg, or the unknown-error string when
						// msg is absent.
						if (happyObject.optBoolean("type", false)) {
							tvMyBeans.setText(""
									+ happyObject.optInt("my_beans", 0));
							JSONArray array = happyObject
									.optJSONArray("dataArr");
							// Each list is cleared before rows are added, so repeated refreshes do
							// not duplicate rows.
							llDay.removeAllViews();
							int i;
							for (i = 0; i < array.length(); i++) {
								llDay.addView(getMissionView(array
										.optJSONObject(i)));
							}

							array = happyObject.optJSONArray("sysArr");
							llSys.removeAllViews();
							for (i = 0; i < array.length(); i++) {
								llSys.addView(getMissionView(array
										.optJSONObject(i)));
							}

							array = happyObject.optJSONArray("otherArr");
							llOther.removeAllViews();
							for (i = 0; i < array.length(); i++) {
								llOther.addView(getMissionView(array
										.optJSONObject(i)));
							}
							long currentTime = new Date().getTime();
							pullScrollView
									.setLastUpdatedLabel(dateFormat.format(new java.sql.Date(currentTime)));
						} else {
							Util.toastS(HappyBean.this, happyObject.optString(
									"msg", getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(HappyBean.this,R.string.load_failed);
					}
					// Runs on both success and failure so the pull indicator always stops.
					pullScrollView.onPullDownRefreshComplete();
					break;
				}
				super.handleMessage(msg);
			}
		};
		loadData(false);
	}
	
	/**
	 * The cache key is getHappinessBean followed by the uid, e.g. getHappinessBean42 for uid 42.
	 * Exceptions are only logged, which leaves obj null for the handler's failure branch.
	 */
	private void loadData(final boolean isRefresh){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(131081);
				String key = "getHappinessBean" + user.getUid();
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getHappinessBean");
						put("userid", user.getUid());
					}
				};
				try {
					msg.obj = app.getJSONObject(key,
							"http://api.health.example/action/json/yishihu.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Builds one mission row. The bean count gets a plus sign only when positive: 5 shows "+5", -2
	 * shows "-2" and 0 shows "0". Times show as done/total, e.g. "1/3".
	 */
	public View getMissionView(JSONObject object) {
		View v = LayoutInflater.from(HappyBean.this).inflate(
				R.layout.mission_item, null);
		TextView textView = (TextView) v.findViewById(R.id.mission_tv_title);
		textView.setText(object.optString("guize_name"));
		textView = (TextView) v.findViewById(R.id.mission_tv_beans);
		int count = object.optInt("day_bean");
		textView.setText(count > 0 ? "+" + count : "" + count);
		textView = (TextView) v.findViewById(R.id.mission_tv_times);
		count = object.optInt("times", 0);
		int counts = object.optInt("all_times", 0);
		textView.setText(count+"/"+counts);
		// When times equals all_times, the counter hides and the complete mark shows. If both
		// fields are missing they default to 0, which counts as complete.
		if (count == counts) {
			textView.setVisibility(View.GONE);
			v.findViewById(R.id.mission_iv_complete).setVisibility(
					View.VISIBLE);
		}
		LinearLayout llContainer = (LinearLayout) v
				.findViewById(R.id.mission_ll_container);
		// The row's JSON is stored as the tag so the listener reads type from the clicked view.
		llContainer.setTag(object);
		llContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int type = ((JSONObject) v.getTag()).optInt("type", 0);
				switch (type) {
				case 2:
					Intent intent = new Intent(HappyBean.this,
							PostMoment.class);
					intent.putExtra("isShare", false);
					intent.putExtra("fsname", "新鲜事");
					intent.putExtra("fsid", 419);
					startActivity(intent);
					break;
				case 3:
					startActivity(new Intent(HappyBean.this, HotEvents.class));
					break;
				// Screenshots the activity, writes it as a quality-80 JPEG to external storage,
				// copies the download link to the clipboard and opens a share chooser with the
				// image and the link.
				case 4:
					final Bitmap bitmap = ImageUtils.takeScreenShot(HappyBean.this);
					String strSDCardPath = Environment
							.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME;
					File file = new File(strSDCardPath);
					FileOutputStream outStream = null;
					try {
						outStream = new FileOutputStream(
								file);
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
								byteArrayOutputStream);
						outStream.write(byteArrayOutputStream.toByteArray());
						outStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (outStream != null) {
							try {
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					String content = "http://api.health.example/down_moli.html";
					ClipboardManager myClipboard = 
							(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					myClipboard.setText(content);
					Intent intent1 = new Intent(Intent.ACTION_SEND);
					intent1.setType("image/*");
					intent1.putExtra(Intent.EXTRA_SUBJECT, "Hi.茉莉");
					intent1.putExtra(Intent.EXTRA_TEXT, content);
					intent1.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent1, getTitle()));
					Util.toastL(HappyBean.this, "内容已复制到剪贴板");
					break;
				case 5:
					startActivity(new Intent(HappyBean.this,
							CareTarento.class));
					break;
				case 6:
					startActivity(new Intent(HappyBean.this,
							EditMyProfile.class));
					break;
				default:
					break;
				}
			}
		});
		return v;
	}

	/**
	 * The title closes the screen; the head area opens the care-market page in PhoneCareService
	 * with the login uid appended to the URL.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.happy_ll_head:
			Intent intent = new Intent(this,
					PhoneCareService.class);
			intent.putExtra("http","http://api.health.example/html/conncern/market_index.html?action=shop&weixin_id=YOUR_WEIXIN_ID&userid="
					+ app.getLoginUid());
			intent.putExtra("title", "关爱超市");
			startActivity(intent);
			break;
		}
	}
}
