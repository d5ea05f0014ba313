/*
 * Handles messages from the GoogleCloudMessaging service that GcmBroadcastReceiver passes on as
 * wakeful intents. Send errors and deleted-message notices are only logged. A normal message that
 * carries a "logo" extra becomes a notification that shows the downloaded logo, the "name" and
 * "text" extras, and opens MainActivity when tapped. Whatever the message type, and even when the
 * extras are empty, onHandleIntent ends by completing the wakeful intent so the receiver's wake
 * lock is released.
 */
package com.eldelin.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.squareup.picasso.Picasso;

public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        // Names the service's worker thread.
        super("GcmService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.i(TAG, "handling intent..");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        Log.i(TAG, "messageType. " + messageType);
        // With no extras, none of the message types is checked and only the wake lock release
        // runs.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());
                showNotification(this, intent);
            }
        }
        //make sure we release the wakelock set by the BroadcastReceiver, whatever the message was
        releaseWakelock(intent);
    }

    private void releaseWakelock(Intent intent) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(Context context, Intent intent) {
        // Messages without a "logo" extra show no notification at all.
        if (intent.hasExtra("logo")) {
            String url = intent.getExtras().getString("logo");

            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The back stack places MainActivity's declared parents under it, so Back from the
            // opened activity goes up through them.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            String title = intent.getExtras().getString("name");
            String text = intent.getExtras().getString("text");
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, with its extras updated to the latest.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // If the logo fails to load or anything else throws, no notification is shown, but
            // onHandleIntent still completes the wakeful intent.
            try {
                // Picasso's get() downloads the bitmap synchronously, which works here because
                // onHandleIntent runs on the service's worker thread.
                Bitmap bitmap = Picasso.with(context)
                        .load(url)
                        .get();

                Notification notification = new NotificationCompat.Builder(context)
                        .setColor(Color.BLUE)
                        .setVibrate(new long[]{300, 400, 300, 400})
                        .setSound(sound)
                        .setSmallIcon(R.drawable.eldelin)
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .build();

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // With a fixed tag and id of 123, each new message replaces the previous
                // notification instead of adding another.
                notificationManager.notify("GcmIntentService", 123, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
