/*
 * Dashboard activity where a logged-in user picks tracking settings (activity type, tags, update
 * interval, start time and public visibility) and starts tracking. Each setter writes its choice
 * to the default shared preferences at once, and onCreate reads them back on the next launch.
 * Starting goes through a battery-optimization check, a one-time location disclosure and location
 * permission checks. With no start time it opens Tracking for a result. With a start time it sets
 * an RTC_WAKEUP alarm that broadcasts to TrackingScheduledReceiver, and editing stays locked until
 * cancel or reset. Successful login or tracking results relaunch the activity with its own intent.
 */
package com.valrenia.endurance.view.dashboard;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrenia.endurance.EnduranceApp;
import com.valrenia.endurance.R;
import com.valrenia.endurance.model.oauth.LoginLogout;
import com.valrenia.endurance.receivers.ResetReceiver;
import com.valrenia.endurance.receivers.TrackingScheduledReceiver;
import com.valrenia.endurance.receivers.update_view.UpdatableViewActivity;
import com.valrenia.endurance.receivers.update_view.UpdateViewReceiver;
import com.valrenia.endurance.util.ConfirmationRequester;
import com.valrenia.endurance.util.Util;
import com.valrenia.endurance.view.about.About;
import com.valrenia.endurance.view.component.numberpicker.NumberPicker;
import com.valrenia.endurance.view.component.numberpicker.NumberPickerHost;
import com.valrenia.endurance.view.tracking.Tracking;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * SimpleDateFormat is built without a locale in checkLocationPermission, which this suppression
 * covers.
 */
@SuppressLint("SimpleDateFormat")
public class Dashboard extends Activity implements NumberPickerHost, ConfirmationRequester, UpdatableViewActivity {

	/**
	 * Command value that UpdateViewProcess looks for under the "__update_view__command" key. When
	 * it arrives, the start button is made visible.
	 */
	public static final String SHOW_START = "__dashboard_show_start";
	/**
	 * Stays null until onCreate registers it for "__update_view" broadcasts, so onDestroy only
	 * unregisters a receiver that was created.
	 */
	UpdateViewReceiver updateViewReveiver = null;

	EnduranceApp app;

	/**
	 * Position in R.array.activities of the saved DefaultActivity. checkLocationPermission uses it
	 * to pick the raw activity type. If the saved value is not in the array, the previous index is
	 * kept, which starts at 0.
	 */
	int activity_index;
	TextView activity_text;
	TextView tags_text;
	TextView start_button;
	TextView update_interval_text;
	int update_interval;
	TextView start_time_text;
	/**
	 * The start time fields mirror the DefaultStartTime* preferences. An hour of -1 means start
	 * immediately, the month is 1-based and the year is two digits counted from 2000.
	 */
	int start_time_hour;
	int start_time_minute;
	int start_time_day;
	int start_time_month;
	int start_time_year;

	ResetReceiver reset_receiver;

	/**
	 * These request codes let onActivityResult and onRequestPermissionsResult tell their callers
	 * apart.
	 */
	private final int LOGIN_REQUEST_CODE = 1;
	private final int TRACKING_REQUEST_CODE = 2;
	private final int PREMISSION_REQUEST_CODE = 3;
	private final int OPTIMIZATION_REQUEST_CODE = 4;

	/**
	 * False while a scheduled start is pending. Every show*Popup method and the visibility toggle
	 * do nothing until reset sets it back to true.
	 */
	boolean editable = true;

	static Bitmap background_bitmap;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// The application object must be an EnduranceApp or this cast throws.
    	app = (EnduranceApp) getApplication();
    	reset_receiver = new ResetReceiver();
    	reset_receiver.setActivity(this);

    	// The layout must be set before any findViewById, and the set* calls below write straight
    	// into those views.
    	setContentView(R.layout.dashboard);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		activity_text = (TextView) findViewById(R.id.activity);
		setActivity(prefs.getString("DefaultActivity", "cycling"));

