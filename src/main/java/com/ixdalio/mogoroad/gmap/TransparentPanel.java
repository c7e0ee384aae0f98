package com.ixdalio.mogoroad.gmap;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Panel over the map with a translucent dark background, for the text of a tapped marker.
 */
public class TransparentPanel extends LinearLayout {

    public TransparentPanel(Context context) {
        this(context, null);
    }

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(0xC0, 0x20, 0x20, 0x20));
    }
}
