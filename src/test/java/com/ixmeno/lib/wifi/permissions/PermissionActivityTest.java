/*
 * Tests the location permission flow. PortalActivity asks PermissionActivity for location before
 * opening the map, under request code 111. The permission screen shows a CreatePermissionsDialog
 * tagged "rate_me", and its Next button makes the system request. On a grant, the result returns
 * the request code and the caller's tag under "perm_answer_tag", and the portal uses them to open
 * MainMapActivity. Results between the two screens are passed by hand with receiveResult. The
 * static settings changed in setUp must be restored afterwards.
 */
package com.ixmeno.lib.wifi.permissions;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.utils.SettingsWifi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest
{
	/**
	 * The Robolectric application, set before each test.
	 */
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Creates the IxmenoWifiService through the shared helper before any screen starts.
		GrandActivityBaseTest.createService(app);
		// Help is turned off for the screens under test.
		SettingsWifi.SHOW_HELP = false;
		SettingsCommon.eMarket = SettingsCommon.EMarketType.MT_AMAZON;	// no Play services check before the map
		// The flag is static and survives between tests, so each test sets it again to start from
		// the same first-start state.
		CommonData.bPermissionFirstStart = true;
	}

	@After
	public void tearDown()
	{
		// Puts back the static market type so tests that run later see the Google Play default.
		SettingsCommon.eMarket = SettingsCommon.EMarketType.MT_GOOGLEPLAY;
	}

	/** the home screen asks for location before the map; the answer comes back as JSON under code 111 */
	@Test
	public void mapWaitsForTheLocationAnswer()
	{
		// The "open_map" extra makes the portal ask for location with request code 111 instead of
		// opening the map directly.
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, new Intent(app, PortalActivity.class).putExtra("open_map", true)).setup().get();
		ShadowActivity.IntentForResult ask = shadowOf(portal).getNextStartedActivityForResult();
		assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals(111, ask.requestCode);
		// Clears the record of started activities, so the null check below sees only what the
		// returned result starts.
		shadowOf(app).clearNextStartedActivities();

		// left without an answer: data still comes back, the home screen stays
		PermissionActivity left = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
		left.finish();
		// The unanswered screen's result code and data are handed back to the portal; no activity
		// is started, so the portal stays.
		shadowOf(portal).receiveResult(ask.intent, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		assertNull(shadowOf(app).getNextStartedActivity());

		// the dialog, Next, the system question; granted: the map opens
		PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
		CreatePermissionsDialog dialog = (CreatePermissionsDialog) screen.getSupportFragmentManager().findFragmentByTag("rate_me");
		// The details button expands the permission list, which holds a single row.
		dialog.getView().findViewById(R.id.permissions_dialog_btn_details).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((android.widget.ListView) dialog.getView().findViewById(R.id.permissions_listview)).getAdapter().getCount());
		dialog.getView().findViewById(R.id.permissions_dialog_btn_next).performClick();
		// Next makes the system request for CommonData.LOCATION, which the shadow records for the
		// test to answer.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(CommonData.LOCATION, request.requestedPermissions);

		// The grant is recorded in the application first, so any check of the permissions after
		// the result sees them granted.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// On a grant the result code is the request code, 111, and the tag given by the portal
		// comes back unchanged.
		assertEquals(111, shadowOf(screen).getResultCode());
		assertEquals("open_map", shadowOf(screen).getResultIntent().getStringExtra("perm_answer_tag"));
		// Handing this result to the portal makes it open the map screen.
		shadowOf(portal).receiveResult(ask.intent, 111, shadowOf(screen).getResultIntent());
		assertEquals("com.ixmeno.lib.wifi.gui.map.MainMapActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** the screen recreated (turned, or back after its process went) keeps one dialog, and its Next still asks */
	@Test
	public void recreatedScreenKeepsOneWorkingDialog()
	{
		// The request extras that PermissionActivity reads: the request code, the permission names
		// and the tag to echo back.
		Intent ask = new Intent(app, PermissionActivity.class).putExtra("extra_perm_code", 113)
				.putExtra("extra_perm_name_array", CommonData.LOCATION).putExtra("extra_perm_tag", "open_map");
		ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, ask).setup();
		// recreate rebuilds the activity as after rotation; idling lets the restored fragment
		// transactions finish.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionActivity screen = controller.get();
		// Exactly one fragment means recreation reused the restored dialog instead of adding a
		// second one next to it.
		assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
		CreatePermissionsDialog dialog = (CreatePermissionsDialog) screen.getSupportFragmentManager().findFragmentByTag("rate_me");
		dialog.getView().findViewById(R.id.permissions_dialog_btn_next).performClick();
		assertArrayEquals(CommonData.LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
	}
}
