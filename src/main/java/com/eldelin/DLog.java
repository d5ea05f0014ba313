/*
 * Android logging helpers that tag each entry with the simple class name of the passed object and
 * build the message with String.format, so msg follows format-string rules.
 */
package com.eldelin;

import android.util.Log;

public class DLog {

    static public void e(Object object, String msg, Object... args) {
        Log.e(object.getClass().getSimpleName(), String.format(msg, args));
    }

    static public void i(Object object, String msg, Object... args) {
        Log.i(object.getClass().getSimpleName(), String.format(msg, args));
    }

    static public void d(Object object, String msg, Object... args) {
        Log.d(object.getClass().getSimpleName(), String.format(msg, args));
    }
}
