/*
 * Robolectric tests of tracking from start to stop. The @Before step builds and binds
 * TrackingService and enables the GPS provider on the shadow LocationManager. Helpers then sign
 * in, grant what tracking needs, feed GPS fixes, and fake the passing of time by moving the stored
 * times back and firing the next alarm. Requests go to the replacement server, whose
 * /explore/activity page is read back with fetch to check what the app sent.
 */
package com.valrenia.endurance;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateFormat;

import com.valrenia.endurance.services.TrackingService;
import com.valrenia.endurance.view.complete.Complete;
import com.valrenia.endurance.view.dashboard.Dashboard;
import com.valrenia.endurance.view.tracking.Tracking;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class TrackingTest extends Host {

	ServiceController<TrackingService> service;
	LocationManager gps;

	@Before
	public void android() {
		service = Robolectric.buildService(TrackingService.class).create();
		// Makes bindService on the app connect to this service instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), service.get().onBind(null));
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Hands the service what the app started it with, as Android does. */
	void deliverStartedService() {
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			// startCommand is what Android would call for each startService, so tests call this
			// after anything that may start or stop the service.
			service.withIntent(intent).startCommand(0, 1);
		}
		// Cleared so that a later delivery does not replay the same intents.
		shadowOf(app).clearStartedServices();
	}

	Dashboard dashboard;

	Dashboard signedInDashboard() throws Exception {
		signIn("ann");
		dashboard = launch();
		// The start button appears only once the server time has arrived, so this waits for it.
		await(() -> dashboard.findViewById(R.id.start_button).isShown());
		return dashboard;
	}

	/** Every grant is given, battery optimization is off and the disclosure was seen. */
	void allowTracking() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// Records that the location disclosure was already shown, so starting skips it.
		app.locationPopupShown();
	}

	/** Start on a Dashboard where tracking is allowed. */
	Tracking startNow() throws Exception {
		allowTracking();
		signedInDashboard().findViewById(R.id.start_button).performClick();
		// With everything allowed, start is expected to open Tracking directly.
		return next();
	}

	void fix(double lat, double lng, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Altitude 12 shows up as 12.0 in the server's point lines.
		location.setAltitude(12);
		// In milliseconds; the app sends them as seconds.
		location.setTime(time);
		shadowOf(gps).simulateLocation(location);
	}

	/** seconds pass, as far as the stored times tell, and the stopwatch's alarm fires. */
	void tick(int seconds) {
		// Moving both stored times back by seconds looks to the app as if that much time had
		// passed, without any waiting.
		app.prefs.edit().putLong("__tracking_state_start_time", app.prefs.getLong("__tracking_state_start_time", 0) - seconds)
				.putLong("__tracking_state_last_update_time", app.getLastUpdateTime() - seconds).commit();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires whichever alarm is scheduled next, which these tests treat as the stopwatch's
		// tick.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	int activityId() {
		// Returns -1 when no activity id has been stored.
		return app.prefs.getInt("__tracking_state_activity_id", -1);
	}

	@Test
	public void startNowAsksForBatteryDisclosureAndPermissionThenTracks() throws Exception {
		// Nothing is allowed yet, so start goes through the battery, disclosure and permission
		// steps in that order.
		signedInDashboard().findViewById(R.id.start_button).performClick();

		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Open Settings");
		Intent optimization = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, optimization.getAction());
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		shadowOf(dashboard).receiveResult(optimization, Activity.RESULT_OK, null);

		// The disclosure dialog's positive button, after which the permission request follows.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.hasShownLocationPopup());
		PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
		assertEquals(3, request.requestedPermissions.length);
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// new int[3] holds three zeros, which is PERMISSION_GRANTED for each permission.
		dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);

		Tracking tracking = next();
		assertEquals("Cycling", app.getTrackingActivityType());
		// The default one-minute interval comes back as 60, in seconds.
		assertEquals(60, app.getTrackingUpdateInterval());
		deliverStartedService();
		// 999 is the id the service's foreground notification is read back under below.
		assertEquals(999, shadowOf(service.get()).getLastForegroundNotificationId());
		// Destroying the Tracking screen is expected to take the service out of the foreground.
		controller.pause().stop().destroy();
		deliverStartedService();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void eachIntervalAFixGoesToTheServiceOnItsClock() throws Exception {
		Tracking tracking = startNow();
		deliverStartedService();
		// The points are expected at the fix's seconds minus this stored offset.
		long offset = app.prefs.getLong("__state_server_time_offset", 0);
		fix(51.5, -0.1, 1700000000000L);
		// Waits until the start request has stored an id and the fix has been handled.
		await(() -> activityId() != -1 && !app.updating_location);
		String page = fetch("/explore/activity/" + activityId());
		// For the fix at 1700000000000 ms, the point time is 1700000000 minus the offset.
		assertTrue(page, page.contains("token: token-ann\n") && page.contains("activity_type: Cycling\n")
				&& page.contains("status: public\n") && page.contains("point: 51.5 -0.1 12.0 " + (1700000000 - offset) + "\n"));
		String last = DateFormat.format("kk:mm", new Date(app.getLastUpdateTime() * 1000)).toString();
		await(() -> text(tracking, R.id.last_update_value).equals(last));
		click(tracking.getWindow().getDecorView(), "View activity");
		assertEquals("https://www.valrenia.com/explore/activity/" + activityId(), shadowOf(app).getNextStartedActivity().getDataString());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
		assertEquals("Last updated: " + last, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification opens a singleTop activity, so a tap does not stack a new copy.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);

		// Ten seconds into the 60-second interval, no GPS request is running.
		tick(10);
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		// At 60 seconds the elapsed time reads 0:01:0x, and a new fix is requested.
		tick(50);
		assertTrue(text(tracking, R.id.elapsed_time_value).startsWith("0:01:0"));
		fix(51.6, -0.2, 1700000060000L);
		await(() -> !app.updating_location);
		assertTrue(fetch("/explore/activity/" + activityId()).contains("point: 51.6 -0.2 12.0 " + (1700000060 - offset) + "\n"));
	}

	@Test
	public void aFailedFixShowsTheNextUpdateAndTheNextIntervalTriesAgain() throws Exception {
		// With GPS off, the first update fails straight away through LocationUpdater's posted
		// failure.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Tracking tracking = startNow();
		await(() -> !app.updating_location);
		String next = DateFormat.format("kk:mm", new Date(app.getNextUpdateTime() * 1000)).toString();
		await(() -> text(tracking, R.id.next_update_value).equals(next));
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tick(10);
		// Mid-interval the app does not retry, even with GPS back on.
		assertFalse(app.updating_location);
		tick(50);
		// The full interval's tick starts exactly one new GPS request.
		assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
	}

	@Test
	public void stopSendsStopActivityAndOpensCompleteThenARefreshedDashboard() throws Exception {
		Tracking tracking = startNow();
		fix(51.5, -0.1, 1700000000000L);
		await(() -> activityId() != -1 && !app.updating_location);
		int id = activityId();

		click(tracking.getWindow().getDecorView(), "Stop");
		// The first Stop only opens an overlay of confirm buttons; Cancel closes it.
		assertTrue(tracking.findViewById(R.id.stop_overlay_buttons).isShown());
		click(tracking.getWindow().getDecorView(), "Cancel");
		assertFalse(tracking.findViewById(R.id.stop_overlay).isShown());
		click(tracking.getWindow().getDecorView(), "Stop");
		// After six real seconds and a tick, an unanswered overlay is expected to have closed by
		// itself.
		Thread.sleep(6000);
		tick(0);
		assertFalse(tracking.findViewById(R.id.stop_overlay).isShown());
		click(tracking.getWindow().getDecorView(), "Stop");
		// Stop then OK confirms, which should start Complete for a result carrying the activity
		// id.
		click(tracking.getWindow().getDecorView(), "OK");

		Intent complete = shadowOf(tracking).peekNextStartedActivityForResult().intent;
		assertEquals(id, complete.getIntExtra("__activity_id", -1));
		Complete completeScreen = next();
		click(completeScreen.getWindow().getDecorView(), "View activity");
		assertEquals("http://www.tracks.example/explore/activity/" + id, shadowOf(app).getNextStartedActivity().getDataString());
		click(completeScreen.getWindow().getDecorView(), "Back");
		assertTrue(completeScreen.isFinishing());
		shadowOf(tracking).receiveResult(complete, Activity.RESULT_CANCELED, null);
		// Complete returning any result makes Tracking finish with RESULT_OK, which in turn makes
		// the Dashboard finish and reopen.
		assertEquals(Activity.RESULT_OK, shadowOf(tracking).getResultCode());
		shadowOf(dashboard).receiveResult(tracking.getIntent(), Activity.RESULT_OK, null);
		assertTrue(dashboard.isFinishing());
		final Dashboard refreshed = next();
		await(() -> refreshed.findViewById(R.id.start_button).isShown());
		assertFalse(app.isTracking());
		// The activity's server page records the stop request.
		assertTrue(fetch("/explore/activity/" + id).contains("state: stopped\n"));
	}

	@Test
	public void stopWithoutAnActivityIdFinishesTrackingAndStopsTheFix() throws Exception {
		Tracking tracking = startNow();
		// Start asks for a fix at once, so one listener is registered.
		assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
		click(tracking.getWindow().getDecorView(), "Stop");
		click(tracking.getWindow().getDecorView(), "OK");
		assertTrue(tracking.isFinishing());
		// Stopping before any id exists also removes the GPS listener.
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		assertFalse(app.isTracking());
	}

	@Test
	public void aStartRequestAnsweredAfterStopLeavesNoActivityIdForTheNextSession() throws Exception {
		Tracking tracking = startNow();
		fix(51.5, -0.1, 1700000000000L);
		// Runs main-looper tasks one at a time, only until the fix has been taken, so its request
		// is still outstanding when Stop is pressed.
		while (!shadowOf(gps).getLocationUpdateListeners().isEmpty()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		click(tracking.getWindow().getDecorView(), "Stop");
		click(tracking.getWindow().getDecorView(), "OK");
		await(() -> !app.updating_location);
		// The late reply must not leave an id for the next session.
		assertEquals(-1, activityId());
	}

	@Test
	public void refusedPermissionIsAskedAgainWithTheRationaleThenSentToSettings() throws Exception {
		// Battery and disclosure are already settled, so start goes straight to the permission
		// request.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		app.locationPopupShown();
		signedInDashboard().findViewById(R.id.start_button).performClick();
		PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true);
		// -1 is PERMISSION_DENIED for all three, and with the rationale flag set just before, the
		// app explains and then asks again.
		dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1, -1});
		assertEquals("Endurance needs access to your location all the time, not just whilst in use.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// A new request object shows that the positive button asked for the permissions again.
		assertTrue(shadowOf(dashboard).getLastRequestedPermission() != request);

		dashboard.findViewById(R.id.start_button).performClick();
		// This time the dialog's positive button opens the app's details page in system settings.
		press(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.valrenia.endurance", settings.getDataString());
	}

	@Test
	public void aScheduledStartSetsAnAlarmThatCancelUndoesAndThatStartsTracking() throws Exception {
		allowTracking();
		signedInDashboard().findViewById(R.id.start_time).performClick();
		// A year ahead, so the scheduled start lies in the future.
		click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.year), "+");
		press(AlertDialog.BUTTON_POSITIVE);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		dashboard.findViewById(R.id.start_button).performClick();
		// The alarm must be over 300 days ahead, matching the one-year step.
		assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 300 * 86400000L);
		assertTrue(text(dashboard, R.id.date_time).startsWith("Tracking will start at\n"));
		assertFalse(dashboard.findViewById(R.id.start_button).isShown());
		assertFalse(dashboard.findViewById(R.id.visible_to_everyone_switch).isEnabled());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		dashboard.findViewById(R.id.activity).performClick();
		// The chooser did not open while a start is scheduled.
		assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());

		click(dashboard.findViewById(R.id.cancel_label), "Cancel");
		// Cancel removes the alarm and brings back the start button.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(dashboard.findViewById(R.id.start_button).isShown());

		dashboard.setTags("alps");
		dashboard.findViewById(R.id.start_button).performClick();
		// Firing the alarm starts tracking with the tags that were set before the start was
		// scheduled.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dashboard.findViewById(R.id.start_button).isShown());
		assertTrue(dashboard.findViewById(R.id.visible_to_everyone_switch).isEnabled());
		next();
		assertTrue(controller.get() instanceof Tracking);
		assertTrue(app.isTracking());
		assertEquals("alps", app.getTrackingActivityTags());
	}

	@Test
	public void launchedWhileTrackingTheDashboardReopensTrackingWithItsSettingsAndTicksGoOn() throws Exception {
		// Starts tracking directly through the app, then simulates a process restart so that only
		// stored state remains.
		app.start(120, false, "Running", "hills");
		newProcess();
		signIn("ann");
		launch();
		Intent resumed = shadowOf(app).peekNextStartedActivity();
		assertEquals(120, resumed.getIntExtra("__update_interval", 0));
		assertEquals("Running", resumed.getStringExtra("__activity_type"));
		assertEquals("hills", resumed.getStringExtra("__tags"));
		assertFalse(resumed.getBooleanExtra("__privicy", true));
		Tracking tracking = next();
		// A fresh fix is requested as soon as Tracking reopens.
		assertTrue(app.updating_location);
		assertEquals(120, app.getTrackingUpdateInterval());
		// Elapsed time carries on from the stored start, still under ten seconds.
		assertTrue(text(tracking, R.id.elapsed_time_value).startsWith("0:00:0"));
	}
}
