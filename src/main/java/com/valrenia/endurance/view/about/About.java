/*
 * Shows the about screen and reveals a profile link only when a ScreenName preference is stored;
 * showProfile opens a web page for that name. Back, from either the layout button or the key,
 * closes the screen.
 */
package com.valrenia.endurance.view.about;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.valrenia.endurance.R;

public class About extends Activity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String screen_name = prefs.getString("ScreenName", null);

        // With no saved screen name, the link keeps the visibility set in the layout.
        if (screen_name!=null) {
            this.findViewById(R.id.profile_link).setVisibility(View.VISIBLE);
        }
    }

    public void back(View v) {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen, the same as the back button in the layout.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            this.finish();
        } else {
            return super.onKeyDown(keyCode,event);
        }

        // finish has already been called, so the screen closes even though false is returned; any
        // other key goes to Activity.
        return false;
    }

    public void showProfile(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String screen_name = prefs.getString("ScreenName", null);

        // The screen name is appended to a fixed base address; it is read from preferences again
        // here rather than kept from onCreate.
        Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse("http://www.routelog.example/"+screen_name));
        startActivity(i);
    }
}
