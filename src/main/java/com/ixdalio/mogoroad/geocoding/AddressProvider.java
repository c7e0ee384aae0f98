package com.ixdalio.mogoroad.geocoding;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdalio.mogoroad.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Geocoding with the Google Geocoding API (JSON reply): a free-text address to coordinates, and
 * coordinates to an address. Only the first result counts. The getAddress calls that fetch block,
 * so they run on worker threads.
 */
public final class AddressProvider {

    private static final String URL_API = "https://maps.googleapis.com/maps/api/geocode/json?";

    /** Connect and read timeout of the fetching calls, in ms. */
    private static final int TIMEOUT = 4000;

    private AddressProvider() {
    }

    public static String getUrlGeocode(String query, String lang) {
        return URL_API + "address=" + Uri.encode(query) + "&language=" + lang;
    }

    public static String getUrlGeocodeReverse(double lat, double lon, String lang) {
        return URL_API + "latlng=" + lat + "," + lon + "&language=" + lang;
    }

    /** Reverse geocoding; null when nothing is found or on error. */
    public static Address getAddress(double lat, double lon, String lang) {
        return fetch(getUrlGeocodeReverse(lat, lon, lang));
    }

    /** Forward geocoding of a free-text address; null when nothing is found or on error. */
    public static Address getAddress(String query, String lang) {
        return fetch(getUrlGeocode(query, lang));
    }

    private static Address fetch(String url) {
        try (InputStream is = Util.getConnection(url, TIMEOUT)) {
            return getAddress(is);
        } catch (IOException e) {
            Log.w("IDMOBILE", "AddressProvider: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the first result of a geocoding reply. A null stream, a status other than "OK" or a
     * malformed reply throw an IOException, so a returned Address is always usable.
     */
    public static Address getAddress(InputStream is) throws IOException {
        if (is == null) {
            throw new IOException("no geocoding reply");
        }
        Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
        try {
            JsonObject reply = JsonParser.parseReader(reader).getAsJsonObject();
            String status = reply.get("status").getAsString();
            if (!status.equals("OK") || reply.getAsJsonArray("results").size() == 0) {
                throw new IOException("geocoding status " + status);
            }
            JsonObject result = reply.getAsJsonArray("results").get(0).getAsJsonObject();
            Address address = new Address();
            if (result.has("formatted_address")) {
                address.mFormattedAddress = result.get("formatted_address").getAsString();
            }
            if (result.has("geometry")) {
                JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
                address.mLat = location.get("lat").getAsDouble();
                address.mLon = location.get("lng").getAsDouble();
            }
            JsonArray components = result.has("address_components")
                    ? result.getAsJsonArray("address_components") : new JsonArray();
            for (int i = 0; i < components.size(); i++) {
                JsonObject component = components.get(i).getAsJsonObject();
                JsonArray types = component.getAsJsonArray("types");
                String shortName = component.get("short_name").getAsString();
                String longName = component.get("long_name").getAsString();
                if (i == 0) {
                    address.mType = types.size() > 0 ? types.get(0).getAsString() : "";
                    address.mShortName = shortName;
                }
                for (JsonElement type : types) {
                    switch (type.getAsString()) {
                        case "locality":
                            address.locality = longName;
                            break;
                        case "route":
                            address.street = longName;
                            break;
                        case "administrative_area_level_1":
                            address.canton = shortName;
                            break;
                    }
                }
            }
            return address;
        } catch (RuntimeException e) {
            // Gson reports malformed JSON and missing or mistyped members with unchecked exceptions.
            throw new IOException("bad geocoding reply", e);
        } finally {
            reader.close();
        }
    }

}
