/*
 * Receives the fused location updates that BootReceiver registered through a PendingIntent. For
 * each intent with the update action and a location extra, it stores the location through
 * User.updateLocation and uploads latitude and longitude through Api using the saved access token.
 * A partial wake lock is acquired at the start of every intent and released either right away when
 * there is nothing to send, or by exactly one of the Api outcomes: data, error or unauthorized.
 */
package com.eldelin.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.eldelin.Api;
import com.eldelin.util.User;

import org.json.JSONObject;

public class LocationUpdateIntentService extends IntentService implements Api.UnauthorizedHandler {
    private final String TAG = getClass().getSimpleName();
    /**
     * Must match the request code BootReceiver uses for its PendingIntent.
     */
    public static final int REQUEST_CODE_UPDATE_LOCATION = 123;
    private static final String ACTION_UPDATE_LOCATION = "com.eldelin.services.action.updateLocation";
    private PowerManager.WakeLock wakeLock;

    public LocationUpdateIntentService() {
        super("LocationUpdateIntentService");
    }

    /**
     * Sets the action that onHandleIntent requires; intents with another action send nothing.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, LocationUpdateIntentService.class);
        intent.setAction(ACTION_UPDATE_LOCATION);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // One counted lock serves every intent, so a second intent handled before the first
        // upload's callback adds a hold instead of replacing the lock that callback releases.
        if (wakeLock == null)
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_LOCATION.equals(action)) {
                // The fused provider puts the new Location under this key.
                Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
                if (location != null) {
                    sendLocationToEldelin(location);
                    // Returning here leaves the lock held until the Api callback releases it.
                    return;
                }
            }
        }
        // nothing is sent, so no callback will release the wake lock
        wakeLock.release();
    }

    private void sendLocationToEldelin(final Location location) {
        // A missing token gives null, which is passed to Api as is.
        String accessToken = getSharedPreferences("com.eldelin.prefs.login", Context.MODE_PRIVATE).getString("access_token", null);
        // The service is both the context and the handler for unauthorized replies.
        Api api = new Api(this, this, accessToken);

        // Coordinates go as plain decimal strings, for example a latitude of 59.3293 becomes
        // "59.3293".
        String lat = Double.toString(location.getLatitude());
        String lon = Double.toString(location.getLongitude());

        // Stored locally before the upload starts, whatever the upload's outcome.
        User.updateLocation(this, location);

        api.updateLocation(lat, lon, new Api.Returnable() {
            @Override
            public void didReceiveData(JSONObject response) {
                Log.i(TAG, "Location update sent to eldelin.. location: " + location.toString());
                wakeLock.release();
            }

            @Override
            public void didReceiveError(JSONObject errorObject) {
                Log.i(TAG, "location update didReceiveError: " + errorObject.toString());
                wakeLock.release();
            }
        });
    }

    @Override
    public void didReceiveUnauthorized() {
        // This is the third release path for the lock acquired in onHandleIntent.
        Log.i(TAG, "LocationUpdateIntentService api unAuthorized.. maybe user is logged out?!?!.");
        wakeLock.release();
    }
}
