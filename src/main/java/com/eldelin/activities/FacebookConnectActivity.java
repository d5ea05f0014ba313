/*
 * Connects or disconnects the user's Facebook account. Opening the activity initialises the
 * Facebook SDK, registers a login callback and at once starts a read-permission login. Facebook's
 * result comes back through onActivityResult to that callback, which on success sends the token to
 * the backend through AppManager, sets the user's facebookConnected flag and closes. The static
 * disconnect logs out of Facebook and tells the backend without showing any screen.
 */
package com.eldelin.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.Config;
import com.eldelin.util.User;
import com.eldelin.util.Util;

public class FacebookConnectActivity extends Activity implements Api.UnauthorizedHandler {

    public static final int RESULT_DISCONNECTED = 5;

    private CallbackManager fbCallbackManager;
    private User user;
    private AppManager appManager;

    public static Intent createIntent(Context context) {
        return FacebookConnectActivity.createIntent(context, -1);
    }

    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, FacebookConnectActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the callback manager is created and before any
        // LoginManager call.
        FacebookSdk.sdkInitialize(this);
        fbCallbackManager = CallbackManager.Factory.create();

        user = User.getUser(this);
        // This activity is the unauthorized handler, so an unauthorized backend response logs the
        // user out.
        appManager = AppManager.create(this, this, Util.getAccessToken(this));

        // The callback must be registered before connect() starts the login, or the result would
        // have nowhere to go.
        LoginManager.getInstance().registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Hands the raw Facebook token string to the backend and marks the user connected
                // locally.
                appManager.facebookLogin(loginResult.getAccessToken().getToken());
                user.facebookConnected = true;
                finish();
            }

            @Override
            public void onCancel() {
                // Cancel and error are only printed; every outcome closes the activity.
                System.out.println("onCancel");
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("onErroR: " + exception.toString());
                finish();
            }
        });
        connect();
    }

    private void connect() {
        LoginManager.getInstance().logInWithReadPermissions(this, Config.FB_PERMISSIONS);
    }

    /**
     * Static so it can run without opening this activity; the context must be an Activity, because
     * an unauthorized response casts it for logout.
     */
    public static void disconnect(final Context context) {
        FacebookSdk.sdkInitialize(context);
        final User user = User.getUser(context);
        AppManager appManager = AppManager.create(context, new Api.UnauthorizedHandler() {
            @Override
            public void didReceiveUnauthorized() {
                Util.logOut((Activity) context);
            }
        }, Util.getAccessToken(context));
        LoginManager.getInstance().logOut();
        user.facebookConnected = false;
        appManager.facebookLogout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is what delivers the login result to the callback registered in
        // onCreate; without it none of onSuccess, onCancel or onError would run.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads only the locally stored flag; Facebook itself is not asked.
     */
    public static boolean isFbConnected(Context context) {
        if (User.getUser(context).facebookConnected) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void didReceiveUnauthorized() {
        Util.logOut(this);
    }
}
