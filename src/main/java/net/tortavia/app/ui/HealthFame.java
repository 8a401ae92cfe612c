/*
 * Shows a screen with a header of rotating ad pages and a grid of keyword tags above a
 * pull-to-refresh list of entries, each of which opens a detail screen. Two worker threads fetch
 * JSON: one gets the header data (tags and ads), and the other gets one page of list entries
 * filtered by the selected keyword. Each thread posts its result to the handler, which runs on the
 * main thread and updates the views. The threads and the handler share the fields page, keyString,
 * isLoad and isLoad2: page counts the loaded pages, keyString holds the active tag, and the two
 * flags block tag taps while a fetch is pending. A timer posts tick messages that the same handler
 * uses to advance the ad pager.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.adapter.AdPagerAdapter2;
import net.velsaro.app.adapter.BaseAdapterHelper;
import net.velsaro.app.adapter.QuickAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthFame extends BaseActivity implements View.OnClickListener {
	private ListView mListView;
	private AppContext app;

	/**
	 * Message codes for the handler: ADDMORE carries a later list page, REF carries the header
	 * data, and REFLIST carries the first list page or a failed list fetch.
	 */
	static final int ADDMORE = 202;
	static final int REF = 100;
	static final int REFLIST = 101;
	PullToRefreshListView mRefreshListView;
	/** ViewPager广告栏 **/
	private ViewPager vpAd;
	/** 适配器 **/
	private AdPagerAdapter2 pagerAdapter;
	/** 广告条容VG **/
	private LinearLayout llContainer;

	/** 广告小点容VG **/
	private LinearLayout llIndicator;
	/** 广告条计时器 **/
	private Timer timer;
	private ImageView[] indicators;// 指示点
	private int currentPager;// 当前的页
	private GridView mGvTag;
	private ArrayAdapter<String> mGvTagAdapter;
	private ArrayList<TextView> textViewslist = new ArrayList<TextView>();

	private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
	private QuickAdapter<HashMap<String, Object>> listAdapter;

	ArrayList<String> mGvTagList;
	LinearLayout linearLayout;

	private int gTagH = 0;
	/**
	 * Number of the last list page shown, 0 before any page. A fetch asks for page + 1, so after
	 * page 1 a pull-up requests page 2.
	 */
	int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_fame);
		app = (AppContext) this.getApplication();
		initView();
		// The header data and the first list page (pages 0, so page 1 is requested, with no
		// keyword) load in parallel threads, and the next call also starts the widget's pull-down
		// refresh.
		loadData(false);
		addListData(false, "", page);
		 mRefreshListView.doPullRefreshing(true, 15);
	}

	private void loadData(final boolean isRef) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Set on the worker thread and cleared by the handler on REF, so tag taps are
				// refused in between.
				isLoad2 = true;
				Message message = new Message();
				try {
					message.obj = getData(isRef);
					message.what = REF;
				} catch (Exception e) {
					e.printStackTrace();
					// A failure still posts REF, with a null obj that initData reports as an error
					// toast.
					message.what = REF;
				}
				handler.sendMessage(message);
			}
		}).start();
	}

	TextView oldtTextView;
	 String keyString = "";
	private void addListData(final boolean isRef,final String keyW ,final int pages) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				isLoad = true;
				Message message = new Message();
				try {
					// The page number is shifted by one here. Pages 0 requests page 1 and is
					// posted as REFLIST, which replaces the list; any other value is posted as
					// ADDMORE, which appends.
					message.obj = getListData(isRef, keyW, pages + 1);
				 if(pages==0){
					    message.what = REFLIST;	   
				 }else{
					    message.what = ADDMORE;
				 }
				} catch (Exception e) {
					e.printStackTrace();
					// On failure obj is null and REFLIST is posted, so the handler shows an error
					// toast and clears isLoad.
					message.obj = null;
					message.what = REFLIST;
				}
				handler.sendMessage(message);
			}
		}).start();

	}

	boolean isLoad = false;
	boolean isLoad2 = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"MM-dd HH:mm");
			// Every message except the ad tick ends both pull states and stamps the refresh label
			// with the current time in MM-dd HH:mm form.
			if (msg.what != 131090) {
				mRefreshListView.onPullDownRefreshComplete();
				mRefreshListView.onPullUpRefreshComplete();
				mRefreshListView.setLastUpdatedLabel(mSimpleDateFormat
						.format(new Date()));
			}
			switch (msg.what) {
			case 131090:
				// Ad tick: advance one page and wrap. For example, with 3 ads page 2 becomes 3,
				// which equals the count, so it returns to 0. Then only the current dot is drawn
				// focused.
				currentPager += 1;
				if (currentPager == pagerAdapter.getCount()) {
					currentPager = 0;
				}
				vpAd.setCurrentItem(currentPager, true);
				for (int i = 0; i < indicators.length; i++) {
					indicators[i].setImageResource(R.drawable.dot_normal);
				}
				indicators[currentPager % pagerAdapter.getCount()]
						.setImageResource(R.drawable.dot_focused);
				break;
			case REF:
				initData((JSONObject) msg.obj);
				isLoad2 = false;

				break;
			case REFLIST:
				// Only a response whose type flag is true is shown. An empty array replaces the
				// list adapter with an empty one and names the keyword in the toast.
				if (msg.obj != null && ((JSONObject) msg.obj).optBoolean("type")) {
					if(((JSONObject) msg.obj).optJSONArray("mingyiArray").length()==0){
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								HealthFame.this.getApplicationContext(),
								R.layout.gv_tag_search_item, R.id.tv_tag_search,
								new ArrayList<String>());
						mListView.setAdapter(adapter);
						Util.showToastS(app, "亲!" + keyString + "没有信息哦");
					}else{
					initDataList(
							((JSONObject) msg.obj).optJSONArray("mingyiArray"),
							((JSONObject) msg.obj).optInt("pages"));
					}
				}
				if (msg.obj == null) {
					Util.showToastS(app, "发生未知错误");
				}
				isLoad = false;

				break;
			case ADDMORE:
				JSONObject json = (JSONObject) msg.obj;
				if (json != null) {
					    // Compares the requested page number, written in by getListData, with the
					    // response's pagesize; past it, nothing is appended.
					    if(json.optInt("pages")>json.optInt("pagesize")){
					    	Util.showToastS(app,"没有更多内容了哦！");
					    	isLoad = false;
					    	return ;
					    }else{
					    	// Setting a new adapter in initDataList resets the scroll position, so
					    	// the first visible position and the top offset of its view are saved
					    	// here and restored afterwards.
					    	int pos = mListView.getFirstVisiblePosition();

					    	Point point = new Point(); 
					    	if (mListView.getChildCount() > 0) {   
					    	    View view = mListView.getChildAt(0);   
					    	    if (view != null) {   
					    	        Rect rect = new Rect();   
					    	        mListView.getChildVisibleRect(view, rect, point);   
					    	    }   
					    	}   
					    	int dis = point.y;  
					    	initDataList(
									((JSONObject) msg.obj).optJSONArray("mingyiArray"),
									((JSONObject) msg.obj).optInt("pages"));
					    	// An empty batch scrolls to the end instead. Index arrayList.size() is
					    	// the last row because the header occupies position 0.
					    	if(json.optJSONArray("mingyiArray").length()==0){
					    		 mListView.setSelection(arrayList.size());
					    	}else{
					    	 mListView.setSelectionFromTop(pos,dis);
					    	}
					    	isLoad = false;
					    }
				 
				}
				break;
			}
		}

	};

	/**
	 * Returns after a toast when the response is missing or its type flag is false, using the
	 * response's msg text if there is one. Otherwise it fills the tag grid and the ad pager.
	 */
	private void initData(JSONObject jsonObject) {
		if (jsonObject == null) {
			Util.showToastS(this, "发生未知错误");
			return;
		}
		if (!jsonObject.optBoolean("type")) {
			Util.showToastS(this, jsonObject.optString("msg", "发生未知错误"));
			return;
		}

		initDataGrid(jsonObject.optJSONObject("kyjson"));
		initAD(jsonObject.optJSONArray("adArray"));

	}

	private void initPullRefreshList() {

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.refreshListView);
		mRefreshListView.setPullLoadEnabled(true);
		mRefreshListView.setPullRefreshEnabled(true);
		// Pull-down reloads the header data and list page 1 for the current keyword, whatever
		// number of pages is loaded; pull-up requests page + 1.
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(true);
				addListData(true,keyString, 0);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				addListData(true,keyString, page);
			}
		});
		mListView = mRefreshListView.getRefreshableView();
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setDivider(getResources().getDrawable(
				android.R.color.transparent));
		mListView.setSelector(android.R.color.transparent);
		mListView.setDividerHeight(Util.dip2px(this, 1));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Position 0 is the header view added in initView, so list row pos maps to
				// arrayList index pos - 1.
				if (pos == 0) {
					return;
				}
				HashMap<String, Object> map = arrayList.get(pos - 1);
				Intent intent = new Intent(HealthFame.this,
						HealthFameCout.class);
				// HealthFameCout reads these four extras. All values come from optString with an
				// empty default, so none of them is null.
				intent.putExtra("content", (String) map.get("content"));
				intent.putExtra("bigfile", (String) map.get("bigfile"));
				intent.putExtra("jg_id", (String) map.get("jg_id"));
				intent.putExtra("newstitle", (String) map.get("newstitle"));
				startActivity(intent);
			}
		});
	}

	JSONObject getData(boolean isRef) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getMingyiIndex");
		params.put("userid", app.getLoginUid() + "");
		String key = Util.MD5Lower16("http://api.example/action/json_201411/healthserver.jsp"
				+ params.get("action").toString()
				+ params.get("userid").toString());
		JSONObject jsonObject = app.getJSONObject(key, "http://api.example/action/json_201411/healthserver.jsp",
				isRef, params);
		return jsonObject;
	}

	JSONObject getListData(boolean isRef,String keyW,int pages) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "getMingyiList");
		params.put("userid", app.getLoginUid() + "");
		params.put("pages", pages + "");
		// The keyword is URL-encoded as UTF-8 before it goes into the request parameters.
		params.put("keyword", URLEncoder.encode(keyW, "utf-8"));
		String key = Util.MD5Lower16("http://api.example/action/json_201411/healthserver.jsp"
				+ params.get("action").toString()
				+ params.get("userid").toString());
		JSONObject jsonObject = app.getJSONObject(key, "http://api.example/action/json_201411/healthserver.jsp",
				isRef, params);
		// The requested page number is written into the response under pages, replacing any such
		// field from the server, so the handler and initDataList know which page this batch is.
		if(jsonObject!=null){
			jsonObject.put("pages", pages);
		}
		return jsonObject;
	}

	private void initAD(JSONArray jsonArray) {
		if (jsonArray == null) {
			return;
		}
		// The whole ad array is passed to the adapter as a JSON string, and the number of dots
		// then follows the adapter's count.
		pagerAdapter = new AdPagerAdapter2(this, jsonArray.toString());
		vpAd.setAdapter(pagerAdapter);
		/** 初始化底部指示点 **/
		indicators = new ImageView[pagerAdapter.getCount()];
		// One 10x10 pixel LayoutParams with 10-pixel left and right margins is shared by all the
		// dots.
		LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(10, 10);
		// 四个参数按顺序分别是左上右下
		margin.setMargins(10, 0, 10, 0);
		llIndicator.removeAllViewsInLayout();
		for (int i = 0; i < indicators.length; i++) {
			indicators[i] = new ImageView(this);
			indicators[i].setLayoutParams(margin);
			indicators[i].setImageResource(R.drawable.dot_normal);
			llIndicator.addView(indicators[i]);
		}
		currentPager = 0;
		// With no ads, the timer and any queued ticks are dropped, so the tick handling never
		// indexes an empty dot array.
		if (indicators.length == 0) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			handler.removeMessages(131090);
			return;
		}
		indicators[currentPager].setImageResource(R.drawable.dot_focused);
		/** 广告自动轮播 **/
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(131090);
			}
		}, 5000, 5000);
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText("名医名院");
		linearLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.health_fame_list_hand, null);
		// initPullRefreshList assigns mListView, so it must run before the header is added. The
		// header is added before any adapter is set, which ListView on older platform versions
		// requires.
		initPullRefreshList();
		mListView.addHeaderView(linearLayout);
		vpAd = (ViewPager) linearLayout.findViewById(R.id.service_vp_ad);
		llIndicator = (LinearLayout) linearLayout
				.findViewById(R.id.service_ll_indicator);
		mGvTag = (GridView) linearLayout.findViewById(R.id.gv_tag_search);
		mGvTag.setVisibility(View.VISIBLE);
		mGvTag.setSelector(android.R.color.white);
	}

	private void initDataGrid(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		// The grid is built only once: when it already holds more than one tag, later header
		// reloads leave it and the selected tag as they are.
		if (mGvTagList != null && mGvTagList.size() > 1) {
			return;
		}
		mGvTagList = new ArrayList<String>();
		// Reads keys ky1 to kyN, where N is the object's key count; for example, 3 keys give ky1,
		// ky2 and ky3. A missing key yields an empty tag.
		for (int i = 0; i < jsonObject.length(); i++) {
			mGvTagList.add(jsonObject.optString("ky" + (i + 1), ""));
		}

		mGvTagAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.gv_tag_search_item, R.id.tv_tag_search, mGvTagList);
		mGvTag.setAdapter(mGvTagAdapter);
		mGvTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (isLoad || isLoad2) {
					Util.showToastS(getApplicationContext(), "亲！请等我忙完再操作吧");
					return;
				}
				LinearLayout linearLayout = (LinearLayout) v;
				TextView textView = (TextView) linearLayout
						.findViewById(R.id.tv_tag_search);

				// Tapping a new tag highlights it and makes its text the keyword, while tapping
				// the highlighted tag again clears both. Either way a pull-down refresh is then
				// started to reload the list.
				if (oldtTextView != null) {
					oldtTextView.setBackgroundResource(R.drawable.gv_tag_search_item_bg);
				}
				if (textView != oldtTextView) {
					textView.setBackgroundColor(getResources().getColor(
							R.color.base));
					keyString = textView.getText().toString();
					oldtTextView = textView;
				} else {
					keyString = "";
					oldtTextView = null;
				}
				mRefreshListView.doPullRefreshing(true, 15);
			}
		});

	}

	private void initDataList(JSONArray jsonArray, int pages) {
		if(jsonArray==null){
			return;
		}
		// Page 1 replaces the list and later pages append; page then becomes the batch's page
		// number.
		if (pages == 1) {
			arrayList.clear();
			page = 0;
		}
		page = pages;
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			if (jsonObject != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", jsonObject.optString("id", ""));
				map.put("newstitle", jsonObject.optString("newstitle", ""));
				map.put("bigfile", jsonObject.optString("bigfile", ""));
				map.put("jg_id", jsonObject.optString("jg_id", ""));
				map.put("smallfile", jsonObject.optString("smallfile", ""));
				map.put("classnavicontent",
						jsonObject.optString("classnavicontent", ""));
				map.put("content", jsonObject.optString("content", ""));
				arrayList.add(map);
			}
		}
		// A new adapter is built and set for each batch, which is why the handler restores the
		// scroll position after appending.
		listAdapter = new QuickAdapter<HashMap<String, Object>>(
				this.getApplicationContext(),
				R.layout.health_fame_list_cell, arrayList) {
			@Override
			protected void convert(BaseAdapterHelper helper,
					HashMap<String, Object> item) {
				helper.setText(R.id.item_title, (String) item.get("newstitle"));
				helper.setText(R.id.item_cout,
						(String) item.get("classnavicontent"));
				helper.setImageUrl(R.id.item_image,
						(String) item.get("smallfile"));
			}
		};

		mListView.setAdapter(listAdapter);
	}

	@Override
	protected void onDestroy() {
		// Stops the ad timer and drops queued ticks so that none reaches the handler after the
		// activity is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler.removeMessages(131090);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only tv_title is handled, and clicking it closes the screen.
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;

		default:
			break;
		}

	}

}
