package com.ixdalio.mogoroad.customgui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableGridView extends GridView {

    private boolean expanded;

    public ExpandableGridView(Context context) {
        super(context);
    }

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When expanded, every row is measured and the result is stored as the layout height, so the
     * grid is as tall as its content.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // Can not use the std heightMeasureSpec cause it has a height max value.
            // Here we use the max value as a invalid value to ensure the size will fit all children!
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Requires layout params to be set already.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean isExpanded) {
        // Takes effect on the next measure pass; no layout is requested here.
        expanded = isExpanded;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
