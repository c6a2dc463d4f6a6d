/*
 * Static helpers used across the screens: time formatting and conversion, text and resource
 * lookups, a confirmation dialog and bitmap resizing. None of them keep state.
 */
package com.valrenia.endurance.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.text.Normalizer;
import java.util.Calendar;

public class Util {

	/**
	 * Elapsed seconds as h:mm:ss, for example 3725 as 1:02:05.
	 */
	public static String formatShortTime(int seconds) {
		// Hours are not wrapped, so 90000 seconds gives 25:00:00.
		return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * "Café" becomes "Cafe".
	 */
	public static String removeAccents(String text) {
		// NFD splits an accented letter into its base letter and a combining mark, and the regex
		// then deletes the marks.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * The label of each value, index for index: the string resource named as the value where
	 * there is one, else the value itself.
	 */
	public static String[] createLocalizedArrayFromArray(Context context, String[] values) {
		String[] localized = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// getIdentifier returns 0 when no string resource has that name, which selects the raw
			// value.
			int id = context.getResources().getIdentifier(values[i], "string", context.getPackageName());
			localized[i] = id != 0 ? context.getString(id) : values[i];
		}
		return localized;
	}

	/**
	 * Local time, month 1 to 12 and a four-digit year, to unix seconds.
	 */
	public static int componentTimeToUnixtime(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, so the result falls exactly on the minute;
		// set takes a zero-based month, hence month - 1.
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return (int) (c.getTimeInMillis() / 1000);
	}

	/**
	 * An OK/Cancel dialog whose answer goes to the activity, a ConfirmationRequester, with
	 * request_id.
	 */
	public static void showConfirmationDialog(final Activity activity, String message, final int request_id) {
		// The cast throws ClassCastException at once if the activity is not a
		// ConfirmationRequester.
		final ConfirmationRequester requester = (ConfirmationRequester) activity;
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					requester.confirmedOK(request_id);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					requester.confirmedCancel(request_id);
				}
			})
			.show();
	}

	/**
	 * Scales to width, keeping the aspect ratio.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
		// Multiplies before dividing, in float: 400x300 scaled to width 200 gives height 150.
		int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}
}
