package net.velsaro.app.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.velsaro.app.api.Doc;
import net.velsaro.app.common.ImageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A post ("moment") being written or shared: its circle, author, text, share flags, the pictures
 * of a shared post (images, each a Doc with "smallpic") and the files to upload (filelist).
 */
public class Tweet extends Entity {

	private static final long serialVersionUID = 1L;

	/** the largest upload size a picture is compressed to, in bytes */
	private static final int MAX_FILE_SIZE = 100 * 1000;

	private int fsid;
	private int authorId;
	private String title = "";
	private String body = "";
	private int isShare;
	private int isPlaza;
	private int shareArtID;
	private double latitude;
	private double longitude;
	private List<Doc> images = new ArrayList<Doc>();
	private List<File> filelist = new ArrayList<File>();

	public int getFsid() {
		return fsid;
	}

	public void setFsid(int fsid) {
		this.fsid = fsid;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getIsShare() {
		return isShare;
	}

	public void setIsShare(int isShare) {
		this.isShare = isShare;
	}

	public int getIsPlaza() {
		return isPlaza;
	}

	public void setIsPlaza(int isPlaza) {
		this.isPlaza = isPlaza;
	}

	public int getShareArtID() {
		return shareArtID;
	}

	public void setShareArtID(int shareArtID) {
		this.shareArtID = shareArtID;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public List<Doc> getImages() {
		return images;
	}

	public List<File> getFilelist() {
		return filelist;
	}

	public void addFile(File file) {
		filelist.add(file);
	}

	/** Drops the file at the given position; a position outside the list is ignored. */
	public void deleteFile(int index) {
		if (index >= 0 && index < filelist.size()) {
			filelist.remove(index);
		}
	}

	/** Replaces every file to upload with a copy compressed to at most MAX_FILE_SIZE bytes. */
	public void compressFile() {
		for (int i = 0; i < filelist.size(); i++) {
			File compressed = ImageUtils.compressFile(filelist.get(i), MAX_FILE_SIZE);
			if (compressed != null) {
				filelist.set(i, compressed);
			}
		}
	}

	/**
	 * Builds a tweet from an article of a feed (art_id, mem_userid, fs_id, content,
	 * picArr[]{file_path}). Each picture becomes a Doc with "smallpic" (the _100 thumbnail) and
	 * "bigpic" (the _550 picture).
	 */
	public static Tweet fromJSONObject(JSONObject jsonObject) {
		Tweet tweet = new Tweet();
		tweet.id = jsonObject.optInt("art_id", jsonObject.optInt("fs_art_id", 0));
		tweet.authorId = jsonObject.optInt("mem_userid", 0);
		tweet.fsid = jsonObject.optInt("fs_id", 0);
		tweet.title = jsonObject.optString("article_title", jsonObject.optString("title", ""));
		tweet.body = jsonObject.optString("content", "");
		JSONArray picArr = jsonObject.optJSONArray("picArr");
		for (int i = 0; picArr != null && i < picArr.length(); i++) {
			JSONObject pic = picArr.optJSONObject(i);
			if (pic == null) {
				continue;
			}
			String path = pic.optString("file_path", "");
			Doc doc = new Doc();
			doc.put("smallpic", path);
			doc.put("bigpic", path.replace("_100.", "_550."));
			tweet.images.add(doc);
		}
		return tweet;
	}
}
