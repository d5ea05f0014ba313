package com.eldelin.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Obtains a GCM registration id and stores it through User. A new id is requested only when no
 * valid id is stored.
 */
public class Gcm {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final User user;
    private GoogleCloudMessaging gcm;
    private String gcmNotificationToken;
    private Activity activity;

    /**
     * Instances exist only inside registerGcm.
     */
    private Gcm(Activity context) {
        activity = context;
        user = User.getUser(context);
    }

    public static void registerGcm(Activity activity) {
        if (!checkPlayServices(activity)) {
            Log.i("GCM", "Play services not available!");
        }else {
            Gcm instance = new Gcm(activity);
            instance.gcm = GoogleCloudMessaging.getInstance(activity);
            instance.gcmNotificationToken = getGcmToken(activity);
            // An empty token means none is stored or the app version changed, so registration runs
            // again.
            if (instance.gcmNotificationToken.isEmpty()) {
                instance.registerGcmInBackground();
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(final Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Both failure branches return false. A recoverable error also shows the Play Services
            // dialog, whose result arrives with PLAY_SERVICES_RESOLUTION_REQUEST.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID or the app version has changed.
     */
    public static String getGcmToken(Context context) {
        User user = User.getUser(context);
        String registrationId = user.getGcmToken();
        // user.getGcmToken() must not return null here.
        if (registrationId.isEmpty()) {
            Log.i("LoginActivity", "GCM Registration not found.");
            return "";
        }
        // If the app was updated, the stored registration ID is not returned.
        int registeredVersion = user.getLatestInstalledAppVersion();
        int currentVersion = User.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("LoginActivity", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM service asynchronously and stores the
     * registration ID.
     */
    private void registerGcmInBackground() {
        // gcm.register blocks on the network, so it runs off the main thread. THREAD_POOL_EXECUTOR
        // keeps it from waiting behind AsyncTasks on the serial executor.
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity);
                    }
                    gcmNotificationToken = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + gcmNotificationToken;
                    user.storeGcmToken(gcmNotificationToken);
                    user.storeToPreferences("latestAppVersion", Integer.toString(User.getAppVersion(activity)));

                } catch (IOException ex) {
                    // On IOException nothing is stored, so the next registerGcm call tries again.
                    msg = "GCM registration error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (!msg.isEmpty()) {
                    Util.log("Registering gcm: " + msg);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
