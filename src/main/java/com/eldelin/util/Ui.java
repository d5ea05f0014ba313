/*
 * Loads a drawable resource, using the overload with a null theme above Lollipop and the
 * one-argument overload otherwise.
 */
package com.eldelin.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;

public class Ui {
    public static Drawable getDrawable(Context context, @DrawableRes int drawable) {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? context.getResources().getDrawable(drawable, null) :
                context.getResources().getDrawable(drawable);
    }
}
