package com.ixmeno.lib.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ixmeno.lib.R;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsCommon;
import com.ixmeno.lib.utils.PacketsSafeDB;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Базовый класс сервиса, связанного с интернетом: автоматические соединения, обработка событий сети.
 *
 */
public abstract class IxmenoServiceBase extends Service implements IIxmenoService
{

	public 	enum ENetworkStatus{NS_CONNECTED, NS_NOT_CONNECTED, NS_CONNECTING};	//current interface connection state
	public	enum EWifiStatus {WS_SEARCH, WS_CONNECTED, WS_OFF}; //current wifi state connection state
	
	/**
	 * 180000 ms is 3 minutes. The idle check first runs 3 minutes after connect and then every 3
	 * minutes.
	 */
	private static final long DEF_TIMER_DELAY_MS = 180000L;
	private static final long DEF_TIMER_INTERVAL_MS = 180000L;
	
	private LinkedBlockingQueue<Message> oSendQueue;

	private LinkedBlockingQueue<Message> oReadQueue;

	private ConnectionUnit oConnection;

	private SimpleDataCommon oSimpledata;

	private Looper oServiceLooper;
	
	/**
	 * Maps a file message's sKey to the hashCode of the message that waits for that upload. The
	 * next map resolves that hash to the message.
	 */
	private ConcurrentHashMap<String, Integer> oFileWaitingList = new ConcurrentHashMap<String, Integer>();
	private ConcurrentHashMap<Integer, Message> oFileWaitingMessageList = new ConcurrentHashMap<Integer, Message>();
	
	private AtomicBoolean bModerator = new AtomicBoolean(false);
	private AtomicBoolean bAdmin = new AtomicBoolean(false);
	
	
	private Timer oConnectionTimer = null;
	/**
	 * Starts at the current time so that the first idle check does not treat the service as long
	 * idle.
	 */
	private AtomicLong nLastConnectionActivity = new AtomicLong(Dates.getTimeNow());
	
	/**
	 * Public enums for Activity to understand what happen.
	 */
	public enum EConnectionStatus {
		ECS_CONNECTING, 
		ECS_CONNECTED, 
		ECS_NO_CARRIER
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
		// connect, disconnect, send and idle-stop Runnables are all posted to this looper. That
		// keeps oConnectionTimer and the send queue on one thread.
		this.oServiceLooper = Looper.myLooper();
		oSimpledata = SimpleDataCommon.getInstance(getApplicationContext());
		oSendQueue = new LinkedBlockingQueue<Message>();
		oReadQueue = new LinkedBlockingQueue<Message>();
		Plugins.pluginsOnCreate(this, getApplicationContext());
		
		//создаем соединение с сервером
		oConnection = new ConnectionUnit(this, getApplicationContext());
		oConnection.setOnConnectionChangedListener(onConnectionChanged);
		oConnection.setPacketReceivedListener(onPacketReceived);
		//коннектимся сразу, только если соединение постоянное
		if(SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_PERSISTENT)
		{
			oConnection.connect();
		}
		
		PacketsSafeDB.getInstance(getApplicationContext());
		
		if (SettingsCommon.bUseGoogleAnalytics) Log.d("GA service start " + this.getClass().getCanonicalName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		Plugins.pluginsOnDestroy(this);
		oConnection.destroy();
		super.onDestroy();
	}

	/**
	 * Is called by client, when he binds to the service.
	 */
	@Override
	public IBinder onBind(Intent oIntent) 
	{
		// A new binder is created for every bind.
		return new LocalBinder<IIxmenoService>(this);
	}

	public EConnectionStatus isConnected()
	{
		return oConnection.getStatusThreadSafe();
	}

	public void connect()
	{
		//только если общение с сервером по требованию
		if(SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND)
		{
			new Handler(oServiceLooper).post(connectRoutine);
		}
	}

	public void disconnect()
	{
		//только если общение с сервером по требованию
		if(SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND)
		{
			new Handler(oServiceLooper).post(disconnectRoutine);
		}
	}

