package com.eldelin.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.eldelin.BaseActivity;
import com.eldelin.app.R;

/**
 * Shows the terms of use. It is opened from the login and signup screens too, so it works without
 * a login.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_terms;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, which reads it, as in LoginActivity.
        needsAuthentication = false;
        super.onCreate(savedInstanceState);

        actionBar.getBottomLine().setVisibility(View.VISIBLE);
        actionBar.title.setText(getString(R.string.terms_title));
        actionBar.title.setGravity(Gravity.CENTER);
    }
}
