/*
 * Plain holder for one named, described point with an icon URL and coordinates.
 */
package com.ixdalio.mogoroad.geocoding;

public class RoadPoint {

    private static final long serialVersionUID = 1L;

    String mDescription;

    String mName;

    String mIconUrl;

    double mLatitude;

    double mLongitude;

}
