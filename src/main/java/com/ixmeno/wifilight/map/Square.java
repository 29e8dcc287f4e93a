/*
 * Groups points under a string id, storing each point by its key both in a map and in a set of
 * keys. Equality depends on the id alone, so two squares with the same id but different points
 * compare equal.
 */
package com.ixmeno.wifilight.map;

import java.util.HashMap;
import java.util.HashSet;

public class Square {

    private static final String TAG = "Square";

    public long nTimestamp = 0;
    public int nPointShowMode = -1;
    public String sId;
    public boolean bIsModified = false;

    public HashMap<String, Point> oPoints = new HashMap<>();
    public HashSet<String> oPointsList = new HashSet<>();

    public Square(String key) {
        this.sId = key;
    }

    public Square(String key, Point[] points) {
        sId = key;
        fillPoints(points);
    }

    /**
     * Both collections use getKey. A second point with the same key replaces the first in the map,
     * while the set keeps a single entry for it.
     */
    public void addPoint(Point oPoint) {
        oPointsList.add(oPoint.getKey());
        oPoints.put(oPoint.getKey(), oPoint);
    }

    private void fillPoints(Point[] points) {
        for (Point p : points)
            addPoint(p);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Square other = (Square) obj;
        // A null sId throws NullPointerException here.
        if (!sId.equals(other.sId))
            return false;
        return true;
    }

    public void setPointShowMode(int nPointShowMode) {
        this.nPointShowMode = nPointShowMode;
    }
}
