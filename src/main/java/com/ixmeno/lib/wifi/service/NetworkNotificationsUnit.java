/*
 * Shows Android status-bar notifications for the current Wi-Fi connection and, after a network has
 * stayed connected for a while, a prompt to review it. Each connection event puts a NotifyItem on
 * a queue and posts a Runnable to the main looper, which polls one item and builds or cancels the
 * notification. Review prompts take the same queue-and-post path, but a Timer gates them by
 * rechecking the connection periodically. The single instance holds shared state: the current
 * item, the item waiting for review, and counters. The caller's thread, the Timer thread and the
 * main thread all touch this state.
 */
package com.ixmeno.lib.wifi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.utils.DbMyReviewCache;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.lib.wifi.utils.map.Review;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Класс, отвечающий за отображение оповещений по поводу сетей
 */
public class NetworkNotificationsUnit 
{
	private Context oContext;							//контекст приложения
	
	private static NetworkNotificationsUnit oInstance = null;			//ссылка на экземпляр
	private LinkedBlockingQueue<NotifyItem> oQueue;		//очередь на показ оповещений
	private LinkedBlockingQueue<NotifyItem> oReviewQueue;
	private ArrayList<NotifyItem> oNotifCache;			//кэш текущих оповещений
	private ArrayList<NotifyItem> oReviewNotifCache;
	
	private AtomicBoolean bShown = new AtomicBoolean(false);	//отображено ли сейчас оповещение
	
	private NotifyItem oCurNetwork = null;
	
	private static int MAX_NOTIFY_COUNT = 1;
	private int nReviewCounter = 0;
	private final int WAIT_FOR_REVIEW_ASK = 6; //количество проверок до запроса отзыва
	private final long CHECK_PERIOD = 30000;
	private NotifyItem oCurWaitingReviewNetwork = null;
	private int nWaitReviewCounter;
	private Timer oWaitTimer = null;
	
	/**
	 * Получение экземпляра
	 * @param context - контекст приложения
	 */
	public static NetworkNotificationsUnit getInstance(Context context)
	{
		// Lazily creates the single instance. Later calls return it unchanged, so the first
		// context passed is the one kept.
		if(oInstance == null)
			oInstance = new NetworkNotificationsUnit(context);
		return oInstance;
	}
	
	/**
	 * Конструктор
	 * @param context - контекст приложения
	 */
	private NetworkNotificationsUnit(Context context)
	{
		oContext = context;
		oQueue = new LinkedBlockingQueue<NetworkNotificationsUnit.NotifyItem>();
		oNotifCache = new ArrayList<NetworkNotificationsUnit.NotifyItem>();
		
		oReviewQueue = new LinkedBlockingQueue<NetworkNotificationsUnit.NotifyItem>();
		oReviewNotifCache = new ArrayList<NetworkNotificationsUnit.NotifyItem>();
	}
	
