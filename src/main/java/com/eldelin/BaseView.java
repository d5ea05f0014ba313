/*
 * Contract for every MVP view: Mosby's loading, content and error states, an unauthorized-response
 * callback, alerts with an optional title, and access to the user and app manager.
 */
package com.eldelin;

import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.hannesdorfmann.mosby.mvp.lce.MvpLceView;
import com.eldelin.util.User;

public interface BaseView<M> extends MvpLceView<M>, Api.UnauthorizedHandler {

    void showAlert(@Nullable Integer title, int message);

    void showAlert(@Nullable Integer title, int message, @Nullable String positiveButton, @Nullable DialogInterface.OnClickListener positiveButtonClickListener);

    User getUser_2();

    AppManager getAppManager();
}
