/*
 * Foreground service that keeps a tracking notification on screen. The start action creates a
 * low-importance channel on Oreo and later, then posts the notification with no time. The stop
 * action removes the notification and ends the service. Clients that bind get an ITrackingService
 * stub whose update call rebuilds the notification with the given time and reposts it under the
 * same id, replacing the one shown.
 */
package com.valrenia.endurance.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import com.valrenia.endurance.R;
import com.valrenia.endurance.view.tracking.Tracking;

import java.util.Date;

public class TrackingService extends Service {
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    /**
     * Shared by startForeground and update, so an update replaces the foreground notification
     * rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 999;

    @Override
    public IBinder onBind(Intent intent) {
        return new ITrackingService.Stub() {
            @Override
            public void update(long last_update) {
                Notification notification = getNotification(last_update);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action or an unknown action falls through to the default return.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService();
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopForegroundService();
                        break;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService() {

        // Channels exist only from Oreo; this id must match the one passed to the builder in
        // getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notification_manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("endurance_tracking_channel",
                    "Endurance",  NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Endurance");
            channel.setShowBadge(true);
            // A null sound keeps posts and updates silent.
            channel.setSound(null,null);

            notification_manager.createNotificationChannel(channel);
        }

        // Zero means no update yet, which is shown as a dash.
        Notification notification = this.getNotification(0);
        startForeground(NOTIFICATION_ID,notification);
    }

    Notification getNotification(long last_update) {
        Intent notificationIntent = new Intent(this, Tracking.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // last_update is in whole seconds and is multiplied by 1000 for Date; "kk" is the hour
        // from 1 to 24, so midnight shows as 24:00.
        String content = "Last updated: " + (last_update == 0 ? "-" : DateFormat.format("kk:mm", new Date(last_update * 1000)));

        return new NotificationCompat.Builder(this, "endurance_tracking_channel")
                .setContentTitle("Endurance is tracking your location")
                .setSmallIcon(R.drawable.icon_stat_notify)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void stopForegroundService(){
        stopForeground(true);
        stopSelf();
    }
}
