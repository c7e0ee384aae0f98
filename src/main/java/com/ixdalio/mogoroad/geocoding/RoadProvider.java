package com.ixdalio.mogoroad.geocoding;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Routes from the Google Directions API (XML reply), parsed by XMLDirectionHandler, and the
 * decoding of Google's encoded polylines.
 */
public final class RoadProvider {

    private static final String URL_API = "https://maps.googleapis.com/maps/api/directions/xml?";

    /** Localised labels of the route summary row, read by XMLDirectionHandler. */
    static String mTravelTimeText;

    static String mTravelDistText;

    private RoadProvider() {
    }

    public static void setTextTravelTime(String travelTime, String travelDist) {
        mTravelTimeText = travelTime;
        mTravelDistText = travelDist;
    }

    /** A directions request by car; via is a free-text waypoint, "" for none. */
    public static String getUrlApi(double fromLat, double fromLon, double toLat, double toLon,
                                   String via, boolean avoidHighways, String lang) {
        StringBuilder url = new StringBuilder(URL_API)
                .append("origin=").append(fromLat).append(',').append(fromLon)
                .append("&destination=").append(toLat).append(',').append(toLon);
        if (via != null && !via.isEmpty()) {
            url.append("&waypoints=").append(Uri.encode(via));
        }
        if (avoidHighways) {
            url.append("&avoid=highways");
        }
        return url.append("&language=").append(lang).toString();
    }

    /**
     * Parses a directions reply. A null stream throws an IOException. A reply without a route gives
     * a Road with only the summary point and an empty mRouteLatLngs (never null).
     */
    public static Road getRoute(InputStream is)
            throws IOException, SAXException, ParserConfigurationException {
        if (is == null) {
            throw new IOException("no directions reply");
        }
        XMLDirectionHandler handler = new XMLDirectionHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handler matches on localName, which only a namespace-aware parser fills in.
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(is, handler);
        } finally {
            is.close();
        }
        if (handler.mRoad.mRouteLatLngs == null) {
            handler.mRoad.mRouteLatLngs = new ArrayList<LatLng>();
        }
        return handler.mRoad;
    }

    /**
     * Decodes an encoded polyline: per point, the latitude then the longitude difference to the
     * previous point, in 1e-5 degrees, zigzag-coded in 5-bit groups plus 63. A truncated string
     * ends the list.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int[] coord = new int[2];
        int index = 0;
        while (index < encoded.length()) {
            for (int i = 0; i < 2; i++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    if (index >= encoded.length()) {
                        return poly;
                    }
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                coord[i] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            poly.add(new LatLng(coord[0] / 1E5, coord[1] / 1E5));
        }
        return poly;
    }

}
