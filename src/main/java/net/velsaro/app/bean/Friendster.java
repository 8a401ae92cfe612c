package net.velsaro.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.tortavia.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circle the user belongs to (jigou.jsp getsterlist).
 */
public class Friendster extends Entity {

	private static final long serialVersionUID = 1L;

	private String name = "";

	public String getName() {
		return name;
	}

	/**
	 * Reads {"type": true, "sterArr": [{"fs_id"|"id", "name"|"fs_name"}]}. A false type gives an
	 * empty list; a missing type or malformed text ends as AppException.
	 */
	public static List<Friendster> fromJSON(String json) throws AppException {
		List<Friendster> list = new ArrayList<Friendster>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getBoolean("type")) {
				JSONArray array = jsonObject.optJSONArray("sterArr");
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					Friendster friendster = new Friendster();
					friendster.id = object.optInt("fs_id", object.optInt("id", 0));
					friendster.name = object.optString("name", object.optString("fs_name", ""));
					list.add(friendster);
				}
			}
			return list;
		} catch (JSONException e) {
			throw AppException.xml(e);
		}
	}
}
