/*
 * Holds one road event with its position, its section labels, its texts in four languages and its
 * user votes. fromJson builds an event from a JSON object and looks up the section labels in
 * HighwaySectionRepository when a highway and a positive section id are present. The vote counters
 * and the per-user lookups scan the votes list, and each returns a neutral value when that list is
 * null. getAnnounce builds a display string once from the type label, the place (highway section
 * or canton) and the language text, then caches it.
 */
package com.ixdalio.mogoroad.model;

import android.content.Context;
import android.util.Log;

import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.Util;
import com.ixdalio.mogoroad.repository.HighwaySectionRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * Status value that marks an event as deleted.
     */
    public static final int EVENT_STATUS_DELETED = 9;

    private Integer id;

    private Integer status;

    private int type;

    private String place;

    private String place2;

    private int causeId;

    private String cause;

    private String from;

    private String to;

    private String canton;

    private String en;
    private String de;
    private String fr;
    private String it;

    private String announce;

    private Integer radius;

    private int validity;

    private Integer reliability;

    private String direction;
    private Integer speed;

    private String road;
    private Integer sectionId;
    private String highway;
    private String sectionStartLabel;
    private String sectionEndLabel;
    /**
     * When true, section labels are shown end first.
     */
    private boolean reverse;

    private boolean persistent;

    private double latitude;
    private double longitude;

    private Calendar date;

    /**
     * Stays null when the JSON has no votes array; every vote method below treats null as no
     * votes.
     */
    private List<Vote> votes;

    public Event() {

    }

    public Event(String str) {
        setTexts(str);
    }

    public int getUpvoteCount() {
        int n = 0;
        if (votes != null) {
            for (Vote vote : votes) {
                // Only a value of exactly 1 counts; the matching downvote counter counts only -1.
                if (vote.getValue() == 1) n++;
            }
        }
        return n;
    }

    public int getDownvoteCount() {
        int n = 0;
        if (votes != null) {
            for (Vote vote : votes) {
                if (vote.getValue() == -1) n++;
            }
        }
        return n;
    }

    public int getDeleteCount() {
        int n = 0;
        if (votes != null) {
            for (Vote vote : votes) {
                if (vote.getDelete()) n++;
            }
        }
        return n;
    }

    /**
     * Returns the value of the first vote whose login matches, or 0 if that login has not voted or
     * there are no votes.
     */
    public int getVotedValueByUser(String login) {
        if (votes != null) {
            for (Vote vote : votes) {
                // A vote whose login is null throws here, because equals is called on the vote's
                // login.
                if (vote.getLogin().equals(login)) return vote.getValue();
            }
        }
        return 0;
    }

    public boolean getDeletedByUser(String login) {
        if (votes != null) {
            for (Vote vote : votes) {
                if (vote.getLogin().equals(login)) return vote.getDelete();
            }
        }
        return false;
    }

    /**
     * The result is cached on first use regardless of lang, so later calls with another language
     * return the first text; setAnnounce replaces the cache.
     */
    public String getAnnounce(Context ctx, String lang) {
        // lazy initialization
        if (announce == null) {
            StringBuilder buf = new StringBuilder();

            if (getText(lang) == null) {
                Log.d("IDMOBILE", "getAnnounce: announce and text are null");
                // Without any text, the debug form from toString becomes the announce.
                buf.append(toString());
            } else {
                Log.d("IDMOBILE", "getAnnounce: announce is null but not the text");
                buf.append(ctx.getString(getTypeResId())).append(" ");
                if (highway != null && !highway.isEmpty()) {
                    // Example: type 0 with highway A1 and labels Bern and Thun gives the works
                    // label, then " A1 Bern - Thun," and a line break, then the text.
                    buf.append(highway).append(" ").append(getSection(reverse)).append(",\n");
                } else {
                    buf.append(canton).append(",\n");
                }
                buf.append(getText(lang));
            }
            announce = buf.toString();
        }
        return announce;
    }

    /**
     * Joins the two section labels with " - ", putting the end label first when reverse is true.
     */
    public String getSection(boolean reverse) {
        if (reverse) {
            return sectionEndLabel + " - " + sectionStartLabel;
        }
        return sectionStartLabel + " - " + sectionEndLabel;
    }

    public boolean isSameType(int otherType) {
        return Util.isSameEventType(type, otherType);
    }

    /**
     * Any lang other than de, fr or it, null included, falls back to the English text.
     */
    public String getText(String lang) {
        if ("de".equals(lang)) {
            return de;
        } else if ("fr".equals(lang)) {
            return fr;
        } else if ("it".equals(lang)) {
            return it;
        }
        return en;
    }

    public int getTypeResId() {
        // Types 0 and 3, 1 and 4, and 2 and 5 share a label; every other value maps to passclosed.
        switch (type) {
            case 0:
                return R.string.works;
            case 1:
                return R.string.traffic;
            case 2:
                return R.string.speedlimit;
            case 3:
                return R.string.works;
            case 4:
                return R.string.traffic;
            case 5:
                return R.string.speedlimit;
            default:
                return R.string.passclosed;
        }
    }

    /**
     * Keys read with get* must be present or a JSONException is thrown; keys read with opt*
     * default to an empty string, 0 or false.
     */
    public static Event fromJson(Context context, JSONObject jsonEvent) throws JSONException, ParseException {
        Event event = new Event();
        event.setId(jsonEvent.getInt("id"));
        event.setStatus(jsonEvent.getInt("status"));
        event.setType(jsonEvent.getInt("type"));
        Calendar calendar = Calendar.getInstance();
        // The date is parsed with the default locale and time zone of the device, and a malformed
        // value throws ParseException.
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonEvent.getString("date")));
        event.setDate(calendar);
        event.setCanton(jsonEvent.getString("canton"));
        event.setLatitude(jsonEvent.getDouble("latitude"));
        event.setLongitude(jsonEvent.getDouble("longitude"));
        event.setRadius(jsonEvent.getInt("radius"));
        event.setValidity(jsonEvent.getInt("validity"));
        event.setEn(jsonEvent.getString("en"));
        event.setDe(jsonEvent.getString("de"));
        event.setFr(jsonEvent.getString("fr"));
        event.setIt(jsonEvent.getString("it"));
        event.setPlace(jsonEvent.getString("place"));
        event.setPlace2(jsonEvent.optString("place2"));
        event.setFrom(jsonEvent.getString("from"));
        event.setTo(jsonEvent.getString("to"));
        // A missing section gives 0, which the check below treats as no section.
        event.setSectionId(jsonEvent.optInt("section"));
        event.setSpeed(jsonEvent.optInt("speed"));
        event.setReliability(jsonEvent.optInt("reliablility"));
        event.setReverse(jsonEvent.optBoolean("reverse"));
        event.setHighway(jsonEvent.optString("highway"));
        // optString returns an empty string when the key is missing, so the isEmpty test is what
        // skips the lookup in that case.
        if (event.getHighway() != null && !event.getHighway().isEmpty() && event.getSectionId() != null && event.getSectionId() > 0) {
            HighwaySection section = HighwaySectionRepository.getInstance().getSectionById(context, event.getSectionId());
            Log.d("IDMOBILE", "Event.fromJson: section:" + section);
            event.setSectionStartLabel(section.getStartLabel());
            event.setSectionEndLabel(section.getEndLabel());
        }
        List<Vote> votes = new ArrayList<Vote>();
        JSONArray jsonVotes = jsonEvent.optJSONArray("votes");
        if (jsonVotes != null) {
            for (int j = 0; j < jsonVotes.length(); j++) {
                JSONObject jsonVote = jsonVotes.getJSONObject(j);

                String login = jsonVote.getString("login");
                int value = jsonVote.getInt("value");
                boolean delete = jsonVote.getBoolean("delete");

                Vote vote = new Vote();
                // Each vote is tagged with the id of the event it belongs to.
                vote.setEventId(event.getId());
                vote.setLogin(login);
                vote.setValue(value);
                vote.setDelete(delete);
                votes.add(vote);
            }
            // Set only when a votes array exists; otherwise votes stays null.
            event.setVotes(votes);
        }
        return event;

    }

    @Override
    public String toString() {
        return "id:" + id + " status:" + status + " type:" + type
                + " place:" + place + " en:" + en;
    }

    public String getCanton() {
        return canton;
    }

    public String getCause() {
        return cause;
    }

    public int getCauseId() {
        return causeId;
    }

    public Calendar getDate() {
        return date;
    }

    public String getDe() {
        return de;
    }

    public String getDirection() {
        return direction;
    }

    public String getEn() {
        return en;
    }

    public String getFr() {
        return fr;
    }

    public String getFrom() {
        return from;
    }

    public String getHighway() {
        return highway;
    }

    public Integer getId() {
        return id;
    }

    public String getIt() {
        return it;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlace() {
        return place;
    }

    public String getPlace2() {
        return place2;
    }

    public Integer getRadius() {
        return radius;
    }

    public Integer getReliability() {
        return reliability;
    }

    public String getRoad() {
        return road;
    }

    public int getRoadType() {
        // 2 for event types 3, 4 and 5, otherwise 1
        if (type == 4 || type == 3 || type == 5) {
            return 2;
        }
        return 1;
    }

    public String getSectionEndLabel() {
        return sectionEndLabel;
    }

    public Integer getSectionId() {
        return sectionId;
    }

    public String getSectionStartLabel() {
        return sectionStartLabel;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTo() {
        return to;
    }

    public int getType() {
        return type;
    }

    public int getValidity() {
        return validity;
    }

    public List<Vote> getVotes() {
        return votes;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setAnnounce(String announce) {
        this.announce = announce;
    }

    public void setCanton(String canton) {
        this.canton = canton;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setCauseId(int causeId) {
        this.causeId = causeId;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setPlace2(String place2) {
        this.place2 = place2;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    public void setReliability(Integer reliability) {
        this.reliability = reliability;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public void setSectionEndLabel(String sectionEndLabel) {
        this.sectionEndLabel = sectionEndLabel;
    }

    public void setSectionId(Integer sectionId) {
        this.sectionId = sectionId;
    }

    public void setSectionStartLabel(String sectionStartLabel) {
        this.sectionStartLabel = sectionStartLabel;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTexts(String str) {
        setEn(str);
        setFr(str);
        setDe(str);
        setIt(str);
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public void setVotes(List<Vote> votes) {
        this.votes = votes;
    }

}
