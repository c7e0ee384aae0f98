/* Stand-in for the Maps SDK's camera move: either a whole camera position, or a target and zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	/** The whole new position, or null when only target and zoom change. */
	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;

	CameraUpdate(CameraPosition position, LatLng target, float zoom) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
	}

	/** The camera after this move. A target and zoom keep the current tilt and bearing. */
	CameraPosition apply(CameraPosition current) {
		return position != null ? position : new CameraPosition(target, zoom, current.tilt, current.bearing);
	}
}
