/*
 * Independent static helpers with no shared state. callIR dials a phone number taken from
 * resources and handles the CALL_PHONE permission. extractHighways groups consecutive highway
 * sections into Highway objects. The getConnection overloads open a URL stream with optional
 * headers and a timeout. getNewEventType and isSameEventType treat integer event codes as pairs:
 * each code in 0..2 is matched with the code three above it, and 6 stands alone.
 */
package com.ixdalio.mogoroad;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdalio.mogoroad.model.Highway;
import com.ixdalio.mogoroad.model.HighwaySection;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static final boolean LOG = false;
	
	/**
	 * With the permission granted, the call is placed directly. If a rationale should be shown,
	 * the dialer opens instead. Otherwise the permission is requested under callPermissionReqCode,
	 * and no call is placed in this invocation.
	 */
	public static void callIR(Activity context, int callPermissionReqCode) {
        String toDial = context.getResources().getString(R.string.INFO_ROUTE_NO);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CALL_PHONE)) {
                // if we show an explanation, the user rejected the permission
                // we launch the dialer here
                Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + toDial));
                try {
                    context.startActivity(intentPhone);
                } catch (ActivityNotFoundException e) {
                    // Shown when no installed activity can handle the dial intent.
                    Toast.makeText(context, R.string.no_telephony, Toast.LENGTH_LONG).show();
                }
            } else {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.CALL_PHONE}, callPermissionReqCode);
            }
        } else {
            Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + toDial));
            try {
                context.startActivity(intentPhone);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_telephony, Toast.LENGTH_LONG).show();
            }
        }
	}
	
	/**
	 * Groups only consecutive runs with an equal highway string, so highways A1, A1, A2, A1 give
	 * three Highways: A1 with two sections, then A2, then A1. An empty list gives an empty result.
	 */
	public static List<Highway> extractHighways(List<HighwaySection> sections) {
		List<Highway> highways = new ArrayList<Highway>();
		Highway currentHighway = null;
		String currentHighwayName = null;
		
		for (int i = 0; i < sections.size(); i++) {
			HighwaySection section = sections.get(i);
			
			if (currentHighwayName == null) {
				currentHighwayName = section.getHighway();
				currentHighway = new Highway();
				currentHighway.setIdentifier(section.getHighway());
				
				// The identifier keeps the full string. The name is set only from a leading run of
				// uppercase letters followed by digits, so "A1 Bern" gives name "A1", while "a1"
				// leaves the name unset.
				Matcher m = Pattern.compile("^([A-Z]+[0-9]+)(.*)").matcher(section.getHighway());
                if (m.find()) {
                	currentHighway.setName(m.group(1));
                }
                
				currentHighway.addSection(section);
			} else {
				if (currentHighwayName.equals(section.getHighway())) {
					currentHighway.addSection(section);
				} else {
					// A change in highway string closes the current group before a new one starts.
					highways.add(currentHighway);

					currentHighway = new Highway();
					currentHighway.setIdentifier(section.getHighway());
					Matcher m = Pattern.compile("^([A-Z]+[0-9]+)(.*)").matcher(section.getHighway());
	                if (m.find()) {
	                	currentHighway.setName(m.group(1));
	                }
					currentHighway.addSection(section);
					currentHighwayName = section.getHighway();
				}
			}
		}
		// Adds the last open group, which is null only when the input list was empty.
		if (currentHighway != null) {
			highways.add(currentHighway);
		}
		return highways;
	}
	

	/**
	 * Returns null rather than throwing when the URL is malformed, the connection fails or a
	 * timeout expires; the stack trace is only printed. The caller owns the returned stream and
	 * must close it.
	 */
	public static InputStream getConnection(String url, String referer, String userAgent, Integer timeout) {
		InputStream is = null;
		try {
	         URL hpUrl = new URL(url);
	         URLConnection hpCon = hpUrl.openConnection();

	         if (userAgent != null) {
	        	 hpCon.setRequestProperty("User-Agent", userAgent);
	         }
	         if (referer != null) {
	        	 hpCon.setRequestProperty("Referer", referer);
	         }
	         // The same value in milliseconds applies to both connect and read. When it is null,
	         // the URLConnection defaults stay in effect.
	         if (timeout != null) {
	        	 hpCon.setConnectTimeout(timeout);
	        	 hpCon.setReadTimeout(timeout);
	         }
	         is = hpCon.getInputStream();
	         
	     } catch (MalformedURLException ex) {
	        ex.printStackTrace();
	     } catch (IOException ex) {
	        ex.printStackTrace();
	     } catch (Exception ex) {
	         ex.printStackTrace();
	     } 
		
		return is;
	}
	
	public static InputStream getConnection(String url, String referer, String userAgent) {
		return getConnection(url, referer, userAgent, null);
	}
	
	public static InputStream getConnection(String url) {
		return getConnection(url, null, null);
	}

	public static InputStream getConnection(String url, int timeout) {
		return getConnection(url, null, null, timeout);
	}
	
	public static int getNewEventType(int oldEventType, int realTrafficType) {
		// Codes outside the mapped range, and traffic types other than 1 and 2, come back
		// unchanged. For example, old 1 with type 2 gives 4, old 4 with type 1 gives 1, and 6
		// stays 6 under either type.
		int newEventType = oldEventType;
		
		// traffic type 2 maps event types 0..2 to 3..5, traffic type 1 maps 3..5 back to 0..2
		if (realTrafficType == 2) {
			if (oldEventType == 0){
				newEventType = 3;
			} else if (oldEventType == 1){  
				newEventType = 4;
			} else if (oldEventType == 2){
				newEventType = 5;
			}
			
		} else if (realTrafficType == 1) {
			
			if (oldEventType == 3) {
				newEventType = 0;
			} else if (oldEventType == 4) {
				newEventType = 1;
			} else if (oldEventType == 5) {
				newEventType = 2;
			}
		}
				
		return newEventType;
	}

	public static boolean isSameEventType(int eventType1, int eventType2) {
		// True for the pairs 0/3, 1/4 and 2/5 in any order or combination, and for 6 with 6. Any
		// other code, such as 7 with 7, gives false.
		return (
				((eventType1 == 1 || eventType1 == 4)
					&& (eventType2 == 1 || eventType2 == 4 )
				)
				||
				((eventType1 == 0 || eventType1 == 3)
						&& (eventType2 == 0 || eventType2 == 3 )
				)
				||
				((eventType1 == 2 || eventType1 == 5)
						&& (eventType2 == 2 || eventType2 == 5 )
				)
				||
						(
								eventType1 == 6 && eventType2 == 6)
				);


	}
}
