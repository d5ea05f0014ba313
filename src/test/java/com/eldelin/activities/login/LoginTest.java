/*
 * Drives LoginActivity through Robolectric against the test backend. Each test starts from a
 * logged-out user with language "en" and region "ee", taps buttons and fills fields. It then
 * checks the alert shown, the fragment in the login container, the intent started and the user
 * record the server holds. Helpers idle the main looper after every click so posted work runs
 * before the next check, and they poll with TestSupport.waitFor wherever a server reply must come
 * first. Server state is read both through the API and through the backend's debug state, which
 * also exposes the phone code. Every created account gets an address made unique with nanoTime.
 */
package com.eldelin.activities.login;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.TestSupport;
import com.eldelin.activities.TermsActivity;
import com.eldelin.activities.login.signup.Signup1Fragment;
import com.eldelin.activities.login.signup.Signup2Fragment;
import com.eldelin.activities.login.signup.Signup3Fragment;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * E-mail login, forgot password, sign-up, Facebook sign-in and terms, from LoginActivity as the
 * launcher starts it to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Suffixes of the facebook.test.* system properties. The FB test sets them index by index from
     * its values array, and cleanUp clears all of them.
     */
    private static final String[] FB = {"token", "id", "email", "first_name", "last_name"};
    /**
     * The activity under test. launch() and the recreation test replace it, and every helper reads
     * views from whichever instance it currently holds.
     */
    private LoginActivity activity;

    @Before
    public void launch() {
        TestSupport.backend();
        Context context = RuntimeEnvironment.getApplication();
        // Starts from a cleared user and an explicit logged-out flag, so a login stored earlier in
        // the same process cannot carry over into this test.
        User user = User.invalidateUser(context);
        User.setLoggedIn(false);
        user.setLanguage("en");
        user.setRegion("ee");
        // Uses the package's launcher intent, the same one the home screen sends, rather than an
        // explicit component.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the lifecycle through resume and makes the activity visible. The idle after
        // it lets work posted during startup finish before a test begins.
        activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void cleanUp() {
        // These are JVM-wide properties that outlive a test, so they are cleared even when a test
        // fails midway; otherwise a test person would leak into
        // facebookWithoutTestPersonDoesNothing.
        for (String key : FB) {
            System.clearProperty("facebook.test." + key);
        }
        User.setLoggedIn(false);
    }

    private static String email(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /**
     * The idle after the click lets handlers, fragment transactions and dialogs posted by the
     * click exist before the next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The fragment currently in the login container, or null. Tests check its type to see which
     * step is on screen.
     */
    private Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_activity_container);
    }

    /**
     * Returns null when no dialog was created or the latest one is no longer showing. The
     * isShowing check matters because getLatestAlertDialog keeps returning a dialog after it has
     * been dismissed.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Waits first because the message often follows a server reply. It dismisses the dialog
     * afterwards so the next expectAlert waits for a new dialog instead of matching this one
     * again.
     */
    private void expectAlert(int message) {
        TestSupport.waitFor(() -> alert() != null);
        assertEquals(activity.getString(message), alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so the lambda stores it in a
     * one-element array during the same call that tests it.
     */
    private Intent waitForStart() {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Successful login must replace the login screen: MainActivity starts with both task flags and
     * the login activity finishes.
     */
    private void expectMainActivity() {
        Intent main = waitForStart();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags()); // a task of its own
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the debug state URL by swapping the /v1 API path for /_debug/state, reads the whole
     * JSON and returns the record whose email matches, or null. The \A delimiter makes Scanner
     * return the entire stream as one token.
     */
    private static JSONObject debugUser(String email) throws Exception {
        URL state = new URL(TestSupport.backend().replace("/v1", "/_debug/state"));
        JSONArray users;
        try (Scanner in = new Scanner(state.openStream(), "UTF-8")) {
            users = new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("users");
        }
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Pickers are platform DialogFragments, not support ones. Pending transactions are executed
     * first so a just-shown picker can be found by tag. The item is clicked with a null view and
     * its position doubling as the id.
     */
    private void pick(String tag, int position) {
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ListView items = TestSupport.find(picker.getDialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emailLoginStoresTokenAndOpensMain() throws Exception {
        String email = email("login");
        // The account is created straight through the API, so only the login form itself is
        // exercised.
        TestSupport.call("POST", "/signup", "email=" + email + "&password=secret12&facebook_token=");
        // loginBtn on the start screen opens the form; login_btn is the form's submit button.
        click(R.id.loginBtn);
        type(R.id.email, email);
        type(R.id.password, "wrong-one");
        click(R.id.login_btn);
        // A wrong password shows login_e1_text and leaves the form in place, so the same fields
        // are reused for the correct password.
        expectAlert(R.string.login_e1_text);

        type(R.id.password, "secret12");
        click(R.id.login_btn);
        expectMainActivity();
        // The stored token must be accepted by the server as this user's. The stored expiry, a
        // timestamptz string in the login preferences, must lie in the future.
        String token = Util.getAccessToken(activity);
        assertEquals(email, TestSupport.call("GET", "/me?access_token=" + token, null).getJSONObject("user").getString("email"));
        String expires = activity.getSharedPreferences("com.eldelin.prefs.login", Context.MODE_PRIVATE).getString("expires", null);
        assertTrue(Util.timestamptzToDate(expires).after(new Date()));
        assertTrue(User.isLoggedIn());
    }

    @Test
    public void forgotPasswordAlertsForKnownAndUnknownEmail() {
        click(R.id.loginBtn);
        clickForgot();
        assertTrue(shown() instanceof ForgotPasswordFragment);
        type(R.id.email, "seed@example.com");
        click(R.id.resetPasswordBtn);
        expectAlert(R.string.reset_password_e2_text);

        type(R.id.email, email("nobody"));
        click(R.id.resetPasswordBtn);
        expectAlert(R.string.reset_password_e1_text);
    }

    /**
     * The forgot-password link is reached as the last child of the view group holding the login
     * button, so reordering that layout breaks this helper.
     */
    private void clickForgot() {
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.login_btn).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen, taller than the form
    public void signupChecksEachStepAndCompletesWithTheServersCode() throws Exception {
        click(R.id.signupBtn);
        assertTrue(shown() instanceof Signup1Fragment);
        // Validation is walked in order. The cases are an empty form, an address that is not an
        // e-mail, an already registered address, a short password and a differing confirmation.
        // Each case changes only the fields that produce it.
        click(R.id.createBtn);
        expectAlert(R.string.signup_e1_text);
        type(R.id.email, "not-an-email");
        type(R.id.password, "secret12");
        type(R.id.password_confirm, "secret12");
        click(R.id.createBtn);
        expectAlert(R.string.signup_error_bad_email);
        type(R.id.email, "seed@example.com");
        click(R.id.createBtn);
        expectAlert(R.string.signup_e4_text);
        String email = email("signup");
        type(R.id.email, email);
        type(R.id.password, "short");
        type(R.id.password_confirm, "short");
        click(R.id.createBtn);
        expectAlert(R.string.signup_e3_text);
        type(R.id.password_confirm, "secret13");
        type(R.id.password, "secret12");
        click(R.id.createBtn);
        expectAlert(R.string.signup_e2_text);
        type(R.id.password_confirm, "secret12");
        click(R.id.createBtn);
        TestSupport.waitFor(() -> shown() instanceof Signup2Fragment);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // laid out
        // A positive height shows the confirm button was laid out on the phone-sized screen set by
        // @Config.
        assertTrue(activity.findViewById(R.id.confirmBtn).getHeight() > 0);

        type(R.id.firstName, "Mari");
        type(R.id.lastName, "Maasikas");
        click(R.id.confirmBtn);
        // e6_text stays the answer until every detail is given. Clearing the last name after the
        // rest is filled brings it back again.
        expectAlert(R.string.signup_e6_text);
        click(R.id.gender);
        // Picks the first gender item; the server record checked below then reads "male".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(R.id.birthday_overlay);
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        // DatePicker months are zero-based, so (1990, 0, 5) is 5 January 1990, which the server
        // stores as 1990-01-05.
        date.getDatePicker().updateDate(1990, 0, 5);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the picker's delayed focus on the mobile field
        click(R.id.confirmBtn);
        expectAlert(R.string.signup_e6_text);
        type(R.id.signup_mobile, "5550199");
        type(R.id.lastName, "");
        click(R.id.confirmBtn);
        expectAlert(R.string.signup_e6_text);
        type(R.id.lastName, "Maasikas");
        click(R.id.countrycode_code);
        String[] codes = activity.getResources().getStringArray(R.array.countrycodes_values);
        // Selects index 1 of the country code picker. The same index in countrycodes_values must
        // be what the server stores as phone_country.
        pick("countrycodepicker", 1);
        click(R.id.confirmBtn);
        TestSupport.waitFor(() -> shown() instanceof Signup3Fragment);
        JSONObject me = TestSupport.call("GET", "/me?access_token=" + Util.getAccessToken(activity), null).getJSONObject("user");
        assertEquals("Maasikas", me.getString("last_name"));
        assertEquals("male", me.getString("gender"));
        assertTrue(me.getString("birthday").startsWith("1990-01-05"));
        assertEquals(codes[1], me.getString("phone_country"));
        assertEquals("5550199", me.getString("phone_number"));

        // "12345" gets e9_text and "000000" gets e10_text. Only the code the backend generated,
        // read from its debug state, completes sign-up and marks the phone verified.
        type(R.id.verificationInput, "12345");
        click(R.id.completeBtn);
        expectAlert(R.string.signup_e9_text);
        type(R.id.verificationInput, "000000");
        click(R.id.completeBtn);
        expectAlert(R.string.signup_e10_text);
        type(R.id.verificationInput, debugUser(email).getString("phone_code"));
        click(R.id.completeBtn);
        expectMainActivity();
        assertTrue(debugUser(email).getBoolean("phone_verified"));
    }

    @Test
    public void signupErrorOtherThanExistingAccountIsShown() {
        activity.showSignup1Fragment(email("fb")); // Facebook's e-mail, but the session is gone: 400
        ShadowLooper.idleMainLooper();
        click(R.id.createBtn);
        expectAlert(R.string.signup_e7_text);
    }

    @Test
    public void recreatedScreenStartsAgainFromTheButtons() { // e.g. restored after Android ended the process
        // A second activity is built from the same launch intent through its own controller, so
        // recreate() can be driven on it.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, activity.getIntent()).setup();
        for (int step : new int[]{R.id.loginBtn, R.id.signupBtn}) {
            activity = controller.get();
            click(step);
            // After login or sign-up was opened, the recreated screen must show the plain
            // LoginFragment with an empty back stack.
            activity = controller.recreate().get();
            ShadowLooper.idleMainLooper();
            assertTrue(shown() instanceof LoginFragment);
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
        // The buttons still work on the recreated instance.
        click(R.id.signupBtn);
        assertTrue(shown() instanceof Signup1Fragment);
    }

    @Test
    public void confirmLaterCompletesSignup() {
        // Stores a fresh user's login and jumps straight to the verification step with a country
        // code and number, skipping the earlier sign-up screens.
        TestSupport.signUpAndStoreLogin(activity, email("later"));
        activity.showSignup3Fragment("372", "5550100");
        ShadowLooper.idleMainLooper();
        click(R.id.confirmLaterBtn);
        expectMainActivity();
    }

    @Test
    public void facebookUnknownPersonSignsUpThenLogsInStraight() throws Exception {
        String email = email("fb");
        // Values line up with FB by index. The token is unique per run, so no account holds it
        // yet, and the e-mail prefills the sign-up form.
        String[] values = {"fb-" + System.nanoTime(), "4711", email, "Kati", "Karu"};
        for (int i = 0; i < FB.length; i++) {
            System.setProperty("facebook.test." + FB[i], values[i]);
        }
        click(R.id.fbLoginBtn);
        TestSupport.waitFor(() -> shown() instanceof Signup1Fragment);
        assertEquals(email, ((TextView) activity.findViewById(R.id.email)).getText().toString());
        // With a token present the password fields are hidden, and create needs only the prefilled
        // address.
        assertFalse(activity.findViewById(R.id.passwordFields).isShown());
        click(R.id.createBtn);
        TestSupport.waitFor(() -> shown() instanceof Signup2Fragment);
        assertEquals("Kati", ((TextView) activity.findViewById(R.id.firstName)).getText().toString());
        // The new account on the backend must carry the FB token.
        assertEquals(values[0], debugUser(email).getString("facebook_token"));

        // Relaunching with the properties still set now logs in directly, because the token
        // belongs to an account.
        launch();
        click(R.id.fbLoginBtn);
        expectMainActivity();
        assertEquals(email, TestSupport.call("GET", "/me?access_token=" + Util.getAccessToken(activity), null).getJSONObject("user").getString("email"));
    }

    @Test
    public void facebookWithoutTestPersonDoesNothing() {
        // With no facebook.test.* property set, the button leaves the login screen in place,
        // starts nothing and shows no alert.
        click(R.id.fbLoginBtn);
        assertTrue(shown() instanceof LoginFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(alert());
    }

    @Test
    public void termsOpenFromLoginAndSignupWithoutLogout() {
        // Terms are opened both from the start screen and from the first sign-up step.
        click(R.id.termsBtn);
        assertEquals(TermsActivity.class.getName(), waitForStart().getComponent().getClassName());
        click(R.id.signupBtn);
        click(R.id.termsBtn);
        Intent terms = waitForStart();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());

        // The terms screen built from the captured intent must stay open and start no other
        // activity. Its text is the first child of its ScrollView.
        TermsActivity shownTerms = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(shownTerms.isFinishing());
        assertNull(shadowOf(shownTerms).getNextStartedActivity());
        TextView text = (TextView) TestSupport.find(shownTerms.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
        assertEquals(shownTerms.getString(R.string.terms_text), text.getText().toString());
        assertTrue(text.isShown());
    }
}
