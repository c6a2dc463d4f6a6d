/*
 * Keeps the signed-in state as two preference entries and tells the asking screen when it changes.
 * login records the requester and opens the sign-in screen, which later calls loggedIn; loggedIn
 * writes both entries, then notifies the requester and clears it. logout removes both entries and
 * notifies the calling activity directly. Both paths use commit, so the entries are written before
 * anyone is notified.
 */
package com.valrenia.endurance.model.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.valrenia.endurance.view.login.Login;

/**
 * Signs the user in and out. Signed in, the screen name is kept as "ScreenName" in the default
 * preferences and the token in EnduranceApp's "EndurancePrefs".
 */
public class LoginLogout {

	/**
	 * Key under which the token is stored in EndurancePrefs.
	 */
	static final String TOKEN = "__tracking_settings_start_track_token";

	/**
	 * The screen that asked last, told when the state changes; null when it is no
	 * LoginLogoutRequester.
	 */
	static LoginLogoutRequester requester;

	/**
	 * Signed out, opens the sign-in screen for a result with request_code; sign_up asks to create
	 * the account. Signed in, signs out instead.
	 */
	public static void login(Activity activity, int request_code, boolean sign_up) {
		if (PreferenceManager.getDefaultSharedPreferences(activity).getString("ScreenName", null) != null) {
			logout(activity);
		} else {
			// Kept statically because the sign-in screen is a separate activity that reaches back
			// only through loggedIn.
			requester = activity instanceof LoginLogoutRequester ? (LoginLogoutRequester) activity : null;
			Intent i = new Intent(activity, Login.class);
			i.putExtra("sign_up", sign_up);
			activity.startActivityForResult(i, request_code);
		}
	}

	public static void logout(Activity activity) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("ScreenName").commit();
		activity.getSharedPreferences("EndurancePrefs", Context.MODE_PRIVATE).edit().remove(TOKEN).commit();
		if (activity instanceof LoginLogoutRequester) {
			((LoginLogoutRequester) activity).notifyStateChanged();
		}
	}

	/**
	 * Called by the sign-in screen once the service has given a token.
	 */
	public static void loggedIn(Context context, String screen_name, String token) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ScreenName", screen_name).commit();
		context.getSharedPreferences("EndurancePrefs", Context.MODE_PRIVATE).edit().putString(TOKEN, token).commit();
		// Cleared after one notification, so a second loggedIn without a new login call notifies
		// nobody.
		if (requester != null) {
			requester.notifyStateChanged();
			requester = null;
		}
	}
}
