/*
 * Carries the seven unread counts a reply may hold. Every count starts at zero and is set one at a
 * time through its own setter. The class is Serializable so it can travel inside an Entity.
 */
package net.velsaro.app.bean;

import java.io.Serializable;

/**
 * The unread counts a reply may carry (mentions, messages, reviews, new fans, and the school
 * app's three archive counts).
 */
public class Notice implements Serializable {

	/**
	 * A fixed version id keeps serialized notices readable after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	private int atmeCount;
	private int msgCount;
	private int reviewCount;
	private int newFansCount;
	private int wodefenxiang;
	private int chengzhangdangan;
	private int jiankangdangan;

	public void setAtmeCount(int atmeCount) {
		this.atmeCount = atmeCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public void setNewFansCount(int newFansCount) {
		this.newFansCount = newFansCount;
	}

	public void setwodefenxiang(int wodefenxiang) {
		this.wodefenxiang = wodefenxiang;
	}

	public void setchengzhangdangan(int chengzhangdangan) {
		this.chengzhangdangan = chengzhangdangan;
	}

	public void setjiankangdangan(int jiankangdangan) {
		this.jiankangdangan = jiankangdangan;
	}
}
