package com.ixmeno.lib.gui.common;

import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.IxmenoServiceBase;

public interface IActivity1Connection {
	/**
	 * Search treats anything other than ECS_CONNECTED as offline and calls onNotConnected()
	 * instead of searching.
	 */
	IxmenoServiceBase.EConnectionStatus isConnected();
	void onConnected();
	void onNotConnected();
	IIxmenoService getIxmenoService();
	public void onImagesReceived(ImageCollection oImages);
}
