/*
 * Thin wrappers that each start one Picasso image load through the shared Picasso.with(ctx)
 * instance. Most overloads treat a null or empty URL as having no image: they load a null path,
 * which sends no request and shows the placeholder color. Every overload catches any exception
 * thrown while building or starting the request and calls Crashlytics.crash(), which throws a new
 * exception in place of the caught one.
 */
package com.eldelin.util;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.eldelin.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

public class PicassoUtil {

    /**
     * A null transformation makes transform() throw, and calling into(view) off the main thread
     * throws too; both end in the crash call.
     */
    public static void loadImage(Context ctx, String url, Transformation transformation, ImageView view) {
        try {
            if(!TextUtils.isEmpty(url))
                Picasso.with(ctx)
                        .load(url)
                        .transform(transformation)
                        .into(view);
            else
                Picasso.with(ctx)
                        .load((String) null)
                        .placeholder(R.color.image_load_placeholder)
                        .transform(transformation)
                        .into(view);
        } catch (Exception e) {
            Crashlytics.getInstance().crash();
        }
    }

    public static void loadImage(Context ctx, String url, ImageView view) {
        try {
            if(!TextUtils.isEmpty(url))
                Picasso.with(ctx)
                        .load(url)
                        .into(view);
            else
                Picasso.with(ctx)
                        .load((String) null)
                        .placeholder(R.color.image_load_placeholder)
                        .into(view);
        } catch (Exception e) {
            Crashlytics.getInstance().crash();
        }
    }

    /**
     * Loads the image resized to size x size pixels.
     * @param ctx
     * @param url
     * @param size
     * @param view
     */
    public static void loadImage(Context ctx, String url, int size, ImageView view) {
        try {
            // Only the URL branch is resized to size x size; the empty-URL branch applies no
            // resize.
            if(!TextUtils.isEmpty(url))
                Picasso.with(ctx)
                        .load(url)
                        .resize(size, size)
                        .into(view);
            else
                Picasso.with(ctx)
                        .load((String) null)
                        .placeholder(R.color.image_load_placeholder)
                        .into(view);
        } catch (Exception e) {
            Crashlytics.getInstance().crash();
        }
    }

    public static void loadImage(Context ctx, int drawableId, Transformation transformation, ImageView view) {
        // There is no empty check here: the resource id is always loaded with the transformation.
        // An id of 0 makes load() throw and reaches crash().
        try {
            Picasso.with(ctx)
                    .load(drawableId)
                    .transform(transformation)
                    .into(view);
        } catch (Exception e) {
            Crashlytics.getInstance().crash();
        }
    }

    public static void loadImage(Context ctx, String url, String stableKey, ImageView view) {
        try {
            // stableKey replaces the URL as Picasso's cache key, so different URLs with the same
            // key share one cached image.
            if(!TextUtils.isEmpty(url))
                Picasso.with(ctx)
                        .load(url)
                        .stableKey(stableKey)
                        .placeholder(R.color.image_load_placeholder)
                        .into(view);
            else
                Picasso.with(ctx)
                        .load((String) null)
                        .placeholder(R.color.image_load_placeholder)
                        .into(view);
        } catch (Exception e) {
            Crashlytics.getInstance().crash();
        }
    }

    public static void loadImage(Context ctx, String url, @DrawableRes int placeholder, Transformation transformation, ImageView view) {
        try {
            // With no URL this loads the placeholder resource itself as the image, so the
            // transformation is applied to it as well.
            if(!TextUtils.isEmpty(url))
                Picasso.with(ctx)
                        .load(url)
                        .placeholder(placeholder)
                        .transform(transformation)
                        .into(view);
            else
                Picasso.with(ctx)
                        .load(placeholder)
                        .placeholder(placeholder)
                        .transform(transformation)
                        .into(view);
        } catch (Exception e) {
            Crashlytics.getInstance().crash();
        }
    }

    /**
     * Delivers the result to a Target callback instead of a view. Picasso holds targets weakly, so
     * the caller must keep its own reference.
     */
    public static void loadImage(Context ctx, String url, Target target) {
        try {
            if(!TextUtils.isEmpty(url))
                Picasso.with(ctx)
                        .load(url)
                        .into(target);
            else
                Picasso.with(ctx)
                        .load((String) null)
                        .placeholder(R.color.image_load_placeholder)
                        .into(target);
        } catch (Exception e) {
            Crashlytics.getInstance().crash();
        }
    }
}
