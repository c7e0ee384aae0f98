package com.ixdalio.mogoroad.geocoding;

/**
 * One geocoding result (the first one of a reply), as AddressProvider reads it. Plain public fields,
 * like Road and RoadPoint.
 */
public class Address {

    /** First type of the first address component, e.g. "route" or "locality"; never null. */
    public String mType = "";

    /** Short name of that component, e.g. "A1"; never null. */
    public String mShortName = "";

    /** The whole address, ending with the country, e.g. "Rue Centrale, Lausanne, Suisse"; never null. */
    public String mFormattedAddress = "";

    /** Coordinates, null when the result has no geometry. */
    public Double mLat;

    public Double mLon;

    /** Town, street (route) and canton (short name of administrative_area_level_1, e.g. "VD"). */
    public String locality;

    public String street;

    public String canton;

    @Override
    public String toString() {
        return "Address[" + mType + " " + mShortName + ", " + mFormattedAddress + " (" + mLat + ", " + mLon
                + "), locality=" + locality + ", street=" + street + ", canton=" + canton + "]";
    }

}
