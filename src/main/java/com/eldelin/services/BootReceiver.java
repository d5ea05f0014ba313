/*
 * On a boot-completed or reboot broadcast, holds a partial wake lock, connects a GoogleApiClient
 * to the fused location API, and once connected asks it to deliver location updates to
 * LocationUpdateIntentService through a PendingIntent. The wake lock is taken in onReceive and
 * released by whichever connection callback fires: connected, suspended or failed. The fields are
 * shared between onReceive and those callbacks.
 */
package com.eldelin.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Also used as the wake lock's tag.
     */
    private final String TAG = "BootReceiver";

    private PowerManager.WakeLock wakeLock;
    private GoogleApiClient googleApiClient;

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired before the action is checked; releaseWakelock is reached only from the
        // connection callbacks.
        wakeLock.acquire();

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_REBOOT)) {
            registerLocationListening(context);
        }
    }

    private void registerLocationListening(final Context context) {
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle bundle) {

                // Updates come no more than once a minute (60 * 1000 ms for both intervals) and
                // only after the device moves at least 250 metres.
                LocationRequest locationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(60 * 1000)
                        .setFastestInterval(60 * 1000)
                        .setSmallestDisplacement(250f);
                // Built from the same request code and intent as
                // LocationUpdateIntentService.getIntent, so FLAG_UPDATE_CURRENT reuses a matching
                // PendingIntent instead of creating another one.
                PendingIntent pendingIntent = PendingIntent.getService(context,
                        LocationUpdateIntentService.REQUEST_CODE_UPDATE_LOCATION,
                        LocationUpdateIntentService.getIntent(context),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
                Log.d(TAG, "location listening has started..");
                releaseWakelock();
            }

            @Override
            public void onConnectionSuspended(int connectionCallbackInt) {
                Log.d(TAG, "Registering FusedLocationApi connection suspended.");
                releaseWakelock();
            }
        };

        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.d(TAG, "google api connectioncallback - " + "onConnectionFailed. " + connectionResult.getErrorCode() + ": " + connectionResult.toString());
                releaseWakelock();
            }
        };

        // Kept in a field because onConnected needs the client to register the request.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
        // connect returns at once; the result arrives later through the callbacks above.
        googleApiClient.connect();
    }

    private void releaseWakelock() {
        // A suspended connection that reconnects calls back twice; the lock was acquired once.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
