/*
 * Shows the completion screen, keeps the activity id passed by the launching intent, and opens
 * that activity's web page when asked; the back button and back key both close the screen.
 */
package com.valrenia.endurance.view.complete;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.valrenia.endurance.R;

public class Complete extends Activity {
	int activity_id;
		
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // -1 marks an intent without an id; showActivity then does nothing.
        activity_id = i.getIntExtra("__activity_id", -1);

        setContentView(R.layout.complete);
    }
    
    public void back(View v) {
    	finish();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	// The screen is finished, yet the key is still reported as unhandled.
        	return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

	public void showActivity(View v) {
		if (activity_id != -1) {
			// For an id of 42 the URL ends in /explore/activity/42, viewed by whatever app handles
			// ACTION_VIEW.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracks.example/explore/activity/" + activity_id));
			startActivity(i);
		}
	}
}
