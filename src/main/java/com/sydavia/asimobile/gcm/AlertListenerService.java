/*
 * Turns each incoming push message into a notification that opens the app, and flags that an alert
 * is waiting. The message text and broadcastId travel as extras to MainActivity through a
 * PendingIntent, while the preference flag records the pending alert for the activity to find.
 */
package com.sydavia.asimobile.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.sydavia.asimobile.MainActivity;

/**
 * Shows a push alert as a notification that opens MainActivity with the alert's message.
 */
public class AlertListenerService extends GcmListenerService {
    private static final int NOTIFICATION_ID = 1; // 0 is the audio notification

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        // a cold start shows the popup too
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pendingNotification", true).commit();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("gcm_message", message);
        intent.putExtra("broadcastId", data.getString("broadcastId"));
        // With a fixed request code and FLAG_UPDATE_CURRENT, a newer alert overwrites the extras
        // of the earlier PendingIntent, so a tap opens the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID makes a new alert replace the one already shown rather than
        // stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
