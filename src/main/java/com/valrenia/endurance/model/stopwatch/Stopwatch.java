/*
 * Drives a repeating tick while running. start fetches the alarm service and calls tick. Each tick
 * posts the current time, in whole seconds, to the application through the handler, then books a
 * broadcast alarm ten seconds later whose receiver calls tick again. stop only clears the running
 * flag, so the next alarm's tick does nothing and the chain ends.
 */
package com.valrenia.endurance.model.stopwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.valrenia.endurance.EnduranceApp;

public class Stopwatch {

    EnduranceApp application;

    public Stopwatch(EnduranceApp application) {
        this.application = application;
    }

    boolean running;

    long previous_time = 0;

    AlarmManager am;

    /**
     * Built during construction, so posted ticks run on the looper of the thread that created the
     * Stopwatch.
     */
    final Handler tickHandler = new Handler();
    public void start() {
        running = true;

        am = (AlarmManager)(this.application.getSystemService( Context.ALARM_SERVICE ));

        this.tick();
    }
    public void tick() {
        if (running) {
            // Milliseconds are divided by 1000.0 and then cast, so 1,234,567 ms becomes 1234; the
            // fraction of a second is dropped.
            TickProcess tickProcess = new TickProcess((long) (System.currentTimeMillis() / 1000.0));
            tickHandler.post(tickProcess);

            Intent intent = new Intent(this.application, StopwatchReciever.class);
            // The same request code and FLAG_UPDATE_CURRENT yield the same PendingIntent on every
            // tick, so each new alarm replaces the pending one rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            long next_fire = System.currentTimeMillis() + 10000; // 10 seconds
            // The alarm call is chosen by API level: setAlarmClock from Lollipop, setExact from
            // KitKat, and plain set on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(next_fire,pendingIntent);
                am.setAlarmClock(info,pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, next_fire, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, next_fire, pendingIntent);
            }
        }

    }

    public void stop() {
        running = false;
    }

    class TickProcess implements Runnable {
        long now;

        public TickProcess(long now) {
            this.now = now;
        }

        public void run() {
            application.tick(this.now);
        }
    }
}
