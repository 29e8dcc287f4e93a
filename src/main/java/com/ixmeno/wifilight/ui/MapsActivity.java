/*
 * Shows an osmdroid map, loads an ad at startup and, once the camera settles, asks GeoManager to
 * process the squares covering the visible area. onCreate depends on its order of steps. The ad
 * manager exists before loadAd runs, the osmdroid configuration loads before the layout inflates
 * the MapView, and the GeoManager callback reads mMap and loader only when called, after both are
 * assigned. Each camera change first snaps the zoom. Only a level needing no snap starts work on a
 * new thread, which reports back through callbacks that switch to the UI thread.
 */
package com.ixmeno.wifilight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixmeno.wifilight.R;
import com.ixmeno.wifilight.ad.AdManager;
import com.ixmeno.wifilight.map.Buratino;
import com.ixmeno.wifilight.map.GeoManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapsActivity extends Activity {
    private static final String TAG = "MapActivity";

    /**
     * The same request code is used for every permission request from this activity.
     */
    private final int REQUEST_PERMISSIONS_REQUEST_CODE = 1;

    private GeoManager mGeoManager;
    private MapView mMap = null;

    private AdManager _adManager = null;
    private View loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAdService();

        final Context ctx = getApplicationContext();

        // Loaded before setContentView so the MapView created from the layout picks up these
        // settings.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        loadAd();

        // These callbacks read mMap and loader when invoked. Both fields are still null at this
        // point and are assigned further down.
        mGeoManager = new GeoManager(ctx, new GeoManager.OnMapGetCallback() {
            @Override
            public MapView onMapGet() {
                return mMap;
            }

            @Override
            public void onStartLoading() {
                // Loading can be started from a background thread, so visibility changes are
                // posted to the UI thread.
                runOnUiThread(() -> loader.setVisibility(View.VISIBLE));
            }

            @Override
            public void onFinishLoading() {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    // Redraws the map once loading ends, from the UI thread.
                    mMap.postInvalidate();
                });
            }
        });

        setContentView(R.layout.activity_maps);

        findViewById(R.id.privacy_policy).setOnClickListener(v -> openPrivacyPolicy());

        mMap = findViewById(R.id.map);
        mMap.setTileSource(TileSourceFactory.MAPNIK);
        mMap.setBuiltInZoomControls(true);
        mMap.setMultiTouchControls(true);

        // Zoom is bounded to 9 through 17, the range that the snapping in onMapCameraChange works
        // within.
        mMap.setMinZoomLevel(9d);
        mMap.setMaxZoomLevel(17d);
        mMap.setZoomRounding(true);

        loader = findViewById(R.id.loader);

        // This must follow the findViewById for mMap, because it uses the map controller.
        moveToNextPoint();

        // The wrapper delays events by 1000 ms, so a burst of scrolls and zooms leads to one
        // onMapCameraChange after the map settles.
        mMap.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                onMapCameraChange();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                onMapCameraChange();
                return false;
            }
        }, 1000));
    }

    private void loadAd() {
        _adManager.loadAd();
    }

    private void onMapCameraChange() {
        // The cast truncates, so 16.7 becomes 16, which then snaps to 17.
        int zoom = (int) mMap.getZoomLevelDouble();

        // snap the zoom to the supported levels 9, 11, 14 and 17
        if (zoom > 17) {
            mMap.getController().zoomTo(17d, 500L);
            return ;
        }

        // For example, 15 or 16 go to 17, 12 or 13 go to 14, and 10 goes to 11. Each return leaves
        // loading to the camera event that the animated zoom raises, so only 9, 11, 14 and 17
        // reach the code below.
        if (zoom > 14 && zoom < 17) {
            mMap.getController().zoomTo(17d, 500L);
            return ;
        }

        if (zoom > 11 && zoom < 14) {
            mMap.getController().zoomTo(14d, 500L);
            return ;
        }

        if (zoom == 10) {
            mMap.getController().zoomTo(11d, 500L);
            return ;
        }

        MultiTouchController.PositionAndScale positionAndScale = new MultiTouchController.PositionAndScale();

        mMap.getPositionAndScale(mMap, positionAndScale);

        // The visible box is read on the UI thread before the background thread starts.
        BoundingBox box = mMap.getProjection().getBoundingBox();

        // Computing and processing the squares runs off the UI thread, and GeoManager's callbacks
        // handle getting back to it.
        new Thread(() -> {
            mGeoManager.processNewPosition(Buratino.getFitSquares(
                    box.getLonEast(), box.getLatNorth(),
                    box.getLonWest(), box.getLatSouth(),
                    zoom
            ));
        }).start();
    }

    public void moveToNextPoint() {
        // Animates to a fixed point at zoom 9 over 2000 ms, which itself raises a camera change
        // event.
        mMap.getController().animateTo(new GeoPoint(48.8583, 2.2944), 9d, 2000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle so the MapView resumes and pauses its own work along with the
        // activity.
        mMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMap.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Takes as many permission names as there are results and requests them again with the
        // same code. An empty result array gives an empty list, and then nothing is requested.
        ArrayList<String> permissionsToRequest = new ArrayList<>(Arrays.asList(permissions).subList(0, grantResults.length));

        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void initAdService() {
        _adManager = new AdManager(this);
    }

    /**
     * Opens the policy page with ACTION_VIEW. If no app can handle it, the thrown exception is
     * ignored by the empty catch.
     */
    private void openPrivacyPolicy() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.policy-site.example/privacy"));
            startActivity(i);
        } catch (Exception e) {
        }
    }

    /**
     * Requests in one batch only the permissions not yet granted, and requests nothing when all
     * are already held.
     */
    private void requestPermissionsIfNecessary(String[] permissions) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }
}
