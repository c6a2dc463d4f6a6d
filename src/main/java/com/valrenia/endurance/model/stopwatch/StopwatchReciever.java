/*
 * Receives the stopwatch's alarm broadcast and logs it. If the application has a stopwatch, it
 * calls tick, which books the next alarm while that stopwatch is running; with no stopwatch, the
 * chain stops here.
 */
package com.valrenia.endurance.model.stopwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrenia.endurance.EnduranceApp;

public class StopwatchReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EnduranceApp application = (EnduranceApp)context.getApplicationContext();

        application.log("StopwatchReciever onReceive");

        if (application.getStopwatch() != null) {
            application.log("StopwatchReciever stopwatch is valid");
            application.getStopwatch().tick();
        } else {
            application.log("StopwatchReciever stopwatch is null");
        }
    }
}
