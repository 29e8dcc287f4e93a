/*
 * Declares the operations that clients and modules call on the service: connect and disconnect,
 * status, reading packets, sending JSON and file packets, and numbering safe packets.
 */
package com.ixmeno.lib.service;

import android.os.Bundle;

/** интерфейс сервиса для клиентов и модулей */
public interface IIxmenoService
{
	IxmenoServiceBase.EConnectionStatus isConnected();

	void connect();

	void disconnect();

	Bundle getStatus();

	Message readPacket();

	void sendPacket(Message oMessage);

	void sendPacketWithFile(Message oFileMessage, Message oMessage);

	void sendPacketWithFile(Message[] oFileMessages, Message oMessage);

	byte getNextSafePacketNumber();
}
