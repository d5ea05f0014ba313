// Stand-in for the Facebook SDK's LoginManager: signs in one test person given by the system
// properties facebook.test.token, facebook.test.id, facebook.test.first_name and
// facebook.test.last_name (facebook.test.email is read by GraphRequest), read when the sign-in is
// asked for. Without facebook.test.token the sign-in is cancelled. Like the real sign-in screen's
// result, the outcome reaches the registered callback later, on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /**
     * The callback registered last gets the outcome of the next sign-in.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        final String token = System.getProperty("facebook.test.token");
        final String id = System.getProperty("facebook.test.id");
        final String firstName = System.getProperty("facebook.test.first_name");
        final String lastName = System.getProperty("facebook.test.last_name");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken accessToken = new AccessToken(token, id);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(firstName, lastName));
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
