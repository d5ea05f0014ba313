/*
 * Hosts the profile fragment for one business and feeds it the business id and id list carried by
 * the current intent. onCreate installs the fragment synchronously and flags a refresh. onResume,
 * which runs after both onCreate and onNewIntent, pushes the intent's data into the fragment once
 * for each flag, and shows the vouchers when the intent asks for them. A back press first closes
 * the fragment's bottom part if it is open.
 */
package com.eldelin.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.eldelin.BaseActivity;
import com.eldelin.app.R;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity {

    /**
     * Set by onCreate and onNewIntent and cleared by onResume, so the dataset is reloaded only
     * when the intent may have changed, not on every resume.
     */
    private boolean shouldRefresh = false;
    private ProfileFragment profileFragment;

    /**
     * The extras written here are read back in onResume under the same keys.
     */
    private static void start(Context context, int businessId, ArrayList<Integer> businessIds, boolean showVouchers)  {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("businessId", businessId);
        intent.putIntegerArrayListExtra("businesses", businessIds);
        intent.putExtra("showVouchers", showVouchers);
        context.startActivity(intent);
    }

    public static void start(Context context, int businessId, ArrayList<Integer> businessIds)  {
        start(context, businessId, businessIds, false);
    }

    public static void startAndShowVouchers(Context context, int businessId, ArrayList<Integer> businessIds)  {
        start(context, businessId, businessIds, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileFragment = ProfileFragment.create(this, this, accessToken);
        FragmentManager fm = getSupportFragmentManager();
        // Replaces, before it builds its views, a fragment restored after a recreation (rotation):
        // it would overlap this one and lacks what create sets up.
        fm.beginTransaction().replace(R.id.container, profileFragment).commitNow();

        shouldRefresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldRefresh) {
            // A missing businessId extra yields -1, which is passed to the fragment unchanged; a
            // missing list yields null.
            int businessId = getIntent().getIntExtra("businessId", -1);
            ArrayList<Integer> businessIds = getIntent().getIntegerArrayListExtra("businesses");

            profileFragment.updateFragmentDataset(businessId, businessIds);

            shouldRefresh = false;
        }

        boolean showVouchers = false;
        // A missing extra keeps the flag false.
        if (getIntent().hasExtra("showVouchers")) {
            showVouchers = getIntent().getBooleanExtra("showVouchers", false);
        }
        if (showVouchers) {
            // Consume the flag so the vouchers are shown only once
            Intent updatedIntent = getIntent();
            updatedIntent.removeExtra("showVouchers");
            setIntent(updatedIntent);
            profileFragment.showVouchers();
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Storing the new intent makes the following onResume read its extras rather than those of
        // the first launch.
        setIntent(intent);
        shouldRefresh = true;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.profile;
    }

    @Override
    public void onBackPressed() {
        if (profileFragment.isBottomOpened())
            profileFragment.closeBottomPart();
        else
            super.onBackPressed();
    }
}
