/*
 * Base for service modules with empty lifecycle and packet hooks, so a subclass overrides only the
 * hooks it needs. Each subclass must still declare which outgoing and incoming packet names it
 * wants. Plugins calls onSendPacket and onReceivePacket only for packets whose name is in these
 * lists.
 */
package com.ixmeno.lib.service;

import android.content.Context;

import java.util.ArrayList;

/** модуль сервиса; Plugins передает ему события сервиса и пакеты с именами из его списков */
public abstract class ServicePluginBase
{
	public void onCreate(IIxmenoService oService, Context oContext) {}

	public void onDestroy(IIxmenoService oService) {}

	public void onConnect(IIxmenoService oService) {}

	public void onDisconnect(IIxmenoService oService) {}

	public void onReceivePacket(IIxmenoService oService, Message oMessage) {}

	public void onSendPacket(IIxmenoService oService, Message oMessage) {}

	/** имена исходящих пакетов, которые модуль хочет видеть (null - никаких) */
	public abstract ArrayList<String> getSendPackets();

	/** имена входящих пакетов модуля (null - никаких) */
	public abstract ArrayList<String> getReceivePackets();
}
