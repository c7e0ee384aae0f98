/*
 * Checks whether LocationService is running and starts MogoRoadMain only when it is not, then
 * finishes at once either way. Resume and pause are still reported to the background service
 * helper.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class ResumeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list, and the match is made by the service's class
        // name.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo runningService : runningServices) {
            if (LocationService.class.getName().equals(runningService.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        if (SwissTrafficApplication.LOG) Log.e("IDMOBILE", "ResumeActivity.onCreate: isRunning=" + isRunning);

        if(!isRunning){
            Intent intent = new Intent(getApplicationContext(),MogoRoadMain.class);
            // SINGLE_TOP reuses MogoRoadMain when it is already on top instead of stacking a
            // second copy.
            intent = intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
        super.onPause();
    }

}
