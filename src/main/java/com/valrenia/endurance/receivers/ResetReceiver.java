/*
 * Forwards the reset action to a Dashboard. The dashboard is held in a static field, so the one
 * passed most recently to setActivity on any instance receives every reset.
 */
package com.valrenia.endurance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrenia.endurance.view.dashboard.Dashboard;

public class ResetReceiver extends BroadcastReceiver {

    static Dashboard dashboard;
    public void setActivity(Dashboard d) {
        dashboard = d;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.valrenia.endurance.reset")) {
            dashboard.reset();
        }
    }
}
