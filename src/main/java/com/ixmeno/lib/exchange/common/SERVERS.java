/*
 * Names the target of an out-of-connection exchange; both values resolve to the same address and
 * port.
 */
package com.ixmeno.lib.exchange.common;

/** серверы обмена вне соединения сервиса; оба обслуживает сервер SettingsCommon.SERVER_ADDR:SERVER_PORT */
public enum SERVERS
{
	SRV_COMMON, SRV_WIFI
}
