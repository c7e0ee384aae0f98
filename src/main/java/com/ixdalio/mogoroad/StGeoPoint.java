package com.ixdalio.mogoroad;

/**
 * Plain holder with public mutable fields. The constructor does not set sameDir, announced or
 * announcedTime, so they start as false, false and 0.
 */
public class StGeoPoint {
	public int type;
	public double latitude;
	public double longitude;
	public double direc1;
	public double direc2;
	public int roadSpeed;
	public int altitude;
	public boolean announced = false;
	public long announcedTime = 0;
	public boolean sameDir; // true pour la premiere direction false pour la seconde
	public int cardinal;
	public int highway;

	public StGeoPoint(int type, double latitude, double longitude, double direc1, double direc2, int roadSpeed, int altitude, int highway, int cardinal) {
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.direc1 = direc1;
		this.direc2 = direc2;
		this.roadSpeed = roadSpeed;
		this.altitude = altitude;
		this.highway = highway;
		this.cardinal = cardinal;
	} 
}
