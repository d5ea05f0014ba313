/*
 * ButterKnife injector for MainActivity. inject looks up the offer pager container and the offer
 * title by id and casts them into the activity's fields; findRequiredView fails with the quoted
 * field name when a view is missing. reset clears both fields.
 */
package com.eldelin.activities.main;

import android.view.View;

import butterknife.ButterKnife;

import com.eldelin.app.R;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.offersContainer, "field 'offersPagerContainer'");
    target.offersPagerContainer = finder.castView(view, R.id.offersContainer, "field 'offersPagerContainer'");
    view = finder.findRequiredView(source, R.id.offer_title, "field 'offerTitle'");
    target.offerTitle = finder.castView(view, R.id.offer_title, "field 'offerTitle'");
  }

  @Override public void reset(T target) {
    target.offersPagerContainer = null;
    target.offerTitle = null;
  }
}
