/*
 * Base activity that forwards every activity result, whatever its request code, to one optional
 * Facebook-login listener before the base handling.
 */
package com.ixmeno.lib.wifi.gui.common;

import android.content.Intent;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;

/**
 * Активити для наследования, в котором реализован функционал обработки событий авторизации FB.
 */
public class GrandActivity1FB extends GrandActivityBase
{
	OnFbLoginResultListener onFbLoginResultListener = null;
	
	public static abstract class OnFbLoginResultListener
	{
		public abstract void onResult(int resultCode, Intent data);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (onFbLoginResultListener != null)
			onFbLoginResultListener.onResult(resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only one listener is kept: a new one replaces the old, and null stops the forwarding.
	 */
	public void setFbLoginResultListener(OnFbLoginResultListener oListener)
	{
		onFbLoginResultListener = oListener;
	}
}
