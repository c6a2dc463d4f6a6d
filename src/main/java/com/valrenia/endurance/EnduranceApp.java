/*
 * Runs a tracking session for the whole app, keeping its settings and state in private
 * SharedPreferences so they outlive activities. start() records settings and the start time and
 * starts the stopwatch; each tick() broadcasts the elapsed time and, once the update interval has
 * passed, asks for a location fix. Each fix is posted to the server: the first as a startActivity
 * call, and later ones, once the reply has stored an activity id, as updateActivity calls. Replies
 * and failures come back through callReturned and callFailed, which clear the pending flag and
 * broadcast "__update_view" intents carrying parallel name and value arrays. stop() closes the
 * session and clears the state keys. Times are in whole seconds since the epoch.
 */
package com.valrenia.endurance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.text.format.DateFormat;
import android.util.Log;

import com.valrenia.endurance.model.api.APICall;
import com.valrenia.endurance.model.api.APICaller;
import com.valrenia.endurance.model.location_updater.LocationRequester;
import com.valrenia.endurance.model.location_updater.LocationUpdater;
import com.valrenia.endurance.model.stopwatch.Stopwatch;
import com.valrenia.endurance.util.Util;
import com.valrenia.endurance.view.complete.Complete;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for both API calls and location fixes. Two flags guard against
 * overlapping work: updating_location allows only one pending fix or fix upload, and
 * requesting_time allows only one pending time request.
 */
