/* Stand-in for the Maps SDK's marker: its position, icon and draggability, on the map's list of markers. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> markers;
	private final BitmapDescriptor icon;
	private final boolean draggable;
	private LatLng position;

	/** Made by GoogleMap.addMarker; markers is the map's list of markers, which the caller adds it to. */
	public Marker(List<Marker> markers, MarkerOptions options) {
		this.markers = markers;
		this.icon = options.icon;
		this.draggable = options.draggable;
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	/** A test simulating a drag sets the new position before it calls the drag listener. */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	/** Takes the marker off the map. */
	public void remove() {
		markers.remove(this);
	}

	/** Stand-in only, for tests. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
