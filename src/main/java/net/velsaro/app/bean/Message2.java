/*
 * Serializable message record with title, body, two extension strings, ids, a read flag, type and
 * source codes, and a timestamp held as six separate int fields. setDatetime fills those fields
 * from a "yyyy-MM-dd HH:mm:ss" string. getFormatData and getFormatDatatime rebuild zero-padded
 * text from the same fields. The date fields must therefore be set, through setDatetime or the
 * individual setters, before formatting; otherwise they print as zeros, such as "0-00-00".
 */
package net.velsaro.app.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Message2 implements Serializable {
	private static final long serialVersionUID = 4904864244290037621L;
	public static final int FROM_SYSTEM = 1;
	public static final int TYPE_FIMILY_INVITAGION = 101;
	public static final int TYPE_FIMILY_INVITAGION_ACCEPT = 102;
	public static final int TYPE_FIMILY_INVITAGION_DECLINE = 103;
	
	String title; 
	String body;
	String extension1;
	String extension2;
	int id;
	int jpushid;
	int read;
	int type;
	int source;
	int year;
	int month;
	int day;
	int hour;
	int minute;
	int second;
	
	void Messaeg2(){
	}
	
    public int getId() {
    	return id;
    }
    
    public void setId(int id) {
    	this.id = id;
    }
    
    public int getJpushId() {
    	return jpushid;
    }
    
    public void setJpushId(int id) {
    	this.jpushid = id;
    }
    
    public int getRead() {
    	return read;
    }
    
    public void setRead(int read) {
    	this.read = read;
    }
    
    public int getType() {
    	return type;
    }
    
    public void setType(int type) {
    	this.type = type;
    }

    public int getSource() {
    	return source;
    }    
    
    public void setSource(int source) {
    	this.source = source;
    }
    
    /**
     * Parses in the default time zone. Date.getYear counts from 1900 and getMonth from 0, hence
     * the +1900 and +1, so a January value is stored as month 1. On a ParseException every field
     * keeps its previous value.
     */
    public void setDatetime(String date) {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	try {
    		Date theDate = dateFormat.parse(date);
    		year = theDate.getYear() +1900;
    		month = theDate.getMonth() + 1;
    		day = theDate.getDate();
    		hour = theDate.getHours();
    		minute = theDate.getMinutes();
    		second = theDate.getSeconds();
    	} catch (ParseException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Gives year-MM-dd; a month or day below 10 gets a leading zero, so month 3 and day 7 become
     * "-03-07", while the year is printed unpadded.
     */
    public String getFormatData() {
    	String strRet = String.format("%d", year);
    	if (month < 10) {
    		strRet += String.format("-0%d", month);
    	} else {
    		strRet += String.format("-%d", month);
    	}
    	
    	if (day < 10) {
    		strRet += String.format("-0%d", day);
    	} else {
    		strRet += String.format("-%d", day);
    	}
    	
    	return strRet;
    }
    
    /**
     * Same date part as getFormatData, followed by a space and HH:mm:ss with each part padded to
     * two digits; hour 9, minute 5 and second 30 give " 09:05:30".
     */
    public String getFormatDatatime() {
    	String strRet = String.format("%d", year);
    	if (month < 10) {
    		strRet += String.format("-0%d", month);
    	} else {
    		strRet += String.format("-%d", month);
    	}
    	
    	if (day < 10) {
    		strRet += String.format("-0%d", day);
    	} else {
    		strRet += String.format("-%d", day);
    	}
    	
    	if (hour < 10) {
    		strRet += String.format(" 0%d", hour);
    	} else {
    		strRet += String.format(" %d", hour);
    	}
    	
    	if (minute < 10) {
    		strRet += String.format(":0%d", minute);
    	} else {
    		strRet += String.format(":%d", minute);
    	}
    	
    	if (second < 10) {
    		strRet += String.format(":0%d", second);
    	} else {
    		strRet += String.format(":%d", second);
    	}
    	
    	return strRet;
    }
    
    public int getYear() {
    	return year;
    }
    
    public void setYear(int year) {
    	this.year = year;
    }
    
    public int getMonth() {
    	return month;
    }
    
    public void setMonth(int month) {
    	this.month = month;
    }
    
    public int getDay() {
    	return day;
    }
    
    public void setDay(int day) {
    	this.day = day;
    }
    
    public int getHour() {
    	return hour;
    }
    
    public void setHour(int hour) {
    	this.hour = hour;
    }
    
    public int getMinute() {
    	return minute;
    }
    
    public void setMinute(int minute) {
    	this.minute = minute;
    }
    
    public int getSecond() {
    	return second;
    }
    
    public void setSecond(int second) {
    	this.second = second;
    }
    
    public String getExtension1() {
    	return extension1;
    }
    
    public void setExtension1(String extension1) {
    	this.extension1 = extension1;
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
    
    public String getExtension2() {
    	return extension2;
    }
    
    public void setExtension2(String extension2) {
    	this.extension2 = extension2;
    }
}
