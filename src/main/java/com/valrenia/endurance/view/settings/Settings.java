/*
 * Settings screen that shows and edits defaults kept in the app's default shared preferences:
 * activity type, tags, update interval in minutes, the visible-to-everyone flag, plus the login
 * state. Each setX method commits its value and then refreshes the matching label, and onCreate
 * calls them with the stored values so the labels are filled on start. The popup methods open
 * dialogs whose choices flow back through those setters. Login is handed to LoginLogout, and
 * notifyStateChanged restarts the activity so the login text is rebuilt.
 */
package com.valrenia.endurance.view.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valrenia.endurance.R;
import com.valrenia.endurance.model.oauth.LoginLogout;
import com.valrenia.endurance.model.oauth.LoginLogoutRequester;
import com.valrenia.endurance.util.Util;
import com.valrenia.endurance.view.component.numberpicker.NumberPicker;
import com.valrenia.endurance.view.component.numberpicker.NumberPickerHost;

public class Settings extends Activity implements LoginLogoutRequester, NumberPickerHost {

	/**
	 * Request code passed to LoginLogout.login.
	 */
	private final int LOGIN_REQUEST_CODE = 1;
	TextView activity_text;
	TextView tags_text;
	TextView update_interval_text;
	TextView start_time_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);

		// Final so the checkbox listener below can use it.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Settings.this);

		TextView loggedIn = (TextView) findViewById(R.id.logged_in);
		// A stored screen name means logged in; its absence shows the logged-out text and the
		// login button.
		String screen_name = prefs.getString("ScreenName", null);
		if (screen_name != null) {
			String loggedInAs = getResources().getString(R.string.logged_in_as);
			loggedIn.setText(loggedInAs + " " + screen_name);
		} else {
			loggedIn.setText(getResources().getString(R.string.logged_out));
		}
	
		Button button = (Button) findViewById(R.id.login_logout_button);
		if (screen_name != null) {
			button.setText(getResources().getString(R.string.log_out));
		} else {
			button.setText(getResources().getString(R.string.login));
		}
		
		activity_text = (TextView) findViewById(R.id.activity);
		// setActivity writes back the value it shows, so opening the screen stores "cycling", an
		// empty tag and an interval of 1 when nothing was saved yet.
		setActivity(prefs.getString("DefaultActivity", "cycling"));

		tags_text = (TextView) findViewById(R.id.tags);
		setTags(prefs.getString("DefaultTag", ""));
		
		update_interval_text = (TextView) findViewById(R.id.update_interval);
		setUpdateInterval(prefs.getInt("DefaultUpdateInterval", 1));
		
		CheckBox visible_to_everyone_checkbox = (CheckBox) findViewById(R.id.visible_to_everyone_checkbox);
		// Visibility defaults to true when unset.
		boolean current = prefs.getBoolean("DefaultVisibleToEveryone", true);
		visible_to_everyone_checkbox.setChecked(current);		
		visible_to_everyone_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox c = (CheckBox) v;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("DefaultVisibleToEveryone", c.isChecked());
				// Every click commits the new checked state synchronously.
				editor.commit();
			}			
		});

	}
	
    public void back(View v) {
    	finish();
    }
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {           
	       	finish();
        	return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

	public void setActivity(String selected_activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DefaultActivity", selected_activity);
		editor.commit();
		
		String[] activity_values = getResources().getStringArray(R.array.activities);
		// Both arrays are read with the same index, so the localized array is taken as
		// position-matched to activity_values.
		String[] localized_activity_values = Util.createLocalizedArrayFromArray(this, activity_values);
		int default_activity_index = 0;
		String selected_default_activity = prefs.getString("DefaultActivity", "cycling");
		// Linear search for the stored key; if it is not in the array the index stays 0 and the
		// first localized label is shown.
		for (int i = 0; i < activity_values.length; i++) {
			String current_default_activity = activity_values[i];
			if (current_default_activity.equals(selected_default_activity)) {
				default_activity_index = i;
				break;
			}
		}
		activity_text.setText(localized_activity_values[default_activity_index]);		
	}

	public void showActivityPopup(View v) {		
		final String[] activity_values = getResources().getStringArray(R.array.activities);
		
		String[] localized_activity_values = Util.createLocalizedArrayFromArray(this, activity_values);
		
		int default_activity_index = 0;
		String selected_default_activity = PreferenceManager.getDefaultSharedPreferences(this).getString("DefaultActivity", "cycling");
		for (int i = 0; i < activity_values.length; i++) {
			String current_default_activity = activity_values[i];
			if (current_default_activity.equals(selected_default_activity)) {
				default_activity_index = i;
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.set_activity));
		// The current activity is preselected; item indexes activity_values, so the raw key is
		// stored, not the localized label.
		builder.setSingleChoiceItems(localized_activity_values, default_activity_index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int item) {
		    	setActivity(activity_values[item]);
		    	dialogInterface.dismiss();
		    }
		});
		builder.show();
	}
	
	public void setTags(String tags) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DefaultTag", tags);
		editor.commit();
		tags_text.setText(tags);
	}
	
	public void showTagsPopup(View v) {
		final EditText tags_input = new EditText(this);
				
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Settings.this);
		tags_input.setText(prefs.getString("DefaultTag", ""));
		// Places the cursor after the existing tags.
		tags_input.setSelection(prefs.getString("DefaultTag", "").length());
				
	    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Concatenating with "" turns the Editable into a String.
            	setTags("" + tags_input.getText());
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel stores nothing; the dialog just closes.
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            }
        })
        .setView(tags_input).create();
	    
		dialog.setTitle(getResources().getString(R.string.set_tags));
		
		tags_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
		            // Asks for the soft keyboard to show once the input gains focus.
		            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}			
		});
		
		dialog.show();
	}

	public void setUpdateInterval(int update_interval) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("DefaultUpdateInterval", update_interval);
		editor.commit();
		
		// An interval of 1 reads "1 minute"; 5 uses the plural string, giving "5 minutes".
		if (update_interval == 1)
			update_interval_text.setText(update_interval + " " + getResources().getString(R.string.minute));
		else			
			update_interval_text.setText(update_interval + " " + getResources().getString(R.string.minutes));
	}
	
	public void showUpdateIntervalPopup(View button) {
		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		
		final View view = LayoutInflater.from(this).inflate(R.layout.update_interval_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The picker is looked up in the inflated view when OK is pressed,
								// so its final value is stored.
								NumberPicker p = (NumberPicker) view.findViewById(R.id.value);
								setUpdateInterval(p.getCurrent());
							}
						}).
						setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
		
		// The title is set only when the display is at least 320 pixels wide.
		if (width >= 320) {
			builder.setTitle(R.string.set_update_interval);
		}
		
	    final AlertDialog dialog = builder.create();

		NumberPicker np = (NumberPicker) view.findViewById(R.id.value);
		// Starts the picker at the stored interval, or 1 when unset.
		np.changeCurrent(PreferenceManager.getDefaultSharedPreferences(this).getInt("DefaultUpdateInterval", 1));
		
	    dialog.show();	
	}
	
	public void loginLogout(View button) {
    	LoginLogout.login(this, LOGIN_REQUEST_CODE, false);
	}
	
	@Override
	public void notifyStateChanged() {
		Intent intent = getIntent();
		finish();
		// Relaunching with the same intent reruns onCreate, which refreshes the login label and
		// button text.
		startActivity(intent);		
	}

	/**
	 * Required by NumberPickerHost; picker clicks are ignored here.
	 */
	@Override 
	public void numberPickerClicked() {
		
	}
}
