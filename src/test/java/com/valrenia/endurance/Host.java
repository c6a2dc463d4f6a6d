/*
 * Shared base of the Robolectric tests. A static initializer launches the replacement server as a
 * child java process, reads its address from the first line of output and points APICall at it.
 * The @Before step then gives each test a fresh app state. The other helpers drive screens as a
 * user or Android would: seeding preferences, clicking by visible text, pressing dialog buttons,
 * pumping the main looper and opening whatever activity the app asked for.
 */
package com.valrenia.endurance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenia.endurance.model.api.APICall;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The host's part of every run: the replacement server from stubs/ (started once, on a free port
 * of 127.0.0.1, with the app pointed at it) and Android's side, played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	static String server;

	static {
		try {
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ReplacementServer.java", "0")
					.redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The first output line must end, after its last space, with the host and port that
			// the server URL is built from.
			String line = out.readLine();
			server = "http://" + line.substring(line.lastIndexOf(' ') + 1);
			System.setProperty(APICall.SERVER_PROPERTY, server);
			// Kills the server when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Keeps reading the server's output and echoing it with a prefix, so the pipe does not
			// fill; the daemon flag lets the JVM exit while this thread reads.
			Thread drain = new Thread(() -> out.lines().forEach(l -> System.out.println("server: " + l)));
			drain.setDaemon(true);
			drain.start();
		} catch (Exception e) {
			throw new RuntimeException("The replacement server did not start", e);
		}
	}

	EnduranceApp app;

	/** A new process: Android makes a new EnduranceApp, and the app's static stopwatch is gone. */
	@Before
	public void newProcess() throws Exception {
		app = (EnduranceApp) RuntimeEnvironment.getApplication();
		// Reflection clears the static stopwatch, which would otherwise carry over from one test
		// to the next in the same JVM.
		Field stopwatch = EnduranceApp.class.getDeclaredField("stopwatch");
		stopwatch.setAccessible(true);
		stopwatch.set(null, null);
	}

	/** Signed in as the sign-in screen leaves it. */
	void signIn(String screen_name) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ScreenName", screen_name).commit();
		// The token goes under the same key LoginLogout uses, with a value built from the screen
		// name.
		app.prefs.edit().putString("__tracking_settings_start_track_token", "token-" + screen_name).commit();
	}

	/** The text of the activity's view id. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the visible view under root that shows text, as a user's touch. */
	static void click(View root, String text) {
		// Every matching visible TextView in the tree is clicked, not just the first; a hidden
		// TextView is skipped, but a hidden ViewGroup is still searched.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.getVisibility() == View.VISIBLE) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				click(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	/** Presses a button of the dialog shown last, BUTTON_POSITIVE or BUTTON_NEGATIVE. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs whatever the click posted before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until condition holds, for answers that come from other threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms of real sleep and 10 ms of looper time, about ten seconds, so
		// replies from APICall threads can be posted and run.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** What the replacement server shows at path. */
	static String fetch(String path) throws Exception {
		// With \A as the delimiter, next returns the whole body as one token; an empty body has no
		// token and gives the empty string.
		try (Scanner s = new Scanner(new URL(server + path).openStream()).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** Drives the life of the activity opened last. */
	ActivityController<? extends Activity> controller;

	/** Opens the activity that the app asked Android to start next, as Android would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The class comes from the intent's component, so only explicit intents can be opened this
		// way.
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> opened = Robolectric.buildActivity(c, intent).setup();
		controller = opened;
		return opened.get();
	}

	/** The launcher's activity, started from the manifest as Android starts it. */
	<T extends Activity> T launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valrenia.endurance");
		RuntimeEnvironment.getApplication().startActivity(intent);
		return next();
	}

	/** The visible text on the screen, one view a line. */
	static String screen(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += screen(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
