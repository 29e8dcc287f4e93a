package com.ixmeno.lib.wifi.gui;

import android.content.Intent;
import android.view.View;

import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest
{
	@Test
	public void splashThenHomeScreen()
	{
		ActivityController<PortalActivity> c = Robolectric.buildActivity(PortalActivity.class).setup();
		PortalActivity a = c.get();
		SplashDialog splash = (SplashDialog) a.getSupportFragmentManager().findFragmentByTag("splash");
		assertTrue(splash.isShowing());
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(splash.isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnMap).getVisibility());
		c.pause().stop().destroy();
	}
}
