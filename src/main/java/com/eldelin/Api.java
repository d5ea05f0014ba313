/*
 * Wraps a JSON web API for the app: each public method maps an action to a resource path, an HTTP
 * method and form parameters, then passes them to the private api() overloads. The api() method
 * builds the URL, serves any cached GET response at once, and runs the request on a background
 * thread through request() and createRequestMethod(). On the main thread it caches new GET bodies,
 * routes HTTP 401 errors to the UnauthorizedHandler, and passes data or errors to an optional
 * Returnable. The cache is a SharedPreferences file shared by all instances and keyed by path plus
 * method, so changing the access token does not clear it.
 */
package com.eldelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldelin.app.R;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Api {
    public static final String GET = "GET";
    public static final String POST = "POST";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";
    /**
     * Name of the SharedPreferences file holding cached GET responses; it is public so other code
     * can open or clear the same file.
     */
    public static final String PREF_KEY_API_CACHE = "api-cache";

    private final String ENCODING = "UTF-8";
    private final String API_URL = Config.devStatus.url;

    /**
     * Also decides UI behaviour: the no-connection dialog only appears when this is an Activity,
     * and results are dropped when it is a BaseActivity that is finishing.
     */
    private final Context context;
    /**
     * Called without a null check whenever a response carries error code 401, so it must be
     * non-null.
     */
    private final UnauthorizedHandler unauthorizedHandler;
    private String userAgent;
    /**
     * When non-null, every request gets a "?" in its path and an access_token query parameter;
     * null sends requests without one.
     */
    private String accessToken;

    public Api(Context context, UnauthorizedHandler unauthorizedHandler, String apiToken) {
        this.context = context;
        this.unauthorizedHandler = unauthorizedHandler;
        this.accessToken = apiToken;

        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String vendor = Build.MANUFACTURER;
        String model = Build.MODEL;
        String os = "Android";
        String osVersion = Build.VERSION.RELEASE;

        // This yields a string like "Eldelin/<versionName> (<manufacturer>; <model>; Android;
        // <release>)". The version falls back to "unknown" when package info cannot be read.
        userAgent = String.format("Eldelin/%s (%s; %s; %s; %s)", version, vendor, model, os, osVersion);
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    /**
     * Takes effect for the next request built; the cache is not cleared, because cache keys leave
     * the token out.
     */
    public void setAccessToken(String apiToken) {
        accessToken = apiToken;
    }

    public void me(Api.Returnable returnable) {
        api("/me", GET, null, returnable);
    }

    /**
     * The list capacity is only an initial size and grows to hold all eight pairs.
     */
    public void updateMe(String country, String language, String gender,
                         String firstName, String lastName, String birthday,
                         String phoneCountry, @Nullable String phoneNumber,
                         Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(4);
        params.add(new BasicNameValuePair("country", country));
        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("gender", gender));
        params.add(new BasicNameValuePair("first_name", firstName));
        params.add(new BasicNameValuePair("last_name", lastName));
        params.add(new BasicNameValuePair("birthday", birthday));
        // Both phone fields are sent only when a number is given; phoneCountry is ignored when
        // phoneNumber is null.
        if(phoneNumber != null){
            params.add(new BasicNameValuePair("phone_country", phoneCountry));
            params.add(new BasicNameValuePair("phone_number", phoneNumber));
        }

        api("/me", POST, params, returnable);
    }

    public void updatePassword(String oldPassword, String newPassword, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("password", oldPassword));
        params.add(new BasicNameValuePair("new_password", newPassword));

        api("/me/password", POST, params, returnable);
    }

    /**
     * Both token pairs are added even when a token is null; the form encoder decides how a null
     * value is written.
     */
    public void login(String email, String password, String gcmNotificationToken, String fbToken, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("notification_token", gcmNotificationToken));
        params.add(new BasicNameValuePair("facebook_token", fbToken));


        api("/login", POST, params, returnable);
    }

    /**
     * The email travels under the key "forgot", and the true flag shows the no-connection dialog
     * if the device is offline.
     */
    public void forgotPassword(String email, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("forgot", email));
        api("/forgot", POST, params, returnable, true);
    }

    public void signup(String country, String language, String gender, String email,
                       String password, String gcmNotificationToken,String fbToken, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(7);
        params.add(new BasicNameValuePair("country", country));
        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("gender", gender));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("notification_token", gcmNotificationToken));
        params.add(new BasicNameValuePair("facebook_token", fbToken));


        api("/signup", POST, params, returnable, true);
    }

    @Deprecated
    public void getBusinesses(Api.Returnable returnable) {
        api("/businesses", GET, returnable);
    }

    public void getBusiness(int businessId, Api.Returnable returnable) {
        api(String.format("/businesses/%d", businessId), GET, returnable);
    }

    public void getBusinessLocations(int businessId, Api.Returnable returnable) {
        api(String.format("/businesses/%d/locations", businessId), GET, returnable);
    }

    public void joinBusiness(int businessId, String number, String type, String metadata, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        // A null or blank number leaves the pair out entirely; otherwise spaces are stripped, so
        // "12 34 56" is sent as "123456".
        if(number != null && ! number.trim().isEmpty()) {
            params.add(new BasicNameValuePair("number", number.replace(" ", "")));
        }
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("metadata", metadata));

        api(String.format("/businesses/%d/join", businessId), POST,  params, returnable, true);
    }

    public void facebookConnect(String fbToken, Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("token", fbToken));
        api("/me/facebook", POST, params, returnable, true);
    }

    /**
     * Sends an empty list, so createRequestMethod appends nothing to the DELETE URL.
     */
    public void facebookDisconnect(Api.Returnable returnable) {
        api("/me/facebook", DELETE, new ArrayList<>(), returnable, true);
    }

    public void updateLocation(String latitude, String longitude, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("latitude", latitude));
        params.add(new BasicNameValuePair("longitude", longitude));
        api("/me/location", POST, params, returnable);
    }

    /**
     * Passes an empty list instead of using the three-argument overload only so that
     * internetMandatory can be true.
     */
    public void identify(String uuid, Api.Returnable returnable){
        api(String.format("/identify/%s", uuid), GET, new ArrayList<>(), returnable, true);
    }

    public void logout(Api.Returnable returnable){
        api("/logout", GET, returnable);
    }

    /**
     * String.format with no arguments returns the path unchanged.
     */
    public void isPhoneVerificationCodeCorrect(String code, Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("code", code));
        api(String.format("/me/phone/verify"), POST, params, returnable, true);
    }

    /**
     * Fire-and-forget: the null callback means no result is reported, and request() shows no
     * offline dialog because callback is false and internetMandatory is false.
     */
    public void sendStatisticsBusinessView(int businessId) {
        String[] location = User.getLocation(context);
        // Both latitude and longitude from User.getLocation must be non-empty; otherwise nothing
        // is sent and only an error is logged.
        if(!TextUtils.isEmpty(location[0]) && !TextUtils.isEmpty(location[1])) {
            List<NameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("latitude", location[0]));
            params.add(new BasicNameValuePair("longitude", location[1]));
            api(String.format("/statistics/businesses/%d", businessId), PUT, params, null);
        }
        else {
            DLog.e(this, "No location info when sendStatisticsBusinessView. Not sending statistics");
        }
    }

    public void sendStatisticsCardView(int cardId) {
        String[] location = User.getLocation(context);
        if(!TextUtils.isEmpty(location[0]) && !TextUtils.isEmpty(location[1])) {
            List<NameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("latitude", location[0]));
            params.add(new BasicNameValuePair("longitude", location[1]));
            api(String.format("/statistics/cards/%d", cardId), PUT, params, null);
        } else {
            DLog.e(this, "No location info when sendStatisticsCardView. Not sending statistics");
        }
    }
    public void sendStatisticsPostView(int postId) {
        String[] location = User.getLocation(context);
        if(!TextUtils.isEmpty(location[0]) && !TextUtils.isEmpty(location[1])) {
            List<NameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("latitude", location[0]));
            params.add(new BasicNameValuePair("longitude", location[1]));
            api(String.format("/statistics/offers/%d", postId), PUT, params, null);
        } else {
            DLog.e(this, "No location info when sendStatisticsPostView. Not sending statistics");
        }
    }

    /**
     * The boolean is sent as "1" or "0" in the form body of a PUT.
     */
    public void subscribeNotifications(int businessId,boolean subscribe, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("subscribe", subscribe ? "1" : "0"));
        api(String.format("/businesses/%d/notification", businessId), PUT, params, returnable);
    }

    public void subscribeNewsletter(int businessId, boolean subscribe, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("subscribe", subscribe ? "1" : "0"));
        api(String.format("/businesses/%d/newsletter", businessId), PUT, params, returnable);
    }

    /**
     * Unlike the other subscribe methods, this one uses POST to the metadata resource, with the
     * setting named in "field" and the flag in "value".
     */
    public void subscribeReceipts(int businessId, boolean subscribe, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(2);

        params.add(new BasicNameValuePair("field", "email_receipt"));
        params.add(new BasicNameValuePair("value", subscribe ? "1" : "0"));

        api(String.format("/businesses/%d/metadata", businessId), POST, params, returnable);

    }

    public void subscribeOfferCategory(int businessId, int categoryId, boolean subscribe, Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("subscribe", subscribe ? "1" : "0"));
        api(String.format("/businesses/%d/offers/categories/%d", businessId, categoryId), PUT, params, returnable);
    }

    /**
     * Because these are GET parameters, they become part of the path and so of the cache key; list
     * and category responses are cached separately.
     */
    public void getBusinessesByList(Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("show", "list"));
        api(String.format("/businesses"), GET, params, returnable);
    }
    public void getBusinessesByCategories(Api.Returnable returnable) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("show", "categories"));
        api(String.format("/businesses"), GET, params, returnable);
    }

    public void getSticker(String uuid, Returnable returnable) {
        api(String.format("/uuid/stickers/%s", uuid), GET, returnable);
    }

    public void getVoucher(String uuid, Returnable returnable) {
        // Marked internetMandatory, unlike getSticker, so an offline failure shows the connection
        // dialog.
        api(String.format("/uuid/vouchers/%s", uuid), GET, new ArrayList<>(), returnable, true);
    }



    /**
     * Shortest form: no parameters, and internetMandatory false.
     */
    private void api(final String resource, final String method, @Nullable final Api.Returnable cb) {
        api(resource, method, new ArrayList<>(), cb);
    }

    /**
     * Uses internetMandatory false, so the offline dialog appears only for non-GET requests that
     * have a callback.
     */
    private void api(final String resource, final String method, final List<NameValuePair> params, @Nullable final Api.Returnable cb) {
        api(resource, method, params, cb, false);
    }

    /**
     * internetMandatory makes a network failure while offline show the connection dialog on an
     * activity regardless of method or callback.
     */
    private void api(final String resource, final String method, final List<NameValuePair> params, @Nullable final Api.Returnable cb, final boolean internetMandatory) {
        // hack: if use access token, then add the "?" already in resource
        // that api() can takeout access token if it caches it
        String path = resource;
        // The "?" is added when a token is set or GET parameters follow. The cache key is built
        // from this path before the token is appended, so it stays the same when the token
        // changes. For example, show=list gives the key "/businesses?show=list&-GET".
        if(accessToken != null || (method.equals(GET) && params != null && !params.isEmpty())){
            path +="?";
            // GET parameters are written into the path as given, each followed by "&", so the
            // token or the end of the URL comes right after them.
            if(method.equals(GET) && params != null) {
                for (NameValuePair nvp : params) {
                    path += String.format("%s=%s&", nvp.getName(), nvp.getValue());
                }
            }
        }
        // The path without the token, used for both the log line and the cache key.
        final String finalPath = path;

        final String url;
        // With a token, the path already ends in "?" or "&", so "access_token=" can be appended
        // directly. Example: "/me" becomes "/me?access_token=T".
        if(accessToken != null) {
            url = String.format("%s%saccess_token=%s", API_URL, finalPath, accessToken);
        } else {
            url = String.format("%s%s", API_URL, path);
        }

        // the access token and parameter values are kept out of the log
        Util.log(String.format("API %s request: %s%s, params: %d", method, API_URL, finalPath, (params == null ? 0 : params.size())));

        // The cached copy reaches the callback synchronously on the calling thread, before the
        // network request starts; the fresh result may follow later from onPostExecute.
        if (method.equals(GET)) {
            // give cache immediately on the thread
            getFromCache(finalPath, method, cb);
        }

        // Runs on the shared thread pool, so several requests can be in flight at once and their
        // callbacks can arrive in any order.
        new AsyncTask<Object, Object, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... args) {
                return request(url, method, params, (cb != null), internetMandatory);
            }

            @Override
            protected void onPostExecute(JSONObject result) {

                // A result for a finishing activity is dropped completely: no callback, no error
                // handling and no cache update.
                if (context instanceof BaseActivity && ((BaseActivity) context).isFinishing()) {
                    return;
                }

                try {
                    // request() always returns a JSONObject, so result is never null here.
                    if (! result.has("error")) {
                        if (method.equals(GET)) {
                            // see if the cache has updated and update the ui thread if needed
                            if (! isInCache(finalPath, method, result) && result.length() > 0) {
                                storeToCache(finalPath, method, result);

                                // give backend response to ui
                                if (cb != null) {
                                    cb.didReceiveData(result);
                                }
                            }
                        } else {
                            // and give it
                            if (cb != null) {
                                cb.didReceiveData(result);
                            }
                        }
                    } else {
                        // Passes the inner error object to the callback; a body whose "error"
                        // value is not an object throws JSONException, and nothing reaches the
                        // caller.
                        final JSONObject error = result.getJSONObject("error");

                        // getString turns a numeric code into text, so both the numeric 401 from
                        // request() and a string "401" in a server body match. The callback is not
                        // told about a 401.
                        if (error.getString("code").trim().equalsIgnoreCase("401")) {
                            unauthorizedHandler.didReceiveUnauthorized();
                        } else {
                            if (cb != null) {
                                cb.didReceiveError(error);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the cached body for the key and, if present, gives it to the callback parsed as JSON;
     * with no entry it does nothing.
     */
    private void getFromCache(String path, String method, @Nullable Api.Returnable cb) {
        try {
            final SharedPreferences pref = context.getSharedPreferences(PREF_KEY_API_CACHE, Context.MODE_PRIVATE);
            final String cacheData = pref.getString(constructCacheKey(path, method), null);

            if (cacheData != null) {
                DLog.i(this, "Cached data for request %s, is: %s", constructCacheKey(path, method), cacheData);
                if (cb != null) {
                    cb.didReceiveData(new JSONObject(cacheData));
                }
            }
        } catch (JSONException e) {
            // A cache entry that no longer parses is reported as an object whose "error" value is
            // a plain string. Network errors instead pass the inner error object, so handlers see
            // two different shapes.
            final JSONObject errorWrap = new JSONObject();
            try {
                errorWrap.put("error", "Cache error");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (cb != null) {
                cb.didReceiveError(errorWrap);
            }
        }
    }

    /**
     * Returns true only when it writes; the caller has already checked isInCache, so the second
     * check here only repeats it.
     */
    private boolean storeToCache(String path, String method, JSONObject result) {
        boolean dataUpdated = false;
        if (!isInCache(path, method, result)) {
            final SharedPreferences pref = context.getSharedPreferences(PREF_KEY_API_CACHE, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString(constructCacheKey(path, method), result.toString());
            // apply() writes to disk in the background, but later reads in this process already
            // see the new value.
            editor.apply();
            dataUpdated = true;
        }
        return dataUpdated;
    }

    /**
     * Compares the serialized text, so the same data with a different key order or spacing counts
     * as a change.
     */
    private boolean isInCache(String path, String method, JSONObject data) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_KEY_API_CACHE, Context.MODE_PRIVATE);
        final String cacheData = pref.getString(constructCacheKey(path, method), null);
        return (cacheData != null && cacheData.equals(data.toString()));
    }

    /**
     * Joins path and method with "-"; for example "/me" with a token set, read by GET, gives
     * "/me?-GET".
     */
    private String constructCacheKey(String path, String method) {
        return String.format("%s-%s", path, method);
    }

    /**
     * Runs on the background thread and never returns null: a 200 response gives the parsed body,
     * other statuses give an error object with the HTTP code, and any exception gives code -1.
     */
    private JSONObject request(String url, String method, List<NameValuePair> params, boolean callback, boolean internetMandatory) {
        ByteArrayOutputStream response = null;
        JSONObject json;

        try {
            final HttpUriRequest request = createRequestMethod(method, url, params);
            // Headers
            request.setHeader("User-Agent", userAgent);
            // Parameters for PUT and POST travel as a URL-encoded form entity.
            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
            request.setHeader("Accept-Encoding", ENCODING);

            // Client
            HttpClient client = new DefaultHttpClient();

            // A new DefaultHttpClient is created for each request, so no connections or cookies
            // are shared between calls.
            HttpResponse httpResponse = client.execute(request);
            StatusLine statusLine = httpResponse.getStatusLine();
            // if the response code is not 200, we have no json data to decode
            // the status code becomes the error code, so a 401 reaches the unauthorized handler
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                // The message is the full status line, for example "HTTP/1.1 404 Not Found".
                return new JSONObject().put("error", new JSONObject().put("code", statusLine.getStatusCode()).put("message", statusLine.toString()));
            }

            response = new ByteArrayOutputStream();

            // The whole body is buffered in memory before parsing; a body that is not a JSON
            // object throws and becomes a code -1 error in the catch below.
            httpResponse.getEntity().writeTo(response);


            System.out.println("result from request: " + response.toString());

            return new JSONObject(response.toString());
        } catch (Exception e) {
            // if no internet for non-GET requests,
            // or the request requires internet
            if ((callback && !Util.isOnline(context) && !method.equals(GET) && context instanceof Activity)
                    || internetMandatory && !Util.isOnline(context) && context instanceof Activity) {
                // IMPORTANT as Dialog creation is a UI-thread operation
                final Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setTitle(R.string.error_no_connection).setMessage(R.string.error_no_connection_text)
                                .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 7838); // requestCode
                            }
                        }).create().show();
                    }
                });
            }

            e.printStackTrace();
            try {
                // A code of -1 marks a local failure (no connection, timeout, bad JSON) rather
                // than an HTTP status, so it never triggers the unauthorized handler.
                json = new JSONObject().put("error", new JSONObject().put("code", -1).put("message", e.toString()));
            } catch (JSONException e1) {
                e1.printStackTrace();
                // If even the error object cannot be built, an empty object is returned; api()
                // then gives "{}" to non-GET callbacks and ignores it for GET.
                json = new JSONObject();
            }
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return json;
    }

    /**
     * The PUT and POST branches throw NullPointerException when building the form entity if params
     * is null; all callers in this class pass a list.
     */
    private HttpUriRequest createRequestMethod(String method, String url, List<NameValuePair> params) throws UnsupportedEncodingException {
        HttpUriRequest request;
        // PUT and POST send their parameters as a URL-encoded form body, in the charset named by
        // ENCODING.
        if (method.equalsIgnoreCase(PUT)) {
            HttpPut put = new HttpPut(url);
            put.setEntity(new UrlEncodedFormEntity(params, ENCODING));
            request = put;
        } else if (method.equalsIgnoreCase(POST)) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, ENCODING));
            request = post;
        } else if (method.equalsIgnoreCase(DELETE)) {
            // DELETE has no body, so parameters are appended with "&". This assumes the URL
            // already has a query part, which api() gives only when an access token is set.
            StringBuilder del = new StringBuilder(url);
            if (params != null) {
                for (NameValuePair nvp : params) {
                    del.append(String.format("&%s=%s", nvp.getName(), nvp.getValue()));
                }
            }
            request = new HttpDelete(del.toString());
        } else {
            // Any method other than PUT, POST or DELETE becomes a GET; its parameters were already
            // put into the URL by api().
            HttpGet get = new HttpGet(url);
            request = get;
        }
        return request;
    }

    /**
     * Receives 401 responses in place of the request's own callback; it is called on the main
     * thread from onPostExecute.
     */
    public interface UnauthorizedHandler {
        void didReceiveUnauthorized();
    }

    /**
     * Callers subclass this and override either method; the defaults only print. Network results
     * arrive on the main thread, cached ones on whichever thread called the API method.
     */
    public static class Returnable {
        public void didReceiveError(JSONObject error) {
            System.out.println("Did receive error: " + error.toString());
        }

        public void didReceiveData(JSONObject data) {
            System.out.println("Did receive data: " + data.toString());
        }
    }
}