public class EnduranceApp extends MultiDexApplication implements
		APICaller, LocationRequester {
	/**
	 * Static, so every instance shares one stopwatch; it is created lazily by getStopwatch, and
	 * tick() does nothing until it exists.
	 */
	private static Stopwatch stopwatch = null;
	/**
	 * Holds the updater made by the latest aquireLocation so that stop() can cancel a pending fix.
	 */
	LocationUpdater location_updater;
	APICall api_call;
    /**
     * Delays the server time request by one second; the Handler is bound to the thread that builds
     * the application.
     */
    final Handler getTimeHandler = new Handler();

    SharedPreferences prefs;
    /**
     * One shared editor; every write path calls commit() at once, so later reads of prefs in the
     * same flow see the new values.
     */
    SharedPreferences.Editor editor;

	public EnduranceApp() {
        log("EnduranceApp constructor");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        log("EnduranceApp onCreate");
		// Prefs are only opened here, so any method that reads prefs must run after onCreate.
		prefs = getApplicationContext().getSharedPreferences("EndurancePrefs", MODE_PRIVATE);
		editor = prefs.edit();
	}

	@Override
	public void onLowMemory() {
        log("EnduranceApp onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
        log("EnduranceApp onTrimMemory: " + level);
		super.onTrimMemory(level);
	}
	
	public Stopwatch getStopwatch() {
		if ( stopwatch == null ) {
			stopwatch = new Stopwatch(this);
		}
		return stopwatch;
	}
	
	
	/**
	 * Returns true only when a new session begins; if the stored tracking flag is already set,
	 * nothing is written and the result is false.
	 */
	public boolean start( int update_interval, boolean _public, String activity_type, String tags ) {
        boolean ret = false;
        boolean tracking = prefs.getBoolean("__tracking_state_tracking", false );

		log("Start");
		if ( tracking ) {
			log("Already tracking");
		} else {
			editor.putInt( "__tracking_settings_update_interval", update_interval);
			editor.putBoolean("__tracking_settings_public",_public);
            editor.putString("__tracking_settings_activity_type", activity_type);
            editor.putString("__tracking_settings_tags", tags);

			editor.putBoolean("__tracking_state_tracking", true);
			// Milliseconds are truncated to seconds, for example 12,345,678 ms becomes 12,345.
			long start_time = (long) (System.currentTimeMillis() / 1000.0);
			editor.putLong("__tracking_state_start_time", start_time);
			// Committed before the stopwatch starts, so the first tick already sees the start time
			// and the tracking flag.
			editor.commit();

			Stopwatch stopwatch = getStopwatch();
			stopwatch.start();

			updating_location = false;
            ret = true;
		}
        return( ret );
	}
	
	/**
	 * Restarts the stopwatch without touching stored state, so the elapsed time still counts from
	 * the stored start time. If no session is stored it only logs and carries on.
	 */
	public void resumeTracking() {
        boolean tracking = prefs.getBoolean("__tracking_state_tracking", false );
		if ( tracking == false ) {
			log("Resume when not tracking");
		}
		Stopwatch stopwatch = getStopwatch();
		stopwatch.start();
		updating_location = false;
	}
	
	/**
	 * now must be in seconds since the epoch, the same unit as the stored start time.
	 */
	public void tick( long now ) {
		if ( stopwatch != null ) {
			// For example, a start time of 1000 and a now of 1065 give 65.
			int elapsed_time = getElapsedTime( now );
			
			// Send a "__update_view" intent with the elapsed time
			Intent i = new Intent();
			String[] names = { "__tracking_elapsed_time" };
			String[] values = { "" + elapsed_time };
			i.putExtra("__update_view__names", names);
			i.putExtra("__update_view__values", values);
			i.setAction("__update_view");
			this.sendBroadcast(i);

			// Check to see if it's time to update location
			int update_interval = prefs.getInt( "__tracking_settings_update_interval" , 1);

			// For example, with a last update of 1000 and an interval of 30, this fires once now
			// reaches 1030. When no last update time is stored it reads 0, so the first tick fires
			// at once. It is also skipped while a fix or its upload is still pending.
			if ( updating_location == false && now >= getLastUpdateTime() + update_interval ) {
				log("Updating location at " + Util.formatShortTime( elapsed_time ) );
				aquireLocation();
				// Committed at once, so that a failed fix shows, and waits for, the next interval.
				editor.putLong("__tracking_state_last_update_time", now);
				editor.commit();
			} else {
				if (updating_location) {
					log( "Already updating location" );
				} else {
					log( "Update interval not reached (" + (getLastUpdateTime() + update_interval - now) + "s remaining)" );
				}
			}
			
		}
	}
	
	/**
	 * The stopwatch must already exist, made by start or resumeTracking. With a known activity id,
	 * it sends stopActivity and opens the Complete screen with that id; without one, it just
	 * finishes the calling activity.
	 */
	public void stop( Activity activity ) {
		Log.v( "Endurance", "Stopping" );
		stopwatch.stop();
		if ( updating_location ) {
			Log.v( "Endurance", "Stopping location_updater" );
			location_updater.stopUpdating();
		}

        // Get activity ID if there is one
        int activity_id = prefs.getInt("__tracking_state_activity_id", -1);

        if ( activity_id != -1 ) {
            ArrayList<BasicNameValuePair> stopActivityParams = new ArrayList<BasicNameValuePair>();
            BasicNameValuePair activity_id_param = new BasicNameValuePair("activity_id", "" + activity_id);
            stopActivityParams.add(activity_id_param);
            new APICall(this, "https://www.valrenia.com/api2/stopActivity", stopActivityParams);
            // Cleared only after the id has been read, because this removes the id key.
            clearTrackingState();
            Intent i = new Intent(this, Complete.class);
            i.putExtra("__activity_id", activity_id);
            activity.startActivityForResult(i, 0);
        } else {
            clearTrackingState();
            activity.finish();
        }
	}
	
	public boolean isTracking() {
		return prefs.getBoolean( "__tracking_state_tracking", false);
	}
	
	/**
	 * These defaults (interval 1 s, public, "cycling", empty tags) are repeated where tick,
	 * getNextUpdateTime and locationAquired read the same keys, so a change to one must be made to
	 * all.
	 */
	public int getTrackingUpdateInterval() {
		return prefs.getInt( "__tracking_settings_update_interval", 1);
	}

	public boolean getTrackingPublic() {
		return prefs.getBoolean( "__tracking_settings_public", true);
	}

	public String getTrackingActivityType() {
		return prefs.getString( "__tracking_settings_activity_type", "cycling");
	}

	public String getTrackingActivityTags() {
		return prefs.getString( "__tracking_settings_tags", "" );
	}

	
	/**
	 * The server time offset is removed as well, so gotTime() turns false after a stop and the
	 * time must be fetched again.
	 */
	public void clearTrackingState() {
		// Delete the tracking state; settings are kept
		log( "Removing tracking state" );
		editor.remove( "__tracking_state_tracking" );
		editor.remove( "__state_server_time_offset" );
		editor.remove( "__tracking_state_start_time" );
		editor.remove( "__tracking_state_last_update_time" );
		editor.remove( "__tracking_state_call_number" );
		editor.remove( "__tracking_state_activity_id" );
		editor.commit();
	}
	
	
	public int getElapsedTime( long now ) {
		long start_time = prefs.getLong( "__tracking_state_start_time" , 0);
		return (int) (now - start_time);
	}

	
	public long getLastUpdateTime() {
		return prefs.getLong( "__tracking_state_last_update_time" , 0);
	}

	
	/**
	 * For example, a last update of 1000 and an interval of 30 give 1030.
	 */
	public long getNextUpdateTime() {
		int update_interval = prefs.getInt( "__tracking_settings_update_interval" , 1);

		return getLastUpdateTime() + update_interval;
	}
	
	
	/**
	 * Does nothing until a startActivity reply has stored an activity id.
	 */
	public void showActivity( Activity activity ) {
		int activity_id = prefs.getInt( "__tracking_state_activity_id" , -1);
		if ( activity_id != -1 ) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.valrenia.com/explore/activity/" + activity_id) );
			activity.startActivity(i);
		}
	}
	
	
	/**
	 * The flag is set before the updater is built, so ticks skip fixes from now on. It stays set
	 * until failedToUpdateLocation, callFailed or callReturned clears it.
	 */
	public void aquireLocation() {
		updating_location = true;
		location_updater = new LocationUpdater( this );
		// now wait for locationAquired or failedToUpdateLocaion to be called
	}

	@Override
	public void locationAquired(double lat, double lng, double ele, long timestamp ) {
		log("Got location");
		int call_number = prefs.getInt("__tracking_state_call_number" , 0);

        try {
			JSONObject data = new JSONObject();

			JSONArray locs = new JSONArray();
			JSONObject loc = new JSONObject();
			loc.put( "lat" , lat );
			loc.put( "lon" , lng );
			loc.put( "ele" , ele );
			// Shift the timestamp by the stored server time offset
			long server_time_offset = prefs.getLong("__state_server_time_offset" , -999999999);
			loc.put( "timestamp" , timestamp  - server_time_offset );
			locs.put(loc);
			
			data.put( "loc" , locs);

			// Check to see if we have an activity id to use
			int activity_id = prefs.getInt( "__tracking_state_activity_id" , -1 );

			// Until a startActivity reply stores an id, every fix sends another startActivity
			// call. When no stored token exists, each of these calls gets a new token built from
			// the current milliseconds.
			if ( activity_id == -1 ) {
				log(call_number + ": Calling startActivity");

				String start_track_token = prefs.getString("__tracking_settings_start_track_token", null);
				if( start_track_token == null ) {
					start_track_token = "EnduranceAndroid" + System.currentTimeMillis();
				}

                ArrayList<BasicNameValuePair> startActivityParams = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair token_param = new BasicNameValuePair("token", "" + start_track_token);

				String title = "Activity " + DateFormat.format("dd-MM-yy kk:mm", new Date());
                BasicNameValuePair activity_title_param = new BasicNameValuePair( "activity_title", title );

                String tags = prefs.getString("__tracking_settings_tags", "" );
                BasicNameValuePair tags_param = new BasicNameValuePair("tags", Util.removeAccents(tags));

                BasicNameValuePair status_param;
                if (prefs.getBoolean("__tracking_settings_public", true)) {
                    status_param = new BasicNameValuePair("status", "public");
                } else {
                    status_param = new BasicNameValuePair("status", "private");
                }

                String activity_type = prefs.getString("__tracking_settings_activity_type", "cycling");
                BasicNameValuePair activity_type_param = new BasicNameValuePair("activity_type", activity_type);

                String version = "";
                try {
                    // Any failure here is swallowed and leaves the version empty.
                    version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (Exception e) {
                }
                BasicNameValuePair version_param = new BasicNameValuePair("version", version);

                BasicNameValuePair data_param = new BasicNameValuePair("data", data.toString());

                startActivityParams.add(token_param);
                startActivityParams.add(activity_title_param);
                startActivityParams.add(tags_param);
                startActivityParams.add(status_param);
                startActivityParams.add(activity_type_param);
                startActivityParams.add(version_param);
                startActivityParams.add(data_param);

				Log.v("Endurance",startActivityParams.toString());

                // The reply returns to callReturned with this same URL, which is how it is told
                // apart from other calls.
                api_call = new APICall(this, "https://www.valrenia.com/api2/startActivity", startActivityParams);
			} else {
				log(call_number + ": Calling updateActivity for activity id " + activity_id );
                ArrayList<BasicNameValuePair> updateActivityParams = new ArrayList<BasicNameValuePair>();
                BasicNameValuePair activity_id_param = new BasicNameValuePair("activity_id", "" + activity_id);
                BasicNameValuePair data_param = new BasicNameValuePair("data", data.toString());

                updateActivityParams.add( activity_id_param );
                updateActivityParams.add( data_param );

				Log.v("Endurance",updateActivityParams.toString());

                api_call = new APICall(this, "https://www.valrenia.com/api2/updateActivity", updateActivityParams);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Wait for callReturned or callFailed to be called

		// Increment call number
		editor.putInt("__tracking_state_call_number" , call_number + 1);
		editor.commit();
	}

	@Override
	public void failedToUpdateLocation() {
		log("failedToUpdateLocation");
		
		// Send a "__update_view" intent with the next update time

		Intent i = new Intent();
		String[] names = { "__tracking_next_update" };
		long update_time = getNextUpdateTime();
		String[] values = { "" + update_time };
		i.putExtra("__update_view__names", names);
		i.putExtra("__update_view__values", values);
		i.setAction("__update_view");
		this.sendBroadcast(i);		

		updating_location = false;
	}	
	
	
	/**
	 * Only one time request can be pending. If it fails, callFailed clears the flag and calls this
	 * again, so a failing server is retried about once a second.
	 */
	public void getTime() {
		if ( requesting_time == false ) {
			requesting_time = true;
			GetTimeProcess getTimeProcess = new GetTimeProcess();
			getTimeHandler.postDelayed(getTimeProcess, 1000);

		}
	}
	
	/**
	 * -999999999 is the sentinel for "no offset fetched", and locationAquired reads the same
	 * default.
	 */
	public boolean gotTime() {
		long server_time_offset = prefs.getLong("__state_server_time_offset" , -999999999);
		return ( server_time_offset != -999999999 );
	}
	
	/**
	 * Runs on getTimeHandler's thread and sends getTime with no parameters; the result comes back
	 * through callReturned or callFailed.
	 */
	class GetTimeProcess implements Runnable {
	    @Override
	    public void run() {
			new APICall(EnduranceApp.this, "https://www.valrenia.com/api2/getTime" , null );
	   }
	}
	
	@Override
	public void callFailed(String url) {
		int call_number = prefs.getInt("__tracking_state_call_number" , 0);
		
		log(call_number + ": Call failed" );
		
		if ( url.equals("https://www.valrenia.com/api2/getTime") ) {
			requesting_time = false;
			getTime();
		} else {
			// Send a "__update_view" intent with the next update time

			Intent i = new Intent();
			String[] names = { "__tracking_next_update" };
			long update_time = getNextUpdateTime();
			String[] values = { "" + update_time };
			i.putExtra("__update_view__names", names);
			i.putExtra("__update_view__values", values);
			i.setAction("__update_view");
			this.sendBroadcast(i);		

			updating_location = false;
		}

	}

	@Override
	public void callReturned(String url, String reply) {
		int call_number = prefs.getInt("__tracking_state_call_number" , 0);

		if ( url.equals("https://www.valrenia.com/api2/getTime") ) {
			// Got the servers time
			try {
				requesting_time = false;

				JSONObject json = new JSONObject(reply);
				// Uses getInt, so a "time" field is read as a 32-bit value.
				long server_time_offset = (long) (System.currentTimeMillis() / 1000.0) - json.getInt("time");
				
				Log.v("Endurance", "server_time_offset = " + server_time_offset );
				
				editor.putLong("__state_server_time_offset" , server_time_offset);
				editor.commit();
				
				Intent i = new Intent();
				String[] names = { "__update_view__command" };
				String[] values = { "__dashboard_show_start" };
				i.putExtra("__update_view__names", names);
				i.putExtra("__update_view__values", values);
				i.setAction("__update_view");
				this.sendBroadcast(i);	
		
			} catch (JSONException e) {
				callFailed(url);		
			}

		} else {				
			if ( url.equals("https://www.valrenia.com/api2/startActivity") ) {
				try {
					JSONObject json = new JSONObject(reply);
					int activity_id = json.getInt("activity_id");
					
					// Now we know our activity id, save it, unless tracking was stopped while the
					// request was pending
					if ( isTracking() ) {
						editor.putInt("__tracking_state_activity_id" , activity_id);
						editor.commit();
					}
		
					log(call_number + ": Start request returned: " + activity_id);
		
				} catch (JSONException e) {
					// The update broadcast below still runs after this and clears the flag a
					// second time.
					callFailed(url);		
				}

			} else if ( url.equals("https://www.valrenia.com/api2/updateActivity") ) {
				log(call_number + ": Update request returned with " + reply);
			}
			
			// Every reply that is not for getTime reaches this broadcast, including stopActivity
			// and updateActivity.
			Intent i = new Intent();
			String[] names = { "__tracking_last_update" , "__tracking_next_update" };
			String[] values = { "" + getLastUpdateTime() , "" + getNextUpdateTime() };
			i.putExtra("__update_view__names", names);
			i.putExtra("__update_view__values", values);
			i.setAction("__update_view");
			this.sendBroadcast(i);	
	
			updating_location = false;
		}
	}

	// Logging is disabled
	public void log( String text  ) {
	}

	/**
	 * Declared here at the end of the class, but set to false when the object is built, like the
	 * fields at the top.
	 */
	boolean updating_location = false;
	boolean requesting_time = false;
	
	/**
	 * Uses a key outside the tracking state, so clearTrackingState never resets it.
	 */
	public boolean hasShownLocationPopup() {
		return prefs.getBoolean( "_location_popup_shown", false);
	}
	
	public void locationPopupShown() {
		editor.putBoolean( "_location_popup_shown" , true);
		editor.commit();
	}

}
