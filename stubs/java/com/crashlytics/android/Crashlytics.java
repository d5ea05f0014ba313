// Stand-in for Crashlytics (crash reporting service): nothing is reported, but crash() still ends
// the app by throwing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static Crashlytics instance;

    public static synchronized Crashlytics getInstance() {
        if (instance == null)
            instance = new Crashlytics();
        return instance;
    }

    public void crash() {
        throw new RuntimeException("Crashlytics.crash() was called");
    }
}
