/*
 * A square view that draws a red ring around a white disc, with the speed number centred inside
 * it, or "?" when the speed is 0. The speed and translucent attributes are read from the SpeedView
 * styleable. notifyClicked records the current time so that onDraw paints a dark background for
 * 300 ms. onDraw ends by invalidating itself, so the view redraws continuously, and that redrawing
 * is also what ends the click flash.
 */
package com.ixdalio.mogoroad.customgui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixdalio.mogoroad.R;

public class SpeedView extends View {

    private int mSpeed = 0;
    private int mW;
    private int mH;
    private Paint mPaint;
    private boolean mTranslucent = false;
    private int mBackCol = Color.WHITE;
    private long mClickT;

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any exception while reading attributes is swallowed, leaving speed 0 and translucent
        // false.
        try {
            TypedArray a = getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.SpeedView, 0, 0);
            mSpeed = a.getInteger(R.styleable.SpeedView_speed, 0);
            mTranslucent = a.getBoolean(R.styleable.SpeedView_translucent, false);
            a.recycle();
        } catch (Exception e) {
        }
        init();
    }
    public SpeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            TypedArray a = getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.SpeedView, 0, 0);
            mSpeed = a.getInteger(R.styleable.SpeedView_speed, 0);
            mTranslucent = a.getBoolean(R.styleable.SpeedView_translucent, false);
            a.recycle();
        } catch (Exception e) {
        }
        init();
    }
    public SpeedView(Context context) {
        super(context);

        init();
    }

    /**
     * Starts the 300 ms dark background flash that onDraw checks against the current time.
     */
    public void notifyClicked()
    {
        mClickT = System.currentTimeMillis();
        invalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the view square by using the width spec for both dimensions.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mW = getWidth();
        mH = getHeight();

        long curT = System.currentTimeMillis();
        // The flash lasts while less than 300 ms have passed since notifyClicked. After that,
        // mClickT is reset to 0 and the normal background returns.
        if (mClickT > 0 && curT - mClickT < 300)
        {
            mPaint.setColor(0xFF535353);
        }
        else
        {
            mClickT = 0;
            mPaint.setColor(mBackCol == Color.WHITE?Color.TRANSPARENT:mBackCol);    // Background color, transparent when unset.
        }
        canvas.drawRect(0, 0, mW, mH, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);

        // The ring stroke is 10% of the width and is centred at 90% of the half width. For a 200
        // px view the stroke is 20 px at radius 90, covering radii 80 to 100, and the disc of
        // radius 80 fills exactly up to the ring.
        mPaint.setStrokeWidth((mW / 2) * 0.2f);
        if (mTranslucent) {
            mPaint.setColor(getResources().getColor(R.color.speedview_red));
        } else {
            mPaint.setColor(Color.RED);    // Simple red color.
        }
        canvas.drawCircle(mW / 2, mH / 2, (mW / 2) - ((mW / 2) * 0.1f), mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1);
        if (mTranslucent) {
            mPaint.setColor(getResources().getColor(R.color.speedview_white));
        } else {
            mPaint.setColor(Color.WHITE);    // Simple white color.
        }
        canvas.drawCircle(mW / 2, mH / 2, (mW / 2) * 0.8f, mPaint);

        mPaint.setColor(Color.BLACK);    // Use black for writing numbers.
        // For a 200 px view the text size is 96. Subtracting half of descent + ascent, where
        // ascent is negative, centres the glyphs vertically on mH / 2.
        mPaint.setTextSize(mW/2 - 4);
        mPaint.setTextAlign(Paint.Align.CENTER);
        int yPos = (int) ((mH / 2) - ((mPaint.descent() + mPaint.ascent()) / 2)) ;
        canvas.drawText((mSpeed==0?"?":mSpeed + ""), (mW / 2), yPos, mPaint);
        // Schedules another draw at once, which keeps the click flash timing and any colour change
        // current without further calls.
        invalidate();
    }

    /**
     * The colour is only stored and appears on the next draw. White is treated as unset and drawn
     * as transparent.
     */
    public void setBackCol(int col)    // Sets the background color
    {
        mBackCol = col;
    }
}
