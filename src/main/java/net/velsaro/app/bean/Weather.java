package net.velsaro.app.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import jk.himoli.com.cn.R;

import net.velsaro.app.api.StringUtil;

/**
 * One day's weather of a region, and the region table the profile screens choose from. A region
 * code is provinceCode * 10000 + cityCode * 100 + areaCode, which is the city number the weather
 * service answers for (101010100 is Beijing).
 */
public class Weather {

	/** host and paths of the weather service: current wind, and the day's forecast */
	private static final String WEATHER_HOST = "http://service.example";
	private static final String WEATHER_SK = WEATHER_HOST + "/weather/sk/";
	private static final String WEATHER_CITYINFO = WEATHER_HOST + "/weather/cityinfo/";

	public String city;
	public String cityid;
	/** temperatures such as "25℃" */
	public String temp1;
	public String temp2;
	public String weather1;
	/** icon names such as "d0.gif" */
	public String img1;
	public String img2;
	/** wind direction and force */
	public String wind1;
	public String fl1;

	/** province name → (city name → region code), in display order */
	public static Map<String, Map<String, Integer>> map = new LinkedHashMap<String, Map<String, Integer>>();

	static {
		addCity("北京", "北京", 101010100);
		addCity("北京", "海淀", 101010200);
		addCity("北京", "朝阳", 101010300);
		addCity("上海", "上海", 101020100);
		addCity("上海", "闵行", 101020200);
		addCity("上海", "宝山", 101020300);
		addCity("天津", "天津", 101030100);
		addCity("重庆", "重庆", 101040100);
		addCity("江苏", "南京", 101190101);
		addCity("江苏", "无锡", 101190201);
		addCity("江苏", "苏州", 101190401);
		addCity("湖北", "武汉", 101200101);
		addCity("浙江", "杭州", 101210101);
		addCity("浙江", "宁波", 101210401);
		addCity("浙江", "温州", 101210701);
		addCity("四川", "成都", 101270101);
		addCity("广东", "广州", 101280101);
		addCity("广东", "深圳", 101280601);
		addCity("广东", "珠海", 101280701);
		addCity("广东", "佛山", 101280800);
		addCity("广东", "东莞", 101281601);
	}

	private static void addCity(String province, String city, int code) {
		Map<String, Integer> cities = map.get(province);
		if (cities == null) {
			cities = new LinkedHashMap<String, Integer>();
			map.put(province, cities);
		}
		cities.put(city, code);
	}

	/**
	 * The province and city names of a region code. A code not in the table falls back to a city
	 * of the same province and city number (101280100 gives 广州), then to the province alone, then
	 * to two empty names.
	 */
	public static String[] getAddress(int code) {
		String[] sameCity = null;
		String[] sameProvince = null;
		for (Map.Entry<String, Map<String, Integer>> province : map.entrySet()) {
			for (Map.Entry<String, Integer> city : province.getValue().entrySet()) {
				int c = city.getValue();
				if (c == code) {
					return new String[] { province.getKey(), city.getKey() };
				}
				if (sameCity == null && c / 100 == code / 100) {
					sameCity = new String[] { province.getKey(), city.getKey() };
				}
				if (sameProvince == null && c / 10000 == code / 10000) {
					sameProvince = new String[] { province.getKey(), "" };
				}
			}
		}
		if (sameCity != null) {
			return sameCity;
		}
		if (sameProvince != null) {
			return sameProvince;
		}
		return new String[] { "", "" };
	}

	public static boolean containsCityCode(int code) {
		for (Map<String, Integer> cities : map.values()) {
			if (cities.containsValue(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The drawable of a weather icon name: "d1.gif" is R.drawable.d1. A night icon without its
	 * own drawable ("n1") uses the day one ("d1"); an unknown name gives 0.
	 */
	public static int getImageResid(String img) {
		if (img == null) {
			return 0;
		}
		String name = img.trim();
		int dot = name.indexOf('.');
		if (dot >= 0) {
			name = name.substring(0, dot);
		}
		int resid = StringUtil.getResourceId(R.drawable.class, name);
		if (resid == 0 && name.startsWith("n")) {
			resid = StringUtil.getResourceId(R.drawable.class, "d" + name.substring(1));
		}
		return resid;
	}

	/** the current conditions (wind) of a region */
	public static String getWeatherURLsk(int code) {
		return WEATHER_SK + code;
	}

	/** the day's forecast of a region: city, temperatures, weather text and icons */
	public static String getWeatherURLcityinfo(int code) {
		return WEATHER_CITYINFO + code;
	}
}
