/*
 * Shows one card that pairs the current family member's weather with an optional care-sharing
 * prompt. onCreate reads the "arguments" JSON, packs the member's province, city and area into a
 * region code, and looks that code up in the fragment's weather cache. onCreateView fills the
 * weather views from a cache hit, or otherwise starts ShenghuoLoadTask with the code. It then
 * fills the prompt from adInfo, or else starts refresh(false). Option submits and refreshes each
 * run on a new thread.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.ui.MyFamily;
import net.velsaro.app.bean.Weather;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentShenghuo extends Fragment {

	TextView cityText, temperatureView, descView, windView, summaryView,
			titleView;
	ImageView iconView;
	ImageView picView;
	JSONObject argumentsJson, familyInfo, adInfo;
	Weather weatherInfo;
	Button primaryButton;
	Button secondaryButton;
	AppContext appContext;
	Context context;
	BitmapManager imageLoader;

	private int regionCode;
	private String[] regionNames;
	SparseArray weatherCache;
	long lastUpdate;

	/**
	 * The listener receives option before contentUserId, the reverse of this method's parameter
	 * order.
	 */
	final View.OnClickListener createOptionClickListener(int contentUserId,
			int option, int actionCode) {
		return new ShenghuoClickListener(this, option, contentUserId,
				actionCode);
	}

	/**
	 * The runnable takes opt_id first, then opt_type and option, so the order here differs from
	 * the one passed on.
	 */
	final void submitOption(int opt_type, int option, int opt_id) {
		new Thread(new ShenghuoOptionRunnable(this, opt_id, opt_type, option))
				.start();
	}

	/**
	 * Returns at once, and every call starts its own thread.
	 */
	public void refresh(boolean force) {
		new Thread(new ShenghuoRefreshRunnable(this, force)).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.widget_dface));

		weatherCache = new SparseArray();
		regionNames = new String[Weather.map.keySet().size()];
		Weather.map.keySet().toArray(regionNames);
		try {
			// Missing arguments or invalid JSON throw before familyInfo is set, so the rest of the
			// block is skipped and familyInfo stays null.
			argumentsJson = new JSONObject(getArguments().getString("arguments"));
			// Missing keys fall back to 10101, 1 and 0, giving 10101*10000 + 1*100 + 0 =
			// 101010100. With no current member, optInt throws a NullPointerException, which is
			// caught; regionCode stays 0 and the later load task is skipped.
			familyInfo = MyFamily.currentMember;
			// province, city and area packed into one region code
			regionCode = familyInfo.optInt("mem_province", 10101) * 10000
					+ familyInfo.optInt("mem_city", 1) * 100
					+ familyInfo.optInt("mem_area", 0);

			weatherInfo = ((Weather) weatherCache.get(regionCode));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	Handler handler = new ShenghuoHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		appContext = (AppContext) context.getApplicationContext();

		View view = inflater.inflate(R.layout.item_card_weather, null);
		cityText = (TextView) view.findViewById(R.id.tv_item_weather_city);
		temperatureView = (TextView) view
				.findViewById(R.id.tv_item_weather_temperature);
		descView = (TextView) view
				.findViewById(R.id.tv_item_weather_desc);
		windView = (TextView) view.findViewById(R.id.tv_item_weather_wind);
		iconView = (ImageView) view
				.findViewById(R.id.iv_item_weather_icon);

		summaryView = (TextView) view.findViewById(R.id.tv_card_shenghuo_summary);
		titleView = (TextView) view
				.findViewById(R.id.tv_card_shenghuo_title);
		picView = (ImageView) view.findViewById(R.id.iv_card_shenghuo_pic);
		primaryButton = (Button) view
				.findViewById(R.id.btn_card_shenghuo_primary_option);
		secondaryButton = (Button) view
				.findViewById(R.id.btn_card_shenghuo_secondary_option);

		if (this.weatherInfo != null) {
			cityText.setText(" " + weatherInfo.city);
			// Both values must be integers once ℃ is removed, or parseInt throws. The lower value
			// comes first: "30℃" and "20℃" show as "20℃~30℃", and equal values keep temp1 first.
			int highTemp = Integer.parseInt(weatherInfo.temp1.replace("℃",
					""));
			int lowTemp = Integer
					.parseInt(weatherInfo.temp2.replace("℃", ""));
			if (lowTemp < highTemp) {
				temperatureView.setText(weatherInfo.temp2 + "~"
						+ weatherInfo.temp1);
			} else {
				temperatureView.setText(weatherInfo.temp1 + "~"
						+ weatherInfo.temp2);
			}
			descView.setText(weatherInfo.weather1);
			this.windView.setText(weatherInfo.wind1 + "，风力"
					+ weatherInfo.fl1);
			iconView.setImageResource(Weather.getImageResid(weatherInfo.img1));
		}else if(this.familyInfo != null){
			// Reached only with no cached entry and a member present; the task receives the packed
			// region code.
			new ShenghuoLoadTask(this).execute(new Integer[]{regionCode});
		}
		
		// The prompt needs adInfo with "type" true; without it, a background refresh runs instead.
		if (this.adInfo != null && this.adInfo.optBoolean("type", false)) {
			titleView.setText(adInfo.optString("title"));

			String picUrl = adInfo.optString("pic_file");
			if (!StringUtils.isEmpty(picUrl) && picUrl.startsWith("http://")) {
				imageLoader.loadBitmap(picUrl, picView);
			}

			// opt_type 0 shows one button with option 2, 1 shows the finished text with no
			// buttons, and 2 shows two buttons with options 1 and 0. Any other value leaves the
			// summary and buttons untouched.
			if (adInfo.optInt("opt_type", 0) == 0) {
				summaryView.setText(adInfo.optString("summary"));
				primaryButton.setVisibility(View.VISIBLE);
				secondaryButton.setVisibility(View.GONE);
				primaryButton.setText("现在就去");
				secondaryButton.setText("下次再去");
				primaryButton
						.setOnClickListener(createOptionClickListener(adInfo.optInt("content_user_id"), 2, 131114));
			} else if (adInfo.optInt("opt_type", 0) == 1) {
				summaryView.setText("完成关爱分享！");
				primaryButton.setVisibility(View.GONE);
				secondaryButton.setVisibility(View.GONE);
			} else if (adInfo.optInt("opt_type", 0) == 2) {
				summaryView.setText("完成关爱分享了吗？");
				primaryButton.setVisibility(View.VISIBLE);
				secondaryButton.setVisibility(View.VISIBLE);
				primaryButton.setText("完成了");
				secondaryButton.setText("还没有");

				primaryButton
						.setOnClickListener(createOptionClickListener(adInfo.optInt("content_user_id"), 1, 131113));
				secondaryButton
						.setOnClickListener(createOptionClickListener(adInfo.optInt("content_user_id"), 0, 131115));
			}
		} else {
			this.refresh(false);
		}

		return view;
	}

}
