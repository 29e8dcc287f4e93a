/*
 * Shows a full-screen splash dialog and schedules its own dismissal after SPLASH_MS. Every
 * dismissal, timed or manual, cancels the pending timer and tells the hosting activity when it
 * implements Callback.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.ixmeno.lib.wifi.R;

/**
 * Full-screen splash over the home screen. It closes by itself after SPLASH_MS, unless the host
 * dismisses it earlier; either way a host that implements Callback is told.
 */
public class SplashDialog extends DialogFragment
{
	public interface Callback
	{
		void onSplashDismissed();
	}

	private static final long SPLASH_MS = 2000;

	/**
	 * The main looper makes the timed close run on the UI thread.
	 */
	private final Handler oHandler = new Handler(Looper.getMainLooper());
	private final Runnable oClose = new Runnable()
	{
		@Override
		public void run()
		{
			// The isShowing check skips a dialog that is already gone; the state-loss variant
			// avoids an exception when the timer fires after the activity has saved its state.
			if (isShowing()) dismissAllowingStateLoss();
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog oDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		oDialog.setContentView(R.layout.dialog_splash);
		// The timer starts when the dialog is built, so a recreated fragment starts a new 2-second
		// wait.
		oHandler.postDelayed(oClose, SPLASH_MS);
		return oDialog;
	}

	public boolean isShowing()
	{
		return getDialog() != null && getDialog().isShowing();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Removes a pending timed close so it cannot fire after a manual dismissal.
		oHandler.removeCallbacks(oClose);
		if (getActivity() instanceof Callback)
			((Callback) getActivity()).onSplashDismissed();
	}
}
