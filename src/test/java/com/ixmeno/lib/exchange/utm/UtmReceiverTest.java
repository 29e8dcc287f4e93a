/*
 * Robolectric test of UtmReceiver with an install referrer broadcast. After URL decoding, the
 * referrer splits into pairs on & and each pair splits on its first =. So utm_campaign keeps
 * spring=2, and broken, which has no =, is dropped. Kept pairs are stored as JSON in
 * SimpleDataCommon's stat string, and one install.referrer event named after utm_source is counted
 * for today.
 */
package com.ixmeno.lib.exchange.utm;

import android.content.Context;
import android.content.Intent;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.SimpleDataCommon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UtmReceiverTest
{
	/** the install referrer is decoded, its utm pairs kept and the install reported */
	@Test
	public void referrerIsDecodedKeptAndReported() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// %3D is = and %26 is &, so decoded this reads
		// utm_source=maps&utm_campaign=spring=2&broken.
		new UtmReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dmaps%26utm_campaign%3Dspring%3D2%26broken"));
		JSONObject kept = new JSONObject(SimpleDataCommon.getInstance(app).getStat());
		assertEquals("maps", kept.getString("utm_source"));
		assertEquals("spring=2", kept.getString("utm_campaign"));
		assertFalse(kept.has("broken"));
		// The count lives in the private oSelf instance, so reflection fetches it.
		Field collector = EventCollector.class.getDeclaredField("oSelf");
		collector.setAccessible(true);
		assertEquals(1, ((EventCollector) collector.get(null)).getEventsCount("install.referrer", "maps", Dates.dayStartUTC(Dates.getTimeNow())));
	}
}
