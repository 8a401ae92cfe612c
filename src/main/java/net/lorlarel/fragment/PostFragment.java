/*
 * Shows one paged list of the signed-in user's posts, comments or favorites; `lookType` 0, 1 or 2
 * picks the server action. `loadData` fetches a page on a worker thread and posts a message to
 * `mHandler`. In that message, `what` holds the page count (or a negative error code), `arg1`
 * holds the load kind, and `obj` holds the document list or an exception. The handler replaces or
 * appends `mListDoc`, updates the adapter and the pull state, and swaps the container between the
 * list and an empty view. The first load is kind 1, and it chains a kind-2 network refresh when
 * online.
 */
package net.lorlarel.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tortavia.app.ui.PostDetails;
import net.velsaro.app.adapter.PostsAdapter;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFragment extends Fragment {
	private AppContext app;
	private int lookType;
	private Context context;
	private PullToRefreshListView mPullListView;
	private PostsAdapter mAdapter;
	private LayoutInflater inflater;
	private ViewGroup mContainer;
	private ListView listView;
	/**
	 * Page count from the response's `pagesize`, or 0 when absent. It is compared with `mnCurPage`
	 * to decide whether more pages exist, and 0 selects the empty view.
	 */
	private int mnPageSize = 0;
	/**
	 * 1-based page last requested.
	 */
	private int mnCurPage = 1;
	private List<Doc> mListDoc = new ArrayList<Doc>();
	/**
	 * Server action name, replaced in `onCreate` according to `lookType`.
	 */
	private String mstrAction = "getUserCommentList";
	private int uid = 0;
	// arg1: 1 = first load (cache allowed), 2 = refresh, 3 = next page
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A non-negative `what` means success with a page count. -1 means an `AppException` in
			// `obj`; -2 means a JSON parse failure.
			if (msg.what >= 0) {
				@SuppressWarnings("unchecked")
				List<Doc> listDoc = (List<Doc>) msg.obj;
				mnPageSize = msg.what;
				switch (msg.arg1) {
				case 1:
				case 2:
					// A null list (`type` not "true", or no `artArr`) leaves the current items
					// untouched.
					if (listDoc != null) {
						mListDoc.clear();
						mListDoc.addAll(listDoc);
					}
					break;
				// A next page appends only documents whose `fs_art_id` is not already listed.
				// Example: held ids 1,2,3 and a page of 3,4 adds only 4.
				case 3:
					if (listDoc != null) {
						if (mListDoc.size() > 0) {
							for (Doc d : listDoc) {
								boolean check = false;
								for (Doc L : mListDoc) {
									if (d.getI("fs_art_id") == L
											.getI("fs_art_id")) {
										check = true;
										break;
									}
								}
								if (!check)
									mListDoc.add(d);
							}
						} else
							mListDoc.addAll(listDoc);
					}
					break;
				default:
					break;
				}
				mAdapter.notifyDataSetChanged();
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				// Example: page 2 of 5 keeps scroll loading on; page 5 of 5 turns it off.
				mPullListView.setHasMoreData(mnCurPage < mnPageSize);
				setLastUpdateTime();
				// A first load is followed by a network refresh of the same page, so early content
				// is replaced by fresh data.
				if (msg.arg1 == 1
						&& app.isNetworkConnected())
					loadData(mnCurPage, mHandler, 2);
			} else if (msg.what < 0) {
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				// A failed next-page load rolls the page back, so the next pull-up requests the
				// same page again.
				if (msg.arg1 == 3 && mnCurPage > 1)
					mnCurPage -= 1;
				if (msg.what == -1)
					((AppException) msg.obj).makeToast(getActivity());
				else
					Toast.makeText(getActivity(), "数据解析失败",
							Toast.LENGTH_SHORT).show();
			}
			// On the error path `mnPageSize` keeps its previous value, so an earlier empty state
			// stays empty. The tip text depends on `lookType`.
			if (mnPageSize == 0) {
				View v = inflater.inflate(R.layout.miao_empty, null);
				if (lookType == 0)
					((TextView) v.findViewById(R.id.tvTips))
							.setText("您还未发布任何话题哦~");
				else if (lookType == 1)
					((TextView) v.findViewById(R.id.tvTips))
							.setText("您还未回复任何话题哦~");
				else if (lookType == 2)
					((TextView) v.findViewById(R.id.tvTips))
							.setText("您还未收藏任何话题哦~");
				mContainer.removeAllViews();
				mContainer.addView(v);
			} else {
				mContainer.removeAllViews();
				mContainer.addView(mPullListView);
			}
		}
	};
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Stores `lookType` in the arguments; `onCreate` reads it back with 0 as the default.
	 */
	public static PostFragment newInstance(int lookType) {
		PostFragment fragment = new PostFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("lookType", lookType);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lookType = this.getArguments().getInt("lookType", 0);
		if (lookType == 0)
			mstrAction = "getUserDetail";
		else if (lookType == 1)
			mstrAction = "getUserCommentList";
		else if (lookType == 2)
			mstrAction = "getFavoritesList";
		mAdapter = new PostsAdapter(getActivity(), mListDoc,
				R.layout.topic_item);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		context = inflater.getContext();
		this.inflater = inflater;
		app = (AppContext) context.getApplicationContext();
		uid = app.getLoginUid();
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(layoutParams);
		mContainer = fl;
		mPullListView = new PullToRefreshListView(context);
		mPullListView.setLayoutParams(layoutParams);
		// Pull-up gesture loading is off and loading at the scroll bottom is on; both arrive
		// through `onPullUpToRefresh`.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 1 as a refresh, which replaces the list.
				mnCurPage = 1;
				loadData(mnCurPage, mHandler, 2);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Requests the next page only while pages remain.
				if (mnCurPage < mnPageSize) {
					mnCurPage += 1;
					loadData(mnCurPage, mHandler, 3);
				}
			}
		});
		listView = mPullListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.color.black_e5));
		listView.setSelector(R.color.transparent);
		listView.setDividerHeight(1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Doc doc = (Doc) mAdapter.getItem(position);
				// Passes the document's `fs_art_id` and `fs_type` to the detail screen.
				int fsid = doc.getIn("fs_art_id");
				Intent intent = new Intent(context, PostDetails.class);
				intent.putExtra("fsArtId", fsid);
				intent.putExtra("fsType", doc.getIn("fs_type"));
				startActivity(intent);
			}
		});
		// Initial load uses kind 1; the handler then chains the refresh.
		loadData(mnCurPage, mHandler, 1);
		return fl;
	}

	private void loadData(final int pageIndex, final Handler handler,
			final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(action);
				// `what` is reset from the action to 0 and later carries the page count or an
				// error code; the action travels in `arg1`.
				msg.what = 0;
				boolean isRefresh = (action == 2);
				HashMap<String, Object> parameters = new HashMap<String, Object>() {
					{
						put("action", mstrAction);
						put("userid", uid);
						put("pages", pageIndex);
					}
				};
				// The key is unique per action, user and page, for example `getFavoritesList42_3`.
				String cacheKey = mstrAction + uid + "_" + pageIndex;
				try {
					JSONString json = app.getJSONArray(pageIndex, cacheKey,
							"http://api.quanzi.example/action/json_201411/guanai_quanzi.jsp",
							isRefresh, parameters);
					// A non-refresh read whose raw text is "[]" is retried with the refresh flag
					// set.
					if (!isRefresh && json.getfanhui().equals("[]")) {
						json = app.getJSONArray(pageIndex, cacheKey,
								"http://api.quanzi.example/action/json_201411/guanai_quanzi.jsp",
								true, parameters);
					}
					List<Doc> listDoc = null;
					JSONObject jsondata = json.getObject();
					if (jsondata.has("pagesize"))
						msg.what = jsondata.getInt("pagesize");
					// `type` is compared as the string "true"; any other value yields a null list.
					if (jsondata.getString("type").equals("true")) {
						if (jsondata.has("artArr")) {
							listDoc = JSONString.getlist(jsondata
									.getString("artArr"));
						}
					}
					msg.obj = listDoc;

				} catch (AppException e) {
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				} catch (JSONException e) {
					msg.what = -2;
					e.printStackTrace();
				}
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * The label shows device time at the moment of handling, not a server timestamp.
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// 0 yields an empty label instead of the epoch date.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
