/*
 * Carries an action name and optional extras from the service to screens.
 */
package com.ixmeno.lib.service;

import android.os.Bundle;

/** событие сервиса для экранов */
public class ServiceEvent
{
	public String action;
	public Bundle extras;

	public ServiceEvent(String action, Bundle extras)
	{
		this.action = action;
		this.extras = extras;
	}
}
