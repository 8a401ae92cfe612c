/*
 * Serializable holder for one in-app notice: its id, read flag, type, count, time, related fan,
 * post and comment ids and text, with getTitle turning the type into a fixed headline.
 */
package net.velsaro.app.bean;

import java.io.Serializable;

public class MiaoMomentMsg implements Serializable { 

	int id;							// 消息ID
	boolean isRead; 		// 当前消息是否已读
	int ms_type;				// 消息类型
	int ms_num;	
	String datetime;
	int fs_id,			// 粉丝ID
		art_id,			// 帖子ID
		comm_id;		// 评论ID
	String content;		// 消息内容
	/**
	 * Indexed by ms_type; as an instance field it is serialized with every object.
	 */
	String[] strType={"您发表的帖子被评论了","您发表的帖子被点赞", "您发表的评论被回复了", "邀请您加入圈子", "", "您的好友创建了新圈子", "您所在的圈子被解散"};
	
	void MiaoMomentMsg()
	{
		
	}
	
	public int getID() {
		return id;
	}
	
	public void setID(int id) {
		this.id = id;
	}
	
	public boolean isRead() {
		return isRead;
	}
	
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
	
	public int getMsgType() {
		return ms_type;
	}
	
	public String getDatetime() {
		return datetime;
	}
	
	public void setDatetime(String dt) {
		datetime = dt;
	}
	
	public void setMsgType(int type) {
		ms_type = type;
	}
	
	public int getMsgNum() {
		return ms_num;
	}
	
	public void setMsgNum(int num) {
		ms_num = num;
	}



	public int getFsId() {
		return fs_id;
	}
	
	public void setFsId(int id) {
		fs_id = id;
	}
	
	public int getArtId() {
		return art_id;
	}
	
	public void setArtId(int id) {
		art_id = id;
	}
	
	public int getComnId() {
		return comm_id;
	}
	
	public void setComnId(int id) {
		comm_id = id;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getTitle() {
		// Types outside 0 to 6, the array bounds, give an empty title instead of an index
		// exception.
		if(ms_type<0||ms_type>6)
			return "";
		return strType[ms_type];
	}


}
