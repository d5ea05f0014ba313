/*
 * Exercises MainActivity and the screens it opens, using users on the test backend: the seed
 * account logged in through the API, or fresh users who joined businesses through the join
 * endpoint. Static helpers taking a Context store the login, mark the what's-new tour as seen and
 * wait until the home screen reports its UI filled. Tests check cards, offers, the bottom bar and
 * the More bottom sheet. They mostly read the intent each tap starts from Robolectric's shadow of
 * the activity.
 */
package com.eldelin.activities.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.eldelin.TestSupport;
import com.eldelin.activities.FacebookConnectActivity;
import com.eldelin.activities.PostActivity;
import com.eldelin.activities.PostPicturesActivity;
import com.eldelin.activities.SettingsActivity;
import com.eldelin.activities.WebBrowserActivity;
import com.eldelin.activities.WhatsNewActivity;
import com.eldelin.activities.businesses.BusinessesActivity;
import com.eldelin.activities.identify.IdentifyActivity;
import com.eldelin.activities.profile.ProfileActivity;
import com.eldelin.activities.profile.ProfileChooseActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Offer;
import com.eldelin.customviews.ActionBar;
import com.eldelin.customviews.HintDialog;
import com.eldelin.customviews.HorizontalListView;
import com.eldelin.customviews.PagerContainer;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, offers, bottom bar and More menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        // Clears any stored user; each test stores its own login before starting MainActivity.
        User.invalidateUser(context);
    }

    public static void logInSeed(Context context) throws Exception {
        // Logs the seed account in with empty notification and FB tokens, then stores the returned
        // token and expiry as the app's login.
        JSONObject user = TestSupport.call("POST", "/login", "email=seed@example.com&password=password1&notification_token=&facebook_token=").getJSONObject("user");
        User.storeLoginData(context, user.getString("access_token"), user.getString("expires"));
    }

    /** A fresh user with the cards of the given businesses, logged in; returns the token. */
    static String userWithCards(Context context, String name, int... businesses) {
        String token = TestSupport.signUpAndStoreLogin(context, name + System.nanoTime() + "@example.com");
        for (int business : businesses) {
            // Each join sends a card number prefixed N and made unique with nanoTime, with type
            // and metadata left empty.
            TestSupport.call("POST", "/businesses/" + business + "/join?access_token=" + token, "number=N" + System.nanoTime() + "&type=&metadata=");
        }
        return token;
    }

    /** MainActivity as the app starts it after login, the tour already seen. */
    public static MainActivity start(Context context) {
        // Without this flag MainActivity finishes in onCreate and starts the tour, as
        // firstTourThenCardsOffersHintAndCardTaps shows.
        context.getSharedPreferences("whats-new", Context.MODE_PRIVATE).edit().putBoolean("whats-new", true).commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
    }

    public static MainActivity home(Context context) {
        MainActivity main = start(context);
        // The home screen fills only after its data arrives. Assertions on cards or offers made
        // before uiFilled turns true would see it unfilled.
        TestSupport.waitFor(() -> main.uiFilled);
        return main;
    }

    /** The page of a pager whose text view titleId shows title. */
    static View page(ViewGroup pager, int titleId, String title) {
        // Child order in a ViewPager need not match page position, so the page is found by its
        // title text. A missing title fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(titleId);
            if (text != null && title.contentEquals(text.getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    static String next(Activity activity) {
        // Consumes the next started intent and returns its class name. It throws when nothing was
        // started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static AdapterView<?> sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing BottomSheet. Its list is the first AdapterView found
        // under the dialog's decor view.
        assertTrue(dialog instanceof BottomSheet && dialog.isShowing());
        return TestSupport.find(dialog.getWindow().getDecorView(), AdapterView.class);
    }

    public static void pick(int position) {
        AdapterView<?> items = sheet();
        // Clicks with the real child view and the adapter's id, then idles so the sheet's action
        // runs.
        items.performItemClick(items.getChildAt(position), position, items.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstTourThenCardsOffersHintAndCardTaps() throws Exception {
        logInSeed(context);
        // finish() in onCreate: Android runs no further lifecycle step
        MainActivity first = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).create().get();
        // With the tour unseen, the first start must launch WhatsNewActivity and finish.
        Intent tour = shadowOf(first).getNextStartedActivity();
        assertEquals(WhatsNewActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(first.isFinishing());

        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, tour).setup().get();
        ViewPager tourPager = whatsNew.findViewById(R.id.viewPager);
        // The tour has four pages, each found by the first string of its whatsnew array. The next
        // arrow on each of the first three advances the current item by one.
        assertEquals(4, tourPager.getAdapter().getCount());
        int[] pages = {R.array.whatsnew_1, R.array.whatsnew_2, R.array.whatsnew_3, R.array.whatsnew_4};
        for (int i = 0; i < 3; i++) {
            page(tourPager, R.id.title, context.getResources().getStringArray(pages[i])[0]).findViewById(R.id.nextArrow).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i + 1, tourPager.getCurrentItem());
        }
        View last = page(tourPager, R.id.title, context.getResources().getStringArray(pages[3])[0]);
        // The last page hides its arrow. Tapping the swipe text marks the tour shown and starts
        // MainActivity.
        assertEquals(View.GONE, last.findViewById(R.id.nextArrow).getVisibility());
        last.findViewById(R.id.swipeToContinueTxt).performClick();
        assertTrue(WhatsNewActivity.isShown(context));
        assertEquals(MainActivity.class.getName(), next(whatsNew));

        MainActivity main = home(context);
        User user = main.user;
        RecyclerView cards = main.findViewById(R.id.cards);
        // The card list and the offer pager hold as many items as the user's cardIds and offerIds.
        assertEquals(user.cardIds.size(), cards.getAdapter().getItemCount());
        ViewPager offers = main.offersPagerContainer.viewPager;
        assertEquals(user.offerIds.size(), offers.getAdapter().getCount());
        ActionBar actionBar = main.findViewById(R.id.action_bar);
        // The action bar shows the business of the current offer, so it changes when the pager
        // moves to offer 406.
        assertEquals("Aroma Coffee", actionBar.title.getText().toString());
        assertEquals("Free cookie with every latte", main.offerTitle.getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.offer_duration)).getText().toString().startsWith("Jan 1 2024 - "));
        // A hint dialog appears on this first home visit. After ShadowDialog.reset(), a second
        // home() shows none.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HintDialog);
        offers.setCurrentItem(user.offerIds.indexOf(406));
        assertEquals("Elm Street Bakery", actionBar.title.getText().toString());
        offers.getChildAt(0).performClick();
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // The post intent carries offer 406's index in offerIds as offerPosition.
        assertEquals(user.offerIds.indexOf(406), post.getIntExtra("offerPosition", -1));

        // Card 101 opens its business profile with businessId 1. Card 105 opens the chooser
        // instead, passing the card id.
        cards.findViewHolderForAdapterPosition(user.cardIds.indexOf(101)).itemView.performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("businessId", -1));
        cards.findViewHolderForAdapterPosition(user.cardIds.indexOf(105)).itemView.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileChooseActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(105, chooser.getIntExtra("cardId", -1));

        ShadowDialog.reset();
        home(context);
        assertFalse(ShadowDialog.getLatestDialog() instanceof HintDialog);
    }

    @Test
    public void userWithoutCardsGoesToBusinessListAfterForceUpdateAlert() {
        // A user with no cards.
        TestSupport.signUpAndStoreLogin(context, "nocards" + System.nanoTime() + "@example.com");
        // an earlier /me answer in the app's cache asks for an update
        context.getSharedPreferences("api-cache", Context.MODE_PRIVATE).edit()
                .putString("/me?-GET", "{\"user\":{\"force_update\":true,\"cards\":[],\"offers\":[]}}").commit();
        MainActivity main = start(context);
        // peekNextStartedActivity leaves the intent queued, so next(main) can still read it after
        // the alert text is checked.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.force_update_text), shadowOf(alert).getMessage().toString());
        assertEquals(BusinessesActivity.class.getName(), next(main));
    }

    @Test
    public void offerOpensPostWithLinksVideoAndPictures() {
        // Joins businesses 1 and 2, whose offers include 401 to 403.
        userWithCards(context, "offers", 1, 2);
        MainActivity main = home(context);
        main.offersPagerContainer.viewPager.setCurrentItem(main.user.offerIds.indexOf(403));
        main.offersPagerContainer.viewPager.getChildAt(0).performClick();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = ((PagerContainer) post.findViewById(R.id.pager_container)).viewPager;
        // The post screen opens on the tapped offer 403, which sits at index 2 of its own pager.
        assertEquals(2, pager.getCurrentItem());

        ViewGroup images = page(pager, R.id.postName, "Summer reading: -20%").findViewById(R.id.imagesListView);
        assertEquals(3, images.getChildCount());
        View second = images.getChildAt(1);
        // A touch a third of the way into the second image, sent as a down and an up 10 ms apart,
        // is a tap on that image. The pictures screen opens on offer 403 with current item 1.
        float x = second.getLeft() + second.getWidth() / 3f, y = second.getHeight() / 2f;
        images.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        images.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        Intent pictures = shadowOf(post).getNextStartedActivity();
        assertEquals(403, pictures.getIntExtra("offer", -1));
        ViewPager picturesPager = Robolectric.buildActivity(PostPicturesActivity.class, pictures).setup().get().findViewById(R.id.viewPager);
        assertEquals(1, picturesPager.getCurrentItem());
        assertEquals(3, picturesPager.getAdapter().getCount());
        // the first cell rebound for the third picture (as a recycling list does) opens the third
        ViewGroup cell = (ViewGroup) ((HorizontalListView) images).getAdapter().getView(2, images.getChildAt(0), images);
        cell.getChildAt(0).performClick();
        assertEquals(2, shadowOf(post).getNextStartedActivity().getIntExtra("current", -1));

        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        // Offer 401's text turns the phone number into a link with the app's own scheme. Its
        // call-to-action opens the in-app browser on the offer page with the card's token.
        View cookie = page(pager, R.id.postName, "Free cookie with every latte");
        assertEquals("Aroma Coffee", ((ActionBar) post.findViewById(R.id.action_bar)).title.getText().toString());
        assertTrue(((TextView) cookie.findViewById(R.id.postDuration)).getText().toString().startsWith("Jan 1 2024 - "));
        Spanned text = (Spanned) ((TextView) cookie.findViewById(R.id.postText)).getText();
        assertEquals("com.eldelin.app://+3725550101", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        cookie.findViewById(R.id.callToActionBtn).performClick();
        Intent web = shadowOf(post).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/pages/offer-401"));
        assertEquals("card-aroma", web.getStringExtra("token"));

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        ViewGroup video = page(pager, R.id.postName, "Meet our baristas").findViewById(R.id.postImageContainer);
        // The second child of the image container is the video's control. Tapping it starts an
        // intent whose data is the offer's mp4.
        video.getChildAt(1).performClick();
        assertTrue(shadowOf(post).getNextStartedActivity().getData().toString().endsWith("/media/offer-402.mp4"));
    }

    @Test
    public void bottomBarAndMoreMenu() throws Exception {
        String token = userWithCards(context, "menu", 1);
        // Connecting an FB token through the API makes the third More item read as connected.
        TestSupport.call("POST", "/me/facebook?access_token=" + token, "token=fb-" + System.nanoTime());
        MainActivity main = home(context);
        // On home the news feed tab is highlighted and disabled.
        assertEquals(context.getResources().getColor(R.color.blue_active), ((TextView) main.findViewById(R.id.newsdeed_txt)).getCurrentTextColor());
        assertFalse(main.findViewById(R.id.newsfeedBtn).isEnabled());
        main.findViewById(R.id.identifyBtn).performClick();
        assertEquals(IdentifyActivity.class.getName(), next(main));
        // A long press on More shows the version in a toast.
        main.findViewById(R.id.moreBtn).performLongClick();
        assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());

        View more = main.findViewById(R.id.moreBtn);
        // More sheet items by position: 0 opens the business list, 1 settings, 2 the FB
        // connection. When connected, item 2 disconnects on the server, which the test polls for;
        // afterwards it reads connect and starts FacebookConnectActivity.
        more.performClick();
        pick(0);
        assertEquals(BusinessesActivity.class.getName(), next(main));
        more.performClick();
        pick(1);
        assertEquals(SettingsActivity.class.getName(), next(main));
        more.performClick();
        assertEquals(context.getString(R.string.bottomsheet_fb_connected), TestSupport.find(sheet().getAdapter().getView(2, null, sheet()), TextView.class).getText().toString());
        pick(2);
        TestSupport.waitFor(() -> !TestSupport.call("GET", "/me?access_token=" + token, null).optJSONObject("user").optBoolean("facebook_connected"));
        more.performClick();
        assertEquals(context.getString(R.string.bottomsheet_fb_connect), TestSupport.find(sheet().getAdapter().getView(2, null, sheet()), TextView.class).getText().toString());
        pick(2);
        assertEquals(FacebookConnectActivity.class.getName(), next(main));

        // PostActivity has the same bottom bar, and its news feed button returns to MainActivity
        // with both task flags.
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        post.findViewById(R.id.newsfeedBtn).performClick();
        Intent home = shadowOf(post).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags()); // the screens before it go
        MainActivity.start(context); // also from a context that is no activity
        assertEquals(MainActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        ShadowDialog.reset();
        // The menu key also opens the More sheet, which then lists four items.
        post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(4, sheet().getAdapter().getCount());
    }

    @Test
    public void videoOfferAndChecksumsOfCardsAndOffers() throws Exception {
        // a video media carries only its url
        assertTrue(new Offer(new JSONObject("{\"type\":\"video\",\"media\":[{\"type\":\"image\",\"normal\":\"i\"},"
                + "{\"type\":\"video\",\"url\":\"v.mp4\"}]}")).hasVideo());
        // the checksums (User.updateCards, updateOffers) are the MD5 hex of all the text's UTF-8 bytes
        assertEquals("af1731542cba086e374d5e9ea3b7391f", Util.md5("Café Aroma"));
        assertEquals("0ea185fd5bc1fb8360821a4a1f4b440a", Util.md5("Aroma"));
    }
}
