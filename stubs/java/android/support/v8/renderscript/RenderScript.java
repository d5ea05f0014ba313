// Stand-in for the RenderScript support library's context: the scripts of this package run in plain
// Java on the calling thread, so there is nothing to set up or release.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
