/*
 * Tests the business list screen and the categories fragment against the test backend, logged in
 * as the seeded user whose token setUp stores directly. The list test reads every row from the
 * adapter. It records letter headers and business names, marks the businesses already joined, and
 * clicks a row to check which business screen opens. The category test puts the fragment in a bare
 * host activity and reads the alternating header and horizontal-list children. It then taps a tile
 * with raw touch events.
 */
package com.eldelin.activities.businesses;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelin.TestSupport;
import com.eldelin.activities.business.BusinessActivity;
import com.eldelin.app.R;
import com.eldelin.customviews.HorizontalListView;
import com.eldelin.util.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BusinessesTest {

    /**
     * The test application context, used for intents and for reading the stored login.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        // Clears any cached User before the seeded login is stored, so the screens load this
        // login.
        User.invalidateUser(context);
        // Logs in through the backend with empty notification and Facebook tokens, then stores the
        // token and expiry as the app would.
        JSONObject login = TestSupport.call("POST", "/login", "email=seed@example.com&password=password1&notification_token=&facebook_token=");
        User.storeLoginData(context, login.getJSONObject("user").getString("access_token"), login.getJSONObject("user").getString("expires"));
    }

    /**
     * Returns the text of the TextView with the given id inside a row.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listHasLetterHeadersJoinedBadgesAndOpensBusiness() {
        BusinessesActivity activity = Robolectric.buildActivity(BusinessesActivity.class, new Intent(context, BusinessesActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.businessList);
        // The adapter fills in asynchronously. The rows are read only once it has at least one
        // item.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        View bookNook = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Header rows hold a subheader view and business rows do not, which tells the two
            // kinds apart.
            if (row.findViewById(R.id.subheader) != null) {
                rows.add(text(row, R.id.subheader));
            } else {
                // A joined business shows its "exists" view. The row is then recorded with a
                // trailing "*".
                boolean joined = row.findViewById(R.id.exists).getVisibility() == View.VISIBLE;
                rows.add(text(row, R.id.businessName) + (joined ? "*" : ""));
                if (text(row, R.id.businessName).equals("Book Nook")) bookNook = row;
            }
        }
        // The expected list has one letter header before each group, A to F, and stars on the
        // three businesses the seeded user has joined.
        assertEquals(Arrays.asList("A", "Aroma Coffee*", "B", "Book Nook", "C", "City Gym", "D", "Delta Pharmacy",
                "E", "Elm Street Bakery*", "F", "Fjord Fish Market*"), rows);

        bookNook.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusinessActivity.class.getName(), next.getComponent().getClassName());
        // The clicked row opens business 2 through the "business" extra.
        assertEquals(2, next.getIntExtra("business", -1));
    }

    @Test
    public void categoriesShowNewTopAndEachCategoryWithBusinesses() {
        // A plain FragmentActivity hosts the fragment, so the test checks only the fragment and
        // not any screen around it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Reads the access token back from the login preferences, to pass to the fragment.
        String token = context.getSharedPreferences("com.eldelin.prefs.login", Context.MODE_PRIVATE).getString("access_token", null);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, BusinessesFragment.create(host, () -> { }, token)).commitNow();
        TestSupport.waitFor(() -> host.findViewById(R.id.container) != null
                && ((ViewGroup) host.findViewById(R.id.container)).getChildCount() > 0);
        ViewGroup rows = host.findViewById(R.id.container);

        List<String> titles = new ArrayList<>();
        // Children alternate between a header and its horizontal list, so every second child,
        // starting at 0, is a header.
        for (int i = 0; i < rows.getChildCount(); i += 2) {
            titles.add(text(rows.getChildAt(i), R.id.subheader));
        }
        assertEquals(Arrays.asList("NEW BUSINESSES", "TOP BUSINESSES", "FOOD & DRINK", "HEALTH & SPORTS", "SHOPPING"), titles);

        // Child 7 is the list after the fourth header, at child 6, which is the health and sports
        // category. The category holds two businesses.
        HorizontalListView health = (HorizontalListView) rows.getChildAt(7);
        assertEquals(2, health.getAdapter().getCount());
        View second = health.getChildAt(1);
        assertEquals("Delta Pharmacy", text(second, R.id.name));
        // The tap lands 5 pixels inside the second tile. Down and up are sent 50 ms apart at the
        // same point, so together they form a single tap.
        float x = second.getLeft() + 5, y = second.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        health.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        health.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(BusinessActivity.class.getName(), next.getComponent().getClassName());
        // The tapped tile opens business 4.
        assertEquals(4, next.getIntExtra("business", -1));
    }
}
