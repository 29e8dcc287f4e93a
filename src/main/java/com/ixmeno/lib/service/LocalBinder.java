/*
 * Binder that gives in-process clients a direct reference to the service object it was built with.
 */
package com.ixmeno.lib.service;

import android.os.Binder;

public class LocalBinder<T> extends Binder
{
	private final T oService;

	public LocalBinder(T oService)
	{
		this.oService = oService;
	}

	public T getService()
	{
		return oService;
	}
}
