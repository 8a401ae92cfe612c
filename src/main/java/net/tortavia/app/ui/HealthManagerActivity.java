/*
 * Shows the logged-in user's name and avatar above a list of health service entries that open web
 * pages. buildMenuItems pairs each title from one string array with the icon id at the same index
 * of a typed array and stores them as maps under title and img; ItemAdapter renders that list.
 * onItemSelected reads the titles field filled by buildMenuItems, so the items must be built
 * before a selection arrives. openWebPage appends the account as a token and starts
 * PhoneCareService.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.adapter.ItemAdapter;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

public class HealthManagerActivity extends BaseActivity
{
	private ImageView headerBg;
	private TextView titleText;
	private ImageView extraImage, avatarView;

	private TextView nameText, subtitleText;
	private User userInfo;
	private AppContext appContext;
	private String[] titles;
	private ListView listView;
	private BitmapManager imageLoader;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List items;
	private List buildMenuItems()
	{
		Map<String, String> temp;
		titles = getResources().getStringArray(R.array.health_manager_triad_name_list);

		TypedArray icons = getResources().obtainTypedArray(R.array.health_manager_triad_icon_list);
		int icon = 0;
		List list = null;
		if (titles != null)
		{
			list = new ArrayList();
			for (int index = 0; index < titles.length; index++)
			{
				// A missing icon entry yields 0, which is stored as "0".
				icon = icons.getResourceId(index, 0);// 获得id值
				temp = new HashMap();
				temp.put("title", titles[index]);
				// The resource id is stored as decimal text, because the map holds only strings.
				temp.put("img", icon + "");
				list.add(temp);
			}
		}
		// A TypedArray must be recycled after use; this happens once every id is read.
		icons.recycle();
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appContext = (AppContext) getApplication();
		// The result is dereferenced below without a null check, unlike in openWebPage.
		userInfo = appContext.getLoginInfo();

		setContentView(R.layout.activity_health_manager);
		imageLoader = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.icon_default));
		items = buildMenuItems();

		headerBg = (ImageView) findViewById(R.id.header_title_bg);
		titleText = (TextView) findViewById(R.id.header_title);
		extraImage = (ImageView) findViewById(R.id.image);
		nameText = (TextView) findViewById(R.id.user_center_name);
		avatarView = (ImageView) findViewById(R.id.user_avatar);
		subtitleText = (TextView) findViewById(R.id.user_center_subhead);

		headerBg.setImageResource(R.drawable.bar_top);
		titleText.setText(R.string.health_manager_1);

		extraImage.setVisibility(View.GONE);

		// Falls back to the account when the name is null or empty.
		if (userInfo.getName() != null && userInfo.getName().length() > 0)
		{
			nameText.setText(userInfo.getName());
		}
		else
		{
			nameText.setText(userInfo.getAccount());
		}

		String headPic = userInfo.getFace();
		// The avatar is loaded only for a non-empty face URL; otherwise the layout's own image
		// stays.
		if (!StringUtils.isEmpty(headPic))
		{
			imageLoader.loadBitmap(headPic, avatarView);
		}

		subtitleText.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.user_center_list);

		ItemAdapter adapter = new ItemAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener(this));
	}


	private void openWebPage(String url, String title)
	{
		if (userInfo != null)
		{
			String token = userInfo.getAccount();
			Intent i = new Intent(HealthManagerActivity.this, PhoneCareService.class);
			// The base URLs already carry a query, so the token becomes one more parameter:
			// "...?target=/x" turns into "...?target=/x&token=" plus the account, unencoded.
			i.putExtra("http", url + "&token=" + token);
			i.putExtra("title", title);
			startActivity(i);
		}
	}

	public void onItemSelected(int menuId)
	{
		// menuId indexes titles, so it follows the list position; ids other than 0 to 2 do
		// nothing.
		switch (menuId)
		{
		case 0:
			openWebPage("http://health.partner.example/app/tokenredirect?target=/my/order/list", titles[menuId]);
			break;
		case 1:
			openWebPage("http://health.partner.example/app/tokenredirect?target=/my/medicalrecord/patientlist",
					titles[menuId]);
			break;
		case 2:
			openWebPage("http://health.partner.example/app/tokenredirect?target=/my/bconsult/list", titles[menuId]);
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Takes a View so it fits an android:onClick handler; it only closes the activity.
	 */
	public void openMenu(View view)
	{
		finish();
	}

}
