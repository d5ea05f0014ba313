/*
 * Base screen for the Mosby MVP activities that show loading, content and error states, with the
 * same login, NFC, animation and alert handling as BaseActivity. onCreate checks the saved login
 * first and records the user's language. It then inflates the layout, hides the platform action
 * bar, builds the AppManager with this activity as unauthorized handler, and adds one headless Nfc
 * fragment when logged in. onResume either leaves a logged-out screen or compares the user's
 * current language with the recorded one and restarts the screen when it changed.
 */
package com.eldelin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.lce.MvpLceActivity;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.customviews.ActionBar;
import com.eldelin.util.Nfc;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import java.util.Date;
import java.util.Locale;

public abstract class BaseMvpStyleActivity<CV extends View, M, V extends BaseView<M>, P extends MvpPresenter<V>>
        extends MvpLceActivity<CV, M, V, P> implements Api.UnauthorizedHandler {

    /**
     * Subclasses clear this to skip the login checks in onCreate and onResume.
     */
    protected boolean needsAuthentication = true;
    protected AppManager appManager;
    protected String accessToken;
    @Deprecated
    protected ActionBar actionBar;
    /**
     * Language in effect when this instance was created; checkForLanguageChanges compares the
     * user's current language against it.
     */
    private String language;
    public User user;

    public final String TAG = getClass().getSimpleName();

    protected int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    int animIn = 0;
    int animOut = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate and before reading the intent, so an expired session is
        // handled before any layout is inflated.
        if(needsAuthentication)
            redirectIfLoggedOut();

        Intent i = getIntent();
        if (i != null) {
            animIn = getIntent().getIntExtra("animIn", -1);
            animOut = getIntent().getIntExtra("animOut", -1);
        }

        language = User.getLanguage(this);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setRequestedOrientation(screenOrientation);
        setContentView(getLayoutResourceId());
        // The layout supplies its own ActionBar view, so the window's action bar is hidden.
        if (getActionBar() != null) getActionBar().hide();

        this.actionBar = (ActionBar) findViewById(R.id.action_bar);
        this.accessToken = getAccessToken();
        this.appManager = AppManager.create(this, this, accessToken);
        this.user = User.getUser(this);
        // Only MainActivity turns the NFC reminder on; every other screen built on this class
        // turns it off.
        user.showNfcReminder = (this instanceof MainActivity);

        if (User.isLoggedIn() && getSupportFragmentManager().findFragmentByTag("nfc") == null)
            getSupportFragmentManager().beginTransaction().add(new Nfc(), "nfc").commit();

    }

    protected String getAccessToken() {
        SharedPreferences preferences = getSharedPreferences("com.eldelin.prefs.login", MODE_PRIVATE);
        String access_token = preferences.getString("access_token", null);
        return access_token;
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    protected abstract int getLayoutResourceId();

    protected void checkForLanguageChanges() {

        if (user == null) this.user = User.getUser(this);
        if (user.getLanguage() != null) {
            String newLanguage = user.getLanguage();
            // restart the activity so the new language is applied
            if (language != null && newLanguage!=null && !newLanguage.equals(language)) {
                if (!(this instanceof MainActivity)) {
                    startActivity(getIntent());
                    finish();
                }
                else {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
            // The resource locale is updated in every case, including right after a restart was
            // requested.
            Configuration conf = getResources().getConfiguration();
            conf.locale = new Locale(newLanguage);
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }

    }

    protected void redirectIfLoggedOut() {
        SharedPreferences loginPreferences = getSharedPreferences("com.eldelin.prefs.login", MODE_PRIVATE);
        // Logs out when no expiry is stored or it lies before now; otherwise marks the session as
        // logged in.
        if (loginPreferences.getString("expires", null) == null || Util.timestamptzToDate(loginPreferences.getString("expires", null)).before(new Date())) {
            Util.logOut(this);
        } else {
            User.setLoggedIn(true);
        }
    };

    public void didReceiveUnauthorized() {
        // After this, getAppManager returns null.
        appManager = null;
        Util.logOut(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The extras default to -1, so without them the platform transition is left alone.
        if (animIn >= 0 || animOut >= 0) {
            overridePendingTransition(animIn, animOut);
        }
    }

    public void showAlert(@Nullable Integer title, int messageId) {
        showAlert(title, messageId, null, null);
    }

    @Deprecated
    public void showAlert(@Nullable String title, String message, @Nullable String buttonText, @Nullable DialogInterface.OnClickListener didClickListener) {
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
        // The button text defaults to R.string.ok; a null title leaves the dialog untitled, and an
        // Integer title is unboxed to a resource id.
        buttonText = buttonText!=null ? buttonText : getString(R.string.ok);
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setNeutralButton(buttonText, didClickListener);
        if(title != null)
            alert.setTitle(title);
        alert.create().show();
    }

    public AppManager getAppManager() {
        return appManager;
    }

    public User getUser_2() {
        return user;
    }

}
