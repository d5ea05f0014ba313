/*
 * Drives the single-business screen through Robolectric against the test backend, covering its
 * description and locations tabs, recycled list rows and related tiles, and each way of joining a
 * business's card. Each test first makes a new signed-up user through freshUser, which loads the
 * profile and business list through AppManager before any screen opens. Tests then open the screen
 * by business id with open. They answer alert dialogs with dialog and answer. They check the
 * outcome through the intent the screen starts, or through the card numbers the backend reports
 * for the user.
 */
package com.eldelin.activities.business;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.TestSupport;
import com.eldelin.activities.SettingsActivity;
import com.eldelin.activities.WebBrowserActivity;
import com.eldelin.activities.profile.ProfileActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.util.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BusinessActivityTest {

    /**
     * The test application context. setUp sets it, and the helpers use it for sign-up, string
     * lookups and intents.
     */
    private Context context;
    /**
     * The access token of the user made by freshUser. meNumber and the backend calls use it.
     */
    private String token;
    private String email;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        // Drops any User cached by an earlier test, so this test reads only the preferences it
        // writes itself.
        User.invalidateUser(context);
    }

    /** A fresh user (with names unless told) whose /me and business list are loaded as the home and list screens load them. */
    private void freshUser(boolean withNames) {
        // System.nanoTime gives every run a new address, so repeated sign-ups against the same
        // backend do not clash.
        email = "u" + System.nanoTime() + "@example.com";
        token = TestSupport.signUpAndStoreLogin(context, email);
        // The names are set only when asked. missingNamesLeadToSettings passes false so that
        // joining stops at the missing-names dialog.
        if (withNames) TestSupport.call("POST", "/me?access_token=" + token, "first_name=Ann&last_name=Lee");
        // The profile and business list are loaded only after the names are posted, so the cached
        // user already includes them.
        loadMeAndList();
    }

    private void loadMeAndList() {
        AppManager appManager = AppManager.create(context, () -> { }, token);
        // Each of the two asynchronous requests sets one flag. The wait below ends only when both
        // have answered, whatever their order.
        boolean[] done = new boolean[2];
        appManager.me(new AppManager.ApiRequest<Boolean>() {
            @Override
            public void didReceiveData(Boolean changed) {
                done[0] = true;
            }
        });
        appManager.getBusinessesByList(new AppManager.ApiRequest<ArrayList<Business>>() {
            @Override
            public void didReceiveData(ArrayList<Business> list) {
                done[1] = true;
            }
        });
        TestSupport.waitFor(() -> done[0] && done[1]);
    }

    private BusinessActivity open(int businessId) {
        // setup runs the activity through create, start and resume. The "business" extra carries
        // the id of the business to show.
        BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class,
                new Intent(context, BusinessActivity.class).putExtra("business", businessId)).setup().get();
        // The returned activity is handed over only once its view pager is shown. The assertions
        // that follow read views inside that pager.
        TestSupport.waitFor(() -> activity.findViewById(R.id.viewpager).isShown());
        return activity;
    }

    private static AlertDialog dialog() {
        // Runs the posted main-thread work first, so a dialog shown from a callback exists before
        // the shadow is asked for the latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void answer(AlertDialog dialog, String input, int button) {
        // A null input leaves the dialog's text field untouched, for dialogs that only ask yes or
        // no.
        if (input != null) TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(input);
        dialog.getButton(button).performClick();
        // Idles the looper after the click so that whatever the button's handler posts, such as
        // the next dialog or a started activity, has run.
        ShadowLooper.idleMainLooper();
    }

    private void expectProfileOpened(BusinessActivity activity, int businessId) {
        // A successful join finishes the screen. The test waits for that before reading the intent
        // the screen started.
        TestSupport.waitFor(activity::isFinishing);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The -1 default makes the assertion fail if the businessId extra is missing.
        assertEquals(businessId, profile.getIntExtra("businessId", -1));
    }

    /** The number of the user's card as GET /me lists it. */
    private String meNumber(int cardId) throws Exception {
        // Reads the cards from the backend, not from the app, so the check sees what was actually
        // stored. The method returns null if no card has the given id.
        JSONArray cards = TestSupport.call("GET", "/me?access_token=" + token, null).getJSONObject("user").getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getInt("id") == cardId) return cards.getJSONObject(i).getString("number");
        }
        return null;
    }

    @Test
    public void descriptionAndLocationsTabs() {
        freshUser(false);

        // Business 2 is opened for a user who has joined nothing, so the join button must be
        // visible.
        BusinessActivity activity = open(2);
        assertTrue(activity.findViewById(R.id.joinBusiness).isShown());
        assertEquals("New and second-hand books, readings every Thursday.",
                ((TextView) activity.findViewById(R.id.businessDescription)).getText().toString());
        assertEquals("Book Nook Reader", ((TextView) activity.findViewById(R.id.cardName)).getText().toString());

        activity.findViewById(R.id.locationBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The locations button switches the pager to its second page, index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        ListView locations = TestSupport.find(activity.findViewById(R.id.viewpager), ListView.class);
        assertEquals(1, locations.getAdapter().getCount());
        locations.performItemClick(locations.getChildAt(0), 0, 0);
        // Runs the pending fragment transaction now, so the "contact_options" picker can be found
        // by its tag straight away.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("contact_options");
        ListView options = TestSupport.find(picker.getDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, options.getAdapter().getCount());
        assertEquals("Call", options.getAdapter().getItem(0));
        assertEquals("E-mail", options.getAdapter().getItem(1));
        // The third option, index 2, opens a map through ACTION_VIEW with a geo URI built from the
        // location's coordinates.
        options.performItemClick(null, 2, 2);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString().startsWith("geo:59.4365,24.7480?q="));
    }

    /**
     * Counts a row's visible children that are not TextViews, which are the row's dividers.
     */
    private static int visibleDividers(View row) {
        int n = 0;
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View child = ((ViewGroup) row).getChildAt(i);
            if (!(child instanceof TextView) && child.getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    /** Rows and tiles rebound for another position, as their lists do when they recycle views. */
    @Test
    public void reboundLocationRowsAndRelatedTiles() {
        freshUser(false);
        BusinessActivity activity = open(1);

        ListView locations = TestSupport.find(activity.findViewById(R.id.viewpager), ListView.class);
        ListAdapter rows = locations.getAdapter();
        // The row made for position 0 is then reused for positions 0 and 1. So the divider count
        // must be set on every bind, not only when the view is created.
        View row = rows.getView(0, null, locations);
        assertEquals(1, visibleDividers(rows.getView(0, row, locations)));
        assertEquals(0, visibleDividers(rows.getView(1, row, locations)));

        GridView related = activity.findViewById(R.id.gridview);
        ListAdapter tiles = related.getAdapter();
        // Business 1 lists business 5 and then business 2 as related tiles.
        assertEquals(Arrays.asList(5, 2), Arrays.asList(tiles.getItem(0), tiles.getItem(1)));
        // The tile made for position 0 is rebound to position 1 and clicked. It must open business
        // 2, so the click follows the rebinding and not the first bind.
        tiles.getView(1, tiles.getView(0, null, related), related).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("business", -1));
    }

    /** Join button, poll through WebBrowserActivity if the card has one, then OK on the share dialog. */
    private void joinAutomatic(BusinessActivity activity) throws Exception {
        activity.findViewById(R.id.joinBusiness).performClick();
        ShadowActivity.IntentForResult poll = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebBrowserActivity.class.getName(), poll.intent.getComponent().getClassName());
        // 900 is the request code the screen uses for the poll browser.
        assertEquals(900, poll.requestCode);
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, poll.intent).setup().get();
        Object bridge = shadowOf((WebView) browser.findViewById(R.id.webview)).getJavascriptInterface("__eldelin_android");
        // The bridge method is called by reflection, the way the web page would call it.
        // setAccessible allows the call even when the bridge class is not public.
        Method close = bridge.getClass().getMethod("close", boolean.class, String.class);
        close.setAccessible(true);
        // Closing with true and a JSON string should finish the browser and pass that JSON back as
        // the card's metadata.
        close.invoke(bridge, true, "{\"visits\":\"weekly\"}");
        assertTrue(browser.isFinishing());
        // Robolectric does not pass results between activities, so the browser's result code and
        // intent are handed to the business screen by hand.
        shadowOf(activity).receiveResult(poll.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        AlertDialog share = dialog();
        assertEquals(context.getString(R.string.business_share), message(share));
        answer(share, null, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void automaticJoinWithPollThenSecondJoinIs409() throws Exception {
        freshUser(true);
        BusinessActivity first = open(1);
        // Both screens are opened before either joins, so the second one still offers the join
        // button after the first join succeeds.
        BusinessActivity second = open(1);

        joinAutomatic(first);
        expectProfileOpened(first, 1);
        assertFalse(meNumber(101).isEmpty());
        JSONArray users = TestSupport.debugState().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                // The poll answer given to the bridge must come back unchanged as the metadata of
                // the user's first card on the backend.
                assertEquals("{\"visits\":\"weekly\"}", users.getJSONObject(i).getJSONArray("cards").getJSONObject(0).getString("metadata"));
            }
        }

        joinAutomatic(second);
        // dialog() idles the looper on every poll, so the wait lasts until the duplicate-join
        // response has been turned into its alert.
        TestSupport.waitFor(() -> context.getString(R.string.business_409_text).equals(message(dialog())));
        // A rejected join leaves the screen open instead of moving on to the profile.
        assertFalse(second.isFinishing());
    }

    @Test
    public void manualIdCardAndPersonalCodeJoins() throws Exception {
        freshUser(true);

        // ask_existing_number: "no" leads to the manual code dialog
        BusinessActivity bookNook = open(2);
        bookNook.findViewById(R.id.joinBusiness).performClick();
        AlertDialog ask = dialog();
        assertEquals(context.getString(R.string.business_ask), message(ask));
        // "No" to the existing-number question leads to the dialog for typing a code.
        answer(ask, null, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog code = dialog();
        assertEquals(context.getString(R.string.business_existing), message(code));
        answer(code, "BN 777 001", AlertDialog.BUTTON_POSITIVE);
        // The dialog that follows the entered code is accepted with its positive button.
        answer(dialog(), null, AlertDialog.BUTTON_POSITIVE);
        expectProfileOpened(bookNook, 2);
        // The entered "BN 777 001" is stored as "BN777001", with its spaces removed.
        assertEquals("BN777001", meNumber(102));

        // id card: bad input alerts, then an accepted number (the card has terms)
        BusinessActivity gym = open(3);
        gym.findViewById(R.id.joinBusiness).performClick();
        answer(dialog(), "X123", AlertDialog.BUTTON_POSITIVE);
        // "X123" is rejected with the e6 alert, and no card is made.
        assertEquals(context.getString(R.string.business_e6_text), message(dialog()));
        // After the error the join is started again from the button.
        gym.findViewById(R.id.joinBusiness).performClick();
        answer(dialog(), "aa1234567", AlertDialog.BUTTON_POSITIVE);
        AlertDialog terms = dialog();
        assertEquals(context.getString(R.string.business_share_terms), message(terms));
        answer(terms, null, AlertDialog.BUTTON_POSITIVE);
        expectProfileOpened(gym, 3);
        // The accepted "aa1234567" is stored upper-cased as "AA1234567".
        assertEquals("AA1234567", meNumber(103));

        // personal code: a wrong check digit alerts, the right one joins
        BusinessActivity delta = open(4);
        delta.findViewById(R.id.joinBusiness).performClick();
        answer(dialog(), "12345678901", AlertDialog.BUTTON_POSITIVE);
        // "12345678901" and "12345678902" differ only in the last digit. The first one fails with
        // the e5 alert, the second one joins.
        assertEquals(context.getString(R.string.business_e5_text), message(dialog()));
        delta.findViewById(R.id.joinBusiness).performClick();
        answer(dialog(), "12345678902", AlertDialog.BUTTON_POSITIVE);
        answer(dialog(), null, AlertDialog.BUTTON_POSITIVE);
        expectProfileOpened(delta, 4);
        assertEquals("12345678902", meNumber(104));
        // The cached user lists its card ids in the order they were joined: 102, 103, 104.
        assertEquals(Arrays.asList(102, 103, 104), delta.user.cardIds);
    }

    @Test
    public void missingNamesLeadToSettings() {
        freshUser(false);
        // freshUser(false) left the user without names, so joining business 5 must first ask for
        // them.
        BusinessActivity activity = open(5);
        activity.findViewById(R.id.joinBusiness).performClick();
        AlertDialog missing = dialog();
        assertEquals(context.getString(R.string.business_missing_text), message(missing));
        answer(missing, null, AlertDialog.BUTTON_POSITIVE);
        // Accepting the missing-names alert opens the settings screen for a result.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
