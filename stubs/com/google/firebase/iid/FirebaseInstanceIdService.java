// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID), which no
// served Firebase release still has: a plain Service that calls onTokenRefresh() when started with
// the INSTANCE_ID_EVENT action. The served FirebaseMessagingService delivers new tokens through
// onNewToken instead.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
	public void onTokenRefresh()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction()))
			onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
