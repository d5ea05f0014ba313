// Stand-in for Google Play services' LocationServices: the fused location API here hands update
// requests on to Android's LocationManager of the client's Context.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(providerFor(locationManager, request.getPriority()),
                    request.getInterval(), request.getSmallestDisplacement(), callbackIntent);
        }
    };

    /**
     * GPS for high accuracy, the network for balanced or low power, passive for no power. When the
     * chosen one of GPS and network is disabled the other is used if enabled, then passive.
     */
    private static String providerFor(LocationManager locationManager, int priority) {
        if (priority == LocationRequest.PRIORITY_NO_POWER)
            return LocationManager.PASSIVE_PROVIDER;
        String[] candidates = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String provider : candidates) {
            if (locationManager.isProviderEnabled(provider))
                return provider;
        }
        return LocationManager.PASSIVE_PROVIDER;
    }
}
