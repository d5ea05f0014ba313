// Stand-in for Google Play services' LocationServices: the fused location API here hands update
// requests on to Android's LocationManager of the client's Context.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(providerFor(locationManager),
                    request.getInterval(), request.getSmallestDisplacement(), callbackIntent);
        }
    };

    /**
     * Balanced power, the one priority asked for: the network, else GPS if that is enabled, else
     * passive.
     */
    private static String providerFor(LocationManager locationManager) {
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider))
                return provider;
        }
        return LocationManager.PASSIVE_PROVIDER;
    }
}
