/*
 * Plain data holder for one record, filled in by the PrivateCustomList parsers; its id comes from
 * Entity through setId. Every String field starts as "" and every int as 0, so a getter returns
 * null only if a caller passed null to the setter.
 */
package net.velsaro.app.bean;

public class PrivateCustom extends Entity {
	
	private int shopid=0;
	/**
	 * fromJSON stores "newstitle" here, while myServicefromJSON ends with "shop_name" or ""
	 * because its second set call overwrites the first.
	 */
	private String shopname="";
	private String appfile="";
	private int saleprice=0;
	private String gys="";
	/**
	 * Filled from "classnavicontent" by fromJSON and from "js" by myServicefromJSON.
	 */
	private String js="";
	//我的服务状态信息
	private String orderstatus="";
	private String orderno="";
	/**
	 * fromJSON puts "addtime" here and myServicefromJSON puts "pay_time", so the meaning depends
	 * on which parser built the object.
	 */
	private String paytime="";
	private String bossname="";
	private int marketprice=0;
	private String fuwu="";
	private String xiangshou="";	
	private int zhekou=0;
	private int salecount=0;
	
	public int getSalecount() {
		return salecount;
	}
	public void setSalecount(int salecount) {
		this.salecount = salecount;
	}
	public int getZhekou() {
		return zhekou;
	}
	public void setZhekou(int zhekou) {
		this.zhekou = zhekou;
	}
	public String getXiangshou() {
		return xiangshou;
	}
	public void setXiangshou(String xiangshou) {
		this.xiangshou = xiangshou;
	}
	public String getFuwu() {
		return fuwu;
	}
	public void setFuwu(String fuwu) {
		this.fuwu = fuwu;
	}
	public int getMarketprice() {
		return marketprice;
	}
	public void setMarketprice(int marketprice) {
		this.marketprice = marketprice;
	}
	public String getOrderstatus() {
		return orderstatus;
	}
	public void setOrderstatus(String orderstatus) {
		this.orderstatus = orderstatus;
	}
	public String getOrderno() {
		return orderno;
	}
	public void setOrderno(String orderno) {
		this.orderno = orderno;
	}
	public String getPaytime() {
		return paytime;
	}
	public void setPaytime(String paytime) {
		this.paytime = paytime;
	}
	public String getBossname() {
		return bossname;
	}
	public void setBossname(String bossname) {
		this.bossname = bossname;
	}
	public int getShopid() {
		return shopid;
	}
	public void setShopid(int shopid) {
		this.shopid = shopid;
	}
	public String getShopname() {
		return shopname;
	}
	public void setShopname(String shopname) {
		this.shopname = shopname;
	}
	public String getAppfile() {
		return appfile;
	}
	public void setAppfile(String appfile) {
		this.appfile = appfile;
	}
	public int getSaleprice() {
		return saleprice;
	}
	public void setSaleprice(int saleprice) {
		this.saleprice = saleprice;
	}
	public String getGys() {
		return gys;
	}
	public void setGys(String gys) {
		this.gys = gys;
	}
	public String getJs() {
		return js;
	}
	public void setJs(String js) {
		this.js = js;
	}
	
}
