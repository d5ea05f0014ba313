/*
 * Checks Facebook connect and disconnect, and the terms screen, for a user who has signed up on
 * the local test backend, has a filled profile and is loaded into the app before each test. The
 * connect test puts a fresh Facebook token in the facebook.test.token system property before
 * building the connect activity. It then checks the link both in the app's state and by logging in
 * to the backend with that token. The terms test reaches the terms screen through the Settings
 * button and confirms the stored login is unchanged.
 */
package com.eldelin.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.TestSupport;
import com.eldelin.app.R;
import com.eldelin.util.User;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook connect/disconnect and terms from Settings, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class FacebookConnectAndTermsTest {

    private Context context;
    private String token;

    @Before
    public void logIn() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        // English is needed because the terms test finds the Settings button by its English label.
        User.invalidateUser(context).setLanguage("en");
        // The backend runs once for the whole test run, so the nanoTime suffix keeps each signup
        // email unique.
        token = TestSupport.signUpAndStoreLogin(context, "connect" + System.nanoTime() + "@example.com");
        TestSupport.call("POST", "/me?access_token=" + token,
                "country=ee&language=en&gender=male&first_name=Ann&last_name=Tamm&birthday=1990-1-5&phone_country=372&phone_number=5550123");
        boolean[] loaded = new boolean[1];
        // Waiting for the me() callback makes sure the app's user is loaded before any activity is
        // built.
        AppManager.create(context, null, token).me(new AppManager.ApiRequest<Boolean>() {
            @Override
            public void didReceiveData(Boolean changed) {
                loaded[0] = true;
            }
        });
        TestSupport.waitFor(() -> loaded[0]);
    }

    @After
    public void cleanUp() {
        // Cleared so the token from the connect test does not reach later tests in the same JVM.
        System.clearProperty("facebook.test.token");
        User.setLoggedIn(false);
    }

    /** Whether the stand-in logs in with this Facebook token. */
    private static boolean linked(String fbToken) {
        // With an empty email and password, the Facebook token is the only credential, so a reply
        // with no error field means the backend has that token linked.
        return !TestSupport.call("POST", "/login", "email=&password=&facebook_token=" + fbToken).has("error");
    }

    @Test
    public void connectAndDisconnectFacebook() {
        String fbToken = "fb-connect-" + System.nanoTime();
        System.setProperty("facebook.test.token", fbToken);
        FacebookConnectActivity connect = Robolectric.buildActivity(FacebookConnectActivity.class,
                FacebookConnectActivity.createIntent(context)).setup().get();
        TestSupport.waitFor(connect::isFinishing);
        assertTrue(FacebookConnectActivity.isFbConnected(context));
        TestSupport.waitFor(() -> linked(fbToken));

        // The local state is asserted at once, while the backend unlink is polled, and the app
        // login must survive the disconnect.
        FacebookConnectActivity.disconnect(connect);
        assertFalse(FacebookConnectActivity.isFbConnected(context));
        assertNull(AccessToken.getCurrentAccessToken());
        TestSupport.waitFor(() -> !linked(fbToken));
        assertTrue(User.isLoggedIn());
    }

    @Test
    public void termsFromSettingsKeepTheLogin() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ArrayList<View> button = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(button, "Terms of use", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());

        TermsActivity shown = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        ShadowLooper.idleMainLooper();
        // The terms text is the first child of the first ScrollView found depth first.
        TextView text = (TextView) TestSupport.find(shown.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
        assertEquals(shown.getString(R.string.terms_text), text.getText().toString());
        assertFalse(shown.isFinishing());
        assertNull(shadowOf(shown).getNextStartedActivity());
        assertTrue(User.isLoggedIn());
        assertEquals(token, context.getSharedPreferences("com.eldelin.prefs.login", Context.MODE_PRIVATE).getString("access_token", null));
    }
}
