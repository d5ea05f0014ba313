// Stand-in for Fabric's set-up entry point: there is no crash reporting service here, so the kits
// need no starting and nothing is kept.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
