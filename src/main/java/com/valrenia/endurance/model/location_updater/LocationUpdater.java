/*
 * Wraps a one-shot GPS request. The constructor registers this listener and arms a timeout on the
 * main looper. Whichever comes first, a fix, a provider switch-off or the timeout, calls
 * stopUpdating and then reports to the application. Failures found during construction are posted
 * rather than run, so the requester hears of them only after the constructor has returned.
 */
package com.valrenia.endurance.model.location_updater;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valrenia.endurance.EnduranceApp;

/**
 * Asks for one fresh GPS fix as soon as it is constructed. The requester hears locationAquired
 * with the fix, or failedToUpdateLocation when none can be had: the provider is off, the
 * permission is missing, or no fix comes within FIX_TIMEOUT.
 */
public class LocationUpdater implements LocationListener {

	/**
	 * In milliseconds, so a fix has one minute to arrive.
	 */
	static final long FIX_TIMEOUT = 60000;

	LocationRequester requester;
	LocationManager location_manager;
	final Handler handler = new Handler(Looper.getMainLooper());

	final Runnable fail = new Runnable() {
		public void run() {
			stopUpdating();
			requester.failedToUpdateLocation();
		}
	};

	public LocationUpdater(EnduranceApp application) {
		requester = application;
		location_manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
				handler.postDelayed(fail, FIX_TIMEOUT);
			} else {
				handler.post(fail);
			}
		} catch (SecurityException e) {
			handler.post(fail);
		}
	}

	public void stopUpdating() {
		handler.removeCallbacks(fail);
		location_manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		stopUpdating();
		// getTime is in milliseconds, so 1700000000000 reaches the requester as 1700000000.
		requester.locationAquired(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getTime() / 1000);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Goes through the same runnable as the timeout, so the listener and the pending timeout
		// are removed before the failure is reported.
		fail.run();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
