/*
 * Wi-Fi button that, after a manual change, ignores automatic status updates pointing the other
 * way until the expected one arrives.
 */
package com.ixmeno.lib.wifi.gui.common;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.service.IxmenoServiceBase;

/**
 * Кнопка WiFi с элементарной анимацией 
 */
public class FilteredWifiButton extends WifiButton
{
	/**
	 * Starts out accepting every automatic update, and resetFilter returns it here.
	 */
	EFilterState eFilter = EFilterState.FS_WAITING_ALL;
	
	public FilteredWifiButton(GrandActivityBase oActivity)
	{
		super(oActivity);
	}
	
	public void resetFilter()
	{
		eFilter = EFilterState.FS_WAITING_ALL;
	}
	
	private enum EFilterState
	{
		FS_WAITING_ALL,
		FS_WAITING_ON,
		FS_WAITING_OFF
	}
	
	/**
	 * Установка состояния кнопки Wi-Fi - изменение вручную
	 */
	public final void setStateManual(IxmenoServiceBase.EWifiStatus eState)
	{
		// Search and connected both count as on. A manual change also disables clicks until a
		// matching automatic update enables them again.
		switch (eState)
		{
			case WS_SEARCH:
			case WS_CONNECTED:
				eFilter = EFilterState.FS_WAITING_ON;
				break;
			case WS_OFF:
				eFilter = EFilterState.FS_WAITING_OFF;
				break;
			default:
				break;
		}
		setState(eState);
		setEnabled(false);
	}
	
	/**
	 * Установка состояния кнопки Wi-Fi - изменение автоматически
	 */
	public final void setStateAuto(IxmenoServiceBase.EWifiStatus eState)
	{
		switch (eState)
		{
			case WS_SEARCH:
			case WS_CONNECTED:
				// For example, after a manual WS_SEARCH the filter waits for on, so an automatic
				// WS_OFF is dropped and WS_CONNECTED is shown with clicks re-enabled. The filter
				// then keeps waiting for on.
				if(eFilter == EFilterState.FS_WAITING_ALL || eFilter == EFilterState.FS_WAITING_ON)
				{
					setState(eState);
					setEnabled(true);
				}
				break;
			case WS_OFF:
				if(eFilter == EFilterState.FS_WAITING_ALL || eFilter == EFilterState.FS_WAITING_OFF)
				{
					setState(eState);
					setEnabled(true);
				}
				break;
			default:
				break;
		}
	}
}
