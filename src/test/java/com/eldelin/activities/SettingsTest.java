/*
 * Exercises the Settings screen and phone verification against the local backend, with a freshly
 * signed-up user whose only profile field is the country. Each test loads the user through
 * openSettings, drives views and picker dialog fragments with Robolectric, and then checks the
 * result both in the app and in the backend. The backend check reads /_debug/state through
 * debugUser or calls /me directly. Some refusals raise an alert synchronously and are checked with
 * assertAlert. Refusals that need a server answer are polled with TestSupport.waitFor. The helpers
 * at the end share the email and token fields, so a test that signs up a second user must update
 * both.
 */
package com.eldelin.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.TestSupport;
import com.eldelin.app.R;
import com.eldelin.customviews.ActionBar;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private String token;
    private String email;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        User.invalidateUser(context);
        email = "settings" + System.nanoTime() + "@example.com";
        token = TestSupport.signUpAndStoreLogin(context, email);
        User.getUser(context).setLanguage("en");
        TestSupport.call("POST", "/me?access_token=" + token, "country=ee"); // as signup sends it
    }

    @After
    public void tearDown() {
        // User is static and keeps this test's context: later tests start logged out, no language
        User.setLoggedIn(false);
        User.getUser(RuntimeEnvironment.getApplication()).setLanguage(null);
    }

    @Test
    public void settingsShowMeAndSaveChanges() throws Exception {
        // Profile with phone_country 371, and birthday 1990-1-5, which Settings shows as "05
        // January 1990".
        setProfile("5550001");
        // Verifying first means this save changes no phone state, so the test expects no activity
        // to be started after saving.
        verifyPhone();
        SettingsActivity a = openSettings();
        assertEquals(email, text(a, R.id.email));
        assertEquals("Ann", text(a, R.id.firstname));
        assertEquals("Lee", text(a, R.id.lastname));
        assertEquals("05 January 1990", text(a, R.id.birthday));
        assertEquals("( 371 )", text(a, R.id.countrycode_code));
        assertEquals("5550001", text(a, R.id.mobile));
        assertEquals("English", text(a, R.id.language));
        assertEquals("Male", text(a, R.id.gender));
        assertEquals("Estonia", text(a, R.id.region));

        // Position 1 in each picker is expected to give female, Estonian (stored locally as "et")
        // and country lv, as the asserts after the save check.
        pick(a, R.id.gender, "genders", 1);
        pick(a, R.id.language, "languages", 1);
        pick(a, R.id.region, "countries", 1);
        a.findViewById(R.id.birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March, and the field shows "07 March 1985".
        date.updateDate(1985, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("07 March 1985", text(a, R.id.birthday));
        ((EditText) a.findViewById(R.id.firstname)).setText("Anna");
        ((EditText) a.findViewById(R.id.password_current)).setText("secret12");
        ((EditText) a.findViewById(R.id.password_new)).setText("newsecret1");
        ((EditText) a.findViewById(R.id.password_confirm)).setText("newsecret1");
        save(a);
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getNextStartedActivity());

        JSONObject me = TestSupport.call("GET", "/me?access_token=" + token, null).getJSONObject("user");
        // substring(0, 10) keeps only the date part of the birthday timestamp the backend returns.
        assertEquals("Anna female lv 1985-03-07", me.getString("first_name") + " " + me.getString("gender")
                + " " + me.getString("country") + " " + me.getString("birthday").substring(0, 10));
        assertEquals("et", User.getUser(context).getLanguage());
        // Logging in with the new password proves the password change reached the backend along
        // with the profile edits.
        assertTrue(TestSupport.call("POST", "/login", "email=" + email + "&password=newsecret1").has("user"));

        // a changed phone number (through the country-code picker) opens phone verification,
        // also when the password changes in the same save
        a = openSettings();
        // Position 0 of the country-code picker is expected to change phone_country from 371 to
        // 372, and a changed number must start phone verification.
        pick(a, R.id.countrycode_code, "countrycodepicker", 0);
        ((EditText) a.findViewById(R.id.password_current)).setText("newsecret1");
        ((EditText) a.findViewById(R.id.password_new)).setText("newsecret2");
        ((EditText) a.findViewById(R.id.password_confirm)).setText("newsecret2");
        save(a);
        TestSupport.waitFor(a::isFinishing);
        assertEquals(VerifyPhoneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("372", debugUser().getString("phone_country"));
    }

    @Test
    public void saveRefusesBadFormsAndWrongPassword() throws Exception {
        SettingsActivity a = openSettings();
        // The user has only a country at this point, so the first save is refused with the e6
        // alert.
        assertAlert(a, R.string.settings_e6_text);
        ((EditText) a.findViewById(R.id.firstname)).setText("Al");
        ((EditText) a.findViewById(R.id.lastname)).setText("B");
        // A one-letter last name is still refused with e6, while "Bo" passes and moves the check
        // on to the birthday.
        assertAlert(a, R.string.settings_e6_text);
        ((EditText) a.findViewById(R.id.lastname)).setText("Bo");
        assertAlert(a, R.string.settings_e6_text); // no birthday
        // Calls the date callback directly, setting 1 June 1991 without opening the dialog.
        a.onDateSet(null, 1991, 5, 1);
        assertAlert(a, R.string.settings_e6_text); // no phone
        ((EditText) a.findViewById(R.id.mobile)).setText("5550002");
        ((EditText) a.findViewById(R.id.password_current)).setText("secret12");
        ((EditText) a.findViewById(R.id.password_new)).setText("newsecret1");
        ((EditText) a.findViewById(R.id.password_confirm)).setText("newsecret2");
        // Mismatched new and confirm passwords give e2, and new passwords of five letters give e3,
        // both before any request is sent.
        assertAlert(a, R.string.settings_e2_text);
        ((EditText) a.findViewById(R.id.password_new)).setText("short");
        ((EditText) a.findViewById(R.id.password_confirm)).setText("short");
        assertAlert(a, R.string.settings_e3_text);
        ((EditText) a.findViewById(R.id.password_current)).setText("wrongpass1");
        ((EditText) a.findViewById(R.id.password_new)).setText("newsecret1");
        ((EditText) a.findViewById(R.id.password_confirm)).setText("newsecret1");
        // A wrong current password passes the local checks, so its e5 alert only comes back from
        // the server, and the test waits for it.
        ShadowAlertDialog.reset();
        save(a);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.settings_e5_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The backend still stores the profile fields even though the password change was refused,
        // and the activity stays open.
        TestSupport.waitFor(() -> "Al".equals(debugUser().optString("first_name")));
        assertFalse(a.isFinishing());
    }

    @Test
    public void cancelledBirthdayPickerLeavesNoBirthday() {
        SettingsActivity a = openSettings();
        ((EditText) a.findViewById(R.id.firstname)).setText("Al");
        ((EditText) a.findViewById(R.id.lastname)).setText("Bo");
        ((EditText) a.findViewById(R.id.mobile)).setText("5550002");
        a.findViewById(R.id.birthday).performClick();
        // Cancelling the date dialog must leave the birthday text empty, so saving stays refused
        // with e6.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertAlert(a, R.string.settings_e6_text);
        assertEquals("", text(a, R.id.birthday));
    }

    @Test
    public void pickedPhotoIsStoredAndShown() throws Exception {
        // External storage is marked mounted before the photo picker intent is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsActivity a = openSettings();
        a.findViewById(R.id.userImageTxt).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker intent carries an output file URI; the test writes a 300 by 300 JPEG there as
        // the captured photo.
        File out = new File(((android.net.Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream o = new FileOutputStream(out)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> a.findViewById(R.id.userImage).isShown());
        assertTrue(User.getUser(context).hasUserImage());
        // After the result is handled, the output file is expected to be gone and the image held
        // by the user and shown.
        assertFalse(out.exists());
        assertTrue(((ImageView) a.findViewById(R.id.userImage)).getDrawable() != null);

        // the next user on this phone has no photo
        email = "other" + System.nanoTime() + "@example.com";
        // Signing up a second user in the same context checks that the photo does not carry over
        // to the next login.
        token = TestSupport.signUpAndStoreLogin(context, email);
        TestSupport.call("POST", "/me?access_token=" + token, "country=ee");
        assertFalse(openSettings().findViewById(R.id.userImage).isShown());
    }

    @Test
    public void verifyPhoneChecksTheCode() throws Exception {
        // setProfile gives the user a phone number, so there is a phone code to verify.
        setProfile("5550003");
        VerifyPhoneActivity v = Robolectric.buildActivity(VerifyPhoneActivity.class, new Intent(context, VerifyPhoneActivity.class)).setup().get();
        EditText input = v.findViewById(R.id.verify_input);
        input.setText("ABC");
        v.onVerifyClicked(null);
        // "ABC" is refused with e1 at once, without a server round trip, so there is no wait here.
        assertEquals(context.getString(R.string.verify_e1_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        // A well-formed but wrong code is refused by the server, so the e3 alert is awaited.
        input.setText("000000");
        v.onVerifyClicked(null);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.verify_e3_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The real code comes from the backend's debug state, since the app never shows it.
        input.setText(debugUser().getString("phone_code"));
        v.onVerifyClicked(null);
        TestSupport.waitFor(v::isFinishing);
        assertTrue(User.getUser(context).phoneVerified);
        assertTrue(debugUser().getBoolean("phone_verified"));

        VerifyPhoneActivity skip = Robolectric.buildActivity(VerifyPhoneActivity.class, new Intent(context, VerifyPhoneActivity.class)).setup().get();
        skip.onSkipClicked(null);
        assertTrue(skip.isFinishing());
    }

    @Test
    public void pickerOpenWhenSettingsAreRecreatedClosesAndOpensAgain() {
        // Loads the user first so the recreated activity has profile data to show.
        openSettings();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        c.get().findViewById(R.id.gender).performClick();
        // Running pending transactions adds the picker fragment before recreate, so the recreate
        // happens with the picker open.
        c.get().getFragmentManager().executePendingTransactions();
        c.recreate();
        c.get().getFragmentManager().executePendingTransactions();
        // After recreation the old "genders" picker must be gone, and a fresh pick must still
        // work, with position 1 showing Female.
        assertNull(c.get().getFragmentManager().findFragmentByTag("genders"));
        pick(c.get(), R.id.gender, "genders", 1);
        assertEquals("Female", text(c.get(), R.id.gender));
    }

    @Test
    public void savedBirthdayTimestampKeepsItsInstantOutsideUtc() {
        // the tests run in Europe/Tallinn (pom.xml)
        Date birthday = new Date(631540800000L); // 5 January 1990 12:00 UTC, as /me sends it
        // The round trip through dateToTimestamptz and back must return the same instant in a zone
        // that is not UTC.
        assertEquals(birthday, Util.timestamptzToDate(Util.dateToTimestamptz(birthday)));
    }

    private SettingsActivity openSettings() {
        User user = User.getUser(context);
        // Clearing the email makes the wait below pass only after this me() call has reloaded the
        // user, not on stale data.
        user.email = null;
        AppManager.create(context, null, token).me(new AppManager.ApiRequest<Boolean>() {
        });
        TestSupport.waitFor(() -> email.equals(user.email));
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
    }

    private void setProfile(String phone) {
        TestSupport.call("POST", "/me?access_token=" + token, "country=ee&language=en&gender=male&first_name=Ann"
                + "&last_name=Lee&birthday=1990-1-5&phone_country=371&phone_number=" + phone);
    }

    private void verifyPhone() throws Exception {
        // Posts the code from debug state, so the phone counts as verified on the backend.
        TestSupport.call("POST", "/me/phone/verify?access_token=" + token, "code=" + debugUser().getString("phone_code"));
    }

    private JSONObject debugUser() {
        try {
            // /_debug/state sits outside /v1, so the suffix is removed from the base URL.
            String base = TestSupport.backend().replace("/v1", "");
            try (Scanner s = new Scanner(new URL(base + "/_debug/state").openStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole response body as one token.
                JSONObject state = new JSONObject(s.useDelimiter("\\A").next());
                for (int i = 0; i < state.getJSONArray("users").length(); i++) {
                    JSONObject u = state.getJSONArray("users").getJSONObject(i);
                    if (email.equals(u.getString("email"))) {
                        return u;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached only when no user in the state has the current email, for example after email
        // was reassigned without a signup.
        throw new AssertionError("no user " + email);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pick(Activity a, int viewId, String tag, int position) {
        a.findViewById(viewId).performClick();
        // The click only queues the dialog fragment, so pending transactions must run before
        // findFragmentByTag can return it.
        a.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // The item click passes the position as both position and id, with no item view.
        TestSupport.find(picker.getDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, position, position);
    }

    private static void save(Activity a) {
        ((ActionBar) a.findViewById(R.id.action_bar)).rightButton.performClick();
    }

    private void assertAlert(SettingsActivity a, int message) {
        // Resetting first makes sure the alert read below comes from this save, and reading it
        // without waiting limits this helper to refusals made before any request.
        ShadowAlertDialog.reset();
        save(a);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(message), shadowOf(alert).getMessage().toString());
    }
}
