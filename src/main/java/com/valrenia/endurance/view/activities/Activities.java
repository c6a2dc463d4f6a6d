/*
 * Shows the activities screen and sets both clipped layers of the title bar's layered background
 * to level 5000 of 10000, so each draws half its drawable; key presses are reported as unhandled.
 */
package com.valrenia.endurance.view.activities;

import android.app.Activity;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valrenia.endurance.R;

public class Activities extends Activity {
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities);
        
		TextView view = (TextView)findViewById(R.id.title_bar);

		LayerDrawable layer = (LayerDrawable)view.getBackground();
		// The casts require the title bar's background to be a LayerDrawable whose clip1 and clip2
		// layers are ClipDrawables, or they throw ClassCastException.
		ClipDrawable clip_drawable_1 = (ClipDrawable)layer.findDrawableByLayerId(R.id.clip1);
		// Show half of the clipped layer
		clip_drawable_1.setLevel(5000);
		ClipDrawable clip_drawable_2 = (ClipDrawable)layer.findDrawableByLayerId(R.id.clip2);
		// Show half of the clipped layer
		clip_drawable_2.setLevel(5000);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling the superclass, so none of Activity's own
        // key handling runs here.
        return false;
    }
}
