package com.ixmeno.lib.gui.common.google;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.files.FileBase;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.common.IActivity1Connection;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.LocalBinder;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract representant of an application layout with a connection to ixmeno service.
 * Inherited from GrandActivity0States.
 * Inits ixmeno service and connects with it.
 * Receives all messages from service.
 * If you need to interact with ixmenoService, inherit you activities from this class.
 * Activitis don't need to communicate directly to ixmenoService, but they can use 
 * getIxmenoService(). 
 */
abstract public class GrandActivity1Connection extends GrandActivity0States   implements IActivity1Connection
{
	
	/** If user is moderator of current group */
	public static boolean ga_bModerator = false;
	
	/** If user is admin of current group */
	public static boolean ga_bAdmin = false;
	
	
	
	/** Receiver of the intents from the ixmeno lib service - parent and main class for message exchange with 
	 * ixmeno service */
	private IntentsReceiver oReceiver;
	
	
	/** class for binding with the service: recieve the reference of the service */
	private ServiceConnection oServiceConnection = new ServiceConnection()
	{
		/**  {@inheritDoc} */
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This cast holds only when the bound service is in the same process and returns a
			// LocalBinder.
			LocalBinder<IIxmenoService> localBinder = (LocalBinder<IIxmenoService>)service;
			ga_Service = localBinder.getService();
			
			//if service presence type is on demand then cennect service now
			if (SettingsCommon.eConnectionPresenceType == SettingsCommon.EConnectionPresenceType.CPT_ON_DEMAND) {
				// In on-demand mode, the service connects only once an activity has bound to it.
				ga_Service.connect();
			}
			
			// Status is read right after binding, so the moderator, admin and wifi flags are
			// current before onIxmenoServiceConnected runs.
			Bundle oStatus = ga_Service.getStatus();
			updateStatus(oStatus);
			GrandActivity1Connection.this.onIxmenoServiceConnected();
		}
		
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {}
	};


	/** if wifi is available */
	protected boolean ga_bWifi = false;

	/** service started */
	private boolean bServiceStarted = false;
	

	/** ixmeno service */
	public IIxmenoService ga_Service = null;


	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Binding starts before subclass setup. The connection callback comes later on the main
		// thread, so ga_Service is still null throughout onCreate.
		startBackgroundService();
		super.onCreate(savedInstanceState);
	}



	/**
	 * bind to the service, start the service
	 */
	private void startBackgroundService() 
	{
		Log.v("START: Starting service.");
		// Set before binding. onResume checks it to avoid starting twice, and onDestroy checks it
		// to decide whether to unbind.
		bServiceStarted = true; 
		Intent oServiceIntent = new Intent(GrandActivity1Connection.this, SettingsCommon.cServiceClass);
		// A started service outlives the last unbind. Otherwise BIND_AUTO_CREATE keeps it alive
		// only while bound.
		if (SettingsCommon.eServicePresenceType == SettingsCommon.EServicePresenceType.SPT_PERSISTENT) {
			startService(oServiceIntent);
		}
		try {
			bindService(oServiceIntent, oServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {}
	}



	/** {@inheritDoc} */
	@Override
	protected void onResume() 
	{
		if (!bServiceStarted) {
			startBackgroundService();
		} 
		// The receiver exists only between onResume and onPause, so broadcasts sent while the
		// activity is paused are not handled here.
		startBroadcastReceiver();
		super.onResume();
	}



	/** {@inheritDoc} */
	@Override
	protected void onPause()	{
		stopBroadcastReceiver();
		super.onPause();
	}



	/** {@inheritDoc} */
	@Override
	protected void onDestroy() 
	{
		if (bServiceStarted) {
			unbindService(oServiceConnection);
		}
	    super.onDestroy();
	}



	/** {@inheritDoc} */
	@Override
	protected void onGetState(Bundle oState)
	{
		oState.putBoolean("ga_bWifi", ga_bWifi);
		super.onGetState(oState);
	}


	/** {@inheritDoc} */
	@Override
	protected void onSetState(Bundle oState)
	{
		ga_bWifi = oState.getBoolean("ga_bWifi");
		super.onSetState(oState);
	}


	/** {@inheritDoc} */
	@Override
	public IxmenoServiceBase.EConnectionStatus isConnected()
	{
		// With no service bound yet, the status is reported as connecting, not as disconnected.
		return (ga_Service != null) ? ga_Service.isConnected() : IxmenoServiceBase.EConnectionStatus.ECS_CONNECTING;
	}


	/**
	 * update current group status, admin or moderator
	 * @param oStatus
	 */
	private void updateStatus(Bundle oStatus)
	{
		// These flags are static, so every activity sees the status last read by any of them.
		ga_bModerator = oStatus.getBoolean("bModerator");
		ga_bAdmin = oStatus.getBoolean("bAdmin");
		ga_bWifi = oStatus.getBoolean("bWifi");
		onUpdateStatus();
	}


	/** 
	 * start receiver for the messages  from the ixmeno service
	 */
	private void startBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		Log.d("waiting for intent: " + Intents.INTENT_PACKET_RECEIVED);
		intentFilter.addAction(Intents.INTENT_PACKET_RECEIVED);
		intentFilter.addAction(Intents.INTENT_NOT_CONNECTED);
		intentFilter.addAction(Intents.INTENT_CONNECTED);
		intentFilter.addAction(Intents.INTENT_UPLOADING_PROGRESS);
		intentFilter.addAction(Intents.INTENT_DISCLAIMER_AGREED);

		oReceiver = new IntentsReceiver();
		registerReceiver(oReceiver, intentFilter);
	}


	/** 
	 * Stop the messages receiver 
	 */
	private void stopBroadcastReceiver()
	{
		if (oReceiver != null) {
			unregisterReceiver(oReceiver);
			oReceiver = null;
		}
	}
	

	/** 
	 * Read packets from service until none is left; a failing packet is logged and skipped
	 */
	private void receivePacket()
	{
		// Packets are read until readPacket returns null. An exception skips only the current
		// packet, and the loop goes on.
		if (ga_Service != null) {
			Message oMessage;
			while (true) {
				try {
					if ((oMessage = ga_Service.readPacket()) == null) {
						return;
					}
					if (oMessage.eType==Message.EPacketType.PT_FILE) {
						receivePacketWithFile(oMessage);
					} else {
						onPacketReceived(oMessage.sPacketName, oMessage.oPacket);
					}
				} catch (Exception e) {
					Log.e("Exception:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}	
	}


	/**
	 * Process packet, received from ixmeno service
	 * @param oMessage - incoming packet (future message)
	 */
	private void receivePacketWithFile(Message oMessage)
	{
		try {
			// File packets carry a JSONObject whose "a" field is the action. Only "file data" is
			// handled; other actions are dropped silently.
			JSONObject oPacket = oMessage.oPacket;
			String sAction = oPacket.getString("a");
			if (sAction.equals("file data")) {					
				FileBase oFile = FileBase.constructFile(oPacket.getJSONObject("file"));

				byte[] vFile = oMessage.vFile;
				if (vFile != null)
					oFile.setData(vFile);

				if (oFile.getType() == FileBase.EFileType.FT_IMAGE) {
					Image oImage = (Image) oFile;
					// An image that arrives without a bitmap is taken from the image cache. If it
					// is not there, the bitmap stays null and only a log line marks it.
					if (oImage.getBitmap() == null) {
						Bitmap bmp = Imaginerium.getCachedImage(oImage);
						if (bmp == null)
							Log.e("Image Receive failed");
						oImage.setBitmap(bmp);
					}
					ImageCollection oImages = new ImageCollection(oImage);
					onImagesReceived(oImages);
				} else {
					// Non-image files without inline data are looked up in the application cache
					// by their full key, and may stay null.
					if (oFile.getData() == null) {
						byte[] vData = IxmenoApplication.oCache.get(oFile.getFullKey());
						oFile.setData(vData);
					}
					onFileReceived(sAction, oFile);
				}
			}
		} catch (JSONException e) {
			Log.e("Exception:" + e.getMessage());
		}
	}


	/** 
	 * Process uploading file progress information
	 * @param oIntent
	 */
	private void receiveUploadingProgress(Intent oIntent)
	{
		// A missing progress extra defaults to 50, and a missing end-of-file extra to false.
		onFileUploadProgress(oIntent.getStringExtra("sKey"), oIntent.getIntExtra("nProgress", 50), oIntent.getBooleanExtra("bEof", false));
	}


	/** 
	 * on packet, received from ixmeno service
	 * @param sAction
	 * @param oPacket
	 */
	protected void onPacketReceived(String sAction, JSONObject oPacket)
			throws Exception
	{
		//do nothing
	}


	/** 
	 * On file, received from ixmeno service
	 * @param sAction
	 * @param oFile
	 */
	protected void onFileReceived(String sAction, FileBase oFile)
	{
	}	


	/** 
	 * On file uploading progress
	 * @param sKey
	 * @param nProgress
	 * @param bEof
	 */
	protected void onFileUploadProgress(String sKey, int nProgress, boolean bEof) 
	{
	}


	/**  {@inheritDoc} */
	@Override
	public void onNotConnected() {}


	/**  {@inheritDoc} */
	@Override
	public void onConnected() {}


	/**  {@inheritDoc} */
	@Override
	public void onImagesReceived(ImageCollection oImages) {}


	protected void onUpdateStatus() {}


	protected void onIxmenoServiceConnected() {
		Log.d("ServiceConnected");
	}

	/* (non-Javadoc)
	 * @see com.ixmeno.lib.gui.common.IActivity1Connection#getIxmenoService()
	 */
	@Override
	public IIxmenoService getIxmenoService() {
		return ga_Service;
	}

	/** 
	 * Broadcast receiver for the messages from the ixmeno service
	 */
	protected class IntentsReceiver extends BroadcastReceiver
	{
		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent oIntent)
		{
			// Agreeing to the disclaimer starts and binds the service again, whether or not
			// bServiceStarted is already set.
			if (oIntent.getAction().equals(Intents.INTENT_DISCLAIMER_AGREED)) {
				startBackgroundService();
			} else if (oIntent.getAction().equals(Intents.INTENT_PACKET_RECEIVED)) {
				receivePacket();
			} else if (oIntent.getAction().equals(Intents.INTENT_NOT_CONNECTED)) {
				GrandActivity1Connection.this.onNotConnected();
			} else if (oIntent.getAction().equals(Intents.INTENT_CONNECTED)) {
				// Flags are refreshed before onConnected, so the subclass sees the new status.
				if (ga_Service!=null) updateStatus(ga_Service.getStatus());
				GrandActivity1Connection.this.onConnected();
			} 

			if (oIntent.getAction().equals(Intents.INTENT_UPLOADING_PROGRESS)) {
				receiveUploadingProgress(oIntent);
			}
		}		
	}
}
