/*
 * Presenter base that reaches the user and app manager through its attached view, returning null
 * while no view is attached, and passes unauthorized-response notices on to the view.
 */
package com.eldelin;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.eldelin.util.User;

public class BasePresenter<V extends BaseView> extends MvpBasePresenter<V> implements Api.UnauthorizedHandler {

    public User getUser() {
        return isViewAttached() ? this.getView().getUser_2() : null;
    }

    public AppManager getAppManager() {
        return isViewAttached() ? this.getView().getAppManager() : null;
    }

    @Override
    public void didReceiveUnauthorized() {
        if (isViewAttached()) {
            this.getView().didReceiveUnauthorized();
        }
    }
}
