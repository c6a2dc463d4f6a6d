/*
 * Runs the screen for a live tracking session. onCreate reads the intent extras, formats the
 * activity type and tags, starts the session through the application object, registers a receiver
 * for "__update_view" broadcasts and starts the foreground service. Each broadcast reaches
 * updateView, which posts an UpdateViewProcess; that parses the named values and posts small
 * Runnables that write the elapsed, next-update and last-update times into text views, and it also
 * forwards the last-update time to the bound service. The stop button shows a confirm overlay that
 * the elapsed-time refresh hides after more than five seconds. onDestroy unbinds, unregisters the
 * receiver and sends the service its stop action.
 */
package com.valrenia.endurance.view.tracking;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenia.endurance.EnduranceApp;
import com.valrenia.endurance.R;
import com.valrenia.endurance.receivers.update_view.UpdatableViewActivity;
import com.valrenia.endurance.receivers.update_view.UpdateViewReceiver;
import com.valrenia.endurance.services.ITrackingService;
import com.valrenia.endurance.services.TrackingService;
import com.valrenia.endurance.util.Util;

import java.util.Date;

public class Tracking extends Activity implements UpdatableViewActivity {

	/**
	 * Keys looked up in the name/value arrays passed to updateView; each value is a decimal
	 * string, parsed with Integer.parseInt for elapsed time and Long.parseLong for the other two.
	 */
	public static final String ELAPSED_TIME = "__tracking_elapsed_time";
	public static final String NEXT_UPDATE = "__tracking_next_update";
	public static final String LAST_UPDATE = "__tracking_last_update";
	
	/**
	 * Static, so every instance shares it; it is true between onStart and onStop.
	 */
	static boolean active = false;
	/**
	 * Static; it is created and registered in onCreate and unregistered in onDestroy.
	 */
	static UpdateViewReceiver updateViewReveiver = null;

	TextView status;
	TextView elapsed_time_value;
	TextView next_update_value;
	TextView last_update_value;

	LinearLayout stop_overlay;
	LinearLayout stop_overlay_buttons;

	EnduranceApp app;
	
	boolean overlay_onscreen = false;
	/**
	 * Seconds since the epoch, set by stop and compared in UpdateElapsedTimeProcess.run.
	 */
	long overlay_shown_time = 0;

