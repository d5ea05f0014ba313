/*
 * Runs ProfileActivity, its tabs and ProfileChooseActivity against the test backend, with either
 * the seed account or a fresh member who joined one business. Setup logs in through the API,
 * stores the login, then loads /me through AppManager and waits, so the User's business and card
 * maps are filled before an activity opens. openProfile builds the activity from a businessId and
 * the user's businessIds, then waits for the locations list. settle() then idles the main looper
 * for a second. Checks read the sheet's fragment container, the intents started and the server's
 * records through the API and debug state.
 */
package com.eldelin.activities.profile;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.TestSupport;
import com.eldelin.activities.PostActivity;
import com.eldelin.activities.profile.subfragments.ProfilePostsFragment;
import com.eldelin.app.R;
import com.eldelin.customviews.HorizontalListView;
import com.eldelin.util.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Context context;
    /**
     * Access token of the current test user. seedUser or freshMember sets it, and loadMe and the
     * direct API calls use it.
     */
    private String token;
    /**
     * The user object from invalidateUser. Tests read its businessIds, businessMap and cardsMap
     * once loadMe has finished.
     */
    private User user;
    /**
     * Controller of the most recently opened profile, kept so tests can pause, recreate or send
     * new intents to it.
     */
    private ActivityController<ProfileActivity> profile;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        user = User.invalidateUser(context);
    }

    private void seedUser() {
        JSONObject login = TestSupport.call("POST", "/login", "email=seed@example.com&password=password1&notification_token=&facebook_token=");
        token = login.optJSONObject("user").optString("access_token");
        User.storeLoginData(context, token, login.optJSONObject("user").optString("expires"));
        loadMe();
    }

    private void loadMe() {
        // me() answers asynchronously. A one-element flag set in the callback lets waitFor block
        // until the answer is in.
        boolean[] done = new boolean[1];
        AppManager.create(context, () -> { }, token).me(new AppManager.ApiRequest<Boolean>() {
            @Override
            public void didReceiveData(Boolean changed) {
                done[0] = true;
            }
        });
        TestSupport.waitFor(() -> done[0]);
    }

    private ProfileActivity openProfile(int businessId) {
        // The businesses extra is a copy of businessIds and becomes the header pages in that
        // order.
        profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class)
                .putExtra("businessId", businessId).putIntegerArrayListExtra("businesses", new ArrayList<>(user.businessIds))).setup();
        ProfileActivity activity = profile.get();
        // A location row appearing means the business details have loaded.
        TestSupport.waitFor(() -> ((ViewGroup) activity.findViewById(R.id.locationListview)).getChildCount() > 0);
        settle();
        return activity;
    }

    /** Lets pending layouts and animations run, so a tab's one-shot layout listener fires after its fragment is in. */
    private static void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A slow vertical drag (no fling) over the view. */
    private static void drag(View view, int fromY, int toY) {
        // Ten moves 50 ms apart keep the speed low; e.g. 400 to 340 moves 6 px per step, and the
        // up event follows 100 ms after the last move.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tabs shown in the sheet's container, by kind. */
    private static String shownTabs(ProfileActivity activity) {
        StringBuilder b = new StringBuilder();
        ViewGroup container = activity.findViewById(R.id.fragmentContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each child is classified by a view only that tab has: the offer tile list for posts,
            // the notifications switch for notifications, anything else counts as loyalty. The
            // kinds are joined with spaces, e.g. "posts".
            b.append(container.getChildAt(i).findViewById(R.id.offerTileList) != null ? "posts "
                    : container.getChildAt(i).findViewById(R.id.notificationsSwitch) != null ? "notifications " : "loyalty ");
        }
        return b.toString().trim();
    }

    private DialogFragment picker(ProfileActivity activity, String tag) {
        // Pickers live on the platform fragment manager. Executing pending transactions first
        // makes a just-shown one findable by tag.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static ListView options(DialogFragment picker) {
        return TestSupport.find(picker.getDialog().getWindow().getDecorView(), ListView.class);
    }

    private static int scrollY(ProfileActivity activity) {
        // The outer scroll offset is how far the sheet is open: 0 when closed, positive when open.
        return activity.findViewById(R.id.outerScrollView).getScrollY();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths for the tab labels
    public void profileHeaderPostsLocationsContactLoyaltyAndSheet() {
        seedUser();
        ProfileActivity activity = openProfile(1);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The seed user's businesses are 1, 5 and 6, in that order, and header page0 shows
        // business 1.
        assertEquals(Arrays.asList(1, 5, 6), user.businessIds);
        assertEquals("Aroma Coffee", text(pager.findViewWithTag("page0"), R.id.businessName));
        assertEquals("posts", shownTabs(activity));
        // With native graphics, the notifications tab label must fit on one line.
        assertEquals(1, ((TextView) activity.findViewById(R.id.notificationsBtn)).getLineCount());

        // posts tiles
        RecyclerView tiles = activity.findViewById(R.id.offerTileList);
        settle();
        assertEquals("Free cookie with every latte", text(tiles.getChildAt(0), R.id.name));
        // Tapping the second tile opens the post screen with the business's offers [401, 402] and
        // position 1.
        tiles.getChildAt(1).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(Arrays.asList(401, 402), post.getIntegerArrayListExtra("offers"));
        assertEquals(1, post.getIntExtra("offerPosition", -1));

        // locations and their picker (no maps app here: the map opens in the in-app browser)
        ViewGroup locations = activity.findViewById(R.id.locationListview);
        assertEquals(2, locations.getChildCount());
        // Each location offers three options. The third opens a map URL in the in-app browser,
        // starting with the location's latitude.
        locations.getChildAt(0).performClick();
        ListView locationOptions = options(picker(activity, "contact_options"));
        assertEquals(3, locationOptions.getAdapter().getCount());
        locationOptions.performItemClick(null, 2, 2);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertTrue(map.getStringExtra("url").startsWith("http://maps.google.com/maps?q=59.4372"));

        // contact and website
        activity.findViewById(R.id.contactBtn).performClick();
        ListView contact = options(picker(activity, "contact-clicked"));
        assertEquals(2, contact.getAdapter().getCount());
        // The first contact option starts a direct call to the business phone.
        contact.performItemClick(null, 0, 0);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+3725550101", call.getDataString());
        activity.findViewById(R.id.websiteBtn).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertTrue(website.getStringExtra("url").endsWith("/pages/aroma-coffee"));
        assertEquals("card-aroma", website.getStringExtra("token"));
        settle();

        // loyalty tab opens the sheet: voucher, stamp circles, barcode of the card number
        activity.findViewById(R.id.loyaltyBtn).performClick();
        settle();
        assertEquals("loyalty", shownTabs(activity));
        // The open sheet's offset is kept to compare with the drag results later.
        int opened = scrollY(activity);
        assertTrue(opened > 0);
        ViewGroup vouchers = activity.findViewById(R.id.vouchersContainer);
        assertEquals(1, vouchers.getChildCount());
        assertEquals(context.getString(R.string.voucher_amount, 2.0), text(vouchers.getChildAt(0), R.id.amount));
        HorizontalListView stamps = activity.findViewById(R.id.bonusesList);
        // Ten stamp circles: the one at index 6 has its first inner view visible and the one at
        // index 7 shows the text 8.
        assertEquals(10, stamps.getChildCount());
        assertEquals(View.VISIBLE, ((ViewGroup) ((ViewGroup) stamps.getChildAt(6)).getChildAt(0)).getChildAt(0).getVisibility());
        assertEquals("8", ((TextView) ((ViewGroup) ((ViewGroup) stamps.getChildAt(7)).getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("AC000001", text(activity.findViewById(R.id.fragmentContainer), R.id.cardNumber));
        // The barcode is drawn into the view's background, so a positive intrinsic width shows one
        // was generated.
        assertTrue(activity.findViewById(R.id.barcode).getBackground().getIntrinsicWidth() > 0);

        // one tab at a time, also across going to the background; back closes the sheet and returns to posts
        activity.findViewById(R.id.notificationsBtn).performClick();
        settle();
        assertEquals("notifications", shownTabs(activity));
        // The same instance keeps running through pause, save, stop and restart, and must still
        // show only the notifications tab.
        profile.pause().saveInstanceState(new Bundle()).stop().start().resume();
        settle();
        assertEquals("notifications", shownTabs(activity));
        activity.onBackPressed();
        settle();
        assertEquals("posts", shownTabs(activity));
        // Back closes the sheet to offset 0 without finishing the activity.
        assertEquals(0, scrollY(activity));
        assertFalse(activity.isFinishing());

        // dragging the sheet: a drag past 30% snaps it open, a drag back closes it
        View outer = activity.findViewById(R.id.outerScrollView);
        // Moving up 60 px from 400 opens the sheet fully to the earlier offset. Moving down 40 px
        // from 300 closes it.
        drag(outer, 400, 340);
        settle();
        assertEquals(opened, scrollY(activity));
        drag(outer, 300, 340);
        settle();
        assertEquals(0, scrollY(activity));

        // the next header page: the bakery's money row
        pager.setCurrentItem(1);
        // Page 1 is business 5, whose details load in the background. The test waits for its name
        // and bonuses before opening loyalty, where money shows with two decimals and the
        // currency.
        TestSupport.waitFor(() -> "Elm Street Bakery".equals(user.businessMap.get(5).name) && user.businessMap.get(5).hasBonuses());
        settle();
        activity.findViewById(R.id.loyaltyBtn).performClick();
        settle();
        View money = ((ViewGroup) activity.findViewById(R.id.bonusesContainer)).getChildAt(0);
        assertEquals("12.50 EUR", text(money, R.id.value));
    }

    @Test
    public void placeholderTileNewListAndRecreation() {
        seedUser();
        ProfileActivity activity = openProfile(1);

        // the posts tab before its business is set: a placeholder tile takes no tap
        ProfilePostsFragment posts = ProfilePostsFragment.create(activity, () -> { }, token, null);
        // Added into android.R.id.content, outside the sheet container, with commitNow so its view
        // exists at once. It is removed again before recreation.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, posts).commitNow();
        settle();
        ((RecyclerView) posts.getView().findViewById(R.id.offerTileList)).getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.getSupportFragmentManager().beginTransaction().remove(posts).commitNow();

        // recreated (rotation): one profile, showing the business
        profile.recreate();
        ProfileActivity again = profile.get();
        ViewGroup locations = again.findViewById(R.id.locationListview);
        TestSupport.waitFor(() -> locations.getChildCount() > 0 && "Aroma Old Town".equals(text(locations, R.id.locationName)));
        // After recreation the container holds one child, so restoring state adds no second
        // profile.
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.container)).getChildCount());

        // a new list of businesses rebuilds the header pages
        profile.pause().newIntent(new Intent(context, ProfileActivity.class).putExtra("businessId", 6)
                .putIntegerArrayListExtra("businesses", new ArrayList<>(Arrays.asList(6, 5)))).resume();
        settle();
        // After newIntent with businesses [6, 5], page0 shows business 6.
        assertEquals("Fjord Fish Market", text(((ViewPager) again.findViewById(R.id.viewPager)).findViewWithTag("page0"), R.id.businessName));
    }

    /** A fresh user (with names) who joined the given business through the stand-in. */
    private String freshMember(int businessId, String form) {
        String email = "p" + System.nanoTime() + "@example.com";
        token = TestSupport.signUpAndStoreLogin(context, email);
        // Names are set before joining, and the join form is sent as given.
        TestSupport.call("POST", "/me?access_token=" + token, "first_name=Ann&last_name=Lee");
        TestSupport.call("POST", "/businesses/" + businessId + "/join?access_token=" + token, form);
        loadMe();
        return email;
    }

    private static CheckBox category(ProfileActivity activity, int index) {
        // Category checkboxes are the container's children in order, matched by index with the
        // server's categories array.
        return (CheckBox) ((ViewGroup) activity.findViewById(R.id.categoriesContainer)).getChildAt(index);
    }

    private static boolean checked(ProfileActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void notificationSwitchesReachTheServerAndLoyaltyNeedsAnActiveCard() throws Exception {
        // A manual card whose number keeps at most six digits from the remainder.
        freshMember(2, "type=manual&number=BN" + System.nanoTime() % 1000000);
        ProfileActivity activity = openProfile(2);
        activity.findViewById(R.id.notificationsBtn).performClick();
        settle();
        // A new member starts with notifications on and e-mail receipts off.
        assertTrue(checked(activity, R.id.notificationsSwitch));
        assertFalse(checked(activity, R.id.receiptSwitch));
        ((CompoundButton) activity.findViewById(R.id.notificationsSwitch)).setChecked(false);
        ((CompoundButton) activity.findViewById(R.id.newsletterSwitch)).setChecked(false);
        ((CompoundButton) activity.findViewById(R.id.receiptSwitch)).setChecked(true);
        // One click toggles each box: category 0 goes from checked to unchecked and category 1
        // from unchecked to checked.
        category(activity, 0).performClick();
        category(activity, 1).performClick();
        assertFalse(category(activity, 0).isChecked());
        assertTrue(category(activity, 1).isChecked());

        // The switches are saved asynchronously. The poll waits until notification and newsletter
        // are off, email_receipt is "1" and the category subscriptions follow the checkboxes.
        TestSupport.waitFor(() -> {
            JSONObject b = TestSupport.call("GET", "/businesses/2?access_token=" + token, null).optJSONObject("business");
            return !b.optBoolean("notification") && !b.optBoolean("newsletter")
                    && "1".equals(b.optJSONObject("customer_meta_data").optString("email_receipt"))
                    && !b.optJSONArray("categories").optJSONObject(0).optBoolean("subscribed")
                    && b.optJSONArray("categories").optJSONObject(1).optBoolean("subscribed");
        });

        ProfileActivity again = openProfile(2);
        // Waits until businessMap holds the refreshed flags before the notifications tab is built
        // from them.
        TestSupport.waitFor(() -> !user.businessMap.get(2).notifications);
        settle();
        again.findViewById(R.id.notificationsBtn).performClick();
        settle();
        assertFalse(checked(again, R.id.notificationsSwitch));
        assertFalse(checked(again, R.id.newsletterSwitch));
        assertTrue(checked(again, R.id.receiptSwitch));
        assertFalse(category(again, 0).isChecked());
        assertTrue(category(again, 1).isChecked());

        // loyalty: the points row; an inactive card keeps the tab closed
        again.findViewById(R.id.loyaltyBtn).performClick();
        settle();
        // Business 2's loyalty row shows points, 0 for a new member.
        assertEquals("0 pts", text(((ViewGroup) again.findViewById(R.id.bonusesContainer)).getChildAt(0), R.id.value));
        again.onBackPressed();
        settle();
        // Marking card 102 inactive in the local map is enough for the loyalty tab to refuse. It
        // shows an alert and leaves posts shown.
        user.cardsMap.get(102).active = false;
        again.findViewById(R.id.loyaltyBtn).performClick();
        settle();
        assertEquals(context.getString(R.string.profile_loyalty_card_inactive),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("posts", shownTabs(again));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths for the tiles
    public void chooserListsTheCardsBusinessesAndOpensTheTappedOne() {
        freshMember(5, "type=automatic&metadata="); // card 105 covers the bakery and the fish market
        ProfileChooseActivity chooser = Robolectric.buildActivity(ProfileChooseActivity.class,
                new Intent(context, ProfileChooseActivity.class).putExtra("cardId", 105)).setup().get();
        GridView grid = chooser.findViewById(R.id.profileChooseBusinessGrid);
        settle();
        assertEquals(2, grid.getChildCount());
        assertEquals("Elm Street Bakery", text(grid.getChildAt(0), R.id.name));
        assertEquals("Fjord Fish Market", text(grid.getChildAt(1), R.id.name));
        View tile = ((ViewGroup) grid.getChildAt(0)).getChildAt(0); // upright in the turned grid: its width runs across the cell
        assertTrue(tile.getWidth() <= grid.getChildAt(0).getHeight());
        // Tapping the second tile opens business 6 and finishes the chooser.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent profile = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(6, profile.getIntExtra("businessId", -1));
        assertTrue(chooser.isFinishing());

        // two header pages: turning to the bakery shows its posts, locations and contact
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // The profile opens on business 6. The test waits for it to load, turns the pager back to
        // page 0, business 5, and waits again for that business's locations.
        TestSupport.waitFor(() -> activity.findViewById(R.id.contactBtn).isEnabled());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0);
        ViewGroup locations = activity.findViewById(R.id.locationListview);
        TestSupport.waitFor(() -> activity.findViewById(R.id.contactBtn).isEnabled() && locations.getChildCount() > 0
                && "Elm Street Bakery".equals(text(locations, R.id.locationName)));
        settle();
        assertEquals("Rye bread every morning", text(((RecyclerView) activity.findViewById(R.id.offerTileList)).getChildAt(0), R.id.name));
    }

    /** The statistics the stand-in logged for this user, as kind/id@latitude, sorted. */
    private static List<String> statistics(String email) {
        List<String> mine = new ArrayList<>();
        JSONArray all = TestSupport.debugState().optJSONArray("statistics");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.optJSONObject(i);
            if (s.optString("user").equals(email)) mine.add(s.optString("kind") + "/" + s.optInt("id") + "@" + s.optString("latitude"));
        }
        Collections.sort(mine);
        return mine;
    }

    /** Views a business profile, its card (loyalty tab) and its first offer. */
    private void viewBusinessCardAndOffer() {
        ProfileActivity activity = openProfile(1);
        activity.findViewById(R.id.loyaltyBtn).performClick();
        settle();
        activity.onBackPressed();
        settle();
        ((RecyclerView) activity.findViewById(R.id.offerTileList)).getChildAt(0).performClick();
        // Building PostActivity from the tile's intent is what counts as viewing the offer.
        Robolectric.buildActivity(PostActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        settle();
    }

    @Test
    public void statisticsAreSentOnlyWithAStoredLocation() {
        String email = freshMember(1, "type=automatic&metadata=");
        // This first round runs before any location is stored. The final list holds exactly three
        // entries, all with the latitude, so this round logged nothing.
        viewBusinessCardAndOffer();

        Location here = new Location("gps");
        here.setLatitude(59.437);
        here.setLongitude(24.7536);
        here.setAccuracy(20);
        // Stores a location with 20 m accuracy. The second round sends its latitude with each
        // statistic for the business, card and offer.
        User.updateLocation(context, here);
        viewBusinessCardAndOffer();
        TestSupport.waitFor(() -> statistics(email).size() >= 3);
        assertEquals(Arrays.asList("businesses/1@59.437", "cards/101@59.437", "offers/401@59.437"), statistics(email));
    }
}
