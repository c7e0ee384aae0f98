/*
 * Provides points of interest from get_pois.php, cached in memory for one hour per language, and
 * mirrors each POI's icon and image into the app's files directory. Both getPois variants refuse
 * the main thread. They refetch when the cache is empty, older than validity or in another
 * language, then hand out the cached list. fetchPois builds the request, parses each item with
 * Poi.fromJson and downloads missing files synchronously. The getIconFile and getImageFile helpers
 * give the local paths used both for that download check and by callers.
 */
package com.ixdalio.mogoroad.repository;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.StringUtil;
import com.ixdalio.mogoroad.MogoRoadMain;
import com.ixdalio.mogoroad.SwissTrafficApplication;
import com.ixdalio.mogoroad.model.Poi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiRepository {

	private static final String TAG = "IDMOBILE";

	/**
	 * Called synchronously on the caller's background thread, and given null when the fetch
	 * failed.
	 */
	public interface OnPoisSetCallback {
		public void onPoisSet(List<Poi> pois);
	}

	private List<Poi> cache;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private final long validity = 60 * 60 * 1000; // 60 min
	private long cacheTime;
	/**
	 * Assigned together with cache on every fetch, so it is set whenever cache is non-null.
	 */
	private String cacheLanguage;

	/**
	 * The Context from the first getInstance call is kept for the singleton's lifetime, and later
	 * calls' contexts are ignored. It is used only to resolve getFilesDir for POI files.
	 */
	private final Context context;

	private static PoiRepository instance;

	public static PoiRepository getInstance(Context context) {
		if (instance == null) {
			instance = new PoiRepository(context);
		}
		return instance;
	}

	private PoiRepository(Context context) {
		this.context = context;
	}

	/**
	 * Get Poi list, fetching it if the cached list is missing, too old or in another language,
	 * and pass it to the callback. Must be called from a background thread.
	 */
	public void getPois(String language, LatLng pos, OnPoisSetCallback callback){
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("PoiRepository.getPois must be called from a background thread");
		}

		// The position is not part of the cache key, so within the hour a call for another pos
		// gets the list fetched for the earlier position. A failed fetch stores null, so the next
		// call retries.
		if (cache == null || !cacheLanguage.equals(language)
				|| System.currentTimeMillis() - cacheTime > validity) {
			cache = fetchPois(language, pos);
			cacheLanguage = language;
			cacheTime = System.currentTimeMillis();
		}
		if (callback != null) {
			callback.onPoisSet(cache);
		}
	}

	/**
	 * Get Poi list, fetching it if the cached list is missing, too old or in another language
	 * @deprecated use {@link PoiRepository#getPois(String, LatLng, OnPoisSetCallback)} instead
	 */
	@Deprecated
	public List<Poi> getPois(String language, LatLng pos) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("PoiRepository.getPois must be called from a background thread");
		}

		if (cache == null || !cacheLanguage.equals(language)
				|| System.currentTimeMillis() - cacheTime > validity) {
			cache = fetchPois(language, pos);
			cacheLanguage = language;
			cacheTime = System.currentTimeMillis();
		}
		return cache;
	}

	private List<Poi> fetchPois(String language, LatLng pos) {

		String url = MogoRoadMain.WEBAPP_URL + "get_pois.php";
		url += "?lang=" + language;
		// With lang "fr" and pos 46.5,6.6 the query becomes ?lang=fr&latitude=46.5&longitude=6.6.
		// Without pos, only lang is sent.
		if (pos != null) {
			url += "&latitude=" + pos.latitude;
			url += "&longitude=" + pos.longitude;
		}
		if (SwissTrafficApplication.LOG) Log.d(TAG, "PoiRepository.fetchPois: url:" + url);

		InputStream is = null;
		try {
			is = NetworkUtil.getInputStreamForUrl(url);
		} catch (IOException e) {
			Log.e(TAG, "PoiRepository.fetchPois: IOException, " + e, e);
		}

		if (is != null) {
			try {
				List<Poi> pois = new ArrayList<Poi>();

				JSONArray itemArray = new JSONArray(StringUtil.getString(is));
				if (SwissTrafficApplication.LOG) Log.d(TAG, "PoiRepository.fetchPois: " + itemArray.length() + " items");
				for (int i = 0; i < itemArray.length(); i++) {
					JSONObject itemObject = itemArray.getJSONObject(i);

					Poi poi = Poi.fromJson(itemObject);
					pois.add(poi);

					File iconFile = getIconFile(poi);
					File imageFile = getImageFile(poi);
					if(SwissTrafficApplication.LOG) Log.d(TAG, "PoiRepository.fetchPois: iconFile:" + iconFile + " imageFile:" + imageFile);

					// Files already on disk are never refreshed here. Only absent ones are
					// downloaded, one blocking request per file, inside the fetch loop.
					if (!iconFile.exists()) {
						if(SwissTrafficApplication.LOG) Log.d(TAG, "PoiRepository.fetchPois: downloading file:" + iconFile + " icon:"+ poi.getIcon());
						NetworkUtil.downloadFile(poi.getIcon(), iconFile);
					}

					if (!imageFile.exists()) {
						if(SwissTrafficApplication.LOG)  Log.d(TAG, "PoiRepository.fetchPois: downloading file:" + imageFile + " icon:"+ poi.getImage());
						NetworkUtil.downloadFile(poi.getImage(), imageFile);
					}
				}

				return pois;
			} catch (JSONException e) {
				Log.e(TAG, "PoiRepository.fetchPois: Exception parsing json, " + e, e);
			}
		}

		return null;
	}

	public File getIconFile(Poi poi) {
		return getIconFile(poi.getIcon());
	}

	public File getIconFile(String icon) {
		return new File(context.getFilesDir(), Poi.getIconFilename(icon));
	}

	public File getImageFile(Poi poi) {
		return getImageFile(poi.getImage());
	}

	public File getImageFile(String image) {
		return new File(context.getFilesDir(), Poi.getImageFilename(image));
	}
}