	/**
	  * Отправка пакета; пакеты с nRequestId сохраняются в БД до получения ответа
	  */
	public void sendPacket(Message oMessage)
	{
		// Packets with a request id are stored before the connection check. A packet skipped while
		// offline survives in the DB and can be resent by resendSafePackets() after reconnecting.
		// Packets without an id are simply not sent when offline.
		if(oMessage.nRequestId != 0)
		{
			//is this an important packet?
			PacketsSafeDB.getInstance(getApplicationContext()).insert(oMessage);
		}
		
		//пакет может быть отправлен только при наличии соединения
		if(oConnection.getStatusThreadSafe() == EConnectionStatus.ECS_CONNECTED)
		{
        	/*
        	 * в режиме по требованию обновляем время последней коммуникации с сервером, кроме пинг-пакета
        	 */
			if(SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND 
					&& oMessage.eType != Message.EPacketType.PT_PING)
			{
				nLastConnectionActivity.set(Dates.getTimeNow());
			}
			try 
			{
				oSendQueue.put(oMessage);
				// Each put is paired with one post, and each sendMessage run polls exactly one
				// message.
				new Handler(oServiceLooper).post(sendMessage);
			} 
			catch (Exception e) 
			{
				Log.e("Exception: " + e.getMessage());
			}
		}
	}

	//прикрепление файлов и отправка пакета
	public void sendPacketWithFile(Message oFileMessage, Message oMessage)
	{
		sendPacketWithFile(new Message[]{oFileMessage}, oMessage);
	}

	public void sendPacketWithFile(Message[] oFileMessages, Message oMessage)
	{
		if(oMessage.nRequestId != 0)
		{
			//сохраняем пакеты файлов и сам пакет в БД безопасных пакетов
			for (int i=0; i<oFileMessages.length; ++i )
			{
				if (oFileMessages[i] != null)
				{
					PacketsSafeDB.getInstance(getApplicationContext()).insert(oFileMessages[i]);
				}
				PacketsSafeDB.getInstance(getApplicationContext()).insert(oMessage);
			}
		}
		
		
		if(oConnection.getStatusThreadSafe() == EConnectionStatus.ECS_CONNECTED)
		{
			for (int i=0; i<oFileMessages.length; ++i )
			{
				try 
				{
					if (oFileMessages[i] != null)
					{
						oSendQueue.put(oFileMessages[i]);
						new Handler(oServiceLooper).post(sendMessage);
						
						//кэшируем текущее сообщение в список ожидания файлов
						oFileWaitingList.put(oFileMessages[i].sKey, oMessage.hashCode());
						oFileWaitingMessageList.put(oMessage.hashCode(), oMessage);
					}
				} 
				catch (Exception e) 
				{
					Log.e("Exception: " + e.getMessage());
				}
			}
		}
	}

	public byte getNextSafePacketNumber()
	{
		return PacketsSafeDB.getInstance(getApplicationContext()).getNextPacketNum();
	}

	public Message readPacket()
	{
		// Returns null when no packet is waiting.
		return oReadQueue.poll();
	}

	@Override
	public Bundle getStatus() 
	{
		Bundle oRes = new Bundle();
		oRes.putBoolean("bAdmin", bAdmin.get());
		oRes.putBoolean("bModerator", bModerator.get());
		oRes.putBoolean("bWifi", oConnection.isWifiThreadSafe());
		return oRes;
	}





