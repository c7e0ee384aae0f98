/*
 * Holds one point of interest that fromJson reads from a JSON object, with its coordinates, texts,
 * icon and image paths and an optional end time. The end time is parsed by parseMysqlDatetime and
 * stays null when it is missing, null or cannot be parsed. The static filename helpers reduce a
 * path to its last segment.
 */
package com.ixdalio.mogoroad.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Poi {

	private int id;
	private String type;
	private String title;
	private String text;
	private String link;
	private Calendar end;
	private String icon;
	private String image;
	private double latitude;
	private double longitude;


	/**
	 * id, latitude, longitude, type, icon and image are required and throw JSONException when
	 * missing; title, text and link default to an empty string.
	 */
	public static Poi fromJson(JSONObject jsonObject) throws JSONException {
		Poi poi = new Poi();
		poi.id = jsonObject.getInt("id");
		poi.latitude = jsonObject.getDouble("latitude");
		poi.longitude = jsonObject.getDouble("longitude");
		poi.type = jsonObject.getString("type");
		poi.title = jsonObject.optString("title");
		poi.text = jsonObject.optString("text");
		poi.link = jsonObject.optString("link");
		poi.icon = jsonObject.getString("icon");
		poi.image = jsonObject.getString("image");
		String endDate = jsonObject.optString("end");
		// optString gives "null" for a JSON null and "" for a missing key, so both cases leave end
		// null.
		if (!endDate.isEmpty() && !endDate.equals("null")) {
			poi.end = parseMysqlDatetime(endDate);
		}
		return poi;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" with US locale rules in the default time zone; it returns null
	 * on empty or null input, and on a parse error it logs the error and returns null.
	 */
	private static Calendar parseMysqlDatetime(String datetime) {
		if (datetime == null || datetime.isEmpty()) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			calendar.setTime(sdf.parse(datetime));
			return calendar;
		} catch (ParseException e) {
			Log.e("IDMOBILE", "Poi.parseMysqlDatetime: unparsable date: " + datetime, e);
		}
		return null;
	}

	public Calendar getEnd() {
		return end;
	}

	public String getIcon() {
		return icon;
	}

	public int getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getLink() {
		return link;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public void setEnd(Calendar end) {
		this.end = end;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public static String getIconFilename(String icon) {
		// Returns the text after the last "/", for example "a/b/c.png" gives "c.png"; with no
		// slash the index is -1 and the whole string is returned.
		int index = icon.lastIndexOf("/");
		return icon.substring(index + 1);
	}

	public static String getImageFilename(String file) {
		int index = file.lastIndexOf("/");
		return file.substring(index + 1);
	}

	public String getIconFilename() {
		return getIconFilename(icon);
	}

	@Override
	public String toString() {
		return "Poi{" +
				"id=" + id +
				", title='" + title + '\'' +
				", link='" + link + '\'' +
				", end=" + end +
				'}';
	}
}
