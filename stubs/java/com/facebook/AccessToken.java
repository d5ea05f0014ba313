// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in test person, kept in
// FacebookSdk's preferences.
package com.facebook;

import android.content.SharedPreferences;

/**
 * Keeps only a token string and user id, with no expiry date or permissions, unlike the SDK's
 * AccessToken.
 */
public final class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences preferences = FacebookSdk.getPreferences();
        String token = preferences.getString("token", null);
        return token == null ? null : new AccessToken(token, preferences.getString("user_id", null));
    }

    /**
     * null signs out.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        FacebookSdk.getPreferences().edit()
                .putString("token", accessToken == null ? null : accessToken.token)
                .putString("user_id", accessToken == null ? null : accessToken.userId)
                .apply();
    }
}
