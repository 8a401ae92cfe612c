package net.tortavia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.RankAdapter;
import net.velsaro.app.api.Doc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the care ranking in Guanai: users ordered by care points (guanaizhi), type 1 among
 * the user's friends (好友排行), type 2 among the users near him (附近排行). The login user's row is
 * marked by RankAdapter.
 */
public class Rank_Fragment extends Fragment {
	/** the int of the arguments: 1 好友排行, 2 附近排行 */
	private static final String ARG_TYPE = "rank_type";
	private static final int REF = 131081;

	private Activity activity;
	private AppContext mAppContext;
	private View view;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private RankAdapter rankAdapter;
	private List<Doc> rankList = new ArrayList<Doc>();

	public Rank_Fragment() {
	}

	/**
	 * The type travels in the arguments Bundle, so it is still there when the fragment is
	 * recreated with the empty constructor.
	 */
	public Rank_Fragment(int type) {
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		setArguments(args);
	}

	private int getType() {
		return getArguments() == null ? 1 : getArguments().getInt(ARG_TYPE, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.ranklist, null);
		activity = getActivity();
		mAppContext = (AppContext) activity.getApplication();
		mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.refreshListView);
		mRefreshListView.setPullLoadEnabled(false);
		mRefreshListView.setPullRefreshEnabled(true);
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		mListView = mRefreshListView.getRefreshableView();
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setSelector(android.R.color.transparent);
		rankAdapter = new RankAdapter(activity, rankList, R.layout.rank_list_item);
		mListView.setAdapter(rankAdapter);
		// The cached list first, then a refresh from the server.
		loadData(false);
		mRefreshListView.doPullRefreshing(true, 20);
		return view;
	}

	/**
	 * guanai getRankList {userid, ranktype} off the main thread; the reply's dataArr rows become the
	 * list.
	 */
	private void loadData(final boolean isRefresh) {
		final int type = getType();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(REF);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("action", "getRankList");
				params.put("userid", mAppContext.getLoginUid());
				params.put("ranktype", type);
				String key = "getRankList" + mAppContext.getLoginUid() + "_" + type;
				try {
					msg.obj = mAppContext.getJSONObject(key, "http://service.example/action/json_201411/guanai.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REF:
				// The pull indicator stops on every outcome.
				mRefreshListView.onPullDownRefreshComplete();
				mRefreshListView.setLastUpdatedLabel(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject == null) {
					Util.toastS(activity, R.string.load_failed);
				} else if (jsonObject.optBoolean("type", false)) {
					JSONArray dataArr = jsonObject.optJSONArray("dataArr");
					rankList.clear();
					if (dataArr != null) {
						rankList.addAll(Util.getlist(dataArr));
					}
					rankAdapter.notifyDataSetChanged();
				} else {
					Util.toastS(activity, jsonObject.optString("msg", activity.getString(R.string.unknow_error)));
				}
				break;
			}
		}
	};
}
