/*
 * Draws a circle outline or a filled disc in the view's bounds and, while the view is visible,
 * keeps replaying a scale animation. Making the view visible loads and starts the animation once,
 * and each end of the animation posts a restart while the view is still visible. Hiding the view
 * drops and clears the animation, which stops the loop.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class CircleView extends View implements Animation.AnimationListener {

    final int strokeSize = 1;

    private Paint mPaint;
    private RectF mOvals;
    private boolean mVisible;
    private Animation mAnim;
    private boolean mSkipAnimation;

    public CircleView(Context context, boolean fill) {
        super(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeSize);
        // Translucent red given in ARGB form, so content behind the circle shows through.
        mPaint.setColor(0xBBFF0000);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Inset by the stroke width so the stroke, which is centred on the oval's edge, is not
        // clipped; for a 100x100 view the oval runs from 1,1 to 99,99.
        mOvals = new RectF(strokeSize, strokeSize, getWidth() - strokeSize, getHeight() - strokeSize);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // After setNoAnimation(), visibility still changes but the animation state is left
        // untouched, so that call must come before the view is shown.
        if (mSkipAnimation) {
            return;
        }

        if (visibility == View.VISIBLE) {
            mVisible = true;
            // The animation starts only when none is held, so repeated VISIBLE calls do not
            // restart it.
            if (mAnim == null) {
                mAnim = AnimationUtils.loadAnimation(getContext(), R.anim.wave_scale);
                mAnim.setAnimationListener(this);
                startAnimation(mAnim);
            }
        } else {
            mVisible = false;
            mAnim = null;
            clearAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOvals != null) {
            canvas.drawArc(mOvals, 0, 360, false, mPaint);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both checks are needed: hiding the view nulls mAnim and clears visibility, so an end
        // event arriving after that does not restart the loop.
        if (mVisible && mAnim != null) {
            post(new Runnable() {
                public void run() {
                    try {
                        mAnim.reset();
                        mAnim.start();
                    } catch (Exception e) {}
                }
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    public void setNoAnimation() {
        mSkipAnimation = true;
    }
}
