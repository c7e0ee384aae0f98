package com.ixdalio.android.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows one image file over the whole screen, scaled to fit on a black background. A null or
 * unreadable path leaves the screen black.
 */
public class ImageFullscreenLayout extends FrameLayout {

    public ImageFullscreenLayout(Context context, String imagePath) {
        super(context);
        setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (imagePath != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
