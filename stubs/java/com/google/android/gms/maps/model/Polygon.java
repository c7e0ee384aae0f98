/* Stand-in for the Maps SDK's polygon. The app adds none, so removing one has nothing to do. */
package com.google.android.gms.maps.model;

public final class Polygon {

	private Polygon() {
	}

	public void remove() {
	}
}
