package com.ixdalio.mogoroad.customgui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads a drawable at its pixel size, without density scaling: the map icons are placed at pixel
 * coordinates of the background map.
 */
public final class UnscaledBitmapLoader {

    private UnscaledBitmapLoader() {
    }

    public static Bitmap loadFromResource(Resources resources, int resId, BitmapFactory.Options options) {
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }
}