	/**
	 * Implementation of connect actions in service (dedicated thread of service)
	 */
	private Runnable connectRoutine = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Cancelling first keeps only one idle timer running. Repeated connects restart the
			// 3-minute schedule.
			if (oConnectionTimer != null)
			{
				oConnectionTimer.cancel();
			}
			oConnectionTimer = new Timer();
			oConnectionTimer.schedule(new ConnectionTimerTask(getServiceContext()), 
										DEF_TIMER_DELAY_MS, DEF_TIMER_INTERVAL_MS);
			//last connection activity: we just use connection
			nLastConnectionActivity.set(Dates.getTimeNow());
			Log.d("!!!!! CONNECT REQUESTED");
			oConnection.connect();
		}
	};
	
	/**
	 * Implementation of dicsonnect  action in service (dedicated thread of service)
	 */
	private Runnable disconnectRoutine = new Runnable() 
	{
		@Override
		public void run() 
		{
			oConnection.disconnect();
			//останавливаем таймер отключения
			if (oConnectionTimer != null)
			{
				oConnectionTimer.cancel();
				oConnectionTimer = null;
			}
		}
	};

	/**
	 * listen for connection change event
	 */
	ConnectionUnit.OnConnectionChangedListener onConnectionChanged = new ConnectionUnit.OnConnectionChangedListener() 
	{
		
		@Override
		public void onConnectionChanged(EConnectionStatus eStatus) 
		{
			switch (eStatus)
        	{
				// CONNECTING is reported to clients as not connected.
				case ECS_CONNECTING:
					sendBroadcast(new Intent(Intents.INTENT_NOT_CONNECTED));	
					break;
					
				case ECS_CONNECTED:
					// Hello is sent first, so the crash log and the safe-packet resend go out
					// after it on the new connection.
					PacketsCommon.sendHello(getServiceInterface(),
							getApplicationContext(), 
							oSimpledata, 
							oConnection.getCurrentConnection());
					
					sendBroadcast(new Intent(Intents.INTENT_CONNECTED));
					
					Plugins.pluginsOnConnect(getServiceInterface());
					EventCollector.onConnect(getServiceInterface());
					
					//надо проверить, не было ли крэшей в приложении, и отправить их в лог
					checkCrash();
					resendSafePackets();
					break;
				case ECS_NO_CARRIER:
					sendBroadcast(new Intent(Intents.INTENT_NOT_CONNECTED));
					Plugins.pluginsOnDisconnect(getServiceInterface());	
				break;
			}
		}
	};
	
	ConnectionUnit.OnPacketReceivedListener onPacketReceived = new ConnectionUnit.OnPacketReceivedListener() 
	{
		@Override
		public void onPacketReceived(Message oMessage) throws Exception 
		{
			String sAction = oMessage.sPacketName;
			JSONObject oPacket = oMessage.oPacket;

			// Any reply carrying a request id removes the stored safe packet with that id.
			if(oMessage.nRequestId != 0)
			{
				//если получили подтверждение респонса по безопасному пакету, то 
				//удаляем сообщение из БД
				PacketsSafeDB.getInstance(getApplicationContext()).delete(oMessage.nRequestId);
			}
			
        	if(sAction.equals("hello ok"))
        	{ 
        		if(oPacket.has("registered"))//если пользователь зарегистрировался, надо это фиксировать
        		{
        			EventCollector.createEvent("app.install", SettingsCommon.IDENT_APP, SimpleDataCommon.getInstance(getApplicationContext()).getInstallTime());
        		}
        		
        		//модератор
        		try
        		{
	        		// A missing or non-numeric "moderator" ends up as false through the catch.
	        		// "admin" below is handled the same way.
	        		if(oPacket.getLong("moderator") > 0)
	        		{
	        			bModerator.set(true);
	        		}
	        		else
	        		{
	        			bModerator.set(false);
	        		}        			
        		}
        		catch(Exception e)
        		{
        			bModerator.set(false);
        		}
        		
           		//администратор
        		try
        		{
	        		if(oPacket.getLong("admin") > 0)
	        		{
	        			bAdmin.set(true);
	        		}
	        		else
	        		{
	        			bAdmin.set(false);
	        		}        			
        		}
        		catch(Exception e)
        		{
        			bAdmin.set(false);
        		}
        		
        		keepIds(oSimpledata, oPacket);
        	}
			else if(sAction.equals("file upload res"))
			{
				// The upload reply is consumed here and never reaches plugins or readPacket().
				if(oPacket.getString("code").equals("ok"))
				{
					//пришел ответ по закачке файла
					String sKey = oPacket.getString("id");
					Integer nKey = oFileWaitingList.get(sKey);
					if(nKey == null)	//файл из БД безопасных пакетов: его сообщение переотправлено оттуда же
						return;
					Message oSendMessage = oFileWaitingMessageList.get(nKey);
					oFileWaitingList.remove(sKey);
					onFileUploadRes(oSendMessage, oPacket);
					// ConcurrentHashMap.contains() checks values. The message is sent only once no
					// other pending file maps to the same message hash.
					if(!oFileWaitingList.contains(nKey))
					{
						//переходим к отправке сообщения, сформированного после загрузки файла
						sendPacket(oSendMessage);
					}
				}
				return;
			}
			else if(sAction.equals("update"))
			{
				long nVer;
				String sType;

				nVer	= oPacket.getLong("ver");
				sType	= oPacket.getString("type");

				// если это жесткое или мягкое обновление, то записываем в базу,
        		// а для жесткого стартуем уведомление
				if(sType.equals("soft") || sType.equals("hard"))
				{
					if(oSimpledata.getUpVersion() != nVer)
					{
						//новую версию записываем в базу
						oSimpledata.setUpVersion(nVer);
						oSimpledata.setUpPacket(oMessage.oPacket.toString());
						if(sType.equals("hard"))
							doNotify(getContext(), getResources().getString(R.string.app_name), getResources().getString(R.string.update_available),
									SettingsCommon.updateIntent, R.drawable.icon,0);
					}
				}
				else if(sType.equals("moders") && bModerator.get() )// update for moderators
				{
					if(oSimpledata.getUpVersion() != nVer)
					{
						//новую версию записываем в базу
						oSimpledata.setUpVersion(nVer);
						oSimpledata.setUpPacket(oMessage.oPacket.toString());
						doNotify(getContext(), getResources().getString(R.string.app_name), getResources().getString(R.string.update_available),
								SettingsCommon.updateIntent, R.drawable.icon, 0);
					}
				}
				return;
			}

			// Packets not handled above go to plugins, then to the read queue, and then a
			// broadcast tells clients to call readPacket().
			Plugins.pluginsOnReceivePacket(getServiceInterface(), oMessage);

			//пакет в любом случае положим в выходную очередь
			oReadQueue.put(oMessage);
			Log.d("sending intent "+Intents.INTENT_PACKET_RECEIVED);
			sendBroadcast(new Intent(Intents.INTENT_PACKET_RECEIVED));
		}
	};
	
	private Runnable sendMessage = new Runnable()
	{
		@Override
		public void run() {
	
			Message oMessage = oSendQueue.poll();
			Plugins.pluginsOnSendPacket(getServiceInterface(), oMessage);
			oConnection.sendMessage(oMessage);
		}
	};
	
	private Runnable StopConnection = new Runnable() {
		
		@Override
		public void run() {
			//если общение не по требованию, то не трогаем
			if(SettingsCommon.eConnectionPresenceType != SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND)
				return;
			
			//приложение может быть открыто на экране или экран в подсветке - это тоже сигнал активности
			if (!isActivityOnTop(getContext()) && !isScreenOn(getContext()))
			{
				Log.d("Disconnect Timer: disconnect");
				oConnection.disconnect();
				//останавливаем таймер отключения
				if (oConnectionTimer != null)
				{
					oConnectionTimer.cancel();
					oConnectionTimer = null;
				}
			}
			else
			{
				Log.d("Disconnect Timer: activity on top");
			}
		}
	};

	private IIxmenoService getServiceInterface() {
		return this;
	}
	private class ConnectionTimerTask extends TimerTask
	{
		private Handler oHandler;
		public ConnectionTimerTask(Context oContext)
		{
			oHandler = new Handler(oServiceLooper);
		}

		@Override
		public void run() 
		{
			//если последний пакет был более 5 минут назад, то отключаемся
			if(Dates.getTimeNow() - nLastConnectionActivity.get() > 300000L)
			{
				oHandler.post(StopConnection);
				
			}
		}
	}
	
	private Context getContext(){
		return this;
	}
	private Context getServiceContext() {
		return this;
	}

	private void checkCrash() 
	{
		//извлекаем из базы информацию о последнем крэше приложения
		String sCrash = oSimpledata.getLastCrash();
		if (!TextUtils.isEmpty(sCrash)) 
		{
			PacketsCommon.sendLogCrash(this, sCrash);
			// Clearing the stored crash means it is reported only once.
			oSimpledata.setLastCrash("");
		}
	}


	protected void resendSafePackets() 
	{
		Log.d("RESEND PACKETS STARTED");
		PacketsCommon.resendSafePackets(this, getApplicationContext());
	}
	
	
	/**
	 * Every quoted occurrence of the temporary id in the JSON text is replaced by the server key.
	 * For example, "\"tmp1\"" becomes "\"abc\"". replaceAll reads the id as a regex and the key as
	 * a replacement string.
	 */
	protected void onFileUploadRes(Message oSendMessage, JSONObject oPacket) 
	{
		try
		{
			//заменяем в исходном пакете все значения ключа соответствующим ключом, полученным на сервере
			oSendMessage.oPacket = new JSONObject(
					oSendMessage.oPacket.toString().replaceAll("\"" + oPacket.getString("id") + "\"",
													"\"" + oPacket.getString("key") + "\""));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/** keeps the uid and hid a "hello ok" gives (the service's connection and a packet's own one) */
	public static void keepIds(SimpleDataCommon oSimpledata, JSONObject oPacket)
	{
		try
		{
			long nUid = oPacket.getLong("uid");
			//Узнаем собственный ID
			oSimpledata.setUid(nUid);
		}
		catch(Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}

		try
		{
			String sHid = oPacket.getString("hid");
			oSimpledata.setHid(sHid);
		}
		catch(Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
	}

	  /**
	   * Возвращает true, если на верхнем уровне отображается Activity приложения
	   */
	  public static boolean isActivityOnTop(Context oContext) 
	  {

			ActivityManager am = (ActivityManager)oContext.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is fetched, and it is compared with the app package.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

			// A service started without any screen has no task at all.
			return !taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().equals(SettingsCommon.IDENT_APP) ;
	  }
	  
		/**
		 * Отображение уведомлений с использованием NotificationManager
		 */
		public static void doNotify(Context oContext, String sNotification, String sMessage, Intent oIntent, int nIconId, int nNotifyId)
		{
			// Создадим нотификатор.
			Notification notification = new Notification(nIconId, sNotification, System.currentTimeMillis());
			// The notification disappears when tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			//Сигнализируем в зависимости от времени суток или выключаем

			if (Dates.isDayTime())
			{
				notification.defaults = Notification.DEFAULT_SOUND;
			}
			// Request code 0 with FLAG_UPDATE_CURRENT means a later call replaces the extras of an
			// existing matching PendingIntent.
			PendingIntent pi = PendingIntent.getActivity(oContext, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notification.setLatestEventInfo(oContext, sNotification, sMessage, pi);

			//Cтавим нотификацию на выполнение. И вешаем на нее работу с интентом.
			NotificationManager nm = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifying again with the same id replaces the earlier notification, and update
			// notices here always use id 0.
			nm.notify(nNotifyId, notification);
		}
	  
	  
		/** уведомление, открывающее приложение */
		public static void doNotify(Context oContext, String sNotification, String sMessage)
		{
			doNotify(oContext, sNotification, sMessage,
					oContext.getPackageManager().getLaunchIntentForPackage(oContext.getPackageName()), R.drawable.icon, 1);
		}

		public static void suppressNotify(Context oContext, int nNotifyId) 
		{
			NotificationManager nm = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(nNotifyId);
		}
		

		public static boolean isScreenOn(Context oContext) 
		{
			PowerManager pm = (PowerManager) oContext.getSystemService(Context.POWER_SERVICE);
			return pm.isScreenOn();
		}
}
