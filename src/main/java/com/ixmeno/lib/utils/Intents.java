package com.ixmeno.lib.utils;

public class Intents 
{
	public static String INTENT_DISCLAIMER_AGREED = ".intents.DISCLAIMER_AGREED";
	public static String INTENT_PACKET_RECEIVED = ".intents.PACKET_RECEIVED";
	public static String INTENT_NOT_CONNECTED = ".intents.NOT_CONNECTED";
	public static String INTENT_CONNECTED = ".intents.CONNECTED";
	public static String INTENT_UPLOADING_PROGRESS = ".intents.UPLOADING_PROGRESS";

	public static String INTENT_ALARM_HOUR = ".intents.ALARM_HOUR";
	public static String INTENT_ALARM_FIFTEEN_MINUTES = ".intents.ALARM_FIFTEEN_MINUTES";
	
	public static String INTENT_UPDATE_WIDGETS = ".intents.UPDATE_WIDGETS";

	public static String INTENT_NEW_FEATURE_RETURN = ".intents.NEW_FEATURE_RETURN";
	

	//актуализация интентов
	public static void setIntents(String sPrefix)
	{
			INTENT_DISCLAIMER_AGREED = sPrefix + INTENT_DISCLAIMER_AGREED;
			INTENT_PACKET_RECEIVED = sPrefix + INTENT_PACKET_RECEIVED;
			INTENT_NOT_CONNECTED = sPrefix + INTENT_NOT_CONNECTED;
			INTENT_CONNECTED = sPrefix + INTENT_CONNECTED;
			INTENT_UPLOADING_PROGRESS = sPrefix + INTENT_UPLOADING_PROGRESS;
		
			INTENT_ALARM_HOUR = sPrefix + INTENT_ALARM_HOUR;
			INTENT_ALARM_FIFTEEN_MINUTES = sPrefix + INTENT_ALARM_FIFTEEN_MINUTES;

			INTENT_UPDATE_WIDGETS = sPrefix + INTENT_UPDATE_WIDGETS;

			INTENT_NEW_FEATURE_RETURN = sPrefix + INTENT_NEW_FEATURE_RETURN;
	}
}
