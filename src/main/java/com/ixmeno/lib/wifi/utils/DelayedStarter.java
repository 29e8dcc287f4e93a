package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/*
 * класс хранения времени отложенных событий, кот останутся и в следующ сеансе
 */
public class DelayedStarter {
	private String tag;
	private String actiontime_tag; //интервал от сохранённого старта до запуска действия
	private String saved_tag;
	private SharedPreferences sPref;
	
	public DelayedStarter(Context context, String tag) {
		this.tag = tag;
		actiontime_tag = this.tag+"_actiontime";
		saved_tag = this.tag+"_savedflag";
		
		// All instances share one preferences file, and the tag prefix keeps each instance's keys
		// apart.
		sPref = context.getSharedPreferences("time_st", 0);
	}
	
	public void saveStartTime(long actiontime)
	{
		SharedPreferences.Editor sPrefEdt = sPref.edit();
		sPrefEdt.putLong(tag, new Date().getTime()); //сохранили время старта
		sPrefEdt.putLong(actiontime_tag, actiontime);
		sPrefEdt.putBoolean(saved_tag, true);
		sPrefEdt.commit();
	}
	
	/**
	 * Changes only the delay and keeps the saved start, so the new delay counts from the earlier
	 * start.
	 */
	public void setStartTime(long actiontime)
	{
		SharedPreferences.Editor sPrefEdt = sPref.edit();
		sPrefEdt.putLong(actiontime_tag, actiontime);

		sPrefEdt.commit();
	}
	
	public long getDifferenceTime(long timenow)
	{
		return timenow-sPref.getLong(tag, 0); //время, прошедшее с сохранённого старта
	}
	public boolean isActionTime(long timenow)
	{
		// With interval 3600000 and start 1000, this is true once timenow reaches 3601000. With
		// nothing saved, both read 0, so any non-negative timenow gives true.
		return (getDifferenceTime(timenow)>=sPref.getLong(actiontime_tag, 0));
	}
	
	public boolean isStartTimeSaved()
	{
		return sPref.getBoolean(saved_tag, false);
	}
}
