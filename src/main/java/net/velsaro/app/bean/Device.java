/*
 * Holds one bound device's ids, add time, name, picture URL and member name, and declares only
 * setters. Text fields start empty, so unset ones read as "" rather than null.
 */
package net.velsaro.app.bean;

/**
 * A device bound to a family member (one row of "deveiceList").
 */
public class Device extends Entity {

	private static final long serialVersionUID = 1L;

	private int deviceID;
	private int userID;
	private String addTime = "";
	private String name = "";
	private String picUrl = "";
	private String memName = "";

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setMemName(String memName) {
		this.memName = memName;
	}
}
