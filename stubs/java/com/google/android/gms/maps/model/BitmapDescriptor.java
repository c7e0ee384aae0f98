/* Stand-in for the Maps SDK's marker image: it only says where the image comes from, one of the three fields. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	/** The bitmap, or null. */
	public final Bitmap bitmap;
	/** The drawable resource id, or 0. */
	public final int resourceId;
	/** The file name in the app's files directory, or null. */
	public final String fileName;

	BitmapDescriptor(Bitmap bitmap, int resourceId, String fileName) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.fileName = fileName;
	}
}
