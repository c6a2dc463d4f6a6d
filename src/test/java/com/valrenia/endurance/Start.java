/*
 * Prints the launcher activity's name, its application class and the visible text of its screen,
 * one line per view, without asserting anything.
 */
package com.valrenia.endurance;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start: Android, played by Robolectric, opens the launcher's activity and this prints
 * what its screen shows. Run it with: mvn -q test -Dtest=Start
 */
public class Start extends Host {
	@Test
	public void start() throws Exception {
		Activity activity = launch();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + " in " + activity.getApplication().getClass().getSimpleName() + ":");
		System.out.print(Host.screen(activity.getWindow().getDecorView()));
	}
}
