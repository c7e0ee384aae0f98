/*
 * Holds one route: the points the map screen draws as a polyline, plus display attributes.
 */
package com.ixdalio.mogoroad.geocoding;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Road {

    private static final long serialVersionUID = 1L;

    public List<LatLng> mRouteLatLngs;

    public String mRouteEncodedPoly;

    public String mName;

    public String mDescription;

    public int mColor;

    public int mWidth;

    public RoadPoint[] mPoints;

    public Road() {
        // Starts with an empty point array rather than null.
        mPoints = new RoadPoint[0];
    }

}
