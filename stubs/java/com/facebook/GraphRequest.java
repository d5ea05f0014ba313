// Stand-in for the Facebook SDK's GraphRequest: a "me" request answers with the signed-in test
// person (id from the token, names from the Profile, e-mail from the facebook.test.email system
// property), limited to the requested "fields", on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Without a token nobody is signed in, and the callback gets no object.
     */
    public void executeAsync() {
        final JSONObject me = accessToken == null ? null : me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        Profile profile = Profile.getCurrentProfile();
        Map<String, String> known = new HashMap<String, String>();
        known.put("id", accessToken.getUserId());
        known.put("email", System.getProperty("facebook.test.email"));
        if (profile != null) {
            String first = profile.getFirstName() == null ? "" : profile.getFirstName();
            String last = profile.getLastName() == null ? "" : profile.getLastName();
            known.put("name", (first + " " + last).trim());
        }

        // Fields the test person has no value for are left out.
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields").split(",")) {
                String value = known.get(field.trim());
                if (value != null)
                    me.put(field.trim(), value);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return me;
    }
}
