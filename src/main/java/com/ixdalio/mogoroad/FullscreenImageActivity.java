/*
 * Displays one image, named by the "image" string extra, in a fullscreen layout, and keeps that
 * name across recreation through the saved instance state.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.os.Bundle;

import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.android.view.ImageFullscreenLayout;

/**
 * Display an image fullscreen.
 *
 */
public class FullscreenImageActivity extends Activity {

    private String image;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a launch intent, the name is read from the saved state, which must then be
        // non-null.
        if (getIntent() == null) {
            onRestoreInstanceState(savedInstanceState);
        } else {
            image = getIntent().getStringExtra("image");
        }

        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        ImageFullscreenLayout layout = new ImageFullscreenLayout(this, image);
        setContentView(layout);
        ViewUtil.applyWindowInsets(layout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key as the extra, so the restore path reads it back unchanged.
        outState.putString("image", image);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        image = savedInstanceState.getString("image");
    }

}
