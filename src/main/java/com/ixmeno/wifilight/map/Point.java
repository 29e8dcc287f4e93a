/*
 * Holds one Wi-Fi network point shown on the map: its identifiers, coordinates, spot type and
 * access type. The constructor turns an integer spot type into the enum and derives the access
 * type from the password. getJson, getKey and getLocation expose these fields as a compact JSON
 * object, a string key and an Android Location.
 */
package com.ixmeno.wifilight.map;

import android.location.Location;

import org.json.JSONObject;
import org.osmdroid.views.overlay.Marker;

public class Point {
    public enum EPointType {
        PT_UNKNOWN,
        PT_NETWORK,
        PT_BULK
    }

    /**
     * Ordinals matter here. The constructor indexes this enum with an int and IconManager builds
     * cache keys from the ordinal, so reordering entries changes what a stored number means.
     */
    public enum EPointSpotType {
        PST_UNKNOWN,
        PST_CAFE,
        PST_CINEMA,
        PST_HOTEL,
        PST_HOME,
        PST_BUSINESS,
        PST_AIRPORT,
        PST_SHOP,
        PST_BAR,
        PST_CONCERT,
        PST_FITNESS,
        PST_LIBRARY,
        PST_MUSEUM,
        PST_PARK,
        PST_POST,
        PST_RAILWAY,
        PST_SALON,
        PST_SCHOOL,
        PST_BANK,
        PST_GLOBAL
    }

    /**
     * The ordinal is written to JSON under "p", so the order of these entries is part of that
     * output.
     */
    public enum EPointAccessType {
        AT_UNKNOWN,
        TYPE_PRIVATE,
        TYPE_OPEN,
        TYPE_COMMERCIAL
    }

    public Marker marker;
    public EPointType pointType; // тип точки: сеть или мешок
    public String ssid; // ssid сети
    public String bssid; // bssid сети
    public final String pass; // пустой - открытая сеть, иначе закрытая
    public double x, y; // координаты точки
    public EPointSpotType spotType; // тип заведения: кафе, магазин...
    public EPointAccessType accessType; // тип доступа
    public String title; // название заведения
    private final int id;

    /**
     * spotType must be 0 to 19, otherwise values()[spotType] throws
     * ArrayIndexOutOfBoundsException. title stays null until set from outside.
     */
    public Point(int id, String ssid, String bssid, double x, double y, int spotType, String pass) {
        this.id = id;
        this.ssid = ssid;
        this.bssid = bssid;
        this.pointType = EPointType.PT_NETWORK;
        this.spotType = EPointSpotType.values()[spotType];
        this.pass = pass;
        this.x = x;
        this.y = y;

        // Only open or private can come from here: a null or empty password means open, and
        // anything else means private.
        this.accessType = pass == null || pass.isEmpty() ? EPointAccessType.TYPE_OPEN : EPointAccessType.TYPE_PRIVATE;
    }

    public JSONObject getJson() {
        JSONObject outobj = new JSONObject();

        // put throws JSONException for NaN or infinite coordinates. The catch prints it and
        // returns whatever keys were already added.
        try {
            outobj.put("x", x);
            outobj.put("y", y);

            outobj.put("t", pointType == EPointType.PT_BULK ? "b" : "p");

            outobj.put("p", accessType.ordinal());
            // With org.json, putting a null value removes the key, so "n" is absent while title is
            // null; the same applies to ssid and bssid.
            outobj.put("n", title);

            outobj.put("ssid", ssid);
            outobj.put("bssid", bssid);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return outobj;
    }

    @Override
    public String toString() {
        return getJson().toString();
    }

    public String getKey() {
        // Network points are keyed by "ssid:bssid". Other types are keyed by coordinates, so x 2.5
        // and y 48.1 give "2.5-48.1".
        if (pointType == EPointType.PT_NETWORK)
            return ssid + ":" + bssid;
        else
            return "" + x + "-" + y;
    }

    public Location getLocation() {
        Location oLocation = new Location("");
        // y holds latitude and x holds longitude.
        oLocation.setLatitude(y);
        oLocation.setLongitude(x);
        return oLocation;
    }
}
