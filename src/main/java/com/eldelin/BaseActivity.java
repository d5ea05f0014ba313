/*
 * Base screen for older activities. onCreate reads the transition animations from the intent,
 * checks the login when needsAuthentication is set, inflates the subclass layout and builds an
 * AppManager with this activity as its unauthorized handler. When the user is logged in it adds
 * one headless Nfc fragment, and onNewIntent forwards later intents to it. onResume either leaves
 * a logged-out screen or applies the user's language to the resources. An unauthorized reply,
 * reported through didReceiveUnauthorized, drops the AppManager and logs the user out.
 */
package com.eldelin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.eldelin.app.R;
import com.eldelin.customviews.ActionBar;
import com.eldelin.customviews.BottomSheetMenu;
import com.eldelin.util.Nfc;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import java.util.Date;
import java.util.Locale;

@Deprecated
public abstract class BaseActivity extends FragmentActivity implements Api.UnauthorizedHandler {

    /**
     * Subclasses clear this to skip the login checks in onCreate and onResume. Their own field
     * initializer runs before onCreate, so setting it there works.
     */
    protected boolean needsAuthentication = true;
    protected AppManager appManager;
    protected String accessToken;
    protected ActionBar actionBar;
    public User user;

    public final String TAG = getClass().getSimpleName();

    protected int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Enter and exit animations for onBackPressed. They stay 0 only when there is no intent, and
     * become -1 when the intent lacks the extras.
     */
    int animIn = 0;
    int animOut = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent i = getIntent();
        if (i != null) {
            animIn = getIntent().getIntExtra("animIn", -1);
            animOut = getIntent().getIntExtra("animOut", -1);
        }
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        setRequestedOrientation(screenOrientation);

        setContentView(getLayoutResourceId());

        // Here the login check runs after the layout is set, whereas BaseMvpStyleActivity checks
        // before.
        if (needsAuthentication) {
            redirectIfLoggedOut();
        }
        this.actionBar = (ActionBar) findViewById(R.id.action_bar);
        // Reads the token saved in the login preferences; it is null when none is stored.
        this.accessToken = getAccessToken();
        this.appManager = AppManager.create(this, this, accessToken);
        this.user = User.getUser(this);
        user.showNfcReminder = false;

        // The fragment manager restores fragments after recreation, so the tag lookup keeps a
        // second Nfc fragment from being added.
        if (User.isLoggedIn() && getSupportFragmentManager().findFragmentByTag("nfc") == null)
            getSupportFragmentManager().beginTransaction().add(new Nfc(), "nfc").commit();

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean result = false;
        // The hardware menu key opens the bottom sheet and is consumed; other keys keep the
        // default handling.
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                BottomSheetMenu.show(this);
                result = true;
                break;

            default:
                result = super.onKeyDown(keycode, e);
                break;
        }
        return result;
    }

    protected String getAccessToken() {
        SharedPreferences preferences = getSharedPreferences("com.eldelin.prefs.login", MODE_PRIVATE);
        String access_token = preferences.getString("access_token", null);
        return access_token;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that needs login but finds the user logged out closes itself through
        // onBackPressed.
        if (!User.isLoggedIn() && needsAuthentication) {
            onBackPressed();
        }
        else {
            checkForLanguageChanges();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (getSupportFragmentManager().findFragmentByTag("nfc") != null)
            ((Nfc) getSupportFragmentManager().findFragmentByTag("nfc")).onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Deprecated
    protected void checkForLanguageChanges() {

        if (user == null) this.user = User.getUser(this);
        if (user.getLanguage() != null) {
            String newLanguage = user.getLanguage();
            Configuration conf = getResources().getConfiguration();
            // Only the resources' locale is changed here; unlike BaseMvpStyleActivity, the
            // activity is not restarted.
            conf.locale = new Locale(newLanguage);
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }

    }

    protected abstract int getLayoutResourceId();

    protected void redirectIfLoggedOut() {
        SharedPreferences loginPreferences = getSharedPreferences("com.eldelin.prefs.login", MODE_PRIVATE);
        // Logs out when no expiry is stored or the stored expiry lies before now; otherwise marks
        // the session as logged in.
        if (loginPreferences.getString("expires", null) == null || Util.timestamptzToDate(loginPreferences.getString("expires", null)).before(new Date())) {
            Util.logOut(this);
        } else {
            User.setLoggedIn(true);
        }
    };

    public void didReceiveUnauthorized() {
        // The AppManager is dropped before logging out, so later use of appManager finds null.
        appManager = null;
        Util.logOut(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The extras default to -1, so without them the override is skipped; a 0 in either still
        // triggers it.
        if (animIn >= 0 || animOut >= 0) {
            overridePendingTransition(animIn, animOut);
        }
    }

    @Deprecated
    public void showAlert(@Nullable String title, String message) {
        showAlert(title, message, null, null);
    }

    /**
     * title is a string resource id; setTitle(title) unboxes it to the int resource overload.
     */
    public void showAlert(@Nullable Integer title, int messageId) {
        showAlert(title, messageId, null, null);
    }

    @Deprecated
    public void showAlert(@Nullable String title, String message, @Nullable String buttonText, @Nullable DialogInterface.OnClickListener didClickListener) {
        // The button falls back to the R.string.ok text, and a null listener is passed on as
        // given.
        buttonText = buttonText!=null ? buttonText : getString(R.string.ok);
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setNeutralButton(buttonText, didClickListener);

        if (title != null) {
            alert.setTitle(title);
        }
        alert.create().show();
    }

    public void showAlert(@Nullable Integer title, int messageId, @Nullable String buttonText, @Nullable DialogInterface.OnClickListener didClickListener) {
        buttonText = buttonText!=null ? buttonText : getString(R.string.ok);
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setNeutralButton(buttonText, didClickListener);
        if(title != null)
            alert.setTitle(title);
        alert.create().show();
    }

}
