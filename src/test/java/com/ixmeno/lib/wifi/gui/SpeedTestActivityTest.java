/*
 * Runs SpeedTestActivity against two local servers: an IxmenoServer standing in for the app's
 * server, whose address and port go into SettingsCommon, and a SpeedTestServer that serves
 * download data at a set byte rate and is found through the ixmeno.speedtest.site property. open()
 * sets the network type, starts the site, binds the screen to a SpeedTesterService built by
 * Robolectric and then sets up the activity. await() steps the main looper one task at a time and
 * records the status and speed texts, so tests can check states that pass quickly. Static flags
 * and the notifications database adapter are reset before each test because they outlive it.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.speedtest.SpeedTestFragment;
import com.ixmeno.lib.wifi.speedtest.SpeedTesterService;
import com.ixmeno.lib.wifi.speedtest.TestServer;
import com.ixmeno.lib.wifi.utils.DbNotifications;
import com.ixmeno.server.IxmenoServer;
import com.ixmeno.server.SpeedTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest
{
	private Application app;
	private SpeedTestServer site;
	private IxmenoServer server;
	private ServiceController<SpeedTesterService> tester;
	private ActivityController<SpeedTestActivity> controller;
	private SpeedTestActivity activity;
	/**
	 * The status and speed texts seen at each step of await, in pairs and in order, used as the
	 * failure message too.
	 */
	private final List<String> shown = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The static adapter is cleared through reflection so the previous test's database object
		// is not reused with this test's application.
		Field f = DbNotifications.class.getDeclaredField("oAdapter");
		f.setAccessible(true);
		f.set(null, null);
		SpeedTestFragment.TEST_FINISH = false;
		SettingsCommon.bTempRateShown = false;
		SettingsCommon.bRateShown = false;
		// Port 0 lets the system choose a free port, which getPort() then reads back for the
		// settings.
		server = IxmenoServer.start(0, null);
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		// the screen's base binds the app service too: not needed here
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, IxmenoWifiService.class));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		// The device is connected to the network named Home, in the quoted form Android reports,
		// and the results are read back under "Home".
		shadowOf(info).setSSID("\"Home\"");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
	}

	@After
	public void tearDown() throws Exception
	{
		// the fragment's receiver sits in a process-wide LocalBroadcastManager until onPause
		if (controller != null)
			controller.pause().stop().destroy();
		if (site != null)
			site.stop();
		// The property is cleared so the next test points the screen at its own site.
		System.clearProperty("ixmeno.speedtest.site");
		server.stop();
	}

	private void open(boolean onWifi, long siteRate) throws Exception
	{
		// The active network's type decides whether the test starts at once on Wi-Fi or asks first
		// on mobile data.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						onWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// siteRate is in bytes per second.
		site = SpeedTestServer.start(0, siteRate);
		System.setProperty("ixmeno.speedtest.site", site.getUrl());
		Intent bind = new Intent(app, SpeedTesterService.class);
		tester = Robolectric.buildService(SpeedTesterService.class, bind).create();
		// The bind intent returns the service's own binder, so the screen talks to this instance
		// and tests can read tester.get().running directly.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), tester.get().onBind(bind));
		// The activity is set up only after the bind is registered, since the screen binds while
		// it starts.
		controller = Robolectric.buildActivity(SpeedTestActivity.class).setup();
		activity = controller.get();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** runs the screen (its clock and the service's broadcasts) until done, noting what it shows */
	private void await(Callable<Boolean> done) throws Exception
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Capped at 20 s of real time; the assertion after the loop turns a timeout into a
		// failure.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.call(); )
		{
			// one task at a time, so that each state the screen passes through is seen
			if (main.isIdle())
			{
				// With nothing queued the clock moves 20 ms and the thread sleeps 5 ms, giving the
				// service's background work time to post its broadcasts.
				main.idleFor(20, TimeUnit.MILLISECONDS);
				Thread.sleep(5);
			}
			else
				main.runOneTask();
			// The status views are read only while they are in the layout.
			if (activity.findViewById(R.id.tv_speedtest_status) != null)
			{
				shown.add(text(R.id.tv_speedtest_status));
				shown.add(text(R.id.tv_current_speed_digit));
			}
		}
		assertTrue(done.call());
	}

	private boolean resultShown()
	{
		return activity.findViewById(R.id.tv_results_container_near).getVisibility() == View.VISIBLE;
	}

	/** on Wi-Fi the test starts by itself, shows ping and speed, stores and sends the result */
	@Test
	public void measuresOnWifiThenStoresAndSendsTheResult() throws Exception
	{
		// A 4000000 B/s site on Wi-Fi, so the test starts without asking.
		open(true, 4000000L);
		await(this::resultShown);
		// ping and a running speed appeared while testing
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Ping \\d+ ms.*")));
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.endsWith(" MBPS")));
		// 250000, 1000000 and 2250000 bytes, each read in under a second: the figure follows the
		// site's 4000000 B/s, 32 Mbps
		long speed = DbNotifications.getInstance(app).getData("Home").getLong("speed");
		// 4000000 B/s × 8 = 32000000 bit/s, with 8 Mbps of leeway for timing.
		assertEquals(32000000L, speed, 8000000L);
		// The shown result is the stored bits per second divided by 10⁶ with one decimal.
		assertEquals(String.format("%.1f MBPS", speed / 1e6), text(R.id.tv_speedtest_download_result));
		assertEquals(app.getString(R.string.speedtest_high_speed), text(R.id.tv_speedtest_r));
		// The result reaches the server as a "wifi speed add" request, which may come after the
		// result is shown.
		await(() -> server.count("wifi speed add") >= 1);
	}

	/** on mobile data the test asks first, and starts on OK */
	@Test
	public void onMobileDataAsksBeforeTesting() throws Exception
	{
		open(false, 4000000L);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// An empty status shows nothing has started while the question is open.
		assertEquals("", text(R.id.tv_speedtest_status));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(R.id.tv_speedtest_status).endsWith(app.getString(R.string.speedtest_downloading)));
	}

	/** back during a test stops it and closes the screen; nothing is stored */
	@Test
	public void backDuringTestStopsIt() throws Exception
	{
		// A slow 500000 B/s site keeps the test running long enough to be interrupted.
		open(true, 500000L);
		await(() -> tester.get().running);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.speedtest_stopped), ShadowToast.getTextOfLatestToast());
		assertFalse(tester.get().running);
		assertTrue(activity.isFinishing());
		// The stopped test left no speed under Home.
		assertFalse(DbNotifications.getInstance(app).getData("Home").has("speed"));
	}

	/** a download that breaks shows its error, no result, and stores nothing */
	@Test
	public void failingTestShowsItsErrorAndStoresNothing() throws Exception
	{
		open(true, 500000L);
		// Waiting for a speed figure makes sure the download is under way before the site is
		// stopped.
		await(() -> text(R.id.tv_current_speed_digit).endsWith("BPS"));
		site.stop();
		// Nulled so tearDown does not stop the site a second time.
		site = null;
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(resultShown());
		assertFalse(tester.get().running);
		assertFalse(DbNotifications.getInstance(app).getData("Home").has("speed"));
	}

	/** the first back after a finished test offers the rate dialog, once */
	@Test
	public void ratePromptOfferedOnceAfterFinishedTest() throws Exception
	{
		// A fast site lets the test finish quickly.
		open(true, 40000000L);
		await(this::resultShown);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The first back shows rate_me and keeps the screen open; the second back then finishes
		// it.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("rate_me"));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** a test that ends while the screen is away leaves it ready for the next; closing the screen lets the service go */
	@Test
	public void testEndingWhileAwayLeavesTheScreenReadyAndClosingUnbinds() throws Exception
	{
		open(true, 40000000L);
		await(() -> tester.get().running);
		// The screen is paused mid-test and the service is left to finish on its own.
		controller.pause();
		await(() -> !tester.get().running);
		controller.resume();
		// Back on screen no result shows, and tapping the speedometer starts a fresh test.
		assertFalse(resultShown());
		activity.findViewById(R.id.speedometr_container).performClick();
		await(this::resultShown);
		// The fragment is what the test expects among the unbound connections once the screen is
		// destroyed.
		Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_speedtest);
		controller.pause().stop().destroy();
		controller = null;
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(fragment));
	}

	/** an unreachable first server is passed over for the next one */
	@Test
	public void unreachableFirstServerIsPassedOver() throws Exception
	{
		open(true, 40000000L);
		// pickFastestServer is private and is reached through reflection.
		Method pick = SpeedTesterService.class.getDeclaredMethod("pickFastestServer", TestServer[].class);
		pick.setAccessible(true);
		// Port 1 on the loopback address stands unreachable; the array also holds a null entry
		// after the reachable server.
		TestServer down = new TestServer(1, "Down", "LO", "Localhost", 0, 0, "http://127.0.0.1:1");
		TestServer up = new TestServer(2, "Up", "LO", "Localhost", 0, 0, site.getUrl());
		assertEquals("Up", ((TestServer) pick.invoke(tester.get(), (Object) new TestServer[] {down, up, null})).name);
	}
}
