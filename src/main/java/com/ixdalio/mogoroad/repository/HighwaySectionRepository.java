/*
 * Loads highway sections from the web app's get_segments.php as a JSON array and keeps the last
 * successfully parsed list in a process-wide singleton. fetchHighwaySections both returns the list
 * and stores it in the shared sections field, so a call to getHighwaySections in any language also
 * replaces what getSectionById searches. getSectionById fetches with the app language only when no
 * list is held yet, then scans it linearly.
 */
package com.ixdalio.mogoroad.repository;

import android.content.Context;
import android.util.Log;

import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.StringUtil;
import com.ixdalio.mogoroad.AppLocale;
import com.ixdalio.mogoroad.MogoRoadMain;
import com.ixdalio.mogoroad.model.HighwaySection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwaySectionRepository {

	private static final String TAG = "IDMOBILE";

	/** cache validity, in ms */
	private static final int validityMs = 60 * 60 * 24 * 1000; // 24h

	private static HighwaySectionRepository instance;

	/**
	 * Result of the latest fetch, shared by both public methods. It is null until a fetch
	 * succeeds, and goes back to null after a failed parse or a lookup whose fetch fails.
	 */
	List<HighwaySection> sections;

	private HighwaySectionRepository() {
	}

	public static HighwaySectionRepository getInstance() {
		if (instance == null) {
			instance = new HighwaySectionRepository();
		}
		return instance;
	}

	/**
	 * Returns null when the fetch fails or no section has this id. The loop does not stop at a
	 * hit, so with duplicate ids the last match in list order is returned.
	 */
	public HighwaySection getSectionById(Context context, int id) {

		if (sections == null) {
			Log.e(TAG, "HighwaySectionRepository.getSectionById: no loaded sections, id:" + id);

			String appLanguage = AppLocale.getLang();
			sections = fetchHighwaySections(context, appLanguage);
		}
		HighwaySection section = null;
		if (sections != null) {
			Log.e(TAG, "HighwaySectionRepository.getSectionById: " + sections.size() + " sections, id:" + id);

			for (int i = 0; sections != null && i < sections.size(); i++) {
				if (sections.get(i).getId() == id) {
					section = sections.get(i);
				}
			}
			Log.e(TAG, "HighwaySectionRepository.getSectionById: section=" + section);
		}
		return section;
	}

	/**
	 * Always goes to the network, and through the side effect on sections a call with "de" makes
	 * later getSectionById lookups search the German list.
	 */
	public List<HighwaySection> getHighwaySections(Context context, String lang) {
		return fetchHighwaySections(context, lang);
	}

	private List<HighwaySection> fetchHighwaySections(Context context, String lang) {
		// For lang "fr" the request is WEBAPP_URL followed by get_segments.php?lang=fr.
		String url = MogoRoadMain.WEBAPP_URL + "get_segments.php?lang="+lang;
		Log.d(TAG, "fetchHighwaySections: url="+url);

		InputStream is = null;
		try {
			is = NetworkUtil.getInputStreamForUrl(url);
		} catch (IOException e) {
			Log.e(TAG, "fetchHighwaySections: IOException, " + e, e);
		}

		// A null stream after an I/O failure returns null without touching sections.
		if (is != null) {
			try {
				// The field is assigned before parsing; a parse failure clears it again, so the next
				// lookup fetches anew.
				sections = new ArrayList<HighwaySection>();

				JSONArray itemArray = new JSONArray(StringUtil.getString(is));
				for (int i = 0; i < itemArray.length(); i++) {
					JSONObject item = itemArray.getJSONObject(i);

					// Every item must carry all six keys. A missing key throws JSONException and
					// discards the whole list rather than skipping that item.
					int id = item.getInt("id");
					String highway = item.getString("highway");
					String start = item.getString("start");
					String end = item.getString("end");
					String startLabel = item.getString("start_label");
					String endLabel = item.getString("end_label");

					HighwaySection section = new HighwaySection();
					section.setId(id);
					section.setHighway(highway);
					section.setStart(start);
					section.setEnd(end);
					section.setStartLabel(startLabel);
					section.setEndLabel(endLabel);

					sections.add(section);
				}
			    Log.d(TAG, "fetchHighwaySections: "+sections.size() + " sections");
				return sections;
			} catch (JSONException e) {
				Log.e(TAG, "fetchHighwaySections: JSONException parsing json, " + e, e);
				sections = null;
			}
		}

		return null;
	}
}
