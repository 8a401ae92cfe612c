package net.velsaro.app.bean;

import java.io.IOException;
import java.io.InputStream;

import net.tortavia.app.AppException;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user (or a member being edited): account, profile and region. The region code of
 * the weather table is provinceCode * 10000 + cityCode * 100 + areaCode.
 */
public class User extends Entity {

	private static final long serialVersionUID = 1L;

	private int uid;
	private String account = "";
	private String pwd = "";
	private String name = "";
	private String face = "";
	private String mobile = "";
	private String birth = "";
	/** 1 male, 2 female */
	private int gender;
	private int age;
	/** cm */
	private int height;
	/** kg */
	private int weight;
	private int provinceCode;
	private int cityCode;
	private int areaCode;
	private String banjiid = "";
	private String waibao_id = "0";
	/** the login reply's verdict */
	private Result validate;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(int provinceCode) {
		this.provinceCode = provinceCode;
	}

	public int getCityCode() {
		return cityCode;
	}

	public void setCityCode(int cityCode) {
		this.cityCode = cityCode;
	}

	public int getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	public String getBanjiid() {
		return banjiid;
	}

	public String getWaibao_id() {
		return waibao_id;
	}

	public Result getValidate() {
		return validate;
	}

	/**
	 * Reads the login reply: the envelope {"type", "msg"} becomes the validate result, and the
	 * user id is taken from "userid" (or "uid", "id"), with the name, avatar, mobile and account
	 * when the reply carries them.
	 */
	public static User fromLoginJSON(InputStream inputStream) throws IOException, AppException {
		try {
			String json = StringUtils.inputStream2String(inputStream);
			JSONObject jsonObject = new JSONObject(json);
			User user = new User();
			user.validate = Result.fromJSON(json);
			user.uid = jsonObject.optInt("userid", jsonObject.optInt("uid", jsonObject.optInt("id", 0)));
			user.name = jsonObject.optString("mem_name", "");
			user.face = jsonObject.optString("mem_headpic", "");
			user.mobile = jsonObject.optString("mem_mobile", "");
			user.account = jsonObject.optString("mem_username", jsonObject.optString("username", ""));
			return user;
		} catch (JSONException e) {
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}
	}
}
