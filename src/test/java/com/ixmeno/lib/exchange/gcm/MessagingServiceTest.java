/*
 * Robolectric tests for MessagingService, which receives RemoteMessage pushes and new tokens. The
 * first test feeds a notification push and checks the posted notification. It then feeds a hidden
 * data message, which must be held until the app broadcasts INTENT_READY_TO_OBTAIN_MESSAGES and
 * then come back as a local INTENT_HIDDEN_MESSAGE. The second test starts a local IxmenoServer and
 * brings up the Wi-Fi service so the device has a uid. It then hands over a new token and checks
 * that the token is broadcast locally and recorded by the server under that uid. await polls a
 * condition while moving the main looper on.
 */
package com.ixmeno.lib.exchange.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.server.IxmenoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest
{
	/** a push notification opens the main screen; a hidden data-only message waits in the store until the app is ready */
	@Test
	public void pushShowsNotificationAndHiddenMessageWaitsUntilAppIsReady() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The service is created but never sent real pushes; the test calls its callbacks
		// directly.
		MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
		Bundle push = new Bundle();
		push.putString("from", "sender");
		// The gcm.n entries give RemoteMessage a notification title and body, while spot is an
		// ordinary data pair that must be copied into the notification extras.
		push.putString("gcm.n.e", "1");
		push.putString("gcm.n.title", "New spots");
		push.putString("gcm.n.body", "3 free Wi-Fi spots near you");
		push.putString("spot", "42");
		service.onMessageReceived(new RemoteMessage(push));
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11112);
		assertEquals("PUSH", shown.getChannelId());
		assertEquals("New spots", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("42", shown.extras.getString("spot"));
		// Tapping opens whatever class SettingsCommon.cMainActivityClass names, so this
		// expectation follows that setting.
		assertEquals(SettingsCommon.cMainActivityClass.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// nobody listens yet: the hidden message is stored
		Bundle hidden = new Bundle();
		hidden.putString("from", "sender");
		// The hidden flag marks a data-only message that must not become a notification, and text
		// is the payload expected back.
		hidden.putString("hidden", "1");
		hidden.putString("text", "bonus");
		service.onMessageReceived(new RemoteMessage(hidden));
		final List<Intent> received = new ArrayList<Intent>();
		// The receiver is registered only after the message arrived, so a pass proves the message
		// was held rather than delivered and lost.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, new IntentFilter(Intents.INTENT_HIDDEN_MESSAGE));
		// The readiness signal goes out as a global broadcast while the answer comes on
		// LocalBroadcastManager, so the service side has to bridge the two.
		app.sendBroadcast(new Intent(Intents.INTENT_READY_TO_OBTAIN_MESSAGES));
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !received.isEmpty();
			}
		});
		assertEquals("bonus", received.get(0).getStringExtra("text"));
		// The relayed intent carries the data pairs but no message.title, because the hidden
		// message had no notification part.
		assertNull(received.get(0).getStringExtra("message.title"));
	}

	/** a new token is broadcast in the app and sent to the server under the device's uid */
	@Test
	public void newTokenIsBroadcastAndSentToServer() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// the token comes through onNewToken only: no service takes the retired INSTANCE_ID_EVENT
		assertTrue(app.getPackageManager().queryIntentServices(
				new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0).isEmpty());
		// Started on port 0, and the port in use is read back with getPort for the settings.
		final IxmenoServer server = IxmenoServer.start(0, null);
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		try
		{
			// the app's service has said hello: the device has its uid
			GrandActivityBaseTest.createService(app);
			// A uid of 0 means not yet assigned, so waiting for a non-zero uid makes the token go
			// out under the real one.
			await(() -> SimpleDataCommon.getInstance(app).getUid() != 0);
			final List<String> tokens = new ArrayList<String>();
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					tokens.add(intent.getStringExtra("token"));
				}
			}, new IntentFilter("push token"));
			Robolectric.buildService(MessagingService.class).create().get().onNewToken("tok-1");
			await(new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					// Both sides must see the token: the local broadcast, and exactly one push
					// token packet at the server. A duplicate send keeps the condition false until
					// await fails.
					return tokens.contains("tok-1") && server.count("push token") == 1;
				}
			});
			assertEquals(SimpleDataCommon.getInstance(app).getUid(), server.kept("push token").get(0).getLong("uid"));
			assertEquals("tok-1", server.kept("push token").get(0).getString("token"));
		}
		finally
		{
			// The server is stopped in finally, so a failed assertion still releases it.
			server.stop();
		}
	}

	/**
	 * Checks up to 500 times. Each round moves the main looper clock 10 ms and sleeps 10 ms for
	 * background threads, about 5 s at worst. A final check after the loop turns a timeout into an
	 * assertion failure.
	 */
	static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 500 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}
}