		tags_text = (TextView) findViewById(R.id.tags);
		setTags(prefs.getString("DefaultTag", ""));

		update_interval_text = (TextView) findViewById(R.id.update_interval);
		setUpdateInterval(prefs.getInt("DefaultUpdateInterval", 1));

		start_time_text = (TextView) findViewById(R.id.start_time);
		// A default of -1 marks "no scheduled start" for every component.
		int hour = prefs.getInt("DefaultStartTimeHour", -1);
		int minute = prefs.getInt("DefaultStartTimeMinute", -1);
		int day = prefs.getInt("DefaultStartTimeDay", -1);
		int month = prefs.getInt("DefaultStartTimeMonth", -1);
		int year = prefs.getInt("DefaultStartTimeYear", -1);

		// A saved start time that is already past is dropped so the dashboard shows an immediate
		// start. For example, a saved year of 25 is passed as 2025 to componentTimeToUnixtime.
		if(hour != -1) {
			int start_time = Util.componentTimeToUnixtime(year + 2000, month, day, hour, minute);
			// Current time in whole seconds, so it can be compared with the unixtime above.
			int now = (int) Math.floor(System.currentTimeMillis() / 1000.0);
			if(now > start_time) {
				hour = -1; day = -1; minute = -1; year = -1;
			}
		}

		setStartTime(hour, minute, day, month, year);
		
