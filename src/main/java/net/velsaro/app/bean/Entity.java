package net.velsaro.app.bean;

import java.io.Serializable;

/**
 * Base of the app's beans: the row id and the notice counts that came with a reply. Serializable,
 * so every bean can travel in an Intent extra.
 */
public abstract class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	protected int id;
	protected Notice notice;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Notice getNotice() {
		return notice;
	}

	public void setNotice(Notice notice) {
		this.notice = notice;
	}
}
