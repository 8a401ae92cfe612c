/*
 * Shows four tabbed pull-to-refresh lists of care articles, one per category in mstrType, each
 * with its own list, adapter, page counters and first-load flag. loadCareListData fetches one page
 * on a background thread and posts a Message whose what, arg1 and arg2 carry the page count, the
 * action and the tab index; mHandler applies it to that tab. A tab is first loaded with action 1
 * when shown, which then starts a refresh with action 2. Pulling down refreshes page 1, and
 * reaching the end appends the next page with action 3. init must run before initViews, since each
 * adapter wraps the list init created.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.adapter.GuanaiAdapter;
import net.velsaro.app.api.Doc;
import net.velsaro.app.bean.JSONString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareList extends BaseActivity
{
	private AppContext app;
	/**
	 * Per-tab arrays, indexed 0 to 3 in the order of mstrType and the four radio buttons.
	 */
	private List<Doc>[] mListDoc = new List[4];
	private GuanaiAdapter[] mAdapter = new GuanaiAdapter[4];

	private ListView[] mListView = new ListView[4];
	private PullToRefreshListView[] mPullListView = new PullToRefreshListView[4];
	private Handler mHandler = null;
	/**
	 * Page count last reported by the server for each tab; it stays 0 until a reply sets it, which
	 * allows no further pages.
	 */
	private int[] mnPageSize = new int[4];
	/**
	 * Page last requested for each tab, starting at 1.
	 */
	private int[] mnCurPage = { 1, 1, 1, 1 };
	private String[] mstrType = {"careoldman","carewoman","careman","carechild"};
	private TextView tvTitle;
	private int mnType = 0;

	private RadioButton radio_tab1;
	private RadioButton radio_tab2;
	private RadioButton radio_tab3;
	private RadioButton radio_tab4;

	LinearLayout[] tab = new LinearLayout[4];

	/**
	 * Set once a tab's first load has started, so setCurPage loads each tab at most once.
	 */
	boolean[] mbInit = new boolean[4];
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carelist);

		init();

		initViews();
		initData();
	}

	private void init()
	{
		app = (AppContext) getApplicationContext();
		mListDoc[0] = new ArrayList<Doc>();
		mListDoc[1] = new ArrayList<Doc>();
		mListDoc[2] = new ArrayList<Doc>();
		mListDoc[3] = new ArrayList<Doc>();
	}

	private void initViews()
	{
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		radio_tab1 = (RadioButton) findViewById(R.id.radio_tab1);
		radio_tab2 = (RadioButton) findViewById(R.id.radio_tab2);
		radio_tab3 = (RadioButton) findViewById(R.id.radio_tab3);
		radio_tab4 = (RadioButton) findViewById(R.id.radio_tab4);

		radio_tab1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCurPage(0);
			}
		});

		radio_tab2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCurPage(1);
			}
		});

		radio_tab3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCurPage(2);
			}
		});
		radio_tab4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCurPage(3);
			}
		});

		tab[0] = (LinearLayout) findViewById(R.id.tab1);
		tab[1] = (LinearLayout) findViewById(R.id.tab2);
		tab[2] = (LinearLayout) findViewById(R.id.tab3);
		tab[3] = (LinearLayout) findViewById(R.id.tab4);

		initListView(0);
		initListView(1);
		initListView(2);
		initListView(3);
	}

	@SuppressWarnings("unchecked")
	private void initData()
	{
		mHandler = new Handler()
		{
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg)
			{
				// what holds the page count when it is 0 or more, -1 for an AppException in obj,
				// and -2 for a JSON error, which shows no toast. arg1 is the action: 1 is a
				// cached load, 2 is a refresh that replaces the list, and 3 appends the next page.
				int n = msg.arg2;
				if (msg.what >= 0)
				{
					List<Doc> list = (List<Doc>) msg.obj;
					// The reply is applied to the tab that asked for it, held in arg2.
					mnPageSize[n] = msg.what;
					switch (msg.arg1)
					{
						case 1:
						case 2:
							if (list != null)
							{
								Log.i("handleMessage", "handleMessage mnType:" + n);
								mListDoc[n].clear();
								mListDoc[n].addAll(list);
							}
							break;
						case 3:
							if (list != null)
							{
								// Appending keeps only articles whose id is not already in the
								// tab's list, checking each new item against every existing one;
								// an empty list takes the page whole.
								if (mListDoc[n].size() > 0)
								{
									// 去重
									for (Doc article : list)
									{
										boolean b = false;
										for (Doc au : mListDoc[n])
											if (article.getI("id") == au.getI("id"))
											{
												b = true;
												break;
											}
										if (!b)
											mListDoc[n].add(article);
									}
								}
								else
								{
									mListDoc[n].addAll(list);
								}
							}
							break;
					}
					mAdapter[n].notifyDataSetChanged();
					mPullListView[n].onPullDownRefreshComplete();
					mPullListView[n].onPullUpRefreshComplete();
					// More pages remain only while the current page is below the page count: page
					// 2 of 5 allows loading, while page 5 of 5 or a count of 0 stops it.
					mPullListView[n].setHasMoreData(mnCurPage[n] < mnPageSize[n]);
					mPullListView[n].setLastUpdatedLabel(formatDateTime(System.currentTimeMillis()));
					// After an action 1 load succeeds and the device is online, the same page is
					// fetched again with action 2, so a fresh reply replaces the list.
					if (msg.arg1 == 1 && app.isNetworkConnected())
						// 加载服务端数据
						loadCareListData(mstrType[n], mnCurPage[n], mHandler, 2);
				}
				else
				{
					// Only an AppException carries an object to toast. A failed append (action 3)
					// steps the page back, so the next pull-up asks for the same page again.
					if (msg.what == -1)
						((AppException) msg.obj).makeToast(CareList.this);
					// 有异常--显示加载出错
					if (msg.arg1 == 3)
						mnCurPage[n]--;
					mPullListView[n].onPullDownRefreshComplete();
					mPullListView[n].onPullUpRefreshComplete();
				}
			}
		};
		// 加载本地数据

		loadCareListData(mstrType[mnType], mnCurPage[mnType], mHandler, 1);
		// Tab 0 is loaded here and marked; the other tabs wait for their first selection in
		// setCurPage.
		mbInit[mnType] = true;
	}

	private void initListView(final int index)
	{
		mPullListView[index] = new PullToRefreshListView(this);
		// The tab index is stored as the view's tag so the shared refresh callbacks can tell which
		// tab fired.
		mPullListView[index].setTag(Integer.valueOf(index));
		mPullListView[index].setPullLoadEnabled(false);
		mPullListView[index].setScrollLoadEnabled(true);
		mPullListView[index].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				int n = (Integer) refreshView.getTag();
				// Pull-down resets the tab to page 1 and reloads with action 2, which replaces the
				// list.
				mnCurPage[n] = 1;
				loadCareListData(mstrType[n], mnCurPage[n], mHandler, 2);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				int n = (Integer) refreshView.getTag();
				// The next page is requested only while pages remain; the counter goes up before
				// the request and the handler lowers it again if the request fails.
				if (mnCurPage[n] < mnPageSize[n])
				{
					mnCurPage[n]++;
					loadCareListData(mstrType[n], mnCurPage[n], mHandler, 3);
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		mPullListView[index].setLayoutParams(lp);
		tab[index].addView(mPullListView[index]);
		mListView[index] = mPullListView[index].getRefreshableView();
		// The adapter wraps the same list object the handler changes, so notifyDataSetChanged
		// shows those changes.
		mAdapter[index] = new GuanaiAdapter(this, mListDoc[index], R.layout.guanai_list_item);
		mListView[index].setAdapter(mAdapter[index]);
		mListView[index].setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Doc item = (Doc) mAdapter[mnType].getItem(position);
			}
		});

		mListView[index].setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				return true;
			}
		});
	}

	private void setCurPage(int index)
	{
		Log.i("index", "setCurPoint" + index);
		// Indices outside 0 to 3 are ignored; otherwise exactly one tab container is left visible.
		if (index >= 0 && index < 4)
		{
			mnType = index;
			tab[0].setVisibility(index == 0 ? View.VISIBLE : View.GONE);
			tab[1].setVisibility(index == 1 ? View.VISIBLE : View.GONE);
			tab[2].setVisibility(index == 2 ? View.VISIBLE : View.GONE);
			tab[3].setVisibility(index == 3 ? View.VISIBLE : View.GONE);
			if (!mbInit[mnType])
			{
				loadCareListData(mstrType[mnType], mnCurPage[mnType], mHandler, 1);
				mbInit[mnType] = true;
			}
		}
	}

	/**
	 * 加载消息列表
	 * 
	 */
	private void loadCareListData(final String classename, final int pageIndex, final Handler handler, final int action)
	{
		new Thread()
		{
			@SuppressWarnings("unchecked")
			public void run()
			{
				Message msg = new Message();
				msg.what = 0;
				boolean isRefresh = false;
				// isRefresh is true only for action 2 and is passed to getJSONArray with the cache
				// key.
				if (action == 2)
					isRefresh = true;
				HashMap<String, Object> cansu = new HashMap<String, Object>()
				{
					{
						put("action", "getcarenews");
						put("pages", pageIndex);
						put("userid", app.getLoginUid());
						put("classename", classename);
					}
				};
				// The key combines category, page and user id, so each tab, page and user has its
				// own entry.
				final String key = "JSON_getcaretask" + classename + "_pages_" + pageIndex + "_userid_" + app.getLoginUid();
				try
				{
					JSONString j = app.getJSONArray(pageIndex, key, "http://health.example/action/json_201411/care.jsp", isRefresh, cansu);
					// If a non-refresh call returns the text [], the same request is repeated with
					// refresh set to true.
					if (!isRefresh && j.getfanhui().equals("[]"))// 无数据
					{
						j = app.getJSONArray(pageIndex, key, "http://health.example/action/json_201411/care.jsp", true, cansu);
					}
					List<Doc> tasklist = null;
					JSONObject jo = j.getObject();
					// what stays 0 when the reply has no pagesize.
					if (jo.has("pagesize"))
						msg.what = jo.getInt("pagesize");
					// Articles come from the guanai field of the first artArr element, and only
					// when type is the string true; otherwise obj stays null and the handler
					// leaves the list unchanged.
					if (jo.getString("type").equals("true") && jo.has("artArr"))
					{
						JSONArray jar = new JSONArray(jo.getString("artArr"));
						if (jar.length() > 0)
						{
							JSONObject jo2 = jar.getJSONObject(0);
							tasklist = JSONString.getlist(jo2.getString("guanai"));
						}
					}
					msg.obj = tasklist;
				}
				catch (AppException e)
				{
					msg.what = -1;
					e.printStackTrace();
					msg.obj = e;
				}
				catch (JSONException e)
				{
					msg.what = -2;
					e.printStackTrace();
				}
				msg.arg1 = action;
				// The tab index is found from the category name, which callers always take from
				// mstrType, so it is 0 to 3.
				msg.arg2 = Arrays.asList(mstrType).indexOf(classename);
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void setLastUpdateTime()
	{
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView[mnType].setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time)
	{
		// A zero time gives an empty label; any other time is shown as month-day hour:minute.
		if (0 == time)
		{
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
}
