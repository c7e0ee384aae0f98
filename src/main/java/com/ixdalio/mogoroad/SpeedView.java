/*
 * Draws a square view showing a speed-limit style sign: a red ring, a white disc and the speed as
 * black centered text, or "?" when the speed is 0. Speed and translucency can come from XML
 * attributes or setters, and notifyClicked gives the background a dark highlight for 300 ms.
 * onDraw requests another frame every time it runs, which is how the highlight expires without a
 * timer.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SpeedView extends View {

    private int mSpeed = 0;
    private boolean mTranslucent = false;
    private int mBackCol = Color.WHITE;

    private Paint mPaint;
    private int mW, mH;
    /**
     * Time of the last click in milliseconds; 0 means no highlight.
     */
    private long mClickT = 0;

    public SpeedView(Context context) {
        super(context);
        init();
    }

    public SpeedView(Context context, AttributeSet ats) {
        super(context, ats);

        // Any error while reading the attributes is swallowed, leaving speed 0 and translucency
        // off.
        try {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(ats, R.styleable.SpeedView, 0, 0);
            mSpeed = a.getInteger(R.styleable.SpeedView_speed, 0);
            mTranslucent = a.getBoolean(R.styleable.SpeedView_translucent, false);
            a.recycle();
        } catch (Exception e) {

        }

        init();
    }

    public SpeedView(Context context, AttributeSet ats, int defaultStyle) {
        super(context, ats, defaultStyle);

        try {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(ats, R.styleable.SpeedView, 0, 0);
            mSpeed = a.getInteger(R.styleable.SpeedView_speed, 0);
            mTranslucent = a.getBoolean(R.styleable.SpeedView_translucent, false);
            a.recycle();
        } catch (Exception e) {

        }

        init();
    }

    public void notifyClicked() {
        mClickT = System.currentTimeMillis();
        invalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    /**
     * Passing the width spec as the height spec measures the height the same way as the width, so
     * the view comes out square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // return a square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
        invalidate();
    }

    /**
     * No invalidate here; the change appears on the next frame, which onDraw keeps requesting.
     */
    public void setBackCol(int col) {
        mBackCol = col;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mW = getWidth();
        mH = getHeight();

        // background, highlighted briefly after a click
        if (mClickT > 0 && System.currentTimeMillis() - mClickT < 300) {
            mPaint.setColor(0xff535353);
        } else {
            mClickT = 0;
            // Outside the 300 ms window the click time is reset, and a white background color is
            // drawn as transparent.
            mPaint.setColor(mBackCol == Color.WHITE ? Color.TRANSPARENT : mBackCol);
        }
        canvas.drawRect(0, 0, mW, mH, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // Worked with width 200: half is 100 (integer division), so the stroke is 20 and the ring
        // radius 90, covering radii 80 to 100; the white disc below has radius 80 and meets the
        // ring's inner edge; text size is 96.
        mPaint.setStrokeWidth(mW / 2 * 0.2f);
        if (mTranslucent) {
            mPaint.setColor(getResources().getColor(R.color.speedview_red));
        } else {
            mPaint.setColor(Color.RED);
        }
        canvas.drawCircle(mW / 2, mH / 2, mW / 2 - (mW / 2 * 0.1f), mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1f);
        if (mTranslucent) {
            mPaint.setColor(getResources().getColor(R.color.speedview_white));
        } else {
            mPaint.setColor(Color.WHITE);
        }
        canvas.drawCircle(mW / 2, mH / 2, mW / 2 * 0.8f, mPaint);

        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(mW / 2 - 4);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // by half the glyph height, centering the digits vertically.
        float y = mH / 2 - (mPaint.descent() + mPaint.ascent()) / 2f;
        canvas.drawText(mSpeed == 0 ? "?" : "" + mSpeed, mW / 2, (int) y, mPaint);

        // Each draw schedules another, so the 300 ms highlight check runs again on the next frame.
        invalidate();   // let the clicked flip back in time
    }
}
