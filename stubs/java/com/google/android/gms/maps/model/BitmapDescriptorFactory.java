/* Stand-in for the Maps SDK's factory of marker images: nothing is loaded. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, 0, null);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId, null);
	}

	public static BitmapDescriptor fromFile(String fileName) {
		return new BitmapDescriptor(null, 0, fileName);
	}
}
