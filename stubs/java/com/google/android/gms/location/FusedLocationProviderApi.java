// Stand-in for Google Play services' fused location API: updates come from Android's own
// LocationManager (see LocationServices), so the location extra has LocationManager's key.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);
}