		// The switch must be found before setVisibleToEveryone, which calls setChecked on it.
		visible_to_everyone_switch = (Switch) findViewById(R.id.visible_to_everyone_switch);
		setVisibleToEveryone(prefs.getBoolean("DefaultVisibleToEveryone", true));
		// The listener is attached after the initial value is set, so later user toggles are saved
		// to DefaultVisibleToEveryone as they happen.
		visible_to_everyone_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				Editor editor = prefs.edit();
				editor.putBoolean("DefaultVisibleToEveryone", checked);
				editor.commit();
			}
		});

		start_button = (TextView) findViewById(R.id.start_button);

		String screen_name = prefs.getString("ScreenName", null);

		// With no stored ScreenName the user counts as logged out: the login button is shown and
		// the settings content is hidden.
		if(screen_name == null) {
			LinearLayout login_button = (LinearLayout) findViewById(R.id.login_button);
			login_button.setVisibility(View.VISIBLE);
			ScrollView logged_in_content = (ScrollView) findViewById(R.id.logged_in_content);
			logged_in_content.setVisibility(View.GONE);
		} else {
			TextView logged_in = (TextView) findViewById(R.id.logged_in);
			String logged_in_as = getResources().getString(R.string.logged_in_as);
			logged_in.setText(logged_in_as + " " + screen_name);
			// The start button is made visible here only once the app already has the time.
			// Otherwise app.getTime() is called and the button stays as laid out until something
			// else, such as a SHOW_START update, reveals it.
			if(!app.gotTime()) {
				app.getTime();
			} else {
				start_button.setVisibility(View.VISIBLE);
			}
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// Extras marked mmtliveend restore the settings of a session that just ended. The
				// flag is cleared on the intent, so later relaunches that reuse getIntent() do not
				// apply these values again.
				boolean mmtliveend = extras.getBoolean("mmtliveend");
				String activity = extras.getString("activity");
				int update_frequency = extras.getInt("update_frequency");
				String tag = extras.getString("tag");
				if(mmtliveend) {
					getIntent().putExtra("mmtliveend", false);
					// The restored session always starts immediately and publicly, with the
					// interval, activity and tags taken from the extras.
					setStartTime(-1, -1, -1, -1, -1);
					setUpdateInterval(update_frequency);
					setVisibleToEveryone(true);
					setActivity(activity);
					setTags(tag);
				}
			}
		}

		// The receiver is kept in a field so onDestroy can unregister it. Each instance registers
		// its own in onCreate.
		updateViewReveiver = new UpdateViewReceiver();
		updateViewReveiver.setActivity(this);
		registerReceiver(updateViewReveiver, new IntentFilter("__update_view"));

		// If the app is already tracking, Tracking is reopened with the app's stored settings
		// rather than the dashboard's, and tracking is resumed.
		if(app.isTracking()) {
			Intent track_intent = new Intent(Dashboard.this, Tracking.class);
			track_intent.putExtra("__update_interval", app.getTrackingUpdateInterval());
			track_intent.putExtra("__privicy", app.getTrackingPublic());
			track_intent.putExtra("__activity_type", app.getTrackingActivityType());
			track_intent.putExtra("__tags", app.getTrackingActivityTags());
			startActivityForResult(track_intent, TRACKING_REQUEST_CODE);
			app.resumeTracking();
		}
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
		// Any exception from unregistering is swallowed so onDestroy always completes.
		try {
			if(updateViewReveiver != null) {
		    	try {
		    		unregisterReceiver(updateViewReveiver);
		    	} catch(Exception e) {
		    	}
			}
		} catch(IllegalArgumentException e) { }
    }

	//Instance scope
	final Handler updateViewHandler = new Handler();	

	/**
	 * Runnable that reads the command from the parallel names and values arrays on the handler's
	 * thread.
	 */
	class UpdateViewProcess implements Runnable {

		public UpdateViewProcess(String [] names, String [] values) {
			this.names = names;
			this.values = values;
		}

		public void run() {
			String command = UpdateViewReceiver.getValue(names, values, "__update_view__command");
			// If no command value comes back (null), the update is ignored.
			if(command != null) {
				if(command.equals(Dashboard.SHOW_START)) {
					ShowStartButtonProcess show_start_button_process = new ShowStartButtonProcess();
					// Showing the start button is posted again, this time to
					// showStartButtonHandler.
					showStartButtonHandler.post(show_start_button_process);
				}
			}
		}

		String [] names;
		String [] values;
	}

	@Override
	public void updateView(String [] names, String [] values) {
		UpdateViewProcess update_view_process = new UpdateViewProcess(names, values);
		updateViewHandler.post(update_view_process);
	}

	/**
	 * Stores the raw value, reads it back, then searches the array for its index. For example, if
	 * the value is the third entry, activity_index becomes 2 and the third localized string is
	 * shown. An unknown value leaves the index and label at the previous entry.
	 */
	public void setActivity(String activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putString("DefaultActivity", activity);
		editor.commit();

		final String [] activity_values = getResources().getStringArray(R.array.activities);
		String [] localized_activity_values = Util.createLocalizedArrayFromArray(this, activity_values);

		String default_activity = prefs.getString("DefaultActivity", "cycling");
		for(int i = 0; i < activity_values.length; i ++) {
			String a = activity_values[i];
			if(a.equals(default_activity)) {
				activity_index = i;
				break;
			}
		}

		activity_text.setText(localized_activity_values[activity_index]);
	}

	/**
	 * The index is recomputed from preferences so the dialog preselects the saved activity.
	 */
	public void showActivityPopup(View button) {
		if(editable) {
			final String [] activity_values = getResources().getStringArray(R.array.activities);
			String [] localized_activity_values = Util.createLocalizedArrayFromArray(this, activity_values);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String default_activity = prefs.getString("DefaultActivity", "cycling");
			for(int i = 0; i < activity_values.length; i ++) {
				String a = activity_values[i];
				if(a.equals(default_activity)) {
					activity_index = i;
					break;
				}
			}

			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.set_activity));
			builder.setSingleChoiceItems(localized_activity_values, activity_index, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The raw array value is stored, not the localized label.
					setActivity(activity_values[item]);
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * Tags are stored and shown exactly as given, and an empty string is allowed.
	 */
	public void setTags(String tags) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putString("DefaultTag", tags);
		editor.commit();

		tags_text.setText(tags);
	}

	public void showTagsPopup(View button) {
		if(editable) {
			final EditText tags_input = new EditText (this);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			tags_input.setText(prefs.getString("DefaultTag", ""));
			// Puts the cursor after the existing tags.
			tags_input.setSelection(prefs.getString("DefaultTag", "").length());
			final AlertDialog dialog = new AlertDialog.Builder(this)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Concatenating with "" turns the Editable into a String.
						setTags(tags_input.getText() + "");
						}
					})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setView(tags_input)
				.create();
			dialog.setTitle(getResources().getString(R.string.set_tags));

			// Forces the soft keyboard open whenever the tag field gains focus.
			tags_input.setOnFocusChangeListener(new OnFocusChangeListener() {  
			     public void onFocusChange(View v, boolean hasFocus) {
			         if (hasFocus) {
			             dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			         }
			     }
			});

			dialog.show();
		}
	}

    /**
     * The interval is in minutes. Only exactly 1 uses the singular word, so 5 shows as "5" plus
     * the plural string.
     */
    public void setUpdateInterval(final int interval) {
		this.update_interval = interval;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putInt("DefaultUpdateInterval", interval);
		editor.commit();

		if(interval == 1) {
			update_interval_text.setText(interval + " " + getResources().getString(R.string.minute));
		} else {
			update_interval_text.setText(interval + " " + getResources().getString(R.string.minutes));
		}
	}

    public void showUpdateIntervalPopup(View button) {
		if(editable) {
			WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			// On displays narrower than 320 pixels the dialog is shown without a title.
			int width = display.getWidth();

			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.update_interval_dialog, null);

			Builder builder = new AlertDialog.Builder(this);
			builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					NumberPicker p = (NumberPicker) view.findViewById(R.id.value);
					// The picker value is read only when OK is pressed. Cancel leaves the interval
					// unchanged.
					setUpdateInterval(p.getCurrent());
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			if(width >= 320) {
				builder.setTitle(R.string.set_update_interval);
			}

			AlertDialog dialog = builder.create();

			final NumberPicker np = (NumberPicker) view.findViewById(R.id.value);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The picker starts at the saved interval, or 1 if none is saved.
			np.changeCurrent(prefs.getInt("DefaultUpdateInterval", 1));

			dialog.show();
		}
	}

    /**
     * Only hour == -1 selects the immediate label. Other values are not range-checked. Each part
     * is zero-padded to two digits, so day 5, month 3, year 25, hour 9, minute 0 shows "05/03/25
     * 09:00".
     */
    public void setStartTime(int hour, int minute, int day, int month, int year) {
		this.start_time_hour = hour;
		this.start_time_minute = minute;
		this.start_time_day = day;
		this.start_time_month = month;
		this.start_time_year = year;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putInt("DefaultStartTimeHour", hour);
		editor.putInt("DefaultStartTimeMinute", minute);
		editor.putInt("DefaultStartTimeDay", day);
		editor.putInt("DefaultStartTimeMonth", month);
		editor.putInt("DefaultStartTimeYear", year);
		editor.commit();

		if(hour == -1) {
			start_time_text.setText("Immediately");
		} else {
			String day_str = null;
			if(day < 10) {
				day_str = "0" + day;
			} else {
				day_str = "" + day;
			}

			String month_str = null;
			if(month < 10) {
				month_str = "0" + month;
			} else {
				month_str = "" + month;
			}

			String year_str = null;
			if(year < 10) {
				year_str = "0" + year;
			} else {
				year_str = "" + year;
			}

			String hour_str = null;
			if(hour < 10) {
				hour_str = "0" +  hour;
			} else {
				hour_str = "" + hour;
			}

			String minute_str = null;
			if(minute < 10) {
				minute_str = "0" + minute;
			} else {
				minute_str = "" + minute;
			}

			start_time_text.setText(day_str + "/" + month_str + "/" + year_str + " " + hour_str + ":" + minute_str);
		}

	}
	/**
	 * These are non-null only while the start time dialog is open. The OK and Cancel buttons clear
	 * them, and numberPickerClicked checks for null.
	 */
	RadioButton immediately;	
	RadioButton at_time;

	@Override
    public void numberPickerClicked() {
		if(immediately != null) {
			immediately.setChecked(false);
			at_time.setChecked(true);
		}
	}

    public void showStartTimePopup(View button) {
		if(editable) {
			WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			int width = display.getWidth();

			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.start_time_dialog, null);

			Builder builder = new AlertDialog.Builder(this);

			final NumberPicker day = (NumberPicker) view.findViewById(R.id.day);
			final NumberPicker month = (NumberPicker) view.findViewById(R.id.month);
			final NumberPicker year = (NumberPicker) view.findViewById(R.id.year);
			// Narrow screens hide the year picker and its slash, but OK still reads the hidden
			// picker's current value.
			if(width < 320) {
				year.setVisibility(View.GONE);
				TextView year_slash = (TextView) view.findViewById(R.id.year_slash);
				year_slash.setVisibility(View.GONE);
			}
			final NumberPicker hour = (NumberPicker) view.findViewById(R.id.hour);
			final NumberPicker minute = (NumberPicker) view.findViewById(R.id.minute);
			
			immediately = (RadioButton) view.findViewById(R.id.immediately);
			at_time = (RadioButton) view.findViewById(R.id.at_time);
			
			builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// "Immediately" stores -1 in every field. Otherwise the picker values are
					// saved as they are, with the year in two digits.
					if(immediately.isChecked()) {
						setStartTime(-1, -1, -1, -1, -1);
					} else {
						setStartTime(hour.getCurrent(), minute.getCurrent(), day.getCurrent(), month.getCurrent(), year.getCurrent());
					}
					immediately = null;
					at_time = null;
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					immediately = null;
					at_time = null;
				}
			});

			if(width >= 320) {
				builder.setTitle(R.string.set_start_day_and_time);
			}

			AlertDialog dialog = builder.create();

			// The current time supplies the lowest allowed year and the defaults below.
			Calendar c = Calendar.getInstance(); 
			c.setTimeInMillis(System.currentTimeMillis()); 

			day.setZeroPrefixed(true);
			day.setMax(31);
			day.setMin(1);
			month.setZeroPrefixed(true);
			month.setMax(12);
			month.setMin(1);
			year.setZeroPrefixed(true);
			year.setMax(99);
			// Years run from the current two-digit year to 99. For example, in 2025 the range is
			// 25 to 99.
			year.setMin(c.get(Calendar.YEAR) - 2000);
			hour.setZeroPrefixed(true);
			hour.setMax(23);
			hour.setMin(0);
			minute.setZeroPrefixed(true);
			minute.setMax(59);
			minute.setMin(0);
			minute.setInterval(10);

			// An existing schedule is prefilled and "at time" is checked. Otherwise the pickers
			// show now, with Calendar.MONTH plus 1 because Calendar months are 0-based.
			if(start_time_day != -1) {
				day.changeCurrent(start_time_day);
				month.changeCurrent(start_time_month);
				year.changeCurrent(start_time_year);
				hour.changeCurrent(start_time_hour);
				minute.changeCurrent(start_time_minute);
				at_time.setChecked(true);
			} else {
				day.changeCurrent(c.get(Calendar.DAY_OF_MONTH));
				month.changeCurrent(c.get(Calendar.MONTH) + 1);
				year.changeCurrent(c.get(Calendar.YEAR) - 2000);
				hour.changeCurrent(c.get(Calendar.HOUR_OF_DAY));
				minute.changeCurrent(c.get(Calendar.MINUTE));
				immediately.setChecked(true);
			}

			// The two radio buttons are kept exclusive by hand: clicking either unchecks the
			// other.
			immediately.setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					at_time.setChecked(false);
				}
			});
			at_time.setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					immediately.setChecked(false);
				}
			});

			dialog.show();
		}
	}

	Switch visible_to_everyone_switch;

    /**
     * setChecked also fires the switch listener once it is attached, which writes the same value
     * again.
     */
    public void setVisibleToEveryone(boolean visible) {
		visible_to_everyone_switch.setChecked(visible);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putBoolean("DefaultVisibleToEveryone", visible);
		editor.commit();
	}

    /**
     * View overload used as a click handler. It flips the switch only while editing is allowed.
     */
    public void setVisibleToEveryone(View button) {
		if(editable) {
			setVisibleToEveryone(!visible_to_everyone_switch.isChecked());
		}
	}

	Dialog optimization_dialog;

	/**
	 * True only on Android M or later when the package is not exempt from battery optimizations.
	 * Older versions always return false.
	 */
	public boolean isBatteryOptimized() {
        boolean rv = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        String packageName = getPackageName();
	        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	        if (pm.isIgnoringBatteryOptimizations(packageName)) {
                rv = false;
            } else {
                rv = true;
            }
        } else {
            rv = false;
        }
        return rv;
	}

	/**
	 * Dismisses optimization_dialog, so it relies on showTracking having created that dialog
	 * first. A RESULT_OK from the settings screen re-enters showTracking through onActivityResult.
	 */
	public void openSettings(View button) {
		optimization_dialog.dismiss();
        Intent settings = new Intent();
        settings.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        final String packageName = getPackageName();
        settings.setData(Uri.parse("package:" + packageName));
        startActivityForResult(settings, OPTIMIZATION_REQUEST_CODE);
	}

	/**
	 * Posted by UpdateViewProcess when a SHOW_START command arrives.
	 */
	class ShowStartButtonProcess implements Runnable {

		public void run() {
			start_button.setVisibility(View.VISIBLE);
		}
	}

	final Handler showStartButtonHandler = new Handler();

	/**
	 * The checks run in order: battery optimization, the one-time location disclosure, then
	 * permissions. If the optimization dialog is shown, the method returns, and the flow resumes
	 * through openSettings.
	 */
	public void showTracking(View button) {

		if(isBatteryOptimized()) {
			optimization_dialog = new Dialog(this);
			optimization_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.optimize_dialog, null);
			optimization_dialog.setContentView(view);
			optimization_dialog.show();
			return;
		}

		if(!app.hasShownLocationPopup()) {
			// This disclosure is shown until the app records it as seen. Pressing OK then moves on
			// to the permission check.
			AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
				.setMessage("This app collects location data to enable activity tracking even when the app is closed or not in use.\n\nLocation information will only ever be used once you start an activity yourself. No location data will be used, or shared, when you are not tracking with this app.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						app.locationPopupShown();
						checkLocationPermission();
					}
				})
				.create();
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.show();
		} else { 
			checkLocationPermission();
		}
	}

	/**
	 * hasLocationPermission may start a permission request and return false. In that case nothing
	 * starts here, and onRequestPermissionsResult calls showTracking again.
	 */
	public void checkLocationPermission() {
		if(hasLocationPermission()) {
			// An hour of -1 starts tracking now in the Tracking activity. Any other hour schedules
			// a broadcast instead.
			if(start_time_hour == -1) {
				Intent track_intent = new Intent(Dashboard.this, Tracking.class);
				track_intent.putExtra("__update_interval", update_interval);
				track_intent.putExtra("__privicy", visible_to_everyone_switch.isChecked());

				String [] activity_values = getResources().getStringArray(R.array.activities);
				// activity_index maps back to the raw, unlocalized activity value.
				String activity_type = activity_values[activity_index];
				track_intent.putExtra("__activity_type", activity_type);

				track_intent.putExtra("__tags", tags_text.getText().toString());

				startActivityForResult(track_intent, TRACKING_REQUEST_CODE);

			} else {
				// The scheduled path sends the same extras as the immediate path, but to
				// TrackingScheduledReceiver.
				Intent track_at_time_intent = new Intent(getBaseContext(), TrackingScheduledReceiver.class);
				track_at_time_intent.putExtra("__update_interval", update_interval);
				track_at_time_intent.putExtra("__privicy", visible_to_everyone_switch.isChecked());

				String [] activity_values = getResources().getStringArray(R.array.activities);
				String activity_type = activity_values[activity_index];
				track_at_time_intent.putExtra("__activity_type", activity_type);

				track_at_time_intent.putExtra("__tags", tags_text.getText().toString());

				// The PendingIntent is kept so that cancel() removes the same alarm that was
				// scheduled here. FLAG_UPDATE_CURRENT gives it this schedule's extras.
				pending_tracking_intent = PendingIntent.getBroadcast(getBaseContext(), 0, track_at_time_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The alarm time is built from the stored fields, with the year plus 2000, the
				// month minus 1 and seconds set to zero. For example, 25/3/5 at 9:00 becomes 5
				// March 2025 09:00:00 local time.
				AlarmManager alarm_manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Calendar c = Calendar.getInstance(); 
				c.setTimeInMillis(System.currentTimeMillis()); 
				c.set(Calendar.HOUR_OF_DAY, start_time_hour);
				c.set(Calendar.MINUTE, start_time_minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.DAY_OF_MONTH, start_time_day);
				c.set(Calendar.MONTH, start_time_month - 1);
				c.set(Calendar.YEAR, start_time_year + 2000);
				alarm_manager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending_tracking_intent);

				// Locks the dashboard while the alarm is pending. cancel or reset undoes this.
				start_button.setVisibility(View.GONE);

				LinearLayout cancel_label = (LinearLayout) findViewById(R.id.cancel_label);
				cancel_label.setVisibility(View.VISIBLE);

				visible_to_everyone_switch.setEnabled(false);

				editable = false;

				// The pattern "dd/MM/yy H:mm" shows the hour without padding, for example
				// "05/03/25 9:00".
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy H:mm");
				String time_string = sdf.format(new Date(c.getTimeInMillis()));
				TextView time = (TextView) findViewById(R.id.date_time);
				time.setText("Tracking will start at\n" + time_string);
			}
		}
	}

	public boolean isLocationAccessGranted() {
		// Checks only fine location. Coarse location is requested alongside it but never checked
		// on its own.
		return (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	public boolean isBackgroundLocationAccessGranted() {
		// ACCESS_BACKGROUND_LOCATION exists only from Android 10, so on P and earlier this always
		// returns true.
		return((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			|| (ContextCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED));
	}

	/**
	 * Becomes true after the first request made without a rationale. After that, the same path
	 * shows the settings dialog instead of asking again.
	 */
	boolean asked = false;

	/**
	 * The permission argument is used only for the rationale check. Every request asks for the
	 * whole set, which includes background location above P. With a rationale, the request waits
	 * for the user to press OK.
	 */
	public void requestLocationPermission(String permission, final String explanation) {

    	final String [] permissions;

		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			permissions = new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
		} else {
			permissions = new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

			Log.v("Endurance", "Needs explication");

			AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
				.setMessage(explanation)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						ActivityCompat.requestPermissions(Dashboard.this, permissions, PREMISSION_REQUEST_CODE);
					}
				})
				.create();
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();
		} else {
			Log.v("Endurance", "No explication needed");
			if(!asked) {
				ActivityCompat.requestPermissions(this, permissions, PREMISSION_REQUEST_CODE);
			} else {
				Log.v("Endurance", "Cannot ask again. Showing settings");
				AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
					.setMessage("To track your progress live Endurance needs permission to access location at all times.\n\nLocation information will only ever be used once you start an activity yourself. No location data will be used, or shared, when you are not tracking with this app.\n\nPlease enable 'all the time' location access in Settings.")
					.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
					})
					.create();
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.show();
			}
			asked = true;
		}
	}

	/**
	 * Returns true only when both checks pass. Otherwise it starts a request for the first missing
	 * permission as a side effect.
	 */
	public boolean hasLocationPermission()
    {
		boolean rv = false;

		boolean locationAccessGranted = isLocationAccessGranted();
		boolean backgroundLocationAccessGranted = isBackgroundLocationAccessGranted();

		if(!locationAccessGranted) {
			Log.v("Endurance", "!locationAccessGranted");
			requestLocationPermission(ACCESS_FINE_LOCATION, "Endurance needs access to your location all the time.");
		} else if(!backgroundLocationAccessGranted) {
			Log.v("Endurance", "!backgroundLocationAccessGranted");
			requestLocationPermission(ACCESS_BACKGROUND_LOCATION, "Endurance needs access to your location all the time, not just whilst in use.");
		} else {
			rv = true;
		}

		return rv;
    }

	/**
	 * Set when a start is scheduled, so cancel can pass the same PendingIntent to AlarmManager.
	 */
	PendingIntent pending_tracking_intent;

	/**
	 * Restores the editable dashboard. The stored start time and the alarm are left as they are.
	 */
	public void reset() {
		LinearLayout cancel_label = (LinearLayout) findViewById(R.id.cancel_label);
		cancel_label.setVisibility(View.GONE);
		start_button.setVisibility(View.VISIBLE);
		visible_to_everyone_switch.setEnabled(true);

		editable = true;
	}

	/**
	 * Cancels the pending alarm first, then unlocks the UI.
	 */
	public void cancel(View button) {
		AlarmManager alarm_manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm_manager.cancel(pending_tracking_intent);

		reset();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
        boolean retval;
        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_BACK:
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i); 
                retval = false;
                break;
            default:
                retval = super.onKeyDown(keyCode, event);
                break;
        }
		return retval;
	}

	public void logIn(View button) {
		// Log in and sign up use the same LoginLogout call. Only the last flag differs: false
		// here, true for sign up.
		LoginLogout.login(this, LOGIN_REQUEST_CODE, false);
	}
	
	public void signUp(View button) {
		LoginLogout.login(this, LOGIN_REQUEST_CODE, true);
	}
	
    public void logout(View button) {
    	// The source id 0 is passed back to confirmedOK, which ignores it.
    	Util.showConfirmationDialog(this, "Logout of Endurance?", 0);
	}
    
    @Override
    public void confirmedOK(int source) {
    	doLogout();
    }
    
    @Override
    public void confirmedCancel(int source) {
    }
    
    /**
     * After logging out, the activity relaunches itself so onCreate finds no ScreenName and shows
     * the login view.
     */
    public void doLogout() {
    	LoginLogout.logout(this);
    	Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK acts. The settings screen retries the start flow, and login or tracking
    	// results relaunch the dashboard.
    	if(requestCode == OPTIMIZATION_REQUEST_CODE) {
    		if(resultCode == RESULT_OK) {
    			showTracking(null);
    		}
    	} else if(requestCode == LOGIN_REQUEST_CODE || requestCode == TRACKING_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			Intent intent = getIntent();
    			finish();
    			startActivity(intent);
    		}
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	Log.v("Endurance", "onRequestPermissionsResult");
    	if(requestCode == PREMISSION_REQUEST_CODE) {
    		if(!isBackgroundLocationAccessGranted()) {
				requestLocationPermission(ACCESS_BACKGROUND_LOCATION, "Endurance needs access to your location all the time, not just whilst in use.");
    		} else if(isLocationAccessGranted()) {
				showTracking(null);
    		}
    	}
    }

	/**
	 * Opens the About screen without waiting for a result.
	 */
	public void showAbout(View button) {
		Intent about_intent = new Intent(Dashboard.this, About.class);
		startActivity(about_intent);
	}

}
