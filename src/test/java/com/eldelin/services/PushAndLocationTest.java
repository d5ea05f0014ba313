/*
 * Robolectric tests that drive the app against the backend URL from TestSupport.backend(): GCM
 * registration and login sending the token, incoming GCM messages becoming notifications, and
 * location uploads from MainActivity, the location update service and the boot broadcast. Results
 * are checked on the server side by reading its debug state JSON, whose "users" and "locations"
 * arrays sentLocation and seedUser search. Asynchronous uploads are polled with
 * TestSupport.waitFor until the expected entry appears.
 */
package com.eldelin.services;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.eldelin.TestSupport;
import com.eldelin.activities.login.LoginActivity;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.util.Gcm;
import com.eldelin.util.User;
import com.google.android.gms.location.FusedLocationProviderApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // Runs before every test so that a user stored by one test does not carry into the next.
        User.invalidateUser(app);
    }

    @Test
    public void pushRegistrationLoginAndNotification() throws Exception {
        User user = User.getUser(app);
        user.setLanguage("en");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Registration finishes asynchronously, so the test waits for a non-empty token before
        // reading it.
        TestSupport.waitFor(() -> !Gcm.getGcmToken(app).isEmpty());
        // Captured once here so that the server's notification_token can later be compared with
        // exactly this value.
        String token = user.getGcmToken();

        login.findViewById(R.id.loginBtn).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) login.findViewById(R.id.email)).setText("seed@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("password1");
        login.findViewById(R.id.login_btn).performClick();
        // Polls the server's debug state until the seed user's stored notification_token equals
        // the token registered above.
        TestSupport.waitFor(() -> token.equals(seedUser().optString("notification_token")));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The logo URL replaces "/v1" in the backend URL with the media path, so the image is
        // served by the same server outside the API prefix.
        receive(new Intent().putExtra("logo", TestSupport.backend().replace("/v1", "/media/aroma-logo.png"))
                .putExtra("name", "Aroma").putExtra("text", "Coffee at half price"));
        // The notification is looked up by the tag "GcmIntentService" and id 123.
        Notification n = shadowOf(nm).getNotification("GcmIntentService", 123);
        assertEquals("Aroma", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coffee at half price", n.extras.getString(Notification.EXTRA_TEXT));
        // The last saved intent of the content PendingIntent is the one that opens, and it must
        // target MainActivity.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        // Clearing existing notifications first means a count of 0 afterwards proves that the
        // logo-less message posted none.
        nm.cancelAll();
        receive(new Intent().putExtra("name", "Aroma").putExtra("text", "no logo"));
        assertEquals(0, shadowOf(nm).size());
        // The wake lock taken while handling the message must be released once the message is
        // handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void mainActivitySendsExactFixAndRegistersFusedUpdates() throws Exception {
        // Logs in straight through the API with empty notification and Facebook tokens, skipping
        // the login screen.
        JSONObject login = TestSupport.call("POST", "/login",
                "email=seed@example.com&password=password1&notification_token=&facebook_token=").getJSONObject("user");
        User.storeLoginData(app, login.getString("access_token"), login.getString("expires"));
        app.getSharedPreferences("whats-new", Context.MODE_PRIVATE).edit().putBoolean("whats-new", true).commit();
        // Fine location is granted so that MainActivity goes on to request location updates
        // instead of asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // network location on: the fused updates (balanced power) take it, the exact fix takes GPS
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.4370, 24.7536, 20));
        // The latitude is compared as text: 59.4370 as a double prints as "59.437", which is the
        // string searched for.
        TestSupport.waitFor(() -> sentLocation("seed@example.com", "59.437"));

        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 58.3776, 26.7290, 500));
        // The network location reaches the app through the fused updates' PendingIntent, so the
        // started service is run by hand.
        runLocationService();
        TestSupport.waitFor(() -> sentLocation("seed@example.com", "58.3776"));

        // With the permission denied, a new MainActivity must show a dialog whose message is the
        // location_request string.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.location_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void bootRegistersLocationUpdates() throws Exception {
        // System.nanoTime makes the address unique per run, so the sign-up does not collide with
        // an account from an earlier run.
        String email = "boot" + System.nanoTime() + "@example.com";
        TestSupport.signUpAndStoreLogin(app, email);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast, so its receiver registers the
        // updates before a location is simulated.
        ShadowLooper.idleMainLooper();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 57.0, 25.0, 300));
        runLocationService();
        TestSupport.waitFor(() -> sentLocation(email, "57.0"));

        // a second fix handled before the first upload's reply: each reply releases its own hold
        LocationUpdateIntentService service = Robolectric.buildIntentService(LocationUpdateIntentService.class).create().get();
        service.onHandleIntent(LocationUpdateIntentService.getIntent(app).putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, fix(LocationManager.GPS_PROVIDER, 57.1, 25.0, 300)));
        // The first handling's wake lock is kept, because the second call replaces the latest wake
        // lock that ShadowPowerManager reports.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.onHandleIntent(LocationUpdateIntentService.getIntent(app).putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, fix(LocationManager.GPS_PROVIDER, 57.2, 25.0, 300)));
        // Passes only when the second location is uploaded and both wake locks are released, each
        // by its own reply.
        TestSupport.waitFor(() -> sentLocation(email, "57.2") && !first.isHeld() && !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // Stamps the location with the current time, so every simulated location carries a real
        // timestamp.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Runs the LocationUpdateIntentService that the fused location PendingIntent started. */
    private void runLocationService() {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // The next started service must be LocationUpdateIntentService; its onHandleIntent is then
        // called directly on the test thread.
        assertEquals(LocationUpdateIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(LocationUpdateIntentService.class, started).create().get().onHandleIntent(started);
    }

    /**
     * Scans the uploaded locations for one whose user and latitude string both match exactly;
     * "57.0" does not match "57.01".
     */
    private static boolean sentLocation(String email, String latitude) {
        try {
            JSONArray locations = debugState().getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject l = locations.getJSONObject(i);
                if (email.equals(l.getString("user")) && latitude.equals(l.getString("latitude"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any I/O or JSON error is rethrown as an AssertionError, so it fails the test.
            throw new AssertionError(e);
        }
    }

    /** Delivers a GCM message as Android does (an ordered broadcast) and runs the service it starts. */
    private void receive(Intent message) throws Exception {
        // The RECEIVE action plus the app's package as category is what a GCM receiver filters on;
        // a null permission leaves the broadcast unrestricted.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()), null);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        // on a worker thread, as IntentService runs it (Picasso refuses the main thread)
        Thread worker = new Thread(() -> service.onHandleIntent(started));
        worker.start();
        // Joining makes the test wait until the notification is posted before any assertion reads
        // it.
        worker.join();
    }

    /** The stand-in's GET /_debug/state (outside /v1). */
    private static JSONObject debugState() throws Exception {
        try (Scanner in = new Scanner(new URL(TestSupport.backend().replace("/v1", "/_debug/state")).openStream(), "UTF-8")) {
            // With "\A" as the delimiter, next() returns the whole response body as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static JSONObject seedUser() {
        try {
            JSONArray users = debugState().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if ("seed@example.com".equals(users.getJSONObject(i).getString("email"))) {
                    return users.getJSONObject(i);
                }
            }
            // Returns null when no user has the seed address.
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
