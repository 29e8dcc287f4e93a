/*
 * Helpers that supply what a device has and Robolectric's host lacks. installPlayServices
 * registers two packages with the shadow package manager, and await polls a condition while
 * running the main looper. TableGeocoder is a Robolectric shadow that AppStart installs through
 * @Config; it turns Geocoder lookups into queries on GeocodeServer's address table.
 */
package com.ixmeno.wifilight;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.ixmeno.server.GeocodeServer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** what a device has and Robolectric's host lacks: Play services, and a geocoder (for the start runner and the tests); the tests' wait */
public class Host
{
	/** Play services and the Play Store as a device has them, signed with the certificate the library checks */
	public static void installPlayServices(Application app) throws Exception
	{
		// Reads element 0 of the private static array zzx in com.google.android.gms.common.zzh and
		// turns it into bytes with zze.getBytes; setAccessible is needed for both.
		Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
		certs.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		for (String name : new String[]{"com.google.android.gms", "com.android.vending"})
		{
			PackageInfo p = new PackageInfo();
			p.packageName = name;
			p.versionCode = 99999999;
			// Both packages get the same single signature, built from those bytes.
			p.signatures = new Signature[]{new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]))};
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = name;
			p.applicationInfo.enabled = true;
			// The data directory is a sibling of the app's own data directory, named after the
			// package.
			p.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), name).getPath();	// the ads library looks in it
			shadowOf(app.getPackageManager()).installPackage(p);
		}
	}

	/** runs the main looper (and the threads' posts) until the condition holds, at most 15 s */
	public static void await(Callable<Boolean> condition)
	{
		try
		{
			// Up to 1500 passes with a 10 ms sleep each, about 15 s. The condition is checked
			// before each pass, so a condition already true returns without idling.
			for (int i = 0; i < 1500 && !condition.call(); i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// The final call re-checks the condition, so a timeout fails with an assertion.
			// Exceptions thrown by the condition are wrapped in AssertionError as well.
			assertTrue(condition.call());
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Robolectric's Geocoder answers no place names: this one answers from the address table of the stand-ins (GeocodeServer) */
	@Implements(Geocoder.class)
	public static class TableGeocoder
	{
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws Exception
		{
			List<Address> found = new ArrayList<Address>();
			// Returns at most the places GeocodeServer.named gives for the name and max, and an
			// empty list, never null, when none match.
			for (JSONObject place : GeocodeServer.named(name, max)) found.add(address(place));
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws Exception
		{
			JSONObject place = GeocodeServer.nearest(lat, lng);
			List<Address> found = new ArrayList<Address>();
			// When no place is near, or max is 0, the list is empty rather than null.
			if (place != null && max > 0) found.add(address(place));
			return found;
		}

		private static Address address(JSONObject place) throws Exception
		{
			Address a = new Address(Locale.getDefault());
			a.setAddressLine(0, place.getString("address"));
			a.setLatitude(place.getDouble("lat"));
			a.setLongitude(place.getDouble("lng"));
			return a;
		}
	}
}
