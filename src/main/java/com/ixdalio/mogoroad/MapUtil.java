/*
 * Refreshes the speed sign and road-type icon from SpeedWarningLogic, making every view change
 * through post so callers may run off the UI thread.
 */
package com.ixdalio.mogoroad;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.ixdalio.mogoroad.customgui.SpeedView;

public class MapUtil {

	private static final boolean SPEEDVIEW_SHOW_WARNING = SwissTrafficApplication.LOG;
	
	public static void setSpeedRoadSign(Location location, final ImageView roadTypeView, final SpeedView speedView) {
		// Shows the speed view once a fix reports movement with accuracy under 100 m; nothing here
		// hides it again.
		if (speedView != null && !speedView.isShown() && location.getSpeed() > 0 && location.getAccuracy() < 100) 
			speedView.post(new Runnable() {
				
				@Override
				public void run() {	
					speedView.setVisibility(View.VISIBLE);
				}
			});
		if (SpeedWarningLogic.getInstance() != null) {
			roadTypeView.post(new Runnable() {
				
				@Override
				public void run() {
					// Road types not listed keep the previous image.
					switch (SpeedWarningLogic.getInstance().getRoadType()) {
					case GoogleHighwayChecker.TYPE_ROAD_CONFIRMED:
						roadTypeView.setImageResource(R.drawable.road);
						break;
					case GoogleHighwayChecker.TYPE_HIGHWAY_CONFIRMED:
						roadTypeView.setImageResource(R.drawable.highway);
						break;
					case GoogleHighwayChecker.TYPE_CHECK:
					case GoogleHighwayChecker.TYPE_UNKNOWN:
						roadTypeView.setImageResource(R.drawable.road_check);
						break;
					}
					// The speed limit is set only while the view is shown, and the background
					// colour changes only when the LOG flag is set.
					if (speedView != null && speedView.isShown()) {
						speedView.setSpeed(SpeedWarningLogic.getInstance().getCurSpeedLimit());
						if (SPEEDVIEW_SHOW_WARNING) //if it's in Debug mode, use a blue colour when the warning goes off
							speedView.setBackCol(
									SpeedWarningLogic.getInstance().isWarningDetected() ? 
											0xFF0000AA: Color.WHITE); 
					}
				}
			});
		}
	}
}
