/*
 * Parses a directions XML response with SAX into a Road whose RoadPoint array starts with one
 * summary point, followed by one point per step element. startElement adds a point for each step,
 * sets the in-step, in-distance and in-duration flags, and clears the text buffer. endElement
 * fills the newest point from the html_instructions text and the distance text inside the step. It
 * also stores the decoded route line from points, and sums the distance and duration values found
 * outside steps. When route closes, point 0 gets the totals.
 */
package com.ixdalio.mogoroad.geocoding;

import java.text.DecimalFormat;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XMLDirectionHandler extends DefaultHandler {

    /**
     * Point 0 is reserved for the route totals; step points follow in document order.
     */
    Road mRoad;

    private boolean mInDistance = false;
    private boolean mInDuration = false;
    private boolean mInStep = false;
    private String durationTxt = "";
    private int totalDurationValue = 0;
    private long totalDistanceValue = 0;
    /**
     * Text gathered since the last start tag; end tags trim it but never clear it.
     */
    private String mString;

    public XMLDirectionHandler() {
        mRoad = new Road();
        // Creates point 0 before any step is seen, so that step points begin at index 1.
        mRoad.mPoints = addPoint(mRoad.mPoints);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        if (localName.equalsIgnoreCase("step")) {
            mRoad.mPoints = addPoint(mRoad.mPoints);
            mInStep = true;
        } else if (localName.equalsIgnoreCase("duration")) {
            mInDuration = true;
        } else if (localName.equalsIgnoreCase("distance")) {
            mInDistance = true;
        }

        // The buffer is reset on every start tag. characters() appends each chunk as it is;
        // endElement trims the whole text.
        mString = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mString = mString.concat(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // The buffer is not reset at end tags, so a closing parent such as step still holds its
        // last child's trimmed text plus whitespace and passes the empty check below.
        mString = mString.trim();
        if (mString.isEmpty()) return;

        if (localName.equalsIgnoreCase("html_instructions")) {
            // Writes to the most recently added point, which is the current step, or point 0 if no
            // step has started yet.
            mRoad.mPoints[mRoad.mPoints.length - 1].mName = cleanup(mString);
        }

        if (localName.equalsIgnoreCase("text") && mInDistance && mInStep) {
            mRoad.mPoints[mRoad.mPoints.length - 1].mDescription = cleanup(mString);
        }

        if (localName.equalsIgnoreCase("points")) {
            mRoad.mRouteLatLngs = RoadProvider.decodePoly(mString);
            mRoad.mRouteEncodedPoly = mString;
        }

        if (localName.equalsIgnoreCase("distance") && mInDistance) {
            mInDistance = false;
        }

        if (localName.equalsIgnoreCase("duration") && mInDuration) {
            mInDuration = false;
        }

        if (localName.equalsIgnoreCase("step")) {
            mInStep = false;
        }

        if (localName.equalsIgnoreCase("value")) {
            // Only values outside a step count, so per-step values do not inflate the total; text
            // that does not parse is skipped.
            if (!mInStep && mInDuration) {
                try {
                    totalDurationValue += Integer.parseInt(mString.trim());
                } catch (NumberFormatException e) {
                }
            }
            if (!mInStep && mInDistance) {
                try {
                    totalDistanceValue += Long.parseLong(mString.trim());
                } catch (NumberFormatException e) {
                }
            }
        }

        if (localName.equalsIgnoreCase("text") && !mInStep && mInDuration) {
            durationTxt = mString;
        }

        if (localName.equalsIgnoreCase("route")) {
            // Example: 3725 seconds prints as "1h 2 min".
            mRoad.mPoints[0].mName = RoadProvider.mTravelTimeText + " " + getTimeToPrint(totalDurationValue);
            // 500 m prints as "0.5". The decimal separator follows the default locale.
            DecimalFormat df = new DecimalFormat("0.0");
            mRoad.mPoints[0].mDescription = RoadProvider.mTravelDistText + " " +
                    df.format(totalDistanceValue / (float) 1000) + " km"
                    + "\r\n";
        }

    }

    private String getTimeToPrint(int seconds) {
        String txtToPrint = "";
        int hours = seconds / 3600;
        // Minutes within the hour: 3725 / 60 = 62, and 62 % 60 = 2.
        int mins = (seconds / 60) % 60;
        if (hours > 0) {
            txtToPrint += hours + "h " + mins + " min";
        } else {
            txtToPrint += mins + " min";
        }
        return txtToPrint;
    }

    private String cleanup(String str) {
        String rslt = str;
        // Keeps only the text before the first line break tag, then turns a few numeric entities
        // back into characters and removes several fixed phrases.
        int pos = rslt.indexOf("<br/>");
        if (pos != -1) rslt = rslt.substring(0, pos);
        rslt = rslt.replaceAll("&#160;", "");
        rslt = rslt.replaceAll("&#34;", "\"");
        rslt = rslt.replaceAll("&#39;", "'");
        rslt = rslt.replaceAll("&#38;", "&");
        rslt = rslt.replaceAll("&#60;", "<");
        rslt = rslt.replaceAll("Route à péage", "");
        rslt = rslt.replaceAll("Route avec sections à péage", "");
        rslt = rslt.replaceAll("Strada a pedaggio parziale", "");
        rslt = rslt.replaceAll("Strada a pedaggio", "");
        rslt = rslt.replaceAll("Teilweise gebührenpflichtige Straße", "");
        rslt = rslt.replaceAll("Gebührenpflichtige Straße", "");
        rslt = rslt.replaceAll("&#62;", ">");
        return rslt;
    }

    public RoadPoint[] addPoint(RoadPoint[] points) {
        // Copies the array into one that is one slot longer and puts a fresh RoadPoint in the last
        // slot, so each call costs time in proportion to the current length.
        RoadPoint[] newPoints = new RoadPoint[points.length + 1];
        System.arraycopy(points, 0, newPoints, 0, points.length);
        newPoints[points.length] = new RoadPoint();
        return newPoints;
    }

}
