/*
 * Callbacks MainPresenter uses to drive the main screen: redirect, re-render offers and cards, and
 * track first-time hint state.
 */
package com.eldelin.activities.main;

import android.view.View;

import com.eldelin.BaseView;

public interface MainView extends BaseView<Void> {

    public void showBusinessList(View view);
    public void updateOffers();

    public void updateCards();

    void showHintDialog();

    boolean isFirstTime();

    void setFirstTimeSeen();

    boolean isUiFilled();
}
