/*
 * Shows a member's blood glucose history in a pager with one page per month and the shown month in
 * a title label. onCreate asks loadData for the current yyyy-MM month. loadData fetches JSON on a
 * worker thread and posts it to the handler, which fills months from monthArr, drops old page
 * fragments and installs a new PressurePagerAdapter opened on months[0]. Pages run in reverse of
 * the months array, so the listener, arrow buttons and month dialog convert with months.length - 1
 * - x. The fragment array is shared by the handler and the adapter, which allocates it.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloodGlucoseHistory extends FragmentActivity
{
	private AppContext					app;
	private PopupMenu					popupMenu;
	private ViewPager					viewPager;
	private PressurePagerAdapter		pagerAdapter;
	private TextView					tvTime, tvBack;

	private String[]							months;
	/**
	 * Page fragments indexed by pager position, reallocated by each new PressurePagerAdapter to
	 * months.length entries.
	 */
	private BloodGlucoseFragmentHistory[]	fragment;
	private JSONObject					pressureData;

	/**
	 * Last position reported by onPageSelected; the arrow buttons step from it.
	 */
	private int							currentPage	= 0;
	private long						refreshTime;
	private Handler						handler;
	private SimpleDateFormat			dateFormat	= new SimpleDateFormat("yyyy-MM-dd");
	private String						currentMonth;
	private ProgressBar					progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		setContentView(R.layout.heath_data_page);

		((TextView) findViewById(R.id.health_tv_title)).setText("血糖历史数据");
		findViewById(R.id.health_ib_more).setVisibility(View.GONE);
		viewPager = (ViewPager) findViewById(R.id.health_vp);
		tvTime = (TextView) findViewById(R.id.health_tv_time);
		progressBar = (ProgressBar) findViewById(R.id.health_pb);
		tvBack = (TextView) findViewById(R.id.health_tv_backtoday);

		handler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what)
				{
					// Reply posted by loadData, whose obtainMessage(0x20009) is this same value
					// written in hex.
					case 131081:
						if (msg.obj != null)
						{
							pressureData = (JSONObject) msg.obj;
							if (pressureData.optBoolean("type", false))
							{
								long now = new Date().getTime();
								BloodGlucoseHistory.this.refreshTime = pressureData.optLong("refresh_time", now);
								// If the response's refresh time is more than 24*60*60 = 86400
								// seconds before now and a network is available, a forced reload
								// starts. It uses currentMonth before it is reassigned below, and
								// its reply comes back through this same case.
								if ((now / 1000 - refreshTime) > 24 * 60 * 60 && app.isNetworkConnected())
								{
									loadData(true, currentMonth);
								}

								JSONArray monthArr = pressureData.optJSONArray("monthArr");
								months = new String[monthArr.length()];
								if (monthArr.length() > 0)
								{
									for (int i = 0; i < monthArr.length(); i++)
									{
										JSONObject month = monthArr.optJSONObject(i);
										months[i] = month.optString("month");
									}

									currentMonth = months[0];
									tvTime.setText(currentMonth);
									// Fragments from an earlier adapter are removed first.
									// FragmentPagerAdapter otherwise finds existing fragments by
									// pager id and position and reattaches them without calling
									// getItem, so pages would keep their old months.
									if (fragment != null)
									{
										FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
										for (int i = 0; i < fragment.length; i++)
										{
											if (fragment[i] != null)
												fragmentTransaction.remove(fragment[i]);
										}
										try
										{
											// The reply arrives asynchronously, possibly after the
											// activity state was saved, when a plain commit would
											// throw.
											fragmentTransaction.commitAllowingStateLoss();
										}
										catch (IllegalStateException e)
										{
											e.printStackTrace();
										}
									}
									// Must come after months is filled, because the constructor
									// sizes fragment from months.length.
									pagerAdapter = new PressurePagerAdapter(getSupportFragmentManager());
									viewPager.setAdapter(pagerAdapter);
									// Opens on the last page, which shows months[0]; with three
									// months, page 2 shows months[0] and page 0 shows months[2].
									viewPager.setCurrentItem(months.length - 1);
								}
								else
								{
									Util.toastS(BloodGlucoseHistory.this, R.string.no_data);
								}
							}
							else
							{
								Util.toastS(BloodGlucoseHistory.this, pressureData.optString("msg", getString(R.string.unknow_error)));
							}
						}
						else
						{
							Util.toastS(BloodGlucoseHistory.this, R.string.load_failed);
						}
						progressBar.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			};
		};

		long now = new Date().getTime();
		// The first 7 characters of yyyy-MM-dd give the yyyy-MM month used for the first request.
		this.currentMonth = dateFormat.format(new Date(now)).substring(0, 7);
		loadData(false, currentMonth);
		tvTime.setText(currentMonth);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				currentPage = position;
				// Position p shows months[length - 1 - p], the same mapping getItem uses.
				tvTime.setText(months[months.length - 1 - position]);
				// The back-to-today label is hidden only on the last page, which holds months[0].
				if (position == months.length - 1)
					tvBack.setVisibility(View.GONE);
				else
					tvBack.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int status)
			{
			}
		});

		// The popup is anchored to the more button, which onCreate hid. The record entry opens
		// BloodPressureRecord with request code 4, and the other entries only show a short toast.
		popupMenu = new PopupMenu(this, R.layout.health_data_popup_menu, findViewById(R.id.health_ib_more));
		int ids[] = new int[] { R.id.popup_ll_record, R.id.popup_ll_history, R.id.popup_ll_ranking, R.id.popup_ll_share };
		popupMenu.setOnClickListener(ids, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.popup_ll_record:
						startActivityForResult(new Intent(BloodGlucoseHistory.this, BloodPressureRecord.class), 4);
					break;
					case R.id.popup_ll_history:
						Util.toastS(BloodGlucoseHistory.this, "history");
					break;
					case R.id.popup_ll_ranking:
						Util.toastS(BloodGlucoseHistory.this, "ranking");
					break;
					case R.id.popup_ll_share:
						Util.toastS(BloodGlucoseHistory.this, "share");
					break;
				}
				popupMenu.dismiss();
			}
		});
	}

	/**
	 * Does nothing when no member is selected. Otherwise a worker thread calls app.getJSONObject
	 * with a key made of the action, user id and month, passing isRefresh through. An exception
	 * leaves msg.obj null, which the handler reports as a load failure. The progress bar is shown
	 * here and hidden by the handler.
	 */
	public void loadData(final boolean isRefresh, final String month)
	{
		if (IndexActivity.currentMember != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Message msg = handler.obtainMessage(0x20009);
					String key = "xuetanglist" + IndexActivity.currentMember.get("key_userid") + month;
					HashMap<String, Object> params = new HashMap<String, Object>()
					{
						{
							put("action", "xuetanglist");
							put("userid", IndexActivity.currentMember.get("key_userid"));
							put("month", month);
						}
					};
					try
					{
						msg.obj = app.getJSONObject(key, "http://api.health.example/action/json/xuetang.jsp", isRefresh, params);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}).start();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dispatches clicks by view id; left and right move one page from currentPage and toast
	 * no_more at either end.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.health_tv_title:
				finish();
			break;
			case R.id.health_ib_more:
				popupMenu.show();
				break;
			case R.id.health_ib_left:
				if (currentPage > 0)
				{
					viewPager.setCurrentItem(currentPage - 1);
				}
				else
				{
					Util.toastS(this, R.string.no_more);
				}
			break;
			case R.id.health_rl_time:
				if (months != null && months.length > 0)
				{
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					// The dialog lists months in array order, so item which maps to page
					// months.length - 1 - which, and the jump is skipped when that page is already
					// shown.
					b.setItems(months, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (pagerAdapter != null && viewPager.getCurrentItem() != months.length - 1 - which)
							{
								viewPager.setCurrentItem(months.length - 1 - which);
							}
						}
					}).show();
				}
			break;
			case R.id.health_tv_backtoday:
				viewPager.setCurrentItem(months.length - 1);
			break;
			case R.id.health_ib_right:
				if (months != null && currentPage < months.length - 1)
				{
					viewPager.setCurrentItem(currentPage + 1);
				}
				else
				{
					Util.toastS(this, R.string.no_more);
				}
			break;
		}
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Creates pages lazily and records each fragment it attaches in the activity's fragment array.
	 */
	public class PressurePagerAdapter extends FragmentPagerAdapter
	{

		public PressurePagerAdapter(FragmentManager fm)
		{
			super(fm);
			fragment = new BloodGlucoseFragmentHistory[months.length];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// super may return a fragment already held by the FragmentManager without calling
			// getItem; storing it keeps the array matching the attached pages.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof BloodGlucoseFragmentHistory)
				fragment[position] = (BloodGlucoseFragmentHistory) obj;
			return obj;
		}

		@Override
		public Fragment getItem(int position)
		{
			if (fragment[position] == null)
				fragment[position] = BloodGlucoseFragmentHistory.newInstance(months[months.length - position - 1]);
			return fragment[position];
		}

		@Override
		public int getCount()
		{
			return months.length;
		}

	}
}
