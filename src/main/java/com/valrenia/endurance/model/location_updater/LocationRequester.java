/*
 * LocationUpdater reports its outcome here on the main thread: either a fix or a failure.
 */
package com.valrenia.endurance.model.location_updater;

/**
 * Receives the result of a LocationUpdater. timestamp is the fix's time in unix seconds.
 */
public interface LocationRequester {
	void locationAquired(double lat, double lng, double ele, long timestamp);
	void failedToUpdateLocation();
}
