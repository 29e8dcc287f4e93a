/*
 * Checks three things about the main screen: shipped spots appear as osmdroid markers whose
 * snippets start in bold, one of them carrying a password line, with the map centred near latitude
 * 48.8583. The privacy link starts an https VIEW intent. The pin icon for an unknown spot draws
 * the level picture no taller than that picture.
 */
package com.ixmeno.wifilight.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixmeno.wifilight.R;
import com.ixmeno.wifilight.map.IconManager;
import com.ixmeno.wifilight.map.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void opensOverParisAndPinsTheShippedSpots() throws Exception {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        MapView map = activity.findViewById(R.id.map);
        List<Marker> pins = new ArrayList<>();
        // Polls up to 100 passes of 100 ms looper time; pins are collected only on the first pass
        // that finds markers, since the loop stops once the list is not empty.
        for (int i = 0; i < 100 && pins.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            for (Overlay overlay : map.getOverlays()) {
                if (overlay instanceof Marker) pins.add((Marker) overlay);
            }
        }
        assertTrue("no pins shown", pins.size() > 0);
        boolean withPassword = false;
        for (Marker pin : pins) {
            assertTrue(pin.getSnippet().startsWith("<b>"));
            // At least one pin must carry the password line, so the shipped spots are checked to
            // include a password.
            withPassword |= pin.getSnippet().contains("<b>pass</b>: pass");
        }
        assertTrue(withPassword);
        // The 0.5 tolerance accepts any centre within half a degree of latitude 48.8583.
        assertEquals(48.8583, map.getMapCenter().getLatitude(), 0.5);
    }

    @Test
    public void privacyLinkOpensTheViewer() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        activity.findViewById(R.id.privacy_policy).performClick();
        // getNextStartedActivity removes the intent from the queue and returns null if the click
        // started nothing, which fails on the next line.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https", started.getData().getScheme());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unknownSpotPinShowsTheLevelPictureAtItsOwnHeight() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Bitmap pin = new IconManager(resources, null)
                .getIcon(Point.EPointAccessType.AT_UNKNOWN, Point.EPointSpotType.PST_UNKNOWN).getBitmap();
        Bitmap level = BitmapFactory.decodeResource(resources, R.drawable.net_pin_level_3);
        // The colour at the level picture's centre identifies it. Counting rows of the pin's
        // centre column with that colour measures the drawn height: a picture 20 px high drawn at
        // its own size gives 1 to 20 rows, while a stretched one gives more.
        int levelColor = level.getPixel(level.getWidth() / 2, level.getHeight() / 2);
        int rows = 0;
        for (int y = 0; y < pin.getHeight(); y++) {
            if (pin.getPixel(pin.getWidth() / 2, y) == levelColor) rows++;
        }
        assertTrue("level picture drawn " + rows + " rows high", rows > 0 && rows <= level.getHeight());
    }
}
