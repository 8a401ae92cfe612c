package net.velsaro.app.widget;

import android.os.AsyncTask;

import net.tortavia.app.AppException;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Weather;

/**
 * Loads the weather of a region code for FragmentShenghuo, keeps it in the fragment's cache and
 * has the card shown again with it.
 */
class ShenghuoLoadTask extends AsyncTask<Integer, Void, Weather> {

	private FragmentShenghuo fragment;
	private int regionCode;

	ShenghuoLoadTask(FragmentShenghuo fragment) {
		this.fragment = fragment;
	}

	@Override
	protected Weather doInBackground(Integer... codes) {
		regionCode = codes[0];
		try {
			return ApiClient.getWeather(fragment.appContext, regionCode);
		} catch (AppException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Weather weather) {
		if (weather != null) {
			fragment.weatherCache.put(regionCode, weather);
			fragment.weatherInfo = weather;
			fragment.handler.sendEmptyMessage(ShenghuoHandler.SHOW);
		}
	}
}
