/*
 * Handles a scheduled tracking start. It first broadcasts the reset action, limited to this
 * package. It then copies the update interval, privacy flag, activity type and tags from the
 * incoming intent into a new intent that opens the Tracking screen.
 */
package com.valrenia.endurance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrenia.endurance.view.tracking.Tracking;

public class TrackingScheduledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent ri = new Intent();
        ri.setAction("com.valrenia.endurance.reset");
        ri.setPackage(context.getPackageName());
        context.sendBroadcast(ri);

        // Missing extras pass on as -1, false and null.
        int current_update_interval = intent.getIntExtra("__update_interval",-1);
        boolean visible_to_everyone = intent.getBooleanExtra("__privicy",false);
        String activity_type = intent.getStringExtra("__activity_type");
        String tags = intent.getStringExtra("__tags");

        Intent ti = new Intent(context, Tracking.class);

        ti.putExtra("__update_interval", current_update_interval);
        ti.putExtra("__privicy",visible_to_everyone);
        ti.putExtra("__activity_type", activity_type);
        ti.putExtra("__tags", tags);

        // Needed because a receiver's context has no activity task to start into.
        ti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(ti);
    }
}
