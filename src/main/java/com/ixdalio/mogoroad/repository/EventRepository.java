/*
 * Client gateway to the web app's event endpoints: posting, reposting, voting, deleting, fetching
 * one event and fetching past events around a position. Each call builds a GET URL that carries
 * os=android and the app language. It reads the body through NetworkUtil and StringUtil and parses
 * the JSON, and Event.fromJson turns objects into Events using the stored Context. A single shared
 * instance caches the last past-events list together with the latitude, longitude and type it was
 * fetched for. getPastEvents reuses that list while those match, and getEventById searches it
 * before asking the server. Errors are logged and surface as null or an error string, never as
 * exceptions.
 */
package com.ixdalio.mogoroad.repository;

import android.content.Context;
import android.util.Log;

import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.StringUtil;
import com.ixdalio.mogoroad.AppLocale;
import com.ixdalio.mogoroad.MogoRoadMain;
import com.ixdalio.mogoroad.model.Event;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRepository {

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static EventRepository instance;

    /**
     * Handed to Event.fromJson for every event parsed by this repository.
     */
    private final Context context;

    /**
     * Last past-events result. It is null before the first fetch and after a failed one. It is
     * package-visible, so classes in this package can read or replace it directly.
     */
    List<Event> events;
    /**
     * Together with longitude and type, this is the key of the cached list. fetchPastEvents writes
     * the key before its request, so the key changes even when that request fails.
     */
    private double latitude;
    private double longitude;
    /**
     * Null means the cached list was requested for all event types.
     */
    private Integer type;

    private EventRepository(Context context) {
        this.context = context;
    }

    /**
     * Only the context of the first call is kept. Later calls ignore their argument and return the
     * same instance.
     */
    public static EventRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EventRepository(context);
        }
        return instance;
    }

    /**
     * Returns null on success, or the server's error text when success is false. It returns the
     * literal string network error when no stream was obtained or the body is not the expected
     * JSON.
     */
    public String repostEvent(int eventId, String login) {

        Log.d("IDMOBILE", "EventRepository.repostEvent: eventId:" + eventId);

        String urlPart = "repost_event.php";

        String url = MogoRoadMain.WEBAPP_URL + urlPart + "?" + "login=" + login + "&os=android&lang=" + AppLocale.getLang();
        url += "&event=" + eventId;

        Log.d("IDMOBILE", "EventRepository.repostEvent: url:" + url);

        InputStream is = null;
        try {
            is = NetworkUtil.getInputStreamForUrl(url);
        } catch(IOException ex) {
            Log.e("IDMOBILE", "EventRepository.repostEvent: IOException, " + ex, ex);
        }

        // A null stream means getInputStreamForUrl threw an IOException, which was already logged
        // above.
        if (is != null) {
            try {
                String text = StringUtil.getString(is);
                JSONObject json = new JSONObject(text);
                // getBoolean and getString throw JSONException when success or error is missing.
                // That case lands in the network error branch.
                if (json.getBoolean("success")) {
                    return null;
                } else {
                    String errorMessage = json.getString("error");
                    Log.e("IDMOBILE", "EventRepository.repostEvent: error=" + errorMessage);
                    return errorMessage;
                }
            } catch (JSONException ex) {
                Log.e("IDMOBILE", "EventRepository.repostEvent: Exception parsing json, " + ex, ex);
                return "network error";
            }
        } else {
            return "network error";
        }
    }

    /**
     * Sends every field of the event as query parameters and follows the same result convention as
     * repostEvent: null for success, otherwise an error string.
     */
    public String postEvent(Event event, String login) {

        Log.d("IDMOBILE", "EventRepository.postEvent: event:" + event);

        String urlPart = "post_event.php";

        String url = MogoRoadMain.WEBAPP_URL + urlPart + "?" + "login=" + login + "&os=android&lang=" + AppLocale.getLang();
        // The event parameter is sent only when the Event already has an id, so an Event without
        // one goes out with no event parameter.
        if (event.getId() != null) {
            url += "&event=" + event.getId();
        }
        url += "&type=" + event.getType();
        url += "&road=" + event.getRoadType();
        url += "&latitude=" + event.getLatitude();
        url += "&longitude=" + event.getLongitude();
        // Free-text fields are URL-encoded with the one-argument URLEncoder.encode, which uses the
        // platform default charset. Numeric fields are appended as they print.
        if (event.getPlace() != null) {
            url += "&place=" + URLEncoder.encode(event.getPlace());
        }
        if (event.getPlace2() != null) {
            url += "&place2=" + URLEncoder.encode(event.getPlace2());
        }
        if (event.getRoad() != null) {
            url += "&street=" + URLEncoder.encode(event.getRoad());
        }
        if (event.getFrom() != null) {
            url += "&from=" + URLEncoder.encode(event.getFrom());
        }
        if (event.getTo() != null) {
            url += "&to=" + URLEncoder.encode(event.getTo());
        }
        if (event.getDirection() != null) {
            url += "&direction=" + URLEncoder.encode(event.getDirection());
        }
        if (event.getSpeed() != null) {
            url += "&speed=" + event.getSpeed();
        }
        if (event.getCanton() != null) {
            url += "&canton=" + event.getCanton();
        }
        if (event.getHighway() != null) {
            url += "&highway=" + event.getHighway();
        }
        if (event.getSectionId() != null) {
            url += "&section=" + event.getSectionId();
        }
        // Whether cause is sent depends on getCause being non-null, but the value sent is
        // getCauseId. So an Event with a cause id and no cause text sends no cause parameter.
        if (event.getCause() != null) {
            url += "&cause=" + event.getCauseId();
        }

        // reverse and persistent are always sent, as the literal true or false.
        url += "&reverse=" + event.isReverse();

        url += "&persistent=" + event.isPersistent();

        InputStream is = null;
        try {
            is = NetworkUtil.getInputStreamForUrl(url);
        } catch(IOException ex) {
            Log.e("IDMOBILE", "EventRepository.postEvent: IOException, " + ex, ex);
        }

        if (is != null) {
            try {
                String text = StringUtil.getString(is);
                JSONObject json = new JSONObject(text);
                if (json.getBoolean("success")) {
                    return null;
                } else {
                    String errorMessage = json.getString("error");
                    Log.e("IDMOBILE", "EventRepository.postEvent: error=" + errorMessage);
                    return errorMessage;
                }
            } catch (JSONException ex) {
                Log.e("IDMOBILE", "EventRepository.postEvent: Exception parsing json, " + ex, ex);
                return "network error";
            }
        } else {
            return "network error";
        }
    }

    /**
     * Returns the updated Event from the response's data object when success is true, and null in
     * every other case. A caller therefore cannot tell a server refusal from a network or parse
     * failure.
     */
    public Event setVote(int idEvent, String login, int vote) {

        String voteCode;
        // Only -1 and 1 have their own codes. Any other value, such as 0, 2 or -5, is sent as
        // zero.
        if (vote == -1) {
            voteCode = "down";
        } else if (vote == 1) {
            voteCode = "up";
        } else {
            voteCode = "zero";
        }

        // Note: la clé 'success' indique que le vote a été pris en compte
        // La clé 'data' contient l'événement mis à jour
        String urlPart = "set_vote.php";
        // The vote code goes in the vote parameter, alongside the event id and login.
        String url = MogoRoadMain.WEBAPP_URL + urlPart + "?event=" + idEvent + "&login=" + login + "&vote=" + voteCode;
        url += "&os=android&lang=" + AppLocale.getLang();

        Log.d("IDMOBILE", "EventRepository.setVote: url=" + url);

        InputStream is = null;
        try {
            is = NetworkUtil.getInputStreamForUrl(url);
        } catch(IOException ex) {
            Log.e("IDMOBILE", "EventRepository.setVote: IOException, " + ex, ex);
        }

        // Reached with a null stream after an IOException, the method skips parsing and falls
        // through to return null.
        if (is != null) {
            try {
                String jsonString = StringUtil.getString(is);
                JSONObject json = new JSONObject(jsonString);
                if (json.getBoolean("success")) {
                    JSONObject eventJson = json.getJSONObject("data");
                    return Event.fromJson(context, eventJson);
                } else {
                    Log.e("IDMOBILE", "EventRepository.setVote: error=" + json.getString("error"));
                }
            } catch (JSONException | ParseException ex) {
                Log.e("IDMOBILE", "EventRepository.setVote: Exception parsing json, " + ex, ex);
            }
        }
        return null;
    }

    /**
     * Calls the same set_vote endpoint as setVote, with vote=delete or vote=undelete in place of a
     * vote code. It follows the same convention: the updated Event on success, otherwise null.
     */
    public Event setDelete(int idEvent, String login, boolean delete) {

        // Note: la clé 'success' indique que le vote a été pris en compte
        // la clé 'data' contient l'événement mis à jour
        String urlPart = "set_vote.php";
        // The delete flag alone picks the code: true sends delete and false sends undelete.
        String url = MogoRoadMain.WEBAPP_URL + urlPart + "?event=" + idEvent + "&login=" + login + "&vote=" + (delete ? "delete" : "undelete");
        url += "&os=android&lang=" + AppLocale.getLang();

        Log.d("IDMOBILE", "EventRepository.setDelete: url=" + url);

        InputStream is = null;
        try {
            is = NetworkUtil.getInputStreamForUrl(url);
        } catch(IOException ex) {
            Log.e("IDMOBILE", "EventRepository.setDelete: IOException, " + ex, ex);
        }

        // A missing data object or an unparsable event also ends in the null return below, through
        // the catch.
        if (is != null) {
            try {
                String jsonString = StringUtil.getString(is);
                JSONObject json = new JSONObject(jsonString);
                if (json.getBoolean("success")) {
                    JSONObject eventJson = json.getJSONObject("data");
                    return Event.fromJson(context, eventJson);
                } else {
                    Log.e("IDMOBILE", "EventRepository.setDelete: error=" + json.getString("error"));
                }
            } catch (JSONException | ParseException ex) {
                Log.e("IDMOBILE", "EventRepository.setDelete: Exception parsing json, " + ex, ex);
            }
        }

        return null;
    }

    public Event getEventById(int idEvent) {
        Event event = null;
        // With no cached list, the event is fetched from the server directly. fetchEventById does
        // not fill the cache, so events stays null and the search block below is skipped.
        if (events == null) {
            Log.e("IDMOBILE", "EventRepository.getEventById: no loaded events");
            event = fetchEventById(idEvent);
        }
        if (events != null) {
            Log.e("IDMOBILE", "EventRepository.getEventById: " + events.size() + " events");
            // The scan stops at the first cached event whose id matches.
            for (int i = 0; (event == null) && (i < events.size()); i++) {
                if (events.get(i).getId() == idEvent) {
                    event = events.get(i);
                }
            }
            Log.e("IDMOBILE", "EventRepository.getEventById: event=" + event);
            // On a cache miss the server is asked once. The fetched event is returned but not
            // added to the cached list.
            if (event == null) {
                // Le cache ne contient pas l'événement, refetch
                event = fetchEventById(idEvent);
            }
        }
        return event;
    }


    /**
     * Refetches when the coordinates differ from the stored key, the stored type is null, the
     * types are not the same object, or nothing is cached. Otherwise it returns the cached list
     * itself, not a copy.
     */
    public List<Event> getPastEvents(double latitude, double longitude, Integer type) {
        Log.d("IDMOBILE", "EventRepository.getPastEvents: latitude=" + latitude + " longitude=" + longitude + " type=" + type);
        Log.d("IDMOBILE", "EventRepository.getPastEvents: this.latitude=" + this.latitude + " this.longitude=" + this.longitude
                + " this.type=" + this.type + " this.events=" + this.events);

        boolean mustRefresh = (this.latitude != latitude) || (this.longitude != longitude);
        // Because a null stored type forces a refresh, requests for all types always go to the
        // network. For example, two successive calls with (46.5, 6.6, null) both fetch.
        mustRefresh |= (this.type == null) || (this.type != type);
        // A failed fetch stores null, so the next call retries even when coordinates and type
        // match the stored key.
        mustRefresh |= (this.events == null);
        if (mustRefresh) {
            this.events = fetchPastEvents(latitude, longitude, type);
        }
        return this.events;
    }

    /**
     * Expects the body to be a bare event object, not the success and data wrapper returned by
     * set_vote. Returns null on network or parse failure.
     */
    private Event fetchEventById(int idEvent) {

        String urlPart = "get_event.php";
        String url = MogoRoadMain.WEBAPP_URL + urlPart + "?id=" + idEvent;
        url += "&os=android&lang=" + AppLocale.getLang();

        Log.d("IDMOBILE", "EventRepository.fetchEventById: url=" + url);

        InputStream is = null;
        try {
            is = NetworkUtil.getInputStreamForUrl(url);
        } catch(IOException ex) {
            Log.e("IDMOBILE", "EventRepository.fetchEventById: IOException, " + ex, ex);
        }

        if (is != null) {
            try {
                String jsonString = StringUtil.getString(is);
                JSONObject json = new JSONObject(jsonString);
                return Event.fromJson(context, json);
            } catch (JSONException | ParseException ex) {
                Log.e("IDMOBILE", "EventRepository.fetchEventById: Exception parsing json, " + ex, ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * type: si null, on veut tous les types d'événement
     */
    private List<Event> fetchPastEvents(double latitude, double longitude, Integer type) {

        Log.d("IDMOBILE", "EventRepository.fetchPastEvents: latitude=" + latitude + " longitude=" + longitude + " type=" + type);

        // The key is stored before the request, so a failed request leaves a matching key with a
        // null list. The null check in getPastEvents then still forces a retry.
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;

        String urlPart = "get_pastevents.php" + "?latitude=" + latitude + "&longitude=" + longitude;
        String url = MogoRoadMain.WEBAPP_URL + urlPart;
        url += "&os=android&lang=" + AppLocale.getLang();
        // With type null no type parameter is sent, so the server is asked for every type.
        if (type != null) {
            url += "&type=" + type;
        }
        Log.d("IDMOBILE", "EventRepository.fetchPastEvents: url=" + url);

        InputStream is = null;
        try {
            is = NetworkUtil.getInputStreamForUrl(url);
        } catch(IOException ex) {
            Log.e("IDMOBILE", "EventRepository.fetchPastEvents: IOException, " + ex, ex);
        }

        if (is != null) {
            try {
                List<Event> eventList = new ArrayList<Event>();
                String text = StringUtil.getString(is);

                JSONArray results = new JSONArray(text);
                Log.d("IDMOBILE", "EventRepository.fetchPastEvents: " + results.length() + " items");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    Event event = Event.fromJson(context, item);
                    // Results are filtered by type again on the client. With type 2, only items
                    // whose getType is 2 are kept; with null, every item is kept.
                    if ((type == null) || (event.getType() == type)) {
                        eventList.add(event);
                    }
                }

                return eventList;

            } catch (JSONException | ParseException ex) {
                Log.e("IDMOBILE", "EventRepository.fetchPastEvents: Exception parsing json, " + ex, ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds fourteen fixed sample Events entirely in memory and returns them in a new list on
     * each call. They cover works, speed reminders and traffic items with canton or highway,
     * places, optional speed, cause and persistence.
     */
    private List<Event> getTestEvents() {
        List<Event> eventList = new ArrayList<Event>();
        Event ev;

        // 1
        ev = new Event("Travaux ZH Glattfelden, Welacherstrasse, travaux, fermée dans les deux sens.");
        // Sample events 1, 9 and 10 share type 0, canton ZH and persistence, differing only in
        // place, road and cause.
        ev.setType(0);
        ev.setCanton("ZH");
        ev.setPlace("Glattfelden");
        ev.setRoad("Welacherstrasse");
        ev.setCauseId(3);
        ev.setCause("fermée dans les deux sens");
        ev.setPersistent(true);
        eventList.add(ev);

        // 2
        ev = new Event("Travaux VS entre Les Valettes et Martigny-Croix travaux, dans les deux sens, limitation 40km/h.");
        ev.setType(0);
        ev.setCanton("VS");
        ev.setSpeed(40);
        ev.setPlace("Les Valettes");
        ev.setRoad("Martigny-Croix");
        ev.setCauseId(7);
        ev.setCause("travaux, dans les deux sens");
        ev.setPersistent(true);
        eventList.add(ev);

        // 3
        ev = new Event("Rappel limitation vitesse VD Lausanne, Rte de Romanel, limitation 50 km/h.");
        ev.setType(2);
        ev.setCanton("VD");
        ev.setSpeed(50);
        ev.setPlace("Lausanne");
        ev.setRoad("Rte de Romanel");
        ev.setPersistent(false);
        eventList.add(ev);

        // 4
        ev = new Event("Rappel limitation vitesse A4A Sihlbrugg - échangeur de Blegi, entre Baar et Zoug, limitation 120 km/h.");
        // Highway samples set section start and end labels plus two places instead of a canton and
        // road.
        ev.setType(5);
        ev.setSpeed(120);
        ev.setHighway("A4A");
        ev.setSectionStartLabel("Sihlbrugg");
        ev.setSectionEndLabel("échangeur de Blegi");
        ev.setPlace("Baar");
        ev.setPlace2("Zoug");
        ev.setPersistent(true);
        eventList.add(ev);

        // 5
        ev = new Event("Rappel limitation vitesse LU Lucerne, Spitalstrasse, limitation 30 km/h.");
        ev.setType(2);
        ev.setCanton("LU");
        ev.setSpeed(30);
        ev.setPlace("Lucerne");
        ev.setRoad("Spitalstrasse");
        ev.setPersistent(false);
        eventList.add(ev);

        // 6
        ev = new Event("Rappel limitation vitesse TI Bellinzona, Via Mirasole, limitation 50 km/h.");
        ev.setType(2);
        ev.setCanton("TI");
        ev.setSpeed(50);
        ev.setPlace("Bellinzona");
        ev.setRoad("Via Mirasole");
        ev.setPersistent(false);
        eventList.add(ev);

        // 7
        ev = new Event("Rappel limitation vitesse SO Olten, Gösgerstrasse, limitation 50 km/h.");
        ev.setType(2);
        ev.setCanton("SO");
        ev.setSpeed(50);
        ev.setPlace("Olten");
        ev.setRoad("Gösgerstrasse");
        ev.setPersistent(false);
        eventList.add(ev);

        // 8
        ev = new Event("Travaux J20 Neuchâtel - La Chaux-de-Fonds, entre Valangin et Boudevilliers, voie de droite fermée, limitation: 80 km/h.");
        ev.setType(3);
        ev.setSpeed(80);
        ev.setHighway("J20");
        ev.setSectionStartLabel("Neuchâtel");
        ev.setSectionEndLabel("La Chaux-de-Fonds");
        ev.setPlace("Valangin");
        ev.setPlace2("Boudevilliers");
        ev.setCauseId(1);
        ev.setCause("voie de droite fermée");
        ev.setPersistent(true);
        eventList.add(ev);

        // 9
        ev = new Event("Travaux ZH Uster, Sulzbacherstrasse travaux, trafic alterné.");
        ev.setType(0);
        ev.setCanton("ZH");
        ev.setPlace("Uster");
        ev.setRoad("Sulzbacherstrasse");
        ev.setCauseId(2);
        ev.setCause("trafic alterné");
        ev.setPersistent(true);
        eventList.add(ev);

        // 10
        ev = new Event("Travaux ZH Illnau-Effretikon, Kempttalstrasse, travaux.");
        ev.setType(0);
        ev.setCanton("ZH");
        ev.setPlace("Illnau-Effretikon");
        ev.setRoad("Kempttalstrasse");
        ev.setCauseId(4);
        ev.setCause("travaux");
        ev.setPersistent(true);
        eventList.add(ev);

        // 11
        ev = new Event("Rappel limitation vitesse A3 Zurich - Sarganserland, entre Flums et Sargans, limitation 120 km/h.");
        ev.setType(2);
        ev.setCanton("SG");
        ev.setSpeed(50);
        ev.setHighway("A3");
        ev.setSectionStartLabel("Zurich");
        ev.setSectionEndLabel("Sarganserland");
        ev.setPlace("Flums");
        ev.setPlace2("Sargans");
        ev.setPersistent(false);
        eventList.add(ev);

        // 12
        ev = new Event("Trafic A1 Lausanne - Genève entre Meyrin et Bernex, surcharge de trafic.");
        ev.setType(4);
        ev.setCanton("VD");
        ev.setHighway("A1");
        ev.setSectionStartLabel("Lausanne");
        ev.setSectionEndLabel("Genève");
        ev.setPlace("Meyrin");
        ev.setPlace2("Bernex");
        ev.setCauseId(5);
        ev.setCause("surcharge de trafic");
        eventList.add(ev);

        // 13
        ev = new Event("Trafic NE Le Locle, centre et alentours, trafic perturbé, manifestation.");
        ev.setType(1);
        ev.setCanton("NE");
        ev.setHighway("A1");
        ev.setCauseId(6);
        ev.setCause("trafic perturbé, manifestation");
        eventList.add(ev);

        // 14
        ev = new Event("Travaux Zurich-Est - Zurich-Letten, entre Zurich-Est et Letten, travaux, nouveau plan de circulation.");
        ev.setType(1);
        ev.setCanton("NE");
        ev.setHighway("A1");
        ev.setSectionStartLabel("Zurich-Est");
        ev.setSectionEndLabel("Zurich-Letten");
        ev.setPlace("Zurich-Est");
        ev.setPlace2("Letten");
        ev.setCauseId(8);
        ev.setCause("travaux, nouveau plan de circulation");
        eventList.add(ev);

        // The list is freshly allocated, so callers may modify it freely.
        return eventList;
    }

}
