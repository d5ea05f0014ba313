// Stand-in for the Facebook SDK's set-up entry point: keeps the application context, whose shared
// preferences hold the signed-in test person (see AccessToken and Profile), as the real SDK keeps
// its session across app starts.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized SharedPreferences getPreferences() {
        return applicationContext.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
    }
}
