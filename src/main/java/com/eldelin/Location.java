/*
 * Reports whether the app holds the fine-location runtime permission; it says nothing about
 * whether the device's location services are switched on.
 */
package com.eldelin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class Location {

    static public boolean isLocationEnabled(Context context) {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
