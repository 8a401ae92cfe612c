package net.velsaro.app.bean;

import java.io.IOException;
import java.io.InputStream;

import net.tortavia.app.AppException;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a server call. Replies follow {"type": true|false, "msg": "...", "code": 1|0},
 * optionally with one extra field that the caller names (artJson, mem_headpic, problem_id ...).
 * OK() follows "type", so a code the caller sets afterwards does not change it.
 */
public class Result extends Entity {

	private static final long serialVersionUID = 1L;

	private boolean ok;
	private int code;
	private String message = "";
	private String exMessage = "";
	private Object object;

	public boolean OK() {
		return ok;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Stores a number of the caller's own (for example the id of the row the request was about)
	 * as the code, so that whoever receives this result reads it back with getCode().
	 */
	public void setExCode(int exCode) {
		this.code = exCode;
	}

	/** The extra field named in fromJSONExObject, as text. */
	public String getExMessage() {
		return exMessage;
	}

	/** The extra field named in fromJSONExObject, as found (a JSONObject, a String, a number ...). */
	public Object getObject() {
		return object;
	}

	public static Result fromJSON(String json) throws AppException {
		try {
			return fromJSONObject(new JSONObject(json));
		} catch (JSONException e) {
			throw AppException.xml(e);
		}
	}

	public static Result fromJSONExObject(String json, String exName) throws AppException {
		try {
			JSONObject jsonObject = new JSONObject(json);
			Result res = fromJSONObject(jsonObject);
			if (exName != null && exName.length() > 0 && jsonObject.has(exName)) {
				res.object = jsonObject.opt(exName);
				res.exMessage = jsonObject.optString(exName);
			}
			return res;
		} catch (JSONException e) {
			throw AppException.xml(e);
		}
	}

	/**
	 * Reads a {"result": {"errorCode": n, "errorMessage": "..."}} reply (errorCode and errorMessage
	 * may also stand at the top level). errorCode 1 is success; a reply without errorCode gives
	 * code -1.
	 */
	public static Result parse(InputStream inputStream) throws IOException, AppException {
		try {
			JSONObject jsonObject = new JSONObject(StringUtils.inputStream2String(inputStream));
			JSONObject node = jsonObject.optJSONObject("result");
			if (node == null) {
				node = jsonObject;
			}
			Result res = new Result();
			res.code = node.optInt("errorCode", jsonObject.optInt("errorCode", -1));
			res.message = node.optString("errorMessage", jsonObject.optString("errorMessage", jsonObject.optString("msg", "")));
			res.ok = res.code == 1;
			return res;
		} catch (JSONException e) {
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}
	}

	private static Result fromJSONObject(JSONObject jsonObject) {
		Result res = new Result();
		res.ok = jsonObject.optBoolean("type", false);
		res.code = jsonObject.optInt("code", res.ok ? 1 : 0);
		res.message = jsonObject.optString("msg", "");
		return res;
	}
}
