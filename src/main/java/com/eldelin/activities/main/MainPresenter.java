/*
 * Presenter that drives MainView from server data and location. Constructing it may start
 * background tracking: a GoogleApiClient connects asynchronously and, once connected, registers
 * fused location updates delivered to LocationUpdateIntentService. A location-listening flag on
 * User prevents repeat registration. getMe asks AppManager for user data and, if a view is still
 * attached, redirects, re-renders or shows the hint. getExactLocationAndSendUpdate takes a one-off
 * GPS or network fix and sends it to the server when it is accurate enough.
 */
package com.eldelin.activities.main;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.eldelin.AppManager;
import com.eldelin.BasePresenter;
import com.eldelin.Location;
import com.eldelin.app.R;
import com.eldelin.services.LocationUpdateIntentService;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import org.json.JSONObject;

public class MainPresenter extends BasePresenter<MainView> implements IMainPresenter {

    /**
     * Kept in a field so onConnected can pass the connected client to requestLocationUpdates.
     */
    private GoogleApiClient googleApiClient;

    public MainPresenter(Context context) {
        User user = User.getUser(context);
        // Registers only for a logged-in user with location enabled and no registration already
        // recorded on the User.
        if (User.isLoggedIn() && Location.isLocationEnabled(context) && !user.isLocationListeningStarted()) {
            registerLocationListening(context, user);
        }
    }

    private void registerLocationListening(final Context context, final User user) {
        Log.i(getClass().getSimpleName(), "registerLocationListening ");

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.i(getClass().getSimpleName(), "locationListening onConnected ");

                // Balanced power, with updates no more than once a minute and only after moving at
                // least 250 m.
                LocationRequest locationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(60 * 1000)
                        .setFastestInterval(60 * 1000)
                        .setSmallestDisplacement(250);

                // Request code 123 with FLAG_UPDATE_CURRENT makes repeated registrations reuse one
                // PendingIntent. Updates start LocationUpdateIntentService rather than calling
                // this presenter.
                PendingIntent locationUpdatePendingIntent = PendingIntent.getService(context, 123,
                        LocationUpdateIntentService.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdatePendingIntent);
                // The flag is set only if a view is attached at this moment; otherwise it stays
                // false and the next presenter created registers again.
                if (isViewAttached())
                    user.setLocationListeningStarted(true);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // Clearing the flag lets a later presenter retry; when no view is attached the
                // flag is left as it was.
                if (isViewAttached()) {
                    user.setLocationListeningStarted(false);
                    Log.d(getClass().getSimpleName(), "Registering FusedLocationApi connection suspended.");
                }
            }
        };

        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Same handling as a suspension: clear the flag so a later presenter retries.
                if (isViewAttached()) {
                    Log.d(getClass().getSimpleName(), "google api connectioncallback - onConnectionFailed. " + result.getErrorCode() + ": " + result.toString());
                    user.setLocationListeningStarted(false);
                }
            }
        };

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();

        // Returns at once; the callbacks above run when the connection succeeds, is suspended or
        // fails.
        googleApiClient.connect();
    }

    @Override
    public void getMe() {
        System.out.println("MainPresenter.getMe getAppManager() = " + getAppManager());
        getAppManager().me(new AppManager.ApiRequest<Boolean>() {
            @Override
            public void didReceiveError(JSONObject error) {
                super.didReceiveError(error);

                Util.log("MainActivity doMe error: " + error.toString());
            }

            @Override
            public void didReceiveData(Boolean updateUi) {
                super.didReceiveData(updateUi);

                // The response can arrive after the activity has gone, so every view call is
                // guarded.
                if (isViewAttached()) {
                    if (getUser().forceUpdate)
                        getView().showAlert(R.string.force_update, R.string.force_update_text);

                    // With no cards the user is sent to the business list and nothing below runs,
                    // so the hint is not shown either.
                    if (getUser().cardIds.isEmpty()) {
                        getView().showBusinessList(null);
                        return;
                    }

                    // Re-renders when the server reports a change or nothing has been rendered
                    // yet. updateCards then sets the filled flag, so a later call that reports no
                    // change skips this block.
                    if (updateUi || !getView().isUiFilled()) {
                        getView().updateOffers();
                        getView().updateCards();
                    }

                    // Shown only once and only when there are offers; the seen flag is stored
                    // before the dialog opens.
                    if (!getUser().offerIds.isEmpty() && getView().isFirstTime()) {
                        getView().setFirstTimeSeen();
                        getView().showHintDialog();
                    }
                }
            }
        });
    }

    @Override
    public void getExactLocationAndSendUpdate(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Requires the GPS provider to be enabled; otherwise the method only logs.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(android.location.Location newLocation) {
                    // Every fix goes to User.updateLocation whatever its accuracy, and its result
                    // decides whether the server is told.
                    boolean locationUpdated = User.updateLocation(context, newLocation);

                    if (newLocation.hasAccuracy()) {
                        // A fix counts only if its reported accuracy is under 100 m. A 35 m fix is
                        // sent (if User reported an update) and ends listening; a 150 m fix, or
                        // one without accuracy, leaves the listener waiting for the other provider
                        // or the timeout.
                        if (newLocation.getAccuracy() < 100) {
                            if (locationUpdated)
                                if (isViewAttached()) {
                                    getAppManager().updateLocation(Double.toString(newLocation.getLatitude()), Double.toString(newLocation.getLongitude()), null);
                                }

                            // got a good location, stop listening for now
                            locationManager.removeUpdates(this);
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // ask both providers once and stop listening after 7 seconds
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            // A null Looper delivers callbacks on the calling thread's looper. One listener serves
            // both providers, so removeUpdates after the first accurate fix stops both.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            // Posted to the main looper; after 7000 ms the listener is removed whether or not a
            // fix arrived.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(locationListener);
                }
            }, 7000);

        } else Log.i(getClass().getSimpleName(), "getExactLocationAndSendUpdate provider disabled");
    }
}
