/*
 * Robolectric tests of signing in and out against the replacement server. They cover sign-up from
 * the Dashboard, a refused sign-in, log-out from the Dashboard behind a confirmation, and the
 * single log-in/log-out button of Settings. Sign-ins go through the real Login screen and APICall,
 * so each test waits with await for the reply thread.
 */
package com.valrenia.endurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valrenia.endurance.view.about.About;
import com.valrenia.endurance.view.dashboard.Dashboard;
import com.valrenia.endurance.view.login.Login;
import com.valrenia.endurance.view.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends Host {

	String screenName() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("ScreenName", null);
	}

	/** Types into the sign-in screen opened next and presses OK. */
	Login signInAs(String screen_name, String password) throws Exception {
		// Opens the activity started last, which must be Login.
		Login login = next();
		((EditText) login.findViewById(R.id.screen_name)).setText(screen_name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Clicks by the label OK, so it relies on the sign-in layout showing a button with that
		// text.
		click(login.getWindow().getDecorView(), "OK");
		return login;
	}

	@Test
	public void signUpFromTheDashboardSignsInAndAboutShowsTheProfile() throws Exception {
		Dashboard dashboard = launch();
		click(dashboard.findViewById(R.id.login_button), "Sign up");
		Intent request = shadowOf(dashboard).peekNextStartedActivityForResult().intent;
		assertTrue(request.getBooleanExtra("sign_up", false));
		Login login = signInAs("ann", "secret");
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Only the token's prefix is checked.
		assertTrue(app.prefs.getString("__tracking_settings_start_track_token", "").startsWith("token-"));

		// Feeds the sign-in result back to the Dashboard, which is expected to reopen itself
		// signed in.
		shadowOf(dashboard).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("Logged in as ann", text((Activity) next(), R.id.logged_in));
		About about = Robolectric.buildActivity(About.class).setup().get();
		about.findViewById(R.id.profile_link).performClick();
		assertEquals("http://www.routelog.example/ann", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void anEmptyPasswordIsRefusedAndTheSignInScreenStays() throws Exception {
		click(((Activity) launch()).findViewById(R.id.login_button), "Log in");
		Login login = signInAs("ann", "");
		// Waits for any message, since the refusal arrives from the reply thread.
		await(() -> text(login, R.id.message).length() > 0);
		assertEquals("Sign-in refused", text(login, R.id.message));
		assertFalse(login.isFinishing());
		assertNull(screenName());
	}

	@Test
	public void logOutFromTheDashboardAsksFirst() throws Exception {
		signIn("ann");
		Dashboard dashboard = launch();
		// The first Log out is cancelled and must leave the screen name in place.
		click(dashboard.getWindow().getDecorView(), "Log out");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("ann", screenName());
		click(dashboard.getWindow().getDecorView(), "Log out");
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(screenName());
		assertNull(app.prefs.getString("__tracking_settings_start_track_token", null));
		assertTrue(dashboard.isFinishing());
		assertTrue(((Activity) next()).findViewById(R.id.login_button).isShown());
	}

	@Test
	public void settingsSignsInAndOutWithItsOneButtonAndKeepsTheDefaults() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("Not logged in", text(settings, R.id.logged_in));
		assertEquals("Cycling", text(settings, R.id.activity));
		assertEquals("1 minute", text(settings, R.id.update_interval));
		settings.findViewById(R.id.visible_to_everyone_checkbox).performClick();
		// The checkbox writes its default straight to the default preferences, before any sign-in.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DefaultVisibleToEveryone", true));

		click(settings.findViewById(R.id.login_logout_button), "Log in");
		Login login = signInAs("bob", "secret");
		await(login::isFinishing);
		// Signing in from Settings is expected to finish Settings, which then reopens as a new
		// instance.
		assertTrue(settings.isFinishing());
		Settings signedIn = next();
		assertEquals("Logged in as bob", text(signedIn, R.id.logged_in));
		assertFalse(((CheckBox) signedIn.findViewById(R.id.visible_to_everyone_checkbox)).isChecked());
		click(signedIn.findViewById(R.id.login_logout_button), "Log out");
		// Log out here takes effect with no confirmation dialog, unlike on the Dashboard.
		assertNull(screenName());
		assertEquals("Log in", text((Activity) next(), R.id.login_logout_button));
	}
}
