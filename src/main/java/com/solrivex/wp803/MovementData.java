/*
 * Holds one day of movement data: three 720-entry arrays of two-minute slots for steps, state and
 * sleep steps, the sleep totals, and a 1440-byte raw buffer with one byte per minute. Both
 * constructors zero the arrays and allocate the buffer; only the second takes the date and step
 * count.
 */
package com.solrivex.wp803;

import android.util.Log;

public class MovementData {
	public int year; //年
	public int month; //月
	public int day; //日
	public int weekDay; //星期
	public int steps; //步数
	public int[] step2m = new int [720]; //2分钟一个点
	public int[] dtype  = new int[720]; //睡眠状态
	public int[] step2mSleep  = new int [720]; //2分钟一个点
	public int mnSleepTotal; //睡眠时，统计睡眠的总时间
	public int mnSleep0;	  //睡眠时，深睡
	public int mnSleep1; //睡眠时，浅睡
	public int mnSleep2; //睡眠时，清醒
	public int mnSleep3; //睡眠时，不动
	public byte[] mBuffer = null; //存储来自手机的原始数据, 长度为1440字节，即1分钟一个点
	public MovementData()
	{
		this.year = 2014;
		this.month = 1;
		this.day = 1;
		this.weekDay = 1;
		this.steps = 1;
		
		for(int i = 0; i<720; i++)
		{
			step2m[i] = 0;
			dtype[i] = 0;
			step2mSleep[i] = 0;
		}
		
		mnSleepTotal=0;
		mnSleep0=0;
		mnSleep1=0;
		mnSleep2=0;
		mnSleep3=0;
		mBuffer = new byte[1440];
	}

	public MovementData(int year,int month,int day,int weekDay,int steps)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.weekDay = weekDay;
		this.steps = steps;
		
		for(int i = 0; i<720; i++)
		{
			step2m[i] = 0;
			dtype[i] = 0;
			step2mSleep[i] = 0;
		}
		
		mnSleepTotal=0;
		mnSleep0=0;
		mnSleep1=0;
		mnSleep2=0;
		mnSleep3=0;
		
		mBuffer = new byte[1440];
	}	
	
	/**
	 * Indices outside 0..719 are silently ignored. This setter and setSleep2mDate both write
	 * dtype, so for a given slot the later call decides its type.
	 */
	public void set2mDate(int num,int nType,int nSteps)
	{
		if(num <0 || num > 719)
			return ;
		this.step2m[num] = nSteps;
		this.dtype[num] = nType;
	}
	
	public void setSleep2mDate(int num,int nType,int nSteps)
	{
		if(num <0 || num > 719)
			return ;
		this.step2mSleep[num] = nSteps;
		this.dtype[num] = nType;
	}	
	
	/*
	 * 获取全天记录的字符串数据
	 */
	public String get805AlldataString()
	{
		// Reads only the even bytes mBuffer[0], [2] … [1438], one per two minutes, in unpadded
		// hex: 5 gives "5", 31 gives "1f" and -1 gives "ff", so the result has no fixed width.
		String strRet = "";
		for(int i = 0; i < 720; i++)
		{
			strRet += String.format("%x", mBuffer[i*2]);
		}
		Log.i("strRet", strRet);
		return strRet;
	}
	
}
