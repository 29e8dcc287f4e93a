/*
 * Keeps the map's Wi-Fi markers in step with the set of visible squares. processNewPosition
 * compares the requested square ids with those shown before and reads each new square from
 * DbGeoCache on the calling thread. It then posts a step to the main thread that removes the
 * markers of squares that left view and adds markers for the new ones. The callback supplies the
 * MapView and is told when loading starts and ends. oSquaresModeAll, which maps ids to squares on
 * the map, is changed only inside that posted step.
 */
package com.ixmeno.wifilight.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;

import com.ixmeno.wifilight.db.DbGeoCache;

import java.util.HashMap;
import java.util.HashSet;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class GeoManager {
    private static final String TAG = "GeoManager";

    public enum EPointShowModes
    {
        SM_ALL, SM_REV, SM_GREEN,
    }

    public interface OnMapGetCallback {
        MapView onMapGet();
        void onStartLoading();
        void onFinishLoading();
    }

    final private IconManager mIconManager;
    final private OnMapGetCallback onMapGetCallback;
    private Context oContext = null;
    /**
     * Holds only squares that produced points, keyed by their id.
     */
    private final HashMap< String, Square > oSquaresModeAll = new HashMap<>();

    /**
     * Ids of the squares last requested, including ones that had no points; each call replaces the
     * whole set.
     */
    private HashSet< String > oVisibles = new HashSet<>();

    public GeoManager( Context in_oContext, OnMapGetCallback cb)
    {
        oContext = in_oContext;
        mIconManager = new IconManager( oContext.getResources(), oContext.getTheme() );
        onMapGetCallback = cb;
    }

    /**
     * Calls are serialized, so each diff is computed against the set left by the previous call.
     * For example, old {A,B} and requested {B,C}: A is removed, C is read, and B stays untouched.
     */
    public synchronized void processNewPosition( HashSet< String > oRequested )
    {
        // build set as a diff
        final HashSet< String > oSquareToRemove = new HashSet<>();
        final HashSet< String > oSquareToRequest = new HashSet<>();

        // remove from
        for ( String sId : oVisibles ) {
            if ( !oRequested.contains( sId ) )
                oSquareToRemove.add( sId );
        }

        // add
        for ( String sId : oRequested ) {
            if ( !oVisibles.contains( sId ) )
                oSquareToRequest.add( sId );
        }

        printHashSet( "GEO_MANAGER: old visibles", oVisibles );

        // onStartLoading runs on the calling thread, while the matching onFinishLoading runs later
        // on the main thread.
        onMapGetCallback.onStartLoading();
        final HashSet< Square > oNewSquares = new HashSet< >( oSquareToRequest.size() );
        for ( String sId : oSquareToRequest) {

            Square oNewSquare = getSquareFromDb( sId );

            // Squares with no rows give null and are left out, but their ids still enter
            // oVisibles, so they are not read again until they leave view and return.
            if ( oNewSquare != null ) {
                oNewSquares.add( oNewSquare );
            }
        }

        // The caller's set itself becomes the new visible set; it is stored without copying.
        oVisibles = oRequested;

        // move to UI Thread
        new Handler(oContext.getMainLooper()).post(() -> {
            MapView map = onMapGetCallback.onMapGet();

            for ( String sId: oSquareToRemove ) {
                // A removed id that never had points has no entry and is skipped.
                final Square oSquare = oSquaresModeAll.get( sId );
                if ( oSquare != null ) {
                    removeSquareFromMap( map, oSquare );
                    oSquaresModeAll.remove( sId );
                }
            }

            for ( Square oSquare : oNewSquares) {
                addSquareToMap( map, oSquare );
                oSquaresModeAll.put( oSquare.sId, oSquare );
            }

            onMapGetCallback.onFinishLoading();
        });

        printHashSet( "GEO_MANAGER: visibles", oVisibles );
        printHashSet( "GEO_MANAGER: remove from map", oSquareToRemove );
        printHashSet( "GEO_MANAGER: requested", oSquareToRequest );
    }

    public void printHashSet( String sPrefix, HashSet< String > aValues )
    {
        String sSetValue = new String();
        for ( String sId : aValues ) {
            sSetValue += sId + ", ";
        }
        Log.d( TAG, sPrefix + ": " + sSetValue );
    }

    private void addSquareToMap( MapView map, Square in_oSquare )
    {
        for ( Point point : in_oSquare.oPoints.values() ) {
            // The icon is chosen from the point's access type and spot type.
            BitmapDrawable oBitMapDrawableIcon = mIconManager.getIcon( point.accessType, point.spotType );
            Marker oMarker = new Marker( map );
            // GeoPoint takes latitude first, so y goes before x.
            oMarker.setPosition( new GeoPoint( point.y, point.x ) );
            oMarker.setAnchor( Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER );
            oMarker.setIcon( oBitMapDrawableIcon );

            // The snippet is HTML: the SSID in bold, plus a password line only when a non-empty
            // one is stored.
            String sSnippet = String.format( "<b>%s</b>", point.ssid );
            if ( ( point.pass != null ) && !point.pass.isEmpty() ) {
                sSnippet += String.format( "<br><b>pass</b>: %s", point.pass );
            }
            oMarker.setSnippet( sSnippet );
            // The marker is kept on the point so that removeSquareFromMap can take exactly this
            // overlay off the map.
            point.marker = oMarker;
            map.getOverlays().add( oMarker );
        }
    }

    private void removeSquareFromMap( MapView map, Square in_oSquare )
    {
        for ( Point point : in_oSquare.oPoints.values() ) {
            // Points whose marker was never set have no overlay to remove.
            if ( point.marker == null )
                continue;
            map.getOverlays().remove( point.marker );
        }
    }

    private Square getSquareFromDb( String in_sMapSquareHash )
    {
        DbGeoCache oDbGeoCache = DbGeoCache.getInstance( oContext );
        try {
            // A null cursor from getReadCursor fails at moveToFirst and lands in the outer catch,
            // which returns null just as for an empty result.
            final Cursor oDbCursor = oDbGeoCache.getReadCursor( in_sMapSquareHash );

            if ( !oDbCursor.moveToFirst() ) {
                oDbCursor.close();
                Log.d( TAG, "Didn't find anything. Requesting from server.");
                return null;
            } else {
                // There are some records
                Square result = new Square( in_sMapSquareHash );

                // A column absent from the result gives index -1; reading it in the loop then
                // throws, and the inner catch skips that row.
                int nPointIdIndex = oDbCursor.getColumnIndex( "id" );
                int nPointSSIDIndex = oDbCursor.getColumnIndex( "ssid" );
                int nPointBSSIDIndex = oDbCursor.getColumnIndex( "bssid" );
                int nPointXIndex = oDbCursor.getColumnIndex( "x" );
                int nPointYIndex = oDbCursor.getColumnIndex( "y" );
                int nPointPassIndex = oDbCursor.getColumnIndex( "pass" );

                do {
                    try {
                        int id = oDbCursor.getInt( nPointIdIndex );
                        String sSsid = oDbCursor.getString( nPointSSIDIndex );
                        String sBssid = oDbCursor.getString( nPointBSSIDIndex );
                        String sPass = oDbCursor.getString( nPointPassIndex );
                        double x = oDbCursor.getDouble( nPointXIndex );
                        double y = oDbCursor.getDouble( nPointYIndex );

                        // Each row becomes one Point. A failure on one row drops only that row,
                        // and the square is returned even if every row failed.
                        result.addPoint( new Point( id, sSsid, sBssid, x, y, 0, sPass ) );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while ( oDbCursor.moveToNext() );

                // release cursor
                oDbCursor.close();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
