/*
 * Robolectric tests of the Dashboard against the replacement server that Host starts. They cover
 * what it shows signed in and out, retrying the server-time request, the defaults it keeps, the
 * start-time label, settings passed in by intent, and how Back behaves on each screen. Tests sign
 * in through Host.signIn where needed and open the Dashboard through launch, as the launcher
 * would.
 */
package com.valrenia.endurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import com.valrenia.endurance.model.api.APICall;
import com.valrenia.endurance.view.about.About;
import com.valrenia.endurance.view.complete.Complete;
import com.valrenia.endurance.view.component.numberpicker.NumberPicker;
import com.valrenia.endurance.view.dashboard.Dashboard;
import com.valrenia.endurance.view.settings.Settings;
import com.valrenia.endurance.view.tracking.Tracking;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

public class DashboardTest extends Host {

	@Test
	public void signedOutTheLauncherOpensTheDashboardWithLogInAndSignUp() throws Exception {
		Dashboard dashboard = launch();
		assertTrue(dashboard.getApplication() instanceof EnduranceApp);
		assertTrue(dashboard.findViewById(R.id.login_button).isShown());
		assertFalse(dashboard.findViewById(R.id.logged_in_content).isShown());
	}

	@Test
	public void signedInTheDashboardGetsTheServerTimeRetryingUntilItAnswers() throws Exception {
		// Points the app at a server that the test expects to be unreachable, so each server-time
		// request fails until the property is restored.
		System.setProperty(APICall.SERVER_PROPERTY, "http://127.0.0.1:1");
		try {
			signIn("ann");
			Dashboard dashboard = launch();
			assertEquals("Logged in as ann", text(dashboard, R.id.logged_in));
			// Lets about 1.5 s of real time and 3 s of looper time pass, so the failing calls and
			// any retries get to run.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertFalse(app.gotTime());
			assertFalse(dashboard.findViewById(R.id.start_button).isShown());
			// Restored before the await, so a later retry reaches the working server and reveals
			// the start button.
			System.setProperty(APICall.SERVER_PROPERTY, server);
			await(() -> dashboard.findViewById(R.id.start_button).isShown());
			assertTrue(app.gotTime());
		} finally {
			// Restored again in finally, so a failed assertion cannot leave the next tests on the
			// unreachable server.
			System.setProperty(APICall.SERVER_PROPERTY, server);
		}
	}

	@Test
	public void theDashboardsDefaultsAreKeptInTheDefaultPreferences() throws Exception {
		signIn("ann");
		Dashboard dashboard = launch();
		dashboard.findViewById(R.id.activity).performClick();
		ShadowAlertDialog activities = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Index 1 of the chooser is Road cycling; item 3 is expected to be shown as Running and
		// stored as running.
		assertEquals("Road cycling", activities.getItems()[1]);
		activities.clickOnItem(3);
		dashboard.findViewById(R.id.tags).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("hills");
		press(AlertDialog.BUTTON_POSITIVE);
		dashboard.findViewById(R.id.update_interval).performClick();
		// One + from the picker's default of 1 gives the 2 that the preferences then hold.
		click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.value), "+");
		press(AlertDialog.BUTTON_POSITIVE);
		dashboard.findViewById(R.id.visible_to_everyone_switch).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("running", prefs.getString("DefaultActivity", null));
		assertEquals("hills", prefs.getString("DefaultTag", null));
		assertEquals(2, prefs.getInt("DefaultUpdateInterval", 0));
		// The fallback is true, so false proves that the switch click was saved.
		assertFalse(prefs.getBoolean("DefaultVisibleToEveryone", true));
		Dashboard again = launch();
		assertEquals("Running", text(again, R.id.activity));
		assertEquals("hills", text(again, R.id.tags));
		assertEquals("2 minutes", text(again, R.id.update_interval));
		assertFalse(((Switch) again.findViewById(R.id.visible_to_everyone_switch)).isChecked());
	}

	@Test
	public void theStartTimeDialogSetsTheLabelAndAPastScheduleIsDroppedAtTheNextLaunch() throws Exception {
		signIn("ann");
		Dashboard dashboard = launch();
		assertEquals("Immediately", text(dashboard, R.id.start_time));
		dashboard.findViewById(R.id.start_time).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker minute = (NumberPicker) dialog.findViewById(R.id.minute);
		minute.changeCurrent(55);
		click(minute, "+");
		// A + from 55 must wrap to the minimum 0, and touching a picker is expected to select the
		// at-time option.
		assertEquals(0, minute.getCurrent());
		assertTrue(((RadioButton) dialog.findViewById(R.id.at_time)).isChecked());
		assertFalse(((RadioButton) dialog.findViewById(R.id.immediately)).isChecked());
		click(dialog.findViewById(R.id.year), "+");
		// Built from the pickers after the year step, as day/month/year hour:00 with two digits
		// each; the minutes read 00 because the picker wrapped to 0.
		String label = String.format("%02d/%02d/%02d %02d:00", ((NumberPicker) dialog.findViewById(R.id.day)).getCurrent(),
				((NumberPicker) dialog.findViewById(R.id.month)).getCurrent(), ((NumberPicker) dialog.findViewById(R.id.year)).getCurrent(),
				((NumberPicker) dialog.findViewById(R.id.hour)).getCurrent());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(label, text(dashboard, R.id.start_time));
		// A fresh launch shows the same label, so the schedule was saved.
		assertEquals(label, text(launch(), R.id.start_time));

		// Rewrites the stored year to a value below the current one, so the saved start lies in
		// the past and the next launch falls back to Immediately.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("DefaultStartTimeYear", Calendar.getInstance().get(Calendar.YEAR) - 2001).commit();
		assertEquals("Immediately", text(launch(), R.id.start_time));
	}

	@Test
	public void aLiveEndIntentAppliesItsSettingsOnce() throws Exception {
		signIn("ann");
		// The mmtliveend extra marks an intent whose activity, update frequency and tag the
		// Dashboard applies.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.putExtra("mmtliveend", true).putExtra("activity", "hiking").putExtra("update_frequency", 5).putExtra("tag", "alps");
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, intent).setup().get();
		assertEquals("Hiking", text(dashboard, R.id.activity));
		assertEquals("5 minutes", text(dashboard, R.id.update_interval));
		assertEquals("alps", text(dashboard, R.id.tags));
		dashboard.setTags("home");
		// Relaunching with the same intent must keep the tags set afterwards, so the intent's
		// settings are not applied a second time.
		Dashboard restarted = Robolectric.buildActivity(Dashboard.class, dashboard.getIntent()).setup().get();
		assertEquals("home", text(restarted, R.id.tags));
	}

	@Test
	public void backGoesHomeFromTheDashboardIsIgnoredByTrackingAndClosesTheOtherScreens() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Dashboard dashboard = launch();
		// Back on the Dashboard starts the home screen instead of finishing.
		dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(dashboard.isFinishing());

		Intent track = new Intent().putExtra("__update_interval", 1).putExtra("__activity_type", "cycling").putExtra("__tags", "");
		Tracking tracking = Robolectric.buildActivity(Tracking.class, track).setup().get();
		// Tracking returns false for Back and stays open.
		assertFalse(tracking.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(tracking.isFinishing());
		for (Class<? extends Activity> screen : new Class[] {Complete.class, Settings.class, About.class}) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertTrue(screen.getSimpleName(), activity.isFinishing());
		}
	}
}
