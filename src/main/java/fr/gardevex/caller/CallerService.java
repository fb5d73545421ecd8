package fr.gardevex.caller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service driven by the master switch. START keeps the process alive behind a persistent
 * notification and schedules the next exact alarm; STOP cancels the alarm and ends the service.
 */
public class CallerService extends Service {

    public static final String ACTION_STOP = "fr.gardevex.caller.STOP";
    private static final String CHANNEL_ID = "gardevex_monitoring";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            AlarmReceiver.cancel(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Surveillance", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ping)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Surveillance active : pings GSM programmés")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        AlarmReceiver.scheduleNext(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
