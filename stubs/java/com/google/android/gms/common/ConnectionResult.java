// Stand-in for Google Play services' ConnectionResult: the outcome of a Play services check or
// connection, as an error code. Connecting never fails here (see GoogleApiClient), so no result is
// ever made; the failure listeners only read its code.
package com.google.android.gms.common;

public abstract class ConnectionResult {

    public static final int SUCCESS = 0;

    public abstract int getErrorCode();
}