	/**
	 * Уведомление о том, что устройство подключилось к сети
	 * @param oNetwork - подключенная сеть
	 */
	public void notifyConnected(Network oNetwork)
	{
		// Reuses the cached item with the same key, so its announced flag and lastConnected
		// survive reconnects. oCurNetwork must be assigned before renewNotifyMode, because that
		// method reads oCurNetwork.announced.
		oCurNetwork = getNotifyItem(oNetwork);
		if(oCurNetwork == null)
		{
			oCurNetwork = new NotifyItem(oNetwork);
			oNotifCache.add(oCurNetwork);
		}
		oCurNetwork.renewNotifyMode();
		try
		{
			oQueue.put(oCurNetwork);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		(new Handler(oContext.getMainLooper())).post(createNotification);
		// The flag and timestamp are set after posting, so they only influence the next
		// renewNotifyMode call. The posted Runnable already has its mode.
		oCurNetwork.announced = true;
		oCurNetwork.lastConnected = Dates.getTimeNow();
	}
	
	public void notifyFillReview(Network oNetwork)
	{
		// The prompt is skipped in three cases: the network has no connection info, it is private,
		// or DbMyReviewCache already holds a review for its key.
		if(!oNetwork.haveConnectionInfo())
			{
				Log.d("We haven't connection info. So shouldn't ask review.");
				return;
			}
		if(oNetwork.isPrivate())
		{
			Log.d("Network is private. So shouldn't ask review.");
			return;
		}
		Log.d("Network to notify: "+oNetwork.getNetworkFullDesc());
		Review oRev = DbMyReviewCache.getInstance(oContext).getReadItem(oNetwork.getKey());
		if(oRev == null)
		{
			Log.d("Haven't review. Notify.");
		}
		else 
		{
			Log.d("Already have review: "+oRev); 
			return;
		}
		
		// If the same network is already waiting, its running timer is left alone, so the
		// countdown does not restart.
		if((oCurWaitingReviewNetwork != null) && oCurWaitingReviewNetwork.key.equals(oNetwork.getKey()))
			return;
		
		oCurWaitingReviewNetwork = getReviewNotifyItem(oNetwork);
		if(oCurWaitingReviewNetwork == null)
		{
			oCurWaitingReviewNetwork = new NotifyItem(oNetwork);
			oReviewNotifCache.add(oCurWaitingReviewNetwork);
		}
		// The counter resets to 6 and any earlier timer is cancelled, so only one wait runs at a
		// time. The first check comes after CHECK_PERIOD and then repeats every CHECK_PERIOD. Six
		// successful checks at 30000 ms each take about 180 seconds.
		nWaitReviewCounter = WAIT_FOR_REVIEW_ASK;
		if(oWaitTimer != null)
			try{oWaitTimer.cancel();}catch(Exception e){}
		oWaitTimer = new Timer();
		oWaitTimer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				// Compile-time overload resolution picks NotifyItem.equals(NotifyItem), which
				// compares keys. If the device has moved to another network, or oCurNetwork is
				// null, the wait ends.
				if(oCurWaitingReviewNetwork.equals(oCurNetwork))
				{
					nWaitReviewCounter--;
					WifiManager wifi = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
					WifiInfo oInfo = wifi.getConnectionInfo();
					// A check counts only when the system's BSSID matches the waiting network and
					// the supplicant state is COMPLETED.
					if((oInfo != null) && (oInfo.getBSSID() != null) 
								&&oInfo.getBSSID().equals(oCurWaitingReviewNetwork.network.getBSSID()) && 
								oInfo.getSupplicantState().equals(SupplicantState.COMPLETED))
					{
						Log.v("Will waiting for " + nWaitReviewCounter +  " minutes to create Notification");
						if(nWaitReviewCounter == 0)
						{
							// This stops further timer runs. The review store is checked again
							// because a review may have been written during the wait. In that case
							// the item just queued is removed, so the notification Runnable is
							// never posted.
							cancel();
							try
							{
								oReviewQueue.put(oCurWaitingReviewNetwork);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							Review oRev = DbMyReviewCache.getInstance(oContext).getReadItem(oCurWaitingReviewNetwork.key);
							if(oRev == null)
							{
								Log.d("Haven't review. Notify.");
								(new Handler(oContext.getMainLooper())).post(createReviewNotification);
							}
							else 
							{
								Log.d("Already have review: "+oRev);
								oReviewQueue.remove(oCurWaitingReviewNetwork);	//не показываем: убираем из очереди
							}
						}
						
					}
					else
					{
						Log.v("соединение разорвано to create Notification");
						// A lost connection hides the ongoing notification, clears the current
						// item and abandons the review wait.
						notifyDisconnected();
						cancel();
						oCurWaitingReviewNetwork = null;
					}
				}
				else
				{
					cancel();
					oCurWaitingReviewNetwork = null;
				}
			}
		}, CHECK_PERIOD, CHECK_PERIOD);
		
		
		
	}
	
	public void notifyNetworkChanged(Network oNet)
	{
		String key = oNet.getKey();
		// Replaces the cached review item's network with a fresh copy. A later review Intent then
		// carries the updated SSID, BSSID and address.
		for(int i = 0; i < oReviewNotifCache.size(); i++)
		{
			if(oReviewNotifCache.get(i).key.equals(key))
			{
				NotifyItem oItem = oReviewNotifCache.get(i);
				oItem.network = oNet.getCopy();
				oReviewNotifCache.set(i, oItem);
				break;
			}
		}
	}
	
	public void notifyRSSI(int nLevel)
	{
		// Renews the current item with the new level. createNotification rebuilds the notification
		// only when the signal icon changes. With no current network, any shown notification is
		// hidden.
		if(oCurNetwork != null)
		{
			oCurNetwork.network.setSysLevel(nLevel);
			oCurNetwork.renewNotifyMode();
			try
			{
				oQueue.put(oCurNetwork);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			(new Handler(oContext.getMainLooper())).post(createNotification);
			oCurNetwork.lastConnected = Dates.getTimeNow();
		}
		else
		{
			(new Handler(oContext.getMainLooper())).post(suppressNotification);
		}
	}
	
	/**
	 * Уведомление о том, что устройство отключилось от сети
	 */
	public void notifyDisconnected()
	{
		if(oCurNetwork != null)
		{
			// Resetting iconId to 0 makes the next connection redraw the notification even if it
			// computes the same icon. The item stays in oNotifCache, keeping its announce history
			// until cropConnection removes it.
			oCurNetwork.iconId = 0;
			oCurNetwork = null;
		}
		(new Handler(oContext.getMainLooper())).post(suppressNotification);
	}
	
	public void cropConnection(Network oNetwork)
	{
		NotifyItem oItem = getNotifyItem(oNetwork);
		if(oItem != null)
		{
			oNotifCache.remove(oItem);
		}
		
	}
	/**
	 * Возвращает по сети ее оповещение, если такое существует, иначе null
	 * @param oNetwork - сеть
	 */
	private NotifyItem getNotifyItem(Network oNetwork)
	{
		String key = oNetwork.getKey();
		for(NotifyItem item : oNotifCache)
			if(item.key.equals(key))
				return item;
		return null;
	}

	private NotifyItem getReviewNotifyItem(Network oNetwork)
	{
		String key = oNetwork.getKey();
		for(NotifyItem item : oReviewNotifCache)
			if(item.key.equals(key))
				return item;
		return null;
	}
	
	/**
	 * Уведомление, созданное для показа
	 */
	private Runnable createNotification = new Runnable()
	{
		@Override
		public void run()
		{
			// Each post consumes at most one queued item. poll returns null on an empty queue, and
			// then nothing happens.
			NotifyItem oItem = oQueue.poll();
			if(oItem != null)
			{
				int nNewIconId = Network.getSignalDrawable(IxmenoServiceBase.ENetworkStatus.NS_CONNECTED, oItem.network.getSysLevel(), oItem.network.getType(),
															oItem.network.isOpen(), oItem.network.hasPassword());
				// Repeated level reports in the same icon bucket do nothing. This prevents
				// vibrating or sounding again for every signal update.
				if(oItem.iconId != nNewIconId)
				{
					oItem.iconId = nNewIconId;
					//generate the notification
					String sNotification = oContext.getResources().getString(R.string.app_name);
					String sMessage = oContext.getResources().getString(R.string.networks_item_connected) + " \""+oItem.network.getSSID()+"\"";
					Notification notification = new Notification(oItem.iconId, sNotification, System.currentTimeMillis());
			        // Every connection notification uses id 0. Each update replaces the previous
			        // one, and suppressNotification cancels that same id.
			        notification.flags |= Notification.FLAG_ONGOING_EVENT;
			        
			        //в режиме оповещения вибрируем (и подаём звук)
			        if(oItem.mode == NotifMode.MODE_ANNOUNCE)
			        {
				        if(SettingsWifi.NOTIFY_MODE == SettingsWifi.ENotifyMode.NM_VIBRO)
				        {
				        	notification.vibrate = new long[]{ 100, 200, 200, 200, 200, 200};
				        }
				        else if (SettingsWifi.NOTIFY_MODE == SettingsWifi.ENotifyMode.NM_VIBRO_SOUND)
				        {
				        	notification.vibrate = new long[]{ 100, 200, 200, 200, 200, 200};
				            notification.defaults |= Notification.DEFAULT_SOUND;
				        }
			        }
			        
			        //запускаем PortalActivity
			        Intent oIntent = new Intent(oContext, PortalActivity.class);
			        
			        notification.setLatestEventInfo(oContext, sNotification, sMessage, 
			        							PendingIntent.getActivity(oContext, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			        
			        NotificationManager nm = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
			        nm.notify(0, notification);
			        // This records that id 0 is showing, so suppressNotification cancels only when
			        // needed.
			        bShown.set(true);
			        
			        Log.d("Show notification. Level "+oItem.network.getSysLevel());
				}
			}
		};
	};

	/**
	 * Скрытие оповещения
	 */
	private Runnable suppressNotification = new Runnable()
	{
		@Override
		public void run()
		{
			// getAndSet clears the flag atomically, so two queued suppress posts cancel the
			// notification only once.
			if(bShown.getAndSet(false))
			{
				NotificationManager nm = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
        		nm.cancel(0);
	        	Log.d("Suppress notification.");
    		}
		}
	};
	
    private Runnable createReviewNotification = new Runnable()
	{
		@Override
		public void run()
		{
			NotifyItem oItem = oReviewQueue.poll();
			if(oItem != null)
			{
				// Review prompts auto-cancel when tapped. Their ids start at 10, which keeps them
				// apart from the connection notification's id 0.
				oItem.iconId = R.drawable.icon_write;
				//generate the notification
				String sNotification = oContext.getResources().getString(R.string.app_name);
				String sMessage = oContext.getResources().getString(R.string.dialog_myreview_emb_title) + 
						" \""+oItem.network.getSSID()+"\"";
				Notification notification = new Notification(oItem.iconId, sNotification, System.currentTimeMillis());
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        
		        
		        //запускаем окно отзыва
		        Intent oIntent = new Intent(oContext, com.ixmeno.lib.wifi.gui.map.MyReviewActivity.class);
		        oIntent.putExtra("ssid", oItem.network.getSSID());
		        oIntent.putExtra("bssid", oItem.network.getBSSID());
		        oIntent.putExtra("addr", oItem.network.getAddress());
		        Log.d("Notif. intent: "+oIntent);
		        
		        notification.setLatestEventInfo(oContext, sNotification, sMessage, 
		        							PendingIntent.getActivity(oContext, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		        
		        NotificationManager nm = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
		        // With MAX_NOTIFY_COUNT at 1, getNextReviewNum always returns 0, so the id is
		        // always 10. Each new review prompt replaces the previous one.
		        nm.notify(getNextReviewNum()+10, notification);//auto cancel
			}
		};
	};
	
	
	private synchronized int getNextReviewNum()
	{
		// Cycles from 0 to MAX_NOTIFY_COUNT-1. Example with 1: the counter goes from 0 to 1,
		// equals 1, resets to 0, and 0 is returned.
		if(++nReviewCounter == MAX_NOTIFY_COUNT) 
			nReviewCounter = 0;
		return nReviewCounter;
	}
	private enum NotifMode
	{
		MODE_SILENCE,
		MODE_ANNOUNCE
	}
	
	@SuppressWarnings("unused")
	private class NotifyItem
	{
		public Network network;
		public String key;
		public long lastConnected;
		public boolean announced;
		public int iconId;
		public NotifMode mode;
		
		public NotifyItem(Network oNetwork)
		{
			// Stores a copy, so later changes to the caller's Network do not alter what the
			// notification shows.
			network = oNetwork.getCopy();
			key = network.getKey();
			lastConnected = Dates.getTimeNow();
			announced = false;
			iconId = 0;
			mode = NotifMode.MODE_ANNOUNCE;
		}
		
		public void renewNotifyMode()
		{
			//если оповещение было показано в течение последних 10 минут, перевод в режим тишины
			if(oCurNetwork.announced && (Dates.getTimeNow() - lastConnected <= 600000) )
				mode = NotifMode.MODE_SILENCE;
			else
				mode = NotifMode.MODE_ANNOUNCE;
		}
		
		/**
		 * This overloads equals rather than overriding Object.equals. ArrayList and queue removal
		 * therefore still match by reference, while direct calls match by key, and null gives
		 * false.
		 */
		public boolean equals(NotifyItem other)
		{
			if(other == null)
				return false;
			return key.equals(other.key);
		}
	}
}
