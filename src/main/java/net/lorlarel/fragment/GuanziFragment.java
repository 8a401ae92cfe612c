/*
 * Shows one of three lists for the logged-in user, picked by type 1, 2 or 3, which selects the
 * server action, and builds each row by hand inside a pull-to-refresh scroll view instead of an
 * adapter. A pull gesture calls loadData, which fetches a JSONObject through
 * AppContext.getJSONObject on a worker thread and posts it to handler. On the main thread, handler
 * either passes the response to addView or shows a toast and closes both refresh indicators. The
 * gestures, the worker and the handler all share page, art_count and is_init. page only moves
 * forward inside addView.
 */
package net.lorlarel.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.PostDetails;
import net.tellatra.util.Util;
import net.velsaro.app.common.BitmapManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuanziFragment extends Fragment {
	private AppContext appcontext;
	private BitmapManager bitmap_manager;
	private ScrollView scrollView;
	private PullToRefreshScrollView refreshScrollView;
	private LinearLayout linearLayout;
	private LayoutInflater inflater;
	private int type; // 1-我的安在 , 2-我的评论,3- 我的收藏
	/**
	 * Page number sent as "pages" on the next request. Pull-down resets it to 1, and addView
	 * raises it only while fewer rows are shown than the server's total.
	 */
	private int page = 1;
	/**
	 * Total item count from the last response's "artCounts". addView compares it with the number
	 * of rows to decide whether more pages exist.
	 */
	private int art_count = 0;
	/**
	 * Stays true only while the worker keeps finding an existing data file for the derived
	 * filename. onCreateView starts an automatic pull-down only while it is true.
	 */
	private boolean is_init = true;

	/**
	 * The framework re-creates fragments through this no-argument form. type is then restored from
	 * the arguments bundle in onCreateView.
	 */
	public GuanziFragment() {
	}

	/**
	 * type is also stored in the arguments because onCreateView reads it back from there, so it
	 * survives re-creation through the empty constructor.
	 */
	public GuanziFragment(int type) {
		this.type = type;
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}

	private static final int LOAD = 1;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		this.inflater = inflater;
		// Needs an arguments bundle carrying "type". Values other than 1–3 match no case in
		// loadData.
		type = getArguments().getInt("type");
		View v = inflater.inflate(R.layout.fragment_guanai, null);
		// Both fields are filled only once, so a rebuilt view reuses the same AppContext and
		// BitmapManager.
		if (appcontext == null) {
			appcontext = (AppContext) getActivity().getApplicationContext();
		}
		if (bitmap_manager == null) {
			bitmap_manager = new BitmapManager(BitmapFactory.decodeResource(
					appcontext.getResources(), R.drawable.pic1));
		}
		refreshScrollView = (PullToRefreshScrollView) v
				.findViewById(R.id.refreshScrollView);
		refreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Going back to page 1 makes addView clear the old rows. Pull-up is turned
						// back on because addView turns it off once every item is shown.
						page = 1;
						refreshScrollView.setPullLoadEnabled(true);
						loadData(LOAD);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// No page change here: the last successful addView already moved page to
						// the next unread page.
						loadData(LOAD);
					}

				});
		scrollView = refreshScrollView.getRefreshableView();
		refreshScrollView.setPullLoadEnabled(true);
		refreshScrollView.setPullRefreshEnabled(true);
		// A ScrollView takes one child, so every row is added to this vertical container.
		linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		scrollView.addView(linearLayout);
		if (is_init) {
			// Starts a pull-down refresh at once when the view is built, as long as is_init is
			// still true.
			refreshScrollView.doPullRefreshing(true, 0);
		}
		return v;
	}

	/**
	 * Runs the request off the main thread. It builds action, userid and pages from type, derives
	 * a cache filename, and hands the parsed result to handler as msg.obj.
	 */
	private void loadData(final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message is taken before any work so it can be sent on every path. If
				// getJSONObject throws, obj stays null.
				Message msg = handler.obtainMessage(what);
				HashMap<String, Object> params = new HashMap<String, Object>();
				switch (what) {
				case LOAD:
					switch (type) {
					case 1:
						params.put("action", "getUserDetail");
						params.put("userid", appcontext.getLoginUid());
						params.put("pages", page);
						break;
					case 2:
						params.put("action", "getUserCommentList");
						params.put("userid", appcontext.getLoginUid());
						params.put("pages", page);
						break;
					case 3:
						params.put("action", "getFavoritesList");
						params.put("userid", appcontext.getLoginUid());
						params.put("pages", page);
						break;
					}
					break;
				}
				try {
					if (what == LOAD) {
						String filename = "";
						switch (type) {
						case 1:
							// The name is made from the endpoint, the action and the user id but
							// not the page, so every page of one list gets the same filename.
							filename = Util
									.MD5Lower16("http://jk.service.example/action/json_201411/guanai_quanzi.jsp"
											+ "getUserDetail"
											+ appcontext.getLoginUid());
							break;
						case 2:
							filename = Util
									.MD5Lower16("http://jk.service.example/action/json_201411/guanai_quanzi.jsp"
											+ "getUserCommentList"
											+ appcontext.getLoginUid());
							break;
						case 3:
							filename = Util
									.MD5Lower16("http://jk.service.example/action/json_201411/guanai_quanzi.jsp"
											+ "getFavoritesList"
											+ appcontext.getLoginUid());
							break;
						}
						// All three branches make the same getJSONObject call. They differ only in
						// what they leave in is_init: true if a data file for filename already
						// existed, otherwise false.
						if (is_init == true) {
							if (appcontext.isExistDatafile(filename)) {
								msg.obj = appcontext
										.getJSONObject(
												filename,
												"http://jk.service.example/action/json_201411/guanai_quanzi.jsp",
												params);
								is_init = true;
							} else {
								msg.obj = appcontext
										.getJSONObject(
												filename,
												"http://jk.service.example/action/json_201411/guanai_quanzi.jsp",
												params);
								is_init = false;
							}
						} else {
							msg.obj = appcontext
									.getJSONObject(
											filename,
											"http://jk.service.example/action/json_201411/guanai_quanzi.jsp",
											params);
							is_init = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after an exception, so the handler can still show the failure toast
				// and stop the refresh animation.
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * handleMessage runs on the looper of the thread that created the fragment, so view changes
	 * happen there and not on the worker. A response counts as successful only when its "type" is
	 * true.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD:
				if (msg.obj != null) {
					JSONObject json = (JSONObject) msg.obj;
					if (json.optBoolean("type", false)) {
						addView(json);
					} else {
						Toast.makeText(appcontext,
								json.optString("msg", "未知错误"),
								Toast.LENGTH_SHORT).show();
						// One LOAD code serves both pull-down and pull-up, so both indicators are
						// closed.
						refreshScrollView.onPullDownRefreshComplete();
						refreshScrollView.onPullUpRefreshComplete();
					}
				} else {
					Toast.makeText(appcontext, "获取数据失败",
							Toast.LENGTH_SHORT).show();
					refreshScrollView.onPullDownRefreshComplete();
					refreshScrollView.onPullUpRefreshComplete();
				}
				break;
			}
		}
	};

	/**
	 * Records artCounts, clears the existing rows on page 1, and inflates one row per artArr
	 * element. It then either advances page or turns off pull-up. Example with artCounts 25 and 10
	 * items per page: after page 1 there are 10 rows, 10 < 25, so page becomes 2. After page 2
	 * there are 20 rows and page becomes 3. After page 3 there are 25 rows, so pull-up is
	 * disabled.
	 */
	private void addView(JSONObject json) {
		art_count = json.optInt("artCounts", 0);
		JSONArray artArr = json.optJSONArray("artArr");
		// If artArr is missing or empty, the current rows stay as they are, but the page check
		// below still runs.
		if (artArr != null && artArr.length() > 0) {
			if (page == 1) {
				if (linearLayout.getChildCount() > 0) {
					linearLayout.removeAllViews();
				}
			}
			for (int i = 0; i < artArr.length(); i++) {
				LinearLayout lay = (LinearLayout) inflater.inflate(
						R.layout.fragment_guanai_item, null);// 为item选择view
				linearLayout.addView(lay);
				// The row is added before the null check. A non-object element gives a row that
				// keeps its layout defaults.
				final JSONObject object = artArr.optJSONObject(i);
				lay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentDetail = new Intent(appcontext,
								PostDetails.class);
						intentDetail.putExtra("fsArtId",
								object.optInt("fs_art_id", 0));
						intentDetail.putExtra("fsType",
								object.optInt("fs_type", 0));
						startActivity(intentDetail);
					}
				});
				if (object != null) {
					JSONArray picArr = object.optJSONArray("picArr");// 显示图片
					ImageView iv_img1 = (ImageView) lay
							.findViewById(R.id.iv_img1);
					ImageView iv_img2 = (ImageView) lay
							.findViewById(R.id.iv_img2);
					ImageView iv_img3 = (ImageView) lay
							.findViewById(R.id.iv_img3);
					DisplayMetrics dm = appcontext.getResources()
							.getDisplayMetrics();
					// If picArr is missing, all three image views keep their layout sizes and
					// visibility.
					if (picArr != null) {
						if (picArr.length() == 0) {
							iv_img1.setVisibility(View.GONE);
							iv_img2.setVisibility(View.GONE);
							iv_img3.setVisibility(View.GONE);
						} else {
							// With one or two pictures, only the first is shown, at screen width
							// minus 24dp and 0.618 of that as height. Example: 1080px wide at
							// density 3 gives 1080 − 72 = 1008 wide and about 622 high.
							if (picArr.length() < 3) {
								JSONObject pic = picArr.optJSONObject(0);
								float with = dm.widthPixels
										- TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP,
												24, dm);
								float height = with * 0.618F;
								iv_img1.getLayoutParams().height = (int) height;
								iv_img1.getLayoutParams().width = (int) with;
								bitmap_manager.loadBitmap(
										pic.optString("file_path", ""), iv_img1);
								iv_img2.setVisibility(View.GONE);
								iv_img3.setVisibility(View.GONE);
							} else {
								// With three or more pictures, the first three are shown as
								// squares, each a third of (screen width − 40dp). Example: (1080 −
								// 120) / 3 = 320px.
								float with = (dm.widthPixels - TypedValue
										.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP,
												40, dm)) / 3;
								iv_img1.getLayoutParams().height = (int) with;
								iv_img1.getLayoutParams().width = (int) with;
								iv_img2.getLayoutParams().height = (int) with;
								iv_img2.getLayoutParams().width = (int) with;
								iv_img3.getLayoutParams().height = (int) with;
								iv_img3.getLayoutParams().width = (int) with;
								bitmap_manager.loadBitmap(
										picArr.optJSONObject(0).optString(
												"file_path", ""), iv_img1);
								bitmap_manager.loadBitmap(
										picArr.optJSONObject(1).optString(
												"file_path", ""), iv_img2);
								bitmap_manager.loadBitmap(
										picArr.optJSONObject(2).optString(
												"file_path", ""), iv_img3);
							}
						}
					}
					TextView tv_flag = (TextView) lay
							.findViewById(R.id.tv_flag);
					// Only one flag is shown. The first true one wins, in the order new, hot,
					// jing, top; with none of them set, the label is hidden.
					if (object.optInt("is_new", 0) == 1) {
						tv_flag.setBackgroundResource(R.color.base_green);
						tv_flag.setText("新");
					} else if (object.optInt("is_hot", 0) == 1) {
						tv_flag.setBackgroundResource(R.color.base_red);
						tv_flag.setText("热");
					} else if (object.optInt("is_jing", 0) == 1) {
						tv_flag.setBackgroundResource(R.color.base_blue);
						tv_flag.setText("精");
					} else if (object.optInt("is_top", 0) == 1) {
						tv_flag.setBackgroundResource(R.color.base_orange);
						tv_flag.setText("顶");
					} else {
						tv_flag.setVisibility(View.GONE);
					}
					TextView tv_title = (TextView) lay
							.findViewById(R.id.tv_title);
					tv_title.setText(object.optString("title", ""));
					TextView tv_name = (TextView) lay
							.findViewById(R.id.tv_name);
					// mem_name is read from the response root, not from the item, so every row
					// shows the same name.
					tv_name.setText(json.optString("mem_name", ""));
					TextView tv_love = (TextView) lay
							.findViewById(R.id.tv_love);
					tv_love.setText(object.optString("love_num", "0"));
					TextView tv_comment = (TextView) lay
							.findViewById(R.id.tv_comment);
					tv_comment.setText(object.optString("comment_num", "0"));
					TextView tv_collect = (TextView) lay
							.findViewById(R.id.tv_collect);
					tv_collect.setText(object.optString("favorites_num", "0"));
					TextView tv_share = (TextView) lay
							.findViewById(R.id.tv_share);
					tv_share.setText(object.optString("share_num", "0"));
					TextView tv_time = (TextView) lay.findViewById(R.id.tv_time);
					tv_time.setText(object.optString("time_str", ""));
				}
			}
		}
		// Counting every child, not just the rows from this response, lets the running total be
		// compared directly with artCounts.
		if (linearLayout.getChildCount() < art_count) {
			page++;
		} else {
			refreshScrollView.setPullLoadEnabled(false);
		}
		refreshScrollView.onPullDownRefreshComplete();
		refreshScrollView.onPullUpRefreshComplete();
	}
}
