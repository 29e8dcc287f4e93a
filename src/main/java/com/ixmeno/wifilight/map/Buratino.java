/*
 * Maps longitude and latitude to integer grid squares at a given zoom and lists the squares that
 * cover an area, keyed "zoom:x:y". normX and normY scale coordinates to fixed-point ranges,
 * getSquareX and getSquareY shift them down to the zoom's grid, and getFitSquares walks the
 * rectangle between two corners. It splits the rectangle in two when it crosses the antimeridian.
 * getNearestSquares turns a point and a radius into such a rectangle.
 */
package com.ixmeno.wifilight.map;

import android.util.Log;

import java.util.HashSet;

public class Buratino {

    private static final String TAG = "Buratino";

    public static final long M = 3L; // определяет степень дробления
    public static final long RES = 2L; // определяет степень дробления

    /**
     * Spreads longitude -180..180 over 0..2^32; for x = 0 this gives 2^31.
     */
    public static long normX( double x ) {
        long norm_x = (long) ((x + 180.0) * (1l << 32));
        return norm_x/360;
    }

    /**
     * Spreads latitude over 0..2^31 from north to south, so y = 90 gives 0 and y = 0 gives 2^30.
     */
    public static long normY( double y ) {
        long norm_y = (long) (( 90.0 - y) * (1l << 31));
        return norm_y/180;
    }

    public static long getSquareX( double x, int nZoom )
    {
        // Values beyond +-180 wrap onto the other side.
        if ( x > 180.0 )
            x -= 360;
        else if ( x < -180.0 )
            x += 360;
        // The shift of 33 - nZoom leaves 2^(nZoom-1) columns; at zoom 17, x = 0 gives 2^31 >> 16 =
        // 32768.
        return normX( x ) >> ( 32l - ( nZoom - 1 ) );
    }

    public static long getSquareY( double y, int nZoom )
    {
        // The same shift on the half-size range leaves 2^(nZoom-2) rows; at zoom 17, y = 0 gives
        // 2^30 >> 16 = 16384.
        return normY( y ) >> ( 32l - ( nZoom - 1 ) );
    }

    public static void test( int nZoom, double fX, double fY )
    {
        String sResult = "nZoom: " + nZoom + " fX: " + fX + " fY: " + fY
                + " = " + nZoom + ":" + getSquareX( fX, nZoom ) + ":" + getSquareY( fY, nZoom );
        Log.d( TAG, sResult );
    }

    public static void testSuite()
    {
        test( 3, -173.1234, 65.789 );
        test( 3, 12.412, -63.719 );

        test( 17, -173.1234, 65.789 );
        test( 17, 12.412, -63.719 );
    }

    public static HashSet< String > getNearestSquares( double fLat, double fLng, int nRadiusInMeters, int nZoom )
    {
        // Kilometres times 360, divided by the Earth's circumference in kilometres, gives degrees.
        // 1000 m yields about 0.009 degrees of latitude, and at latitude 60 the cosine doubles the
        // longitude span to about 0.018.
        float fDeltaInMeters = nRadiusInMeters * 1.f / 1000 * 360;
        float fLngDlt = (float) ( ( fDeltaInMeters ) / ( 40030.173592041145 * Math.abs( Math.cos( Math.toRadians( fLat ) ) ) ) );
        float fLatDlt = (float) ( fDeltaInMeters / 40030.173592041145 );
        // The first corner is the north-east one and the second the south-west one, the order
        // getFitSquares expects.
        HashSet< String >  oSet = getFitSquares( fLng + fLngDlt, fLat + fLatDlt, fLng - fLngDlt, fLat - fLatDlt, nZoom);
        Log.d( TAG, "getNearestSquares fLngDlt = " + fLngDlt + " fLatDlt = " + fLatDlt + " set size = " + oSet.size() );
        return oSet;
    }

    public static HashSet< String > getFitSquares( double x1, double y1, double x2, double y2, int nZoom )
    {
        Log.d( TAG, "Buratino enter: x1:"+x1+" y1:"+y1+" x2:"+x2+" y2:"+y2 );
        HashSet< String > aResultSquares = new HashSet<String>();

        long nX1 = getSquareX( x1, nZoom );
        long nY1 = getSquareY( y1, nZoom );

        long nX2 = getSquareX( x2, nZoom );
        long nY2 = getSquareY( y2, nZoom );

        Log.d( TAG, "nX1 = "+ nX1 );
        Log.d( TAG, "nX2 = "+ nX2 );
        Log.d( TAG, "nY1 = "+ nY1 );
        Log.d( TAG, "nY2 = "+ nY2 );

        // Rows grow southward, so with the north edge given first nY1 is at most nY2. A west
        // column greater than the east one means the box crosses the antimeridian.
        if ( nX2 <= nX1 ) {
            for ( long nX = nX2; nX <= nX1; nX++ )
                for ( long nY = nY1; nY <= nY2; nY++) {
                    aResultSquares.add(
                            String.valueOf(nZoom) + ":" + nX + ":" + nY
                    );
                }
        }
        else { // range wraps around the antimeridian
            // Covers columns from the west edge to the last one, 2^(nZoom-1) - 1; the next loop
            // then continues from column 0 to the east edge.
            for ( long nX = nX2, nXEnd = ( 1 << ( nZoom - 1 ) ) - 1L;
                  nX <= nXEnd; nX++ )
                for ( long nY = nY1; nY <= nY2; nY++)
                    aResultSquares.add(
                            String.valueOf(nZoom) + ":" + nX + ":" + nY
                    );

            for ( long nX = 0; nX <= nX1; nX++ )
                for ( long nY = nY1; nY <= nY2; nY++)
                    aResultSquares.add(
                            String.valueOf(nZoom) + ":" + nX + ":" + nY
                    );
        }

        Log.d( TAG, "buratino count = " + aResultSquares.size() );
        return aResultSquares;
    }
}
