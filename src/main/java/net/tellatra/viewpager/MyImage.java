package net.tellatra.viewpager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one picture entry for the pager: title, image URLs, address, resource id, author details
 * and two mode flags. In ViewPagerItemView, iswai picks where the image comes from and ison picks
 * the click handling. The JSON constructor fills the entry from a server record, with iswai 1 and
 * ison 0.
 */
public class MyImage {
	
	private String title;
	//图片网络链接地址
	private String smallurl;
	/**
	 * Set only from "newspicfile" in the JSON constructor or through setImgBig; the six-argument
	 * constructor leaves it null.
	 */
	private String bigurl;
    private String address;
    private Integer picid;
    private String author;
    private String userid;
    private String userpic;
    private String addtime;
    private int child;
    private int idtype;
    private int id;
    //iswai为1表示网络图片,为2表示本地路径图片,其他表示资源图片
    private int iswai;
    //ison为1表示不进行操作,为2表示放大,为3表示双击放大
    private int ison;
    
    private int isaddress;
    
    public int getid() {
		return id;
	}

	public void setid(int id) {
		this.id = id;
	}

	public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    public String getImgSmall() {
        return smallurl;
    }
    
    public void setImgSmall(String smallurl){
    	this.smallurl=smallurl;
    }
    public String getImgBig() {
        return bigurl;
    }
    
    public void setImgBig(String bigurl){
    	this.bigurl=bigurl;
    }
    
    public String getauthor() {
        return author;
    }

    public void setauthor(String author) {
        this.author = author;
    }
    
    public String getuserid() {
        return userid;
    }

    public void setuserid(String userid) {
        this.userid = userid;
    }
    
    public String getuserpic() {
        return userpic;
    }

    public void setuserpic(String userpic){
    	this.userpic=userpic;
    }
    
    public String getaddtime() {
        return addtime;
    }

    public void setaddtime(String addtime) {
        this.addtime = addtime;
    }
    
    public int getchild(){
    	return child;
    }
    
    public void setchild(int child) {
        this.child = child;
    }
    
    public int getidtype() {
        return idtype;
    }

    public void setidtype(int idtype) {
        this.idtype = idtype;
    }
    
    public Integer getpicid(){
    	 return picid;
    }
    public void setpicid(Integer picid){
    	 this.picid=picid;
    }
    public int getiswai(){
    	return iswai;
    }
    public void setiswai(int iswai){
    	this.iswai=iswai;
    }
    public int getison(){
    	return ison; 
    }
    public void setison(int ison) {
        this.ison = ison;
    }
    
    // constructors
    public MyImage(){
    
    }

    /**
     * The setters run in order, and org.json getInt and getString throw JSONException on a missing
     * key. The catch only prints, so fields before the bad key keep their values and the rest stay
     * default. For example, with no "author" key, id, title, both URLs and address are set, while
     * author, addtime, child, idtype, iswai and ison stay null or 0. userid, userpic and picid are
     * never read from JSON.
     */
    public MyImage(JSONObject jsonObject) {
    	try {
	    	this.setid(jsonObject.getInt("id"));
    	   	this.setTitle(jsonObject.getString("newstitle"));
    	   	this.setImgSmall(jsonObject.getString("newssmallpicfile"));
    	   	this.setImgBig(jsonObject.getString("newspicfile"));
			this.setAddress(jsonObject.getString("urladdress"));
			this.setauthor(jsonObject.getString("author"));
			this.setaddtime(jsonObject.getString("addtime"));
			this.setchild(jsonObject.getInt("child"));
			this.setidtype(jsonObject.getInt("idtype"));
			// ison 0 matches none of the cases 1, 2 or 3 in ViewPagerItemView, so no click
			// listener is attached to such an entry.
			this.setiswai(1);
			this.setison(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    public MyImage(String title, String url, String address,Integer picid,int iswai,int ison) {
        this.title = title;
        // The given url becomes the small image URL, which ViewPagerItemView loads when iswai is
        // 1.
        this.smallurl = url;
        this.address = address;
        this.picid=picid;
        this.iswai = iswai;
        this.ison=ison;
    }
    
    @Override
    public String toString() {
        return "MyImage [title=" + title + ", url=" + smallurl
                + ", address=" + address + "]";
    }
}
