/*
 * Checks the hourly keep-alive chain. A boot broadcast given to BReceiver starts
 * IxmenoWifiService. Creating that service schedules a repeating hourly alarm. The alarm's saved
 * broadcast, given back to BReceiver, starts the service again.
 */
package com.ixmeno.lib.wifi.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BReceiverTest
{
	@Test
	public void bootStartsTheServiceWhichSchedulesTheHourlyAlarm()
	{
		Application app = RuntimeEnvironment.getApplication();
		// onReceive is called directly, so no broadcast dispatch is involved.
		new BReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IxmenoWifiService.class.getName(), started.getComponent().getClassName());

		// Only create() is run; onCreate alone is enough to schedule the alarm.
		ServiceController<IxmenoWifiService> service = Robolectric.buildService(IxmenoWifiService.class, started).create();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// The alarm repeats at AlarmManager.INTERVAL_HOUR.
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

		// the alarm's broadcast goes to BReceiver, which starts the service again
		Intent hourly = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(hourly.getAction().endsWith(".intents.ALARM_HOUR"));
		new BReceiver().onReceive(app, hourly);
		assertEquals(IxmenoWifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The service is destroyed so it does not stay alive into other tests.
		service.destroy();
	}
}
