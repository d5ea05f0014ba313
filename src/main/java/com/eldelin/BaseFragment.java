/*
 * Base fragment that holds an AppManager, User, context and token supplied by its host through
 * init, and shows alerts built from string resources.
 */
package com.eldelin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldelin.app.R;
import com.eldelin.util.User;

public class BaseFragment<T extends BaseFragment> extends Fragment {

    protected AppManager appManager;
    protected User user;
    protected Context context;
    protected String accessToken;
    protected Api.UnauthorizedHandler unauthorizedHandler;

    public BaseFragment() {
    }

    /**
     * Must run before showAlert or any use of appManager or user, since those fields stay null
     * until here. Each call builds a new AppManager for the given handler and token.
     */
    protected void init(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken) {
        this.context=context;
        this.unauthorizedHandler=unauthorizedHandler;
        this.accessToken=accessToken;
        appManager = AppManager.create(context, this.unauthorizedHandler, this.accessToken);

        this.user = User.getUser(this.context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return super.onCreateView(inflater, container, savedInstanceState);
    }
    public void showAlert(@Nullable Integer title, int messageId) {
        showAlert(title, messageId, null, null);
    }

    public void showAlert(@Nullable Integer title, int messageId, @Nullable String buttonText, @Nullable DialogInterface.OnClickListener didClickListener) {
        buttonText = buttonText!=null ? buttonText : getString(R.string.ok);
        // Uses the context given to init, not the attached activity. The button text defaults to
        // R.string.ok, and a null title leaves the dialog untitled.
        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setNeutralButton(buttonText, didClickListener);
        if(title != null)
            alert.setTitle(title);
        alert.create().show();
    }
}
