/*
 * Robolectric test of the loyalty flow. Creating LoyaltyManager must schedule an alarm. The test
 * fires that alarm's saved intent into LoyaltyAlarmReceiver and checks the reminder notification.
 * It then fires the notification's delete intent into LoyaltyDeleteNotification and reads the
 * dismissal count from EventCollector's private singleton. Last, it moves the programme start back
 * in shared preferences and checks that LoyaltyMenuView plays its alert animation before switching
 * to its main icon.
 */
package com.ixmeno.lib.exchange.loyalty;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.airbnb.lottie.LottieDrawable;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest
{
	/** the daily alarm posts the reminder, its dismissal is recorded, the menu button animates once the reward waits */
	@Test
	public void alarmRemindsDismissIsRecordedAndMenuAnimatesWhenRewardWaits() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Called only for its side effect: getting the instance sets the alarm that the next lines
		// read.
		LoyaltyManager.getInstance(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The test takes the pending intent of the next scheduled alarm and delivers its saved
		// intent at once, instead of waiting for the alarm time.
		new LoyaltyAlarmReceiver().onReceive(app, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(154);
		assertEquals("LOYALTY", reminder.getChannelId());
		// On the first day 7 of 7 remain, and the text promises 6 once today's visit counts.
		assertEquals("7 of 7 days left to your premium", reminder.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Open the app today: 6 of 7 days will be left.", reminder.extras.getString(Notification.EXTRA_TEXT));

		new LoyaltyDeleteNotification().onReceive(app, shadowOf(reminder.deleteIntent).getSavedIntent());
		// oSelf is private, so reflection reaches the collector instance. Counts are kept per
		// group, event name and UTC day start.
		Field collector = EventCollector.class.getDeclaredField("oSelf");
		collector.setAccessible(true);
		assertEquals(1, ((EventCollector) collector.get(null)).getEventsCount("loyalty.notifications", "deleted_from_7_to_6",
				Dates.dayStartUTC(Dates.getTimeNow())));

		// a week later the reward waits
		app.getSharedPreferences("ixmeno_loyalty", Context.MODE_PRIVATE).edit().putLong("nStart", Dates.getTimeNow() - 8 * 86400000L).commit();
		// With nStart eight days back (8 × 86,400,000 ms), the seven-day run is over and the
		// reward waits. commit writes at once, so the view built next reads it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoyaltyMenuView menu = new LoyaltyMenuView(activity, null);
		// While the Choreographer is paused, frame callbacks run only as the test advances the
		// main looper clock, so animation progress follows the idleFor calls.
		ShadowChoreographer.setPaused(true);
		activity.setContentView(menu);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// By child order, index 0 is the animated alert and index 1 the static icon.
		ImageView alert = (ImageView) menu.getChildAt(0), main = (ImageView) menu.getChildAt(1);
		assertEquals(View.GONE, main.getVisibility());
		assertTrue(((LottieDrawable) alert.getDrawable()).isAnimating());
		// Three seconds of looper time let the alert finish and hand over to the main icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, alert.getVisibility());
		assertEquals(View.VISIBLE, main.getVisibility());
	}
}
