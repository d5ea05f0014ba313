/*
 * Shows the business list screen: after BaseActivity's setup it styles the action bar with a
 * visible bottom line and a centered app-name title, then adds a BusinessesListFragment into the
 * container.
 */
package com.eldelin.activities.businesses;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.eldelin.BaseActivity;
import com.eldelin.activities.businesses.subfragments.BusinessesListFragment;
import com.eldelin.app.R;
import com.eldelin.customviews.ActionBar;

public class BusinessesActivity extends BaseActivity
{
    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.businesses;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.getBottomLine().setVisibility(View.VISIBLE);
        actionBar.title.setText(getString(R.string.app_name));
        actionBar.title.setGravity(Gravity.CENTER);

        // The activity is passed both as the fragment's context and as its handler for
        // unauthorized API responses, along with the inherited access token.
        getSupportFragmentManager().beginTransaction().add(R.id.container, BusinessesListFragment.create(this, this, accessToken)).commit();
    }
}
