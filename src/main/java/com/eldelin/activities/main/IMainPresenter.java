/*
 * Presenter contract for the main screen: fetch current user data, then send a one-off location
 * update.
 */
package com.eldelin.activities.main;

import android.content.Context;

public interface IMainPresenter {

    public void getMe();

    public void getExactLocationAndSendUpdate(Context context);
}
