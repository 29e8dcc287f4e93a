/*
 * Keeps a static list of service modules and forwards each service lifecycle event to all of them
 * in registration order. Incoming and outgoing packets reach only the modules whose name lists
 * contain the packet's name. The list is shared by every caller, and after pluginsOnDestroy it is
 * empty until modules register again.
 */
package com.ixmeno.lib.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** реестр модулей сервиса */
public class Plugins
{
	/**
	 * Copy-on-write lets register or clear run during a dispatch loop without a
	 * ConcurrentModificationException; a running loop keeps iterating the snapshot it started
	 * with.
	 */
	private static final List<ServicePluginBase> oPlugins = new CopyOnWriteArrayList<ServicePluginBase>();

	public static void register(ServicePluginBase oPlugin)
	{
		oPlugins.add(oPlugin);
	}

	/** сервис включен пользователем (хранится в настройках) */
	public static void setEnabled(Context oContext, boolean bEnabled)
	{
		// Only writes the flag; nothing shown here reads it.
		oContext.getSharedPreferences("ixmeno_plugins", Context.MODE_PRIVATE).edit().putBoolean("enabled", bEnabled).apply();
	}

	public static void pluginsOnCreate(IIxmenoService oService, Context oContext)
	{
		for (ServicePluginBase p : oPlugins) p.onCreate(oService, oContext);
	}

	/** модули живут вместе с сервисом: после onDestroy список очищается */
	public static void pluginsOnDestroy(IIxmenoService oService)
	{
		for (ServicePluginBase p : oPlugins) p.onDestroy(oService);
		// Modules must call register again before the next pluginsOnCreate, or they get no further
		// events.
		oPlugins.clear();
	}

	public static void pluginsOnConnect(IIxmenoService oService)
	{
		for (ServicePluginBase p : oPlugins) p.onConnect(oService);
	}

	public static void pluginsOnDisconnect(IIxmenoService oService)
	{
		for (ServicePluginBase p : oPlugins) p.onDisconnect(oService);
	}

	public static void pluginsOnReceivePacket(IIxmenoService oService, Message oMessage)
	{
		for (ServicePluginBase p : oPlugins)
			if (has(p.getReceivePackets(), oMessage)) p.onReceivePacket(oService, oMessage);
	}

	public static void pluginsOnSendPacket(IIxmenoService oService, Message oMessage)
	{
		for (ServicePluginBase p : oPlugins)
			if (has(p.getSendPackets(), oMessage)) p.onSendPacket(oService, oMessage);
	}

	private static boolean has(ArrayList<String> vNames, Message oMessage)
	{
		// A null name list or a packet without a name never matches, so such packets are not
		// delivered to any module.
		return vNames != null && oMessage.sPacketName != null && vNames.contains(oMessage.sPacketName);
	}
}
