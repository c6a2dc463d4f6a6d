/*
 * Callback that LoginLogout uses to tell a screen that the sign-in state changed.
 */
package com.valrenia.endurance.model.oauth;

/**
 * A screen that wants to hear when the user signs in or out.
 */
public interface LoginLogoutRequester {
	void notifyStateChanged();
}
