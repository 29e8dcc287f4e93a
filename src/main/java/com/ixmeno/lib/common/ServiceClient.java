/*
 * Each instance registers one local receiver and sends on the opposite action. A CUT_GUI client
 * sends on the command action and hears only events; a CUT_SERVICE client does the reverse, so
 * neither side receives its own broadcasts. Every received intent is split into action, data and
 * extras and handed to all listeners in turn. disconnect must be called to unregister the receiver
 * and drop the listeners.
 */
package com.ixmeno.lib.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Текстовые команды экранов модулю сервиса и его ответы, локальными broadcast'ами процесса:
 * CUT_GUI шлет команды и слушает ответы, CUT_SERVICE - наоборот.
 */
public class ServiceClient
{
	public enum ClientType {CUT_GUI, CUT_SERVICE}

	public interface ServiceListener
	{
		void onServiceMessage(String action, String data, Bundle extras);
	}

	private static final String ACTION_COMMAND = "com.ixmeno.lib.service.COMMAND";
	private static final String ACTION_EVENT = "com.ixmeno.lib.service.EVENT";

	private final LocalBroadcastManager oManager;
	private final ClientType eType;
	/**
	 * Copy-on-write, so a listener can be added while a broadcast is being dispatched without a
	 * ConcurrentModificationException.
	 */
	private final List<ServiceListener> oListeners = new CopyOnWriteArrayList<ServiceListener>();

	private final BroadcastReceiver oReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Listeners are called in the order they were added, all with the same three values;
			// extras are null when the sender passed none.
			for (ServiceListener l : oListeners)
				l.onServiceMessage(intent.getStringExtra("action"), intent.getStringExtra("data"), intent.getBundleExtra("extras"));
		}
	};

	public ServiceClient(Context oContext, ClientType eType)
	{
		this.eType = eType;
		oManager = LocalBroadcastManager.getInstance(oContext.getApplicationContext());
		// The filter picks the other side's action, which keeps a client from hearing what it
		// sends itself.
		oManager.registerReceiver(oReceiver, new IntentFilter(eType == ClientType.CUT_GUI ? ACTION_EVENT : ACTION_COMMAND));
	}

	public void addListener(ServiceListener oListener)
	{
		oListeners.add(oListener);
	}

	public void send(String sAction, String sData, Bundle oExtras)
	{
		Intent i = new Intent(eType == ClientType.CUT_GUI ? ACTION_COMMAND : ACTION_EVENT);
		i.putExtra("action", sAction);
		i.putExtra("data", sData);
		// Extras are optional; when they are absent, receivers get null from getBundleExtra.
		if (oExtras != null) i.putExtra("extras", oExtras);
		oManager.sendBroadcast(i);
	}

	public void disconnect()
	{
		oManager.unregisterReceiver(oReceiver);
		// After this call the instance no longer receives anything, but send still works.
		oListeners.clear();
	}
}
