/*
 * Static helpers shared across the app, grouped by concern: converting between ISO 8601 timestamp
 * strings, `Date` values and display strings; converting JSON arrays and objects to and from lists
 * and maps; image work (a Picasso blur transformation, a grayscale filter, bitmap sample sizing);
 * and device checks for network, NFC, the keyboard and an installed maps app. The class keeps no
 * mutable state beyond its shared date formatters. `logOut` and `finishLogout` work as a pair. The
 * access token is read from the login preferences before the server call, and those preferences
 * are cleared only after the server answers, so the order matters.
 */
package com.eldelin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.support.annotation.Nullable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.activities.login.LoginActivity;
import com.eldelin.app.R;
import com.eldelin.common.JsonHelper;
import com.eldelin.customviews.ProgressDialog;
import com.squareup.picasso.Transformation;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Name of the preferences file that holds the access token; `getAccessToken` reads it and
     * `finishLogout` clears it.
     */
    public static final String PREF_KEY_LOGIN = "com.eldelin.prefs.login";

    /**
     * Writes the same ISO form with milliseconds that `timestamptzToDate` parses, so a value
     * written by `dateToTimestamptz` can be read back.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
    private static final SimpleDateFormat dateToStringFormatter = new SimpleDateFormat("dd.MMMM.yyyy");
    private static final SimpleDateFormat dateToStringFormatter2 = new SimpleDateFormat("MMMM dd");
    private static final SimpleDateFormat dateToStringFormatter3 = new SimpleDateFormat("MMMM dd, yyyy");

    static {
        // The pattern ends in a literal 'Z', so the time must be written in UTC.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
        + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * The same email pattern without the `^` and `$` anchors, so it can be embedded in a larger
     * expression or used to find addresses inside text.
     */
    public static final String EMAIL_REGEX_ATOM = "[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})";

    public static final String WEBSITE_REGEX_ATOM = "(((http|https)://)|www\\.)+" +
            "([-a-zA-Z0-9+&@#/%?=~_|!:,;]+\\.?)+" +
            "[-a-zA-Z0-9+&@#/%=~_|]";

    /**
     * Unanchored: an optional leading group followed by two to five digit runs of 2 to 15 digits,
     * each optionally preceded by a hyphen or a non-newline space.
     */
    public static final String PHONE_NUMBER_REGEX_ATOM = "(((\\+)?[\\d^0]+)|([\\d^0]))?(([^\\S\\n]|-)?[0-9]{2,15}){2,5}";

    @Deprecated
    public static void log(CharSequence message) {
        if (message != null) {
            try {
                System.out.println("Walletly - " + message.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for null or empty input; a non-empty string that Joda's strict `dateTime()`
     * parser rejects makes it throw `IllegalArgumentException`, because nothing here catches that.
     */
    @Nullable public static Date timestamptzToDate(@Nullable String timestamptzAsString) {
        Date date = null;
        if (timestamptzAsString != null && !timestamptzAsString.isEmpty()) {
            // Parses ISO 8601 timestamps with Joda-Time
            DateTimeFormatter jodaFormatter = ISODateTimeFormat.dateTime();
            DateTime dateTime = jodaFormatter.parseDateTime(timestamptzAsString);
            date = dateTime.toDate();
        }
        return date;
    }

    /**
     * Converts a Date to a 'timestamptz' string
     */
    public static String dateToTimestamptz(Date date) {
        // Always formats in UTC (set in the static block), whatever the device time zone is.
        return formatter.format(date);
    }

    public static String md5(String s) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(StandardCharsets.UTF_8));
            // `BigInteger` with signum 1 keeps the digest positive, and `%032x` pads leading
            // zeros, so the result is always 32 hex digits; on `NoSuchAlgorithmException` the
            // method returns an empty string instead.
            result = String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String formatDate(Date d) {
        return dateToStringFormatter.format(d);
    }

    public static String offerDurationToString(Context context, String fromTimestampTz, @Nullable String toTimestampTz) {
        // Converts both strings with `timestamptzToDate`, so a null or empty `toTimestampTz`
        // becomes an open-ended range.
        return offerDurationToString(context, timestamptzToDate(fromTimestampTz), timestamptzToDate(toTimestampTz));
    }

    /**
     * Builds an offer range such as "Mar 3 - Jun 9, <year>" when both dates fall in the same year,
     * "Mar 3 <y1> - Jun 9 <y2>" across years, and "Mar 3 <y1> - ..." when there is no end date;
     * with no start date it returns " - ...". Month names come from the `months_short` array,
     * indexed by the zero-based `Calendar.MONTH`.
     */
    public static String offerDurationToString(Context context, Date fromDate, @Nullable Date toDate) {

        String fromDateString = "";
        String toDateString = "...";

        if (fromDate != null) {

            // Stays false unless an end date exists and shares the start year; only then does the
            // start part drop its year.
            boolean isTheSameYear = false;
            Calendar fromDateCal = Calendar.getInstance();
            fromDateCal.setTime(fromDate);

            if (toDate != null) {
                Calendar toDateCal = Calendar.getInstance();
                toDateCal.setTime(toDate);
                isTheSameYear = fromDateCal.get(Calendar.YEAR) == toDateCal.get(Calendar.YEAR);

                // The same-year form puts a comma before the year; the other form does not.
                if (isTheSameYear) {
                    toDateString = String.format("%s %d, %d",
                            context.getResources().getStringArray(R.array.months_short)[toDateCal.get(Calendar.MONTH)],
                            toDateCal.get(Calendar.DAY_OF_MONTH), toDateCal.get(Calendar.YEAR));
                } else {
                    toDateString = String.format("%s %d %d",
                            context.getResources().getStringArray(R.array.months_short)[toDateCal.get(Calendar.MONTH)],
                            toDateCal.get(Calendar.DAY_OF_MONTH), toDateCal.get(Calendar.YEAR));
                }
            }

            if (isTheSameYear) {
                fromDateString = String.format("%s %d",
                        context.getResources().getStringArray(R.array.months_short)[fromDateCal.get(Calendar.MONTH)],
                        fromDateCal.get(Calendar.DAY_OF_MONTH));
            } else {
                fromDateString = String.format("%s %d %d",
                        context.getResources().getStringArray(R.array.months_short)[fromDateCal.get(Calendar.MONTH)],
                        fromDateCal.get(Calendar.DAY_OF_MONTH), fromDateCal.get(Calendar.YEAR));
            }
        }

        return String.format("%s - %s", fromDateString, toDateString);
    }

    public static String messageDateToString(Date date) {
        return dateToStringFormatter3.format(date);
    }

    public static String postCommentDateToString(Date date, Context context) {

        // No placeholders appear in these patterns, so the string argument has no effect and the
        // patterns stay `dd.MM.yy` and `HH:mm`.
        String format1 = String.format("dd.MM.yy", context.getString(R.string.post_comment_time));
        String format2 = String.format("HH:mm", context.getString(R.string.post_comment_time));

        SimpleDateFormat df1 = new SimpleDateFormat(format1);
        SimpleDateFormat df2 = new SimpleDateFormat(format2);

        String date_s = df1.format(date);
        String time_s = df2.format(date);

        // Places the localized `post_comment_time` word between the date and the time, e.g.
        // "05.03.21 <word> 14:07".
        return String.format("%s %s %s", date_s, context.getString(R.string.post_comment_time), time_s);
    }

    public static String birthdayDateToString(Date date) {
        SimpleDateFormat df1 = new SimpleDateFormat("dd MMMM yyyy");

        return df1.format(date);
    }

    public static String dateToDDMMYYYY(Date date) {
        String result = "";

        // Any formatting exception, such as a null date, yields an empty string.
        try {
            SimpleDateFormat df1 = new SimpleDateFormat("dd.MM.yyyy");
            result = df1.format(date);
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Produces year-month-day without zero padding. `Calendar.MONTH` is zero-based, so March reads
     * as 2 and the increment makes it 3; March 5 gives "...-3-5", not "...-03-05".
     */
    public static String dateToApiDate(Date date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        month++;
        int day = c.get(Calendar.DAY_OF_MONTH);

        String apiDate = String.format( "%d-%d-%d", year, month, day);
        return apiDate;
    }

    public static ArrayList<JSONObject> jsonArrayToList(JSONArray jsonArray) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Only `JSONException` is caught; such elements are logged and skipped, so the
                    // list can be shorter than the array.
                    result.add((JSONObject) jsonArray.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static Map<String, String> jsonObjToMap(JSONObject obj) {
        Map<String, String> result = new HashMap<>();
        Iterator<String> keysIterator = obj.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            // Each value is read as a string through `JsonHelper`, with "" passed as the fallback.
            result.put(key, JsonHelper.getString(obj, key, ""));
        }
        return result;
    }

    public static JSONArray listToJsonArray(List<JSONObject> objects) {
        JSONArray result = new JSONArray();
        for (JSONObject obj : objects) {
            result.put(obj);
        }
        return result;
    }

    /**
     * Picasso transformation that scales the source to 200x200, ignoring its aspect ratio, and
     * blurs it at radius 25. The fixed key lets Picasso cache blurred results separately from
     * unblurred ones.
     */
    public static Transformation getBlurTransformation(final Context context) {

        return new Transformation() {

            @Override public Bitmap transform(Bitmap source) {
                Bitmap result = blur(context, Bitmap.createScaledBitmap(source, 200, 200, false), 25f);
                // Picasso expects a transformation that returns a new bitmap to recycle the
                // source; the scaled copy made above is what gets blurred.
                source.recycle();
                return result;
            }

            @Override public String key() {
                return "blurTransformation";
            }
        };
    }

    public static ColorFilter getGrayOverlayColorFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 maps every colour to its gray level.
        matrix.setSaturation(0f);
        ColorMatrixColorFilter result = new ColorMatrixColorFilter(matrix);
        return result;
    }

    /**
     * Blurs a copy of the bitmap with RenderScript's intrinsic blur.
     * Returns the original bitmap if blurring fails.
     */
    private static Bitmap blur(Context context, Bitmap image, float blurRadius) {

        Bitmap resultBitmap;
        RenderScript renderScript = null;
        try {
            // The copy must be mutable, because the blurred pixels are written into it while
            // `image` stays the input.
            resultBitmap = image.copy(image.getConfig(), true);

            renderScript = RenderScript.create(context);
            Allocation input_allocation = Allocation.createFromBitmap(renderScript, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output_allocation = Allocation.createTyped(renderScript, input_allocation.getType());

            // `U8_4` is a four-byte-per-pixel element, matching an ARGB_8888 bitmap.
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // `ScriptIntrinsicBlur` accepts radii up to 25, which is the value that
            // `getBlurTransformation` passes.
            blurScript.setRadius(blurRadius);
            blurScript.setInput(input_allocation);
            blurScript.forEach(output_allocation);
            output_allocation.copyTo(resultBitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
            resultBitmap = image;
        } finally {
            // Runs on success and on failure, so the RenderScript context is released even when
            // blurring throws.
            if (renderScript != null) renderScript.destroy();
        }

        return resultBitmap;
    }

    /**
     * Picks the largest power-of-two sample size that keeps both halved dimensions above
     * `maxSize`. For example, 4000x3000 with `maxSize` 500 gives halves 2000 and 1500: at 1 both
     * exceed 500, so it doubles to 2; at 2 they are 1000 and 750, so it doubles to 4; at 4 they
     * are 500 and 375, and 500 is not above 500, so it returns 4, which decodes to 1000x750.
     * Expects `options` to come from a bounds-only decode, so that `outHeight` and `outWidth` are
     * filled in.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > maxSize || width > maxSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > maxSize && (halfWidth / inSampleSize) > maxSize) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static boolean isEmail(String emailString) {
        // `matches` requires the whole string to match; a null argument throws.
        return emailString.matches(EMAIL_REGEX);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Treats a network that is still connecting as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static void openKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft input instead of showing it outright; `SHOW_FORCED` keeps it open until
        // it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void closeKeyboard(Context context, View vForKeyboardController) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view supplies the window token, so it must be attached to a window for the hide call
        // to find the keyboard.
        imm.hideSoftInputFromWindow(vForKeyboardController.getWindowToken(), 0);
    }

    public static boolean isGoogleMapsInstalled(Context context) {
        try {
            // Throws `NameNotFoundException` when the package is absent; that exception is the
            // only signal used for "not installed".
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void logOut(Activity activity) {

        // The user is marked logged out locally before the server is contacted.
        User.setLoggedIn(false);

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        try {
            // Showing a dialog on a finishing activity can fail; any exception is only logged, so
            // logout continues.
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unauthorized, error and success all lead to finishLogout, so local logout completes
        // whatever the server answers, also when the activity is already finishing.
        AppManager appManager = AppManager.create(activity.getApplicationContext(), new Api.UnauthorizedHandler() {
            @Override public void didReceiveUnauthorized() {
                finishLogout(activity, progressDialog);
            }
        }, getAccessToken(activity));
        appManager.logout(new AppManager.ApiRequest<JSONObject>() {

            @Override public void didReceiveError(JSONObject errorJson) {
                finishLogout(activity, progressDialog);
            }

            @Override public void didReceiveData(JSONObject data) {
                finishLogout(activity, progressDialog);
            }
        });
    }

    private static void finishLogout(Activity activity, ProgressDialog progressDialog) {

        // Clears the login, API cache and current-user preference files; `apply` writes them
        // asynchronously.
        activity.getSharedPreferences(PREF_KEY_LOGIN, Context.MODE_PRIVATE).edit().clear().apply();
        activity.getSharedPreferences("api-cache", Context.MODE_PRIVATE).edit().clear().apply();
        activity.getSharedPreferences("me-user", Context.MODE_PRIVATE).edit().clear().apply();

        // The dialog is dismissed only while the activity is still alive.
        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }

        User.invalidateUser(activity);

        // `NEW_TASK` together with `CLEAR_TASK` removes the existing back stack, so Back from the
        // login screen cannot return to signed-in screens.
        Intent intent = new Intent(activity, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(PREF_KEY_LOGIN, Context.MODE_PRIVATE).getString("access_token", null);
    }

    public static boolean isNfcCapable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isNfcTurnedOn(Context context) {
        // Short-circuits on devices without NFC, where `getDefaultAdapter` has no adapter to
        // return.
        return isNfcCapable(context)
                && NfcAdapter.getDefaultAdapter(context).isEnabled();
    }

    public static void showAlert(Context context, @Nullable Integer title, int message) {
        // Uses the default OK label and no listener, so the button only closes the dialog.
        showAlert(context, title, message, null, null);
    }

    /**
     * `title` and `message` are string resource ids; a null title leaves the dialog untitled. The
     * `positiveButton` label is placed on the neutral button.
     */
    public static void showAlert(Context context, @Nullable Integer title, int message, @Nullable String positiveButton, @Nullable DialogInterface.OnClickListener clickListener) {
        if (positiveButton == null)
            positiveButton = context.getString(R.string.ok);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(positiveButton, clickListener);
        if (title != null)
            alertBuilder.setTitle(title);
        alertBuilder.create().show();
    }
}
