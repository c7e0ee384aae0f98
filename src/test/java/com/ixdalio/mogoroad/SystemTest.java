/*
 * Checks the app's system-facing behaviour under Robolectric. Location fixes reach
 * CarLocationProvider only while a screen is resumed, and the location service's foreground
 * notification leads back to the main screen. Permissions are requested in order, with a rationale
 * shown once, and the traffic-line call falls back to dialling or a toast. A package replacement
 * leads through an alarm to a notice naming the installed version, and an announced update is
 * fetched and installed. Tests needing the network rely on ReplacementServer, started once before
 * them, and several poll the main looper with 50 ms sleeps, up to 400 rounds, for work done off
 * the main thread.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixdalio.android.util.ApkInstaller;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.common.base.BaseActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

/**
 * Location while a screen shows, the location service's notification, the permission prompts, the
 * post-update notice and the self-update.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	/**
	 * Grants on the application's shadow, so the permissions hold for every activity the test
	 * builds afterwards.
	 */
	private static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	@Test
	public void aResumedScreenGetsTheFixesAndAPausedOneNoLonger() {
		grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Both location permissions are granted before setup so the resumed main screen can
		// register for fixes.
		ActivityController<MogoRoadMain> main = Robolectric.buildActivity(MogoRoadMain.class).setup();
		LocationManager lm = main.get().getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.52);
		fix.setLongitude(6.63);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The fix goes to the listeners registered on the GPS provider, and idling runs their
		// callbacks before the provider is read.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		CarLocationProvider provider = SwissTrafficApplication.getInstance().getCarLocationProvider();
		// The latitude must match to within 1e-9, so the fix must pass through unchanged.
		assertEquals(46.52, provider.getCurrentAccurateLocation().getLatitude(), 1e-9);

		main.pause();
		// Pausing must unregister every GPS request, leaving the shadow's list empty.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void theLocationServiceNotificationLeadsBackToTheMainScreen() {
		// create and then startCommand with flags 0 and start id 1, as the system starts a
		// service. The service must have gone to the foreground by then.
		LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The notification's pending intent is opened by hand. Its saved intent builds
		// ResumeActivity, which must in turn start MogoRoadMain.
		Intent resume = shadowOf(notification.contentIntent).getSavedIntent();
		Activity activity = Robolectric.buildActivity(ResumeActivity.class, resume).setup().get();
		assertEquals(MogoRoadMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainAsksForNotifications() {
		Activity main = Robolectric.buildActivity(MogoRoadMain.class).setup().get();
		// With no permission granted, the first permission main requests at setup is the
		// notification one.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void fineLocationIsAskedFirstThenBackgroundOnceGranted() {
		Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		PermissionManager permissions = new PermissionManager(activity);
		// Here false goes with a request having been made, and that request's first permission is
		// fine location.
		assertFalse(permissions.checkLocationPermission());
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		// The result is fed back with the request code the manager used. With fine location
		// granted, the manager then asks for background location on its own.
		permissions.handlePermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void theRationaleIsShownOnceThenOnlyAToast() {
		Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// With the rationale flag set for fine location, checkLocationPermission returns true and
		// shows a dialog with the rationale text instead of requesting.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		PermissionManager permissions = new PermissionManager(activity);
		assertTrue(permissions.checkLocationPermission());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.location_rationale), shadowOf(alert).getMessage().toString());

		// A second check returns false and only toasts the same text. The null last request shows
		// no system prompt was raised in either call.
		assertFalse(permissions.checkLocationPermission());
		assertEquals(activity.getString(R.string.location_rationale), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void theTrafficLineIsCalledWhenAllowedElseDialled() {
		Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// Without CALL_PHONE, callIR asks for it under the given request code.
		Util.callIR(activity, PermissionManager.PERMISSION_REQUEST_CALL_PHONE);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		PermissionManager permissions = new PermissionManager(activity);
		String[] asked = { Manifest.permission.CALL_PHONE };

		// A denial falls back to ACTION_DIAL, while a grant places the call with ACTION_CALL.
		permissions.handlePermissionsResult(PermissionManager.PERMISSION_REQUEST_CALL_PHONE, asked, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		permissions.handlePermissionsResult(PermissionManager.PERMISSION_REQUEST_CALL_PHONE, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
		// where no app places calls
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		grant(Manifest.permission.CALL_PHONE);
		Util.callIR(activity, PermissionManager.PERMISSION_REQUEST_CALL_PHONE);
		permissions.handlePermissionsResult(PermissionManager.PERMISSION_REQUEST_CALL_PHONE, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(activity.getString(R.string.no_telephony), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplacedPackageEndsInTheServersNotice() throws Exception {
		SwissTrafficApplication app = SwissTrafficApplication.getInstance();
		// as the system tells an updated app
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Polls until the app has scheduled an alarm in answer to the broadcast. If none appears
		// within the 400 rounds, firing the null alarm makes the test fail.
		for (int i = 0; i < 400 && alarms.peekNextScheduledAlarm() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Firing the alarm and idling must post the notice. It is read as the first notification,
		// and its title must contain the running version name.
		Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertTrue(notice.extras.getString(Notification.EXTRA_TITLE).contains(AppUtil.getVersionName(app)));
	}

	@Test
	public void anAnnouncedUpdateIsDownloadedAndInstalled() throws Exception {
		SwissTrafficApplication app = SwissTrafficApplication.getInstance();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The update check finishes off the main thread, and the loop stops at the first activity
		// the app starts from the given activity.
		app.checkForUpdates(activity);
		Intent next = null;
		for (int i = 0; i < 400 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(50);
		}
		// the installer first asks for the right to install packages
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
		// Once installs are allowed, the install-permission result must be accepted (true). It
		// must then lead to an install intent whose data is a content URI under the app's file
		// provider.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		assertTrue(app.handleUpdateManagerOnActivityResult(ApkInstaller.INSTALL_PERMISSION_REQUEST_ID, Activity.RESULT_OK, null));
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, next.getAction());
		assertTrue(next.getData().toString().startsWith("content://com.ixdalio.mogoroad.fileprovider/"));
	}
}