	private boolean trackingServiceBound = false;
	private ServiceConnection trackingServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// trackingService stays null until this callback runs, so the service call in
			// UpdateViewProcess sits inside a try/catch.
			trackingService = ITrackingService.Stub.asInterface(boundService);			
			Log.v("Endurance", "Service connected");
		}

		public void onServiceDisconnected(ComponentName className) {
			trackingService = null;
		}
	};
	
	private ITrackingService trackingService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		app = (EnduranceApp) getApplication();	
		app.log("Tracking onCreate");
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracking);

		// Converts the minutes extra to seconds, e.g. 15 becomes 900; a missing extra gives -1 *
		// 60 = -60.
		int update_interval = getIntent().getIntExtra("__update_interval", -1) * 60;
		
		boolean _public = getIntent().getBooleanExtra("__privicy", false);

		String activity_type = getIntent().getStringExtra("__activity_type");	
		// Capitalises the first letter and then turns underscores into spaces, e.g. "road_run"
		// becomes "Road run". The extra must be present and non-empty, or substring throws.
		String firstChar = activity_type.substring(0,1);
		String remainder = activity_type.substring(1, activity_type.length());
		activity_type = firstChar.toUpperCase() + remainder;
		activity_type = activity_type.replace('_', ' ');
		
		String tags = getIntent().getStringExtra("__tags");
		// An empty tags string hides the whole tag row. A missing extra is null, and equals would
		// then throw.
		if (tags.equals("")) {
			LinearLayout tag_container = (LinearLayout) findViewById(R.id.tag_container);
			tag_container.setVisibility(View.GONE);
		}
		else {
			TextView tag = (TextView) findViewById(R.id.tags);
			tag.setText("TAGS: " + tags);
		}

		// Change the LIVE tag to rotate
		status = (TextView) findViewById(R.id.status);
		// The layout must give this view an AnimationDrawable background, or the cast throws.
		AnimationDrawable animation = (AnimationDrawable) status.getBackground();
		animation.start();

		// Find the views that receive updates
		elapsed_time_value  = (TextView) findViewById(R.id.elapsed_time_value);
		next_update_value  = (TextView) findViewById(R.id.next_update_value);
		last_update_value  = (TextView) findViewById(R.id.last_update_value);

		Resources resources = getResources();
		status.setText(resources.getString(R.string.LIVE));
				
		updateViewReveiver = new UpdateViewReceiver();
		updateViewReveiver.setActivity(this);

		registerReceiver(updateViewReveiver, new IntentFilter("__update_view"));

		// If start returns false, the three views are filled once from the app's current values
		// instead of waiting for the next broadcast.
		boolean started = app.start(update_interval, _public, activity_type, tags);

		if (!started) {
			// Current time in whole seconds: milliseconds divided by 1000.0 and then truncated.
			UpdateElapsedTimeProcess updateElapsedTimeProcess = new UpdateElapsedTimeProcess(app.getElapsedTime((long) (System.currentTimeMillis() / 1000.0)));
			updateElapsedTimeHandler.post(updateElapsedTimeProcess);
			
			UpdateNextUpdateProcess updateNextUpdateProcess = new UpdateNextUpdateProcess(app.getNextUpdateTime());
			updateNextUpdateHandler.post(updateNextUpdateProcess);

			UpdateLastUpdateProcess updateLastUpdateProcess = new UpdateLastUpdateProcess(app.getLastUpdateTime());
			updateLastUpdateHandler.post(updateLastUpdateProcess);	
		}

		Intent startIntent = new Intent(this, TrackingService.class);
		// onDestroy sends the matching "ACTION_STOP_FOREGROUND_SERVICE" action.
		startIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
		startService(startIntent);
	}

	@Override
	protected void onDestroy() {
		// unbind runs only if bind set the flag, so an activity that was never started does not
		// call unbindService.
		super.onDestroy();		
		unbind();
		
		app.log("Tracking onDestroy");	

		if (updateViewReveiver != null) {
			unregisterReceiver(updateViewReveiver);
		}
	
		Intent intent = new Intent(this, TrackingService.class);
		intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
		startService(intent);
	}

	public void bind() {
		Intent service = new Intent(this, TrackingService.class);
        bindService(service, trackingServiceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set whatever bindService returns; unbind clears it, so each bind is matched
        // by at most one unbindService call.
        trackingServiceBound = true;
	}
	
	public void unbind() {
		if (trackingServiceBound) {
            unbindService(trackingServiceConnection);
            trackingServiceBound = false;
        }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		app.log("Tracking onStart");
		// Binds each time the activity becomes visible; unbind is called only from onDestroy.
		bind();
		active = true;
	}	

	@Override
	public void onStop()
	{
		super.onStop();
		app.log("Tracking onStop");
		active = false;
	}	

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// super.onKeyDown is never called, so Activity's own key-down handling is skipped for
		// every key.
		return false;
	}

	public void showActivity(View v) {
		app.showActivity(this);
	}

	class UpdateElapsedTimeProcess implements Runnable
	{
		int elapsed_time;
				
		public UpdateElapsedTimeProcess(int elapsed_time)
		{
			this.elapsed_time = elapsed_time;
		}
		
		public void run()
		{
			elapsed_time_value.setText(Util.formatShortTime(elapsed_time));
	
			long now = (long) (System.currentTimeMillis() / 1000.0);
			// The overlay is checked only when this Runnable runs, e.g. shown at 1000 and hidden
			// on the first tick whose now is 1006 or later.
			if (overlay_onscreen && now > (overlay_shown_time + 5)) {
				showStopOverlay(false);
			}
		}
	}
	
	class UpdateNextUpdateProcess implements Runnable
	{
		long next_update = 0;
		
		public UpdateNextUpdateProcess(long next_update)
		{
			this.next_update = next_update;
		}
		
		public void run()
		{
			// next_update is in epoch seconds and is scaled to milliseconds for Date; "kk:mm"
			// shows a 24-hour hour and the minutes.
			next_update_value.setText(DateFormat.format("kk:mm", new Date(next_update * 1000)));
		}
	}
	
	class UpdateLastUpdateProcess implements Runnable
	{
		long last_update = 0;
		
		public UpdateLastUpdateProcess(long last_update)
		{
			this.last_update = last_update;
		}
		
		public void run()
		{
			last_update_value.setText(DateFormat.format("kk:mm", new Date(last_update  * 1000)));
		}
	}
	
	class UpdateViewProcess implements Runnable {

		String[] names = null;
		String[] values = null;

		public UpdateViewProcess(String[] names, String[] values)
		{
			this.names = names;
			this.values = values;
		}

		public void run()
		{		
			// getValue yields null for an absent key, so each of the three values is applied
			// independently of the others.
			String elapsed_time = UpdateViewReceiver.getValue(names, values, ELAPSED_TIME);		
			if (elapsed_time != null) {
				UpdateElapsedTimeProcess updateElpasedTimeProcess = new UpdateElapsedTimeProcess(Integer.parseInt(elapsed_time));
				updateElapsedTimeHandler.post(updateElpasedTimeProcess);
			}

			String next_update = UpdateViewReceiver.getValue(names, values, NEXT_UPDATE);
			if (next_update != null) {
				UpdateNextUpdateProcess updateNextUpdateProcess = new UpdateNextUpdateProcess(Long.parseLong(next_update));
				updateNextUpdateHandler.post(updateNextUpdateProcess);
			}

			String last_update = UpdateViewReceiver.getValue(names, values, LAST_UPDATE);
			if (last_update != null) {
				UpdateLastUpdateProcess updateLastUpdateProcess = new UpdateLastUpdateProcess(Long.parseLong(last_update));
				updateLastUpdateHandler.post(updateLastUpdateProcess);	
				try {
					// Throws if the service is not yet connected or the call fails; the exception
					// is printed and the view update above still stands.
					trackingService.update(Long.parseLong(last_update));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}									
		}
	}

	public void updateView(String[] names, String[] values)
	{
		// The handlers are created on the thread that builds the activity, so posting moves the
		// view work onto that thread's looper.
		UpdateViewProcess updateViewProcess = new UpdateViewProcess(names, values);		
		updateViewHandler.post(updateViewProcess);
	}

	public void stop(View v) {
		// Stores the start of the five-second window that UpdateElapsedTimeProcess checks.
		overlay_shown_time = (long) (System.currentTimeMillis() / 1000.0);
		showStopOverlay(true);
	}

	public void showStopOverlay(boolean show) {

		// The overlay views are looked up once, on first use.
		if (stop_overlay == null) {
			stop_overlay = (LinearLayout) findViewById(R.id.stop_overlay);
			stop_overlay_buttons = (LinearLayout) findViewById(R.id.stop_overlay_buttons);
		}

		if (show) {
			stop_overlay.setVisibility(View.VISIBLE);
			stop_overlay_buttons.setVisibility(View.VISIBLE);
		}
		else {
			stop_overlay.setVisibility(View.GONE);
			stop_overlay_buttons.setVisibility(View.GONE);
		}

		overlay_onscreen = show;
	}

	public void cancel(View v) {
		showStopOverlay(false);
	}

	public void ok(View v) {
		app.stop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the request code, this sets RESULT_OK, clears the tracking state and closes the
		// screen.
		setResult(Activity.RESULT_OK);		
		app.log("Tracking onActivityResult");
		app.clearTrackingState();
		finish();
	}

	/**
	 * Field initialisers run at construction, before onCreate, so these handlers already exist
	 * when onCreate posts to them.
	 */
	final Handler updateViewHandler = new Handler();
	final Handler updateElapsedTimeHandler = new Handler();
	final Handler updateNextUpdateHandler = new Handler();
	final Handler updateLastUpdateHandler = new Handler();

}
