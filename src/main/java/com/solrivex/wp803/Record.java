/*
 * Holds one day as getDateRecord fills it: date parts, weight, stride and target, steps, derived
 * distance and calories, 720-slot arrays and sleep totals.
 */
package com.solrivex.wp803;

public class Record {
	public Record() {
		for (int i = 0; i < 720; i++) {
			step2m[i] = 0;
			step2msleep[i] = 0;
			dtype[i] = 0;
		}
	}

	public String strDate;

	public boolean bFromdb;

	public int year, month, day;

	public int weight, stride, target;
	public int steps;
	public double distance;
	public double calories;
	public int[] step2m = new int[720];
	public int[] step2msleep = new int[720];
	public int[] dtype = new int[720];
	public int sleepTotal, sleep0, sleep1, sleep2, sleep3;
}
