/*
 * Fetches the names of cities near a coordinate from the web app. getCities delegates to
 * fetchCities, which builds a GET URL from the coordinates, platform and language. It then reads
 * the body through NetworkUtil and StringUtil and parses it as a JSON array. Failures are logged
 * and returned as null rather than thrown.
 */
package com.ixdalio.mogoroad.repository;

import android.util.Log;

import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.StringUtil;
import com.ixdalio.mogoroad.AppLocale;
import com.ixdalio.mogoroad.MogoRoadMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CityRepository {

    public List<String> getCities(double latitude, double longitude) {
        return fetchCities(latitude, longitude);
    }

    private List<String> fetchCities(double latitude, double longitude) {

        Log.d("IDMOBILE", "CityRepository.fetchCities: latitude=" + latitude + " longitude=" + longitude);

        // The coordinates use Java's default double formatting. For example, 46.5 and 6.63 produce
        // latitude=46.5&longitude=6.63.
        String urlPart = "get_cities.php" + "?latitude=" + latitude + "&longitude=" + longitude;
        String url = MogoRoadMain.WEBAPP_URL + urlPart;

        url += "&os=android&lang=" + AppLocale.getLang();

        Log.d("IDMOBILE", "CityRepository.fetchCities: url=" + url);

        InputStream is = null;
        // An IOException leaves is null, which sends control to the null return at the end.
        try {
            is = NetworkUtil.getInputStreamForUrl(url);
        } catch(IOException ex) {
            Log.e("IDMOBILE", "CityRepository.fetchCities: IOException, " + ex, ex);
        }

        if (is != null) {
            try {
                List<String> citiesResult = new ArrayList<String>();
                String text = StringUtil.getString(is);

                // The body must be a top-level JSON array. An empty array yields an empty list,
                // which differs from the null returned on network or parse failure.
                JSONArray cities = new JSONArray(text);
                Log.d("IDMOBILE", "CityRepository.fetchCities: " + cities.length() + " items");
                for (int i = 0; i < cities.length(); i++) {
                    String city = cities.getString(i);
                    citiesResult.add(city);
                }

                return citiesResult;

            } catch (JSONException ex) {
                Log.e("IDMOBILE", "CityRepository.fetchCities: Exception parsing json, " + ex, ex);
                return null;
            }
        } else {
            return null;
        }
    }

}
