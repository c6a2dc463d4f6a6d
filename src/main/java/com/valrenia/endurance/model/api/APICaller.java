/*
 * Callback pair through which APICall reports a finished request on the main thread.
 */
package com.valrenia.endurance.model.api;

/**
 * Receives the answer of an APICall on the main thread. url is the one the call was made with.
 */
public interface APICaller {
	void callReturned(String url, String reply);
	void callFailed(String url);
}
