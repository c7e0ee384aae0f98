/*
 * Holds global screen state. init stores a PowerManager, which wakeUp uses to light the screen for
 * about thirty seconds on a background thread. A separate always-on flag defaults to true and is
 * set from settings.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.os.PowerManager;

public class ScreenWake {

    private static final String TAG = "SWISSTRAFFIC";
    private static PowerManager pm = null;

    private static boolean mAlwayOn = true;

    public static void init(Context pContext){
        pm = (PowerManager)pContext.getSystemService(Context.POWER_SERVICE);
    }

    public static void wakeUp(){
        // Before init has run, this is a silent no-op.
        if(pm == null) return;

        Thread th = new Thread(){

            @Override
            public void run() {
                PowerManager.WakeLock wl = null;
                try {
                    // Each call uses its own thread and lock, so overlapping calls keep the screen
                    // lit until the last one releases. ON_AFTER_RELEASE lets it stay lit a little
                    // after that.
                    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
                    wl.acquire();
                    Thread.sleep(30000);
                } catch (Exception e) {

                } finally {
                    // Runs even when the sleep is interrupted, so the lock is never held past the
                    // end of the thread.
                    if(wl!=null) wl.release();
                }
            }

        };

        th.start();
    }

    public static boolean alwayOnScreen(){
        return mAlwayOn;
    }

    public static void setAlwayOn(boolean alwayOn) {
        mAlwayOn = alwayOn;
    }


}
