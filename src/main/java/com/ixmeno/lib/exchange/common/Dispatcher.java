/*
 * Runs exchange tasks one at a time, in posting order, on a single background looper thread. The
 * thread is created on the first post and is never stopped.
 */
package com.ixmeno.lib.exchange.common;

import android.os.Handler;
import android.os.HandlerThread;

/** фоновые задачи обмена: один рабочий поток */
public class Dispatcher
{
	private static Handler oHandler;

	private static synchronized Handler handler()
	{
		// The method is synchronized, so two first posts from different threads cannot start two
		// dispatcher threads.
		if (oHandler == null)
		{
			HandlerThread t = new HandlerThread("ixmeno-dispatcher");
			t.start();
			oHandler = new Handler(t.getLooper());
		}
		return oHandler;
	}

	public static void post(Runnable r, long nDelayMs)
	{
		handler().postDelayed(r, nDelayMs);
	}
}
